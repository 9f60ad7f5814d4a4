/*
 * Part of the stand-in for the PermissionX library: see PermissionX.
 */
package com.permissionx.guolindev.callback;

import com.permissionx.guolindev.request.ForwardScope;

import java.util.List;

public interface ForwardToSettingsCallback {
    void onForwardToSettings(ForwardScope scope, List<String> deniedList);
}

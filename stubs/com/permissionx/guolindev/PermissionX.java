/*
 * Stand-in for the PermissionX library (com.guolindev.permissionx), whose served builds take only
 * AndroidX activities. It keeps the calls this app makes and asks the system for real, through a
 * support-library fragment.
 */
package com.permissionx.guolindev;

import android.support.v4.app.FragmentActivity;

import com.permissionx.guolindev.request.PermissionBuilder;

public class PermissionX {

    public static PermissionMediator init(FragmentActivity activity) {
        return new PermissionMediator(activity);
    }

    public static class PermissionMediator {
        private final FragmentActivity activity;

        PermissionMediator(FragmentActivity activity) {
            this.activity = activity;
        }

        public PermissionBuilder permissions(String... permissions) {
            return new PermissionBuilder(activity, permissions);
        }
    }
}

/*
 * Gives JavaScript API handlers a Context and a way to start an activity for a result.
 */
package com.syvitec.xfwsfw.browser;

import android.content.Context;
import android.content.Intent;

/**
 * js调用接口
 *
 */
public interface IJsApiHandler {

    void proxyStartActivityForResult(Intent intent, int requestCode);

    Context getContext();
}

/*
 * Holds two string keys, one for a web bundle and one for a web URL.
 */
package com.syvitec.xfwsfw.browser;

/**
 * 全局常量类
 *
 */
public class AppConstant {

    public static final String WEBVIEW_BUNDLE = "web_bundle";

    public static final String WEBVIEW_URL = "web_url";

}

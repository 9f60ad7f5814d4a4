/*
 * Stores one boolean flag, whether to show the privacy agreement, in a private SharedPreferences
 * file. A static getter and setter share the file name and key constants.
 */
package com.syvitec.xfwsfw.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置
 */
public class LocalConfigs {
    public static final String TAG = "LocalConfigs";

    public static final String LOCAL_CONFIGS = "local_configs";
    //显示隐私条款
    public static final String SHOW_PRIVACY_AGREEMENT = "show_privacy_agreement";

    // 获取是否显示隐私条款
    public static boolean getShowPrivacyAgreement(Context context) {
        // Defaults to true, so the agreement shows until setShowPrivacyAgreement has stored false.
        return context.getSharedPreferences(LOCAL_CONFIGS, Context.MODE_PRIVATE).getBoolean(SHOW_PRIVACY_AGREEMENT, true);
    }

    // 写是否显示隐私条款
    public static void setShowPrivacyAgreement(Context context, boolean show) {
        SharedPreferences preferences = context.getSharedPreferences(LOCAL_CONFIGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_PRIVACY_AGREEMENT, show);
        // apply writes to disk in the background, but the in-memory value changes at once, so an
        // immediate get already sees it.
        editor.apply();
    }

}

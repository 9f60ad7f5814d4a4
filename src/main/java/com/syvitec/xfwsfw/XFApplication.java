/*
 * Sets up process-wide state at startup: a static application context, crash reporting, and the
 * app directory. The directory is "XFWSFW/" under the external files directory, or under internal
 * files when external storage is unavailable.
 */
package com.syvitec.xfwsfw;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.syvitec.xfwsfw.utils.AppDirectory;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

public class XFApplication extends MultiDexApplication {
    private static String TAG = "com.syvitec.xfwsfw.XFApplication";

    /**
     * Set in onCreate, so getContext returns null until the application has been created.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        initCrashReporter();
        // getExternalFilesDir can return null when shared storage is unavailable, so the internal
        // files directory is used instead.
        String fileRootPath = (getExternalFilesDir(null) != null)
                && (getExternalFilesDir(null).getAbsolutePath() != null) ?
                getExternalFilesDir(null).getAbsolutePath() : getFilesDir().getAbsolutePath();

        // For example, a root of /data/files gives /data/files/XFWSFW/, with a trailing slash.
        AppDirectory.setExternalDirectory(fileRootPath + "/XFWSFW/");
    }


    public static Context getContext() {
        return mContext;
    }

    private void initCrashReporter() {

        // Configures the crash reporter with a release channel and a callback that logs each
        // crash's type, message and stack.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel("XFWSFW_release"); //设置渠道
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                       String errorMessage, String errorStack) {
                String crashTypeName = getCrashType(crashType);
                Log.e(TAG, "onCrashHandleStart, crashType: " + crashTypeName +
                        "\nonCrashHandleStart: errorMessage: " + errorMessage +
                        "\nerrorStack: " + errorStack);
                // 如果不需要返回额外数据，可以返回null
                return null;
            }

            // Names the Java and native crash types; any other type reads as "Unknown Crash".
            private String getCrashType(int crashType) {
                String crashTypeName;
                switch (crashType) {
                    case CRASHTYPE_JAVA_CATCH:
                        crashTypeName = "Java Caught Exception";
                        break;
                    case CRASHTYPE_JAVA_CRASH:
                        crashTypeName = "Java Crash";
                        break;
                    case CRASHTYPE_NATIVE:
                        crashTypeName = "Native Crash";
                        break;
                    default:
                        crashTypeName = "Unknown Crash";
                        break;
                }
                return crashTypeName;
            }
        });
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true, strategy);
        // Devices running a debuggable build are flagged as development devices.
        CrashReport.setIsDevelopmentDevice(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Sets the crash log cache to 30 * 1024 = 30720.
        BuglyLog.setCache(30 * 1024);
    }
}

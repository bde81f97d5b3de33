/*
 * Application subclass that, after its parent's setup, starts crash reporting and initialises the
 * IM SDK with the app id read from string resources.
 */
package com.britenor.jyjh;

import com.cs.jy.guopan.R;
import com.quicksdk.QuickSdkApplication;
import com.ruiwen.im.sdk.lib.GtImLoginInit;
import com.tencent.bugly.crashreport.CrashReport;

public class GameApplication extends QuickSdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        GtImLoginInit.initApplicationOnCreate(getApplicationContext(), getString(R.string.YaYaAppId)); //此处初始化IMSDK
    }
}

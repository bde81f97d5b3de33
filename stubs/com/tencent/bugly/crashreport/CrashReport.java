// Stand-in for Bugly crash reporting: the real SDK reports to its own servers, which no run here
// may reach; this one only notes that it was set up.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting set up for " + appId);
    }
}

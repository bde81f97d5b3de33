// Stand-in for the voice IM SDK: its set-up at the application's start.
package com.ruiwen.im.sdk.lib;

import android.content.Context;
import android.util.Log;

public class GtImLoginInit {
    public static void initApplicationOnCreate(Context context, String appId) {
        Log.i("GTImSdk", "IM SDK set up for " + appId);
    }
}

// Stand-in for QuickSDK's Application (sign-in and billing service): a plain Application.
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}

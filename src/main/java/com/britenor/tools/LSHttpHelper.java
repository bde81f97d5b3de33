/*
 * Runs blocking GET requests through one shared OkHttp client and either returns the body as a
 * string or streams it into a file. Failures are logged and come back as "" or LSHttpError.
 * ShowAlertDialog lets the user retry by recreating the activity.
 */
package com.britenor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LSHttpHelper {
    public static final int LSHttpSuccess = 0;
    public static final int LSHttpError = 1;
    private static final OkHttpClient client = new OkHttpClient();

    private static Response Get(String url) throws Exception {
        // execute() blocks until the response arrives, and the caller must close the Response,
        // which the callers' try-with-resources blocks do.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    //失败时返回""
    public static String OkHttpGetString(String url) {
        try (Response response = Get(url)) {
            // A non-2xx status also gives "", so it can't be told apart from a network error.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            Log.e("cmx", "get " + url + " fail: " + e);
            return "";
        }
    }

    public static int OkHttpGetFile(String url, String dirPath, String fileName) {
        try (Response response = Get(url)) {
            if (!response.isSuccessful()) {
                Log.e("cmx", "get " + url + " fail: " + response.code());
                return LSHttpError;
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
                byte[] buffer = new byte[8192];
                int count;
                // read gives -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            return LSHttpSuccess;
        } catch (Exception e) {
            Log.e("cmx", "get " + url + " fail: " + e);
            return LSHttpError;
        }
    }

    //点击重试，重新启动activity再次检测更新
    public static void ShowAlertDialog(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("重试", (dialog, which) -> activity.recreate())
                .show();
    }
}

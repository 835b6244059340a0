/*
 * Thin wrappers that send error, debug and verbose messages to Android's log under one shared tag.
 */
package com.dormefen.sdk.abroadlib.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "dormefen";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}

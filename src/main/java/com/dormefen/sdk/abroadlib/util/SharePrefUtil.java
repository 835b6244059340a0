/*
 * Static typed put, get and remove helpers over one private preferences file, fetched from the
 * context on each call. Writes use apply, so later reads see them at once while they reach disk
 * asynchronously.
 */
package com.dormefen.sdk.abroadlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All SDK preferences live in one SharedPreferences file.
 */
public class SharePrefUtil {
    private static final String SP_NAME = "dormefen_sdk_config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void saveInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    /**
     * Absent gives -1 (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED for the orientation key).
     */
    public static int getInt(Context context, String key) {
        return sp(context).getInt(key, -1);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // An absent key and a stored false both read as false. getString below returns null when
        // the key is absent, which is how callers can tell a value was never saved.
        return sp(context).getBoolean(key, false);
    }

    public static void saveString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, null);
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}

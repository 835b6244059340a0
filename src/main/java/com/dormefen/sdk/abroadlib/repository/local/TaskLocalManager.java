package com.dormefen.sdk.abroadlib.repository.local;

import android.content.Context;

import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

/**
 * Key-value store behind TaskLocalRepository.put/get. The keys are shared with SharePrefUtil, so
 * values are kept in its preferences.
 */
public class TaskLocalManager {
    private static TaskLocalManager sInstance;

    private TaskLocalManager() {
    }

    public static synchronized TaskLocalManager getInstance() {
        if (sInstance == null) {
            sInstance = new TaskLocalManager();
        }
        return sInstance;
    }

    public void put(Context context, String key, String value) {
        SharePrefUtil.saveString(context, key, value);
    }

    public String get(Context context, String key) {
        return SharePrefUtil.getString(context, key);
    }
}

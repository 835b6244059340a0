package com.dormefen.sdk.abroadlib;

import com.dormefen.sdk.abroadlib.base.BaseListener;

/**
 * Keeps the game's listener so the SDK's own screens can answer it.
 */
public class CallBackManager {
    private static CallBackManager sInstance;
    private BaseListener mCallback;

    private CallBackManager() {
    }

    public static synchronized CallBackManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallBackManager();
        }
        return sInstance;
    }

    public void regist(BaseListener callback) {
        mCallback = callback;
    }

    public BaseListener getCallback() {
        return mCallback;
    }
}

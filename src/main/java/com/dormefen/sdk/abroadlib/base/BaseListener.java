package com.dormefen.sdk.abroadlib.base;

/**
 * The game's listener for login, switch and bind results.
 */
public interface BaseListener {
    void onSuccess();

    void onFail(String msg);

    /**
     * Pay result.
     */
    interface XianyuPayListener {
        void onSuccess();

        void onFail(String msg);

        void onCancel();
    }

    /**
     * Facebook share result.
     */
    interface XianyuShareListener {
        void onSuccess();

        void onCancel();

        void onFail(String msg);
    }
}

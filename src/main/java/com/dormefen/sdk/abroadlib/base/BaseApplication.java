package com.dormefen.sdk.abroadlib.base;

import android.app.Application;

/**
 * The game sets isNeedGoogleAd to choose the storage mode: true keeps the user in SQLite and the
 * device id on external storage, false keeps both in preferences.
 */
public class BaseApplication extends Application {
    public static boolean isNeedGoogleAd = false;
}

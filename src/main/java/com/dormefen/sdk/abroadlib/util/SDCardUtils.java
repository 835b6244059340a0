package com.dormefen.sdk.abroadlib.util;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {

    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * External storage root, ending in File.separator.
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}

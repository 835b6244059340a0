/*
 * Keeps a single device id in a text file on the SD card so it can be read back later. getInstance
 * hands out one lazily created instance. init must run first, because it sets the file path and
 * creates the file. The getter, the saver and isExist then read or write that file.
 */
package com.dormefen.sdk.abroadlib.repository.local;

import android.content.Context;
import android.text.TextUtils;

import com.dormefen.sdk.abroadlib.util.FileUtil;
import com.dormefen.sdk.abroadlib.util.SDCardUtils;

public class SDCardPersistance {

    private static SDCardPersistance sPersistance;
    private Context mActivity;
    private String deviceId = "";
    private static final String FILE_NAME = "xianyusdk_abroad_config.txt";
    private String path;


    private SDCardPersistance() {

    }

    public static SDCardPersistance getInstance() {

        if (sPersistance == null)
            sPersistance = new SDCardPersistance();
        return sPersistance;
    }


    /**
     * Throws UnsupportedOperationException when no SD card is enabled or the file cannot be
     * created. The SD card path is joined straight to the file name, with no separator added
     * between them.
     */
    public void init(Context activity) {
        this.mActivity = activity;
        if (!SDCardUtils.isEnabled()) {
            throw new UnsupportedOperationException("Your device has no SDCard");
        } else {
            path = SDCardUtils.getSDCardPath() + FILE_NAME;
            if (!FileUtil.isExist(path)) {
                if (!FileUtil.createFile(path)) {
                    throw new UnsupportedOperationException(" creating config file is failed");
                }
            }
        }
    }

    public String getDeviceId() {
          // Reads the file again on each call instead of returning the cached field, so a value
          // written by saveDeviceId is seen at once.
          deviceId=  FileUtil.readFile(path);

        return  deviceId;
    }

    public void saveDeviceId(String uuid) {
        deviceId = uuid;
        FileUtil.writeFile(uuid, path);
    }

    /**
     * Treats null or empty file content as no saved id.
     */
    public boolean isExist() {
        return !TextUtils.isEmpty(getDeviceId());
    }
}

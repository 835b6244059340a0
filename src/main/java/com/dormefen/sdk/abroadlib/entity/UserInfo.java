/*
 * Holds the current user's account data as string key-value pairs in one shared map. Callers write
 * entries through the map returned by getUserInfo, and the bind checks read the google and
 * facebook keys from that same map.
 */
package com.dormefen.sdk.abroadlib.entity;

import android.text.TextUtils;

import com.dormefen.sdk.abroadlib.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    public static final String MEMBER_ID = "member_id";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String APP_TOKEN = "app_token";
    private Map<String, String> mDatas;
    private static UserInfo sUserInfo;

    private UserInfo() {
        mDatas = new HashMap<>();
    }

    public static UserInfo getInstance() {
        if (sUserInfo == null) {
            sUserInfo = new UserInfo();
        }
        return sUserInfo;
    }

    /**
     * Returns the live map rather than a copy, so entries put by one caller are seen by every
     * other caller of getInstance.
     */
    public Map<String, String> getUserInfo() {
        LogUtils.v("");
        return mDatas;
    }

    public boolean isBindGoogle() {
        // Counts as bound only when the value stored under the key is non-null and non-empty.
        return !TextUtils.isEmpty(mDatas.get(GOOGLE));
    }

    public boolean isBindFacebook() {
        return !TextUtils.isEmpty(mDatas.get(FACEBOOK));
    }

}

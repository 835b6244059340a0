/*
 * Holds the common envelope returned by each LoginService call: a numeric code, a message, a
 * server version, a sign string and a payload in data. Gson fills the fields by their serialized
 * names. Later, build turns the payload into a typed object by Base64-decoding it and parsing the
 * text as JSON.
 */
package com.dormefen.sdk.abroadlib.repository.entity.reponse;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 通用返回结构格式
 */

public class XianyuBaseResponse {

    /**
     * Protected so subclasses can reach the raw payload, which stays Base64 text until build
     * decodes it.
     */
    @SerializedName("data")
    protected String mData;

    @SerializedName("code")
    private int mCode;

    @SerializedName("msg")
    private String mMessage;

    @SerializedName("server_version")
    private String mServerVersion;

    @SerializedName("sign")
    private String mSign;

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getServerVersion() {
        return mServerVersion;
    }

    public void setServerVersion(String serverVersion) {
        mServerVersion = serverVersion;
    }

    public String getSign() {
        return mSign;
    }

    public void setSign(String sign) {
        mSign = sign;
    }

    /**
     * Decodes mData with NO_WRAP, makes a String in the platform default charset and lets Gson map
     * it onto classType. mData must hold Base64 text, since malformed input makes the decode throw
     * IllegalArgumentException.
     */
    public <T> T build(Class<T> classType) {
        String str = new String(Base64.decode(mData, Base64.NO_WRAP));
        Gson gson = new Gson();
        return gson.fromJson(str, classType);
    }

    @Override
    public String toString() {
        // Leaves out mData, so a logged response shows the envelope but not the encoded payload.
        return "XianyuBaseResponse{" +
                "mCode=" + mCode +
                ", mMessage='" + mMessage + '\'' +
                ", mServerVersion='" + mServerVersion + '\'' +
                ", mSign='" + mSign + '\'' +
                '}';
    }
}

/*
 * Gson fills the user's id, two tokens, device id and bound providers from member_id, app_token,
 * sdk_token, soft_device_id and bind_info. All fields are read only.
 */
package com.dormefen.sdk.abroadlib.repository.entity.reponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user a login, switch or bind answers with. bind_info names the bound providers, such as
 * "google" and "facebook".
 */
public class XianyuUserResponse extends XianyuBaseResponse {
    @SerializedName("member_id")
    private String uid;
    /**
     * The server's app_token is exposed under the name getCpToken.
     */
    @SerializedName("app_token")
    private String cpToken;
    @SerializedName("sdk_token")
    private String sdkToken;
    @SerializedName("soft_device_id")
    private String deviceID;
    @SerializedName("bind_info")
    private List<String> bindInfo;

    public String getUid() {
        return uid;
    }

    public String getCpToken() {
        return cpToken;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public List<String> getBindInfo() {
        return bindInfo;
    }

    @Override
    public String toString() {
        // Both tokens are left out of the text, which prints only uid, deviceID and bindInfo, e.g.
        // XianyuUserResponse{uid='42', deviceID='d1', bindInfo=[google]}.
        return "XianyuUserResponse{uid='" + uid + "', deviceID='" + deviceID + "', bindInfo=" + bindInfo + '}';
    }
}

/*
 * Twelve strings for game, device, session, locale, channel, OS, SDK and time, set once in the
 * constructor and with no getters. Gson reads them by reflection.
 */
package com.dormefen.sdk.abroadlib.repository.entity.request;

/**
 * The fields every request carries under "common".
 */
public class XianyuCommonRequestData extends XianyuBaseRequest {
    private String gameID;
    private String deviceID;
    private String imei;
    private String uid;
    private String sdkToken;
    private String language;
    private String channelID;
    private String osName;
    private String osVersion;
    private String sdkVersion;
    private String modelName;
    private String timeStamp;

    public XianyuCommonRequestData(String gameID, String deviceID, String imei, String uid, String sdkToken,
                                   String language, String channelID, String osName, String osVersion,
                                   String sdkVersion, String modelName, String timeStamp) {
        this.gameID = gameID;
        this.deviceID = deviceID;
        this.imei = imei;
        this.uid = uid;
        this.sdkToken = sdkToken;
        this.language = language;
        this.channelID = channelID;
        this.osName = osName;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.modelName = modelName;
        this.timeStamp = timeStamp;
    }
}

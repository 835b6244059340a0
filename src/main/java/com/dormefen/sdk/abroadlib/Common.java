/*
 * Defines the string keys under which the SDK stores settings, login fields and order data.
 * InitPresenter passes them to its data source, and XianyuSDK uses them with the local repository
 * and the preference helpers, so changing a value changes which stored entry is read or written.
 */
package com.dormefen.sdk.abroadlib;

public final class Common {

    /**
     * key
     */
    public static final class CommonKey {
        /**
         * isfirst init
         */
        public static final String IS_FIRST_INIT_ACTICE = "is_first_init_active";
        /**
         * Holds the int that XianyuSDK.init and setOrientation write to preferences.
         */
        public static final String ORIENTATION = "orientation";
        public static final String LANGUAGE = "language";
        /**
         * login
         */
        public static final String LOGIN_COMMON = "common";
        public static final String LOGIN_ACC_ID = "accID";
        public static final String LOGIN_ACC_TOKEN = "accToken";
        public static final String LOGIN_IMEI = "imei";
        public static final String LOGIN_CHANNEL_ID = "channelID";
        public static final String LOGIN_GAME_ID = "gameID";
        public static final String LOGIN_ACC_SIGN = "accSign";
        public static final String LOGIN_ACC_TYPE = "accType";
        public static final String LOGIN_DEVICE_ID = "deviceID";
        public static final String LOGIN_UID = "uid";
        public static final String LOGIN_SDK_TOKEN = "sdkToken";
        public static final String LOGIN_SECRET = "secret";
        /**
         * A boolean flag that loginXianyuSDK sets to true the first time it opens the bind screen.
         */
        public static final String IS_FIRST_LOGIN = "is_first_login";
        /**
         * order
         */
        public static final String PAY_INFO = "pay_info";
        public static final String RECEIPT = "receipt";
        public static final String SIGNATURE = "signature";
        /**
         * Holds a serialized PayInfo string that XianyuSDK.initPay restores and submits again.
         */
        public static final String ORDER_INFO_RECEIPT = "order_info_receipt";
        public static final String STATUS = "status";
        public static final String XY_ORDER = "xy_order_id";

    }

}

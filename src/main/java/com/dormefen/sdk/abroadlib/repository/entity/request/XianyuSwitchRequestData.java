/*
 * Gson writes accType beside a nested accInfo object holding accID, accToken and accSign. Either
 * one stays null, and is thus omitted, if its setter is never called.
 */
package com.dormefen.sdk.abroadlib.repository.entity.request;

/**
 * Extension of a switch or bind request: the provider and its account.
 */
public class XianyuSwitchRequestData extends XianyuBaseRequest {
    private String accType;
    private XianyuSwitchRequestEntity accInfo;

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public void setAccInfo(XianyuSwitchRequestEntity accInfo) {
        this.accInfo = accInfo;
    }

    public static class XianyuSwitchRequestEntity {
        private String accID;
        private String accToken;
        private String accSign;

        /**
         * All three account strings are fixed at construction.
         */
        public XianyuSwitchRequestEntity(String accID, String accToken, String accSign) {
            this.accID = accID;
            this.accToken = accToken;
            this.accSign = accSign;
        }
    }
}

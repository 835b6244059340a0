/*
 * Gson fills payType from the pay_type key; beyond the base response fields, nothing else is
 * carried.
 */
package com.dormefen.sdk.abroadlib.repository.entity.reponse;

import com.google.gson.annotations.SerializedName;

public class XianyuPayTypeResponse extends XianyuBaseResponse {
    @SerializedName("pay_type")
    private String payType;

    public String getPayType() {
        return payType;
    }
}

/*
 * Parses a purchase's JSON once, in the constructor, into read-only fields, and keeps the original
 * JSON and signature alongside them.
 */
package com.dormefen.sdk.abroadlib.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase JSON the Play Store returned and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The exact string is kept, because the signature covers these bytes and re-serialising
        // the parsed object could change them.
        mOriginalJson = jsonPurchaseInfo;
        // Text that is not a JSON object makes the constructor throw JSONException; a missing
        // field is read as an empty string by optString, e.g. an absent purchaseToken gives a
        // token of "".
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    /** The purchase token, needed to consume the purchase. */
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase{type=" + mItemType + ", sku=" + mSku + ", orderId=" + mOrderId
                + ", developerPayload=" + mDeveloperPayload + '}';
    }
}

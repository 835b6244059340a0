/*
 * Stand-in for the Play Store's in-app billing service (the service of package com.android.vending
 * bound with the action com.android.vending.billing.InAppBillingService.BIND), which cannot be had
 * on this machine. A test binds it through Robolectric's service binding (bindIntent()). It answers
 * unpaid: nothing is owned and a purchase flow comes back cancelled, unless the test's own call
 * approves the next purchase. An approved purchase is signed (SHA1withRSA, Base64) with the private
 * half of the SDK server stand-in's purchase keys and stays owned until it is consumed. The purchase
 * screen's outcome (resultCode, resultData) is what the test hands back to onActivityResult.
 */
package com.dormefen.sdk.abroadlib.stub;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ALREADY_OWNED = 7, NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private KeyPair approvedSigner;
    /** productId → {purchase JSON, signature, purchase token} of the items bought and not consumed. */
    public final Map<String, String[]> owned = new LinkedHashMap<>();
    /** Purchase flows started (getBuyIntent answered with a BUY_INTENT). */
    public volatile int flows;
    /** The last flow's outcome, as the purchase screen hands it back to the activity. */
    public volatile int resultCode;
    public volatile Intent resultData;

    /** @param keys the server stand-in's purchase keys (SdkServerStandIn.purchaseKeys) */
    public PlayBillingStandIn(Context context, KeyPair keys) {
        this.context = context.getApplicationContext();
        this.keys = keys;
    }

    /** The intent the billing helper binds the service with. */
    public static Intent bindIntent() {
        return new Intent(ACTION).setPackage(PACKAGE);
    }

    /** The user pays for the next purchase flow (only this call makes a flow succeed). */
    public synchronized void approveNextPurchase() {
        approvedSigner = keys;
    }

    /** As approveNextPurchase, but signed with another key: the signature does not verify. */
    public synchronized void approveNextPurchaseSignedByAnotherKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        approvedSigner = generator.generateKeyPair();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            skus.add(item.getKey());
            data.add(item.getValue()[0]);
            signatures.add(item.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt(RESPONSE_CODE, ALREADY_OWNED);
            return answer;
        }
        flows++;
        Intent data = new Intent();
        if (approvedSigner == null) {
            data.putExtra(RESPONSE_CODE, USER_CANCELED);
            resultCode = Activity.RESULT_CANCELED;
        } else {
            JsonObject json = new JsonObject();
            json.addProperty("orderId", "GPA.3300-0000-" + flows);
            json.addProperty("packageName", packageName);
            json.addProperty("productId", sku);
            json.addProperty("purchaseTime", System.currentTimeMillis());
            json.addProperty("purchaseState", 0);
            json.addProperty("developerPayload", payload);
            json.addProperty("purchaseToken", "token-" + sku + "-" + flows);
            String signature = sign(json.toString(), approvedSigner);
            owned.put(sku, new String[]{json.toString(), signature, "token-" + sku + "-" + flows});
            data.putExtra(RESPONSE_CODE, OK).putExtra("INAPP_PURCHASE_DATA", json.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            resultCode = Activity.RESULT_OK;
            approvedSigner = null;
        }
        resultData = data;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        answer.putInt(RESPONSE_CODE, OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, flows, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return NOT_OWNED;
    }

    private static String sign(String text, KeyPair signer) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

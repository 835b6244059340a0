/*
 * Runs an in-app purchase through the IabHelper callback chain and reports the outcome to an
 * AndroidPayHandler. A call to pay either launches the purchase flow directly, when setup already
 * succeeded, or starts setup. After setup, onIabSetupFinished queries inventory and
 * onQueryInventoryFinished consumes an owned purchase of the same product or launches the purchase
 * flow. onIabPurchaseFinished then consumes the new purchase, and onConsumeFinished hands the
 * receipt and signature to the handler. The isSetUp flag and mHelper are shared by these steps:
 * most error paths dispose the helper, null it and clear isSetUp, so later callbacks return early
 * until setUpAgain builds a new helper.
 */
package com.dormefen.sdk.abroadlib.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dormefen.sdk.abroadlib.billing.handler.AndroidPayHandler;
import com.dormefen.sdk.abroadlib.billing.util.IabBroadcastReceiver;
import com.dormefen.sdk.abroadlib.billing.util.IabHelper;
import com.dormefen.sdk.abroadlib.billing.util.IabResult;
import com.dormefen.sdk.abroadlib.billing.util.Inventory;
import com.dormefen.sdk.abroadlib.billing.util.Purchase;
import com.dormefen.sdk.abroadlib.entity.PayInfo;
import com.dormefen.sdk.abroadlib.util.DeviceUtil;
import com.dormefen.sdk.abroadlib.util.FileUtil;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

public class AndroidPayHelper implements IabHelper.OnIabSetupFinishedListener,
        IabBroadcastReceiver.IabBroadcastListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnConsumeFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {
    public static final String TAG = "dormefen";
    /**
     * Request code passed to each launchPurchaseFlow call in this class; onActivityResult forwards
     * results to the helper along with their request code.
     */
    public static final int RC_REQUEST = 1001;
    private Activity mActivity;
    private AndroidPayHandler mPayHandler;
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Set by pay and read later by onQueryInventoryFinished and onIabPurchaseFinished, because
     * those callbacks arrive after pay has returned.
     */
    private String mProductID;
    private String mPayload;
    /**
     * Format strings loaded in the constructor: payFailed is filled with the setup message and
     * response code in that order, payFailedOne with a single code.
     */
    private String payFailed;
    private String payFailedOne;
    /**
     * Serialized into shared preferences when a purchase object comes back; the caller sets it
     * before pay.
     */
    private PayInfo mPayInfo;

    public PayInfo getmPayInfo() {
        return mPayInfo;
    }

    public void setmPayInfo(PayInfo mPayInfo) {
        this.mPayInfo = mPayInfo;
    }

    /**
     * False after any path that disposed the helper; callers then use setUpAgain before paying.
     */
    public boolean isAlready(){
        return mHelper != null;
    }

    /**
     * Replaces a disposed helper with a new one that is not yet set up; every error path that
     * nulls mHelper also clears isSetUp, so the next pay runs startSetup.
     */
    public void setUpAgain(String key){
        mHelper = new IabHelper(mActivity, key);
        mHelper.enableDebugLogging(true);
    }

    public AndroidPayHelper(Activity activity, AndroidPayHandler handler, IabHelper helper){
        mActivity = activity;
        mHelper = helper;
        mPayHandler = handler;
        payFailed = mActivity.getString(ResourceUtil.getStringId(mActivity, "pay_failed"));
        payFailedOne = mActivity.getString(ResourceUtil.getStringId(mActivity, "pay_failed_one"));
    }

    /**
     * Does nothing once the helper is disposed; the key then has to reach a new helper through
     * setUpAgain.
     */
    public void setPublicKey(String key){
        if(mHelper != null){
            mHelper.setPublicKey(key);
        }
    }

    /**
     * Set true when setup succeeds and cleared by the error paths; pay uses it to skip setup and
     * launch the purchase flow directly.
     */
    private boolean isSetUp = false;
    /**
     * Not reassigned in this class, so the payFailedOne messages that use it format 0.
     */
    private int errorCode = 0;

    /**
     * The product, payload and callback are stored first because the setup and inventory callbacks
     * read them later.
     */
    public void pay(String productID, String payload, AndroidPayHandler.AndroidPayCallBack callback){
        mProductID = productID;
        mPayload = payload;
        mPayHandler.setPayListener(callback);
        if(isSetUp){
            try {
                LogUtils.e("AndroidPayHelper : isSetUp true launchPurchaseFlow");
                mHelper.launchPurchaseFlow(mActivity, mProductID, RC_REQUEST, this, mPayload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Another async helper operation is running, so the helper is discarded and the
                // next payment starts over with setUpAgain and a fresh setup.
                isSetUp = false;
                if(mHelper != null) {
                    mHelper.disposeWhenFinished();
                    mHelper = null;
                }
                LogUtils.e(e.getMessage());
                LogUtils.e("AndroidPayHelper IabHelper.IabAsyncInProgressException e");
                String content = String.format(payFailedOne, errorCode);
                mPayHandler.payFailed(content);
            }
        }else{
            LogUtils.e("AndroidPayHelper : init startSetup");
            // Billing setup is skipped only on a non-real device that also reports emulator features
            if (!DeviceUtil.checkIsNotRealPhone() || !DeviceUtil.isFeatures()) {
                LogUtils.e("AndroidPayHelper phone to pay");
                // Setup completion continues in onIabSetupFinished, which queries inventory before
                // any purchase flow is launched.
                mHelper.startSetup(this);
            }
        }
    }

    /**
     * The host activity must forward its results here; once the helper is disposed the result is
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            LogUtils.e("AndroidPayHelper : onActivityResult" + resultCode);
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Unregisters the receiver from onIabSetupFinished and releases the helper; isSetUp is left
     * unchanged.
     */
    public void onDestroy(){
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // The receiver is registered before the result is checked, so it stays registered even
        // after a failed setup, and onDestroy still unregisters it.
        isSetUp = true;
        mBroadcastReceiver = new IabBroadcastReceiver(this);
        // Purchase updates broadcast under this action trigger receivedBroadcast, which runs the
        // inventory query again.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
        if (result.isFailure()) {
            isSetUp = false;
            if(mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
            if (result.getMessage() != null)
                LogUtils.e("AndroidPayHelper onIabSetupFinished. result.isFailure  " + result.getMessage() + " response : " + result.getResponse());
            LogUtils.e("AndroidPayHelper onIabSetupFinished. result.isFailure");
            String content = String.format(payFailed, result.getMessage(), result.getResponse());
            mPayHandler.payFailed(content);
            return;
        }
        try {
            LogUtils.e("AndroidPayHelper onIabSetupFinished queryInventoryAsync");
            // The result arrives in onQueryInventoryFinished, and the purchase flow is launched
            // from there.
            mHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            isSetUp = false;
            LogUtils.e("AndroidPayHelper IabHelper.IabAsyncInProgressException isSetUp false");
            if(mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
            LogUtils.e(e.getMessage());
        }
    }

    @Override
    public void receivedBroadcast() {
        try {
            // Re-querying leads back to onQueryInventoryFinished, which consumes or launches a
            // purchase for the current mProductID.
            mHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            isSetUp = false;
            if(mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
            LogUtils.e(e.getMessage());
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // The helper may have been disposed while the query ran; nothing more is reported then.
        if (mHelper == null) return;
        // A failed query reports an error but keeps the helper and isSetUp, so the next pay
        // launches the purchase flow directly.
        if (result.isFailure()) {
            LogUtils.e("AndroidPayHelper onQueryInventoryFinished. result.isFailure");
            String content = String.format(payFailedOne, errorCode);
            mPayHandler.payFailed(content);
            return;
        }
        try {
            // An owned purchase of the same product is consumed first, and its receipt is kept in
            // purchaseData so onConsumeFinished can fall back to it; only when none exists is a
            // new purchase launched.
            Purchase premiumPurchase = inventory.getPurchase(mProductID);
            if (premiumPurchase != null) {
                LogUtils.e("AndroidPayHelper onQueryInventoryFinished Consuming it");
                Log.d(TAG, " .");
                purchaseData = premiumPurchase.getOriginalJson();
                dataSignature = premiumPurchase.getSignature();
                mHelper.consumeAsync(inventory.getPurchase(mProductID), this);
            }
            else {
                LogUtils.e("AndroidPayHelper onQueryInventoryFinished launchPurchaseFlow it");
                mHelper.launchPurchaseFlow(mActivity, mProductID, RC_REQUEST, this, mPayload);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            isSetUp = false;
            if(mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
            LogUtils.e(e.getMessage());
            LogUtils.e("AndroidPayHelper onQueryInventoryFinished. IabHelper.IabAsyncInProgressException e");
            String content = String.format(payFailedOne, errorCode);
            mPayHandler.payFailed(content);
        }

        // Logged on every path, including after the catch block has reported a failure.
        LogUtils.e("AndroidPayHelper Initial inventory query finished; enabling main UI");
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        if (mHelper == null) return;
        if(result.isSuccess()){
            LogUtils.e("AndroidPayHelper onConsumeFinished result.isSuccess");
            // On success the receipt of the consumed purchase replaces whatever the query stored.
            purchaseData = purchase.getOriginalJson();
            dataSignature = purchase.getSignature();
            mPayHandler.paySuccess(purchaseData, dataSignature);
        }else{
            LogUtils.e("AndroidPayHelper onConsumeFinished mPayHandler.payFailed code " + result.getResponse());
            LogUtils.e("AndroidPayHelper onConsumeFinished mPayHandler.payFailed orjson " + purchase.getOriginalJson()  + " sign " + purchase.getSignature());
            // A failed consume still counts as paid when a receipt was stored earlier and the
            // response is not 6. For example, response 8 with a stored receipt calls paySuccess,
            // while response 6 or no stored receipt calls payFailed with that code.
            if(purchaseData!=null && result.getResponse()!=6){
                LogUtils.e("AndroidPayHelper onConsumeFinished else paytoServer");
                mPayHandler.paySuccess(purchaseData, dataSignature);
            }else {
                LogUtils.e("AndroidPayHelper onConsumeFinished else  failed");
                String content = String.format(payFailedOne, result.getResponse());
                mPayHandler.payFailed(content);
            }
        }
    }

    /**
     * Written by onQueryInventoryFinished and onConsumeFinished and never cleared in this class,
     * so values persist across payments.
     */
    String purchaseData = null;
    String dataSignature = null;
    @Override
    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
        if (mHelper == null) return;
        LogUtils.e("onIabPurchaseFinished  purchase is " + purchase);
        // The pay info is saved under order_info_receipt whenever a purchase object comes back,
        // before the result is checked; a serialization error is only logged and does not stop the
        // flow.
        if (purchase != null) {
            try {
                String content = FileUtil.serialize(getmPayInfo());
                LogUtils.e("setPayInfo " + content);
                SharePrefUtil.saveString(mActivity, "order_info_receipt", content);
            } catch (Exception e) {
                LogUtils.e("onIabPurchaseFinished  e is " + e);
                e.printStackTrace();
            }
        }
        LogUtils.e("onIabPurchaseFinished  result is " + result.toString());
        // User cancellation and verification failure are excluded here so that each reaches its
        // own branch below; any other failure disposes the helper.
        if (result.isFailure() && result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED
                && result.getResponse() != IabHelper.IABHELPER_VERIFICATION_FAILED) {
            isSetUp = false;
            if(mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
            LogUtils.e("AndroidPayHelper onIabPurchaseFinished result.isFailure code: " + result.getResponse());
            String content = String.format(payFailedOne, result.getResponse());
            mPayHandler.payFailed(content);
            return;
        }

        else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
            LogUtils.e("AndroidPayHelper  onIabPurchaseFinished IABHELPER_USER_CANCELLED");
            mPayHandler.payCancel();
            return;
        }

        else if (result.getResponse() == IabHelper.IABHELPER_VERIFICATION_FAILED) {
            LogUtils.e("AndroidPayHelper onIabPurchaseFinished IABHELPER_VERIFICATION_FAILED");
            // Verification failure clears isSetUp without disposing the helper, so the next pay
            // runs startSetup on the same helper.
            isSetUp = false;
            String content = String.format(payFailedOne, IabHelper.IABHELPER_VERIFICATION_FAILED);
            mPayHandler.payFailed(content);
            return;
        }

        else {
            LogUtils.e("AndroidPayHelper onIabPurchaseFinished Purchase successful.");
            // Only a purchase of the requested product is consumed; onConsumeFinished then reports
            // it.
            if (purchase.getSku().equals(mProductID)) {
                try {
                    mHelper.consumeAsync(purchase, this);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    isSetUp = false;
                    if(mHelper != null) {
                        mHelper.disposeWhenFinished();
                        mHelper = null;
                    }
                    LogUtils.e(e.getMessage());
                }
            }
        }
    }

    /**
     * Collects the activity and handler; build then creates the IabHelper with the given key and
     * debug logging and passes it to the constructor.
     */
    public final static class Builder {
        private Activity mActivity;
        private AndroidPayHandler mPayHandler;
        private IabHelper mIabHelper;

        public Builder(Activity activity){
            mActivity = activity;
        }

        public Builder setHandler(AndroidPayHandler handler){
            // A null handler is ignored, leaving any earlier one in place; if none was set, the
            // helper is built with a null handler.
            if(handler != null){
                mPayHandler = handler;
            }
            return this;
        }

        public AndroidPayHelper build(String key){
            mIabHelper = new IabHelper(mActivity, key);
            mIabHelper.enableDebugLogging(true);
            return new AndroidPayHelper(mActivity, mPayHandler, mIabHelper);
        }
    }
}

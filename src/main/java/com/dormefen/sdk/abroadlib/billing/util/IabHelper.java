/*
 * Wraps the Play Store in-app billing service reached by binding an Intent. startSetup binds and
 * reports whether billing is supported, and after that query, purchase and consume calls go
 * through the bound service. One flag, mAsyncInProgress, lets just one of these run at a time; it
 * is set when an operation starts and cleared before that operation's listener runs, so a listener
 * may start the next operation. A purchase spans two calls: launchPurchaseFlow opens the Play
 * Store screen, and handleActivityResult, fed from the activity, finishes it. Purchase data is
 * accepted only after an RSA signature check against the app's public key.
 */
package com.dormefen.sdk.abroadlib.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dormefen.sdk.abroadlib.util.LogUtils;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3, in-app items only).
 * Query and consume run on a background thread; every listener is called on the main thread.
 * Only one async operation (query, purchase flow, consume) may run at a time.
 */
public class IabHelper {
    /**
     * Zero and the other non-negative codes come from the billing service; the negative codes,
     * -1001 to -1006, are this helper's own, and getResponseDesc turns both kinds into text.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    /**
     * Every listener call is posted through this handler, so a listener runs on the main thread
     * even when its result was built on a worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mPublicKey;
    private boolean mDebugLog = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set by flagStartAsync and cleared only by flagEndAsync; while it is set, starting a query,
     * purchase or consume throws IabAsyncInProgressException.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Set when disposeWhenFinished is called during an operation, so the unbind happens in
     * flagEndAsync once that operation ends.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Stored together with mPurchaseListener, only after the purchase screen has been started;
     * handleActivityResult accepts a result only when both match.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is started while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** @param publicKey the app's Base64 (X.509) RSA public key, used to verify purchases */
    public IabHelper(Context ctx, String publicKey) {
        // The application context is kept, so the same context serves bindService and
        // unbindService whatever context the caller passed.
        mContext = ctx.getApplicationContext();
        mPublicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

    /** Binds the billing service and checks that in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // A new connection is made on each call, and disposeWhenFinished unbinds whichever one is
        // stored last.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A null service is reported as billing unavailable (3) rather than called;
                    // any other code the service returns is passed on, with success only for 0.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                postSetupFinished(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The old binder is kept: calls on it fail with a RemoteException, reported as such.
                LogUtils.e("IabHelper billing service disconnected.");
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the bind is refused, onServiceConnected is never called, so this is the only way
        // the listener hears of the failure.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            postSetupFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void postSetupFinished(final OnIabSetupFinishedListener listener, final IabResult result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /** Queries the owned in-app purchases; only those whose signature verifies go into the Inventory. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before any thread starts if another operation is running, and the flag then stays
        // as the other operation left it.
        flagStartAsync("refresh inventory");
        // The service is read once, here, and the worker thread uses this copy.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(service, inv);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // flagEndAsync runs before the listener, so the listener can start a consume at
                // once without getting IabAsyncInProgressException.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through the owned items: each call passes the previous page's continuation token, and
     * a null or empty token ends the loop. The first non-OK response code is returned at once, and
     * pages already read stay in inv.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A bundle that reports OK but lacks either list is treated as a bad response, not as
            // an empty inventory.
            if (dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // An item whose signature fails is logged and left out, and the rest of the page
                // is still read; a parse error in Purchase instead ends the whole query as a bad
                // response.
                if (verifyPurchase(mPublicKey, dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } else {
                    LogUtils.e("IabHelper purchase signature verification failed, not added: " + dataList.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the Play Store purchase UI for the sku; the result comes back through
     * {@link #handleActivityResult}, which must be called from the activity's onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        // On a successful launch the flag stays set until handleActivityResult, so no query or
        // consume can start while the Play Store screen is open.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen is started, so the result that comes back through the
                // activity can be matched to this flow.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends here: the flag is cleared and the listener hears the error
        // through the main-thread handler with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        postPurchaseFinished(listener, result, null);
    }

    /** Handles the purchase UI's result; false if the request code is not the running purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no purchase flow is open, is
        // left to the caller; once a flow has finished, the cleared listener makes a repeat of the
        // same result return false as well.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener is posted, so a second result for the same code cannot
        // finish the flow twice and the listener may start a consume.
        mPurchaseListener = null;
        flagEndAsync();
        // Null data counts as a bad response, but data without extras counts as OK, because
        // getResponseCode treats a missing code as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        IabResult result;
        Purchase purchase = null;
        // Success needs both RESULT_OK from the activity and a zero response code in the data.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (!verifyPurchase(mPublicKey, purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            // With RESULT_OK the billing code itself is passed on, e.g. response 7 gives "7:Item
            // Already Owned" from getResponseDesc; any other result code gives -1006.
            result = new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Problem purchasing item, result code " + resultCode);
        }
        logDebug("Purchase flow finished: " + result);
        postPurchaseFinished(listener, result, purchase);
        return true;
    }

    private void postPurchaseFinished(final OnIabPurchaseFinishedListener listener,
                                      final IabResult result, final Purchase purchase) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** Consumes the purchase (by its token) so the item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // Follows the same pattern as the query: the flag is set here and cleared in the
        // main-thread post, before the listener runs.
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The token comes from the purchase JSON's purchaseToken field, which Purchase
                    // stores as an empty string when the field is absent.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Unbinds the billing service, or, while an async operation runs, once it ends. */
    public void disposeWhenFinished() {
        // While an operation runs, this only marks the dispose; flagEndAsync calls back here when
        // the operation ends, including at the end of a purchase flow.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
            return;
        }
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // The connection is cleared, so a second dispose does not unbind again.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mDisposeAfterAsync = false;
    }

    /**
     * Check and set happen in one call, so starting any operation while another runs fails with
     * the name of the one that was refused.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": another async operation is in progress.");
        }
        logDebug("Starting async operation: " + operation);
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) {
            disposeWhenFinished();
        }
    }

    /** The response code of a billing bundle; an absent code means OK. */
    private static int getResponseCode(Bundle b) {
        // A missing code, or one that is not a Number, counts as OK; a numeric code of any width
        // is read as an int, e.g. a Long 3 gives 3.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** SHA1withRSA check of the purchase JSON against its Base64 signature, with the Base64 (X.509) public key. */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A missing key, data or signature fails verification, so with no public key set no
        // purchase is accepted.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        // Any error, such as bad Base64 or a malformed key, is logged and counts as a failed check
        // rather than being thrown.
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e("IabHelper signature verification error: " + e);
            return false;
        }
    }

    /** Short text for a billing response code (0..8) or one of this helper's own negative codes. */
    public static String getResponseDesc(int code) {
        String[] billing = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable",
                "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        String[] helper = {"Remote exception", "Bad response received", "Purchase signature verification failed",
                "Send intent failed", "User cancelled", "Unknown purchase response"};
        if (code >= 0 && code < billing.length) {
            return code + ":" + billing[code];
        }
        // Maps the helper's own codes to indexes, e.g. -1001 gives 0, "Remote exception", and
        // -1003 gives 2, "Purchase signature verification failed"; codes outside both ranges give
        // "Unknown".
        int i = -1001 - code;
        if (i >= 0 && i < helper.length) {
            return code + ":" + helper[i];
        }
        return code + ":Unknown";
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            LogUtils.d("IabHelper " + msg);
        }
    }
}

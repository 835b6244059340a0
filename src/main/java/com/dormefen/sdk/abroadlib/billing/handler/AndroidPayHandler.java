package com.dormefen.sdk.abroadlib.billing.handler;

/**
 * Passes the outcome of a Google Play purchase on to the pay callback set for the current payment.
 */
public class AndroidPayHandler {

    public interface AndroidPayCallBack {
        void onSuccess(String purchaseData, String dataSignature);

        void onFail(String message);

        void onCancel();
    }

    private AndroidPayCallBack mPayListener;

    public void setPayListener(AndroidPayCallBack listener) {
        mPayListener = listener;
    }

    public void paySuccess(String purchaseData, String signature) {
        mPayListener.onSuccess(purchaseData, signature);
    }

    public void payFailed(String message) {
        mPayListener.onFail(message);
    }

    public void payCancel() {
        mPayListener.onCancel();
    }
}

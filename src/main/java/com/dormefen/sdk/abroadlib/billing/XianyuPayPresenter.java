/*
 * Drives one payment for the caller. start asks the server for the pay type, creates an order with
 * the stored pay info, and passes the returned product ID and public key to an AndroidPayHelper
 * that runs the store purchase. The presenter registers itself as the purchase callback, and each
 * outcome goes to the caller's listener and is then posted back to the server with the order ID
 * and a status code. setPayInfo must be called before start, and the host must forward
 * onActivityResult and onDestroy so the helper sees purchase results and releases its resources.
 */
package com.dormefen.sdk.abroadlib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.billing.handler.AndroidPayHandler;
import com.dormefen.sdk.abroadlib.entity.PayInfo;
import com.dormefen.sdk.abroadlib.repository.TaskDatasource;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuBaseResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayOrderResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayTypeResponse;
import com.dormefen.sdk.abroadlib.util.CheckNotNull;
import com.dormefen.sdk.abroadlib.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class XianyuPayPresenter implements XianyuPayContract.Presenter, AndroidPayHandler.AndroidPayCallBack {
    private TaskDatasource mDatasource;
    private BaseListener.XianyuPayListener mCallback;
    private Activity activity;
    private AndroidPayHelper mPayHelper;
    /**
     * Replaced by the public key from the order response before each payment.
     */
    private String mPayKey = "";
    private AndroidPayHandler mAndroidPayHandler;
    private PayInfo mPayInfo;
    /**
     * Status codes sent to payCallback: 3 after success, 1 after cancellation, 2 after failure.
     */
    private static final String SUCCESS = "3";
    private static final String CANCEL = "1";
    private static final String FAILURE = "2";
    /**
     * Set from the order response and sent as xy_order_id in every status report; it is still null
     * if a report comes before an order was created.
     */
    private String mOrderID;

    public XianyuPayPresenter(Activity activity, TaskDatasource datasource, BaseListener.XianyuPayListener callback) {
        this.activity = activity;
        mDatasource = CheckNotNull.checkNotNull(datasource);
        mCallback = CheckNotNull.checkNotNull(callback);
        mAndroidPayHandler = new AndroidPayHandler();
        // The helper is built before the server key is known; start supplies that key through
        // setPublicKey or setUpAgain.
        mPayHelper = new AndroidPayHelper.Builder(this.activity).setHandler(mAndroidPayHandler).build(mPayKey);
    }

    @Override
    public void start() {
        // The same map goes to both requests, so payOrder receives pay_info in addition to
        // anything payType was given.
        Map<String, Object> params = new HashMap<>();
        mDatasource.payType(params, new TaskRepository.TaskCallback<XianyuPayTypeResponse>() {
            @Override
            public void onSuccess(Context c, final XianyuPayTypeResponse response) {
                LogUtils.d(response.getPayType());
                // mPayInfo comes from setPayInfo; if it was never set, getExtInfo below throws a
                // NullPointerException.
                params.put("pay_info", mPayInfo);
                mDatasource.payOrder(params, new TaskRepository.TaskCallback<XianyuPayOrderResponse>() {
                    @Override
                    public void onSuccess(Context c, XianyuPayOrderResponse response) {
                        String product_id = response.getOrderEntity().getProductID();
                        mPayKey = response.getPublicKey();
                        mPayHelper.setPublicKey(mPayKey);
                        mPayHelper.setmPayInfo(mPayInfo);
                        mOrderID = response.getOrderID();
                        LogUtils.e(product_id);
                        // The helper is rebuilt with the new key if an earlier error disposed it,
                        // and the pay info's ext info becomes the purchase payload.
                        if (!mPayHelper.isAlready()) {
                            mPayHelper.setUpAgain(mPayKey);
                        }
                        mPayHelper.pay(product_id, mPayInfo.getExtInfo(), XianyuPayPresenter.this);
                    }

                    @Override
                    public void onFail(Context context, String message) {
                        if (mCallback != null) {
                            mCallback.onFail(message);
                        }
                    }
                });
            }

            @Override
            public void onFail(Context c, String message) {
                if (mCallback != null) {
                    mCallback.onFail(message);
                }
            }
        });
    }

    @Override
    public void setPayInfo(PayInfo payInfo) {
        mPayInfo = CheckNotNull.checkNotNull(payInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPayHelper != null) {
            mPayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy(){
        if (mPayHelper != null) {
            mPayHelper.onDestroy();
        }
    }

    /**
     * The listener is told first, then the receipt and signature are posted with status 3; the
     * server reply is only logged.
     */
    @Override
    public void onSuccess(final String purchaseData, final String dataSignature) {
        if (mCallback != null) {
            mCallback.onSuccess();
            final Map<String, Object> params = new HashMap<>();
            params.put("xy_order_id", mOrderID);
            params.put("status", SUCCESS);
            params.put("receipt", purchaseData);
            params.put("signature", dataSignature);
            mDatasource.payCallback(params, "google", new TaskRepository.TaskCallback<XianyuBaseResponse>() {
                @Override
                public void onSuccess(Context c, XianyuBaseResponse response) {
                    LogUtils.d(response.getCode() + response.getMessage());
                }

                @Override
                public void onFail(Context context, String message) {
                    LogUtils.d(message);
                }
            });
        }
    }

    /**
     * Failure posts status 2 with an empty receipt and no signature.
     */
    @Override
    public void onFail(final String message) {
        if (mCallback != null) {
            mCallback.onFail(message);
            final Map<String, Object> params = new HashMap<>();
            params.put("xy_order_id", mOrderID);
            params.put("status", FAILURE);
            params.put("receipt", "");
            mDatasource.payCallback(params, "google", new TaskRepository.TaskCallback<XianyuBaseResponse>() {
                @Override
                public void onSuccess(Context c, XianyuBaseResponse response) {
                    LogUtils.d(response.getCode() + response.getMessage());
                }

                @Override
                public void onFail(Context context, String message) {
                    LogUtils.d(message);
                }
            });
        }
    }

    /**
     * Cancellation posts status 1 with an empty receipt, in the same way as failure.
     */
    @Override
    public void onCancel() {
        if (mCallback != null) {
            mCallback.onCancel();
            final Map<String, Object> params = new HashMap<>();
            params.put("xy_order_id", mOrderID);
            params.put("status", CANCEL);
            params.put("receipt", "");
            mDatasource.payCallback(params, "google", new TaskRepository.TaskCallback<XianyuBaseResponse>() {
                @Override
                public void onSuccess(Context c, XianyuBaseResponse response) {
                    LogUtils.d(response.getCode() + response.getMessage());
                }

                @Override
                public void onFail(Context context, String message) {
                    LogUtils.d(message);
                }
            });
        }

    }
}

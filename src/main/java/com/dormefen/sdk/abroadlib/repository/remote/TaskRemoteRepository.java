/*
 * Builds signed requests for the SDK's account and payment server calls and reports each reply
 * through a TaskRepository.TaskCallback together with the stored Activity. Each public call reads
 * a "common" XianyuBaseRequest and a "secret" from its params map and wraps a call-specific
 * payload with XianyuRequestDataBuilder. It Base64-encodes the parsed text and signs it, then
 * hands data and sign to a LoginService method obtained from HttpManager. Replies arrive
 * asynchronously through Retrofit's enqueue, where a null body, a non-success code and a transport
 * failure each end in onFail. After a successful plain login an activation report is sent, guarded
 * by a marker file on external storage and by a shared preference that initActiveData writes once
 * the server accepts the report.
 */
package com.dormefen.sdk.abroadlib.repository.remote;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.entity.PayInfo;
import com.dormefen.sdk.abroadlib.event.SDKAnalysisAPI;
import com.dormefen.sdk.abroadlib.http.HttpManager;
import com.dormefen.sdk.abroadlib.repository.TaskDatasource;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuBaseResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayOrderResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayTypeResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;
import com.dormefen.sdk.abroadlib.repository.entity.request.LoginService;
import com.dormefen.sdk.abroadlib.repository.entity.request.XianyuBaseRequest;
import com.dormefen.sdk.abroadlib.repository.entity.request.XianyuPayRequestData;
import com.dormefen.sdk.abroadlib.repository.entity.request.XianyuSwitchRequestData;
import com.dormefen.sdk.abroadlib.util.CheckNotNull;
import com.dormefen.sdk.abroadlib.util.FileUtil;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.Md5Utils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;
import com.dormefen.sdk.abroadlib.util.SDCardUtils;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskRemoteRepository implements TaskDatasource {
    /**
     * Code the server returns for success on login, switch, bind and the payment calls;
     * initActiveData checks for 1 instead.
     */
    public static final int SUCCESS = 0;
    /**
     * Used for every callback, preference access, resource lookup and file path below.
     */
    private Activity mActivity;

    /**
     * The activity goes through CheckNotNull before being stored and is kept for the lifetime of
     * the instance.
     */
    public TaskRemoteRepository(Activity activity) {
        mActivity = CheckNotNull.checkNotNull(activity);

    }

    /**
     * Any type other than TaskRepository.ACTION_LOGIN is treated as an account switch, and the
     * params map must then also carry accType, accID, accToken and accSign, which become the
     * switch payload; a plain login sends an empty XianyuBaseRequest as the payload.
     */
    @Override
    public void login(int type, Map<String, Object> params, final TaskRepository.TaskCallback<XianyuUserResponse> callback) {
        // The casts throw ClassCastException if a key holds another type; a missing key gives
        // null, which is passed on to the builder as is.
        XianyuBaseRequest common = (XianyuBaseRequest) params.get("common");
        XianyuRequestDataBuilder builder;
        if (type == TaskRepository.ACTION_LOGIN) {
            builder = new XianyuRequestDataBuilder(common, new XianyuBaseRequest());
        } else {

            String accType = (String) params.get("accType");
            String accID  = (String) params.get("accID");

            String accToken  = (String) params.get("accToken");
            String accSign  = (String) params.get("accSign");

            XianyuSwitchRequestData ext = new XianyuSwitchRequestData();
            ext.setAccType(accType);
            XianyuSwitchRequestData.XianyuSwitchRequestEntity accInfo = new XianyuSwitchRequestData.XianyuSwitchRequestEntity( accID,  accToken,  accSign);
            ext.setAccInfo(accInfo);
            builder = new XianyuRequestDataBuilder(common, ext);
        }
        // getBytes uses the platform default charset, and NO_WRAP keeps the Base64 text on one
        // line so the same string goes into the request and into the signature.
        String data = Base64.encodeToString(builder.parse().getBytes(), Base64.NO_WRAP);

        // The signature input is the Base64 text followed directly by the secret, e.g. data "AbC"
        // and secret "s1" give "AbCs1"; if no secret is in the map, string concatenation appends
        // the text "null".
        String str = data + params.get("secret");

        // The result of Md5Utils.encode is lowercased, so the sign sent does not depend on the
        // case the helper returns.
        String sign = Md5Utils.encode(str).toLowerCase();
        LogUtils.e("TaskRemoteRepository login or acc");
        // The same type test as above picks the endpoint, so the payload built and the endpoint
        // called always belong together.
        if (type == TaskRepository.ACTION_LOGIN) {
            login(data, sign, callback);
        } else {
            switchAcc(data, sign, callback);
        }
    }

    /**
     * Posts to defaultLogin; on code SUCCESS the body is converted to XianyuUserResponse, handed
     * to the caller, and only then is the activation report attempted.
     */
    private void login(String data, String sign, final TaskRepository.TaskCallback<XianyuUserResponse> callback) {
        LogUtils.e("TaskRemoteRepository login");
        HttpManager.getInstance().getApiService(LoginService.class).defaultLogin(data, sign).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {
                XianyuBaseResponse baseResponse = response.body();
                LogUtils.e("TaskRemoteRepository login baseResponse" + baseResponse);
                // Retrofit leaves the body null for non-2xx HTTP replies, so those end in a
                // generic retry message instead of the server's own text.
                if (baseResponse == null) {
                    callback.onFail(mActivity, "please try again...");
                    return;
                }
                LogUtils.e("TaskRemoteRepository login getCode " + baseResponse.getCode());
                if (baseResponse.getCode() == SUCCESS) {
                    XianyuUserResponse xianyuUserResponse = baseResponse.build(XianyuUserResponse.class);

                    callback.onSuccess(mActivity, xianyuUserResponse);


                    // onSuccess has already run, so the caller gets the user even if this step
                    // fails; sendActiveData catches its own exceptions.
                    sendActiveData(xianyuUserResponse);


                } else {
                    callback.onFail(mActivity, baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                LogUtils.e("TaskRemoteRepository login onFailure");
                // Transport errors become a user message through HttpManager.getMessage, built
                // from the throwable's string form.
                callback.onFail(mActivity, HttpManager.getMessage(mActivity, t.toString()));
            }
        });
    }

    /**
     * Sends the activation data once, tracked by a marker file or a preference flag.
     */
    private void sendActiveData(XianyuUserResponse xianyuUserResponse) {
        // initActiveData builds the same marker path, so both places must change together.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mActivity.getPackageName() + "/" + "xianyu_overseas_init.txt";
        try {
            boolean isDateFile = FileUtil.isExist(filePath);

            // The marker branch is taken only when ads are enabled, the card is usable and the
            // marker is absent, and it creates the marker right after queuing the report, before
            // any reply; otherwise the preference decides, so while is_first_init_active is false
            // every login sends the report again, e.g. when the marker exists but the server never
            // answered with code 1.
            if (BaseApplication.isNeedGoogleAd && SDCardUtils.isEnabled() && !isDateFile) {
                LogUtils.v("TaskRemoteRepository initActiveData  d ");
                initAC( xianyuUserResponse);
                FileUtil.createFile(filePath);
            } else if (!SharePrefUtil.getBoolean(mActivity, "is_first_init_active")) {
                LogUtils.v("TaskRemoteRepository initActiveData  sp");

                initAC( xianyuUserResponse);

            }

        } catch (Exception e) {
            // Exceptions from the file checks or the report are only printed, so activation
            // problems never reach the login callback.
            e.printStackTrace();
        }
    }

    /**
     * The report carries only the uid from the login reply; SDKAnalysisAPI receives the Activity
     * and this map.
     */
    private void initAC(XianyuUserResponse xianyuUserResponse) {

        Map<String, Object> param = new HashMap<>();
        param.put("uid", xianyuUserResponse.getUid());
        SDKAnalysisAPI.getInstance().initActiveData(mActivity, param);
    }

    /**
     * Same reply handling as the plain login, except that no activation report follows a
     * successful switch.
     */
    private void switchAcc(String data, String sign, final TaskRepository.TaskCallback<XianyuUserResponse> callback) {
        HttpManager.getInstance().getApiService(LoginService.class).switchLogin(data, sign).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {

                XianyuBaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    callback.onFail(mActivity, "please try again...");
                    return;
                }
                if (baseResponse.getCode() == SUCCESS) {
                    XianyuUserResponse xianyuUserResponse = baseResponse.build(XianyuUserResponse.class);

                    callback.onSuccess(mActivity, xianyuUserResponse);

                } else {
                    callback.onFail(mActivity, baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                callback.onFail(mActivity, HttpManager.getMessage(mActivity, t.toString()));
            }
        });
    }

    /**
     * Always builds the account payload from accType, accID, accToken and accSign, the same shape
     * as an account switch, posts it to the bind endpoint, and reads a success reply as
     * XianyuUserResponse.
     */
    @Override
    public void bind(Map<String, Object> params, final TaskRepository.TaskCallback<XianyuUserResponse> callback) {
        XianyuBaseRequest common = (XianyuBaseRequest) params.get("common");
        XianyuRequestDataBuilder builder;

            String accType = (String) params.get("accType");
            String accID  = (String) params.get("accID");

            String accToken  = (String) params.get("accToken");
            String accSign  = (String) params.get("accSign");

            XianyuSwitchRequestData ext = new XianyuSwitchRequestData();
            ext.setAccType(accType);
            XianyuSwitchRequestData.XianyuSwitchRequestEntity accInfo = new XianyuSwitchRequestData.XianyuSwitchRequestEntity( accID,  accToken,  accSign);
            ext.setAccInfo(accInfo);
            builder = new XianyuRequestDataBuilder(common, ext);

        String data = Base64.encodeToString(builder.parse().getBytes(), Base64.NO_WRAP);

        String str = data + params.get("secret");

        String sign = Md5Utils.encode(str).toLowerCase();

        HttpManager.getInstance().getApiService(LoginService.class).bind(data, sign).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {
                XianyuBaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    callback.onFail(mActivity, "please try again...");
                    return;
                }
                if (baseResponse.getCode() == SUCCESS) {
                    XianyuUserResponse xianyuUserResponse = baseResponse.build(XianyuUserResponse.class);

                    callback.onSuccess(mActivity, xianyuUserResponse);
                } else {
                    callback.onFail(mActivity, baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                callback.onFail(mActivity, HttpManager.getMessage(mActivity, t.toString()));

            }
        });
    }


    /**
     * Sends only the common fields with an empty payload; a success reply is converted to
     * XianyuPayTypeResponse.
     */
    @Override
    public void payType(Map<String, Object> params, final TaskRepository.TaskCallback<XianyuPayTypeResponse> callback) {


        XianyuBaseRequest common = (XianyuBaseRequest) params.get("common");
        XianyuRequestDataBuilder builder = new XianyuRequestDataBuilder(common, new XianyuBaseRequest());
        String data = Base64.encodeToString(builder.parse().getBytes(), Base64.NO_WRAP);

        String str = data + params.get("secret");
        String sign = Md5Utils.encode(str).toLowerCase();
        HttpManager.getInstance().getApiService(LoginService.class).payType(data, sign).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {
                XianyuBaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    callback.onFail(mActivity, "please try again...");
                    return;
                }
                if (baseResponse.getCode() == SUCCESS) {
                    XianyuPayTypeResponse xianyuPayTypeResponse = baseResponse.build(XianyuPayTypeResponse.class);
                    callback.onSuccess(mActivity, xianyuPayTypeResponse);

                } else {
                    callback.onFail(mActivity, baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                Log.e("testhttp", t.toString());
                callback.onFail(mActivity, HttpManager.getMessage(mActivity, t.toString()));
            }
        });
    }

    /**
     * params must hold a PayInfo under pay_info; if it is missing, the first getter call throws
     * NullPointerException before any request is made.
     */
    @Override
    public void payOrder(Map<String, Object> params, final TaskRepository.TaskCallback<XianyuPayOrderResponse> callback) {
        XianyuBaseRequest common = (XianyuBaseRequest) params.get("common");

        PayInfo payInfo = (PayInfo) params.get("pay_info");

        // The order fields are copied from PayInfo in the constructor's argument order, with the
        // fixed platform string "google" as the last argument.
        XianyuPayRequestData orderInfo = new XianyuPayRequestData(payInfo.getAppOrderID(),payInfo.getProductID()
        , payInfo.getPlayerID(), payInfo.getPlayerName(), payInfo.getServerID(), payInfo.getOrderMoney(), payInfo.getPayMoney(),payInfo.getExtInfo(),"google");

        XianyuRequestDataBuilder builder = new XianyuRequestDataBuilder(common, orderInfo);
        String data = Base64.encodeToString(builder.parse().getBytes(), Base64.NO_WRAP);

        String str = data + params.get("secret");
        String sign = Md5Utils.encode(str).toLowerCase();
        HttpManager.getInstance().getApiService(LoginService.class).payOrder(data, sign).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {
                XianyuBaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    callback.onFail(mActivity, "please try again...");
                    return;
                }
                if (baseResponse.getCode() == SUCCESS) {
                    XianyuPayOrderResponse xianyuPayOrderResponse = baseResponse.build(XianyuPayOrderResponse.class);
                    callback.onSuccess(mActivity, xianyuPayOrderResponse);

                } else {
                    callback.onFail(mActivity, baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                callback.onFail(mActivity, HttpManager.getMessage(mActivity, t.toString()));
            }
        });
    }

    /**
     * Reports a store purchase result to the server; payPlatform goes to the service call outside
     * the signed data, so sign does not cover it.
     */
    @Override
    public void payCallback(Map<String, Object> params, String payPlatform, final TaskRepository.TaskCallback<XianyuBaseResponse> callback) {

        LogUtils.e("TaskRemoteRepository payCallback");
        XianyuBaseRequest common = (XianyuBaseRequest) params.get("common");

        String receipt = (String) params.get("receipt");

        String signature  = (String) params.get("signature");

        String status =(String) params.get("status");

        String xyOrderId =(String) params.get("xy_order_id");

        // Carries the store result (status, receipt and signature) for the order named by
        // xy_order_id. payPlatform is passed unchanged to the service call.
        XianyuPayRequestData orderInfo = new XianyuPayRequestData(xyOrderId,status, receipt, signature);
        XianyuRequestDataBuilder builder = new XianyuRequestDataBuilder(common, orderInfo);
        String data = Base64.encodeToString(builder.parse().getBytes(), Base64.NO_WRAP);

        String str = data + params.get("secret");
        String sign = Md5Utils.encode(str).toLowerCase();

        HttpManager.getInstance().getApiService(LoginService.class).payCallback(payPlatform, data, sign).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {
                XianyuBaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    callback.onFail(mActivity, "please try again...");
                    return;
                }

                if (baseResponse.getCode() == SUCCESS) {
                    LogUtils.e("TaskRemoteRepository payCallback SUCCESS");
                    // The receipt saved under order_info_receipt is removed only after the server
                    // accepts the result, so a failed report leaves it stored.
                    SharePrefUtil.remove(mActivity, "order_info_receipt");
                    callback.onSuccess(mActivity, baseResponse);

                } else {
                    // On a non-success code the text shown is the string resource pay_failed_one
                    // used as a format pattern with the numeric code as its only argument, not the
                    // server's message.
                    String tip = String.format(mActivity.getString(ResourceUtil.getStringId(mActivity, "pay_failed_one")), baseResponse.getCode());

                    callback.onFail(mActivity,  tip);
                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                LogUtils.e("TaskRemoteRepository payCallback onFailure");
                callback.onFail(mActivity, HttpManager.getMessage(mActivity, t.toString()));

            }
        });
    }


    /**
     * Posts the params map as given, with no Base64 payload or signature, and returns no result to
     * any caller; null bodies and failures are only logged or dropped.
     */
    @Override
    public void initActiveData(Map<String, Object> params) {
        HttpManager.getInstance().getApiService(LoginService.class).initActive(params).enqueue(new Callback<XianyuBaseResponse>() {
            @Override
            public void onResponse(Call<XianyuBaseResponse> call, Response<XianyuBaseResponse> response) {
                XianyuBaseResponse baseResponse = response.body();

                LogUtils.e(" initActiveData baseResponse: "+baseResponse);
                if (baseResponse == null) {
                    return;
                }
                LogUtils.e("TaskRemoteRepository initActiveData SUCCESS " + baseResponse.getCode());

                // Unlike the other calls, which accept code 0, activation counts as done only when
                // the code is 1.
                if (1 == baseResponse.getCode()) {
                    LogUtils.e("TaskRemoteRepository initActiveData SUCCESS write data");
                    // Once accepted, the marker is created (only with ads enabled and only if
                    // absent) and is_first_init_active is set, which stops the preference branch
                    // of sendActiveData from sending the report again.
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mActivity.getPackageName() + "/" + "xianyu_overseas_init.txt";
                    if (BaseApplication.isNeedGoogleAd) {
                        if (!FileUtil.isExist(filePath)) {
                            LogUtils.e("TaskRemoteRepository initActiveData SUCCESS write data file");
                            FileUtil.createFile(filePath);

                        }
                    }
                    SharePrefUtil.saveBoolean(mActivity, "is_first_init_active", true);

                }
            }

            @Override
            public void onFailure(Call<XianyuBaseResponse> call, Throwable t) {
                LogUtils.e("TaskRemoteRepository initActiveData fail");
            }
        });
    }


    @Override
    public void initTask() {

    }

    @Override
    public void taskResultSuccess(XianyuBaseResponse result) {

    }

    @Override
    public void taskResultFail() {

    }

    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public void put(String key, String value) {

    }

}

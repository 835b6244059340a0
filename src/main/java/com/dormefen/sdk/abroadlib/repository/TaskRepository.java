/*
 * Puts a local store and a remote data source behind the same TaskDatasource interface. initTask
 * starts the local store first and the remote one second. Each network call first adds a common
 * block to the caller's body, then the stored "secret", and then passes the body and the unchanged
 * callback to the remote source. The common block holds game, device, user and token values read
 * from local storage and the device. taskResultSuccess saves a user response's session locally,
 * which is where buildCommonRequestData later reads uid and token. It also copies ids into the
 * shared UserInfo map.
 */
package com.dormefen.sdk.abroadlib.repository;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.http.ProtocolConfig;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuBaseResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayOrderResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuPayTypeResponse;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;
import com.dormefen.sdk.abroadlib.repository.entity.request.XianyuCommonRequestData;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;
import com.dormefen.sdk.abroadlib.repository.local.entity.UserBean;
import com.dormefen.sdk.abroadlib.util.CheckNotNull;
import com.dormefen.sdk.abroadlib.util.DeviceUtil;
import com.dormefen.sdk.abroadlib.util.LogUtils;

import java.util.Map;

public class TaskRepository implements TaskDatasource {

    /**
     * Given to login as action and passed unchanged to the remote source; this class doesn't
     * branch on them.
     */
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_SWITCH = 2;
    public static final int ACTION_BIND = 3;
    private Activity mContext;
    private TaskLocalRepository mLocalRepository;
    private TaskDatasource mRemoteRepository;


    public TaskRepository(Activity context, TaskLocalRepository localRepository, TaskDatasource remoteRepository) {
        // Each argument passes through CheckNotNull, so the three fields are set once here and
        // never replaced.
        mContext = CheckNotNull.checkNotNull(context);
        mLocalRepository = CheckNotNull.checkNotNull(localRepository);
        mRemoteRepository = CheckNotNull.checkNotNull(remoteRepository);
    }

    @Override
    public void initTask() {
        mLocalRepository.initTask();
        mRemoteRepository.initTask();
    }

    @Override
    public void login(int action, Map<String, Object> body, TaskCallback<XianyuUserResponse> callback) {
        // The body map is changed in place and must be mutable. The "common" and "secret" keys
        // replace any values the caller put there.
        body.put("common", buildCommonRequestData());
        body.put("secret", get("secret"));
        mRemoteRepository.login(action, body, callback);
    }

    @Override
    public void bind(Map<String, Object> body, TaskCallback<XianyuUserResponse> callback) {
        body.put("common", buildCommonRequestData());
        body.put("secret", get("secret"));
        mRemoteRepository.bind(body, callback);
    }

    @Override
    public void payType(Map<String, Object> body, TaskCallback<XianyuPayTypeResponse> callback) {
        body.put("common", buildCommonRequestData());
        body.put("secret", get("secret"));
        mRemoteRepository.payType(body, callback);
    }

    @Override
    public void payOrder(Map<String, Object> body, TaskCallback<XianyuPayOrderResponse> callback) {
        body.put("common", buildCommonRequestData());
        body.put("secret", get("secret"));
        mRemoteRepository.payOrder(body, callback);
    }

    @Override
    public void payCallback(Map<String, Object> body, String payPlatform, TaskCallback<XianyuBaseResponse> callback) {
        body.put("common", buildCommonRequestData());
        body.put("secret", get("secret"));
        // payPlatform goes to the remote source as its own argument and is not added to the body.
        mRemoteRepository.payCallback(body, payPlatform, callback);
    }

    @Override
    public void initActiveData(Map<String, Object> body) {
        // The activation payload is flat and carries no common block or secret. It holds a
        // millisecond timestamp and empty strings for roleid, channel, idfa and extra. For
        // example, release 11 gives system "Android11" with no space, and a 1080 by 1920 window
        // gives resolution "1080x1920".
        body.put("version", ProtocolConfig.SDK_VERSION);
        body.put("type", "activate");
        body.put("times", System.currentTimeMillis());
        body.put("gameid", get("gameID"));
        body.put("roleid", "");
        body.put("channel", "");
        body.put("deviceid", DeviceUtil.getHardDeviceID(mContext));
        body.put("idfa", "");
        body.put("ip", DeviceUtil.getIP(mContext));
        body.put("brand", Build.BRAND);
        body.put("system", "Android" + Build.VERSION.RELEASE);
        body.put("resolution", DeviceUtil.getWindowWidth(mContext) + "x" + DeviceUtil.getWindowHeight(mContext));
        body.put("extra", "");
        mRemoteRepository.initActiveData(body);
    }

    @Override
    public void put(String key, String value) {
        mLocalRepository.put(key, value);
    }

    @Override
    public String get(String key) {
        return mLocalRepository.get(key);
    }

    @Override
    public void taskResultSuccess(XianyuBaseResponse response) {
        // Responses of any other type are ignored, so nothing is stored for them.
        if (response instanceof XianyuUserResponse) {
            XianyuUserResponse userResponse = (XianyuUserResponse) response;
            LogUtils.e(userResponse.toString());
            // The flag selects where the session is kept: a database row keyed by package name, or
            // key-value entries. buildCommonRequestData reads from the same place, so both
            // branches must stay in step. The device ID is a key-value entry in both.
            if (BaseApplication.isNeedGoogleAd) {
                UserBean userBean = new UserBean();
                userBean.soft_device_id = userResponse.getDeviceID();
                put("deviceID", userResponse.getDeviceID());
                userBean.app_token = userResponse.getCpToken();
                userBean.sdk_token = userResponse.getSdkToken();
                userBean.member_id = userResponse.getUid();
                userBean.bind_info = userResponse.getBindInfo();
                // The package name is the key that buildCommonRequestData passes to getUser, so
                // one row is kept per host app.
                userBean.pkg_name = mContext.getPackageName();
                mLocalRepository.saveUser(userBean);
            } else {
                put("deviceID", userResponse.getDeviceID());
                put("uid", userResponse.getUid());
                put("sdkToken", userResponse.getSdkToken());
            }

            // Both storage branches fill UserInfo with member_id and app_token. Each bind entry is
            // stored with itself as both key and value, so an entry "google" becomes "google" ->
            // "google". A null or empty list is skipped.
            UserInfo.getInstance().getUserInfo().put("member_id", userResponse.getUid());
            UserInfo.getInstance().getUserInfo().put("app_token", userResponse.getCpToken());
            if (null != userResponse.getBindInfo() && userResponse.getBindInfo().size() > 0) {
                for (String bindInfo : userResponse.getBindInfo()) {
                    UserInfo.getInstance().getUserInfo().put(bindInfo, bindInfo);
                }
            }
        }
    }

    @Override
    public void taskResultFail() {

    }

    /**
     * deviceId is the server-issued ID saved after login, and simDeviceId is read from the
     * hardware on each call. In the database branch, uid and token stay "" when no row exists for
     * the package. In the key-value branch they are whatever the store returns for missing keys.
     * sdkVersion is the fixed "1.0", not the ProtocolConfig.SDK_VERSION used for activation. The
     * timestamp is a new millisecond count for each request.
     */
    private XianyuCommonRequestData buildCommonRequestData() {
        String gameId = get("gameID");
        String deviceId = get("deviceID");
        String simDeviceId = DeviceUtil.getHardDeviceID(mContext);
        String uid = "";
        String token = "";
        if (BaseApplication.isNeedGoogleAd) {
            LogUtils.e("auto login get db info");
            UserBean userBean = mLocalRepository.getUser(mContext.getPackageName());
            if (null != userBean) {
                uid = userBean.member_id;
                token = userBean.sdk_token;
            }
        } else {
            LogUtils.e("auto login sp info");
            uid = get("uid");
            token = get("sdkToken");
        }
        String language = get("language");
        String channelID = get("channelID");
        String osName = "android";
        String osVersion = Build.VERSION.RELEASE;
        String sdkVersion = "1.0";
        String modelName = android.os.Build.MODEL;
        String timeStamp = System.currentTimeMillis() + "";
        return new XianyuCommonRequestData(gameId, deviceId, simDeviceId, uid, token,
                language, channelID, osName, osVersion, sdkVersion, modelName, timeStamp);
    }

    /**
     * The remote source reports each request through one of these two methods, with a Context and
     * either the parsed result or a message.
     */
    public interface TaskCallback<T> {
        void onSuccess(Context context, T result);

        void onFail(Context context, String message);
    }

}

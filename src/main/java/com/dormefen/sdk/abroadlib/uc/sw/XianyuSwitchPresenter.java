/*
 * Drives an account switch: it runs the chosen Facebook or Google sign-in plugin, turns that
 * plugin's result into a switch request on the task datasource, and reports the outcome to both
 * the view and the caller's listener. setPlugins and setType must be called before start, because
 * start resets the datasource task and then passes the stored type to switchAccount; a null type
 * would throw in equalsIgnoreCase. The sign-in handler calls back into onSuccess, onFailed or
 * onCanceled. Each failure path ends the same way: taskResultFail, then onSwitchFailure on the
 * view if one is set, then onFail on the listener if one is set.
 */
package com.dormefen.sdk.abroadlib.uc.sw;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.login.ILogin;
import com.dormefen.sdk.abroadlib.login.SignInResult;
import com.dormefen.sdk.abroadlib.login.facebook.FaceBookSignIn;
import com.dormefen.sdk.abroadlib.login.google.GoogleSignIn;
import com.dormefen.sdk.abroadlib.login.handler.facebook.FaceBookSignInHandler;
import com.dormefen.sdk.abroadlib.login.handler.google.GoogleSignInHandler;
import com.dormefen.sdk.abroadlib.repository.TaskDatasource;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;
import com.dormefen.sdk.abroadlib.util.CheckNotNull;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

public class XianyuSwitchPresenter implements XianyuSwitchContract.Presenter, ILogin.OnSignInListener {
    private XianyuSwitchContract.View mView;
    private TaskDatasource mDatasource;
    private FaceBookSignIn mFaceBookSignIn;
    private GoogleSignIn mGoogleSignIn;
    /**
     * Provider name, compared case-insensitively against "facebook" and "google". It is also sent
     * as accType and decides which id goes into accSign.
     */
    private String mType;
    private Activity activity;
    private BaseListener mCallback;
    private FaceBookSignInHandler mFaceBookSignInHandler;
    private GoogleSignInHandler mGoogleSignInHandler;
    /**
     * Read once in the constructor from string resources looked up by name; it is only used as the
     * accSign value.
     */
    private String clientID;
    private String appID;

    public XianyuSwitchPresenter(Activity activity, TaskDatasource datasource, BaseListener baseListener,
                                 FaceBookSignInHandler facebookHandler, GoogleSignInHandler googleHandler){
        this.activity = activity;
        // The datasource and listener are checked for null, but the two handlers are not, and
        // switchAccount dereferences whichever one matches the type.
        mDatasource = CheckNotNull.checkNotNull(datasource);
        mCallback = CheckNotNull.checkNotNull(baseListener);
        mFaceBookSignInHandler = facebookHandler;
        mGoogleSignInHandler = googleHandler;
        clientID = activity.getString(ResourceUtil.getStringId(activity,"server_client_id"));
        appID = activity.getString(ResourceUtil.getStringId(activity,"facebook_app_id"));
    }
    @Override
    public void setView(XianyuSwitchContract.View view) {
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void switchAccount(String type) {
        LogUtils.e("XianyuSwitchPresenter switchAccount mType = " + mType);
        mType = type;
        // The listener is registered before login so the plugin's result reaches this presenter.
        // If setPlugins supplied no plugin for this provider, only the listener is set and no
        // sign-in starts. A type other than the two names does nothing at all.
        if (mType.equalsIgnoreCase("facebook")){
            mFaceBookSignInHandler.setConnectListener(this);
            if(mFaceBookSignIn != null){
                mFaceBookSignIn.logout();
                mFaceBookSignIn.login();
            }

        }else if (mType.equalsIgnoreCase("google")){
            mGoogleSignInHandler.setConnectListener(this);
            if(mGoogleSignIn != null){
                mGoogleSignIn.logout();
                mGoogleSignIn.login();
            }
        }
    }


    @Override
    public void setPlugins(FaceBookSignIn fbSignIn, GoogleSignIn googleSignIn) {
        mFaceBookSignIn = fbSignIn;
        mGoogleSignIn = googleSignIn;
    }

    @Override
    public void start() {
        // The datasource task is initialised before the sign-in begins, so the later
        // taskResultSuccess or taskResultFail calls have a task to settle.
        mDatasource.initTask();
        switchAccount(mType);
    }

    @Override
    public void onSuccess(SignInResult result) {
        String id = result.getId();
        String token = result.getIdToken();
        LogUtils.e("XianyuSwitchPresenter id === " + id);
        Map<String,Object> param = new HashMap<>();
        param.put("accID",id);
        param.put("accToken",token);
        param.put("accType", mType);
        // For Google the server client id is sent; for "facebook", or any other type, the Facebook
        // app id is sent. Example: type "Google" matches case-insensitively and sends clientID.
        param.put("accSign",mType.equalsIgnoreCase("google")?clientID:appID);
        mDatasource.login(TaskRepository.ACTION_SWITCH, param, new TaskRepository.TaskCallback<XianyuUserResponse>() {
            @Override
            public void onSuccess(Context context, XianyuUserResponse xianyuUserResponse) {
                //完成整个账号流程
                UserInfo.getInstance().getUserInfo().clear();
                // The cached user info has already been cleared at this point, so a response
                // missing either the uid or the cpToken still leaves the cache empty. That
                // response is then reported as a failure.
                if(TextUtils.isEmpty(xianyuUserResponse.getUid()) || TextUtils.isEmpty(xianyuUserResponse.getCpToken())){
                    LogUtils.e("XianyuSwitchPresenter login empty");
                    mDatasource.taskResultFail();
                    if(mView != null) {
                        mView.onSwitchFailure();
                    }
                    if(mCallback != null){
                        // The failure text comes from the "switch_info_msg_failed" resource,
                        // unlike the server failure path, which forwards the server's own message.
                        String content = activity.getResources().getString(ResourceUtil.getStringId(activity,"switch_info_msg_failed"));
                        mCallback.onFail(content);
                    }
                    return;
                }
                mDatasource.taskResultSuccess(xianyuUserResponse);
                if(mView != null) {
                    mView.onSwitchSuccess();
                }
                if(mCallback != null){
                    mCallback.onSuccess();
                }
            }

            @Override
            public void onFail(Context context, String msg) {
                mDatasource.taskResultFail();
                if(mView != null){
                    mView.onSwitchFailure();
                }
                if(mCallback != null){
                    mCallback.onFail(msg);
                }
            }
        });
    }

    @Override
    public void onFailed() {
        // A sign-in failure passes a null message to the listener.
        mDatasource.taskResultFail();
        if(mView != null){
            mView.onSwitchFailure();
        }
        if(mCallback != null){
            mCallback.onFail(null);
        }
    }

    @Override
    public void onCanceled() {
        // A cancelled sign-in is reported exactly like a failed one.
        mDatasource.taskResultFail();
        if(mView != null){
            mView.onSwitchFailure();
        }
        if(mCallback != null){
            mCallback.onFail(null);
        }
    }

    @Override
    public void setType(String type) {
        // This only stores the type; start must follow to begin the switch.
        mType = type;
    }
}

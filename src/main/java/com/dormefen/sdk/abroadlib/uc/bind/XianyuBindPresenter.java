/*
 * Links a Google or Facebook sign-in to the player's account. bind registers this presenter as the
 * listener on the chosen provider's handler and restarts that provider's login. The handler then
 * calls onSuccess, onFailed or onCanceled. On success the provider id and token are sent through
 * the task data source. Each outcome is reported to the view and to the optional BaseListener
 * callback, and the data source is told whether the task succeeded or failed.
 */
package com.dormefen.sdk.abroadlib.uc.bind;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dormefen.sdk.abroadlib.base.BaseListener;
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

public class XianyuBindPresenter implements XianyuBindContract.Presenter, ILogin.OnSignInListener {
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 11;
    private XianyuBindContract.View mView;
    private FaceBookSignIn mFaceBookSignIn;
    private GoogleSignIn mGoogleSignIn;
    private BaseListener mCallback;
    private FaceBookSignInHandler mFaceBookSignInHandler;
    private GoogleSignInHandler mGoogleSignInHandler;
    private String mType;
    private String appID;
    private String clientID;
    private Activity activity;
    private TaskDatasource mDatasource;

    /**
     * datasource must be non-null. The callback and the view may be null, and each use checks them
     * first. Both provider keys are read once from string resources, and onSuccess picks one per
     * request.
     */
    public XianyuBindPresenter(Activity activity, TaskDatasource datasource, BaseListener callback, FaceBookSignInHandler facebookHandler,GoogleSignInHandler googleHandler) {
        this.activity = activity;
        mDatasource = CheckNotNull.checkNotNull(datasource);
        mCallback = callback;
        mFaceBookSignInHandler=facebookHandler;
        mGoogleSignInHandler=googleHandler;
         clientID=activity.getString(ResourceUtil.getStringId(activity, "server_client_id"));
        appID = activity.getString(ResourceUtil.getStringId(activity, "facebook_app_id"));
    }

    /**
     * bind to View
     */
    @Override
    public void setView(XianyuBindContract.View view) {
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void bind(String type) {
        // The type match ignores case, so "Google" and "google" both choose Google. Any other
        // string is stored but starts no login. mType must be non-null here.
        mType = type;
        if (mType.equalsIgnoreCase("facebook")) {
            mFaceBookSignInHandler.setConnectListener(this);
            // Logging out first forces a fresh login instead of reusing the current session. If
            // setPlugins has not supplied the plugins, only the listener is registered.
            if (mFaceBookSignIn != null) {
                mFaceBookSignIn.logout();
                mFaceBookSignIn.login();
            }
        } else if (mType.equalsIgnoreCase("google")) {
            mGoogleSignInHandler.setConnectListener(this);
            if (mGoogleSignIn != null) {
                mGoogleSignIn.logout();
                mGoogleSignIn.login();
            }
        }
    }

    @Override
    public void setPlugins(FaceBookSignIn faceBookSignIn, GoogleSignIn googleSignIn) {
        mFaceBookSignIn = faceBookSignIn;
        mGoogleSignIn = googleSignIn;
    }

    /**
     * global initialization
     * After this method,presenter can work
     */
    @Override
    public void start() {
        // setType must be called before this, because bind dereferences mType.
        mDatasource.initTask();
        bind(mType);
    }

    @Override
    public void onSuccess(SignInResult result) {
        String id = result.getId();
        String idToken = result.getIdToken();
        Map<String, Object> params = new HashMap<>();
        params.put("accID", id);
        params.put("accToken", idToken);
        params.put("accType", mType);
        // The sign key follows the type: "google" sends the server client id, and "facebook" or
        // any other type sends the Facebook app id.
        params.put("accSign", mType.equalsIgnoreCase("google") ? clientID : appID);
        mDatasource.bind(params, new TaskRepository.TaskCallback<XianyuUserResponse>() {
            @Override
            public void onSuccess(Context context, XianyuUserResponse xianyuUserResponse) {
                // A reply that lacks a uid or a cpToken counts as a failed bind. It is reported
                // with the localized bind-failure message, not with text from the server.
                if (TextUtils.isEmpty(xianyuUserResponse.getUid()) || TextUtils.isEmpty(xianyuUserResponse.getCpToken())) {
                    LogUtils.e("XianyuBindPresenter bind empty");
                    mDatasource.taskResultFail();
                    if (mView != null) {
                        mView.onSwitchFailure();
                    }
                    if (mCallback != null) {
                        String infoMsgFailed = activity.getResources().getString(ResourceUtil.getStringId(activity, "bind_info_msg_failed"));
                        mCallback.onFail(infoMsgFailed);
                    }
                } else {
                    // Only a complete reply is handed to the data source as the task result.
                    mDatasource.taskResultSuccess(xianyuUserResponse);
                    if (mView != null) {
                        mView.onSwitchSuccess();
                    }
                    if (mCallback != null) {
                        mCallback.onSuccess();
                    }
                }
            }

            @Override
            public void onFail(Context context, String msg) {
                mDatasource.taskResultFail();
                if (mView != null) {
                    mView.onSwitchFailure();
                }
                if (mCallback != null) {
                    mCallback.onFail(msg);
                }
            }
        });
    }


    @Override
    public void onFailed() {
        // A sign-in failure reports a null message, which the fragments here skip when they show
        // toasts.
        mDatasource.taskResultFail();
        if (mCallback != null) {
            mCallback.onFail(null);
        }
        if (mView != null) {
            mView.onSwitchFailure();
        }
    }

    @Override
    public void onCanceled() {
        // A cancelled sign-in is handled exactly like a failed one.
        mDatasource.taskResultFail();
        if (mCallback != null) {
            mCallback.onFail(null);
        }
        if (mView != null) {
            mView.onSwitchFailure();
        }
    }

    @Override
    public void setType(String type) {
        mType = type;
    }
}

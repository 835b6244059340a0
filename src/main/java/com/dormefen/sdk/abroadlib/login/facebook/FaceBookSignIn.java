package com.dormefen.sdk.abroadlib.login.facebook;

import android.app.Activity;
import android.content.Intent;

import com.dormefen.sdk.abroadlib.login.ILogin;
import com.dormefen.sdk.abroadlib.login.handler.facebook.FaceBookSignInHandler;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.Collections;

/**
 * Facebook login backed ILogin. Results arrive in the host Activity's onActivityResult, which must
 * forward them to handleResult; they reach the handler through the CallbackManager.
 */
public class FaceBookSignIn implements ILogin {

    private Activity mActivity;
    private CallbackManager mCallbackManager;

    public FaceBookSignIn(Activity activity, CallbackManager callbackManager) {
        mActivity = activity;
        mCallbackManager = callbackManager;
    }

    @Override
    public void login() {
        remoteLogin();
    }

    @Override
    public void remoteLogin() {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList("public_profile"));
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Also delivers results of the Facebook share dialog registered on the same CallbackManager.
     */
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static final class Builder {
        private Activity mActivity;
        private CallbackManager mCallbackManager;
        private FaceBookSignInHandler mHandler;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setCallbackManager(CallbackManager callbackManager) {
            mCallbackManager = callbackManager;
            return this;
        }

        public Builder setHandler(FaceBookSignInHandler handler) {
            mHandler = handler;
            return this;
        }

        /**
         * Registers the handler as LoginManager's callback on the CallbackManager.
         */
        public FaceBookSignIn build() {
            LoginManager.getInstance().registerCallback(mCallbackManager, mHandler);
            return new FaceBookSignIn(mActivity, mCallbackManager);
        }
    }
}

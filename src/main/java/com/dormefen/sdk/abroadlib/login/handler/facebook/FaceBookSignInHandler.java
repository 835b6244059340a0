/*
 * Adapts the Facebook login outcome for the SDK's listener. A success becomes a SignInResult of
 * the token's user id and token string. A cancel maps to onCanceled and an error to onFailed.
 * While no listener is set, every outcome is dropped.
 */
package com.dormefen.sdk.abroadlib.login.handler.facebook;

import com.dormefen.sdk.abroadlib.login.ILogin;
import com.dormefen.sdk.abroadlib.login.SignInResult;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * LoginManager's callback. Passes the Facebook login outcome on to the listener set last.
 */
public class FaceBookSignInHandler implements FacebookCallback<LoginResult> {
    /**
     * Replaced on each setConnectListener call, and null until the first one.
     */
    private ILogin.OnSignInListener mListener;

    public void setConnectListener(ILogin.OnSignInListener listener) {
        mListener = listener;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        if (mListener != null) {
            AccessToken token = loginResult.getAccessToken();
            mListener.onSuccess(new SignInResult(token.getUserId(), token.getToken()));
        }
    }

    @Override
    public void onCancel() {
        if (mListener != null) {
            mListener.onCanceled();
        }
    }

    @Override
    public void onError(FacebookException error) {
        // The error is logged before the listener check, so it is recorded even when no listener
        // is set.
        LogUtils.e("FaceBookSignInHandler onError " + error.getMessage());
        if (mListener != null) {
            mListener.onFailed();
        }
    }
}

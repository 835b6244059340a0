/*
 * Turns a signed-in GoogleSignInAccount into a SignInResult of its id and ID token, and maps fail
 * and cancel to the listener's onFailed and onCanceled.
 */
package com.dormefen.sdk.abroadlib.login.handler.google;

import com.dormefen.sdk.abroadlib.login.ILogin;
import com.dormefen.sdk.abroadlib.login.SignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Passes GoogleSignIn's outcome on to the listener set last. Without a listener it does nothing.
 */
public class GoogleSignInHandler {
    private ILogin.OnSignInListener mListener;

    public void setConnectListener(ILogin.OnSignInListener listener) {
        mListener = listener;
    }

    public void handleResult(GoogleSignInAccount account) {
        if (mListener != null) {
            // getIdToken is null unless the sign-in options asked for an ID token, so the result's
            // token can be null.
            mListener.onSuccess(new SignInResult(account.getId(), account.getIdToken()));
        }
    }

    public void fail() {
        if (mListener != null) {
            mListener.onFailed();
        }
    }

    public void cancel() {
        if (mListener != null) {
            mListener.onCanceled();
        }
    }
}

package com.dormefen.sdk.abroadlib.login;

import android.content.Intent;

/**
 * A third-party sign-in plugin. The host Activity forwards its onActivityResult to handleResult.
 */
public interface ILogin {

    void login();

    void remoteLogin();

    void handleResult(int requestCode, int resultCode, Intent data);

    /**
     * Receives the outcome of a sign-in from the provider handlers.
     */
    interface OnSignInListener {
        void onSuccess(SignInResult result);

        void onFailed();

        void onCanceled();
    }
}

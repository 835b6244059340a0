/*
 * Runs Google account sign-in for the SDK's login interface. login checks that Google Play
 * services are usable and then starts the sign-in activity through the client; the host activity
 * must pass the result back to handleResult, which unpacks the account and reports success,
 * failure or cancel to the handler. The Builder creates the client with email and an ID token
 * requested for the server client ID, then wires activity, client and handler into a new instance.
 * logout signs out only when an account is cached.
 */
package com.dormefen.sdk.abroadlib.login.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dormefen.sdk.abroadlib.login.ILogin;
import com.dormefen.sdk.abroadlib.login.handler.google.GoogleSignInHandler;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

public class GoogleSignIn implements ILogin {

    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInHandler mGoogleSignInHandler;
    // request code
    private static final int RC_SIGN_IN = 10;

    public GoogleSignIn(Activity activity, GoogleSignInClient googleSignInClient, GoogleSignInHandler handler) {
        mActivity = activity;
        mGoogleSignInClient = googleSignInClient;
        mGoogleSignInHandler = handler;
    }

    @Override
    public void login() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (status == ConnectionResult.SUCCESS) {
            LogUtils.e("GoogleSignIn login  ConnectionResult.SUCCESS");
            com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(mActivity);
            remoteLogin();
        } else {
            // When Play services are missing or unusable, the handler gets fail() before the error
            // dialog appears, and no sign-in intent is started.
            LogUtils.e("GoogleSignIn login ConnectionResult fail");
            mGoogleSignInHandler.fail();
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, mActivity, 0);
            dialog.show();
        }
    }

    @Override
    public void remoteLogin() {
        // remoteLogin does no Play services check of its own; login calls it only after that check
        // passes.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void logout() {
        // The sign-out outcome is not passed to the handler in either case.
        if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(mActivity) != null) {
            mGoogleSignInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                }
            });
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not inspected, so only results for this sign-in request
        // should be routed here. getResult throws ApiException for a failed or cancelled sign-in.
        // A null account calls no handler method.
        Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                LogUtils.e("GoogleSignIn handleResult ok");
                mGoogleSignInHandler.handleResult(account);
            }
        } catch (ApiException e) {
            // Every status code other than CANCELED is reported as a failure.
            if (e.getStatusCode() != CommonStatusCodes.CANCELED) {
                mGoogleSignInHandler.fail();
            } else {
                mGoogleSignInHandler.cancel();
            }
            LogUtils.e("GoogleSignIn signInResult:failed code=" + e.getStatusCode());
        }
    }

    public static final class Builder {
        private Activity mActivity;
        private GoogleSignInClient mGoogleClient;
        private GoogleSignInHandler mHandler;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public GoogleSignIn build() {
            // Starts from DEFAULT_SIGN_IN and adds the email scope plus an ID token for the server
            // client ID, which is looked up by resource name through ResourceUtil.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(mActivity.getResources().getString(ResourceUtil.getStringId(mActivity, "server_client_id")))
                    .build();
            mGoogleClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(mActivity, signInOptions);
            return new GoogleSignIn(mActivity, mGoogleClient, mHandler);
        }

        /**
         * A null handler is ignored and leaves the previous value. If setHandler is never called,
         * build passes a null handler to the new instance.
         */
        public Builder setHandler(GoogleSignInHandler handler) {
            if (handler != null) {
                this.mHandler = handler;
            }
            return this;
        }
    }


}

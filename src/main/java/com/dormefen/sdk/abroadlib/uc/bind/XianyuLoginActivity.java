/*
 * Hosts the sign-in screen and wires its parts together. It builds the Facebook and Google sign-in
 * plugins with their handlers, reuses or adds XianyuUserLoginFragment in the content frame, and
 * builds the task repository from local and remote sources. A XianyuBindPresenter then connects
 * these parts. Activity results are passed to the plugin that started the sign-in flow, and the
 * back key is consumed.
 */
package com.dormefen.sdk.abroadlib.uc.bind;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.facebook.CallbackManager;
import com.dormefen.sdk.abroadlib.CallBackManager;
import com.dormefen.sdk.abroadlib.XianyuSDK;
import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.login.facebook.FaceBookSignIn;
import com.dormefen.sdk.abroadlib.login.google.GoogleSignIn;
import com.dormefen.sdk.abroadlib.login.handler.facebook.FaceBookSignInHandler;
import com.dormefen.sdk.abroadlib.login.handler.google.GoogleSignInHandler;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;
import com.dormefen.sdk.abroadlib.repository.remote.TaskRemoteRepository;
import com.dormefen.sdk.abroadlib.util.ActivityUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

public class XianyuLoginActivity extends FragmentActivity {
    private int orientation = XianyuSDK.PORT;
    private GoogleSignIn mGoogleSignIn;
    private FaceBookSignIn mFaceBookSignIn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientation = SharePrefUtil.getInt(this, "orientation");
        setRequestedOrientation(orientation);
        setContentView(ResourceUtil.getLayoutId(this,"dormefen_activity_container"));
        // The same handler instances go to both the plugins and the presenter. When a bind starts,
        // the presenter registers itself on them as the sign-in listener.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        FaceBookSignInHandler facebookHandler = new FaceBookSignInHandler();
        mFaceBookSignIn = new FaceBookSignIn.Builder(this)
                .setCallbackManager(callbackManager)
                .setHandler(facebookHandler)
                .build();
        GoogleSignInHandler googleHandler = new GoogleSignInHandler();
        mGoogleSignIn = new GoogleSignIn.Builder(this)
                .setHandler(googleHandler)
                .build();

        XianyuUserLoginFragment fragmentLogin = (XianyuUserLoginFragment) getSupportFragmentManager().findFragmentById(ResourceUtil.getId(this,"contentFrame"));

        // After the activity is recreated, the fragment manager has already restored the fragment,
        // so a new one is added only on first creation.
        if (fragmentLogin == null) {
            // Create the fragment
            fragmentLogin = XianyuUserLoginFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), fragmentLogin, ResourceUtil.getId(this,"contentFrame"));
        }
        // The presenter reports results to this SDK-wide callback, not to the fragment. The
        // fragment learns the outcome only through its view methods.
        BaseListener callback = CallBackManager.getInstance().getCallback();

        TaskLocalRepository mLocalDataSource = new TaskLocalRepository(this);
        TaskRemoteRepository mRemoteDataSource = new TaskRemoteRepository(this);
        TaskRepository mRepository = new TaskRepository(this, mLocalDataSource, mRemoteDataSource);

        // Create the presenter
        XianyuBindContract.Presenter mPresenter = new XianyuBindPresenter(this, mRepository, callback,facebookHandler,googleHandler);
        // setView also calls setPresenter on the fragment, so this must run before the user can
        // tap a provider.
        mPresenter.setView(fragmentLogin);
        mPresenter.setPlugins(mFaceBookSignIn, mGoogleSignIn);

    }
    /**
     * Swallows the back key so the user can't dismiss this Activity with it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google request code goes to the Google plugin. Any other code goes to the
        // Facebook plugin.
        if (requestCode == XianyuSDK.REQUEST_GOOGLE_CODE) {
            mGoogleSignIn.handleResult(requestCode,resultCode,data);
        }else{
            mFaceBookSignIn.handleResult(requestCode,resultCode,data);
        }
    }
}

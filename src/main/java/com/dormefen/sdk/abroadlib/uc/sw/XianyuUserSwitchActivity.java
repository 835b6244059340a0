/*
 * Builds the switch screen. One handler is created per provider and wrapped in a sign-in plugin,
 * the switch fragment is added or reused, and a XianyuSwitchPresenter is wired over a
 * TaskRepository with local and remote parts. The presenter receives the game's callback from
 * CallBackManager, both handlers and both plugins. Sign-in results return through onActivityResult
 * and are routed to the plugin that started them.
 */
package com.dormefen.sdk.abroadlib.uc.sw;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.dormefen.sdk.abroadlib.CallBackManager;
import com.dormefen.sdk.abroadlib.XianyuSDK;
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

/**
 * User center switch screen. Hosts XianyuUserSwitchFragment; the switch outcome also reaches the
 * game's listener registered with CallBackManager.
 */
public class XianyuUserSwitchActivity extends FragmentActivity {
    private GoogleSignIn mGoogleSignIn;
    private FaceBookSignIn mFaceBookSignIn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation stored in preferences under orientation is applied on each create.
        setRequestedOrientation(SharePrefUtil.getInt(this, "orientation"));
        setContentView(ResourceUtil.getLayoutId(this, "dormefen_activity_container"));
        // This must be the same CallbackManager the plugin is built with. build registers
        // facebookHandler on it and handleResult feeds results into it, so a separate instance
        // would leave the handler uncalled.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        FaceBookSignInHandler facebookHandler = new FaceBookSignInHandler();
        mFaceBookSignIn = new FaceBookSignIn.Builder(this)
                .setCallbackManager(callbackManager)
                .setHandler(facebookHandler)
                .build();
        // The handlers made here also go to the presenter, so the presenter shares them with the
        // plugins.
        GoogleSignInHandler googleHandler = new GoogleSignInHandler();
        mGoogleSignIn = new GoogleSignIn.Builder(this)
                .setHandler(googleHandler)
                .build();

        // A fragment restored after recreation is reused.
        int frameId = ResourceUtil.getId(this, "contentFrame");
        XianyuUserSwitchFragment fragment = (XianyuUserSwitchFragment) getSupportFragmentManager().findFragmentById(frameId);
        if (fragment == null) {
            fragment = XianyuUserSwitchFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), fragment, frameId);
        }

        // A new repository and presenter are built on every create, including after recreation
        // when the fragment was restored.
        TaskRepository repository = new TaskRepository(this, new TaskLocalRepository(this), new TaskRemoteRepository(this));
        // Unlike the bind screen, the presenter's constructor gets the callback held by
        // CallBackManager at this moment, not the fragment; the fragment is given only through
        // setView.
        XianyuSwitchContract.Presenter presenter = new XianyuSwitchPresenter(this, repository,
                CallBackManager.getInstance().getCallback(), facebookHandler, googleHandler);
        presenter.setView(fragment);
        presenter.setPlugins(mFaceBookSignIn, mGoogleSignIn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 goes to the Google plugin, every other code to the Facebook plugin.
        if (requestCode == XianyuSDK.REQUEST_GOOGLE_CODE) {
            mGoogleSignIn.handleResult(requestCode, resultCode, data);
        } else {
            // The Facebook plugin passes the result to its CallbackManager, which delivers login
            // results to facebookHandler.
            mFaceBookSignIn.handleResult(requestCode, resultCode, data);
        }
    }
}

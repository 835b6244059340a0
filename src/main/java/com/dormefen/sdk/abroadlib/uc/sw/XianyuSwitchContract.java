/*
 * Contract between the switch screen's view and its presenter. The presenter takes the view and
 * both sign-in plugins, then switches by provider type. The view hears only success or failure.
 */
package com.dormefen.sdk.abroadlib.uc.sw;

import com.dormefen.sdk.abroadlib.base.BasePresenter;
import com.dormefen.sdk.abroadlib.base.BaseView;
import com.dormefen.sdk.abroadlib.login.facebook.FaceBookSignIn;
import com.dormefen.sdk.abroadlib.login.google.GoogleSignIn;

/**
 * Contract between XianyuUserSwitchFragment and XianyuSwitchPresenter.
 */
public interface XianyuSwitchContract {
    interface View extends BaseView<Presenter> {
        /**
         * Outcome callbacks of switchAccount; neither one carries any detail of the result.
         */
        void onSwitchSuccess();

        void onSwitchFailure();
    }

    interface Presenter extends BasePresenter {
        void setView(View view);

        void setPlugins(FaceBookSignIn faceBookSignIn, GoogleSignIn googleSignIn);

        /**
         * The type is "google" or "facebook", compared ignoring case.
         */
        void switchAccount(String type);

        void setType(String type);
    }
}

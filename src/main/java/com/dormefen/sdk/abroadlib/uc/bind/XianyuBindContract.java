/*
 * Pairs a screen that reports account-switch outcomes with a presenter that receives the sign-in
 * plugins, records the provider type and starts a bind for that provider.
 */
package com.dormefen.sdk.abroadlib.uc.bind;

import com.dormefen.sdk.abroadlib.base.BasePresenter;
import com.dormefen.sdk.abroadlib.base.BaseView;
import com.dormefen.sdk.abroadlib.login.facebook.FaceBookSignIn;
import com.dormefen.sdk.abroadlib.login.google.GoogleSignIn;

public interface XianyuBindContract {
    interface View extends BaseView<Presenter> {
        void onSwitchSuccess();

        void onSwitchFailure();
    }

    interface Presenter extends BasePresenter {
        void setView(View view);

        void setPlugins(FaceBookSignIn faceBookSignIn, GoogleSignIn mGoogleSignIn);

        void bind(String type);

        void setType(String type);
    }
}

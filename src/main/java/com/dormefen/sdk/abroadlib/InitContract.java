/*
 * Declares the init presenter: setters for the game, channel, language and secret, plus the
 * activity's result and permission callbacks passed on to it.
 */
package com.dormefen.sdk.abroadlib;

import android.content.Intent;

import com.dormefen.sdk.abroadlib.base.BasePresenter;

public interface InitContract {

    interface Presenter extends BasePresenter {
        void setGameID(String gameID);

        void setChannelID(String channelID);

        void setLanguage(String language);

        void setSecret(String secret);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}

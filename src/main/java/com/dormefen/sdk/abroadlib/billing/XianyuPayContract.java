/*
 * Declares the pay presenter: it takes one purchase's PayInfo, receives activity results and is
 * told when destroyed.
 */
package com.dormefen.sdk.abroadlib.billing;

import android.content.Intent;

import com.dormefen.sdk.abroadlib.base.BasePresenter;
import com.dormefen.sdk.abroadlib.entity.PayInfo;

public interface XianyuPayContract {

    interface Presenter extends BasePresenter {
        void setPayInfo(PayInfo payInfo);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onDestroy();
    }
}

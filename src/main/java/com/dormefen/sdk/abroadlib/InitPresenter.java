/*
 * Runs the SDK start-up sequence for one activity. It first checks for Google Play services, then,
 * when BaseApplication.isNeedGoogleAd is set, asks for storage permission, and finally initializes
 * the data source and logs in with the default account. XianyuSDK.init calls the setters before
 * start, and they write game ID, channel ID and secret into the shared data source. When a
 * permission request is made, the flow resumes from onRequestPermissionsResult or
 * onActivityResult, which XianyuSDK forwards here. Each path ends in the same pair of calls,
 * initTask then defaultLogin. The login outcome reaches the listener as onSuccess or onFail with a
 * message.
 */
package com.dormefen.sdk.abroadlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.repository.TaskDatasource;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;
import com.dormefen.sdk.abroadlib.util.ActivityUtils;
import com.dormefen.sdk.abroadlib.util.CheckNotNull;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.PermissionUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

import java.util.HashMap;

public class InitPresenter implements InitContract.Presenter {

    private Activity mContext;
    private BaseListener mListener;
    private TaskDatasource mDatasource;
    private PermissionUtils mPermissionUtils;

    public InitPresenter(Activity context, TaskDatasource dataSource, BaseListener listener) {
        mContext = CheckNotNull.checkNotNull(context);
        mDatasource = CheckNotNull.checkNotNull(dataSource);
        mListener = CheckNotNull.checkNotNull(listener);
        // The same activity is passed in both argument positions.
        mPermissionUtils = new PermissionUtils(context, context);
    }

    @Override
    public void start() {
        // Without Play services, nothing else starts. The early return skips both the permission
        // request and the login, and the dialog's only button finishes the host activity.
        if (!ActivityUtils.isGooglePlayServiceAvailable(mContext)) {
            LogUtils.e("XianyuPayPresenter play_services_not_avilable show dialog");
            String tip = mContext.getString(ResourceUtil.getStringId(mContext, "play_services_not_avilable"));
            String buttonTip = mContext.getString(ResourceUtil.getStringId(mContext, "close"));
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setMessage(tip);
            // Both flags block dismissal by back press or outside touch, so the close button is
            // the only way out.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mContext.finish();
                }
            });
            alertDialog.show();
            return;
        }

        // permissions stays null unless ads are enabled, so in that case the else branch below
        // runs init and login right away.
        String[] permissions = null;
        if (BaseApplication.isNeedGoogleAd) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (permissions != null && mPermissionUtils.lacksPermissions(permissions)) {
            // XianyuSDK.onActivityResult routes this request code back to this presenter's
            // onActivityResult.
            mPermissionUtils.requestPermissions(permissions, XianyuSDK.REQUEST_PERMISSION_CODE);
        } else {
            mDatasource.initTask();
            defaultLogin();
        }
    }

    @Override
    public void setGameID(String gameID) {
        // Each setter only stores its value in the data source under the matching Common key.
        mDatasource.put(Common.CommonKey.LOGIN_GAME_ID, gameID);
    }

    @Override
    public void setChannelID(String channelID) {
        mDatasource.put(Common.CommonKey.LOGIN_CHANNEL_ID, channelID);
    }

    @Override
    public void setLanguage(String language) {
        mDatasource.put(Common.CommonKey.LANGUAGE, language);
    }

    @Override
    public void setSecret(String secret) {
        mDatasource.put(Common.CommonKey.LOGIN_SECRET, secret);
    }

    /**
     * 登录
     */
    private void defaultLogin() {
        LogUtils.e("defaultLogin");
        // No parameters are added here; the map goes to login empty.
        HashMap<String, Object> map = new HashMap<>();
        mDatasource.login(TaskRepository.ACTION_LOGIN, map, new TaskRepository.TaskCallback<XianyuUserResponse>() {
            @Override
            public void onSuccess(Context context, XianyuUserResponse response) {
                // A response counts as a login only if both uid and cpToken are non-empty.
                // Otherwise it is reported as a failure with the localized "login_info_msg_failed"
                // text.
                if (!TextUtils.isEmpty(response.getUid()) && !TextUtils.isEmpty(response.getCpToken())) {
                    // The response is handed to the data source before the listener is told of
                    // success.
                    mDatasource.taskResultSuccess(response);
                    mListener.onSuccess();
                } else {
                    LogUtils.e("InitPresenter login empty");
                    mDatasource.taskResultFail();
                    if (mListener != null) {
                        String msg = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "login_info_msg_failed"));
                        mListener.onFail(msg);
                    }
                }
            }

            @Override
            public void onFail(Context context, String msg) {
                // The failure message from the data source is passed to the listener unchanged.
                mDatasource.taskResultFail();
                mListener.onFail(msg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read. PermissionUtils decides from requestCode whether to
        // call onPermissionGranted, which then runs init and login.
        mPermissionUtils.requestPermissionsResult(requestCode, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted() {
                mDatasource.initTask();
                defaultLogin();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If permissions are still missing, PermissionUtils decides whether to proceed through its
        // callback. If none are missing, init and login run directly.
        if (mPermissionUtils.lacksPermissions(permissions)) {
            mPermissionUtils.requestPermissionsResult(requestCode, new PermissionUtils.PermissionGrant() {
                @Override
                public void onPermissionGranted() {
                    mDatasource.initTask();
                    defaultLogin();
                }
            });
        } else {
            mDatasource.initTask();
            defaultLogin();
        }
    }


}

/*
 * Login screen that offers Google, Facebook or guest entry, and shows the SDK version when the
 * layout has a label for it. A provider tap disables that row and asks the presenter to bind that
 * provider. The presenter later calls onSwitchSuccess to close the host activity, or
 * onSwitchFailure to re-enable the row for another try. The guest option skips sign-in and reports
 * success straight to the SDK-wide callback.
 */
package com.dormefen.sdk.abroadlib.uc.bind;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormefen.sdk.abroadlib.CallBackManager;
import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.http.ProtocolConfig;
import com.dormefen.sdk.abroadlib.uc.XianyuUserCenterActivity;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

public class XianyuUserLoginFragment extends Fragment implements XianyuBindContract.View, View.OnClickListener, BaseListener {
    private ImageView mIvBack;
    private LinearLayout mGoogleLayout;
    private LinearLayout mFbLayout;
    private XianyuBindContract.Presenter mPresenter;
    /**
     * Provider of the latest tap. onSwitchFailure reads it to choose the row to re-enable, and it
     * is Google before any tap.
     */
    private String mType = "google";
    private TextView tv_login_guest;
    private TextView tv_version;

    public static XianyuUserLoginFragment newInstance() {
        return new XianyuUserLoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceUtil.getLayoutId(getContext(), "dormefen_uc_login"), null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initView(view);
    }

    private void initView(View view) {
        mIvBack = (ImageView) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_back"));
        mGoogleLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_google"));
        mFbLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_fb"));
        tv_login_guest = (TextView) view.findViewById(ResourceUtil.getId(getContext(), "tv_login_guest"));
        tv_version = (TextView) view.findViewById(ResourceUtil.getId(getContext(), "tv_version"));
        // The layout may not have a version label, so the text is set only when the view is found.
        if (null != tv_version) {
            tv_version.setText(ProtocolConfig.SDK_VERSION);
        }
        mIvBack.setOnClickListener(this);
        mGoogleLayout.setOnClickListener(this);
        mFbLayout.setOnClickListener(this);
        tv_login_guest.setOnClickListener(this);
    }

    /**
     * Called by the presenter when it binds to this view.
     */
    @Override
    public void setPresenter(XianyuBindContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(getContext(), "dormefen_id_back")) {
            if (null != getActivity()) {
                // XianyuLoginActivity consumes back presses, so this button is what closes the
                // screen there, and it reports BIND_FAIL.
                getActivity().setResult(XianyuUserCenterActivity.BIND_FAIL);
                getActivity().finish();
            }
        } else if (view.getId() == ResourceUtil.getId(getContext(), "dormefen_id_google")) {
            // The row stays disabled until onSwitchFailure re-enables it, so repeated taps cannot
            // start overlapping logins.
            view.setClickable(false);
            mType = "google";
            mPresenter.bind(mType);
        } else if (view.getId() == ResourceUtil.getId(getContext(), "dormefen_id_fb")) {
            view.setClickable(false);
            mType = "facebook";
            mPresenter.bind(mType);
        } else if (view.getId() == ResourceUtil.getId(getContext(), "tv_login_guest")) {
            // Guest entry first finishes the activity with BIND_SUCCESS and then notifies the
            // SDK-wide callback. A callback must already be registered in CallBackManager.
            onSuccess();
            CallBackManager.getInstance().getCallback().onSuccess();
        }
    }

    @Override
    public void onSuccess() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(XianyuUserCenterActivity.BIND_SUCCESS);
            activity.finish();
        }
    }

    @Override
    public void onFail(String msg) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Null messages are not shown.
            if (msg != null)
                Toast.makeText(activity, msg,
                        Toast.LENGTH_SHORT)
                        .show();
        }
    }

    @Override
    public void onSwitchSuccess() {
        // Finishes without setting a result code, unlike onSuccess.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onSwitchFailure() {
        LogUtils.e("XianyuUserLoginFragment onSwitchFailure");
        // Only the tapped provider's row becomes clickable again.
        if (mType.equalsIgnoreCase("google")) {
            mGoogleLayout.setClickable(true);
        } else if (mType.equalsIgnoreCase("facebook")) {
            mFbLayout.setClickable(true);
        }
    }
}

/*
 * Shows which of Google and Facebook is already linked and lets the user link the other one
 * through the presenter. The linked state is read from the UserInfo singleton when the view is
 * created. Linked rows are disabled, and a tapped row stays unclickable until onFail re-enables
 * it. The outcome goes back to the user center: BIND_SUCCESS from onSuccess, or BIND_FAIL from the
 * back button.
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

import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.uc.XianyuUserCenterActivity;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

public class XianyuUserBindFragment extends Fragment implements XianyuBindContract.View, View.OnClickListener, BaseListener {
    private ImageView mIvBack;
    private LinearLayout mGoogleLayout;
    private LinearLayout mFbLayout;
    private TextView mGoogleState;
    private TextView mFbState;
    private XianyuBindContract.Presenter mPresenter;
    /**
     * Linked flags read from UserInfo. A true flag disables the matching row.
     */
    private boolean isGoogle;
    private boolean isFb;
    /**
     * Provider of the latest tap. onFail uses it to re-enable the right row, and it is Google
     * before any tap.
     */
    private String mType = "google";

    public static XianyuUserBindFragment newInstance() {
        return new XianyuUserBindFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceUtil.getLayoutId(getContext(), "dormefen_uc_login_bind"), null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initData runs first, because initView reads isGoogle and isFb.
        initData();
        initView(view);
    }

    private void initView(View view) {
        mIvBack = (ImageView) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_back"));
        mGoogleLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_bind_google"));
        // Clickable and enabled are both cleared for a linked provider, so it cannot start a
        // second bind. Unlinked rows stay active.
        mGoogleLayout.setClickable(!isGoogle);
        mGoogleLayout.setEnabled(!isGoogle);
        mFbLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_bind_fb"));
        mFbLayout.setClickable(!isFb);
        mFbLayout.setEnabled(!isFb);

        String hasBindText = getString(ResourceUtil.getStringId(getContext(), "dormefen_uc_text_has_bound"));
        String hasNotBindText = getString(ResourceUtil.getStringId(getContext(), "dormefen_uc_text_has_not_bound"));
        mGoogleState = (TextView) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_account_google_state"));
        mFbState = (TextView) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_account_fb_state"));
        // For example, with Google linked and Facebook not, the Google row shows the has-bound
        // text and the Facebook row shows the has-not-bound text.
        mGoogleState.setText(isGoogle ? hasBindText : hasNotBindText);
        mFbState.setText(isFb ? hasBindText : hasNotBindText);

        mIvBack.setOnClickListener(this);
        mGoogleLayout.setOnClickListener(this);
        mFbLayout.setOnClickListener(this);
    }

    private void initData() {
        isGoogle = UserInfo.getInstance().isBindGoogle();
        isFb = UserInfo.getInstance().isBindFacebook();
    }

    @Override
    public void onSwitchSuccess() {

    }

    @Override
    public void onSwitchFailure() {

    }

    @Override
    public void setPresenter(XianyuBindContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtil.getId(getContext(), "dormefen_id_back")) {
            if (getActivity() != null) {
                // BIND_FAIL leaves the user center open, because it closes only on BIND_SUCCESS.
                getActivity().setResult(XianyuUserCenterActivity.BIND_FAIL);
                getActivity().finish();
            }
        } else if (view.getId() == ResourceUtil.getId(getContext(), "dormefen_id_bind_google")) {
            // Disabling the row stops repeated taps while the sign-in runs. mPresenter must
            // already have been set through setPresenter.
            view.setClickable(false);
            mType = "google";
            mPresenter.bind(mType);
        } else if (view.getId() == ResourceUtil.getId(getContext(), "dormefen_id_bind_fb")) {
            view.setClickable(false);
            mType = "facebook";
            mPresenter.bind(mType);
        }

    }

    @Override
    public void onSuccess() {
        Activity activity = getActivity();
        if (activity != null) {
            // BIND_SUCCESS makes the user center show its success toast and close as well.
            activity.setResult(XianyuUserCenterActivity.BIND_SUCCESS);
            activity.finish();
        }
    }

    @Override
    public void onFail(String msg) {

        // Only the row of the last tapped provider is re-enabled, so a linked row stays disabled.
        if (mType.equalsIgnoreCase("google")) {
            mGoogleLayout.setClickable(true);
        } else if (mType.equalsIgnoreCase("facebook")) {
            mFbLayout.setClickable(true);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A null message re-enables the row with no toast.
            if (msg != null) {
                Toast.makeText(activity, msg,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}

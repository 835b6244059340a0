/*
 * Shows the account-switch screen, forwards the user's provider choice to the presenter, and
 * closes the host activity with a switch result. A user bound to neither Facebook nor Google first
 * sees a guest warning panel. Its confirm button unlocks only after the user types the confirm
 * word for the device language, and confirming swaps to the normal panel with the Google and
 * Facebook options. Tapping an option disables it, stores the type on the presenter and starts it.
 * The presenter then calls onSwitchSuccess, which finishes the activity with SWITCH_SUCCESS, or
 * onSwitchFailure, which makes the tapped option clickable again.
 */
package com.dormefen.sdk.abroadlib.uc.sw;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.uc.XianyuUserCenterActivity;
import com.dormefen.sdk.abroadlib.util.DeviceUtil;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;

public class XianyuUserSwitchFragment extends Fragment implements XianyuSwitchContract.View, View.OnClickListener {
    /**
     * Set by initData from the user's binding state and read by initView to choose which panel to
     * show.
     */
    private boolean isGuest = false;
    private LinearLayout mNormalLayout;
    private ImageView mIvBack;
    private XianyuSwitchContract.Presenter mPresenter;
    private LinearLayout mGoogleLayout;
    private LinearLayout mFbLayout;
    private RelativeLayout mGuestLayout;
    private EditText mInputEdit;
    private Button mBtnCancel;
    private Button mBtnConfirm;
    /**
     * The last provider the user tapped, which onSwitchFailure uses to decide which option to
     * re-enable.
     */
    private String mType = "google";

    public static XianyuUserSwitchFragment newInstance(){
        return new XianyuUserSwitchFragment();
    }

    @Override
    public void setPresenter(XianyuSwitchContract.Presenter presenter) {
        mPresenter = presenter;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is resolved by name at runtime and inflated without a parent.
        return inflater.inflate(ResourceUtil.getLayoutId(getContext(),"dormefen_uc_login_switch"),null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initData must run first, because initView reads isGuest to set panel visibility.
        initData();
        initView(view);
    }

    private void initView(View view) {
        mNormalLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_layout_normal"));
        mIvBack = (ImageView) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_back"));
        mGoogleLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_google"));
        mFbLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_fb"));
        mGuestLayout = (RelativeLayout) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_guest_layout"));
        mInputEdit = (EditText) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_edit"));
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtils.e("onTextChanged : " + s.toString());
                String content = s.toString().trim();
                // The language code picks the required word. "zh-CN" takes the simplified form,
                // "zh-TW" and "zh-HK" take the traditional form, and every other language takes
                // "Confirm".
                String language = DeviceUtil.getLanguage(getContext());
                if (language.equals("zh-CN")) {
                    setButtonEnable(content, "确认");
                } else if (language.equals("zh-TW") || language.equals("zh-HK")) {
                    setButtonEnable(content, "確認");
                } else {
                    setButtonEnable(content, "Confirm");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mBtnCancel = (Button) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_cancel"));
        mBtnConfirm = (Button) view.findViewById(ResourceUtil.getId(getContext(), "dormefen_id_confirm"));
        // Confirm stays disabled until the typed text matches the required word.
        mBtnConfirm.setEnabled(false);
        mIvBack.setOnClickListener(this);
        mGoogleLayout.setOnClickListener(this);
        mFbLayout.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mGuestLayout.setVisibility(isGuest ? View.VISIBLE : View.GONE);
        mNormalLayout.setVisibility(isGuest ? View.GONE : View.VISIBLE);
    }

    /**
     * The typed text is trimmed by the caller and compared ignoring case. Example: " confirm "
     * becomes "confirm", which equals "Confirm" on an English device, so the button is enabled and
     * recoloured. Any mismatch disables it and restores the grey colour.
     */
    private void setButtonEnable(String content, String standard) {
        //保证输入文字是正确的
        if (content.equalsIgnoreCase(standard)) {
            mBtnConfirm.setTextColor(Color.parseColor("#1ca2ff"));
            mBtnConfirm.setEnabled(true);
        } else {
            mBtnConfirm.setEnabled(false);
            mBtnConfirm.setTextColor(Color.parseColor("#898989"));
        }
    }

    private void initData() {
        // The user counts as a guest only when neither a Facebook nor a Google binding exists.
        isGuest = !UserInfo.getInstance().isBindFacebook() && !UserInfo.getInstance().isBindGoogle();
    }

    @Override
    public void onClick(View v) {
        // Each click resolves the view ids by name to compare them. Confirm only swaps the panels
        // and starts no switch.
        if (v.getId() == ResourceUtil.getId(getContext(), "dormefen_id_confirm")) {
            mGuestLayout.setVisibility(View.GONE);
            mNormalLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == ResourceUtil.getId(getContext(), "dormefen_id_cancel")) {
            if(getActivity() != null){
                // Cancel and back both end the activity with SWITCH_FAIL. A completed switch ends
                // with SWITCH_SUCCESS in onSwitchSuccess.
                getActivity().setResult(XianyuUserCenterActivity.SWITCH_FAIL);
                getActivity().finish();
            }
        } else if (v.getId() == ResourceUtil.getId(getContext(), "dormefen_id_back")) {
            if(getActivity() != null){
                getActivity().setResult(XianyuUserCenterActivity.SWITCH_FAIL);
                getActivity().finish();
            }
        } else if (v.getId() == ResourceUtil.getId(getContext(), "dormefen_id_google")) {
            // Disabling the tapped option blocks a second start while sign-in is pending;
            // onSwitchFailure makes it clickable again.
            v.setClickable(false);
            mType = "google";
            // The type must be set before start, because start hands the stored type to
            // switchAccount.
            mPresenter.setType(mType);
            mPresenter.start();
        } else if (v.getId() == ResourceUtil.getId(getContext(), "dormefen_id_fb")) {
            v.setClickable(false);
            mType = "facebook";
            mPresenter.setType(mType);
            mPresenter.start();
        }
    }

    @Override
    public void onSwitchSuccess() {
        // getActivity returns null once the fragment is detached, so the result is set only while
        // an activity exists.
        Activity activity = getActivity();
        if(activity != null){
            activity.setResult(XianyuUserCenterActivity.SWITCH_SUCCESS);
            activity.finish();
        }
    }

    @Override
    public void onSwitchFailure() {
        // Only the option matching the last tapped type is re-enabled. On success nothing is
        // re-enabled, because the activity finishes.
        if (mType.equalsIgnoreCase("google")) {
            mGoogleLayout.setClickable(true);
        } else if (mType.equalsIgnoreCase("facebook")) {
            mFbLayout.setClickable(true);
        }
    }
}

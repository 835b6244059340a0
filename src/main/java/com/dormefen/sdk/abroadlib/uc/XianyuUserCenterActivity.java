/*
 * Shows the signed-in user's member id and the SDK version, and opens the switch-account and
 * bind-account screens. It reads the id from the UserInfo singleton and starts each child screen
 * for a result. It closes itself when the child reports success: SWITCH_SUCCESS for the switch
 * request, or BIND_SUCCESS, with a toast, for the bind request. Screen orientation comes from the
 * stored "orientation" preference.
 */
package com.dormefen.sdk.abroadlib.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormefen.sdk.abroadlib.XianyuSDK;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.http.ProtocolConfig;
import com.dormefen.sdk.abroadlib.uc.bind.XianyuUserBindActivity;
import com.dormefen.sdk.abroadlib.uc.sw.XianyuUserSwitchActivity;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

public class XianyuUserCenterActivity extends Activity implements View.OnClickListener {
    /**
     * Custom result codes that child screens pass to setResult. They differ from RESULT_OK (-1)
     * and RESULT_CANCELED (0), so a child that sets no result is never read as a success.
     */
    public static final int SWITCH_SUCCESS = 20;
    public static final int SWITCH_FAIL = 21;
    public static final int BIND_SUCCESS = 10;
    public static final int BIND_FAIL = 11;
    /**
     * Request codes that let onActivityResult tell the switch reply from the bind reply.
     */
    public static final int SWITCH_REQUEST_CODE = 2;
    public static final int BIND_REQUEST_CODE = 1;
    private RelativeLayout mSwitchLayout;
    private RelativeLayout mBindLayout;
    private ImageView mIvBack;
    private TextView mTvUserID;
    private String mUid;
    private int orientation = XianyuSDK.PORT;
    private TextView tv_version;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientation = SharePrefUtil.getInt(this, "orientation");
        setRequestedOrientation(orientation);
        setContentView(ResourceUtil.getLayoutId(this, "dormefen_uc_home"));
        // initData must run first, because initView formats mUid into the id label.
        initData();
        initView();
    }

    private void initView() {
        mTvUserID = (TextView) findViewById(ResourceUtil.getId(this, "dormefen_id_uid"));
        String idFormat = getString(ResourceUtil.getStringId(this, "dormefen_uc_id_format"));
        // If member_id is missing from the map, mUid is null and a %s in the format prints it as
        // the text "null".
        mTvUserID.setText(String.format(idFormat, mUid));

        mSwitchLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "dormefen_id_switch"));
        mSwitchLayout.setOnClickListener(this);
        mBindLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "dormefen_id_bind"));
        mIvBack = (ImageView) findViewById(ResourceUtil.getId(this, "dormefen_id_back"));
        tv_version = (TextView) findViewById(ResourceUtil.getId(this, "tv_version"));
        // The version label may be absent from the layout, so it is filled only when the view is
        // found.
        if (null != tv_version) {
            tv_version.setText(ProtocolConfig.SDK_VERSION);
        }
        mBindLayout.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
    }

    private void initData() {
        mUid = UserInfo.getInstance().getUserInfo().get("member_id");
    }

    @Override
    public void onClick(View view) {
        // View ids are looked up by resource name on each click, so the layout ids must use
        // exactly these names.
        if (view.getId() == ResourceUtil.getId(this, "dormefen_id_switch")) {
            Intent intent = new Intent(XianyuUserCenterActivity.this, XianyuUserSwitchActivity.class);
            startActivityForResult(intent, SWITCH_REQUEST_CODE);
        } else if (view.getId() == ResourceUtil.getId(this, "dormefen_id_bind")) {
            Intent intent = new Intent(XianyuUserCenterActivity.this, XianyuUserBindActivity.class);
            startActivityForResult(intent, BIND_REQUEST_CODE);
        } else if (view.getId() == ResourceUtil.getId(this, "dormefen_id_back")) {
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A failed or cancelled child result, such as SWITCH_FAIL or BIND_FAIL, leaves this screen
        // open so the user can try again.
        if (requestCode == SWITCH_REQUEST_CODE) {
            if (resultCode == SWITCH_SUCCESS) {
                finish();
            }
        } else if (requestCode == BIND_REQUEST_CODE) {
            if (resultCode == BIND_SUCCESS) {
                Toast.makeText(this, getString(ResourceUtil.getStringId(this, "dormefen_bind_succeed")), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}

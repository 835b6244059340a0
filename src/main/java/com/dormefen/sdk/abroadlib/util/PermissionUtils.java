package com.dormefen.sdk.abroadlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission requests. The request code and permissions of the last request are remembered
 * so that its result, or the return from the settings page, can be checked again.
 */
public class PermissionUtils {
    private Activity mActivity;
    private Context mContext;
    private String[] mPermissions;
    private int mRequestCode;

    public PermissionUtils(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
    }

    /**
     * True when any of permissions is not granted.
     */
    public boolean lacksPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        mPermissions = permissions;
        mRequestCode = requestCode;
        ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
    }

    /**
     * For the remembered request only: reports the grant when all its permissions are granted,
     * otherwise opens this app's settings page; its return comes back through onActivityResult
     * with the same requestCode.
     */
    public void requestPermissionsResult(int requestCode, PermissionGrant grant) {
        if (mPermissions == null || requestCode != mRequestCode) {
            return;
        }
        if (!lacksPermissions(mPermissions)) {
            grant.onPermissionGranted();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", mContext.getPackageName(), null));
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    public interface PermissionGrant {
        void onPermissionGranted();
    }
}

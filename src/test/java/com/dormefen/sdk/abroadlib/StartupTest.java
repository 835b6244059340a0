package com.dormefen.sdk.abroadlib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuUserResponse;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;
import com.dormefen.sdk.abroadlib.repository.local.UserDAO;
import com.dormefen.sdk.abroadlib.repository.remote.TaskRemoteRepository;
import com.dormefen.sdk.abroadlib.util.FileUtil;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends SdkTestBase {

    @Test
    public void initLogsInSilentlyAndTheSameDeviceComesBackAsTheSameUser() {
        List<String> logged = new ArrayList<>();
        // Records written to the java.util.logging logger okhttp3.OkHttpClient are captured only
        // while init runs. That logger is global to the JVM, so the handler is removed right
        // after.
        Logger okhttp = Logger.getLogger("okhttp3.OkHttpClient");
        Handler keep = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        okhttp.addHandler(keep);
        assertEquals("success", init(SECRET));
        okhttp.removeHandler(keep);
        // Each request is logged in one line; no body, Base64 JSON ("eyJ...") with the tokens, reaches a log.
        assertTrue(logged.get(0).startsWith("--> POST"));
        // The SDK's own Android log lines under the tag dormefen are searched for token bodies as
        // well.
        ShadowLog.getLogsForTag("dormefen").forEach(item -> logged.add(item.msg));
        assertFalse(String.join("\n", logged).contains("eyJ"));
        String uid = UserInfo.getInstance().getUserInfo().get("member_id");
        // The app_token handed to the game is the cpToken the server minted for this member_id,
        // not its sdkToken.
        assertEquals(server.users.get(uid).cpToken, UserInfo.getInstance().getUserInfo().get("app_token"));

        // Clearing only the in-memory user info makes the second init log in again. The server
        // finds an existing user either by uid with sdkToken or by the device id sent as imei, so
        // the uid is reused and users still holds one entry.
        UserInfo.getInstance().getUserInfo().clear();
        assertEquals("success", init(SECRET));
        assertEquals(uid, UserInfo.getInstance().getUserInfo().get("member_id"));
        assertEquals(1, server.users.size());
    }

    @Test
    public void refusalsAndFailuresReachOnFail() throws Exception {
        // With a wrong secret the server rejects the request's sign with code 1001 and msg "sign
        // error". init passes that msg on after fail: and keeps no user info.
        assertEquals("fail:sign error", init("wrong-secret"));
        assertTrue(UserInfo.getInstance().getUserInfo().isEmpty());

        // Once the server is shut down the connection fails, and the message is the app's
        // network_error string resource rather than a server msg.
        server.stop();
        assertEquals("fail:" + string("network_error"), init(SECRET));
    }

    @Test
    public void withoutPlayServicesOnlyANonCancellableDialogShows() {
        // With the base class's playServicesStatus at 9, init stops at the dialog below, so the
        // server sees no request.
        playServicesStatus = 9;
        XianyuSDK.getInstance().init(activity, GAME_ID, SECRET, new Heard());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(string("play_services_not_avilable"), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so the only way out is the positive button, which
        // finishes the game's activity; await polls until it has.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertTrue(server.paths.isEmpty());
    }

    @Test
    public void theFirstLoginSendsTheActivationOnce() {
        init(SECRET);
        // The activation goes out in the background. The test waits until the is_first_init_active
        // preference is true and then expects the server to hold that activation.
        await(() -> SharePrefUtil.getBoolean(app, "is_first_init_active"));
        Map<String, String> sent = server.activations.get(0);
        assertEquals("activate", sent.get("type"));
        assertEquals(GAME_ID, sent.get("gameid"));
        // resolution is width x height in digits, such as 1080x1920.
        assertTrue(sent.get("resolution").matches("\\d+x\\d+"));

        // A second init with the preference already set sends no new activation, so activations
        // still holds one entry.
        UserInfo.getInstance().getUserInfo().clear();
        init(SECRET);
        assertEquals(1, server.activations.size());
    }

    @Test
    public void databaseModeKeepsTheUserInSqliteAndTheDeviceIdOnExternalStorage() {
        // isNeedGoogleAd selects the database mode this test checks. A mounted external storage
        // state lets the device-id file be written.
        BaseApplication.isNeedGoogleAd = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage permission is asked first; init resumes when the game forwards the grant.
        Heard heard = new Heard();
        XianyuSDK.getInstance().init(activity, GAME_ID, SECRET, heard);
        // init only records a permission request with REQUEST_PERMISSION_CODE and does not reach
        // the server until the game forwards the result.
        assertEquals(XianyuSDK.REQUEST_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(server.paths.isEmpty());
        // The permission is granted on the shadow before the result is forwarded, as Android does
        // before it delivers onRequestPermissionsResult.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        XianyuSDK.getInstance().onRequestPermissionsResult(XianyuSDK.REQUEST_PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("success", heard.next());

        String uid = UserInfo.getInstance().getUserInfo().get("member_id");
        // The SQLite row is keyed by the app's package name.
        assertEquals(uid, UserDAO.getInstance().query(app.getPackageName()).member_id);
        // The device id read back from xianyusdk_abroad_config.txt must match what the server
        // stored for this user. A later request from new repositories must also send it as
        // common.deviceID.
        String deviceId = FileUtil.readFile(new File(Environment.getExternalStorageDirectory(), "xianyusdk_abroad_config.txt").getPath());
        assertEquals(server.users.get(uid).deviceId, deviceId);
        assertFalse(deviceId.isEmpty());
        assertEquals("[google]", bindThroughANewRepository(uid));
        assertEquals(deviceId, server.requests.get(server.requests.size() - 1).getAsJsonObject("common").get("deviceID").getAsString());
    }

    @Test
    public void preferenceModeCarriesTheUserInPreferences() {
        init(SECRET);
        String uid = UserInfo.getInstance().getUserInfo().get("member_id");
        // In preference mode the uid sits in SharedPreferences under the key uid.
        assertEquals(uid, SharePrefUtil.getString(app, "uid"));
        assertEquals("[google]", bindThroughANewRepository(uid));
    }

    /** accountbind succeeds only for the user whose uid and token the request carries. */
    private String bindThroughANewRepository(String uid) {
        // accType google and accID g-1 name the provider account. The server binds it to the
        // caller and lists google in bind_info, or answers 1003 when the request carries no valid
        // uid and sdkToken.
        Map<String, Object> body = new HashMap<>();
        body.put("accType", "google");
        body.put("accID", "g-1");
        // A one-slot array lets the anonymous callback set the result, because a captured local
        // must be effectively final.
        final String[] bound = new String[1];
        // Fresh local and remote repositories are built here, so the bind depends on the user the
        // SDK stored rather than on objects left over from init.
        new TaskRepository(activity, new TaskLocalRepository(activity), new TaskRemoteRepository(activity))
                .bind(body, new TaskRepository.TaskCallback<XianyuUserResponse>() {
                    @Override
                    public void onSuccess(Context context, XianyuUserResponse result) {
                        bound[0] = result.getUid() + result.getBindInfo();
                    }

                    @Override
                    public void onFail(Context context, String message) {
                        bound[0] = message;
                    }
                });
        await(() -> bound[0] != null);
        // Success gives the uid followed by the bind info, e.g. 100001[google], and the part after
        // the uid is returned. A failure message fails the assertion and is shown as its text.
        assertTrue(bound[0], bound[0].startsWith(uid));
        return bound[0].substring(uid.length());
    }
}

/*
 * Drives the SDK's account flows as a game would: login page, switching and binding Google or
 * Facebook accounts, the user center's switch and bind screens, logout in database mode, and
 * language and orientation settings. No sign-in screen really runs; google and facebook build the
 * result intents those screens would return, and deliver hands them back. Outcomes are read from a
 * Heard listener. server.bindings, keyed "provider:id", shows which uid each external account was
 * bound to.
 */
package com.dormefen.sdk.abroadlib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;
import com.dormefen.sdk.abroadlib.uc.XianyuUserCenterActivity;
import com.dormefen.sdk.abroadlib.uc.bind.XianyuLoginActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends SdkTestBase {
    /**
     * Request code the Facebook login screen is started with, as checked by deliver. Google
     * sign-in uses 10.
     */
    private static final int FB = 64206;

    static XianyuSDK sdk() {
        return XianyuSDK.getInstance();
    }

    static String uid() {
        return sdk().getUserInfo().getUserInfo().get("member_id");
    }

    /**
     * The "common" block of the latest request the server received. It shows which uid and
     * language the SDK sent.
     */
    JsonObject lastCommon() {
        return server.requests.get(server.requests.size() - 1).getAsJsonObject("common");
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // Runs the activity class named in the intent through create, start and resume, as Android
        // would after startActivity.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** What Google's sign-in screen returns: the account picked, or status 16 for cancel. */
    static Intent google(String id, int status) {
        // A non-zero status returns the intent with the status alone, as a cancelled sign-in does.
        // Status 0 adds an account built by zaa, where id "g1" gives token id "tg1".
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(status));
        try {
            return status != 0 ? data : data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"" + id
                    + "\",\"tokenId\":\"t" + id + "\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o\"}"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What FacebookActivity returns for the login request it was started with. */
    static Intent facebook(Intent started, String id) {
        try {
            // The login request the SDK packed into the started intent; the result must be built
            // for this same request.
            Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            // For id "f2", the token string is "fbf2" and the user id is "f2", with only
            // public_profile granted.
            AccessToken token = new AccessToken("fb" + id, FacebookSdk.getApplicationId(), id,
                    Collections.singleton("public_profile"), null, null, null, null, null);
            // createTokenResult is not public, so it is fetched by reflection and invoked
            // statically with a null receiver.
            Method result = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the sign-in screen `a` started: forwarded by the game for its activity, else by Android. */
    void deliver(Activity a, int code, int resultCode, Function<Intent, Intent> answer) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        // The test's game activity is a plain Activity that forwards nothing, so its results go to
        // the SDK directly, as a game's onActivityResult must pass them. The SDK's own activities
        // receive theirs through Robolectric. The answer gets the started intent so that facebook
        // can match its request.
        if (a == activity) {
            sdk().onActivityResult(code, resultCode, answer.apply(started.intent));
        } else {
            shadowOf(a).receiveResult(started.intent, resultCode, answer.apply(started.intent));
        }
    }

    @Test
    public void loginPage() throws Exception {
        init(SECRET);
        Heard heard = new Heard();
        // The first login after init still opens the login page. The guest button then reports
        // success and closes it.
        sdk().loginXianyuSDK(activity, heard);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(XianyuLoginActivity.class.getName(), page.getComponent().getClassName());
        Activity login = open(page);
        click(login, R.id.tv_login_guest);
        assertEquals("success", heard.next());
        assertTrue(login.isFinishing());
        // Once a login has succeeded, calling again reports success at once without starting the
        // page.
        sdk().loginXianyuSDK(activity, heard);
        assertEquals("success", heard.next());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String guest = uid();
        login = open(page);
        click(login, R.id.dormefen_id_google);
        deliver(login, 10, Activity.RESULT_OK, x -> google("g1", 0));
        assertEquals("success", heard.next());
        assertTrue(login.isFinishing());
        // Google login from a guest session binds the new Google id to the guest's uid.
        assertEquals(guest, server.bindings.get("google:g1"));
        assertTrue(sdk().getUserInfo().isBindGoogle());

        // After onDestroy, the same call fails with the login_info_msg_failed text.
        sdk().onDestroy();
        sdk().loginXianyuSDK(activity, heard);
        assertEquals("fail:" + string("login_info_msg_failed"), heard.next());
    }

    @Test
    public void switchAccount() throws Exception {
        init(SECRET);
        String guest = uid();
        Heard heard = new Heard();
        sdk().switchAccount(activity, "google", heard);
        deliver(activity, 10, Activity.RESULT_OK, x -> google("g2", 0));
        assertEquals("success", heard.next());
        String google = uid();
        assertEquals(server.bindings.get("google:g2"), google);
        // Unlike Google login on the login page, switching moves to the uid the server bound to
        // g2, not the guest's.
        assertNotEquals(guest, google);

        sdk().switchAccount(activity, "facebook", heard);
        deliver(activity, FB, Activity.RESULT_OK, x -> facebook(x, "f2"));
        assertEquals("success", heard.next());
        // The switching request was sent under the uid being left, so the server saw the Google
        // user's uid.
        assertEquals(google, lastCommon().get("uid").getAsString());
        assertEquals(server.bindings.get("facebook:f2"), uid());
        assertTrue(sdk().getUserInfo().isBindFacebook());

        String before = uid();
        sdk().switchAccount(activity, "google", heard);
        // A cancelled sign-in (status 16, RESULT_CANCELED) reaches onFail with a null message and
        // leaves the current user unchanged.
        deliver(activity, 10, Activity.RESULT_CANCELED, x -> google(null, 16));
        assertEquals("fail:null", heard.next());
        assertEquals(before, uid());
    }

    @Test
    public void bindAccount() {
        init(SECRET);
        Heard heard = new Heard();
        sdk().bindAccount(activity, "facebook", heard);
        deliver(activity, FB, Activity.RESULT_OK, x -> facebook(x, "f3"));
        assertEquals("success", heard.next());
        assertEquals(uid(), server.bindings.get("facebook:f3"));
        assertTrue(sdk().getUserInfo().isBindFacebook());
    }

    @Test
    public void bindRefusedAndNullListener() {
        init(SECRET);
        // f4 is already bound to uid 999 on the server, so the bind is refused and the server's
        // message reaches onFail unchanged.
        server.bindings.put("facebook:f4", "999");
        Heard heard = new Heard();
        sdk().bindAccount(activity, "facebook", heard);
        deliver(activity, FB, Activity.RESULT_OK, x -> facebook(x, "f4"));
        assertEquals("fail:account already bound to another user", heard.next());
        assertFalse(sdk().getUserInfo().isBindFacebook());
        // A null listener makes bindAccount throw at once.
        assertThrows(NullPointerException.class, () -> sdk().bindAccount(activity, "facebook", null));
    }

    @Test
    public void userCenter() throws Exception {
        sdk().openUsercenter(activity, new Heard());
        assertNull(shadowOf(activity).getNextStartedActivity());
        init(SECRET);
        Heard heard = new Heard();
        sdk().openUsercenter(activity, heard);
        Activity center = open(shadowOf(activity).getNextStartedActivity());
        assertEquals(String.format(string("dormefen_uc_id_format"), uid()), text(center, R.id.dormefen_id_uid));

        click(center, R.id.dormefen_id_switch);
        // Set before the switch screen is built, so its confirmation check expects the Traditional
        // Chinese word 確認.
        RuntimeEnvironment.setQualifiers("zh-rTW");
        ShadowActivity.IntentForResult toSwitch = shadowOf(center).getNextStartedActivityForResult();
        Activity sw = open(toSwitch.intent);
        // The current user is a guest, so the switch screen first shows the guest layout and hides
        // the normal one.
        assertEquals(View.VISIBLE, sw.findViewById(R.id.dormefen_id_guest_layout).getVisibility());
        assertEquals(View.GONE, sw.findViewById(R.id.dormefen_id_layout_normal).getVisibility());
        // split with limit -1 keeps the empty string, giving five entries. Only "確認" and " 確認 "
        // trim to the expected word and enable Confirm. The last entry stays in the field for the
        // click below.
        for (String word : "確認,,确认,Confirm, 確認 ".split(",", -1)) {
            ((EditText) sw.findViewById(R.id.dormefen_id_edit)).setText(word);
            assertEquals(word, word.trim().equals("確認"), sw.findViewById(R.id.dormefen_id_confirm).isEnabled());
        }
        click(sw, R.id.dormefen_id_confirm);
        assertEquals(View.VISIBLE, sw.findViewById(R.id.dormefen_id_layout_normal).getVisibility());
        click(sw, R.id.dormefen_id_google);
        deliver(sw, 10, Activity.RESULT_OK, x -> google("g5", 0));
        assertEquals("success", heard.next());
        // Switching from this screen sets result code 20, and passing 20 back to the user center
        // makes it finish too.
        assertEquals(20, shadowOf(sw).getResultCode());
        assertTrue(sw.isFinishing());
        shadowOf(center).receiveResult(toSwitch.intent, 20, null);
        assertTrue(center.isFinishing());

        sdk().openUsercenter(activity, heard);
        center = open(shadowOf(activity).getNextStartedActivity());
        click(center, R.id.dormefen_id_bind);
        ShadowActivity.IntentForResult toBind = shadowOf(center).getNextStartedActivityForResult();
        Activity bind = open(toBind.intent);
        // The user is now the Google account g5, so Google shows as bound with its button
        // disabled, while Facebook is unbound.
        assertEquals(string("dormefen_uc_text_has_bound"), text(bind, R.id.dormefen_id_account_google_state));
        assertEquals(string("dormefen_uc_text_has_not_bound"), text(bind, R.id.dormefen_id_account_fb_state));
        assertFalse(bind.findViewById(R.id.dormefen_id_bind_google).isEnabled());
        click(bind, R.id.dormefen_id_bind_fb);
        deliver(bind, FB, Activity.RESULT_OK, x -> facebook(x, "f5"));
        // Binding completes only after the server answers, so the test waits rather than asserting
        // at once.
        await(bind::isFinishing);
        assertEquals(XianyuUserCenterActivity.BIND_SUCCESS, shadowOf(bind).getResultCode());
        // Returning BIND_SUCCESS to the user center shows the dormefen_bind_succeed toast and
        // closes it.
        shadowOf(center).receiveResult(toBind.intent, shadowOf(bind).getResultCode(), null);
        assertEquals(string("dormefen_bind_succeed"), ShadowToast.getTextOfLatestToast());
        assertTrue(center.isFinishing());
        assertEquals(uid(), server.bindings.get("facebook:f5"));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void logOutInDatabaseMode() {
        // Base setup turns this flag off. Here it is on, with storage write granted and external
        // storage mounted before init, and the user is then expected in the local repository keyed
        // by package name.
        BaseApplication.isNeedGoogleAd = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("success", init(SECRET));
        TaskLocalRepository local = new TaskLocalRepository(app);
        assertEquals(uid(), local.getUser(app.getPackageName()).member_id);
        sdk().logOut();
        assertNull(local.getUser(app.getPackageName()));
    }

    @Test
    public void settings() throws Exception {
        // With the default locale zh_TW and no language set, the SDK sends "zh_HK".
        Locale.setDefault(new Locale("zh", "TW"));
        sdk().onResume(activity);
        sdk().setOrientation(XianyuSDK.LAND);
        init(SECRET);
        assertEquals("zh_HK", lastCommon().get("language").getAsString());
        sdk().setLanguage(activity, "ko");
        sdk().onResume(activity);
        init(SECRET);
        assertEquals("ko", lastCommon().get("language").getAsString());
        sdk().loginXianyuSDK(activity, new Heard());
        assertEquals(XianyuSDK.LAND, open(shadowOf(activity).getNextStartedActivity()).getRequestedOrientation());
        sdk().openUsercenter(activity, new Heard());
        assertEquals(XianyuSDK.LAND, open(shadowOf(activity).getNextStartedActivity()).getRequestedOrientation());
    }
}

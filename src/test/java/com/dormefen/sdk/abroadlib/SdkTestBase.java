package com.dormefen.sdk.abroadlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.event.XianyuEventSDK;
import com.dormefen.sdk.abroadlib.repository.local.SDCardPersistance;
import com.dormefen.sdk.abroadlib.repository.local.core.SqliteHelper;
import com.dormefen.sdk.abroadlib.stub.SdkServerStandIn;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as a game does: a game activity, the server stand-in on this machine, and the
 * device's part (Play services present or not) supplied by two shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SdkTestBase.ShadowPlayServicesUtil.class, SdkTestBase.ShadowApiAvailability.class})
public abstract class SdkTestBase {
    protected static final String GAME_ID = "1001";
    protected static final String SECRET = "game-secret";
    /** What the device answers for Play services: 0 is SUCCESS, 9 SERVICE_INVALID. */
    static int playServicesStatus;

    protected SdkServerStandIn server;
    protected Activity activity;
    protected Application app;

    @Before
    public void startSdkWorld() throws Exception {
        // The SDK's singletons outlive a Robolectric test; each test starts as a new process would.
        for (Class<?> type : new Class<?>[]{XianyuSDK.class, UserInfo.class, CallBackManager.class,
                SqliteHelper.class, SDCardPersistance.class, XianyuEventSDK.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type
                        || field.getName().equals("sHelper")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        playServicesStatus = 0;
        BaseApplication.isNeedGoogleAd = false;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        FacebookSdk.sdkInitialize(app);
        server = new SdkServerStandIn(GAME_ID, SECRET).start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        // dormefen.server stays on this machine: a late request finds the stopped port, not a real host.
        server.stop();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Records what a listener heard: "success", "cancel" or "fail:" + message. */
    public static class Heard implements BaseListener, BaseListener.XianyuPayListener, BaseListener.XianyuShareListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFail(String msg) {
            events.add("fail:" + msg);
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        public String next() {
            await(() -> !events.isEmpty());
            return events.remove(0);
        }
    }

    /** Starts the SDK as a game does and waits for the silent login's answer. */
    protected String init(String secret) {
        Heard heard = new Heard();
        XianyuSDK.getInstance().init(activity, GAME_ID, secret, heard);
        return heard.next();
    }

    protected String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServicesUtil {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return playServicesStatus;
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowApiAvailability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return playServicesStatus;
        }
    }
}

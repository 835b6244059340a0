package com.dormefen.sdk.example;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;

import com.dormefen.sdk.abroadlib.SdkTestBase;
import com.dormefen.sdk.abroadlib.stub.PlayBillingStandIn;
import com.dormefen.sdk.abroadlib.uc.bind.XianyuLoginActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stand-ins in stubs/, with the device's part
 * (Play services present, the player's taps, the Play Store's purchase screen) supplied as in the
 * tests. Run it with the README's example command; it prints what each listener answered.
 */
public class ExampleRun extends SdkTestBase {

    @Test
    public void playTheGame() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PlayBillingStandIn play = new PlayBillingStandIn(app, server.purchaseKeys);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PlayBillingStandIn.bindIntent(),
                new ComponentName(PlayBillingStandIn.PACKAGE, "InAppBillingService"), play);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        await(() -> game.answers.contains("init: onSuccess"));

        // The first login opens the SDK's login page; the player taps "play as guest".
        Activity login = Robolectric.buildActivity(XianyuLoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        login.findViewById(login.getResources().getIdentifier("tv_login_guest", "id", login.getPackageName())).performClick();
        await(() -> game.answers.contains("login: onSuccess"));

        // The player buys gems and pays on the Play Store's screen.
        play.approveNextPurchase();
        game.buyGems();
        await(() -> play.flows == 1);
        game.onActivityResult(1001, play.resultCode, play.resultData);
        await(() -> game.answers.contains("pay: onSuccess"));

        // The player shares a link and closes Facebook's share dialog without posting.
        game.share();
        IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        game.onActivityResult(shown.requestCode, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(shown.intent, null, new FacebookOperationCanceledException()));
        await(() -> game.answers.contains("share: onCancel"));

        game.levelUp();
        controller.pause().stop().destroy();
    }
}

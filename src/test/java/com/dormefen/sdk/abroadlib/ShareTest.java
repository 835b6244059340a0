/*
 * Robolectric tests that drive the SDK's Facebook share calls and play the Facebook dialog's part
 * by hand. Each test calls an fbShare method and takes the launch it caused through started(),
 * which checks the target activity, request code and intent action. It then feeds a result or an
 * error back through answer() into XianyuSDK.onActivityResult, where the SDK turns it into a
 * string for the listener. The @Before step initialises the SDK against the test server, so every
 * test starts with an initialised singleton in sdk.
 */
package com.dormefen.sdk.abroadlib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends SdkTestBase {
    static final String LINK = "https://example.com/game";
    XianyuSDK sdk;

    @Before
    public void startGame() {
        // Android grants an app the normal permissions its manifest asks for at install.
        shadowOf((Application) app).grantPermissions(Manifest.permission.INTERNET);
        assertEquals("success", init(SECRET));
        sdk = XianyuSDK.getInstance();
    }

    /** The share flow Facebook's SDK started, and what it asks the Facebook dialog to share. */
    IntentForResult started(String action) {
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), shown.intent.getComponent().getClassName());
        // The Share request-code offset checked here is the same code that answer() later hands
        // back to onActivityResult.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), shown.requestCode);
        assertEquals(action, shown.intent.getAction());
        return shown;
    }

    /** Facebook's dialog answers the game's activity as FacebookActivity does. */
    void answer(IntentForResult shown, Bundle results, FacebookException error) {
        // With no error the dialog counts as finished and sends RESULT_OK with the results bundle.
        // Any error goes back as RESULT_CANCELED, with the error packed into the protocol result
        // intent.
        sdk.onActivityResult(shown.requestCode, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(shown.intent, results, error));
    }

    static String params(IntentForResult shown) {
        return NativeProtocol.getMethodArgumentsFromIntent(shown.intent).getBundle("params").toString();
    }

    @Test
    public void linkShareResultsReachTheListener() {
        Heard heard = new Heard();
        sdk.fbShareLink(LINK, heard);
        IntentForResult shown = started("FacebookDialogFragment");
        assertEquals("Bundle[{link=" + LINK + "}]", params(shown));
        Bundle posted = new Bundle();
        posted.putString("post_id", "10_20");
        // A result bundle with no error reaches the listener as success.
        answer(shown, posted, null);
        assertEquals("success", heard.next());

        sdk.fbShareLink(LINK, "#dragon", heard);
        shown = started("FacebookDialogFragment");
        assertEquals("Bundle[{link=" + LINK + ", hashtag=#dragon}]", params(shown));
        // A FacebookOperationCanceledException maps to cancel, while a plain FacebookException
        // (below) maps to fail: followed by its message.
        answer(shown, null, new FacebookOperationCanceledException());
        assertEquals("cancel", heard.next());

        sdk.fbShareLink(LINK, heard);
        answer(started("FacebookDialogFragment"), null, new FacebookException("feed unavailable"));
        assertEquals("fail:feed unavailable", heard.next());

        // With a null listener the result is dropped quietly: System.err is captured during
        // answer() and must stay empty, and no event reaches the earlier listener. The finally
        // block restores System.err even if answer() throws.
        sdk.fbShareLink(LINK, null);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            answer(started("FacebookDialogFragment"), posted, null);
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
        assertTrue(heard.events.isEmpty());
    }

    @Test
    public void photoVideoAndMediaFailWithoutTheFacebookApp() {
        // Under Robolectric no Facebook app is installed, so photo, video and mixed media shares
        // all go through the PassThrough action. The test pulls the error out of the intent's
        // method arguments and returns it as FacebookActivity would, and expects it in the
        // listener after fail:.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String clip = app.getCacheDir() + "/clip.mp4";
        Heard heard = new Heard();
        Runnable[] shares = {() -> sdk.fbSharePhoto(picture, "#dragon", heard), () -> sdk.fbShareVideo(clip, heard),
                () -> sdk.fbShareMedia(Collections.singletonList(picture), Collections.singletonList(clip), heard)};
        for (Runnable share : shares) {
            share.run();
            IntentForResult shown = started("PassThrough");
            answer(shown, null, NativeProtocol.getExceptionFromErrorData(NativeProtocol.getMethodArgumentsFromIntent(shown.intent)));
            assertEquals("fail:Unable to show the provided content via the web or the installed version of the Facebook app."
                    + " Some dialogs are only supported starting API 14.", heard.next());
        }
    }
}

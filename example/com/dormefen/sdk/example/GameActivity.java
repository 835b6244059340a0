/*
 * Drives the SDK the way a game does. onCreate sets the orientation, starts the event SDK and
 * initialises the main SDK, and login is asked for only once init answers onSuccess. buyGems,
 * share and levelUp are called from outside after login. The activity's lifecycle, result and
 * permission callbacks are passed straight on to the SDK. Every listener answer goes through
 * print, which records it in answers and writes it to standard output, so a caller can wait for a
 * given line.
 */
package com.dormefen.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormefen.sdk.abroadlib.XianyuSDK;
import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.entity.PayInfo;
import com.dormefen.sdk.abroadlib.event.XianyuConversionListener;
import com.dormefen.sdk.abroadlib.event.XianyuEventSDK;
import com.dormefen.sdk.abroadlib.event.parameter.XianyuEventParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example game: it does the game's part and no more, calling the SDK as a game does and
 * printing what each listener answered.
 */
public class GameActivity extends Activity {
    public static final String GAME_ID = "1001";
    public static final String SECRET = "game-secret";
    /**
     * Appended to in the order answers arrive; a caller waits for exact entries such as "login:
     * onSuccess", so the text built in Answer and print must stay as it is.
     */
    public final List<String> answers = new ArrayList<>();
    private final XianyuSDK sdk = XianyuSDK.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk.setOrientation(XianyuSDK.PORT);
        XianyuEventSDK.getIntance().initEventSDK(getApplication(), "af-dev-key", new Conversion());
        // The subclass calls super first, so "init: onSuccess" is recorded before login starts; if
        // init answers onFail, login is never requested.
        sdk.init(this, GAME_ID, SECRET, new Answer("init") {
            @Override
            public void onSuccess() {
                super.onSuccess();
                sdk.loginXianyuSDK(GameActivity.this, new Answer("login"));
            }
        });
    }

    public void buyGems() {
        PayInfo info = new PayInfo();
        // The current time in milliseconds makes the id differ between calls, e.g. "order-"
        // followed by the millisecond count; two calls in the same millisecond would get the same
        // id.
        info.setAppOrderID("order-" + System.currentTimeMillis());
        info.setProductID("gem.100");
        info.setPlayerID("p1");
        info.setPlayerName("Ann");
        info.setServerID("s1");
        info.setOrderMoney("0.99");
        info.setPayMoney("0.99");
        info.setExtInfo("ext-1");
        sdk.pay(this, info, new Answer("pay"));
    }

    public void share() {
        sdk.fbShareLink("https://example.com/game", new Answer("share"));
    }

    public void levelUp() {
        Map<String, Object> values = new HashMap<>();
        values.put(XianyuEventParameter.EventParameter.LEVEL, 2);
        XianyuEventSDK.getIntance().submitData(this, XianyuEventParameter.EventName.LEVEL, values);
        print("event: LEVEL submitted");
    }

    /**
     * Public so a caller outside the activity can hand in a result; each result goes on to the
     * SDK, which is how the purchase and share screens' outcomes reach it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy();
    }

    /**
     * Every listener answer and the level event pass through here, so answers and the printed log
     * always hold the same lines.
     */
    private void print(String answer) {
        answers.add(answer);
        System.out.println("[example] " + answer);
    }

    /**
     * One class serves as all three listener types, because their onSuccess and onFail signatures
     * match; job prefixes each line, e.g. job "pay" with a cancel gives "pay: onCancel".
     */
    private class Answer implements BaseListener, BaseListener.XianyuPayListener, BaseListener.XianyuShareListener {
        private final String job;

        Answer(String job) {
            this.job = job;
        }

        @Override
        public void onSuccess() {
            print(job + ": onSuccess");
        }

        @Override
        public void onFail(String msg) {
            print(job + ": onFail " + msg);
        }

        @Override
        public void onCancel() {
            print(job + ": onCancel");
        }
    }

    /**
     * Receives the event SDK's install-conversion and attribution answers; each is recorded with
     * its map or error text.
     */
    private class Conversion implements XianyuConversionListener {
        @Override
        public void onInstallConversionDataLoaded(Map<String, String> map) {
            print("conversion: " + map);
        }

        @Override
        public void onInstallConversionFailure(String error) {
            print("conversion failure: " + error);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {
            print("attribution: " + map);
        }

        @Override
        public void onAttributionFailure(String error) {
            print("attribution failure: " + error);
        }
    }
}

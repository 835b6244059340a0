/*
 * Robolectric tests that the SDK's event layer passes events to AppsFlyer and to Facebook's
 * AppEventsLogger, and routes AppsFlyer's conversion callbacks to the game's listener. Neither
 * service is reachable, so the tests read what each library logged through ShadowLog, or call the
 * conversion listener AppsFlyer holds directly. They then compare the result with the expected
 * names and values. The @Before step replaces AppsFlyer's static state by reflection before
 * XianyuEventSDK.getIntance() is taken, so each test starts with a new AppsFlyerLib instance.
 */
package com.dormefen.sdk.abroadlib.event;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dormefen.sdk.abroadlib.SdkTestBase;
import com.dormefen.sdk.abroadlib.event.parameter.XianyuEventParameter.EventName;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class EventTest extends SdkTestBase {
    static final String KEY = "af-dev-key";
    XianyuEventSDK events;

    /** Records conversion callbacks in the order they arrive. */
    static class Conv implements XianyuConversionListener {
        /**
         * The list is synchronized because await reads it while callbacks add to it. Each entry is
         * the callback's name followed by its map or error, e.g. install{campaign=spring}.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        public void onInstallConversionDataLoaded(Map<String, String> m) { heard.add("install" + m); }
        public void onInstallConversionFailure(String e) { heard.add("installFail:" + e); }
        public void onAppOpenAttribution(Map<String, String> m) { heard.add("open" + m); }
        public void onAttributionFailure(String e) { heard.add("openFail:" + e); }
    }

    /** AppsFlyer's singletons outlive a Robolectric test, as the SDK's do (names as in its 4.8.13 jar). */
    @Before
    public void newAppsFlyer() throws Throwable {
        Class<?> tracker = Class.forName("com.appsflyer.s");
        // Builds a new AppsFlyerLib through its no-argument constructor and stores it in the
        // static AppsFlyerLib field ʽॱ. privateLookupIn reaches members the test could not
        // otherwise access.
        afField("ʽॱ", AppsFlyerLib.class).set(MethodHandles.privateLookupIn(AppsFlyerLib.class, MethodHandles.lookup())
                .findConstructor(AppsFlyerLib.class, MethodType.methodType(void.class)).invoke());
        // Sets the static field ˋ of com.appsflyer.s to null.
        MethodHandles.privateLookupIn(tracker, MethodHandles.lookup()).findStaticVarHandle(tracker, "ˋ", tracker).set(null);
        events = XianyuEventSDK.getIntance();
    }

    /**
     * Returns a VarHandle for a static field of AppsFlyerLib looked up by both name and type; the
     * lookup throws if either does not match.
     */
    static VarHandle afField(String name, Class<?> type) throws Exception {
        return MethodHandles.privateLookupIn(AppsFlyerLib.class, MethodHandles.lookup()).findStaticVarHandle(AppsFlyerLib.class, name, type);
    }

    /** What AppsFlyer logged it sent, event value to event name, once n events are out. */
    static Map<String, String> sentToAppsFlyer(int n) {
        Map<String, String> sent = new HashMap<>();
        // Each poll rebuilds the map from every AppsFlyer log line so far. A line of "data: "
        // followed by JSON gives eventValue → eventName; any other line, including one shorter
        // than the prefix, throws and is skipped. Polling stops once n distinct values are seen,
        // so the order of sending does not matter.
        await(() -> {
            sent.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppsFlyerLib.LOG_TAG)) {
                try {
                    JSONObject data = new JSONObject(item.msg.substring("data: ".length()));
                    sent.put(data.getString("eventValue"), data.getString("eventName"));
                } catch (Exception notEventData) {
                }
            }
            return sent.size() >= n;
        });
        return sent;
    }

    @Test
    public void eventsReachAppsFlyerWithTheirMappedNames() {
        // ANDROID_ID is set before init so that the SDK's deviceID comes out as dev-42, as the
        // assertions below expect.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        assertEquals("success", init(SECRET));
        events.initEventSDK((Application) app, KEY, new Conv());
        assertEquals(KEY, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // A mutable map is needed because submitCustomData writes deviceID into the caller's map,
        // as the assertion after the call shows.
        Map<String, Object> boss = new TreeMap<>(Collections.singletonMap("boss", "dragon"));
        events.submitCustomData(app, "boss_down", boss);
        assertEquals("dev-42", boss.get("deviceID"));
        // names is indexed by EventName.ordinal(), so it must list the AppsFlyer names in the
        // enum's declaration order, with one per constant. af_re_engage serves two constants.
        String[] names = {"af_level_achieved", "af_add_payment_info", "af_add_to_cart", "af_add_to_wishlist",
                "af_complete_registration", "af_tutorial_completion", "af_initiated_checkout", "af_purchase", "af_rate",
                "af_search", "af_spent_credits", "af_achievement_unlocked", "af_content_view", "af_list_view",
                "af_travel_booking", "af_share", "af_invite", "af_login", "af_re_engage", "af_opened_from_push_notification",
                "af_update", "af_subscribe", "af_start_trial", "af_ad_click", "af_ad_view", "af_re_engage"};
        Map<String, String> expected = new HashMap<>();
        expected.put("{\"boss\":\"dragon\",\"deviceID\":\"dev-42\"}", "boss_down");
        for (EventName name : EventName.values()) {
            // Each event carries its own constant's name as e, so every eventValue differs and can
            // key the comparison.
            events.submitData(app, name, Collections.singletonMap("e", name.name()));
            expected.put("{\"e\":\"" + name + "\"}", names[name.ordinal()]);
        }
        // expected holds the custom event plus one entry per EventName, and the check waits until
        // that many have been logged.
        assertEquals(expected, sentToAppsFlyer(expected.size()));
    }

    @Test
    public void conversionCallbacksReachTheListenerLastGiven() throws Exception {
        Conv atInit = new Conv(), atDeepLink = new Conv(), atConversion = new Conv();
        // The fourth argument ends up in AppsFlyer's gcmProjectNumber property.
        events.initEventSDK((Application) app, KEY, "fcm-token", atInit);
        assertEquals("fcm-token", AppsFlyerProperties.getInstance().getString("gcmProjectNumber"));
        // The four answers reach atInit in order: install data, install failure, open attribution,
        // attribution failure.
        answerFromAppsFlyerServer();
        assertEquals("[install{campaign=spring}, installFail:timeout, open{link=x}, openFail:bad link]", atInit.heard.toString());
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?level=3"))).create();
        events.deepLink(game.get(), atDeepLink);
        game.start().resume();
        await(() -> !atDeepLink.heard.isEmpty());
        assertEquals("[open{link=mygame://open?level=3}]", atDeepLink.heard.toString());
        // The same four answers now land in atDeepLink as entries 1 to 4, so deepLink replaced the
        // listener that AppsFlyer reports to.
        answerFromAppsFlyerServer();
        assertEquals(atInit.heard, atDeepLink.heard.subList(1, 5));
        events.getConversionData(game.get(), atConversion);
        answerFromAppsFlyerServer();
        assertEquals(atInit.heard, atConversion.heard);
        // The total is 4 + 5 because atInit kept only its first four entries and atDeepLink its
        // link plus four. So no answer reached an older listener once a newer one was given.
        assertEquals(4 + 5, atInit.heard.size() + atDeepLink.heard.size());
    }

    /** AppsFlyer's server cannot be had: its four answers go to the listener AppsFlyer holds. */
    static void answerFromAppsFlyerServer() throws Exception {
        // Reads the AppsFlyerConversionListener held in AppsFlyerLib's static field ˏॱ and calls
        // it in the order the server's answers would arrive.
        AppsFlyerConversionListener af = (AppsFlyerConversionListener) afField("ˏॱ", AppsFlyerConversionListener.class).get();
        af.onInstallConversionDataLoaded(Collections.singletonMap("campaign", "spring"));
        af.onInstallConversionFailure("timeout");
        af.onAppOpenAttribution(Collections.singletonMap("link", "x"));
        af.onAttributionFailure("bad link");
    }

    @Test
    public void facebookLogMethodsReachAppEventsLogger() {
        events.initEventSDK((Application) app, KEY, new Conv());
        // ShadowLog.clear drops whatever init logged, so loggedByFacebook sees only the events
        // created by the calls below.
        events.setFbEventDebug(true);
        ShadowLog.clear();
        events.logCustomEvent("boss_down");
        events.logAchievedLevelEvent("7");
        events.logAddedPaymentInfoEvent(true);
        events.logAddedToCartEvent("sword", "s1", "weapon", "USD", 1.5);
        events.logAddedToWishlistEvent("shield", "s2", "armor", "EUR", 2.5);
        events.logCompletedRegistrationEvent(app, "google");
        events.logCompletedTutorialEvent("intro", "t1", false);
        events.logInitiatedCheckoutEvent(app, "gems", "g1", "pack", 3, true, "USD", 4.99);
        events.logPurchase(2, "gem", "g2", "USD", 0.99);
        events.logRatedEvent("app", "game", "r1", 5, 4);
        events.logSearchedEvent("item", "shop", "q1", "axe", true);
        events.logSpentCreditsEvent("potion", "p1", "consumable", 30);
        events.logUnlockedAchievementEvent("first blood");
        events.logViewedContentEvent("page", "shop", "v1", "JPY", 100);
        events.logSubscribeEvent("o1", "USD", 9.99);
        events.logStartTrialEvent("o2", "USD", 0);
        events.logContactEvent();
        events.logFindLocationEvent();
        events.logAdClickEvent("banner");
        events.logScheduleEvent();
        events.logAdImpressionEvent("video");
        events.logCustomizeProductEvent();
        // Each line is the name and value, then the sorted parameters. Values print as doubles (4
        // gives 4.0, 30 gives 30.0, 0 gives 0.0) and booleans as 1 or 0. logRatedEvent(..., 5, 4)
        // logs value 4.0 with fb_max_rating_value=5. logPurchase(2, ...) puts 2 in fb_num_items
        // and 0.99 as the value.
        String[] expected = {"boss_down", "fb_mobile_level_achieved fb_level=7", "fb_mobile_add_payment_info fb_success=1",
                "fb_mobile_add_to_cart/1.5 fb_content=sword fb_content_id=s1 fb_content_type=weapon fb_currency=USD",
                "fb_mobile_add_to_wishlist/2.5 fb_content=shield fb_content_id=s2 fb_content_type=armor fb_currency=EUR",
                "fb_mobile_complete_registration fb_registration_method=google",
                "fb_mobile_tutorial_completion fb_content=intro fb_content_id=t1 fb_success=0",
                "fb_mobile_initiated_checkout/4.99 fb_content=gems fb_content_id=g1 fb_content_type=pack fb_currency=USD"
                        + " fb_num_items=3 fb_payment_info_available=1",
                "fb_mobile_purchase/0.99 fb_content_id=g2 fb_content_type=gem fb_currency=USD fb_num_items=2",
                "fb_mobile_rate/4.0 fb_content=game fb_content_id=r1 fb_content_type=app fb_max_rating_value=5",
                "fb_mobile_search fb_content=shop fb_content_id=q1 fb_content_type=item fb_search_string=axe fb_success=1",
                "fb_mobile_spent_credits/30.0 fb_content=potion fb_content_id=p1 fb_content_type=consumable",
                "fb_mobile_achievement_unlocked fb_description=first blood",
                "fb_mobile_content_view/100.0 fb_content=shop fb_content_id=v1 fb_content_type=page fb_currency=JPY",
                "Subscribe/9.99 fb_currency=USD fb_order_id=o1", "StartTrial/0.0 fb_currency=USD fb_order_id=o2",
                "Contact", "FindLocation", "AdClick ad_type=banner", "Schedule", "AdImpression ad_type=video", "CustomizeProduct"};
        assertEquals(String.join("\n", expected), String.join("\n", loggedByFacebook()));
        // A currency of gold makes logPurchase throw IllegalArgumentException, and the unchanged
        // count shows that no event was created.
        assertThrows(IllegalArgumentException.class, () -> events.logPurchase(1, "gem", "g3", "gold", 1));
        assertEquals(expected.length, loggedByFacebook().size());
    }

    /** Events as Facebook's AppEventsLogger created them: name/value, then parameters by key. */
    static List<String> loggedByFacebook() {
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            try {
                // A message of the form Created app event '...' is reduced to the JSON inside. A
                // message that is not JSON, or that lacks _eventName, throws JSONException and is
                // skipped.
                JSONObject json = new JSONObject(item.msg.replaceAll("^Created app event '(.*)'$", "$1"));
                StringBuilder event = new StringBuilder(json.getString("_eventName"));
                // Only events with _valueToSum get /value, printed through getDouble, so 1.5 gives
                // /1.5 and 100 gives /100.0.
                if (json.has("_valueToSum")) {
                    event.append('/').append(json.getDouble("_valueToSum"));
                }
                // Sorting the keys fixes the parameter order whatever the JSON's own key order is.
                // Keys starting with _, such as _eventName, are left out of the parameters.
                TreeSet<String> keys = new TreeSet<>();
                json.keys().forEachRemaining(keys::add);
                for (String key : keys) {
                    if (!key.startsWith("_")) {
                        event.append(' ').append(key).append('=').append(json.get(key));
                    }
                }
                if (!json.has("_implicitlyLogged")) {
                    logged.add(event.toString());
                }
            } catch (JSONException notAnEvent) {
            }
        }
        return logged;
    }
}

/*
 * Reports app events to AppsFlyer and Facebook through one shared instance. An initEventSDK
 * overload runs first: it creates the Facebook logger and the local task repository, then starts
 * AppsFlyer with the given key and forwards its conversion callbacks to the caller's
 * XianyuConversionListener. After that, calls either send AppsFlyer events, mapping a fixed enum
 * to AppsFlyer event names or passing custom names, or fill a Bundle of Facebook parameters and
 * log it. The Facebook log methods other than the checkout one, and submitCustomData, read fields
 * set by init, so they throw NullPointerException if called before it.
 */
package com.dormefen.sdk.abroadlib.event;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.dormefen.sdk.abroadlib.event.parameter.XianyuEventParameter;
import com.dormefen.sdk.abroadlib.repository.TaskDatasource;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class XianyuEventSDK {

    /**
     * Shared Facebook logger, created from the application context by either initEventSDK overload
     * and null until then.
     */
    AppEventsLogger logger = null;//facebook log
    private static XianyuEventSDK sIntance;
    /**
     * Local task store, assigned only in initEventSDK; submitCustomData reads the device ID from
     * it.
     */
    private TaskDatasource mLocalDataSource;

    private XianyuEventSDK() {
    }

    /**
     * Creates the single instance lazily on first call. Its fields start null, so initEventSDK
     * must run before the logging methods are used.
     */
    public static XianyuEventSDK getIntance() {
        if (sIntance == null) {
            sIntance = new XianyuEventSDK();
        }
        return sIntance;
    }

    /**
     * 不需要 fcm token
     **/
    public void initEventSDK(Application application, String afbkey, XianyuConversionListener xianyuConversionListener) {
        // Turns on Facebook automatic app-event logging before the shared logger is built from the
        // application context.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        logger = AppEventsLogger.newLogger(application.getApplicationContext());
        // Forwards each of the four AppsFlyer conversion callbacks unchanged to the caller's
        // listener, so callers depend only on XianyuConversionListener. The listener must be
        // non-null, or the first callback throws NullPointerException.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                xianyuConversionListener.onInstallConversionDataLoaded(map);
            }

            @Override
            public void onInstallConversionFailure(String s) {
                xianyuConversionListener.onInstallConversionFailure(s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                xianyuConversionListener.onAppOpenAttribution(map);
            }

            @Override
            public void onAttributionFailure(String s) {
                xianyuConversionListener.onAttributionFailure(s);
            }
        };
        // Built from the application context; submitCustomData later reads the device ID from it.
        mLocalDataSource = new TaskLocalRepository(application.getApplicationContext());

        // AppsFlyer is initialised with the key and the forwarding listener before startTracking
        // begins the session. Debug logging is then switched on in every case.
        AppsFlyerLib.getInstance().init(afbkey, conversionListener, application.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(application, afbkey);
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /**
     * 需要 fcm token
     **/
    public void initEventSDK(Application application, String afbkey, String fcmToken, XianyuConversionListener xianyuConversionListener) {
        // Same setup as the overload without a token, with one extra step between AppsFlyer init
        // and startTracking.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        logger = AppEventsLogger.newLogger(application.getApplicationContext());
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                xianyuConversionListener.onInstallConversionDataLoaded(map);
            }

            @Override
            public void onInstallConversionFailure(String s) {
                xianyuConversionListener.onInstallConversionFailure(s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                xianyuConversionListener.onAppOpenAttribution(map);
            }

            @Override
            public void onAttributionFailure(String s) {
                xianyuConversionListener.onAttributionFailure(s);
            }
        };
        mLocalDataSource = new TaskLocalRepository(application.getApplicationContext());

        AppsFlyerLib.getInstance().init(afbkey, conversionListener, application.getApplicationContext());
        // Hands the FCM token to AppsFlyer for uninstall tracking after init and before tracking
        // starts, keeping the other overload's order with this step added.
        AppsFlyerLib.getInstance().enableUninstallTracking(fcmToken);
        AppsFlyerLib.getInstance().startTracking(application, afbkey);
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /**
     * 在AndroidManifest.xml配置 IntentFilter，deep link
     **/
    public void deepLink(Activity activity, XianyuConversionListener xianyuConversionListener) {
        // Passes the launching Activity's data to AppsFlyer first, then registers a new forwarding
        // listener for the attribution results. Each call adds another listener, and this class
        // keeps no reference to it.
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        AppsFlyerLib.getInstance().registerConversionListener(activity, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                xianyuConversionListener.onInstallConversionDataLoaded(map);
            }

            @Override
            public void onInstallConversionFailure(String s) {
                xianyuConversionListener.onInstallConversionFailure(s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                xianyuConversionListener.onAppOpenAttribution(map);
            }

            @Override
            public void onAttributionFailure(String s) {
                xianyuConversionListener.onAttributionFailure(s);
            }
        });
    }


    /**
     * 自定义 AppsFlyer 事件数据
     **/
    public void submitCustomData(Context context, String afbEvent, Map<String, Object> afbValue) {
        // Adds the stored device ID under "deviceID" to the caller's map, which is changed in
        // place and so must be mutable. mLocalDataSource is null until initEventSDK runs.
        afbValue.put("deviceID", mLocalDataSource.get("deviceID"));
        AppsFlyerLib.getInstance().trackEvent(context, afbEvent, afbValue);
    }


    /**
     * 按固定标准 提交数据 上报
     **/
    public void submitData(Context context, XianyuEventParameter.EventName eventname, Map<String, Object> afbValue) {
        // Maps each EventName constant to its fixed AppsFlyer event name and sends the caller's
        // map unchanged; unlike submitCustomData, no device ID is added. A constant without a case
        // falls to default and sends nothing.
        switch (eventname) {
            case LEVEL:
                AppsFlyerLib.getInstance().trackEvent(context, "af_level_achieved", afbValue);
                break;
            case PAYMENT_INFO:
                AppsFlyerLib.getInstance().trackEvent(context, "af_add_payment_info", afbValue);
                break;
            case CART:
                AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_cart", afbValue);
                break;
            case WISHLIST:
                AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_wishlist", afbValue);
                break;
            case COMPLETE_REGISTRATION:
                AppsFlyerLib.getInstance().trackEvent(context, "af_complete_registration", afbValue);
                break;
            case TUTORIAL_COMPELE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_tutorial_completion", afbValue);
                break;
            case CHECKOUT:
                AppsFlyerLib.getInstance().trackEvent(context, "af_initiated_checkout", afbValue);
                break;
            case PURCHASE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", afbValue);
                break;
            case RATE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_rate", afbValue);
                break;
            case SEARCH:
                AppsFlyerLib.getInstance().trackEvent(context, "af_search", afbValue);
                break;
            case SPENT_CREDITS:
                AppsFlyerLib.getInstance().trackEvent(context, "af_spent_credits", afbValue);
                break;
            case ACHIEVEMENT_UNLOCKED:
                AppsFlyerLib.getInstance().trackEvent(context, "af_achievement_unlocked", afbValue);
                break;
            case CONTENT_VIEW:
                AppsFlyerLib.getInstance().trackEvent(context, "af_content_view", afbValue);
                break;
            case LIST_VIEW:
                AppsFlyerLib.getInstance().trackEvent(context, "af_list_view", afbValue);
                break;
            case TRAVEL_BOOKING:
                AppsFlyerLib.getInstance().trackEvent(context, "af_travel_booking", afbValue);
                break;
            case SHARE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_share", afbValue);
                break;
            case INVITE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_invite", afbValue);
                break;
            case LOGIN:
                AppsFlyerLib.getInstance().trackEvent(context, "af_login", afbValue);
                break;
            // REENGAGE and RE_ENGAGE both send "af_re_engage", so either constant produces the
            // same AppsFlyer event.
            case REENGAGE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_re_engage", afbValue);
                break;
            case NOTIFICATION:
                AppsFlyerLib.getInstance().trackEvent(context, "af_opened_from_push_notification", afbValue);
                break;
            case UPDATE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_update", afbValue);
                break;
            case SUBSCRIPTION:
                AppsFlyerLib.getInstance().trackEvent(context, "af_subscribe", afbValue);
                break;
            case START_TRIAL:
                AppsFlyerLib.getInstance().trackEvent(context, "af_start_trial", afbValue);
                break;
            case AD_CLICK:
                AppsFlyerLib.getInstance().trackEvent(context, "af_ad_click", afbValue);
                break;
            case AD_VIEW:
                AppsFlyerLib.getInstance().trackEvent(context, "af_ad_view", afbValue);
                break;
            case RE_ENGAGE:
                AppsFlyerLib.getInstance().trackEvent(context, "af_re_engage", afbValue);
                break;
            default:
                break;
        }
    }

    /**
     * 用户 ID 根据 AppsFlyerLib 生成的唯一 ID
     **/
    public String getAppsFlyerUID(Context context) {
        // Reads the ID that AppsFlyer generated for this install, looked up through the given
        // context.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * 设置自定义用户 ID
     **/
    public void setCustomerUserId(String id) {
        // Passes the ID straight to AppsFlyer; this class keeps no copy, so later calls here
        // cannot read it back.
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }

    /**
     * 设置用户邮箱
     **/
    public void setUserEmails(String... emails) {
        // The varargs array goes to AppsFlyer as is, so zero, one or several addresses can be
        // given in one call.
        AppsFlyerLib.getInstance().setUserEmails(emails);
    }

    /**
     * 追踪数据
     **/
    public void getConversionData(Activity activity, XianyuConversionListener xianyuConversionListener) {
        // Registers another forwarding listener without sending deep-link data first, which is the
        // only difference from deepLink.
        AppsFlyerLib.getInstance().registerConversionListener(activity, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                xianyuConversionListener.onInstallConversionDataLoaded(map);
            }

            @Override
            public void onInstallConversionFailure(String s) {
                xianyuConversionListener.onInstallConversionFailure(s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                xianyuConversionListener.onAppOpenAttribution(map);
            }

            @Override
            public void onAttributionFailure(String s) {
                xianyuConversionListener.onAttributionFailure(s);
            }
        });
    }


    public void setFbEventDebug(boolean have) {
        // The flag toggles Facebook SDK debug mode, while APP_EVENTS logging behaviour is added
        // whatever the flag is, so passing false does not remove it.
        FacebookSdk.setIsDebugEnabled(have);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

    }

    public void logCustomEvent(String key) {
        // Logs a named event with no parameters and no value through the shared logger.
        logger.logEvent(key);
    }

    public void logAchievedLevelEvent(String level) {
        Bundle bundle = new Bundle();
        // The level is sent as a string parameter, so a numeric level must be converted by the
        // caller, e.g. "5".
        bundle.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, bundle);
    }

    public void logAddedPaymentInfoEvent(boolean success) {
        Bundle bundle = new Bundle();
        // Facebook success parameters are sent as ints: true becomes 1, false becomes 0.
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, bundle);
    }

    public void logAddedToCartEvent(String content, String contentId, String contentType, String currency, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // valueToSum becomes the event's numeric value, separate from the Bundle. Currency goes
        // into the Bundle only as a string code and is not checked here.
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, valueToSum, bundle);
    }

    public void logAddedToWishlistEvent(String content, String contentId, String contentType, String currency, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // Same parameters and value handling as the cart event; only the standard event name
        // differs.
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, valueToSum, bundle);

    }

    public void logCompletedRegistrationEvent(Context context, String registrationMethod) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
        // Only the registration method string is attached; the event carries no value.
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);
    }

    public void logCompletedTutorialEvent(String content, String contentId, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        // Content fields plus success as 1 or 0; no value or currency is sent for a tutorial.
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, bundle);
    }

    public void logInitiatedCheckoutEvent(Context context, String content, String contentId, String contentType, int numItems, boolean paymentInfoAvailable, String currency, double totalPrice) {
        // Builds its own logger from the given context instead of using the shared one, so this
        // method works even before initEventSDK. paymentInfoAvailable is sent as 1 or 0, and
        // totalPrice is the event value.
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        bundle.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
        bundle.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, paymentInfoAvailable ? 1 : 0);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, totalPrice, bundle);
    }

    public void logPurchase(int numItems, String contentType, String contentId, String currencyType, double totalPrice) {
        Bundle parameters = new Bundle();
        // Currency travels twice: as a string parameter in the Bundle and as the Currency object
        // passed to logPurchase.
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyType);
        // BigDecimal(double) keeps the double's exact binary value, e.g. 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625. Currency.getInstance then
        // throws IllegalArgumentException for a code that is not a valid ISO 4217 currency, before
        // anything is logged.
        BigDecimal bigDecimal = new BigDecimal(totalPrice);
        Currency currency = Currency.getInstance(currencyType);
        logger.logPurchase(bigDecimal, currency, parameters);
    }

    public void logRatedEvent(String contentType, String content, String contentId, int maxRatingValue, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, maxRatingValue);
        // valueToSum is the event value, and maxRatingValue is sent as an int parameter alongside
        // the content fields.
        logger.logEvent(AppEventsConstants.EVENT_NAME_RATED, valueToSum, bundle);

    }

    public void logSearchedEvent(String contentType, String content, String contentId, String searchString, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, searchString);
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
        // The search text and success (as 1 or 0) go in the Bundle; this event carries no numeric
        // value.
        logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, bundle);

    }

    public void logSpentCreditsEvent(String content, String contentId, String contentType, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        // No currency parameter is attached here, unlike the cart and content-view events; only
        // the content fields and the value are sent.
        logger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, valueToSum, bundle);


    }

    public void logUnlockedAchievementEvent(String description) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
        // The description string is the only parameter of this event.
        logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, bundle);

    }

    public void logViewedContentEvent(String contentType, String content, String contentId, String currency, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // Content fields and currency go in the Bundle, and valueToSum is the event value, as in
        // the cart event.
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, valueToSum, bundle);


    }

    public void logSubscribeEvent(String orderId, String currency, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // The order ID and currency go in the Bundle, and the amount is passed as the event value.
        logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, valueToSum, bundle);


    }

    public void logStartTrialEvent(String orderId, String currency, double valueToSum) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // Same shape as the subscribe event, logged under the start-trial event name.
        logger.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, valueToSum, bundle);

    }

    public void logContactEvent() {
        // Standard events without parameters log only the constant name through the shared logger.
        logger.logEvent(AppEventsConstants.EVENT_NAME_CONTACT);
    }

    public void logFindLocationEvent() {
        logger.logEvent(AppEventsConstants.EVENT_NAME_FIND_LOCATION);
    }

    public void logAdClickEvent(String adType) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_AD_TYPE, adType);
        // adType is the only parameter; clicks and impressions are told apart by their separate
        // standard event names.
        logger.logEvent(AppEventsConstants.EVENT_NAME_AD_CLICK, bundle);

    }

    public void logScheduleEvent() {
        logger.logEvent(AppEventsConstants.EVENT_NAME_SCHEDULE);
    }

    public void logAdImpressionEvent(String adType) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_AD_TYPE, adType);
        logger.logEvent(AppEventsConstants.EVENT_NAME_AD_IMPRESSION, bundle);
    }

    public void logCustomizeProductEvent() {
        // Like the contact and schedule events, this logs a bare standard event name with no
        // Bundle.
        logger.logEvent(AppEventsConstants.EVENT_NAME_CUSTOMIZE_PRODUCT);
    }


}

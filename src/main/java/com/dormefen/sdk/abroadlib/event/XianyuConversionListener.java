/*
 * Four callbacks in two pairs: install conversion data or its error text, and app-open attribution
 * data or its error text.
 */
package com.dormefen.sdk.abroadlib.event;

import java.util.Map;

/**
 * AppsFlyer conversion callbacks, forwarded unchanged by XianyuEventSDK.
 */
public interface XianyuConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> map);

    void onInstallConversionFailure(String error);

    void onAppOpenAttribution(Map<String, String> map);

    void onAttributionFailure(String error);
}

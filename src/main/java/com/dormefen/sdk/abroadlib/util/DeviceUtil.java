/*
 * Static helpers with no fields that read device and app facts: the manifest channel id, a device
 * identifier, a local IPv4 address, screen size, a locale tag and two emulator checks.
 * getChannelID and getIP log their failures and return an empty string instead of throwing. Only
 * getHardDeviceID writes anything, through SDCardPersistance.
 */
package com.dormefen.sdk.abroadlib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.dormefen.sdk.abroadlib.Common;
import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.repository.local.SDCardPersistance;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {

    /**
     * The application's manifest meta-data "channelID" as text, "" when absent.
     */
    public static String getChannelID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Android parses numeric meta-data into an Integer, so String.valueOf turns
            // android:value="1001" into "1001". A missing Bundle and a missing key both fall
            // through to the empty result.
            if (metaData != null && metaData.get(Common.CommonKey.LOGIN_CHANNEL_ID) != null) {
                return String.valueOf(metaData.get(Common.CommonKey.LOGIN_CHANNEL_ID));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("DeviceUtil getChannelID " + e);
        }
        return "";
    }

    /**
     * Database mode (isNeedGoogleAd): a random UUID kept on external storage by SDCardPersistance,
     * created on first use. Otherwise the ANDROID_ID.
     */
    public static String getHardDeviceID(Context context) {
        // The static BaseApplication.isNeedGoogleAd flag picks the source, so one device reports
        // different ids under the two settings.
        if (BaseApplication.isNeedGoogleAd) {
            SDCardPersistance persistance = SDCardPersistance.getInstance();
            if (persistance.isExist()) {
                return persistance.getDeviceId();
            }
            // This is reached only when nothing is stored yet. The new UUID is saved before it is
            // returned, so later calls read it back.
            String uuid = UUID.randomUUID().toString();
            persistance.saveDeviceId(uuid);
            return uuid;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * First non-loopback IPv4 address of the network interfaces, "" when none.
     */
    public static String getIP(Context context) {
        try {
            // Interfaces and their addresses are scanned in enumeration order, and the first
            // non-loopback IPv4 hit wins. IPv6 addresses are skipped, and any exception while
            // enumerating gives an empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("DeviceUtil getIP " + e);
        }
        return "";
    }

    /**
     * Returns pixels from the current display metrics, which follow orientation, so width and
     * height swap on rotation.
     */
    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The configuration locale as language-country, e.g. "zh-CN", "en-US".
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A locale without a country yields a trailing dash, e.g. "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * True when /proc/cpuinfo names an Intel or AMD cpu, as on an x86 emulator.
     */
    public static boolean checkIsNotRealPhone() {
        // The text is lowercased first so that Intel or AMD in any case matches; a line such as
        // model name : Intel(R) Atom gives true.
        String cpuInfo = FileUtil.readFile("/proc/cpuinfo").toLowerCase();
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    /**
     * True when the Build fields look like an emulator.
     */
    public static boolean isFeatures() {
        // A single match is enough. Only FINGERPRINT is lowercased, for the vbox check, and the
        // other checks are case-sensitive. The generic brand rule also needs DEVICE to start with
        // generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}

/*
 * Four typed shortcuts funnel into one getIdentifier call, which resolves a resource name against
 * the package of the given context.
 */
package com.dormefen.sdk.abroadlib.util;

import android.content.Context;

/**
 * Looks up resource ids by name in the host application's package.
 */
public class ResourceUtil {

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getRawId(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Android returns 0 when no resource of that name and type exists, so callers get 0 rather
        // than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

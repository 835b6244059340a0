/*
 * Robolectric test of DiskCache, which keeps Cache.Entry objects as files under keys and returns
 * every entry whose key shares the prefix of the key asked for. It checks the encoding of
 * Entry.buildUrl, that a second DiskCache sees the first one's files, and the remove and clear
 * paths.
 */
package com.dormefen.sdk.abroadlib.event.cache;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Test
    public void entriesLiveAsFilesAndComeBackByKeyPrefix() {
        Context context = RuntimeEnvironment.getApplication();
        Cache.Entry entry = new Cache.Entry();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "x y");
        params.put("b", "1");
        entry.setGetParams(params);
        // buildUrl joins the GET params in map order as name=value pairs with &, writing a space
        // as +.
        assertEquals("a=x+y&b=1", entry.buildUrl());

        new DiskCache(context).put("pay_1712345678901", entry);
        Cache.Entry other = new Cache.Entry();
        other.setGetParams(new LinkedHashMap<String, String>());
        assertEquals("", other.buildUrl());
        // A second instance finds the first one's file; an existing key is not overwritten.
        DiskCache cache = new DiskCache(context);
        cache.put("pay_1712345678901", other);
        cache.put("pay_1712345678902", entry);
        cache.put("log_1712345678903", entry);

        // Any pay_ key returns the two pay_ entries and leaves out log_. The entry under 901 is
        // still the first one stored, not other.
        Map<String, Cache.Entry> pays = cache.get("pay_1712345678999");
        assertEquals(new HashSet<>(Arrays.asList("pay_1712345678901", "pay_1712345678902")), pays.keySet());
        assertEquals("a=x+y&b=1", pays.get("pay_1712345678901").buildUrl());
        // A key of ten characters or fewer gives no prefix.
        assertNull(cache.get("1712345678"));

        cache.remove("pay_1712345678901");
        assertEquals(new HashSet<>(Arrays.asList("pay_1712345678902")), cache.get("pay_1712345678999").keySet());
        cache.clear();
        // After clear a lookup gives null, not an empty map.
        assertNull(cache.get("pay_1712345678999"));
    }
}

/*
 * Cache declares a keyed store of request entries, where get returns a map of entries rather than
 * a single one. Entry holds what one request needs: client key and secret, a URL, a map of GET
 * parameters and a list of POST parameter maps. buildUrl turns the GET map into a URL-encoded
 * query string, one pair at a time.
 */
package com.dormefen.sdk.abroadlib.event.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * xianyu event cache
 */

public interface Cache {
    void put(String key, Entry entry);
    Map<String, Entry> get(String key);
    void remove(String key);
    void clear();

    class Entry {
        private String mClientKey;
        private String mClientSecret;
        private String mUrl;
        private Map<String, String> mGetParams;
        private List<Map<String, String>> mPostParams;

        public Entry() {
            // The list starts out empty and non-null, so setPostParams can append to it and
            // getPostParams never returns null on a fresh Entry.
            mPostParams = new LinkedList<>();
        }

        public String getClientKey() {
            return mClientKey;
        }

        public void setClientKey(String clientKey) {
            mClientKey = clientKey;
        }

        public String getClientSecret() {
            return mClientSecret;
        }

        public void setClientSecret(String clientSecret) {
            mClientSecret = clientSecret;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public Map<String, String> getGetParams() {
            return mGetParams;
        }

        public void setGetParams(Map<String, String> getParams) {
            mGetParams = getParams;
        }

        private String encodeGetBody(String item) {
            try {
                // URLEncoder uses form encoding, so "&" becomes "%26" and cannot split a pair. If
                // encoding fails, the raw item is returned unchanged.
                item = URLEncoder.encode(item, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // not happen, ignore
            }
            return item;
        }

        public List<Map<String, String>> getPostParams() {
            return mPostParams;
        }

        public void setPostParams(List<Map<String, String>> postParams) {
            // This appends instead of replacing, so two calls with lists [m1] and [m2] leave [m1,
            // m2].
            mPostParams.addAll(postParams);
        }


        /**
         * Builds only the query string from the GET params, in the map's iteration order, without
         * mUrl. Example: {a="x y", b="1"} gives "a=x+y&b=1"; no params give "".
         */
        public String buildUrl() {
            Map<String, String> params;
            StringBuilder url = null;
            String key;
            String value;
            // setGetParams must have been called first, because a null map fails at keySet() on
            // the next line.
            params = getGetParams();
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                value = params.get(key);
                // A null builder marks the first pair, so "&" goes only before the second and
                // later pairs.
                if (url == null) {
                    url = new StringBuilder();
                    url.append(encodeGetBody(key));
                    url.append('=');
                    url.append(encodeGetBody(value));
                } else {
                    url.append("&").append(encodeGetBody(key));
                    url.append('=');
                    url.append(encodeGetBody(value));
                }
            }
            return url == null ? "" : url.toString();
        }
    }
}

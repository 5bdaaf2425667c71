/*
 * Extends the JDK CookieManager with a store that mirrors every cookie into a SharedPreferences
 * file as JSON. On creation, the store loads that file into the JDK's in-memory store and drops
 * expired entries. After that, add, remove and removeAll change both copies, while lookups read
 * memory only. get also matches ws and wss URIs as http and https.
 */
package com.synorio.headquarters.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie manager whose cookies are kept in SharedPreferences, so the session survives a restart
 * and every instance sees the cookies stored by the others.
 */
public class PersistentCookieManager extends CookieManager {

    public PersistentCookieManager(Context context) {
        // A null policy makes CookieManager use its default, ACCEPT_ORIGINAL_SERVER.
        super(new PreferencesCookieStore(context), null);
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // CookieManager.get throws IllegalArgumentException on a null header map, so an empty map
        // is passed in its place.
        if (requestHeaders == null)
            requestHeaders = new HashMap<String, List<String>>();
        // A websocket handshake is an http request: ws/wss are asked for as http/https, so
        // http-only cookies go with it too.
        String scheme = uri.getScheme();
        if ("ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme))
            uri = URI.create("http" + uri.toString().substring(2));
        return super.get(uri, requestHeaders);
    }

    /**
     * JSON form of one cookie. expiry is an absolute time in unix seconds, or -1 for a cookie with
     * no max-age.
     */
    private static class StoredCookie {
        String uri;
        String name;
        String value;
        String domain;
        String path;
        long expiry;
        boolean secure;
        boolean httpOnly;
        int version;
    }

    /**
     * The JDK's in-memory store does the matching; every change is written through to the
     * preferences, which are read back when a store is created.
     */
    private static class PreferencesCookieStore implements CookieStore {
        private static final String COOKIE_PREFS = "CookiePrefsFile";

        private final CookieStore memory = new CookieManager().getCookieStore();
        private final SharedPreferences prefs;
        private final Gson gson = new Gson();

        PreferencesCookieStore(Context context) {
            prefs = context.getSharedPreferences(COOKIE_PREFS, 0);
            long now = System.currentTimeMillis() / 1000;
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // add writes every value in this file as a JSON string, hence the cast.
                StoredCookie s = gson.fromJson((String) entry.getValue(), StoredCookie.class);
                // Entries whose time has come are deleted from the file instead of loaded. Entries
                // with -1 are always loaded, so cookies without a max-age outlive a restart.
                if (s.expiry >= 0 && s.expiry <= now) {
                    prefs.edit().remove(entry.getKey()).apply();
                    continue;
                }
                HttpCookie cookie = new HttpCookie(s.name, s.value);
                cookie.setDomain(s.domain);
                cookie.setPath(s.path);
                // Max-age is rebuilt as the seconds left: a stored expiry of 1000100 read at
                // 1000000 gives 100.
                cookie.setMaxAge(s.expiry < 0 ? -1 : s.expiry - now);
                cookie.setSecure(s.secure);
                cookie.setHttpOnly(s.httpOnly);
                cookie.setVersion(s.version);
                memory.add(s.uri == null ? null : URI.create(s.uri), cookie);
            }
        }

        /**
         * One preference key per domain, path and name, such as host|/|sid. A cookie set again
         * under the same three overwrites its entry, and a null domain becomes the text null.
         */
        private static String key(HttpCookie cookie) {
            return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
        }

        @Override
        public void add(URI uri, HttpCookie cookie) {
            // Memory changes first in every case, so lookups see the new cookie even though the
            // file write below is asynchronous.
            memory.add(uri, cookie);
            // A max-age of 0 deletes the cookie.
            if (cookie.getMaxAge() == 0) {
                prefs.edit().remove(key(cookie)).apply();
                return;
            }
            StoredCookie s = new StoredCookie();
            s.uri = uri == null ? null : uri.toString();
            s.name = cookie.getName();
            s.value = cookie.getValue();
            s.domain = cookie.getDomain();
            s.path = cookie.getPath();
            // A max-age of 3600 added at 1000000 is stored as 1003600; a negative max-age is
            // stored as -1.
            s.expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() / 1000 + cookie.getMaxAge();
            s.secure = cookie.getSecure();
            s.httpOnly = cookie.isHttpOnly();
            s.version = cookie.getVersion();
            // apply returns at once and writes the file in the background.
            prefs.edit().putString(key(cookie), gson.toJson(s)).apply();
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return memory.get(uri);
        }

        @Override
        public List<HttpCookie> getCookies() {
            return memory.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return memory.getURIs();
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            // The file entry goes first; the return value only reports whether memory held the
            // cookie.
            prefs.edit().remove(key(cookie)).apply();
            return memory.remove(uri, cookie);
        }

        @Override
        public boolean removeAll() {
            // clear empties the whole preferences file, not just matching cookies.
            prefs.edit().clear().apply();
            return memory.removeAll();
        }
    }
}

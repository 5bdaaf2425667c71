/*
 * Keeps the signed-in WoT account in a private SharedPreferences file behind a process-wide
 * singleton. getInstance stores the application context, so the instance never holds an activity.
 * Each setter commits synchronously, so a getter called right after it sees the new value.
 */
package com.synorio.headquarters.social.wot.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in WoT account: access token, account id and the token's expiry (unix seconds).
 */
public class WotStorage {
    private SharedPreferences prefs;
    private final static String WOT_PREFS = "WotPrefsFile";

    private static WotStorage instance;

    private WotStorage(Context context) {
        prefs = context.getSharedPreferences(WOT_PREFS, 0);
    }

    public static WotStorage getInstance(Context context) {
        if (instance == null) {
            instance = new WotStorage(context.getApplicationContext());
        }
        return instance;
    }

    public String get_wot_access_token() {
        // null until a token is stored; isExpired treats that as expired.
        return prefs.getString("access_token", null);
    }

    public void set_wot_access_token(String token) {
        prefs.edit().putString("access_token", token).commit();
    }

    public long get_account_id() {
        return prefs.getLong("account_id", 0);
    }

    public void set_account_id(long accountId) {
        prefs.edit().putLong("account_id", accountId).commit();
    }

    public long get_expires_at() {
        // 0 when nothing is stored; that time has always passed, so an unset expiry also reads as
        // expired.
        return prefs.getLong("expires_at", 0);
    }

    public void set_expires_at(long expiresAt) {
        prefs.edit().putLong("expires_at", expiresAt).commit();
    }
}

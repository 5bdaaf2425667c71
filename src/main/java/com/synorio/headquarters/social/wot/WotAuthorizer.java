/*
 * Signs the user in to WoT inside a WebView shown in a dialog, and keeps the result. login loads
 * the sign-in page with the app id and the redirect target. When the page navigates to that
 * target, the WebViewClient hands the URL to onRedirect. onRedirect closes the dialog, copies the
 * token, account id and expiry from the query into WotStorage, then notifies the listener.
 * isExpired and prolongate work on that stored token later.
 */
package com.synorio.headquarters.social.wot;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.social.wot.data.WotStorage;
import com.synorio.headquarters.social.wot.models.WotAuthResponseVO;

/**
 * WoT sign-in: the sign-in page in a dialog, its redirect caught, the token kept in WotStorage.
 */
public class WotAuthorizer {

    private static final String WOT_APP_ID = "YOUR_WOT_APPLICATION_ID";
    private static final String LOGIN_URL = "https://api.worldoftanks.ru/wot/auth/login/";
    private static final String REDIRECT_URI = "https://api.worldoftanks.ru/wot/blank/";

    private final Activity activity;
    /**
     * Optional; onRedirect checks for null before calling it.
     */
    private WotAuthListener listener;
    /**
     * Set by login and read by onRedirect, so a redirect can only be handled after login has run.
     */
    private Dialog dialog;

    public WotAuthorizer(Activity activity) {
        this.activity = activity;
    }

    public void setOnAuthListener(WotAuthListener listener) {
        this.listener = listener;
    }

    public void login() {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other page of the sign-in flow
                // itself.
                if (!url.startsWith(REDIRECT_URI))
                    return false;
                onRedirect(Uri.parse(url));
                // Returning true keeps the WebView from loading the redirect page; only its query
                // is needed.
                return true;
            }
        });

        dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.show();

        // appendQueryParameter encodes each value, so the redirect URI's slashes and colon reach
        // the server escaped.
        webView.loadUrl(Uri.parse(LOGIN_URL).buildUpon()
                .appendQueryParameter("application_id", WOT_APP_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build().toString());
    }

    private void onRedirect(Uri uri) {
        dialog.dismiss();
        // A missing status gives null, which fails this equals and takes the message branch.
        if ("ok".equals(uri.getQueryParameter("status"))) {
            String token = uri.getQueryParameter("access_token");
            WotStorage storage = WotStorage.getInstance(activity);
            storage.set_wot_access_token(token);
            storage.set_account_id(Long.parseLong(uri.getQueryParameter("account_id")));
            storage.set_expires_at(Long.parseLong(uri.getQueryParameter("expires_at")));
            if (listener != null)
                listener.onAccessToken(token);
        } else {
            Toast.makeText(activity, "" + uri.getQueryParameter("message"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True with no token, or once its expiry (unix seconds) has passed.
     */
    public boolean isExpired() {
        WotStorage storage = WotStorage.getInstance(activity);
        // Example: expires_at 1000 checked at 1000500 ms gives 1000 s, and 1000 <= 1000, so the
        // token counts as expired.
        return TextUtils.isEmpty(storage.get_wot_access_token())
                || storage.get_expires_at() <= System.currentTimeMillis() / 1000;
    }

    /**
     * Extends the stored token. Blocks on the network; a failed request throws RetrofitError.
     */
    public void prolongate() {
        WotStorage storage = WotStorage.getInstance(activity);
        // This is a synchronous Retrofit call, and Android refuses network I/O on the main thread,
        // so callers must run it on another thread.
        WotAuthResponseVO response = UApplication.wotClient.prolongate(WOT_APP_ID, storage.get_wot_access_token());
        // With no data in the reply, the stored token and expiry are left as they were.
        if (response.data != null) {
            storage.set_wot_access_token(response.data.access_token);
            storage.set_expires_at(response.data.expires_at);
        }
    }
}

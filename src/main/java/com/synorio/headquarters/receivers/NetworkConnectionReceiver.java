/*
 * Ties the push service's lifetime to network state: on a Wi-Fi supplicant connection change or a
 * connectivity change, it starts PushService_ when UApplication reports a connection and stops it
 * otherwise.
 */
package com.synorio.headquarters.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.services.PushService_;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    private String CONNECTION_CHANGE = "android.net.wifi.supplicant.CONNECTION_CHANGE";
    private String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(CONNECTION_CHANGE) || intent.getAction().equals(CONNECTIVITY_CHANGE)) {
            if (UApplication.isConnectionAvailable()) {
                // Starting a service that is already running only delivers another onStartCommand,
                // which runs its socket setup again.
                context.startService(new Intent(context, PushService_.class));
            } else {
                context.stopService(new Intent(context, PushService_.class));
            }
        }
    }

}

package com.obtetec.recognizer.Helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. Written in Java so that Kotlin reads isInternetConnected
 * both as a property and as a call.
 */
public class InternetManager {
    private final ConnectivityManager connectivityManager;

    public InternetManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public boolean isInternetConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

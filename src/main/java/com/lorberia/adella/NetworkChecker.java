package com.lorberia.adella;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read through the application context.
 */
final class NetworkChecker {
    /** The application context. AudioCacheService.onCreate sets it; AudioCacheMap reads it too. */
    static Context context;

    private NetworkChecker() {
    }

    /** Whether the device has a connected network. */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Answers whether the active network is connected by asking ConnectivityManager through the shared
 * static context; a null at any step, whether context, service or active network, makes the answer
 * false.
 */
package com.fennedex.rayyanstudio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection now. The context is handed in by the
 * components that ask, before they ask; without one the answer is false.
 */
final class NetworkChecker {
    static Context context;

    static boolean isAvailable() {
        ConnectivityManager manager = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

/*
 * Asks the system connectivity service, through the current application, whether an active network
 * exists and is connected.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both leave info null, which reads as not
        // connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

package com.SelneTor.zongi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {
    /** The application context, handed on once by ZongiApplication. */
    static Context context;

    private ConnectivityChecker() {
    }

    /**
     * The context must be set before the first call, or this throws NullPointerException.
     */
    static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Only an active network that is connected counts. No active network gives false.
        return network != null && network.isConnected();
    }
}

/*
 * Reports whether the active network uses a Wi-Fi, cellular or Ethernet transport, registers a
 * receiver for connectivity-change broadcasts and sends an app broadcast carrying the current
 * status. broadcastConnectionStatus relies on isInternetAvailable, and the static networkReceiver
 * field holds the last receiver registered.
 */
package com.lanleria.core.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.lanleria.core.constants.BroadcastExtras;
import com.lanleria.core.receivers.NetworkConnectionStatusReceiver;

public class NetworkHelper {
    /**
     * Same string as ConnectivityManager.CONNECTIVITY_ACTION.
     */
    public static String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Overwritten by each registerNetworkReceiver call.
     */
    public static NetworkConnectionStatusReceiver networkReceiver;

    public static boolean isInternetAvailable(Context ctx) {
        // Get the system's network connectivity status
        ConnectivityManager connectivity = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        // getActiveNetwork returns null when there is no default network, which leaves connected
        // false.
        Network net = connectivity.getActiveNetwork();

        if (net != null) {
            NetworkCapabilities actNw = connectivity.getNetworkCapabilities(net);
            // Only these three transports count, so a network reporting none of them, such as
            // Bluetooth only, is treated as offline; the check does not test whether the network
            // has validated internet access.
            if ((actNw != null) && (
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {

                connected = true;
            }
        }

        if (connected) {
            Log.d("NetworkHelper", "Internet connection available");
        } else {
            Log.d("NetworkHelper", "Internet connection not available");
        }

        return connected;
    }

    public static void registerNetworkReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter(connectivityAction);
        networkReceiver = new NetworkConnectionStatusReceiver();
        ctx.registerReceiver(networkReceiver, filter);
    }

    public static void broadcastConnectionStatus(Context ctx) {
        // The else branch calls isInternetAvailable a second time, so an offline device logs the
        // "not available" message twice.
        Boolean isConnected = null;

        if (isInternetAvailable(ctx)) {
            isConnected = true;
        } else if (!isInternetAvailable(ctx)) {
            isConnected = false;
        }

        Intent intent = new Intent();
        // Receivers must filter on this exact action string to get the status.
        intent.setAction("example.net.conn.action.UPDATE_ACTIONBAR_LABEL");
        // The boolean is read back under the BroadcastExtras.IS_CONNECTED key.
        intent.putExtra(BroadcastExtras.IS_CONNECTED, isConnected);
        ctx.sendBroadcast(intent);
    }
}

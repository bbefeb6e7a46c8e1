package com.lanleria.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanleria.core.helpers.NetworkHelper;

/**
 * Listens for network state changes and passes them on to {@link NetworkHelper}
 */
public class NetworkConnectionStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read; only the context is handed on.
        NetworkHelper.broadcastConnectionStatus(context);
    }
}

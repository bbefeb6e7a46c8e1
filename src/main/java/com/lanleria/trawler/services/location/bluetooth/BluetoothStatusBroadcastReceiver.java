/*
 * Tells the activity about a Bluetooth link loss, but only while the app's configured connection
 * type is Bluetooth.
 */
package com.lanleria.trawler.services.location.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.trawler.activities.TrawlerActivity;

public class BluetoothStatusBroadcastReceiver extends BroadcastReceiver {
    TrawlerActivity activity;

    public BluetoothStatusBroadcastReceiver(TrawlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppConfig config = AppConfigProvider.getInstance();
        if (config.getConnectionType() != ConnectionType.BLUETOOTH) {
            return;
        }

        String intentAction = intent.getAction();
        // The disconnect action fires for any remote device, not only the GPS, so the activity is
        // told about every such link drop.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
            activity.onDisconnected();
        }
    }
}

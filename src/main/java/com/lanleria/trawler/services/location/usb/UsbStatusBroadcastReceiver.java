package com.lanleria.trawler.services.location.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.trawler.activities.TrawlerActivity;

/**
 * Notifies the activity when a USB device is attached while the USB connection type is selected.
 */
public class UsbStatusBroadcastReceiver extends BroadcastReceiver {
	TrawlerActivity activity;

	public UsbStatusBroadcastReceiver(TrawlerActivity ta) {
		this.activity = ta;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are ignored for any connection type other than USB, before the action
		// is checked.
		if(AppConfigProvider.getInstance().getConnectionType() != ConnectionType.USB) return;
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
			// The device list is refreshed before the connect attempt.
			activity.refreshUsbDevices();
			activity.connectUsbGps();
		}
	}
}

/*
 * Handles the "USB_PERMISSION" reply requested by UsbGpsConnection.requestPermission and tells the
 * listener whether access to the device was granted.
 */
package com.lanleria.trawler.services.location.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.lanleria.trawler.listeners.UsbListener;

public class UsbPermissionBroadcastReceiver extends BroadcastReceiver {
	private final UsbListener permissionListener;
	public UsbPermissionBroadcastReceiver(UsbListener listener) {
		this.permissionListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("USB_PERMISSION".equals(action)) {
			synchronized (this) {
				UsbDevice acc;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					acc = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
				} else {
					acc = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				}
				// The grant flag defaults to false, so a reply without it counts as a denial and
				// calls onUsbNone; a grant passes the device from EXTRA_DEVICE.
				if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					permissionListener.onUsbAttached(acc);
				} else {
					permissionListener.onUsbNone();
				}
			}
		}
	}
}

/*
 * Callbacks for a USB device being attached, or none being present.
 */
package com.lanleria.trawler.listeners;

import android.hardware.usb.UsbDevice;

public interface UsbListener {
    public void onUsbAttached(UsbDevice device);
    public void onUsbNone();
}

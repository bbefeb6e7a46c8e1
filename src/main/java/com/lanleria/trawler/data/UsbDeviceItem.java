/*
 * Wraps a USB device as a selectable item whose code is the device id as a string and whose name
 * is the usb_device string formatted with that id.
 */
package com.lanleria.trawler.data;

import android.content.res.Resources;
import android.hardware.usb.UsbDevice;

import com.lanleria.trawler.R;

public class UsbDeviceItem extends SelectableItem {
    private UsbDevice usbDevice;

    /**
     * Only the other constructor sets usbDevice; after this one, getUsbDevice returns null.
     */
    public UsbDeviceItem(String displayName, String code) {
        super(displayName, code);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbDeviceItem(Resources resources, UsbDevice usbDevice) {
        super(resources.getString(R.string.usb_device, usbDevice.getDeviceId()),
                String.valueOf(usbDevice.getDeviceId()));
        this.usbDevice = usbDevice;
    }

    @Override
    public int getIconRes() {
        return R.drawable.usb_icon;
    }

    @Override
    public int getPriority() {
        return 40;
    }
}

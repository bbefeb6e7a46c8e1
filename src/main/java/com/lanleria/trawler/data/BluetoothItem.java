/*
 * Wraps an Android BluetoothDevice as a selectable item, using the device name as display name and
 * its hardware address as id, with a Bluetooth icon and priority 30.
 */
package com.lanleria.trawler.data;

import android.bluetooth.BluetoothDevice;

import com.lanleria.trawler.R;

public class BluetoothItem extends SelectableItem {

    private BluetoothDevice device;


    public BluetoothItem(BluetoothDevice device) {
        super(device.getName(), device.getAddress());
        this.device = device;
    }


    public BluetoothDevice getDevice() {
        return device;
    }

    public int getIconRes() {
        return R.drawable.ic_bluetooth_white;
    }

    public int getPriority() {
        return 30;
    }
}

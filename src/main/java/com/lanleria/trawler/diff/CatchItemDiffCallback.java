/*
 * Tells DiffUtil whether two SelectableItem rows are the same row, and whether that row needs to
 * be redrawn. Two rows are the same row when their ids match. Content equality first requires the
 * same runtime class, then compares the shared fields. After that it adds checks specific to GPS
 * title, Bluetooth and USB items. Results are gathered with &=, which does not short-circuit, so
 * every comparison is evaluated.
 */
package com.lanleria.trawler.diff;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import com.lanleria.trawler.data.BluetoothItem;
import com.lanleria.trawler.data.GpsTitleItem;
import com.lanleria.trawler.data.SelectableItem;
import com.lanleria.trawler.data.UsbDeviceItem;

public class CatchItemDiffCallback extends DiffUtil.ItemCallback<SelectableItem> {

    @Override
    public boolean areContentsTheSame(SelectableItem oldItem, SelectableItem newItem) {
        // This class check has to come first. The casts in the instanceof blocks below assume both
        // items have the old item's type, so comparing a Bluetooth item with a USB item returns
        // false here instead of throwing ClassCastException.
        if (!oldItem.getClass().equals(newItem.getClass())) {
            return false;
        }

        boolean contentsAreSame = true;

        contentsAreSame &= oldItem.getName().equals(newItem.getName());
        contentsAreSame &= oldItem.isSelected() == newItem.isSelected();
        contentsAreSame &= oldItem.getPriority() == newItem.getPriority();
        contentsAreSame &= oldItem.getId().equals(newItem.getId());
        contentsAreSame &= oldItem.isFlagged() == newItem.isFlagged();

        if (oldItem instanceof GpsTitleItem) {
            GpsTitleItem oldItemTitle = (GpsTitleItem)oldItem;
            GpsTitleItem newItemTitle = (GpsTitleItem)newItem;
            contentsAreSame &= oldItemTitle.getPriority() == newItemTitle.getPriority();
        }

        if (oldItem instanceof BluetoothItem) {
            BluetoothItem oldItemTitle = (BluetoothItem)oldItem;
            BluetoothItem newItemTitle = (BluetoothItem)newItem;

            BluetoothDevice oldDevice = oldItemTitle.getDevice();
            BluetoothDevice newDevice = newItemTitle.getDevice();

            // Objects.equals accepts a null device name on either side. The address, by contrast,
            // is compared by calling equals on the old device's address.
            contentsAreSame &= Objects.equals(oldDevice.getName(), newDevice.getName());
            contentsAreSame &= oldDevice.getAddress().equals(newDevice.getAddress());
        }

        if (oldItem instanceof UsbDeviceItem) {
            UsbDeviceItem oldItemTitle = (UsbDeviceItem)oldItem;
            UsbDeviceItem newItemTitle = (UsbDeviceItem)newItem;

            UsbDevice oldDevice = oldItemTitle.getUsbDevice();
            UsbDevice newDevice = newItemTitle.getUsbDevice();

            // When either USB device is null, the device fields are skipped and the result depends
            // only on the shared fields.
            if (oldDevice != null && newDevice != null) {
                contentsAreSame &= oldDevice.getDeviceName().equals(newDevice.getDeviceName());
                contentsAreSame &= oldDevice.getDeviceId() == newDevice.getDeviceId();
            }
        }


        return contentsAreSame;
    }


    @Override
    public boolean areItemsTheSame(SelectableItem oldItem, SelectableItem newItem) {
        // DiffUtil calls this before areContentsTheSame. An item whose id changes is therefore
        // treated as one removal plus one insertion, not as a changed row.
        return oldItem.getId().equals(newItem.getId());
    }
}

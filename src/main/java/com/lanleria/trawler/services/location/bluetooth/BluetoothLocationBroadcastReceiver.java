/*
 * Receives local broadcasts carrying a parsed NMEA position and hands each one to the position
 * listener given at construction.
 */
package com.lanleria.trawler.services.location.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.services.location.NmeaParser;

public class BluetoothLocationBroadcastReceiver extends BroadcastReceiver {
    private final PositionListener positionListener;

    public BluetoothLocationBroadcastReceiver(PositionListener listener) {
        positionListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object positionData;
        // From API 33 the typed lookup is used for the extra; older versions use the untyped call.
        // Both read the same key that the service writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            positionData = intent.getParcelableExtra("GPS_DATA_PACKAGE", Parcelable.class);
        } else {
            positionData = intent.getParcelableExtra("GPS_DATA_PACKAGE");
        }

        // A missing extra is null and fails this check, as does any other parcel type, so such
        // broadcasts are ignored.
        if (positionData instanceof NmeaParser.NmeaPosition) {
            NmeaParser.NmeaPosition position = (NmeaParser.NmeaPosition)positionData;
            positionListener.onPosition(position);
        }
    }
}

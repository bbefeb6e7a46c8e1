/*
 * Passes the NmeaPosition carried by a received broadcast, such as the "usbGpsIntent" from
 * UsbLocationService, to the listener given at construction.
 */
package com.lanleria.trawler.services.location.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.services.location.NmeaParser;

public class UsbLocationBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Extracts the NmeaParser.NmeaPosition carried in the "GPS_DATA_PACKAGE" extra of a received Intent
	 * and forwards it to the PositionListener.
	 */
	private final PositionListener positionListener;

	public UsbLocationBroadcastReceiver(PositionListener positionListener) {
		this.positionListener = positionListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Parcelable pars;
		// API 33 and later use the typed getParcelableExtra, older versions the untyped one; a
		// missing extra or any other Parcelable type fails the instanceof check and is ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			pars = intent.getParcelableExtra("GPS_DATA_PACKAGE", Parcelable.class);
		} else {
			 pars = intent.getParcelableExtra("GPS_DATA_PACKAGE");
		}
		if(pars instanceof NmeaParser.NmeaPosition) {
			NmeaParser.NmeaPosition npos = (NmeaParser.NmeaPosition) pars;
			positionListener.onPosition(npos);
		}
	}
}

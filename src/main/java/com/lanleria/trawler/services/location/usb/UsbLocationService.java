/*
 * Streams positions from a USB GPS and rebroadcasts them inside the app. Each start command
 * disposes the previous read, gets the shared UsbGpsConnection with this service as listener,
 * selects the device named by the "GPS_SOURCE_ID" extra and starts reading; each position goes out
 * as a local "usbGpsIntent" broadcast. Stopping or destroying the service disconnects the
 * connection.
 */
package com.lanleria.trawler.services.location.usb;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.listeners.SyncListener;
import com.lanleria.trawler.services.location.BaseLocationService;
import com.lanleria.trawler.services.location.NmeaParser;

public class UsbLocationService extends BaseLocationService implements PositionListener {
	/**
	 * Uses a UsbGpsConnection to read from a USB GPS device and registers itself as its PositionListener.
	 * <p>
	 * Each received location update (as NmeaPosition objects) is broadcast locally as an intent.
	 */
	UsbGpsConnection connection;

	/**
	 * Returns the context as a SyncListener, or null when it does not implement one.
	 */
	public static SyncListener asTrawlerHost(Context context) {
		if (context instanceof SyncListener) {
			return (SyncListener) context;
		}
		return null;
	}

	protected void startConnection(Intent intent) {
		String deviceIdentifier = intent.getStringExtra("GPS_SOURCE_ID");
		connection = UsbGpsConnection.UsbGpsConnectionProvider.getInstance(this, this.getApplicationContext());
		connection.selectDevice(deviceIdentifier);
		io.reactivex.disposables.Disposable disposable = connection.startReading(this.getApplicationContext());
		// Kept in the inherited field so the next onStartCommand can dispose it; it is null when
		// no device was found.
		subscription = disposable;
	}

	@Override
	public void onPosition(NmeaParser.NmeaPosition npos) {
		Intent intent = new Intent("usbGpsIntent");
		intent.putExtra("GPS_DATA_PACKAGE", npos);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		disposeSubscription();
		startConnection(intent);
		return START_NOT_STICKY;
	}

	@Override
	public boolean stopService(Intent name) {
		UsbGpsConnection connection = this.connection;
		if(connection != null) {
			connection.disconnect();
		}
		return super.stopService(name);
	}

	@Override
	public void onDestroy() {
		UsbGpsConnection connection = this.connection;
		if(connection != null) {
			connection.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

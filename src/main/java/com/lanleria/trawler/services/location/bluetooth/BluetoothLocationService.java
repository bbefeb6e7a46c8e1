/*
 * Runs a Bluetooth GPS stream as an Android service. Each start command closes any earlier
 * connection and disposes the earlier subscription. It then looks up the bonded device whose
 * address is in the intent and starts streaming from it through the shared BluetoothGpsSource.
 * Every position received is rebroadcast locally, with the action "bluetoothGpsIntent" and the
 * position under GPS_DATA_PACKAGE, for receivers in the same app.
 */
package com.lanleria.trawler.services.location.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanleria.trawler.listeners.ConnectionListener;
import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.listeners.StatusListener;
import com.lanleria.trawler.services.location.BaseLocationService;
import com.lanleria.trawler.services.location.NmeaParser;

public class BluetoothLocationService extends BaseLocationService implements PositionListener {
    public static final String GPS_DATA_PACKAGE = "GPS_DATA_PACKAGE";
    public static final String GPS_SOURCE_ID = "GPS_SOURCE_ID";

    private BluetoothGpsSource gpsSource;

    private void stopGpsSource() {
        if (gpsSource != null) {
            gpsSource.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created on first use and then kept, so the enable prompt that this flag guards is tried at
     * most once during the service's life.
     */
    private StatusListener cancelFlag;
    private StatusListener getCancelFlag() {
        if (cancelFlag == null) {
            cancelFlag = BluetoothGpsSource.createCancelFlag();
        }

        return cancelFlag;
    }

    public static ConnectionListener asHost(Context context) {
        return context instanceof ConnectionListener ? (ConnectionListener)context : null;
    }

    /**
     * The source is obtained without an activity, so no enable prompt or snackbar appears here.
     * The method returns quietly when there is no adapter or when no bonded device has the given
     * address, leaving no subscription.
     */
    protected void connectFromIntent(Intent intent) {
        String deviceAddress = intent.getStringExtra(GPS_SOURCE_ID);
        BluetoothGpsSource result = BluetoothGpsSource.InstanceFactory.obtain(getCancelFlag());
        gpsSource = result;
        if (result == null) {
            return;
        }

        BluetoothDevice selectedDevice = gpsSource.findDeviceByAddress(deviceAddress);
        if (selectedDevice == null) {
            return;
        }

        // The subscription is kept in the base class, so the next start command can dispose it.
        subscription = gpsSource.startStreaming(selectedDevice, this);
    }

    @Override
    public void onPosition(NmeaParser.NmeaPosition position) {
        Intent intent = new Intent("bluetoothGpsIntent");
        intent.putExtra(GPS_DATA_PACKAGE, position);
        // Sent through the local broadcast manager, so only receivers registered in this app get
        // the position.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (gpsSource != null) {
            stopGpsSource();
        }

        // The old subscription is disposed before connecting again, so no two streams deliver
        // positions at the same time.
        super.disposeSubscription();
        connectFromIntent(intent);

        // Not restarted by the system after it is killed; a new start command with a device
        // address is needed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean stopService(Intent intent) {
        stopGpsSource();
        return super.stopService(intent);
    }
}

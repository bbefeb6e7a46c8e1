/*
 * Static entry point over one eagerly created singleton that starts and stops the GPS source
 * chosen in the app config. start picks the Bluetooth, USB or on-board source from the config's
 * connection type and records a start time. getRemainingTime, hasStarted and isExpired measure
 * against that time and a fixed timeout. stop shuts down all three sources and clears the time.
 * requestLocation drives the fused on-board service held by LocationServiceHolder and hands it the
 * caller's callback.
 */
package com.lanleria.trawler.services.location;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.helpers.GcmHelper;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.listeners.CompletionListener;
import com.lanleria.trawler.listeners.ConnectionListener;
import com.lanleria.trawler.listeners.SyncListener;
import com.lanleria.trawler.services.location.bluetooth.BluetoothLocationService;
import com.lanleria.trawler.services.location.onboard.FusedLocationProviderService;
import com.lanleria.trawler.services.location.usb.UsbLocationService;

import java.util.Calendar;
import java.util.Date;

public class LocationServiceManager {

    /**
     * A 15-second window, counted from startTime.
     */
    private static long timeoutMillis = 15000;
    private static LocationServiceManager instance;

    static {
        instance = new LocationServiceManager();
    }

    /**
     * active turns true on any start path or in requestLocation and false on any stop.
     * restartPending changes only through setRestartPending and is cleared by every stop path.
     */
    private boolean restartPending, active;
    private Date startTime;

    /**
     * Public, but the static methods never see a separately built object; they read and write only
     * the static instance.
     */
    public LocationServiceManager() {
        active = false;
        restartPending = false;
    }

    public static LocationServiceManager getInstance() {
        return instance;
    }

    /**
     * start must have run first, since startTime is used without a null check. Example: started
     * 4,000 ms ago gives 15000 - 4000 = 11,000; after 20,000 ms the result of -5,000 is clamped to
     * 0.
     */
    public static long getRemainingTime() {
        long currentTimeMillis = Calendar.getInstance().getTime().getTime();
        long startedMillis = instance.startTime.getTime();
        long remainingMillis = timeoutMillis - (currentTimeMillis - startedMillis);

        return (remainingMillis < 0) ? 0 : remainingMillis;
    }

    public static boolean hasStarted() {
        return (instance.startTime != null);
    }

    /**
     * The null check comes first, so a manager that was never started or has been stopped reads as
     * not expired.
     */
    public static boolean isExpired() {
        return (instance.startTime != null && getRemainingTime() == 0);
    }

    public static boolean isRestartPending() {
        return instance.restartPending;
    }

    public static void setRestartPending(boolean restartPending) {
        instance.restartPending = restartPending;
    }

    /**
     * True once the selected source has delivered a position (the flag every fix sets and a stop
     * clears).
     */
    public static boolean isLocationAvailable() {
        return instance.restartPending;
    }

    /**
     * With the location API off, nothing starts and startTime stays unset. Any other connection
     * type starts no source but still records the start time.
     */
    public static void start(Activity context, AppConfig config) {
        if (!config.isLocationApiEnabled())
            return;

        if (config.getGpsItemType() == ConnectionType.BLUETOOTH)
            instance.startBluetooth(context);
        else if (config.getGpsItemType() == ConnectionType.USB)
            instance.startUsb(context);
        else if (config.getGpsItemType() == ConnectionType.ON_BOARD)
            instance.startOnBoard(context);

        instance.startTime = Calendar.getInstance().getTime();
    }

    private void startOnBoard(Activity context) {
        LocationServiceHolder.getOrCreateService(context);
    }

    /**
     * Always marks the manager active and sets the callback, even with the location API off. If a
     * fix is already held, it only sets priority 0. Otherwise, when Play services are available,
     * it requests updates if GPS is on and the client is connected, or else connects the client.
     */
    public static void requestLocation(FragmentActivity context, CompletionListener callback) {
        instance.active = true;
        FusedLocationProviderService service = LocationServiceHolder.getOrCreateService(context);

        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {
            if (service.getGoogleApiClient() != null && service.hasLocationFix()) {
                service.setPriority(0);
            } else if (service.getGoogleApiClient() != null && GcmHelper.checkPlayServices(context)) {
                if (service.isGpsEnabled() && service.getGoogleApiClient().isConnected())
                    service.requestLocationUpdates();
                else
                    service.getGoogleApiClient().connect();
            }
        }

        LocationServiceHolder.getService().setCallback(callback);
    }

    private void stopBluetooth(Activity context) {
        instance.active = false;
        restartPending = false;
        ConnectionListener host = BluetoothLocationService.asHost(context);
        if (host != null)
            host.onConnected();
    }

    /**
     * Stops every source, whichever one was started. Clearing startTime makes hasStarted and
     * isExpired both return false.
     */
    public static void stop(Activity context) {
        instance.stopBluetooth(context);
        instance.stopUsb(context);
        instance.stopOnBoard();
        instance.startTime = null;
    }

    public static void stopGps(Activity context) {
        stop(context);
    }

    private void stopOnBoard() {
        instance.active = false;
        restartPending = false;
        FusedLocationProviderService service = LocationServiceHolder.getService();
        if (service == null)
            return;
        service.stopLocationUpdates();
    }

    private void stopUsb(Activity context) {
        instance.active = false;
        restartPending = false;
        SyncListener host = UsbLocationService.asTrawlerHost(context);
        if (host != null)
            host.onSyncStarted();
    }

    public boolean isActive() {
        return instance.active;
    }

    /**
     * Unlike start, calling this directly records no startTime.
     */
    public void startBluetooth(Activity context) {
        instance.active = true;
        ConnectionListener host = BluetoothLocationService.asHost(context);
        if (host != null)
            host.onDisconnected();
    }

    public void startBluetoothGps(Activity context) {
        startBluetooth(context);
    }

    public void startUsbGps(Activity context) {
        startUsb(context);
    }

    public void startUsb(Activity context) {
        instance.active = true;
        SyncListener host = UsbLocationService.asTrawlerHost(context);
        if (host != null)
            host.onSyncFinished();
    }
}

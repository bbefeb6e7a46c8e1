/*
 * Sets up GPS sources on Robolectric shadows (a paired Bluetooth device, and a USB device through
 * the NmeaUsbGps shadow) and opens Settings, Location, GPS sources. It then checks the list, what
 * a tap saves in AppPreferences and which service starts. openGpsSources builds on
 * SettingsTest.startMain and LocationSettingsTest.openLocationSettings, and tap lays out the list
 * itself before clicking. The choice is stored as gps_item_id, gps_item_type and gps_item_name:
 * type 1 with the address as id for Bluetooth, and type 2 with the device index for USB.
 */
package com.lanleria.trawler.fragments;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.PreferenceListAdapter;
import com.lanleria.trawler.data.SelectableItem;
import com.lanleria.trawler.services.location.bluetooth.BluetoothLocationService;
import com.lanleria.trawler.services.location.usb.NmeaUsbGps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 43: the GPS sources list (on-board, paired Bluetooth, attached USB) and choosing one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmeaUsbGps.class)
public class GpsSourcesTest {
    /**
     * Address of the shadow Bluetooth device; it is also what gets saved as gps_item_id and sent
     * to the service.
     */
    public static final String MAC = "00:11:22:33:44:55";

    /** A Bluetooth GPS paired with the tablet, Bluetooth on or off. */
    public static BluetoothDevice pairGps(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, because reading device names and bonded devices needs BLUETOOTH_CONNECT
        // on recent Android.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice gps = adapter.getRemoteDevice(MAC);
        shadowOf(gps).setName("NMEA GPS");
        // This one device is the only one reported as bonded.
        shadowOf(adapter).setBondedDevices(Collections.singleton(gps));
        shadowOf(adapter).setEnabled(bluetoothOn);
        return gps;
    }

    /** The user opens Settings, Location, GPS sources with location turned on. */
    public static MainActivity openGpsSources() throws Exception {
        // The GPS feature and the enable_location_api preference are set before the activity
        // starts, because the GPS sources item stays disabled while location is off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true).commit();
        MainActivity main = SettingsTest.startMain(new Intent());
        LocationSettingsTest.openLocationSettings(main);
        main.findViewById(R.id.location_fragment_gps_sources).performClick();
        TestSupport.idleFor(300);
        return main;
    }

    public static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.gps_fragment_recyclerview);
        List<String> names = new ArrayList<>();
        // Names come from the adapter's items rather than the views, so header entries and rows
        // off screen are included.
        for (SelectableItem item : ((PreferenceListAdapter) list.getAdapter()).getItems()) names.add(item.getName());
        return names;
    }

    public static void tap(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.gps_fragment_recyclerview);
        // The RecyclerView has no children until it is measured and laid out; 480 x 800 gives room
        // for the rows these tests tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.gps_source_name);
            // Rows without the source name label are skipped.
            if (label != null && name.equals(label.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Fails with the full list of names, so a missing row is easy to spot.
        throw new AssertionError("no row " + name + " in " + rows(main));
    }

    /** Lets the main looper and the list's refresh timer run until the condition holds (at most 5 s). */
    public static boolean within(BooleanSupplier condition) throws InterruptedException {
        // 50 rounds of 100 ms give the 5 s limit; the condition is checked before each wait, so
        // one that is already true costs no time.
        for (int i = 0; i < 50; i++) {
            if (condition.getAsBoolean()) return true;
            TestSupport.idleFor(100);
        }
        return false;
    }

    public static Intent startedService(Application app, Class<?> service) {
        // Each getNextStartedService call takes the intent off the shadow's queue, so intents of
        // other services are consumed while searching.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) return started;
        }
        return null;
    }

    @Test
    public void listShowsTheSourcesAndAChoiceIsSavedAndStarted() throws Exception {
        pairGps(true);
        NmeaUsbGps.attach(true);
        MainActivity main = openGpsSources();

        // Each header is followed by its sources: the on-board GPS, the paired device by name and
        // the USB device by index.
        assertEquals("[System, On-board GPS, Bluetooth, NMEA GPS, USB, USB device 0]", rows(main).toString());

        tap(main, "NMEA GPS");

        assertEquals(MAC, AppPreferences.getPreferences().getString("gps_item_id", null));
        assertEquals(1, AppPreferences.getPreferences().getInt("gps_item_type", -1));
        assertEquals("NMEA GPS", AppPreferences.getPreferences().getString("gps_item_name", null));
        // A one-slot array lets the lambda hand out the intent it finds, since captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        // Polled for up to 5 s rather than checked once right after the tap.
        assertTrue(within(() -> (started[0] = startedService(main.getApplication(), BluetoothLocationService.class)) != null));
        assertEquals(MAC, started[0].getStringExtra("GPS_SOURCE_ID"));
    }

    @Test
    public void aUsbDeviceAsksForPermissionAndARefusalGivesItsToast() throws Exception {
        NmeaUsbGps.attach(false);
        MainActivity main = openGpsSources();

        tap(main, "USB device 0");
        assertEquals(2, AppPreferences.getPreferences().getInt("gps_item_type", -1));
        assertEquals("0", AppPreferences.getPreferences().getString("gps_item_id", null));

        // the system's answer to the permission request: the user refused
        main.sendBroadcast(new Intent("USB_PERMISSION").setPackage(main.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        TestSupport.idleFor(100);
        // The toast comes from the screen's handling of the USB_PERMISSION broadcast sent above,
        // which setPackage limits to the app itself.
        assertEquals("Permission to use the USB device was denied.", ShadowToast.getTextOfLatestToast());
    }
}

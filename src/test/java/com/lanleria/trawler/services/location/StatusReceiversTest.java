/*
 * Sends Bluetooth and USB broadcasts to a running MainActivity and checks how it reacts. A
 * Bluetooth disconnect restarts the location service for the selected device, and USB attach and
 * detach add and remove a row in the GPS sources list. A USB attach or permission grant while USB
 * is the selected source starts UsbLocationService. The selected source is written to
 * AppPreferences before the activity starts, and NmeaUsbGps is installed as a Robolectric shadow
 * for the whole class.
 */
package com.lanleria.trawler.services.location;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.fragments.GpsSourcesTest;
import com.lanleria.trawler.fragments.SettingsTest;
import com.lanleria.trawler.services.location.bluetooth.BluetoothLocationService;
import com.lanleria.trawler.services.location.usb.NmeaUsbGps;
import com.lanleria.trawler.services.location.usb.UsbLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 51: Bluetooth and USB status broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmeaUsbGps.class)
public class StatusReceiversTest {

    @Test
    public void aBluetoothDisconnectRestartsItsService() throws Exception {
        BluetoothDevice gps = GpsSourcesTest.pairGps(true);
        // Selecting the paired device by its MAC before the screen opens makes the Bluetooth
        // service start, which the next assertion needs before the disconnect is sent.
        AppPreferences.getPreferences().edit().putInt("gps_item_type", 1)
                .putString("gps_item_id", GpsSourcesTest.MAC).putString("gps_item_name", "NMEA GPS").commit();
        MainActivity main = GpsSourcesTest.openGpsSources();
        assertNotNull(GpsSourcesTest.startedService(main.getApplication(), BluetoothLocationService.class));

        // The disconnect names the selected device. The service is expected to be stopped first
        // and then started again with the same MAC as GPS_SOURCE_ID.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, gps));
        TestSupport.idleFor(100);

        assertEquals(BluetoothLocationService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent restarted = GpsSourcesTest.startedService(main.getApplication(), BluetoothLocationService.class);
        assertEquals(GpsSourcesTest.MAC, restarted.getStringExtra("GPS_SOURCE_ID"));
    }

    @Test
    public void usbAttachAndDetachReachTheSourceList() throws Exception {
        MainActivity main = GpsSourcesTest.openGpsSources();
        // The USB row must be absent before the attach, so the later check shows the broadcast
        // added it.
        assertFalse(GpsSourcesTest.rows(main).contains("USB device 0"));

        UsbDevice gps = NmeaUsbGps.attach(true);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, gps));
        // within re-evaluates the lambda, so the row may appear after the broadcast call has
        // returned.
        assertTrue(GpsSourcesTest.within(() -> GpsSourcesTest.rows(main).contains("USB device 0")));

        UsbManager usbManager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // The device is removed from the shadow UsbManager before the detach broadcast, so a list
        // rebuilt from the manager no longer finds it.
        shadowOf(usbManager).removeUsbDevice(gps);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, gps));
        assertTrue(GpsSourcesTest.within(() -> !GpsSourcesTest.rows(main).contains("USB device 0")));
    }

    @Test
    public void aUsbGpsAttachedOrPermittedWhileUsbIsTheSourceIsConnected() throws Exception {
        // USB device 0 is the selected source, with the location API enabled, before the main
        // screen starts.
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true).putInt("gps_item_type", 2)
                .putString("gps_item_id", "0").putString("gps_item_name", "USB device 0").commit();
        MainActivity main = SettingsTest.startMain(new Intent());

        UsbDevice gps = NmeaUsbGps.attach(false);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, gps));
        TestSupport.idleFor(100);
        // The attach alone starts UsbLocationService with source id 0, before any permission
        // broadcast.
        assertEquals("0", GpsSourcesTest.startedService(main.getApplication(), UsbLocationService.class)
                .getStringExtra("GPS_SOURCE_ID"));

        // the user allows the app to use the device
        main.sendBroadcast(new Intent("USB_PERMISSION").setPackage(main.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, gps).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        TestSupport.idleFor(100);
        // The USB_PERMISSION broadcast is limited to the app's package and carries the device with
        // permission granted. UsbLocationService is expected to be started again after it.
        assertNotNull(GpsSourcesTest.startedService(main.getApplication(), UsbLocationService.class));
    }
}

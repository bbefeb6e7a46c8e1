/*
 * Tests what MainActivity asks of the user at start: the location permission request with and
 * without its rationale dialog, and a single Bluetooth enable request on the GPS sources screen.
 * It also checks that a USB attach intent resolves to UsbAttachedActivity, which finishes at once.
 * MainActivity is started through helpers from SettingsTest and GpsSourcesTest. Where a test needs
 * the rationale, it sets the shadow package manager flag before the activity starts.
 */
package com.lanleria.trawler.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.fragments.GpsSourcesTest;
import com.lanleria.trawler.fragments.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 44: the location permission and Bluetooth prompts; job 52: the USB attach catcher. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    @Test
    public void locationPermissionIsAskedWithItsRationale() throws Exception {
        // The rationale flag must be set before MainActivity starts, so that the dialog is shown
        // in place of a direct request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity main = SettingsTest.startMain(new Intent());

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The app needs the location permission to record positions on forms.",
                shadowOf(rationale).getMessage().toString());
        // The permission request is made only after the positive button is clicked and the looper
        // is idled.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The permission request is sent with request code 290.
        assertEquals(290, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void locationPermissionRules() throws Exception {
        // without a rationale the permission is asked at once
        MainActivity main = SettingsTest.startMain(new Intent());
        // With no rationale flag set, MainActivity requests the permission directly with code 290.
        assertEquals(290, shadowOf(main).getLastRequestedPermission().requestCode);

        // "Deny" on the rationale gives the denied toast
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // A second MainActivity is started with the flag now set, so it shows the rationale dialog
        // whose negative button is clicked next.
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAsksOnceToTurnItOn() throws Exception {
        // The paired GPS device is set up with pairGps(false) before the GPS sources screen opens.
        GpsSourcesTest.pairGps(false);
        MainActivity main = GpsSourcesTest.openGpsSources();
        TestSupport.idleFor(1500);

        int asked = 0;
        // Drains every started intent and counts the Bluetooth enable requests. After 1.5 seconds
        // of idling, exactly one must have been made.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) asked++;
        }
        assertEquals(1, asked);
        assertTrue(GpsSourcesTest.rows(main).contains("NMEA GPS"));
    }

    @Test
    public void usbAttachCatcherClosesAtOnce() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // With the package set, resolveActivity finds the app's own handler for the attach action
        // as the manifest declares it.
        attached.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(UsbAttachedActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(attached, 0).activityInfo.name);

        // Only create() is run, so the activity finishes during onCreate without starting any
        // other activity.
        UsbAttachedActivity activity = Robolectric.buildActivity(UsbAttachedActivity.class, attached).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

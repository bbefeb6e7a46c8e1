/*
 * Tests the location settings screen, reached through SettingsTest's helpers. Turning the location
 * check box on enables the GPS sources item, and that state survives a trip to GPS sources and
 * back and a new activity. The current location dialog shows the last fix received by local
 * broadcast. openLocationSettings returns the location API field so callers can toggle it.
 */
package com.lanleria.trawler.fragments;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.core.ui.fields.SettingsItemField;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.services.location.NmeaParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 42: the location settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    /**
     * Opens Settings, taps its location entry and idles the main looper so the fragment change
     * completes before the field is looked up.
     */
    public static SettingsItemField openLocationSettings(MainActivity main) {
        SettingsTest.openSettings(main);
        main.findViewById(R.id.settings_fragment_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.location_fragment_location_api);
    }

    @Test
    public void theCheckboxTurnsLocationOnAndItIsKept() throws Exception {
        MainActivity main = SettingsTest.startMain(new Intent());
        SettingsItemField api = openLocationSettings(main);
        // The starting state: unchecked, with GPS sources disabled.
        assertFalse(api.getCheckBoxControl().isChecked());
        assertFalse(main.findViewById(R.id.location_fragment_gps_sources).isEnabled());

        api.getCheckBoxControl().performClick();

        // The click writes to the app config at once, with no save step.
        assertTrue(AppConfigProvider.getInstance().isLocationApiEnabled());
        assertTrue(main.findViewById(R.id.location_fragment_gps_sources).isEnabled());
        // GPS sources and back: the check box keeps its own state.
        main.findViewById(R.id.location_fragment_gps_sources).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SettingsItemField) main.findViewById(R.id.location_fragment_location_api)).getCheckBoxControl().isChecked());
        assertTrue(AppConfigProvider.getInstance().isLocationApiEnabled());
        // Finishing and starting a new activity checks that the setting is stored, not only held
        // by the first activity's views.
        main.finish();
        MainActivity again = SettingsTest.startMain(new Intent());
        SettingsTest.openSettings(again);
        // The settings entry's subtitle reflects the stored state before the location screen is
        // opened.
        assertEquals("Enabled", SettingsTest.subtitle(again, R.id.settings_fragment_location));
        again.findViewById(R.id.settings_fragment_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SettingsItemField) again.findViewById(R.id.location_fragment_location_api)).getCheckBoxControl().isChecked());
    }

    @Test
    public void currentLocationShowsTheLastPositionsFigures() throws Exception {
        // Location on and a Bluetooth source chosen, committed before the activity starts.
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true)
                .putInt("gps_item_type", 1).putString("gps_item_id", "00:11:22:33:44:55")
                .putString("gps_item_name", "NMEA GPS").commit();
        MainActivity main = SettingsTest.startMain(new Intent());
        openLocationSettings(main);
        // what BluetoothLocationService sends for the sentences its GPS gave
        NmeaParser.NmeaPosition position = NmeaParser.getInstance().parse(
                "$GPGGA,123519,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        // The position comes from the app's own NmeaParser and is sent through
        // LocalBroadcastManager with the action and extra key the screen reads.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("bluetoothGpsIntent").putExtra("GPS_DATA_PACKAGE", position));

        main.findViewById(R.id.location_fragment_current_location).performClick();
        // 500 ms lets the dialog open and fill in its status text.
        TestSupport.idleFor(500);

        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.location_fragment_dialog_location_status))
                .getText().toString();
        // contains lets other text in the dialog pass, and passing the text as the message prints
        // all of it on failure.
        assertTrue(shown, shown.contains("Latitude: 48° 7.03"));
        assertTrue(shown, shown.contains("Longitude: -11° 30.99"));
        // Altitude is shown in metres followed by a newline, and the time field is written with
        // colons.
        assertTrue(shown, shown.contains("Altitude: 545.4 m\n") && shown.contains("Time: 12:35:19"));
    }
}

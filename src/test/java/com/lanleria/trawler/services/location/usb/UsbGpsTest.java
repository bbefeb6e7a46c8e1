package com.lanleria.trawler.services.location.usb;

import android.content.Intent;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.fragments.GpsSourcesTest;
import com.lanleria.trawler.fragments.SettingsTest;
import com.lanleria.trawler.preferences.fields.NauticalPositionField;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.bluetooth.BluetoothGpsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 49: a USB serial GPS feeds positions to the activity and a form's position field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmeaUsbGps.class)
public class UsbGpsTest {

    @Test
    public void linesFromTheUsbGpsReachTheActivityAndAPositionField() throws Exception {
        // Attaches the device with permission already granted, so the service can read without a
        // permission prompt. Both sentences carry the same fix, 4807.038 N and 01131.000 W.
        NmeaUsbGps.attach(true, "$GPGGA,123519,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47",
                "$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*6A");
        // Turns the location API on and points the stored GPS source at the entry named "USB
        // device 0" before the main screen reads these preferences.
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true).putInt("gps_item_type", 2)
                .putString("gps_item_id", "0").putString("gps_item_name", "USB device 0").commit();
        MainActivity main = SettingsTest.startMain(new Intent());
        NauticalPositionField latitude = BluetoothGpsTest.tapPositionButton(main);

        LocationServiceManager.start(main, AppConfigProvider.getInstance());
        Intent start = GpsSourcesTest.startedService(main.getApplication(), UsbLocationService.class);
        assertNotNull(start);
        // Robolectric only records the start request, so the service is built from that intent and
        // given start id 1.
        ServiceController<UsbLocationService> service =
                Robolectric.buildService(UsbLocationService.class, start).create().startCommand(0, 1);
        try {
            NmeaParser.NmeaPosition position = BluetoothGpsTest.awaitPosition(main);

            // Degrees plus minutes over sixty: 48 + 7.038/60 = 48.1173, and 11 + 31/60 = 11.5167,
            // made negative because the hemisphere is W.
            assertEquals(48.1173, position.getLatitude(), 1e-4);
            assertEquals(-11.5167, position.getLongitude(), 1e-4);
            JSONObject value = new JSONObject((String) latitude.toJson());
            assertEquals("48", value.getString("haul_start_latitude_degrees"));
            // The field keeps whole degrees as the string "48" and the minutes, 7.038, separately.
            assertEquals(7.038, value.getDouble("haul_start_latitude_dec_minutes"), 0.002);
        } finally {
            // Runs in finally so the service is torn down even when an assertion or the wait
            // fails.
            service.destroy();
        }
    }
}

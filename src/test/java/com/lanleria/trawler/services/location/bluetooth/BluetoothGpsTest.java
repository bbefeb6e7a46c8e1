/*
 * Runs a paired Bluetooth GPS end to end. The selected device's location service reads NMEA bytes
 * from a Robolectric Bluetooth socket, and the parsed position must reach MainActivity and a
 * form's latitude field whose position button was tapped first. The public static helpers
 * awaitPosition and tapPositionButton are shared with OnBoardLocationTest. Bytes are written to
 * the socket before the service starts, and the service is destroyed in a finally block so it is
 * torn down even when an assertion fails.
 */
package com.lanleria.trawler.services.location.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.fragments.GpsSourcesTest;
import com.lanleria.trawler.fragments.SettingsTest;
import com.lanleria.trawler.preferences.fields.NauticalPositionField;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.NmeaParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 48: a paired Bluetooth GPS feeds positions to the activity and a form's position field. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsTest {
    /**
     * Two sentences describe one fix at 48.1173 N, 11.5167 W: GGA gives position and altitude, and
     * RMC adds speed and course.
     */
    static final String NMEA = "$GPGGA,123519,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
            + "$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*6A\r\n";

    /** Lets the main looper and the reading thread run until the activity has a position. */
    public static NmeaParser.NmeaPosition awaitPosition(MainActivity main) throws InterruptedException {
        // Idles 100 ms at a time, at most 50 times or about 5 seconds, and stops once the activity
        // holds a position with coordinates. After the last try it returns whatever it has, which
        // may be null.
        for (int i = 0; i < 50 && (main.getLastPosition() == null || !main.getLastPosition().hasCoordinates()); i++) {
            TestSupport.idleFor(100);
        }
        return main.getLastPosition();
    }

    /** A form's latitude field whose position button the user taps. */
    public static NauticalPositionField tapPositionButton(MainActivity main) throws Exception {
        // The field is built from a JSON spec whose key, haul_start_latitude, prefixes the keys of
        // the value it later produces.
        NauticalPositionField latitude = new NauticalPositionField(main,
                new JSONObject("{\"key\":\"haul_start_latitude\",\"class\":\"NauticalPositionField\",\"title\":\"Latitude\"}"));
        // The button is tapped before any position arrives, and the tests later expect the field
        // to hold the position that comes afterwards.
        latitude.getView().findViewById(R.id.getPositionButton).performClick();
        return latitude;
    }

    @Test
    public void sentencesFromThePairedGpsReachTheActivityAndAPositionField() throws Exception {
        BluetoothDevice gps = GpsSourcesTest.pairGps(true);
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true).putInt("gps_item_type", 1)
                .putString("gps_item_id", GpsSourcesTest.MAC).putString("gps_item_name", "NMEA GPS").commit();
        MainActivity main = SettingsTest.startMain(new Intent());
        NauticalPositionField latitude = tapPositionButton(main);

        // the selected source starts as a form asks for it; the system then starts the service
        LocationServiceManager.start(main, AppConfigProvider.getInstance());
        // Robolectric only records the start request, so the test builds the service itself from
        // the recorded intent below.
        Intent start = GpsSourcesTest.startedService(main.getApplication(), BluetoothLocationService.class);
        assertNotNull(start);
        // the GPS's serial port answers with its sentences
        java.io.OutputStream port = shadowOf(gps.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getInputStreamFeeder();
        // The bytes are fed into the socket before the service is created, so they are already
        // waiting when it starts reading.
        port.write(NMEA.getBytes(StandardCharsets.US_ASCII));
        ServiceController<BluetoothLocationService> service =
                Robolectric.buildService(BluetoothLocationService.class, start).create().startCommand(0, 1);
        try {
            // a course-only sentence is read while the first position still waits for the main thread
            Thread.sleep(500);
            // Real sleeps give the service's reading thread time to run, which idling the main
            // looper alone does not give it.
            port.write("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(500);
            NmeaParser.NmeaPosition position = awaitPosition(main);

            assertEquals(48.1173, position.getLatitude(), 1e-4);
            assertEquals(-11.5167, position.getLongitude(), 1e-4);
            // Speed stays at RMC's 22.4 rather than the VTG sentence's 5.5 knots, so the
            // course-only sentence does not replace the delivered speed.
            assertEquals(22.4f, position.getSpeedKnots(), 1e-4);
            JSONObject value = new JSONObject((String) latitude.toJson());
            // The field splits 48.1173 into 48 degrees and 0.1173 × 60 = 7.038 decimal minutes.
            assertEquals("48", value.getString("haul_start_latitude_degrees"));
            assertEquals(7.038, value.getDouble("haul_start_latitude_dec_minutes"), 0.002);
        } finally {
            service.destroy();
        }
    }
}

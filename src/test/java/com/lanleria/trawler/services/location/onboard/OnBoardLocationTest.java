/*
 * Drives the on-board fused location service without Google Play services. It takes the
 * LocationCallback the service holds and calls it with hand-made Location fixes. One test checks
 * that a fix reaches the service's last location, the availability flag and a form's position
 * field. The other registers an Otto subscriber on ServiceHelper's bus and checks which fixes
 * become LocationEvents. Each test selects the on-board source and starts MainActivity before
 * startOnBoard, because the callback is read from the service that start creates.
 */
package com.lanleria.trawler.services.location.onboard;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.events.LocationEvent;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.fragments.SettingsTest;
import com.lanleria.trawler.preferences.fields.NauticalPositionField;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.bluetooth.BluetoothGpsTest;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 50: the on-board (fused) location. Google Play services can't run here, so the test delivers
 * the fix to the callback the service hands to the fused location client, as Play services would.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardLocationTest {

    static Location fix(double latitude, double longitude, long time) {
        // Every fix gets provider fused and 5 m accuracy unless a test changes it, so fixes differ
        // only in time, position and any accuracy set later.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(time);
        return location;
    }

    /** Starts the on-board source (after stopping any other, as the GPS sources screen does). */
    static LocationCallback startOnBoard(MainActivity main) {
        LocationServiceManager.stop(main);
        LocationServiceManager.start(main, AppConfigProvider.getInstance());
        // The private field locationCallback is read by reflection from the holder's service. Its
        // name must match the service's field, or getField fails.
        return ReflectionHelpers.getField(LocationServiceHolder.getService(), "locationCallback");
    }

    @Test
    public void aFixFromTheFusedProviderReachesTheActivityAndAPositionField() throws Exception {
        // Both location permissions are granted before the activity starts; fixRules does not
        // grant them.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true).putInt("gps_item_type", 0).commit();
        MainActivity main = SettingsTest.startMain(new Intent());
        LocationCallback callback = startOnBoard(main);
        NauticalPositionField latitude = BluetoothGpsTest.tapPositionButton(main);

        Location fix = fix(48.1173, -11.5167, System.currentTimeMillis());
        // The fix is delivered as Play services would, wrapped in a one-element LocationResult,
        // and the looper is idled so any posted work runs.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        TestSupport.idleFor(100);

        // assertSame shows that the service keeps the delivered Location object itself.
        assertSame(fix, LocationServiceHolder.getService().getLastLocation());
        assertTrue(LocationServiceManager.isLocationAvailable());
        JSONObject value = new JSONObject((String) latitude.toJson());
        assertEquals("48", value.getString("haul_start_latitude_degrees"));
        assertEquals(7.038, value.getDouble("haul_start_latitude_dec_minutes"), 0.002);
    }

    /** Rules: an older or less accurate fix is dropped; with another source selected no event is posted. */
    @Test
    public void fixRules() throws Exception {
        AppPreferences.getPreferences().edit().putBoolean("enable_location_api", true).putInt("gps_item_type", 0).commit();
        MainActivity main = SettingsTest.startMain(new Intent());
        LocationCallback callback = startOnBoard(main);
        final List<Location> posted = new ArrayList<>();
        // An Otto subscriber gathers the location of every LocationEvent posted while it is
        // registered. It is unregistered in finally so later tests do not feed it.
        Object listener = new Object() {
            @Subscribe
            public void onLocation(LocationEvent event) {
                posted.add(event.getLocation());
            }
        };
        ServiceHelper.getInstance().register(listener);
        try {
            long now = System.currentTimeMillis();
            // One event is expected. The fix at now is posted; the fix 90 s older is dropped; the
            // fix 1 s newer with 300 m accuracy against 5 m is dropped; after the source switches
            // to Bluetooth, the fix 120 s newer is not posted.
            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(48, -11, now))));
            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(47, -11, now - 90000))));
            Location vague = fix(46, -11, now + 1000);
            vague.setAccuracy(300f);
            callback.onLocationResult(LocationResult.create(Collections.singletonList(vague)));
            // The selection changes through AppConfigProvider while the same callback stays live,
            // so the callback is expected to check the current source on each fix.
            AppConfigProvider.getInstance().setGpsItemType(ConnectionType.BLUETOOTH);
            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(45, -11, now + 120000))));

            assertEquals(1, posted.size());
            // The only posted location is the first fix, at latitude 48.
            assertEquals(48, posted.get(0).getLatitude(), 0);
        } finally {
            ServiceHelper.getInstance().unregister(listener);
        }
    }
}

/*
 * Starts MainActivity under a stored skipper login (user 11) and checks two start-up effects on
 * disk. The first is the copy of forms from the old formdata/<userId>/<trip> layout into
 * formdata/<trip> under the app folder. The second is the saving and reading of trip state in
 * trips.ser. Each test writes its inputs before it builds the activity, because the work happens
 * during setup. The migration tests also read a migration file at the storage root, which maps the
 * user id to 14.
 */
package com.lanleria.trawler.forms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.model.Trip;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 58 (legacy form migration at the login restore) and job 59 (trip state in trips.ser across starts). */
@RunWith(RobolectricTestRunner.class)
public class FormStorageStartTest {
    private File storage;
    private File userFolder;

    @Before
    public void storedLogin() throws Exception {
        storage = TestSupport.useStorage();
        Context context = RuntimeEnvironment.getApplication();
        // The login goes straight into pref_login with user id 11, so no server is needed; commit
        // writes it synchronously, before the activity reads it.
        context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("token", "t0k3n").putString("userType", "skipper")
                .putString("accountName", "skipper@example.com").putString("accountPass", "skipper1")
                .putInt("userId", 11).commit();
        // The new layout lives under a folder named by the app_name string, then the user id.
        userFolder = new File(storage, context.getString(R.string.app_name) + "/11");
    }

    /** A form file of the old layout: formdata/<userId>/<trip>/<form type>/<file>. */
    private void oldForm(String trip, String file, String startDate) throws Exception {
        File form = new File(storage, "formdata/11/" + trip + "/FishermanSet/" + file);
        form.getParentFile().mkdirs();
        // Each old form holds a month/day/year start_date and a set_number of "3"; the copy is
        // checked by that set number.
        Files.write(form.toPath(), new JSONObject().put("start_date", startDate).put("set_number", "3").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private File migrated(String trip, String file) {
        return new File(userFolder, "formdata/" + trip + "/FishermanSet/" + file);
    }

    @Test
    public void oldFormsAreCopiedToTheNewLayoutOnce() throws Exception {
        // Trip 44810001 dated 03/01/2024 qualifies for the copy.
        oldForm("44810001", "a1", "03/01/2024");

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("3", new JSONObject(new String(Files.readAllBytes(migrated("44810001", "a1").toPath()),
                StandardCharsets.UTF_8)).getString("set_number"));
        // After the start, the migration record at the storage root maps user 11 to 14.
        assertEquals(14, new JSONObject(new String(Files.readAllBytes(new File(storage, "migration").toPath()),
                StandardCharsets.UTF_8)).getInt("11"));

        // A second start, with the old file still in place, must not recreate the deleted copy, so
        // the migration runs once per user.
        migrated("44810001", "a1").delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(migrated("44810001", "a1").exists());
    }

    @Test
    public void otherTripsAndFormsBeforeTheCutOffStayBehind() throws Exception {
        // January 15 falls before the cut-off, trip 55510001 is not among the trips copied, and a
        // year-first date cannot be read; none of the three is copied.
        oldForm("44810001", "old", "01/15/2024");
        oldForm("55510001", "b1", "03/01/2024");
        oldForm("44810001", "unreadable", "2024-03-01");

        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(migrated("44810001", "old").exists());
        assertFalse(migrated("55510001", "b1").exists());
        assertFalse(migrated("44810001", "unreadable").exists());
        // The record is written even when no form qualifies.
        assertEquals(14, new JSONObject(new String(Files.readAllBytes(new File(storage, "migration").toPath()),
                StandardCharsets.UTF_8)).getInt("11"));
    }

    @Test
    public void tripStateIsSavedAtStopAndReadAtTheNextStart() throws Exception {
        // setup takes the activity through create, start and resume, so the static trips map
        // exists before an entry is added to it.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Trip trip = new Trip("700101", "11");
        trip.setFaultingSetNumbers(new ArrayList<>(Arrays.asList(2, 5)));
        MainActivity.trips.put("700101", trip);
        // Stopping the activity writes trips.ser into the user folder.
        first.pause().stop();
        assertTrue(new File(userFolder, "trips.ser").length() > 0);

        // With the static map cleared, the next start has to rebuild it from the file rather than
        // reuse memory.
        MainActivity.trips = null;
        Robolectric.buildActivity(MainActivity.class).setup();

        // The faulting set numbers come back in their stored order.
        assertEquals(Arrays.asList(2, 5), MainActivity.trips.get("700101").getFaultingSetNumbers());
    }
}

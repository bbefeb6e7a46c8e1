/*
 * Drives the hail prompt through a full MainActivity under Robolectric, against a test server
 * started before each test, then checks what lands on disk and in the trip list. Each test signs
 * in with signIn, opens the prompt from a menu item, fills it with fillAndTap and reads back
 * trips_offline.json under the test storage folder. The user folder in each path (11, 12 or 13)
 * depends on which account signed in, so the paths and the account must match.
 */
package com.lanleria.trawler.forms;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.fragments.LoadingFragment;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.measurements.FormFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hail prompt (the top-level prompt): adding a hail, a required field left empty, editing a hail. */
@RunWith(RobolectricTestRunner.class)
public class HailPromptTest {
    /**
     * Process of the test server; setUp starts it and stopServer destroys it, so each test gets
     * its own.
     */
    private Process server;
    private File storage;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        storage = TestSupport.useStorage();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /**
     * Stores the login where MainActivity reads it and builds the activity. It then idles in 100
     * ms steps, up to 100 times (about 10 s), until the container holds a fragment that is not the
     * loading screen, and adds 200 ms for that fragment to settle. It returns even if the wait
     * runs out, so a slow sign-in shows up as a later assertion failure.
     */
    private static MainActivity signIn(String email, String password) throws Exception {
        TestSupport.storeLogin(RuntimeEnvironment.getApplication(), email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && (top(main) == null || top(main) instanceof LoadingFragment); i++) TestSupport.idleFor(100);
        TestSupport.idleFor(200);
        return main;
    }

    /**
     * The fragment now shown in the main container, or null before any is added.
     */
    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Fills the open prompt (an empty hail number is left untouched) and taps its hail button. */
    private static void fillAndTap(MainActivity main, String hailNumber, int vessel, int mandateButton) throws Exception {
        // When editing, null keeps the number loaded from the trip, which the third test relies
        // on.
        if (hailNumber != null) ((TextView) main.findViewById(R.id.editText)).setText(hailNumber);
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(vessel);
        // Lets the spinner's selection take effect on the main looper before the buttons are
        // tapped.
        TestSupport.idleFor(100);
        main.findViewById(mandateButton).performClick();
        // add_hail_in submits both the hail in and the hail out prompt, as the first test shows.
        main.findViewById(R.id.add_hail_in).performClick();
        TestSupport.idleFor(300);
    }

    private static String firstRow(MainActivity main) {
        // Reads the drawn child at position 0, so the list must already be laid out; the result
        // looks like "Hail Out #800123 | Northern Star".
        View row = ((ListView) main.findViewById(R.id.listView)).getChildAt(0);
        return ((TextView) row.findViewById(R.id.hailNumber)).getText() + " | " + ((TextView) row.findViewById(R.id.vesselName)).getText();
    }

    private JSONArray offlineTrips(String userId) throws Exception {
        // Throws if the file is missing or does not hold a JSON array. For that reason the
        // empty-hail test checks the file length instead of calling this.
        return new JSONArray(new String(Files.readAllBytes(new File(storage, "Trawler/" + userId + "/trips_offline.json").toPath())));
    }

    @Test
    public void addHailOutWritesTheOfflineTripAndItsFolderAndListsIt() throws Exception {
        MainActivity main = signIn("skipper@example.com", "skipper1");

        shadowOf(main).clickMenuItem(R.id.action_add_hail_out);
        TestSupport.idleFor(300);
        assertEquals("Hail Out #", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // Spinner position 1 with the true button; the assertions below expect this to give vessel
        // id 1, Northern Star.
        fillAndTap(main, "800123", 1, R.id.radioButtonTrue);

        JSONObject trip = offlineTrips("11").getJSONObject(0);
        assertEquals(800123, trip.getInt("top_level_id"));
        assertEquals(1, trip.getInt("vessel_id"));
        assertEquals("Northern Star", trip.getString("vessel"));
        assertTrue(trip.getBoolean("mandate_ssr_catch"));
        // The form folder is named by the hail number and sits under the same user folder as the
        // trip file.
        assertTrue(new File(storage, "Trawler/11/formdata/800123").isDirectory());
        assertTrue(top(main) instanceof TripListFragment);
        assertEquals("Hail Out #800123 | Northern Star", firstRow(main));
    }

    @Test
    public void anEmptyHailNumberShowsTheFieldsMessageAndWritesNothing() throws Exception {
        MainActivity main = signIn("dsm@example.com", "monitor1");

        shadowOf(main).clickMenuItem(R.id.action_add_hail_in);
        TestSupport.idleFor(300);
        fillAndTap(main, null, 1, R.id.radioButtonFalse);

        assertEquals(main.getString(R.string.field_required), ((TextView) main.findViewById(R.id.editText)).getError().toString());
        assertTrue(top(main) instanceof FormFragment);
        // File.length returns 0 for a missing file as well as an empty one, so this holds in
        // either case.
        assertEquals(0, new File(storage, "Trawler/13/trips_offline.json").length());
        // list() returns null for a missing folder, which would throw here, so formdata must exist
        // and still hold exactly two entries.
        assertEquals(2, new File(storage, "Trawler/13/formdata").list().length);
    }

    @Test
    public void editingAnOfflineHailRewritesTheTripAndItsFormFiles() throws Exception {
        MainActivity main = signIn("aso@example.com", "observer1");
        shadowOf(main).clickMenuItem(R.id.action_add_hail_out);
        TestSupport.idleFor(300);
        fillAndTap(main, "9001", 1, R.id.radioButtonTrue);
        // The form file is written by hand after the hail is added, with a port field the prompt
        // does not set, so the edit can be checked to keep fields it does not own.
        Path form = new File(storage, "Trawler/12/formdata/9001/ObserverTrip/ObserverTrip.json").toPath();
        Files.createDirectories(form.getParent());
        Files.write(form, "{\"vessel_id\":1,\"mandate_ssr_catch\":true,\"port\":\"Harbour A\"}".getBytes());

        ListView list = main.findViewById(R.id.listView);
        // Scans the rows until one's label ends with #9001, since the list can hold other trips of
        // this account; if no row matches, getChildAt returns null and the loop throws.
        int row = 0;
        while (!((TextView) list.getChildAt(row).findViewById(R.id.hailNumber)).getText().toString().endsWith("#9001")) row++;
        list.getChildAt(row).performLongClick();
        // Item 0 of the long-click dialog is the edit action; the next assertion confirms the
        // prompt reopened with the hail number filled in.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        TestSupport.idleFor(300);
        assertEquals("9001", ((TextView) main.findViewById(R.id.editText)).getText().toString());
        // Spinner position 2 (Sea Otter, id 2) with the false button, and the loaded hail number
        // kept.
        fillAndTap(main, null, 2, R.id.radioButtonFalse);

        JSONObject trip = offlineTrips("12").getJSONObject(0);
        assertEquals(2, trip.getInt("vessel_id"));
        assertEquals("Sea Otter", trip.getString("vessel"));
        assertFalse(trip.getBoolean("mandate_ssr_catch"));
        JSONObject formJson = new JSONObject(new String(Files.readAllBytes(form)));
        assertEquals(2, formJson.getInt("vessel_id"));
        // top_level_id is now in the form as a number, although the hand-written file did not have
        // it.
        assertEquals(9001, formJson.getInt("top_level_id"));
        assertFalse(formJson.getBoolean("mandate_ssr_catch"));
        // The port written by hand survives the rewrite.
        assertEquals("Harbour A", formJson.getString("port"));
    }
}

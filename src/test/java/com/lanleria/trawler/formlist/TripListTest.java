/*
 * Robolectric tests of the home screen's trip list for each kind of user after a sync. Every test
 * starts a server process and test storage first; signIn stores a login, builds MainActivity and
 * waits until the container holds something other than LoadingFragment. rows flattens each row to
 * one string so whole rows can be compared. The tests cover which trips each user sees, the
 * screens shown when a user has none, opening and deleting a trip, and the refusal to edit a
 * synced one.
 */
package com.lanleria.trawler.formlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.fragments.LoadingFragment;
import com.lanleria.trawler.fragments.NoDsmTripFragment;
import com.lanleria.trawler.fragments.NoTripFragment;
import com.lanleria.trawler.measurements.FormFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's trip list after a sync: its rows by user type, the empty list, opening and deleting a trip. */
@RunWith(RobolectricTestRunner.class)
public class TripListTest {
    private Process server;
    private File storage;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Kept so tests can check the trip folders under Trawler/<user id>/formdata.
        storage = TestSupport.useStorage();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /** The main screen that signIn started last. */
    static ActivityController<MainActivity> controller;

    /** Starts the app as a user who logged in before and waits until the sync has replaced the loading screen. */
    static MainActivity signIn(String email, String password) throws Exception {
        TestSupport.storeLogin(RuntimeEnvironment.getApplication(), email, password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Polls at most 100 times at 100 ms, about ten seconds, while the container is empty or
        // still loading; hitting the limit does not fail here, later assertions do. The extra 200
        // ms lets the list draw its rows.
        for (int i = 0; i < 100 && (top(main) == null || top(main) instanceof LoadingFragment); i++) TestSupport.idleFor(100);
        TestSupport.idleFor(200);
        return main;
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(View parent, int id) {
        // Throws if the view has no TextView with that id, so a missing row field fails the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Each row of the trip list as "hail number | vessel | date | weight | status". */
    static List<String> rows(MainActivity main) {
        // Reads the list's child views, so it sees only the rows the list has created, not the
        // adapter's full count.
        ListView list = main.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(String.join(" | ", text(row, R.id.hailNumber), text(row, R.id.vesselName), text(row, R.id.tripDate),
                    text(row, R.id.totalRetainedWeight), text(row, R.id.tripStatus)));
        }
        return rows;
    }

    /** Long-presses the row and picks the context menu's item (0 Edit, 1 Delete). */
    static void longPressAndPick(MainActivity main, int row, int item) throws Exception {
        ListView list = main.findViewById(R.id.listView);
        list.getChildAt(row).performLongClick();
        // The latest dialog after the long-click is taken to be the context menu, and the item is
        // clicked through its ListView.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(item);
        TestSupport.idleFor(200);
    }

    @Test
    public void skipperSeesHisHailOutAndATapOpensItsFormTypes() throws Exception {
        MainActivity main = signIn("skipper@example.com", "skipper1");

        // The skipper sees one active trip with no catch yet, so its weight reads "0 lbs".
        assertEquals(Arrays.asList("Hail Out #700101 | Northern Star | 12/14/2026 | 0 lbs | active"), rows(main));

        ListView list = main.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.idleFor(300);
        assertTrue(top(main) instanceof FormTypeListFragment);
        // Opening a trip records its hail number under key_selectedTripId in the
        // pref_selectedTopLevelRecord preferences.
        assertEquals("700101", main.getSharedPreferences("pref_selectedTopLevelRecord", Context.MODE_PRIVATE)
                .getString("key_selectedTripId", null));
    }

    @Test
    public void asoSeesBothHailsByFileNumberAndDsmOnlyHailIns() throws Exception {
        List<String> aso = rows(signIn("aso@example.com", "observer1"));
        // Rows are matched by their endings because the first two share vessel, date, weight and
        // status and differ only in hail number; the fourth row is only counted.
        assertEquals(4, aso.size());
        assertTrue(aso.get(0), aso.get(0).endsWith("Sea Otter | 12/01/2026 | 1,250 lbs | Completed"));
        assertTrue(aso.get(1), aso.get(1).endsWith("Sea Otter | 12/01/2026 | 1,250 lbs | Completed"));
        assertTrue(aso.get(2), aso.get(2).endsWith("Northern Star | 12/14/2026 | 0 lbs | active"));

        // A second signIn builds a new activity with another login within the same test.
        List<String> dsm = rows(signIn("dsm@example.com", "monitor1"));
        assertEquals(2, dsm.size());
        assertTrue(dsm.get(0), dsm.get(0).startsWith("Hail In #700202 | Sea Otter"));
        assertTrue(dsm.get(1), dsm.get(1).startsWith("Hail In #700102 | Northern Star"));
    }

    @Test
    public void skipperWithoutTripsGetsTheNoTripScreenWhoseButtonSyncs() throws Exception {
        MainActivity main = signIn("newskipper@example.com", "skipper2");
        assertTrue(top(main) instanceof NoTripFragment);
        File tripCache = main.getFileStreamPath("14_tripData.json");
        // The trip cache file is deleted first, so its reappearance shows that the button's sync
        // wrote it again.
        assertTrue(tripCache.delete());

        main.findViewById(R.id.syncBtn).performClick();
        // Running pending transactions makes the switch to LoadingFragment visible at once.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(top(main) instanceof LoadingFragment);
        for (int i = 0; i < 100 && top(main) instanceof LoadingFragment; i++) TestSupport.idleFor(100);

        assertTrue(tripCache.exists());
        assertTrue(top(main) instanceof NoTripFragment);
    }

    @Test
    public void dsmWithoutTripsGetsTheHailInButtonThatOpensTheHailInPrompt() throws Exception {
        MainActivity main = signIn("newdsm@example.com", "monitor2");
        assertTrue(top(main) instanceof NoDsmTripFragment);

        main.findViewById(R.id.hailInBtn).performClick();
        TestSupport.idleFor(300);

        assertTrue(top(main) instanceof FormFragment);
        assertEquals("Add Hail In", ((TextView) main.findViewById(R.id.add_hail_in)).getText().toString());
    }

    @Test
    public void deletingATripRemovesItsFolderAndRow() throws Exception {
        MainActivity main = signIn("aso@example.com", "observer1");
        // The prefix is stripped so the hail number can name the trip's folder under
        // Trawler/12/formdata.
        String hail = text(((ListView) main.findViewById(R.id.listView)).getChildAt(0), R.id.hailNumber).replace("Hail Out #", "").replace("Hail In #", "");
        assertTrue(new File(storage, "Trawler/12/formdata/" + hail).isDirectory());

        // the screen is recreated while the question is shown: it closes, and nothing is deleted
        longPressAndPick(main, 0, 1);
        controller.recreate();
        // The recreated screen is a new activity, so main is taken again from the controller.
        main = controller.get();
        TestSupport.idleFor(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DeleteFormDialogFragment"));
        assertEquals(4, rows(main).size());

        longPressAndPick(main, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(200);

        assertFalse(new File(storage, "Trawler/12/formdata/" + hail).exists());
        assertEquals(3, rows(main).size());
        // The trailing space stops a shorter hail number from matching the start of a longer one,
        // since each number in a row is followed by " | ".
        assertFalse(rows(main).toString().contains("#" + hail + " "));
    }

    @Test
    public void aSyncedTripCannotBeEdited() throws Exception {
        MainActivity main = signIn("skipper@example.com", "skipper1");

        // Item 0 is Edit; on a synced trip it only shows a toast and the trip list stays on top.
        longPressAndPick(main, 0, 0);

        assertEquals(main.getString(R.string.cannot_edit_synced_top_level_record), ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof TripListFragment);
    }
}

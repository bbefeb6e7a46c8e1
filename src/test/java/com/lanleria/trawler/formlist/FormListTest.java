/*
 * Robolectric tests that open a trip through TripForms and drive MainActivity through the trip's
 * form-type list and one type's list of form instances. Each test runs against a process started
 * by TestSupport.startServer in @Before and destroyed in @After. The private helpers look up the
 * ListView of whatever fragment sits in the container, so they must be called while a list screen
 * is on top. The tests check the trip header's totals, adding, deleting and resubmitting sets,
 * overlap errors that block submit, and the per-type copy limit.
 */
package com.lanleria.trawler.formlist;

import android.app.AlertDialog;
import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms.FormStatus;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;

import com.lanleria.trawler.measurements.FormFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A trip's form types and a type's form instances. */
@RunWith(RobolectricTestRunner.class)
public class FormListTest {
    /**
     * Started before and destroyed after every test, so no process outlives its test.
     */
    private Process server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /**
     * Makes one form instance: the menu item opens a new form, the 500 ms idle lets it open, and
     * back returns to the instance list, which then gets 300 ms to refresh.
     */
    private static void newForm(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_new_form);
        TestSupport.idleFor(500);
        main.onBackPressed();
        TestSupport.idleFor(300);
    }

    /**
     * ListView only creates row views during layout, so the list is measured and laid out in a
     * 1080 by 10000 box before its children are scanned. A row matches when its texts, joined by
     * newlines, contain the text as a substring, so "Set 1" would also match "Set 10". The first
     * match gets the context menu; no match throws an AssertionError.
     */
    private static void longPress(MainActivity main, String text) throws Exception {
        ListView list = TripForms.top(main).getView().findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("\n", TripForms.texts(list.getChildAt(i))).contains(text)) {
                list.showContextMenuForChild(list.getChildAt(i));
                TestSupport.idleFor(200);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The colour of the status shown in the row with the given text. */
    private static int statusColour(MainActivity main, String text) {
        // Unlike longPress this neither lays out the list nor matches substrings: the row must
        // already be laid out and must hold the exact text in one of its TextViews, and the colour
        // comes from that row's formStatus view.
        ListView list = TripForms.top(main).getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TripForms.texts(list.getChildAt(i)).contains(text)) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.formStatus)).getCurrentTextColor();
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void formTypesShowCountsAndTotalWeight() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Fishing sets");
        newForm(main);
        // User id "11" now holds just the one FishermanSet made above for trip 700101, so index 0
        // is that form.
        FormDataFile set = new FormStorage("11").listForms("700101", "FishermanSet").get(0);
        // Two catch rows are saved straight to the form's file; the header is expected to total
        // them as 1200 + 350 = 1550, shown as "1,550 lbs".
        new FormFileStore(set, main).save("catch", new JSONArray("[{\"retained_weight\": 1200}, {\"retained_weight\": 350}]"));
        // Back leaves the instance list for the form-type list, whose texts are read next.
        main.onBackPressed();
        TestSupport.idleFor(300);

        List<String> texts = TripForms.texts(TripForms.top(main).getView());
        assertTrue(texts.containsAll(Arrays.asList("Hail Out #700101", "12/14/2026", "Northern Star", "active", "1,550 lbs")));
        // In the flattened texts a type's count sits two entries after its title; with one set
        // made it reads "1".
        assertEquals("1", texts.get(texts.indexOf("Fishing sets") + 2));
        TripForms.tapRow(main, "Hail-out details");
        assertTrue(TripForms.top(main) instanceof FormFragment);
    }

    @Test
    public void formInstancesAreAddedDeletedAndResubmitted() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Fishing sets");
        newForm(main);
        newForm(main);
        ListView list = TripForms.top(main).getView().findViewById(R.id.listView);
        // Each newForm call stores one file, and the new forms show as Set 1 and Set 2 with a
        // Draft status.
        assertTrue(TripForms.texts(list).containsAll(Arrays.asList("Set 1", "Set 2", "Draft")));
        assertEquals(2, TripForms.stored("11", "FishermanSet").size());

        longPress(main, "Set 2");
        // Item 0 of the row's context menu deletes once confirmed, as the stored count falling
        // from 2 to 1 shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        TripForms.confirm();
        assertEquals(1, TripForms.stored("11", "FishermanSet").size());
        assertFalse(TripForms.texts(list).contains("Set 2"));

        // The upload (sync adapter) marks the form submitted and tells the list.
        SharedPreferences statuses = Helpers.getFormStatusPreferences(main);
        // Form statuses live in shared preferences keyed by the form's uuid, read here from its
        // stored JSON.
        String uuid = TripForms.stored("11", "FishermanSet").get(0).getString("uuid");
        statuses.edit().putInt(uuid, FormStatus.SUBMITTED.value).commit();
        // setPackage keeps the broadcast inside the app; the list is expected to recolour the row
        // when it arrives.
        main.sendBroadcast(new Intent("updateFormStatusIntent").setPackage(main.getPackageName()));
        TestSupport.idleFor(300);
        // The list is fetched and laid out again because statusColour does not lay it out itself.
        list = TripForms.top(main).getView().findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        assertEquals(ResourceHelper.getColor(R.color.status_green), statusColour(main, "Submitted"));

        longPress(main, "Set 1");
        // Item 1 resubmits: after confirming, the status is back to PENDING and a sync is
        // requested for the user's account and the app's provider authority.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        TripForms.confirm();
        assertEquals(FormStatus.PENDING.value, statuses.getInt(uuid, 0));
        Account account = new Account("skipper@example.com", "com.lanleria.trawler");
        assertTrue(ShadowContentResolver.getStatus(account, "com.lanleria.trawler.provider").syncRequests > 0);

        // The menu's delete removes the last form, which leaves the empty view visible.
        shadowOf(main).clickMenuItem(R.id.action_delete);
        TripForms.confirm();
        assertEquals(0, TripForms.stored("11", "FishermanSet").size());
        assertEquals(View.VISIBLE, TripForms.top(main).getView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void overlappingTowsAreShownAndBlockSubmit() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Fishing sets");
        // Two tows on the same day, four hours each: 10:00 to 14:00 and 12:00 to 16:00,
        // overlapping from 12:00 to 14:00. DatePicker months count from 0, so 11 is December.
        for (int hour : new int[]{10, 12}) {
            shadowOf(main).clickMenuItem(R.id.action_new_form);
            TestSupport.idleFor(500);
            TripForms.pickDate(TripForms.field(main, "Set start"), 2026, 11, 10, hour, 0);
            TripForms.pickDate(TripForms.field(main, "Set end"), 2026, 11, 10, hour + 4, 0);
            // Each set also needs a fishing area: position 1 in the first spinner, then position 1
            // in its sub-list's spinner.
            TripForms.choose(TripForms.field(main, "Fishing area"), 1, 1);
            main.onBackPressed();
            TestSupport.idleFor(500);
        }
        View list = TripForms.top(main).getView();
        String overlap = ((TextView) list.findViewById(R.id.errorTitle)).getText().toString();
        // The two tow names may come in either order, so both are accepted.
        assertTrue(overlap, overlap.equals("Tow 1 / Tow 2") || overlap.equals("Tow 2 / Tow 1"));

        TripForms.tapRow(main, "Set 2");
        assertEquals(View.VISIBLE, TripForms.top(main).getView().findViewById(R.id.errorSummaryView).getVisibility());
        TripForms.button(main, "Submit").performClick();
        TestSupport.idleFor(300);
        // Submit is refused with an overlap toast, and the button keeps its Submit label.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Overlapping tow"));
        assertEquals("Submit", TripForms.button(main, "Submit").getText().toString());

        // Moving this tow's start to 14:00 ends the overlap, so the error summary is hidden.
        TripForms.pickDate(TripForms.field(main, "Set start"), 2026, 11, 10, 14, 0);
        assertEquals(View.GONE, TripForms.top(main).getView().findViewById(R.id.errorSummaryView).getVisibility());
        TripForms.button(main, "Submit").performClick();
        TestSupport.idleFor(300);
        // button throws an AssertionError unless a button now reads "Submitted", so this call is
        // the check that submitting went through.
        TripForms.button(main, "Submitted");
    }

    @Test
    public void newFormStopsAtTheDefinitionsLimit() throws Exception {
        // The observer login, whose stored forms sit under user id "12".
        MainActivity main = TripForms.openTrip("aso@example.com", "observer1");
        TripForms.tapRow(main, "Salmon samples");
        newForm(main);
        // A second new form is refused with a toast and no file is written, so one stored copy
        // remains.
        shadowOf(main).clickMenuItem(R.id.action_new_form);
        TestSupport.idleFor(300);
        assertEquals("This form type only allows 1 copy.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TripForms.stored("12", "SalmonBiologySample").size());
    }
}

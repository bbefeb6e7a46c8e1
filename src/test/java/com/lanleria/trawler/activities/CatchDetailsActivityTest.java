/*
 * Drives the observer's catch screen through its real views, menu items and dialogs under
 * Robolectric. Each test signs in through a TripFixture that holds one stored ObserverSet form,
 * opens that set from the form list and taps its catch button. It then types rows or halibut
 * samples and leaves the screen. Finally it reads the form back from storage and compares the
 * saved catch array, the recently used species and the error texts with the values the app should
 * produce. The fixture is rebuilt before and closed after every test, so each test starts from the
 * same single set "tow-1".
 */
package com.lanleria.trawler.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.catchsummary.TripFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The observer's catch of a set (job 25) and its halibut samples (job 26), opened from an ObserverSet form. */
@RunWith(RobolectricTestRunner.class)
public class CatchDetailsActivityTest {
    /**
     * Holds the fixture for one test only; signIn builds it and stop releases it, so no state is
     * carried from one test into the next.
     */
    private TripFixture fx;

    @Before
    public void signIn() throws Exception {
        fx = new TripFixture("aso@example.com", "observer1");
        // Seeds the one set that the list shows as "Tow 1": set number 1 with a start date and
        // time but no catch array, so the catch screen opens with nothing stored.
        fx.writeForm("700101", "ObserverSet", "tow-1", "{\"set_number\":\"1\",\"start_date\":\"12/14/2026\",\"start_time\":\"08:00\"}");
    }

    @After
    public void stop() {
        // Runs after every test, failed ones included, so whatever the fixture opened is released
        // before the next fixture is built.
        fx.close();
    }

    /** Opens the set form of the list and taps its catch button, as the observer does. */
    private ActivityController<CatchDetailsActivity> openCatch() throws Exception {
        fx.openFormList("700101", "Observed sets");
        fx.clickRow("Tow 1");
        fx.main.findViewById(R.id.catch_edit_button).performClick();
        // startNext builds the activity that the catch button asked to start; the idle that
        // follows gives the main looper time to handle the work the new screen posted before rows
        // are read.
        ActivityController<CatchDetailsActivity> controller = fx.startNext(CatchDetailsActivity.class);
        TestSupport.idleFor(200);
        return controller;
    }

    /**
     * The tests treat index 0 as the most recently added row: each add is followed by filling row
     * 0, and older rows move down one place.
     */
    static View row(CatchDetailsActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.catch_form_row_container)).getChildAt(index);
    }

    /** Types a species (leaving the field picks it from the list), pieces and weight, and picks utilization and composition. */
    static void fillRow(View row, String species, String pieces, String weight, int utilization, int composition) throws Exception {
        AutoCompleteTextView name = row.findViewById(R.id.species_name_autocompletetextview);
        EditText piecesText = row.findViewById(R.id.species_pieces_edittext);
        EditText weightText = row.findViewById(R.id.species_weight_edittext);
        // Each field gets focus before its text is set, because the species is picked from the
        // list only when its field loses focus; moving focus to pieces is what commits the
        // species.
        name.requestFocus();
        name.setText(species);
        piecesText.requestFocus();
        piecesText.setText(pieces);
        weightText.requestFocus();
        weightText.setText(weight);
        ((Spinner) row.findViewById(R.id.species_utilization_spinner)).setSelection(utilization);
        ((Spinner) row.findViewById(R.id.species_composition_spinner)).setSelection(composition);
        // Focus changes and spinner selections post work to the main looper; idling lets those
        // listeners run before the caller inspects the row.
        TestSupport.idleFor(100);
    }

    @Test
    public void observerEntersCatchRowsDeletesOneAndLeaves() throws Exception {
        ActivityController<CatchDetailsActivity> controller = openCatch();
        CatchDetailsActivity activity = controller.get();
        // options: 1 Retained (201), 2 Discarded (202); compositions: 1 Sampled (301), 2 Estimated (302)
        fillRow(row(activity, 0), "Sablefish", "3", "40", 1, 2);
        // The menu's add button inserts a new empty row on top, which is why every fill targets
        // row 0 again.
        shadowOf(activity).clickMenuItem(R.id.action_add_button);
        fillRow(row(activity, 0), "Pacific Cod", "5", "25", 2, 1);
        shadowOf(activity).clickMenuItem(R.id.action_add_button);
        fillRow(row(activity, 0), "Lingcod", "1", "9", 1, 1);
        // Deletes the newest row (Lingcod); the delete first asks for confirmation, and the
        // dialog's positive button is what removes it.
        row(activity, 0).findViewById(R.id.delete_species_button).performClick();
        TestSupport.idleFor(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        // The form is read only after going back, which is where the rows are expected to have
        // been written into the set form.
        fx.back(controller);

        // Saved order is the order of entry (Sablefish, then Pacific Cod), not the on-screen
        // order, and each choice is stored by its mainId: for Sablefish, utilization 1 gives 201
        // and composition 2 gives 302.
        JSONArray saved = new JSONObject(fx.readForm("700101", "ObserverSet", "tow-1")).getJSONArray("catch");
        assertEquals(2, saved.length());
        assertEquals("{\"species\":{\"mainId\":101},\"pieces\":3,\"weight\":40,\"catch_utilization_type\":{\"mainId\":201},"
                + "\"species_composition_method_type\":{\"mainId\":302}}", saved.getJSONObject(0).toString());
        assertEquals("{\"species\":{\"mainId\":104},\"pieces\":5,\"weight\":25,\"catch_utilization_type\":{\"mainId\":202},"
                + "\"species_composition_method_type\":{\"mainId\":301}}", saved.getJSONObject(1).toString());
        // Two distinct species were saved, so the remembered set under key "12" holds two entries;
        // the deleted Lingcod adds none.
        Set<String> recent = fx.main.getSharedPreferences("pref_stored_user_species", Context.MODE_PRIVATE).getStringSet("12", null);
        assertEquals(2, recent.size());

        // Opened again: the stored rows come back, and the recently used species lead the list.
        CatchDetailsActivity again = openCatch().get();
        // Reopening rebuilds both saved rows from the form instead of starting with one empty row.
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.catch_form_row_container)).getChildCount());
        shadowOf(again).clickMenuItem(R.id.action_add_button);
        AutoCompleteTextView name = row(again, 0).findViewById(R.id.species_name_autocompletetextview);
        // The two recent species lead the adapter in either order; on failure the message shows
        // both. A "-----" entry follows them and separates them from the rest of the list.
        assertTrue(name.getAdapter().getItem(0).toString() + name.getAdapter().getItem(1),
                (name.getAdapter().getItem(0) + "," + name.getAdapter().getItem(1)).matches("(Sablefish|Pacific Cod),(Sablefish|Pacific Cod)"));
        assertEquals("-----", name.getAdapter().getItem(2).toString());
    }

    /** Fills the top sample row: condition, measurement type, length (the weight follows from it) and pieces. */
    static void fillSample(CatchDetailsActivity activity, int condition, int measurement, String length, String pieces) {
        // As with catch rows, the newest sample row sits at index 0 of mainListTable.
        View row = ((ViewGroup) activity.findViewById(R.id.mainListTable)).getChildAt(0);
        ((Spinner) row.findViewById(R.id.speciesConditionSpinner)).setSelection(condition);
        ((Spinner) row.findViewById(R.id.sampleMeasurementSpinner)).setSelection(measurement);
        // Idles after the two spinner selections so their listeners have run before the length and
        // pieces are typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) row.findViewById(R.id.lengthEditText)).setText(length);
        ((EditText) row.findViewById(R.id.piecesEditText)).setText(pieces);
    }

    @Test
    public void halibutSamplesGiveTheRowItsWeightPiecesAndMethod() throws Exception {
        ActivityController<CatchDetailsActivity> controller = openCatch();
        CatchDetailsActivity activity = controller.get();
        // utilization 3: Halibut released (sampled), which opens the discarded samples screen
        fillRow(row(activity, 0), "Pacific Halibut", "", "", 3, 0);
        View samplesButton = row(activity, 0).findViewById(R.id.samples_species_button);
        assertEquals(View.VISIBLE, samplesButton.getVisibility());
        // The samples button is visible only for this utilization; tapping it switches the same
        // activity to the samples screen, which is why its fields are found through the activity.
        samplesButton.performClick();
        TestSupport.idleFor(100);

        // conditions: 1 Excellent (x0.20), 3 Dead (x0.83 from 80 cm); measurement 1: Pieces
        fillSample(activity, 1, 1, "60", "1");
        // The second sample goes on top, so the dead 90 cm sample is filled at index 0.
        shadowOf(activity).clickMenuItem(R.id.action_add_button);
        fillSample(activity, 3, 1, "90", "1");
        ((EditText) activity.findViewById(R.id.totalPiecesEditText)).setText("2");
        // round weights from the table: 60 cm 5.3 lb, 90 cm 19.8 lb; discarded 25.1 -> 25,
        // dead 5.3*0.20 + 19.8*0.83 = 17.494 -> 17, live 25 - 17 = 8
        assertEquals("25", ((EditText) activity.findViewById(R.id.totalDiscardedWeight)).getText().toString());
        assertEquals("17", ((EditText) activity.findViewById(R.id.totalDeadWeightEditText)).getText().toString());
        assertEquals("8", ((EditText) activity.findViewById(R.id.totalLiveWeightEditText)).getText().toString());

        // Back on the samples screen asks what to do; the negative button saves the samples into
        // the catch row, while the neutral button, used in the last test, leaves without saving.
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(200);

        // The saved samples fill in the catch row: its weight becomes the discarded total, 25, and
        // its pieces the total pieces, 2.
        assertEquals("25", ((EditText) row(activity, 0).findViewById(R.id.species_weight_edittext)).getText().toString());
        assertEquals("2", ((EditText) row(activity, 0).findViewById(R.id.species_pieces_edittext)).getText().toString());
        JSONObject saved = new JSONObject(fx.readForm("700101", "ObserverSet", "tow-1")).getJSONArray("catch").getJSONObject(0);
        assertEquals(103, saved.getJSONObject("species").getInt("mainId"));
        assertEquals(2, saved.getInt("pieces"));
        assertEquals(25, saved.getInt("weight"));
        // Option 3 is stored with mainId 203.
        assertEquals(203, saved.getJSONObject("catch_utilization_type").getInt("mainId"));
        // every piece measured: method "Fully measured"
        assertEquals(303, saved.getJSONObject("species_composition_method_type").getInt("mainId"));
        // The dead and live totals, the sample count and every sample are stored on the row beside
        // the plain catch fields.
        assertEquals(17, saved.getInt("total_dead_weight"));
        assertEquals(8, saved.getInt("total_live_weight"));
        assertEquals(2, saved.getInt("total_samples"));
        assertEquals(2, saved.getJSONArray("halibut_samples").length());
    }

    @Test
    public void rowMistakesShowTheAppsMessages() throws Exception {
        CatchDetailsActivity activity = openCatch().get();
        // A weight of 0 is rejected, but the error appears only once focus leaves the weight
        // field, hence the focus move to pieces.
        fillRow(row(activity, 0), "Sablefish", "3", "0", 1, 2);
        EditText weight = row(activity, 0).findViewById(R.id.species_weight_edittext);
        row(activity, 0).findViewById(R.id.species_pieces_edittext).requestFocus();
        assertEquals("Must be greater than zero", weight.getError().toString());
        weight.requestFocus();
        weight.setText("1000000");
        row(activity, 0).findViewById(R.id.species_pieces_edittext).requestFocus();
        // The upper bound excludes 1,000,000 itself: a weight of 1000000 already fails.
        assertEquals("Must be less than 1,000,000", weight.getError().toString());
        // Restores a valid weight, so the only fault left below is the duplicate row.
        weight.setText("40");

        // a second row with the same species, utilization and composition: both rows turn red
        shadowOf(activity).clickMenuItem(R.id.action_add_button);
        // Each row passes on its own, but repeating the first row's species, utilization 1 and
        // composition 2 marks both rows red and makes the form invalid.
        fillRow(row(activity, 0), "Sablefish", "1", "5", 1, 2);
        int red = com.lanleria.core.helpers.ResourceHelper.getColor(R.color.error_red);
        assertEquals(red, ((android.graphics.drawable.ColorDrawable) row(activity, 0).getBackground()).getColor());
        assertEquals(red, ((android.graphics.drawable.ColorDrawable) row(activity, 1).getBackground()).getColor());
        // isFormValid is read statically from the fragment, so it reflects the form currently on
        // screen.
        assertEquals(false, com.lanleria.trawler.measurements.ObserverCatchFragment.isFormValid());
    }

    @Test
    public void halibutSamplesAreNotSavedWithoutTheirTotalPieces() throws Exception {
        CatchDetailsActivity activity = openCatch().get();
        // Halibut with utilization 3 again, with pieces and weight left empty.
        fillRow(row(activity, 0), "Pacific Halibut", "", "", 3, 0);
        row(activity, 0).findViewById(R.id.samples_species_button).performClick();
        TestSupport.idleFor(100);
        // One sample of 2 pieces; total pieces is left empty so that the first check is hit.
        fillSample(activity, 1, 1, "60", "2");
        EditText totalPieces = activity.findViewById(R.id.totalPiecesEditText);

        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(100);
        // Saving without total pieces keeps the samples screen open and puts the error on that
        // field.
        assertEquals("Must not be empty or 0", totalPieces.getError().toString());

        // A total of 1 is below the 2 sampled pieces, so the second check fails.
        totalPieces.setText("1");
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(100);
        assertEquals("Total sampled pieces can't be greater than total pieces", totalPieces.getError().toString());

        // leaving without saving gives the catch row nothing
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the neutral choice the samples views are gone, so findViewById returns null, and
        // the catch row's weight stays empty.
        TestSupport.idleFor(200);
        assertEquals(null, activity.findViewById(R.id.totalPiecesEditText));
        assertEquals("", ((EditText) row(activity, 0).findViewById(R.id.species_weight_edittext)).getText().toString());
    }
}

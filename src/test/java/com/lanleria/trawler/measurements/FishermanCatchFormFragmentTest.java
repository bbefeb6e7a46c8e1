/*
 * Robolectric tests of the skipper's catch screen for one fishing set, driven through TripFixture.
 * Before each test, a set form is written to storage, its list is opened, "Set 1" is tapped and
 * the catch button is clicked. After each test, the fixture is closed. row finds a species row by
 * its name text, addSpecies fills and accepts the add-species dialog, and savedCatch reads the
 * catch array back from the stored form. The tests cover adding, merging and deleting species,
 * cancelled or empty additions, the recently used species preference, and dialogs open during
 * activity recreation.
 */
package com.lanleria.trawler.measurements;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The skipper's catch of a set (job 27), opened from a FishermanSet form. */
@RunWith(RobolectricTestRunner.class)
public class FishermanCatchFormFragmentTest {
    /**
     * Holds the activity and its controller. fx.main must be reassigned after a recreate, because
     * the old activity is destroyed.
     */
    private TripFixture fx;

    @Before
    public void signIn() throws Exception {
        fx = new TripFixture("skipper@example.com", "skipper1");
        // The form is written before its list opens, so it appears there as "Set 1".
        fx.writeForm("700101", "FishermanSet", "set-1", "{\"set_number\":\"1\",\"start_date\":\"12/14/2026\",\"start_time\":\"08:00\"}");
        fx.openFormList("700101", "Fishing sets");
        fx.clickRow("Set 1");
        fx.main.findViewById(R.id.catch_edit_button).performClick();
        TestSupport.idleFor(300);
    }

    @After
    public void stop() {
        fx.close();
    }

    /** The catch row of this species on the screen, or null. */
    private View row(String species) {
        ViewGroup rows = fx.main.findViewById(R.id.catch_form_row_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a species_name_textview are skipped. The name must match exactly, and
            // the first match is returned.
            View row = rows.getChildAt(i).findViewById(R.id.species_name_textview);
            if (row != null && ((android.widget.TextView) row).getText().toString().equals(species)) return rows.getChildAt(i);
        }
        return null;
    }

    private void type(View row, int field, String text) {
        ((EditText) row.findViewById(field)).setText(text);
    }

    /** Adds a species through the add-species dialog: the spinner position, retained weight and pieces, then OK. */
    private void addSpecies(int position, String retainedWeight, String retainedPieces) throws Exception {
        // The menu's add button opens the add-species dialog, which becomes the latest dialog.
        shadowOf(fx.main).clickMenuItem(R.id.action_add_button);
        TestSupport.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.species_spinner)).setSelection(position);
        // Idles after the selection so the spinner's listener runs before the amounts are typed.
        TestSupport.idleFor(100);
        ((EditText) dialog.findViewById(R.id.retainedWeight)).setText(retainedWeight);
        ((EditText) dialog.findViewById(R.id.retainedPieces)).setText(retainedPieces);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
    }

    private JSONArray savedCatch() throws Exception {
        // Re-read from the stored file on each call, so each check sees what the screen has saved
        // so far.
        return new JSONObject(fx.readForm("700101", "FishermanSet", "set-1")).getJSONArray("catch");
    }

    @Test
    public void skipperEntersCatchAddsASpeciesAndDeletesIt() throws Exception {
        View sablefish = row("Sablefish");
        // a fixed species row has no Delete
        assertEquals(View.GONE, sablefish.findViewById(R.id.delete_species_button).getVisibility());
        // setText without focus fills the Sablefish row's amounts.
        type(sablefish, R.id.species_retained_weight_edittext, "120");
        type(sablefish, R.id.species_released_weight_edittext, "15");
        type(sablefish, R.id.species_retained_pieces_edittext, "30");
        // dialog list: Select..., Recently used, -----, then the offload species; 7 is Yelloweye Rockfish
        addSpecies(7, "50", "8");
        // The new species is saved as the second catch entry, after the fixed Sablefish row. It is
        // compared as the full JSON string, so key order and number form matter.
        assertEquals("{\"fisherman_species\":{\"mainId\":106},\"retained_weight\":50,\"released_weight\":0,\"retained_pieces\":8,"
                + "\"released_pieces\":0,\"average_piece_weight\":6,\"primary_unit_of_measure_type\":0}", savedCatch().getJSONObject(1).toString());
        // the species now leads the dialog's recently used entries, and Sablefish (4) adds to its row: 120 + 30
        addSpecies(4, "30", "");

        // Deleting the added row asks first, and the positive button confirms.
        row("Yelloweye Rockfish (442)").findViewById(R.id.delete_species_button).performClick();
        TestSupport.idleFor(100);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);

        assertNull(row("Yelloweye Rockfish (442)"));
        JSONArray saved = savedCatch();
        assertEquals(1, saved.length());
        // One entry remains: Sablefish with the merged retained weight of 150 and the typed
        // released weight and pieces.
        assertEquals("{\"fisherman_species\":{\"mainId\":101},\"retained_weight\":150,\"released_weight\":15,\"retained_pieces\":30,"
                + "\"released_pieces\":0,\"average_piece_weight\":4.5,\"primary_unit_of_measure_type\":0}", saved.getJSONObject(0).toString());
    }

    @Test
    public void cancelledOrEmptyAdditionsAddNoRowAndPiecesNeedAWeight() throws Exception {
        // The add dialog is opened and then cancelled after a species and a weight are chosen.
        shadowOf(fx.main).clickMenuItem(R.id.action_add_button);
        TestSupport.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.species_spinner)).setSelection(7);
        ((EditText) dialog.findViewById(R.id.retainedWeight)).setText("50");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(100);
        assertNull(row("Yelloweye Rockfish (442)"));
        // Cancelling records nothing in the user's recently used species set (key "11").
        assertNull(fx.main.getSharedPreferences("pref_stored_user_species", 0).getStringSet("11", null));

        // OK without amounts: the species is remembered as recently used, but gets no row
        addSpecies(7, "", "");
        assertNull(row("Yelloweye Rockfish (442)"));
        // An OK without amounts still stores one recently used entry.
        assertEquals(1, fx.main.getSharedPreferences("pref_stored_user_species", 0).getStringSet("11", null).size());

        // pieces without a weight: the row says so once the user leaves it
        View lingcod = row("Lingcod");
        // Pieces are typed while the field has focus. Moving focus to another row is what makes
        // the row check itself.
        EditText pieces = lingcod.findViewById(R.id.species_retained_pieces_edittext);
        pieces.requestFocus();
        pieces.setText("3");
        row("Sablefish").findViewById(R.id.species_retained_weight_edittext).requestFocus();
        // The error is set on the species name view of the row, not on the pieces field.
        assertEquals("Weight must be specified", ((android.widget.TextView) lingcod.findViewById(R.id.species_name_textview)).getError().toString());
    }

    @Test
    public void dialogsOpenWhileTheScreenIsRecreatedCloseAndChangeNothing() throws Exception {
        // A species is added and its delete confirmation is left open across a recreate.
        addSpecies(7, "50", "8");
        row("Yelloweye Rockfish (442)").findViewById(R.id.delete_species_button).performClick();
        TestSupport.idleFor(100);
        // recreate destroys the activity and builds a new one, which the following get picks up.
        fx.mainController.recreate();
        fx.main = fx.mainController.get();
        TestSupport.idleFor(300);
        // After recreation, the confirmation dialog fragment is gone.
        assertNull(fx.main.getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment"));

        // The add dialog is opened next and likewise left open across a recreate.
        shadowOf(fx.main).clickMenuItem(R.id.action_add_button);
        TestSupport.idleFor(100);
        fx.mainController.recreate();
        fx.main = fx.mainController.get();
        TestSupport.idleFor(300);
        // The add dialog is gone too, and the stored catch still has just the one species added
        // earlier.
        assertNull(fx.main.getSupportFragmentManager().findFragmentByTag("FishermanCatchFormFragment"));
        assertEquals(1, savedCatch().length());
    }

    @Test
    public void aRecentSpeciesMissingFromTheListAddsNoRow() throws Exception {
        // The stored recently used entry names a species that is not in the offload species list.
        fx.main.getSharedPreferences("pref_stored_user_species", 0).edit()
                .putStringSet("11", java.util.Collections.singleton("1700000000Unknown Fish")).commit();
        // list: Select..., Recently used, Unknown Fish, -----, then the offload species; 8 is Yelloweye Rockfish
        shadowOf(fx.main).clickMenuItem(R.id.action_add_button);
        TestSupport.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.species_spinner)).setSelection(8);
        TestSupport.idleFor(100);
        ((Spinner) dialog.findViewById(R.id.species_spinner)).setSelection(2);
        TestSupport.idleFor(100);
        ((EditText) dialog.findViewById(R.id.retainedWeight)).setText("50");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertNull(row("Yelloweye Rockfish (442)"));
    }
}

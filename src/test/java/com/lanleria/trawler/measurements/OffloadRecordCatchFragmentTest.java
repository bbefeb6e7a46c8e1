/*
 * Drives the offload record's catch screen in Robolectric through a DsmSession and checks what the
 * form saves as JSON. One test fills a single catch row and checks that round weight follows
 * product weight times conversion factor. The other builds an offal tote whose species percentages
 * split the tote weight into separate catch entries. Each test opens the offload record and then
 * the catch list, edits views with the session's type and pick helpers, and presses back so the
 * form is written before session.form.loadJson() is read.
 */
package com.lanleria.trawler.measurements;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.dsm.DsmSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.lanleria.trawler.dsm.DsmSession.pick;
import static com.lanleria.trawler.dsm.DsmSession.text;
import static com.lanleria.trawler.dsm.DsmSession.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 35 and 37: the offload record's catch rows and the offal tote, from the dsm user's form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1600dp")
public class OffloadRecordCatchFragmentTest {
    /**
     * A new session is made in setUp and closed in tearDown, so no form state carries from one
     * test to the next.
     */
    private DsmSession session;

    @Before
    public void setUp() throws Exception {
        session = new DsmSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Sablefish (101), Harbour Seafoods (502), Landed (601), Dressed (702), Frozen (802): the stand-in's factor is 1.6 for
     * the server trip's vessel (1); a factor typed over it counts with its decimals.
     */
    @Test
    public void catchRowGetsItsVesselsFactorAndRoundWeightAndIsSaved() throws Exception {
        MainActivity main = session.openOffloadRecord();
        session.openCatch();
        View row = session.catchRow("Sablefish (455)", "Harbour Seafoods", 1, 2, 2);
        type(row.findViewById(R.id.species_product_weight_edittext), "100");
        type(row.findViewById(R.id.species_pieces_edittext), "12");

        // The factor field is filled from the trip's vessel before the user types one, and round
        // weight is product weight times factor: 100 × 1.6 = 160.
        assertEquals("1.6", text(row, R.id.species_conversion_edittext));
        assertEquals("160", text(row, R.id.species_round_weight_edittext));   // 100 x 1.6
        // Typing 1.05 over the filled factor recomputes round weight as 100 × 1.05 = 105, so the
        // factor's decimals are kept rather than truncated.
        type(row.findViewById(R.id.species_conversion_edittext), "1.05");
        assertEquals("105", text(row, R.id.species_round_weight_edittext));

        // Back leaves the catch screen and the form is expected to be saved; the 200 ms idle lets
        // that finish before the JSON is loaded.
        main.onBackPressed();
        TestSupport.idleFor(200);
        JSONObject saved = session.form.loadJson();
        // Each picked list item is stored as an object whose mainId is checked, while typed
        // numbers are stored as plain values.
        assertEquals(0, saved.getInt("u_of_m"));
        JSONObject entry = saved.getJSONArray("catch").getJSONObject(0);
        assertEquals(101, entry.getJSONObject("species").getInt("mainId"));
        assertEquals(502, entry.getJSONObject("buyer_processor").getInt("mainId"));
        assertEquals(601, entry.getJSONObject("category").getInt("mainId"));
        assertEquals(702, entry.getJSONObject("state").getInt("mainId"));
        assertEquals(802, entry.getJSONObject("form").getInt("mainId"));
        assertEquals(100.0, entry.getDouble("weight"), 0);
        assertEquals(1.05, entry.getDouble("conversion_factor"), 0);
        assertEquals(105, entry.getInt("round_weight"));
        assertEquals(12, entry.getInt("pieces"));
        // The summary total shows the round weight, 105, not the product weight of 100.
        assertEquals("105", text(main.getWindow().getDecorView(), R.id.catch_summary_total_weight_textview));
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not currently laid out,
     * and in that case this call throws a NullPointerException.
     */
    private static View at(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Offal (602), Round (701), Fresh (801), tote 400 as number 3: Pacific Cod 75% (factor 1.0) and Lingcod 25% (no factor). */
    @Test
    public void offalToteAddsTheCatchRowsItComputes() throws Exception {
        MainActivity main = session.openOffloadRecord();
        session.openCatch();
        shadowOf(main).clickMenuItem(R.id.action_add_offal_button);
        TestSupport.idleFor(200);
        RecyclerView tote = main.findViewById(R.id.species_recycler_view);
        // Position 0 of the list is the tote header with its spinners and tote fields, and species
        // rows follow it.
        View header = at(tote, 0);
        pick((Spinner) header.findViewById(R.id.categorySpinner), 2);
        pick((Spinner) header.findViewById(R.id.stateSpinner), 1);
        pick((Spinner) header.findViewById(R.id.formSpinner), 1);
        type(header.findViewById(R.id.toteWeightEditText), "400");
        type(header.findViewById(R.id.toteNumberEditText), "3");
        type(at(tote, 1).findViewById(R.id.speciesAutoComplete), "Pacific Cod (222)");
        type(at(tote, 1).findViewById(R.id.percentEditText), "75");
        // Adding a tote row puts the new, empty row at position 1 and pushes Pacific Cod to
        // position 2, so the next species is again typed at position 1.
        main.findViewById(R.id.fab_add_tote).performClick();
        TestSupport.idleFor(200);
        type(at(tote, 1).findViewById(R.id.speciesAutoComplete), "Lingcod (467)");
        type(at(tote, 1).findViewById(R.id.percentEditText), "25");
        // Each row's weight is the tote weight times its percent: 400 × 25% = 100 for Lingcod at
        // position 1, and 400 × 75% = 300 for Pacific Cod at position 2.
        assertEquals("100", text(at(tote, 1), R.id.weightEditText));
        assertEquals("300", text(at(tote, 2), R.id.weightEditText));

        // The first back press raises a dialog. Its neutral button is clicked, and a second back
        // press leaves the screen so the form is saved.
        main.onBackPressed();
        TestSupport.idleFor(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idleFor(200);
        main.onBackPressed();
        TestSupport.idleFor(200);

        JSONArray saved = session.form.loadJson().getJSONArray("catch");
        // There is one catch entry per species row, in list order, so the entry weighing 100 comes
        // before the one weighing 300.
        assertEquals(2, saved.length());
        // The first entry has no factor, so optDouble and optInt fall back to 0 for the absent
        // fields; the second has round weight 300 × 1.0 = 300.
        double[][] expected = {{102, 100, 0, 0}, {104, 300, 1.0, 300}};   // species, weight, factor, round weight
        for (int i = 0; i < 2; i++) {
            JSONObject entry = saved.getJSONObject(i);
            assertEquals((int) expected[i][0], entry.getJSONObject("species").getInt("mainId"));
            // No buyer is picked in this test, yet every entry is expected to carry buyer 501. All
            // entries share the header's category, state and form.
            assertEquals(501, entry.getJSONObject("buyer_processor").getInt("mainId"));
            assertEquals(602, entry.getJSONObject("category").getInt("mainId"));
            assertEquals(701, entry.getJSONObject("state").getInt("mainId"));
            assertEquals(801, entry.getJSONObject("form").getInt("mainId"));
            assertEquals(expected[i][1], entry.getDouble("weight"), 0);
            assertEquals(expected[i][2], entry.optDouble("conversion_factor", 0), 0);
            assertEquals((int) expected[i][3], entry.optInt("round_weight"));
            // Each entry keeps a totes array whose first tote records that species' share of the
            // weight and the tote number 3.
            JSONObject offal = entry.getJSONArray("totes").getJSONObject(0);
            assertEquals(expected[i][1], offal.getDouble("weight"), 0);
            assertEquals(3, offal.getInt("number"));
        }
    }
}

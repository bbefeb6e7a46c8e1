/*
 * Checks the offload record summary screen against a catch written straight into the form of a
 * DsmSession. The test overwrites the form content, clicks the summary button and builds the
 * summary activity from the intent that the click started for a result. It then switches the
 * action bar navigation to each of the three views. Every expected number follows from the three
 * CATCH entries.
 */
package com.lanleria.trawler.activities;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.dsm.DsmSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.lanleria.trawler.dsm.DsmSession.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 38: the offload record summary from the form's summary button, its three views computed from the form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class OffloadRecordSummaryActivityTest {
    /** Catch rows as the catch and totes screens write them (lbs). */
    private static final String CATCH = "[" +
            "{uuid:'a', species:{mainId:102}, buyer_processor:{mainId:502}, category:{mainId:601}, state:{mainId:702}, form:{mainId:802}," +
            " weight:180, conversion_factor:1.5, round_weight:270, pieces:12," +
            " totes:[{weight:80, number:8, truck_number:2, hold:{mainId:901}, index:2}, {weight:100, number:7, truck_number:2, index:1}]}," +
            "{uuid:'b', species:{mainId:104}, buyer_processor:{mainId:503}, category:{mainId:601}, state:{mainId:701}, form:{mainId:801}," +
            " weight:300, conversion_factor:1.0, round_weight:300, pieces:5}," +
            "{uuid:'c', species:{mainId:101}, buyer_processor:{mainId:502}, category:{mainId:601}, state:{mainId:701}, form:{mainId:801}," +
            " weight:50, conversion_factor:1.0, round_weight:50, totes:[{weight:50, number:9, truck_number:1, index:1}]}]";
    /**
     * A new session is opened for each test and closed in tearDown.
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

    @Test
    public void summaryShowsCatchByTruckValidationRecordAndPlantTally() throws Exception {
        MainActivity main = session.openOffloadRecord();
        JSONObject form = session.form.loadJson();
        // The form content is rewritten before the summary button is clicked, so the summary is
        // computed from these values.
        form.put("validation_reference_number", "VR-7").put("catch", new org.json.JSONArray(CATCH));
        session.form.writeContent(form.toString());
        main.findViewById(R.id.catch_summary_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        OffloadRecordSummaryActivity summary = Robolectric.buildActivity(OffloadRecordSummaryActivity.class, opened).setup().get();
        TestSupport.idleFor(200);
        View screen = summary.getWindow().getDecorView();

        // Catch summary, all trucks: 180 + 300 + 50 product, 270 + 300 + 50 round; rows by species name.
        assertEquals("530", text(screen, R.id.tvProductWeight));
        assertEquals("620", text(screen, R.id.tvRoundWeight));
        ListView rows = summary.findViewById(R.id.lvOffloadRecordTruckSummary);
        // Entry 'a' has two totes, so its row shows "2". Entry 'b' has no totes list, so its row
        // shows "n/a".
        assertEquals("Lingcod (467)", text(rows.getChildAt(0), R.id.offload_record_truck_summary_species_name));
        assertEquals("2", text(rows.getChildAt(0), R.id.offload_record_truck_summary_totes));
        assertEquals("n/a", text(rows.getChildAt(1), R.id.offload_record_truck_summary_totes));
        // After two clicks on the species header the rows are in reverse name order, so Sablefish,
        // last in the alphabet, comes first.
        summary.findViewById(R.id.offload_truck_summary_header_species).performClick();
        summary.findViewById(R.id.offload_truck_summary_header_species).performClick();
        TestSupport.idleFor(100);
        assertEquals("Sablefish (455)", text(rows.getChildAt(0), R.id.offload_record_truck_summary_species_name));
        // Truck 2 (spinner: All, 1, 2, None) holds only the Lingcod totes.
        ((Spinner) summary.findViewById(R.id.truck_number_spinner)).setSelection(2);
        TestSupport.idleFor(100);
        assertEquals(1, rows.getChildCount());
        assertEquals("180", text(screen, R.id.tvProductWeight));
        assertEquals("270", text(rows.getChildAt(0), R.id.offload_record_truck_summary_round_weight));

        // Validation record summary: round weights and pieces per species in its listed order, buyers sorted.
        summary.getSupportActionBar().setSelectedNavigationItem(1);
        TestSupport.idleFor(200);
        assertEquals("VR-7", text(screen, R.id.validationpreference));
        assertEquals("620", text(screen, R.id.tvTotalRoundWeight));
        assertEquals("17", text(screen, R.id.tvTotalPieces));
        assertEquals("Coastal Fish Co.,\nHarbour Seafoods", text(screen, R.id.buyer));
        LinearLayout species = summary.findViewById(R.id.llsummarydetails);
        String[][] expected = {{"Pacific Cod (222)", "300", "5"}, {"Lingcod (467)", "270", "12"}, {"Sablefish (455)", "50", ""}};
        assertEquals(3, species.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(species.getChildAt(i), R.id.offload_record_validation_summary_key));
            assertEquals(expected[i][1], text(species.getChildAt(i), R.id.offload_record_validation_summary_value));
            assertEquals(expected[i][2], text(species.getChildAt(i), R.id.offload_record_validation_pieces));
        }

        // Plant tally summary: the first group (Lingcod) has totes 1-2 of 100 + 80.
        summary.getSupportActionBar().setSelectedNavigationItem(2);
        TestSupport.idleFor(200);
        ListView tally = summary.findViewById(R.id.fragment_offload_tote_tally_summary_listView);
        assertEquals(1, tally.getChildCount());
        assertEquals("1 - 2", text(tally.getChildAt(0), R.id.range));
        assertEquals("180", text(tally.getChildAt(0), R.id.weight));
        assertEquals("180", text(tally.getChildAt(0), R.id.total));
    }
}

package com.lanleria.trawler.dsm.tote;

import android.view.View;
import android.widget.ListView;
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

import static com.lanleria.trawler.dsm.DsmSession.pick;
import static com.lanleria.trawler.dsm.DsmSession.text;
import static com.lanleria.trawler.dsm.DsmSession.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36 and 39: a catch row's totes and the species' plant tally. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1600dp")
public class AddToteFragmentTest {
    private DsmSession session;

    @Before
    public void setUp() throws Exception {
        session = new DsmSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private View tote(MainActivity main, String weight, String number, String truck) throws Exception {
        // The tote fields are always typed into the first laid-out child of the tote list.
        View row = ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0);
        type(row.findViewById(R.id.add_totes_weight_edit_text), weight);
        type(row.findViewById(R.id.add_totes_number_edit_text), number);
        // A null truck leaves the truck field as it is.
        if (truck != null) type(row.findViewById(R.id.add_totes_truck_number_edit_text), truck);
        return row;
    }

    /** Lingcod, Dressed, Frozen (factor 1.5): totes 120 and 80 less 20 of ice give 180, round 270. */
    @Test
    public void totesAndIceWeightMakeTheRowsWeightsAndAreSaved() throws Exception {
        MainActivity main = session.openOffloadRecord();
        session.openCatch();
        session.catchRow("Lingcod (467)", "Harbour Seafoods", 1, 2, 2).findViewById(R.id.totes_button).performClick();
        TestSupport.idleFor(200);

        View first = tote(main, "120", "7", "2");
        pick((Spinner) first.findViewById(R.id.add_totes_hold_spinner), 1);
        main.findViewById(R.id.fab_add_tote).performClick();
        TestSupport.idleFor(100);
        tote(main, "80", "8", null);
        type(main.findViewById(R.id.fragment_add_tote_ice_weight), "20");

        View screen = main.getWindow().getDecorView();
        assertEquals("180", text(screen, R.id.fragment_add_tote_product_weight));
        assertEquals("270", text(screen, R.id.fragment_add_tote_round_weight));

        // The first back leaves the totes screen and the second leaves the catch screen; the saved
        // catch entry is read only after both.
        main.onBackPressed();
        TestSupport.idleFor(200);
        main.onBackPressed();
        TestSupport.idleFor(200);
        JSONObject entry = session.form.loadJson().getJSONArray("catch").getJSONObject(0);
        // Weight and ice weight are read as doubles, but the round weight is read as an int.
        assertEquals(180.0, entry.getDouble("weight"), 0);
        assertEquals(20.0, entry.getDouble("ice_weight"), 0);
        assertEquals(270, entry.getInt("round_weight"));
        JSONArray totes = entry.getJSONArray("totes");
        assertEquals(2, totes.length());
        assertEquals(80.0, totes.getJSONObject(0).getDouble("weight"), 0);
        assertEquals(8, totes.getJSONObject(0).getInt("number"));
        assertEquals(2, totes.getJSONObject(0).getInt("truck_number"));
        assertEquals(901, totes.getJSONObject(0).getJSONObject("hold").getInt("mainId"));
        // index follows the order of entry: the tote typed second carries index 2 and is saved
        // first in the array, ahead of the first tote with index 1.
        assertEquals(2, totes.getJSONObject(0).getInt("index"));
        assertEquals(120.0, totes.getJSONObject(1).getDouble("weight"), 0);
        assertEquals(7, totes.getJSONObject(1).getInt("number"));
        assertEquals(1, totes.getJSONObject(1).getInt("index"));
    }

    /** In kilograms a tote of 120 with factor 1.5 gives a round weight of 180 kg, shown and saved as 397 lbs. */
    @Test
    public void inKilogramsTheRoundWeightIsInPoundsUnderAPoundsTitle() throws Exception {
        MainActivity main = session.openOffloadRecord();
        // The kilogram button is pressed before the catch screen opens, so that screen already
        // works in kilograms.
        main.findViewById(R.id.kgsRationButton).performClick();
        session.openCatch();
        session.catchRow("Lingcod (467)", "Harbour Seafoods", 1, 2, 2).findViewById(R.id.totes_button).performClick();
        TestSupport.idleFor(200);
        tote(main, "120", "7", "2");

        View screen = main.getWindow().getDecorView();
        assertEquals("Round Weight (lbs)", text(screen, R.id.fragment_add_tote_round_weight_title));
        // 180 kg × 2.20462 ≈ 396.8, so showing 397 and not 396 means the pound value is rounded,
        // not cut off.
        assertEquals("397", text(screen, R.id.fragment_add_tote_round_weight));
    }

    /** Twelve totes of 10, 20, ... 120: totes 1-10 weigh 550, totes 11-12 weigh 230, running total 780. */
    @Test
    public void plantTallySumsTenTotesToARowWithRunningTotals() throws Exception {
        MainActivity main = session.openOffloadRecord();
        session.openCatch();
        session.catchRow("Lingcod (467)", "Harbour Seafoods", 1, 2, 2).findViewById(R.id.totes_button).performClick();
        TestSupport.idleFor(200);
        // The totes screen opens with one tote row, so the add button is pressed only before the
        // second tote and each one after it.
        for (int i = 1; i <= 12; i++) {
            if (i > 1) {
                main.findViewById(R.id.fab_add_tote).performClick();
                TestSupport.idleFor(100);
            }
            // Tote i weighs 10 × i and has number i: 10 + … + 100 = 550 for totes 1 to 10, and 110
            // + 120 = 230 for totes 11 and 12.
            tote(main, String.valueOf(10 * i), String.valueOf(i), null);
        }

        shadowOf(main).clickMenuItem(R.id.action_summary_button);
        TestSupport.idleFor(200);
        ListView tally = main.findViewById(R.id.fragment_offload_tote_tally_summary_listView);
        // Twelve totes in groups of ten make two tally rows.
        assertEquals(2, tally.getChildCount());
        // The columns of each row are the tally number, the range of tote numbers, the group's
        // weight and the running total: 550, then 550 + 230 = 780.
        String[][] expected = {{"1", "1 - 10", "550", "550"}, {"2", "11 - 12", "230", "780"}};
        for (int row = 0; row < 2; row++) {
            View line = tally.getChildAt(row);
            assertEquals(expected[row][0], text(line, R.id.index));
            assertEquals(expected[row][1], text(line, R.id.range));
            assertEquals(expected[row][2], text(line, R.id.weight));
            assertEquals(expected[row][3], text(line, R.id.total));
        }
    }
}

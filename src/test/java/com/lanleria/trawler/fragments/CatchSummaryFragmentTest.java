/*
 * Writes FishermanSet forms for trip 700101 through a TripFixture signed in as a skipper. It then
 * opens the trip's "Fishing sets" list and the summary menu item, and reads the species and tow
 * lists by asking their adapters for each row. set and fish build the JSON text of one set form
 * and one catch entry. The second test passes an empty catch array to reach the no-species state.
 */
package com.lanleria.trawler.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.catchsummary.TripFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The skipper's catch summary of a trip (job 28): by species, and by tow from the action bar list. */
@RunWith(RobolectricTestRunner.class)
public class CatchSummaryFragmentTest {
    /**
     * Created before and closed after each test; its main field is the running activity.
     */
    private TripFixture fx;

    /** A FishermanSet form as the set form stores it: positions and area as JSON text, the catch as the catch screen saves it. */
    static String set(int number, String start, String end, String lat, String lon, int area, String catches) {
        // Positions and fishing area are JSON strings nested inside the outer JSON. The minutes of
        // both positions are fixed (30.5 and 10.2), so only the degrees vary. The expected labels
        // below show area 1502 as Area 5A and 1501 as Area 3C.
        return "{\"set_number\":\"" + number + "\",\"start_date\":\"12/14/2026\",\"start_time\":\"" + start + "\","
                + "\"end_date\":\"12/14/2026\",\"end_time\":\"" + end + "\","
                + "\"start_latitude\":\"{\\\"start_latitude_degrees\\\":\\\"" + lat + "\\\",\\\"start_latitude_dec_minutes\\\":\\\"30.5\\\"}\","
                + "\"start_longitude\":\"{\\\"start_longitude_degrees\\\":\\\"" + lon + "\\\",\\\"start_longitude_dec_minutes\\\":\\\"10.2\\\"}\","
                + "\"fishing_area\":\"{\\\"mainId\\\":" + area + "}\",\"catch\":[" + catches + "]}";
    }

    static String fish(int species, int retained, int released, int retainedPieces, int releasedPieces) {
        // One catch entry: the species mainId, then weights and piece counts for retained and
        // released fish.
        return "{\"fisherman_species\":{\"mainId\":" + species + "},\"retained_weight\":" + retained + ",\"released_weight\":" + released
                + ",\"retained_pieces\":" + retainedPieces + ",\"released_pieces\":" + releasedPieces + "}";
    }

    @Before
    public void signIn() throws Exception {
        fx = new TripFixture("skipper@example.com", "skipper1");
    }

    @After
    public void stop() {
        fx.close();
    }

    static String text(View view, int id) {
        // Throws if the id is absent from the view or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryTotalsSpeciesAndTows() throws Exception {
        fx.writeForm("700101", "FishermanSet", "set-1", set(1, "08:00", "10:30", "48", "125", 1501,
                fish(101, 120, 15, 30, 2) + "," + fish(102, 40, 0, 5, 0)));
        fx.writeForm("700101", "FishermanSet", "set-2", set(2, "12:00", "14:00", "49", "126", 1502,
                fish(101, 80, 5, 20, 1) + "," + fish(104, 60, 10, 18, 3)));
        fx.openFormList("700101", "Fishing sets");
        shadowOf(fx.main).clickMenuItem(R.id.action_summary_button);
        TestSupport.idleFor(300);

        // by species, sorted by name: Lingcod 40/0/5/0, Pacific Cod 60/10/18/3, Sablefish 120+80/15+5/30+20/2+1
        ListView species = fx.main.findViewById(R.id.lvFishermanSetCatchSummary);
        assertEquals("Lingcod 40 0 5 0", row(item(species, 0)));
        assertEquals("Pacific Cod 60 10 18 3", row(item(species, 1)));
        assertEquals("Sablefish 200 20 50 3", row(item(species, 2)));
        // Position 3, after the three species rows, is the totals row: 40+60+200 = 300 retained,
        // 0+10+20 = 30 released, and 5+18+50 = 73 and 0+3+3 = 6 pieces.
        View totals = item(species, 3);
        assertEquals("300 30 73 6", text(totals, R.id.tvTotalRetainedWeight) + " " + text(totals, R.id.tvTotalReleasedWeight)
                + " " + text(totals, R.id.tvTotalRetainedPieces) + " " + text(totals, R.id.tvTotalReleasedPieces));
        // The retained total is also shown with its unit in the container, outside the list.
        assertEquals("300 lbs", text(fx.main.findViewById(R.id.container), R.id.totalRetainedWeight));

        // Navigation item 1 in the action bar switches to the by-tow view.
        fx.main.getSupportActionBar().setSelectedNavigationItem(1);
        TestSupport.idleFor(300);

        // by tow, highest set first: set 2 has 80 + 60, set 1 has 120 + 40
        ListView tows = fx.main.findViewById(R.id.towsList);
        View tow2 = item(tows, 0);
        assertEquals("2", text(tow2, R.id.towNumber));
        // Date and time are joined by one space.
        assertEquals("12/14/2026 12:00", text(tow2, R.id.towStartDateTime));
        assertEquals("12/14/2026 14:00", text(tow2, R.id.towEndDateTime));
        assertEquals("140", text(tow2, R.id.retainedWeight));
        assertEquals("Area 5A", text(tow2, R.id.towGMUArea));
        // The degrees were stored without sign, yet they are shown with N and W.
        assertEquals("49° 30.5' N   126° 10.2' W", text(tow2, R.id.towStartLatitudeLongitude));
        assertEquals("160", text(item(tows, 1), R.id.retainedWeight));
        assertEquals("Area 3C", text(item(tows, 1), R.id.towGMUArea));
        // The by-tow total, 140 + 160 = 300, matches the species total.
        assertEquals("300", text(fx.main.findViewById(R.id.container), R.id.totalRetainedWeightSummary));
    }

    @Test
    public void setsWithoutCatchShowNoSpeciesCaught() throws Exception {
        fx.writeForm("700101", "FishermanSet", "set-1", set(1, "08:00", "10:30", "48", "125", 1501, ""));
        fx.openFormList("700101", "Fishing sets");
        shadowOf(fx.main).clickMenuItem(R.id.action_summary_button);
        TestSupport.idleFor(300);
        assertEquals(View.VISIBLE, fx.main.findViewById(R.id.llNoSpeciesCaught).getVisibility());
        // With no species the list gets no adapter at all, not an empty one.
        assertEquals(null, ((ListView) fx.main.findViewById(R.id.lvFishermanSetCatchSummary)).getAdapter());
    }

    /** Row i of the list as its adapter draws it (the list may be taller than the test's screen). */
    static View item(ListView list, int i) {
        // Passing null as convertView makes the adapter build a new row on each call.
        return list.getAdapter().getView(i, null, list);
    }

    private static String row(View row) {
        // Five fields joined by single spaces, matching the expected strings.
        return text(row, R.id.fisherman_set_catch_summary_species_name) + " " + text(row, R.id.fisherman_set_catch_summary_retained_weight)
                + " " + text(row, R.id.fisherman_set_catch_summary_released_weight) + " " + text(row, R.id.fisherman_set_catch_summary_retained_pieces)
                + " " + text(row, R.id.fisherman_set_catch_summary_released_pieces);
    }
}

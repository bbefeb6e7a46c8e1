/*
 * Writes two ObserverSet forms for trip 700101 through TripFixture and opens the trip's "Observed
 * sets" list. It then checks the four summary views, reached through the action bar's navigation
 * list. tow and fish build the form JSON by joining strings. text joins several fields of a row
 * with single spaces. item asks the list's adapter for a new row view, so a row can be read
 * whether or not the list has laid it out.
 */
package com.lanleria.trawler.catchsummary;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The observer's trip summary (job 29): by species, tow, halibut and sablefish/lingcod, switched from the action bar list. */
@RunWith(RobolectricTestRunner.class)
public class TripSummaryFragmentTest {
    private TripFixture fx;

    /** An ObserverSet form as the set form and the catch screen store it. */
    static String tow(int number, String start, String end, int area, String catches) {
        // start_latitude and major_fishing_area hold JSON inside a string, so their inner quotes
        // are escaped twice: once for Java and once for the outer JSON.
        return "{\"set_number\":\"" + number + "\",\"start_date\":\"12/14/2026\",\"start_time\":\"" + start + "\","
                + "\"end_date\":\"12/14/2026\",\"end_time\":\"" + end + "\","
                + "\"start_latitude\":\"{\\\"start_latitude_degrees\\\":\\\"48\\\",\\\"start_latitude_dec_minutes\\\":\\\"30.5\\\"}\","
                + "\"major_fishing_area\":\"{\\\"mainId\\\":" + area + "}\",\"catch\":[" + catches + "]}";
    }

    /** A catch row: species, utilization (201 retained, 202 discarded, 203 halibut released sampled), pieces, weight. */
    static String fish(int species, int utilization, int pieces, int weight, String extra) {
        // extra is placed as is after the composition method, so it must be empty or begin with a
        // comma.
        return "{\"species\":{\"mainId\":" + species + "},\"pieces\":" + pieces + ",\"weight\":" + weight
                + ",\"catch_utilization_type\":{\"mainId\":" + utilization + "},\"species_composition_method_type\":{\"mainId\":302}" + extra + "}";
    }

    @Before
    public void signIn() throws Exception {
        // The fixture starts the server, signs in and waits for sync before any form is written,
        // so the forms go to that user's storage.
        fx = new TripFixture("aso@example.com", "observer1");
        // tow 1 lasts 2.0 h (10% of discards dead), tow 2 lasts 3.5 h (25%)
        fx.writeForm("700101", "ObserverSet", "tow-1", tow(1, "08:00", "10:00", 1501,
                fish(101, 201, 20, 100, "") + "," + fish(101, 202, 10, 50, "") + "," + fish(102, 202, 3, 30, "") + ","
                        + fish(103, 203, 2, 25, ",\"total_dead_weight\":17,\"total_live_weight\":8")));
        fx.writeForm("700101", "ObserverSet", "tow-2", tow(2, "12:00", "15:30", 1502,
                fish(104, 201, 14, 70, "") + "," + fish(101, 202, 8, 40, "") + ","
                        + fish(103, 203, 1, 12, ",\"total_dead_weight\":5,\"total_live_weight\":7")));
        // The list is opened only after both forms exist, so the trip's screens read both tows.
        fx.openFormList("700101", "Observed sets");
    }

    @After
    public void stop() {
        fx.close();
    }

    static String text(View view, int... ids) {
        StringBuilder texts = new StringBuilder();
        // The separator is added only once text is present, so there is no leading space. Each id
        // must be a TextView, or the cast fails.
        for (int id : ids) texts.append(texts.length() > 0 ? " " : "").append(((TextView) view.findViewById(id)).getText());
        return texts.toString();
    }

    static View item(int listId, int i, TripFixture fx) {
        ListView list = fx.main.findViewById(listId);
        // Passing null as the old view makes the adapter inflate a new row, independent of the
        // children the list has laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private View screen() {
        return fx.main.findViewById(R.id.container);
    }

    private void switchTo(int position) throws Exception {
        // Positions 1, 2 and 3 of the navigation list are the tow, halibut and sablefish/lingcod
        // views; the species view is shown first after the summary button.
        fx.main.getSupportActionBar().setSelectedNavigationItem(position);
        TestSupport.idleFor(300);
    }

    @Test
    public void summariesAreComputedFromTheTripsTows() throws Exception {
        shadowOf(fx.main).clickMenuItem(R.id.action_summary_button);
        TestSupport.idleFor(300);

        // by species: retained (201) and discarded (202, 203) weights, sorted by name
        int[] species = {R.id.fisherman_set_catch_summary_species_name, R.id.fisherman_set_catch_summary_retained_weight,
                R.id.fisherman_set_catch_summary_released_weight};
        // Traced from the rows: species 102 is Lingcod, with only 30 discarded in tow 1. Species
        // 101, Sablefish, has 100 retained and 50 + 40 discarded. The 25 + 12 of halibut, marked
        // 203, count as discarded.
        assertEquals("Lingcod 0 30", text(item(R.id.lvFishermanSetCatchSummary, 0, fx), species));
        assertEquals("Pacific Cod 70 0", text(item(R.id.lvFishermanSetCatchSummary, 1, fx), species));
        assertEquals("Pacific Halibut 0 37", text(item(R.id.lvFishermanSetCatchSummary, 2, fx), species));
        assertEquals("Sablefish 100 90", text(item(R.id.lvFishermanSetCatchSummary, 3, fx), species));
        // 100 + 70 retained; 30 + 25 + 12 + 50 + 40 discarded
        assertEquals("170 157", text(item(R.id.lvFishermanSetCatchSummary, 4, fx), R.id.tvTotalRetainedWeight, R.id.tvTotalReleasedWeight));

        switchTo(1);
        // Tows are listed newest first: tow 2, which started at 12:00, comes first. Area 1502
        // shows as "Area 5A", and only the 70 of species 104 was retained in that tow.
        assertEquals("2 12/14/2026 12:00 70 Area 5A", text(item(R.id.towsList, 0, fx), R.id.towNumber, R.id.towStartDateTime,
                R.id.retainedWeight, R.id.towGMUArea));
        assertEquals("1 100 Area 3C", text(item(R.id.towsList, 1, fx), R.id.towNumber, R.id.retainedWeight, R.id.towGMUArea));
        assertEquals("170", text(screen(), R.id.totalRetainedWeightSummary));

        switchTo(2);
        int[] halibut = {R.id.towNumber, R.id.totalPieces, R.id.totalWeight, R.id.liveWeight, R.id.deadWeight};
        // Halibut totals per tow come from the 203 rows: tow 2 has 1 piece of 12, 7 live and 5
        // dead. The grand totals below are 2 + 1 = 3 pieces, 25 + 12 = 37, 8 + 7 = 15 live and 17
        // + 5 = 22 dead.
        assertEquals("2 1 12 7 5", text(item(R.id.towsList, 0, fx), halibut));
        assertEquals("1 2 25 8 17", text(item(R.id.towsList, 1, fx), halibut));
        assertEquals("3 37 15 22", text(screen(), R.id.grandTotalPieces, R.id.grandTotalWeight, R.id.grandTotalLiveWeight, R.id.grandTotalDeadWeight));

        switchTo(3);
        int[] discards = {R.id.towNumber, R.id.discardedWeightSablefish, R.id.deadWeightSablefish, R.id.liveWeightSablefish,
                R.id.discardedWeightLingcod, R.id.deadWeightLingcod, R.id.liveWeightLingcod};
        // tow 2: sablefish 40 x 25% dead; tow 1: sablefish 50 and lingcod 30, 10% dead
        assertEquals("2 40 10 30 0 0 0", text(item(R.id.towsList, 0, fx), discards));
        assertEquals("1 50 5 45 30 3 27", text(item(R.id.towsList, 1, fx), discards));
        // Sablefish totals are 50 + 40 = 90 discarded, 5 + 10 = 15 dead and 45 + 30 = 75 live.
        // Lingcod appears only in tow 1, so its totals equal that row.
        assertEquals("90 15 75 30 3 27", text(screen(), R.id.totalDiscardedWeightSablefish, R.id.totalDeadWeightSablefish,
                R.id.totalLiveWeightSablefish, R.id.totalDiscardedWeightLingcod, R.id.totalDeadWeightLingcod, R.id.totalLiveWeightLingcod));
    }
}

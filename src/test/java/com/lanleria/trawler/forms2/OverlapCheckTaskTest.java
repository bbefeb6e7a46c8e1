/*
 * Calls OverlapCheckTask's doInBackground directly on the test thread, with two tows of trip T1 on
 * the same day, and checks the overlap pairs and the pass flag it returns.
 */
package com.lanleria.trawler.forms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OverlapCheckTaskTest {

    /**
     * Builds a set map with tow start and end dates and times; both dates are fixed, so only the
     * clock times differ between tows.
     */
    private static Map<String, Object> tow(String number, String start, String end) {
        Map<String, Object> set = new HashMap<>();
        set.put("set_number", number);
        set.put("towStartDate", "03/01/2024");
        set.put("towStartTime", start);
        set.put("towEndDate", "03/01/2024");
        set.put("towEndTime", end);
        return set;
    }

    private static OverlapCheckTask.OverlapResult check(Map<String, Object> first, Map<String, Object> second) {
        List<Map<String, Object>> sets = new ArrayList<>();
        sets.add(first);
        sets.add(second);
        // Calling doInBackground directly skips the task's threading, so the result can be checked
        // at once.
        return new OverlapCheckTask(null, sets, "T1").doInBackground();
    }

    @Test
    public void towsWhoseTimesCrossOverlap() {
        OverlapCheckTask.OverlapResult result = check(tow("1", "08:00", "10:00"), tow("2", "09:30", "11:00"));
        assertEquals(1, result.getOverlaps().size());
        // An overlapping pair is reported as "Tow <number> / Tow <number>".
        assertEquals("Tow 1 / Tow 2", result.getOverlaps().get(0));
        assertFalse(result.getPassed());
    }

    @Test
    public void aTowStartingWhenTheLastEndedDoesNotOverlap() {
        // An end equal to the next start counts as touching, not crossing, so no overlap is
        // reported and the check passes.
        OverlapCheckTask.OverlapResult result = check(tow("1", "08:00", "10:00"), tow("2", "10:00", "11:00"));
        assertTrue(result.getOverlaps().isEmpty());
        assertTrue(result.getPassed());
    }
}

package com.lanleria.trawler.forms2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.lanleria.trawler.activities.TrawlerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the tows (set forms) of one trip for overlapping start and end date/times. Each set is a
 * map with towStartDate/towStartTime/towEndDate/towEndTime ("MM/dd/yyyy", "HH:mm"), set_number and
 * formNumber. The result goes to TrawlerActivity.towOverlapChecks under tripId + userId, and the
 * form screen (listener) and the form list (secondListener) show or hide their error header.
 */
public class OverlapCheckTask extends AsyncTask<Void, Void, OverlapCheckTask.OverlapResult> {

    public interface OverlapListener {
        void showErrorSummary();

        void hideErrorSummary();
    }

    /**
     * One check of a trip's tows. passed is true when no two tows overlap.
     */
    public static class OverlapResult {
        private List<String> overlaps = new ArrayList<>();
        private Map<String, String> entries = new LinkedHashMap<>();
        private Boolean passed;

        public List<String> getOverlaps() {
            return overlaps;
        }

        /**
         * Tow pair to the time ranges that overlap, shown as two columns by Helpers.displayEntries.
         */
        public Map<String, String> getEntries() {
            return entries;
        }

        public Boolean getPassed() {
            return passed;
        }
    }

    public static OverlapListener listener;
    public static OverlapListener secondListener;

    private Context context;
    private List<Map<String, Object>> sets;
    private String tripId;

    public OverlapCheckTask(Context context, List<Map<String, Object>> sets, String tripId) {
        this.context = context;
        this.sets = new ArrayList<>(sets);
        this.tripId = tripId;
    }

    private static Date parseDateTime(Map<String, Object> set, String dateKey, String timeKey) {
        Object date = set.get(dateKey);
        Object time = set.get(timeKey);
        if (date == null || time == null || date.toString().isEmpty() || time.toString().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        format.setLenient(false);
        try {
            return format.parse(date + " " + time);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String towName(Map<String, Object> set) {
        Object setNumber = set.get("set_number");
        if (setNumber != null && !setNumber.toString().isEmpty()) {
            return "Tow " + setNumber;
        }
        return "Tow " + set.get("formNumber");
    }

    private static String range(Map<String, Object> set) {
        return set.get("towStartDate") + " " + set.get("towStartTime") + " - " + set.get("towEndDate") + " " + set.get("towEndTime");
    }

    /**
     * Two tows overlap when each starts before the other ends; a tow may start at the minute the
     * previous one ended. Tows without a complete start and end are not compared.
     */
    @Override
    protected OverlapResult doInBackground(Void... params) {
        OverlapResult result = new OverlapResult();
        for (int i = 0; i < sets.size(); i++) {
            Date start1 = parseDateTime(sets.get(i), "towStartDate", "towStartTime");
            Date end1 = parseDateTime(sets.get(i), "towEndDate", "towEndTime");
            if (start1 == null || end1 == null) {
                continue;
            }
            for (int j = i + 1; j < sets.size(); j++) {
                Date start2 = parseDateTime(sets.get(j), "towStartDate", "towStartTime");
                Date end2 = parseDateTime(sets.get(j), "towEndDate", "towEndTime");
                if (start2 == null || end2 == null) {
                    continue;
                }
                if (start1.before(end2) && start2.before(end1)) {
                    String pair = towName(sets.get(i)) + " / " + towName(sets.get(j));
                    result.overlaps.add(pair);
                    result.entries.put(pair, range(sets.get(i)) + " overlaps " + range(sets.get(j)));
                }
            }
        }
        result.passed = result.overlaps.isEmpty();
        return result;
    }

    @Override
    protected void onPostExecute(OverlapResult result) {
        String userId = TrawlerActivity.currentUser != null ? TrawlerActivity.currentUser.getUserId() : null;
        TrawlerActivity.towOverlapChecks.put(tripId + userId, result);
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        for (OverlapListener l : new OverlapListener[]{listener, secondListener}) {
            if (l == null) {
                continue;
            }
            if (result.getPassed()) {
                l.hideErrorSummary();
            } else {
                l.showErrorSummary();
            }
        }
    }
}

/*
 * Builds a read-only summary of one offload record from the catch-form JSON supplied by the
 * hosting OffloadRecordSummaryActivity, which also turns ids into trip, vessel, species and
 * buyer/processor names. onCreateView binds the views and calls populateSummary, which fills the
 * header fields and then makes two passes over the catch entries. The first pass totals weight and
 * pieces for each species in a fixed list, and the second gives every other species its own row
 * and adds repeat entries into it. Both passes feed shared running totals and the seenSpeciesNames
 * list, and the second pass also collects distinct buyer names. Finally it computes the billable
 * duration from the start and end date-times.
 */
package com.lanleria.trawler.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.OffloadRecordSummaryActivity;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffloadRecordSummaryFragment extends Fragment
{
    /**
     * Pattern "#,###" drops the fraction and groups thousands, so 12345.6 shows as "12,346" and 0
     * shows as "0".
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    /**
     * Names that already have a row in the current populateSummary run: first every entry of
     * speciesNames, then each other species as the second pass meets it. It decides whether a
     * catch entry needs a new extra row.
     */
    private ArrayList<String> seenSpeciesNames = new ArrayList<String>();
    /**
     * Fixed species shown in the main details section, in this order. Each ends in a parenthesised
     * code that the matching logic compares, so a new entry must keep the "Name (code)" form.
     */
    private ArrayList<String> speciesNames = new ArrayList<String>(Arrays.asList("Yellowtail Rockfish (418)", "Widow Rockfish (417)",
            "Canary Rockfish (437)", "Silvergray Rockfish (405)", "Pacific Ocean Perch (396)", "Yellowmouth Rockfish (440)",
            "Rougheye Rockfish (394)", "Shortraker Rockfish (403)", "Redstripe Rockfish (439)", "Yelloweye Rockfish (442)",
            "Quillback Rockfish (424)", "Copper Rockfish (407)", "China Rockfish (431)", "Tiger Rockfish (433)",
            "Shortspine Thornyhead (451)", "Longspine Thornyhead (453)", "Redbanded Rockfish (401)", "Longjaw Bigscale (299)",
            "Sharpchin Rockfish (450)", "Darkblotched Rockfish (410)", "Greenstriped Rockfish (414)", "Rosethorn Rockfish (421)",
            "Splitnose Rockfish (412)", "Dover Sole (626)", "Rock Sole (621)", "English Sole (628)", "Petrale Sole (607)",
            "Turbot (602)", "Pacific Halibut (614)", "Rex Sole (610)", "Starry Flounder (631)", "Butter Sole (619)", "Flathead Sole (612)",
            "Sand Sole (636)", "Pacific Cod (222)", "Lingcod (467)", "Spiny Dogfish (044)", "Sablefish (455)", "Walleye Pollock (228)",
            "Pacific Hake (225)", "Longnose Skate (059)", "Big Skate (056)"));
    private TextView hailinView = null;
    private TextView vesselView = null;
    private TextView landingDateView = null;
    private TextView offloaderView = null;
    private TextView buyerView = null;
    private TextView validationPreferenceView = null;
    private TextView totalRoundWeightView = null;
    private TextView totalPiecesView = null;
    private TextView startDateTimeView = null;
    private TextView endDateTimeView = null;
    private TextView nonBillableTimeView = null;
    private TextView totalTimeView = null;
    private TextView occurrenceReportView = null;
    private TextView relinquishmentOfClaimView = null;
    /**
     * Set in onAttach and cast to OffloadRecordSummaryActivity in populateSummary, so this
     * fragment must be hosted by that activity or the cast throws ClassCastException.
     */
    private Activity contextActivity;
    private Activity activityRef;
    private LinearLayout summaryDetailsLayout = null;
    private View detailsDivider = null;
    private LinearLayout extraDetailsLayout = null;

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        contextActivity = (Activity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, across configuration changes; onCreateView still
        // runs again and rebuilds every view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        activityRef = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_offload_record_validation_record_summary, container, false);
        hailinView = (TextView) view.findViewById(R.id.hailin);
        vesselView = (TextView) view.findViewById(R.id.vessel);
        landingDateView = (TextView) view.findViewById(R.id.landingdate);
        offloaderView = (TextView) view.findViewById(R.id.offloader);
        buyerView = (TextView) view.findViewById(R.id.buyer);
        validationPreferenceView = (TextView) view.findViewById(R.id.validationpreference);
        totalRoundWeightView = (TextView) view.findViewById(R.id.tvTotalRoundWeight);
        totalPiecesView = (TextView) view.findViewById(R.id.tvTotalPieces);
        startDateTimeView = (TextView) view.findViewById(R.id.startdateandtime);
        endDateTimeView = (TextView) view.findViewById(R.id.enddateandtime);
        nonBillableTimeView = (TextView) view.findViewById(R.id.nonbillabletime);
        totalTimeView = (TextView) view.findViewById(R.id.totaltime);
        occurrenceReportView = (TextView) view.findViewById(R.id.occurencereport);
        relinquishmentOfClaimView = (TextView) view.findViewById(R.id.relinquishmentofclaim);
        summaryDetailsLayout = (LinearLayout) view.findViewById(R.id.llsummarydetails);
        detailsDivider = view.findViewById(R.id.detailsdivider);
        extraDetailsLayout = (LinearLayout) view.findViewById(R.id.llextradetails);
        // Runs only after every view field is bound, because populateSummary writes into them and
        // adds rows to the two layouts.
        populateSummary(inflater);
        return view;
    }

    private void populateSummary(LayoutInflater inflater)
    {
        // Cleared first because the retained instance keeps the list between runs of onCreateView,
        // and stale names would stop extra rows from being recreated.
        seenSpeciesNames.clear();
        JSONObject catchFormJson = ((OffloadRecordSummaryActivity) contextActivity).getCatchFormJson();
        try
        {
            hailinView.setText(((OffloadRecordSummaryActivity) contextActivity).getSelectedTripId(getActivity()));
            vesselView.setText(((OffloadRecordSummaryActivity) contextActivity).getSelectedVesselName());
            landingDateView.setText(((OffloadRecordSummaryActivity) contextActivity).getLandingDate());
            // Each optional field falls back to an empty string when its key is absent.
            validationPreferenceView.setText((catchFormJson.has("validation_reference_number")) ? catchFormJson.getString("validation_reference_number") : "");
            nonBillableTimeView.setText((catchFormJson.has("non_billable_time")) ? catchFormJson.getString("non_billable_time") : "");
            occurrenceReportView.setText((catchFormJson.has("occurrence_report_number")) ? catchFormJson.getString("occurrence_report_number") : "");
            relinquishmentOfClaimView.setText((catchFormJson.has("relinquishment_of_claim_number")) ? catchFormJson.getString("relinquishment_of_claim_number") : "");
            // The offloader is stored as an object holding a mainId, which the activity turns into
            // a buyer/processor name.
            offloaderView.setText((catchFormJson.has("offloader") && catchFormJson.getJSONObject("offloader").has("mainId")) ? ((OffloadRecordSummaryActivity) contextActivity).getBuyerProcessorName(catchFormJson.getJSONObject("offloader").getInt("mainId")) : "");

            // Null when the form has no catch array; both passes then skip their scans and every
            // fixed species ends with zero weight.
            JSONArray jsonCatches = (catchFormJson.has("catch")) ? catchFormJson.getJSONArray("catch") : null;

            double totalWeight = 0;
            long totalPieces = 0;

            // First pass: one row per fixed species, filled by scanning every catch entry, so the
            // work grows with list size times entry count.
            for (int i = 0; i < speciesNames.size(); i++)
            {
                double weight = 0;
                int pieces = 0;

                // Inflated without a parent and attached below only if its weight ends up
                // positive.
                View listItem = inflater.inflate(R.layout.offload_record_validation_record_summary_list_item, null);
                TextView tvLabel = (TextView) listItem.findViewById(R.id.offload_record_validation_summary_key);
                TextView tvValue = (TextView) listItem.findViewById(R.id.offload_record_validation_summary_value);
                TextView tvPieces = (TextView) listItem.findViewById(R.id.offload_record_validation_pieces);

                // Recorded even when the row stays hidden, so the second pass treats an entry
                // whose name equals this text as already seen.
                seenSpeciesNames.add(speciesNames.get(i));
                tvLabel.setText(speciesNames.get(i));

                if (jsonCatches != null)
                {
                    for (int j = 0; j < jsonCatches.length(); j++)
                    {
                        JSONObject catc = jsonCatches.getJSONObject(j);
                        // Null when the entry lacks species.mainId; it then becomes an empty
                        // string and matches nothing.
                        String catchSpeciesName1 = (catc.has("species") && catc.getJSONObject("species").has("mainId")) ? ((OffloadRecordSummaryActivity) contextActivity).getItemName(catc.getJSONObject("species").getInt("mainId")) : null;

                        if (catchSpeciesName1 != null)
                            catchSpeciesName1 = catchSpeciesName1.trim();

                        if (catchSpeciesName1 == null)
                            catchSpeciesName1 = "";

                        String catchSpeciesName2 = null;

                        if (speciesNames != null && speciesNames.get(i) != null)
                            catchSpeciesName2 = speciesNames.get(i).trim();

                        if (catchSpeciesName2 == null)
                            catchSpeciesName2 = "";

                        // Species are matched by the code in parentheses at the end of the name
                        if (!catchSpeciesName1.isEmpty() && !catchSpeciesName2.isEmpty())
                        {
                            // The code runs from the last "(" up to but not including the last
                            // ")", e.g. "Yellowtail Rockfish (418)" gives "(418". Both names must
                            // contain "(" before ")", or substring throws
                            // StringIndexOutOfBoundsException, which neither catch block handles.
                            String catchSpeciesCode1 = catchSpeciesName1.substring(catchSpeciesName1.lastIndexOf("("), catchSpeciesName1.lastIndexOf(")"));
                            String catchSpeciesCode2 = catchSpeciesName2.substring(catchSpeciesName2.lastIndexOf("("), catchSpeciesName2.lastIndexOf(")"));

                            // Matching on the code rather than the full name lets an entry count
                            // for a fixed species even when the resolved name is worded
                            // differently.
                            if (catchSpeciesCode1.equals(catchSpeciesCode2))
                            {
                                // A missing round_weight or pieces counts as zero, so an entry
                                // with only one of them still adds the other.
                                weight = weight + catc.optDouble("round_weight", 0);
                                pieces = pieces + catc.optInt("pieces", 0);
                            }
                        }
                    }
                }

                // A zero weight leaves the value blank instead of showing "0".
                tvValue.setText((weight == 0) ? "" : weightFormat.format(weight));

                if (pieces > 0)
                    tvPieces.setText(String.valueOf(pieces));

                // Rows with no positive weight stay hidden, but their pieces are still added to
                // the totals below.
                if (weight > 0)
                    summaryDetailsLayout.addView(listItem);

                totalWeight = totalWeight + weight;
                totalPieces = totalPieces + pieces;
            }

            // Hold the running weight and pieces of the most recently created or updated extra
            // row. They are reset each time a new extra species is met.
            double weight = 0;
            int pieces = 0;

            // Distinct buyer/processor names across all catch entries, compared exactly, so names
            // differing only in case stay separate.
            ArrayList<String> buyerArr = new ArrayList<String>();

            TextView tvValue = null;
            TextView tvPieces = null;
            // Maps each extra species name to its row; the row's tag holds a two-element array of
            // running weight and pieces.
            HashMap<String, View> extraRows = new HashMap<String, View>();

            // Catches of species outside the fixed list are shown in the extra details section
            if (jsonCatches != null)
            {
                for (int j = 0; j < jsonCatches.length(); j++)
                {
                    JSONObject catc = jsonCatches.getJSONObject(j);
                    // Like the first pass, an entry without species.mainId gives null and adds no
                    // row.
                    String catchSpeciesName = (catc.has("species") && catc.getJSONObject("species").has("mainId")) ? ((OffloadRecordSummaryActivity) contextActivity).getItemName(catc.getJSONObject("species").getInt("mainId")) : null;

                    // First entry for a species not yet seen: its row is created from this entry's
                    // own weight and pieces.
                    if (catchSpeciesName != null && !seenSpeciesNames.contains(catchSpeciesName))
                    {
                        View listItem = inflater.inflate(R.layout.offload_record_validation_record_summary_list_item, null);
                        TextView tvLabel = (TextView) listItem.findViewById(R.id.offload_record_validation_summary_key);
                        tvValue = (TextView) listItem.findViewById(R.id.offload_record_validation_summary_value);
                        tvPieces = (TextView) listItem.findViewById(R.id.offload_record_validation_pieces);

                        weight = catc.optDouble("round_weight", 0);
                        pieces = catc.optInt("pieces", 0);

                        tvLabel.setText(catchSpeciesName);
                        // Unlike the first pass, a zero weight is written as "0" here.
                        tvValue.setText(weightFormat.format(weight));

                        if (pieces > 0)
                            tvPieces.setText(String.valueOf(pieces));

                        // A row is attached only when the entry that creates it has a positive
                        // weight. At that point the divider gets full width and a 2-pixel height,
                        // so it appears once any extra row is shown.
                        if (weight > 0)
                        {
                            detailsDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                            extraDetailsLayout.addView(listItem);
                        }

                        seenSpeciesNames.add(catchSpeciesName);
                        // Later entries of this species add into this array.
                        listItem.setTag(new double[] { weight, pieces });
                        extraRows.put(catchSpeciesName, listItem);
                        totalWeight = totalWeight + weight;
                        totalPieces = totalPieces + pieces;
                    }
                    else
                    {
                        // Entry whose name is already seen: its code is compared with the code of
                        // every seen name.
                        String catchSpeciesName2 = null;

                        for (int i = 0; i < seenSpeciesNames.size(); i++)
                        {
                            String catchSpeciesName1 = null;

                            if (catc.has("species") && catc.getJSONObject("species").has("mainId"))
                                catchSpeciesName1 = ((OffloadRecordSummaryActivity) contextActivity).getItemName(catc.getJSONObject("species").getInt("mainId"));

                            if (catchSpeciesName1 != null)
                                catchSpeciesName1 = catchSpeciesName1.trim();

                            if (catchSpeciesName1 == null)
                                catchSpeciesName1 = "";

                            if (seenSpeciesNames != null && seenSpeciesNames.get(i) != null)
                                catchSpeciesName2 = seenSpeciesNames.get(i).trim();

                            if (catchSpeciesName2 == null)
                                catchSpeciesName2 = "";

                            if (!catchSpeciesName1.isEmpty() && !catchSpeciesName2.isEmpty())
                            {
                                // Fixed-list species are skipped here because the first pass
                                // already counted them.
                                if (!speciesNames.contains(catchSpeciesName1))
                                {
                                    String catchSpeciesCode1 = catchSpeciesName1.substring(catchSpeciesName1.lastIndexOf("("), catchSpeciesName1.lastIndexOf(")"));
                                    String catchSpeciesCode2 = catchSpeciesName2.substring(catchSpeciesName2.lastIndexOf("("), catchSpeciesName2.lastIndexOf(")"));

                                    if (catchSpeciesCode1.equals(catchSpeciesCode2))
                                    {
                                        double catchWeight = catc.optDouble("round_weight", 0);
                                        int catchPieces = catc.optInt("pieces", 0);
                                        // Adds to the row of this entry's species and makes it
                                        // the current row.
                                        View row = extraRows.get(catchSpeciesName);
                                        // The tag array is updated in place, so the row keeps the
                                        // new sums for any later entry of the same species.
                                        double[] sums = (double[]) row.getTag();
                                        sums[0] = sums[0] + catchWeight;
                                        sums[1] = sums[1] + catchPieces;
                                        // Only this entry's amounts go into the totals. For
                                        // example, entries of 100 and 50 for one species add 100
                                        // when the row is created and 50 here, while the row shows
                                        // 150.
                                        totalWeight = totalWeight + catchWeight;
                                        totalPieces = totalPieces + catchPieces;
                                        tvValue = (TextView) row.findViewById(R.id.offload_record_validation_summary_value);
                                        tvPieces = (TextView) row.findViewById(R.id.offload_record_validation_pieces);
                                        weight = sums[0];
                                        pieces = (int) sums[1];
                                        tvValue.setText(weightFormat.format(weight));
                                        if (pieces > 0)
                                            tvPieces.setText(String.valueOf(pieces));
                                    }
                                }
                            }
                        }
                    }

                    // The buyer is collected for every catch entry, whichever pass or branch
                    // handled its species.
                    String buyerName = null;

                    if (catc.has("buyer_processor") && catc.getJSONObject("buyer_processor").has("mainId"))
                        buyerName = ((OffloadRecordSummaryActivity) contextActivity).getBuyerProcessorName(catc.getJSONObject("buyer_processor").getInt("mainId"));

                    boolean alreadyExists = false;

                    for (String buyer : buyerArr)
                    {
                        if (buyer != null && buyerName != null)
                        {
                            if (buyer.equals(buyerName))
                            {
                                alreadyExists = true;
                                break;
                            }
                         }
                    }

                    // Entries without buyer_processor.mainId, or whose name comes back null from
                    // the activity, add nothing.
                    if (!alreadyExists && buyerName != null)
                        buyerArr.add(buyerName);
                }

                // Rewrites the current extra row with its accumulated weight and pieces.
                if (tvValue != null)
                    tvValue.setText(weightFormat.format(weight));

                if (pieces > 0 && tvPieces != null)
                    tvPieces.setText(String.valueOf(pieces));
            }

            // Case-insensitive alphabetical order for display.
            Collections.sort(buyerArr, new Comparator<String>()
            {
                @Override
                public int compare(String s1, String s2)
                {
                    if (s1 != null && s2 != null)
                        return s1.compareToIgnoreCase(s2);

                    return 0;
                }
            });

            // List.toString gives "[A, B]". Stripping the brackets and breaking after each comma
            // yields one buyer per line, "A,\nB", and an empty list yields an empty string.
            buyerView.setText(buyerArr.toString().replace("[", "").replace("]", "").replace(", ", ",\n"));
            totalRoundWeightView.setText(weightFormat.format(totalWeight));

            if (totalPieces > 0)
                totalPiecesView.setText(String.valueOf(totalPieces));

            // Date and time are joined with a space and read as "MM/dd/yyyy HH:mm" in the device's
            // default time zone. Text in any other form throws ParseException, which is caught
            // below.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            Date startDateTime = (catchFormJson.has("start_date") && catchFormJson.has("start_time")) ? sdf.parse(catchFormJson.getString("start_date") + " " + catchFormJson.getString("start_time")) : null;
            Date endDateTime = (catchFormJson.has("end_date") && catchFormJson.has("end_time")) ? sdf.parse(catchFormJson.getString("end_date") + " " + catchFormJson.getString("end_time")) : null;
            Long nonBillableTime = 0l;

            // An empty non_billable_time counts as zero minutes. A non-numeric value makes
            // parseLong throw NumberFormatException, which neither catch block handles.
            if (catchFormJson.has("non_billable_time") && !catchFormJson.getString("non_billable_time").equals(""))
                nonBillableTime = Long.parseLong(catchFormJson.getString("non_billable_time"));

            if (startDateTime != null && endDateTime != null)
            {
                // Each instant is truncated to whole minutes before subtracting, so seconds are
                // ignored.
                long durationInMinutes = (endDateTime.getTime() / 1000 / 60) - (startDateTime.getTime() / 1000 / 60);
                durationInMinutes = durationInMinutes - nonBillableTime;

                DecimalFormat decimalFormat = new DecimalFormat("#,###.00");
                // Minutes become hours with two decimals. For example, 08:00 to 10:30 with 30
                // non-billable minutes gives 150 - 30 = 120 minutes, shown as "2.00". Under one
                // hour the integer part is dropped, so 30 minutes shows as ".50".
                totalTimeView.setText(decimalFormat.format((float) durationInMinutes / 60.0F));
            }

            // Shows the original strings rather than a reformatted Date, and only when parsing
            // succeeded.
            if (startDateTime != null)
                startDateTimeView.setText(catchFormJson.getString("start_date") + " " + catchFormJson.getString("start_time"));

            if (endDateTime != null)
                endDateTimeView.setText(catchFormJson.getString("end_date") + " " + catchFormJson.getString("end_time"));

        }
        catch (JSONException e)
        {
            // An exception stops the summary at that step. Views already set keep their text, and
            // the rest keep their layout defaults.
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Builds a per-tow table of discarded sablefish and lingcod weights for one trip, splits each
 * tow's weight into estimated dead and live portions based on how long the tow lasted, and shows
 * the rows with trip totals. onCreate loads the trip's form instances and calls computeTows, which
 * fills towRows and the total fields. onCreateView later reads those values through
 * populateTotals, so computeTows must have run first. TowListAdapter renders each row map by
 * parsing its stored strings back into numbers. The action bar's list navigation switches to
 * sibling summary fragments and passes on the same trip and form ids.
 */
package com.lanleria.trawler.catchsummary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.forms.FormInstance;
import com.lanleria.trawler.forms.FormInstanceDatabase;
import com.lanleria.trawler.forms2.Helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SablefishLingcodSummaryFragment extends Fragment implements ActionBar.OnNavigationListener {

    /**
     * Read from the fragment arguments in onCreate; kept so that onNavigationItemSelected can hand
     * the same trip to the other summary fragments.
     */
    private String tripId;
    private String formId;
    private FormDefinitionSync.FormDefinition formDefinition;
    /**
     * Source of the trip's form instances; computeTows walks it by index from 0 to getCount() - 1.
     */
    private FormInstanceDatabase formCatchList;

    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalRetainedWeightView;
    TextView tripStatusView;

    /**
     * One map per form instance, filled by computeTows and shown by TowListAdapter. Every map
     * holds the keys set_number and the discarded, dead and live weights for both species, all as
     * strings.
     */
    private ArrayList<HashMap<String, String>> towRows;
    /**
     * Trip dead totals are rounded from double sums only after the whole scan. The two weight
     * totals below hold the summed discarded pounds as integers.
     */
    private int totalDeadSablefish;
    private int totalDeadLingcod;
    private int totalSablefishWeight;
    private int totalLingcodWeight;
    /**
     * Caches a row's views in the row view's tag, so a recycled view skips the findViewById calls.
     */
    class TowRowHolder {
        TextView towNumber;
        TextView deadWeightSablefish;
        TextView liveWeightSablefish;
        TextView discardedWeightSablefish;
        TextView deadWeightLingcod;
        TextView liveWeightLingcod;
        TextView discardedWeightLingcod;
    }
    /**
     * Whole numbers only. DecimalFormat rounds half-even by default, so 10.5 shows as "10" and
     * 11.5 as "12". Grouping follows the default locale.
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    /**
     * Fixed US symbols make the output always use '.' as the decimal point, which Double.valueOf
     * in computeTows needs in order to read the rounded value back.
     */
    DecimalFormat tenthsFormat = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.US));
    public class TowListAdapter extends ArrayAdapter<HashMap<String, String>> {
        private Context context;
        private List<HashMap<String, String>> rows;
        private HashMap<String, String> currentRow;

        public TowListAdapter(Context context, List<HashMap<String, String>> items) {
            super(context, R.layout.sablefish_lingocd_tow_list_summary_item, items);
            this.context = context;
            this.rows = items;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TowRowHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.sablefish_lingocd_tow_list_summary_item, parent, false);
                holder = new TowRowHolder();

                holder.towNumber = (TextView)convertView.findViewById(R.id.towNumber);
                holder.discardedWeightSablefish = (TextView)convertView.findViewById(R.id.discardedWeightSablefish);
                holder.liveWeightSablefish = (TextView)convertView.findViewById(R.id.liveWeightSablefish);
                holder.deadWeightSablefish = (TextView)convertView.findViewById(R.id.deadWeightSablefish);
                holder.discardedWeightLingcod = (TextView)convertView.findViewById(R.id.discardedWeightLingcod);
                holder.liveWeightLingcod = (TextView)convertView.findViewById(R.id.liveWeightLingcod);
                holder.deadWeightLingcod = (TextView)convertView.findViewById(R.id.deadWeightLingcod);
                convertView.setTag(holder);
            } else {
                holder = (TowRowHolder)convertView.getTag();
            }
            // currentRow is a field but is only used within this call.
            currentRow = rows.get(position);
            if (currentRow != null) {
                holder.towNumber.setText(currentRow.get("set_number"));
                holder.discardedWeightSablefish.setText(weightFormat.format(Double.valueOf(currentRow.get("discarded_weight_sablefish"))));
                holder.liveWeightSablefish.setText(weightFormat.format(Double.valueOf(currentRow.get("live_weight_sablefish"))));
                holder.deadWeightSablefish.setText(weightFormat.format(Double.valueOf(currentRow.get("dead_weight_sablefish"))));
                holder.discardedWeightLingcod.setText(weightFormat.format(Double.valueOf(currentRow.get("discarded_weight_lingcod"))));
                holder.liveWeightLingcod.setText(weightFormat.format(Double.valueOf(currentRow.get("live_weight_lingcod"))));
                holder.deadWeightLingcod.setText(weightFormat.format(Double.valueOf(currentRow.get("dead_weight_lingcod"))));
            }
            return convertView;
        }
    }
    /**
     * With no tows, the adapter is never set and the total views keep whatever text the layout
     * gives them.
     */
    private View populateTotals(View fragmentView) {
        if(towRows.size() > 0)
        {
            ListView towsList = (ListView)fragmentView.findViewById(R.id.towsList);
            // The adapter wraps towRows directly, so the list shows the order that computeTows'
            // sort left it in.
            towsList.setAdapter(new TowListAdapter(getActivity(), towRows));
            TextView totalDeadWeightSablefish = (TextView)fragmentView.findViewById(R.id.totalDeadWeightSablefish);
            TextView totalLiveWeightSablefish = (TextView)fragmentView.findViewById(R.id.totalLiveWeightSablefish);
            TextView totalDiscardedWeightSablefish = (TextView)fragmentView.findViewById(R.id.totalDiscardedWeightSablefish);
            TextView totalDeadWeightLingcod = (TextView)fragmentView.findViewById(R.id.totalDeadWeightLingcod);
            TextView totalLiveWeightLingcod = (TextView)fragmentView.findViewById(R.id.totalLiveWeightLingcod);
            TextView totalDiscardedWeightLingcod = (TextView)fragmentView.findViewById(R.id.totalDiscardedWeightLingcod);
            totalDeadWeightSablefish.setText(weightFormat.format(totalDeadSablefish));
            // Live total is derived as discarded minus dead rather than summed from the rows, so
            // it matches the rounded dead total.
            totalLiveWeightSablefish.setText(weightFormat.format(totalSablefishWeight - totalDeadSablefish));
            totalDiscardedWeightSablefish.setText(weightFormat.format(totalSablefishWeight));
            totalDeadWeightLingcod.setText(weightFormat.format(totalDeadLingcod));
            totalLiveWeightLingcod.setText(weightFormat.format(totalLingcodWeight - totalDeadLingcod));
            totalDiscardedWeightLingcod.setText(weightFormat.format(totalLingcodWeight));
        }
        return fragmentView;
    }
    /**
     * Resets the totals before scanning, then builds one row per non-null form instance. A
     * JSONException or NullPointerException anywhere in the scan ends it at that point. Rows
     * already added stay, and the rounding and sort below still run on them.
     */
    private void computeTows()
    {
        //find all the form instances for the entire trip.
        totalDeadSablefish = 0;
        totalDeadLingcod = 0;
        totalSablefishWeight = 0;
        totalLingcodWeight = 0;
        // Ids are looked up once per scan and then compared with the mainId values embedded in
        // each catch record.
        int sablefishId = Helpers.findIdByDescription("455", "extended_species");
        int lingcodId = Helpers.findIdByDescription("467", "extended_species");
        int discardId = Helpers.findIdByUuid("d11a7ce8-3ed8-490f-b7bd-ed0a26d47736", "options_observer_set_species_catch_utilization_types");
        towRows = new ArrayList<>();
        long startTime;
        long endTime;
        double deadSablefishSum = 0;
        double deadLingcodSum = 0;
        try {
            //tows list.
            for(int i = 0; i < formCatchList.getCount(); i++)
            {
                FormInstance instance = formCatchList.getFormInstance(i);
                if(null == instance)
                    continue;
                // An instance with no catch array, or an empty one, still gets a row with zero
                // weights.
                JSONObject jsonRecord = instance.getFile().getJson();
                HashMap<String, String> tableRow = new HashMap<String, String>();
                int rowSablefishTotal = 0;
                int rowLingcodTotal = 0;
                if(jsonRecord.has("catch") && jsonRecord.getJSONArray("catch").length() > 0)
                {
                    JSONArray catchList = jsonRecord.getJSONArray("catch");
                    for(int j = 0; j < catchList.length(); j++)
                    {
                        JSONObject record = catchList.getJSONObject(j);
                        if(record != null && record.has("catch_utilization_type"))
                        {
                            // The utilization type and species are stored as JSON text inside the
                            // record, so each is parsed into its own object here.
                            JSONObject catchUtilType = new JSONObject(record.getString("catch_utilization_type"));
                            // Only records whose utilization mainId equals discardId are counted.
                            // Records of any other species are ignored, so a tow's totals cover
                            // discarded sablefish and lingcod only.
                            if(catchUtilType.has("mainId") && discardId == catchUtilType.getInt("mainId"))
                            {
                                if(record.has("weight"))
                                {
                                    // A record with a weight but no species key makes getString
                                    // throw, which ends the whole scan.
                                    JSONObject catchSpecies = new JSONObject(record.getString("species"));
                                    if(catchSpecies.has("mainId"))
                                    {
                                        if(catchSpecies.getInt("mainId") == sablefishId)
                                            rowSablefishTotal += record.getInt("weight");
                                        else if(catchSpecies.getInt("mainId") == lingcodId)
                                            rowLingcodTotal += record.getInt("weight");
                                    }
                                }
                            }
                        }
                    }
                }
                totalSablefishWeight += rowSablefishTotal;
                totalLingcodWeight += rowLingcodTotal;
                tableRow.put("discarded_weight_sablefish", String.valueOf(rowSablefishTotal));
                tableRow.put("discarded_weight_lingcod", String.valueOf(rowLingcodTotal));
                // A missing set number is stored as an empty string, which the sort below places
                // last.
                if (jsonRecord.has("set_number")) {
                    tableRow.put("set_number", jsonRecord.getString("set_number"));
                } else tableRow.put("set_number", "");
                String startDateString = null;
                String endDateString = null;
                Date start = null;
                Date end = null;
                if(jsonRecord.has("start_date"))
                    startDateString = jsonRecord.getString("start_date");
                if(jsonRecord.has("end_date"))
                    endDateString = jsonRecord.getString("end_date");
                String startTimeString = null;
                if(jsonRecord.has("start_time"))
                    startTimeString = jsonRecord.getString("start_time");
                String endTimeString = null;
                if(jsonRecord.has("end_time"))
                    endTimeString = jsonRecord.getString("end_time");

                // Only the date-plus-time form can match the "MM/dd/yyyy kk:mm" pattern below. A
                // lone date, a lone time or an empty string fails to parse.
                if (startDateString != null && startTimeString != null) {
                    startDateString += ' ' + startTimeString;
                } else if (startDateString != null)
                {
                    // a date without a time is kept as it is
                } else if (startTimeString != null) {
                    startDateString = startTimeString;
                }
                else
                {
                    startDateString = "";
                }

                // only a tow with both an end date and an end time gets a duration
                if (endDateString != null && endTimeString != null) {
                    endDateString += " " + endTimeString;
                } else {
                    endDateString = "";
                }
                // Both parses share one try. If the start parses but the end fails, start is set
                // while end stays null, and the tow gets no duration. kk accepts hours 1 to 24.
                try
                {
                    String dateFormat = "MM/dd/yyyy kk:mm";
                    SimpleDateFormat fmt = new SimpleDateFormat(dateFormat);
                    start = fmt.parse(startDateString);
                    end = fmt.parse(endDateString);
                }
                catch (Exception x)
                {
                    // an unparseable date leaves the tow without a duration
                }
                double deadSablefish = 0;
                double deadLingcod = 0;
                double numHours = 0;

                // Without both dates, the dead weights stay 0, and the live weights equal the
                // discarded weights.
                if(start != null && end != null)
                {
                    startTime = start.getTime();
                    endTime = end.getTime();
                    long performTime = (endTime - startTime);
                    // Milliseconds are divided by 3,600,000 to get hours, then rounded to tenths.
                    // For example, 95 minutes gives about 1.583, which is stored as 1.6.
                    double hourAndFractions = (double)performTime / (double)(1000.0 * 60.0 * 60.0);
                    numHours = Double.valueOf(tenthsFormat.format(hourAndFractions));

                    //compute the percentage dead.
                    if(numHours <= 2)
                    {
                        deadSablefish = rowSablefishTotal * 0.10;
                        deadLingcod = rowLingcodTotal * 0.10;
                    }
                    else if(numHours > 2)
                    {
                        // Each hour past 2 adds 10% to the base 10%. At 3.5 hours, the overage is
                        // 1.5 * 0.1 + 0.1 = 0.25, so 400 lb discarded gives 100 lb dead and 300 lb
                        // live. No cap is applied, so at 12 hours the fraction is 1.1.
                        double addl = numHours - 2.0;
                        double overage = addl * 0.1;
                        overage += 0.1;
                        deadSablefish = rowSablefishTotal * overage;
                        deadLingcod = rowLingcodTotal * overage;
                    }
                }
                // Dead weights are summed as doubles and rounded to whole pounds once after the
                // scan; dead weights of 10.5 and 10.5 end as 21.
                deadSablefishSum += deadSablefish;
                deadLingcodSum += deadLingcod;
                // Row values are stored unrounded via String.valueOf; the adapter rounds them only
                // for display.
                tableRow.put("dead_weight_sablefish", String.valueOf(deadSablefish));
                tableRow.put("live_weight_sablefish", String.valueOf(rowSablefishTotal - deadSablefish));
                tableRow.put("dead_weight_lingcod", String.valueOf(deadLingcod));
                tableRow.put("live_weight_lingcod", String.valueOf(rowLingcodTotal - deadLingcod));
                towRows.add(tableRow);

            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        // Because rounding happens once here, the sum of the rounded row figures shown in the list
        // can differ from this total.
        totalDeadSablefish = (int)Math.round(deadSablefishSum);
        totalDeadLingcod = (int)Math.round(deadLingcodSum);
        // Sorts by set number, highest first; rows with an empty set number are placed after
        // all numbered rows.
        Collections.sort(towRows, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                if (!lhs.get("set_number").equals("") && !rhs.get("set_number").equals("")) {
                    return -(Integer.valueOf(lhs.get("set_number")).compareTo(Integer.valueOf(rhs.get("set_number"))));
                } else
                    return Boolean.compare(lhs.get("set_number").equals(""), rhs.get("set_number").equals(""));
            }
        });
    }
    /**
     * The fragment must be created with an arguments bundle that holds tripId and formId. The
     * totals are computed here, before onCreateView asks populateTotals to display them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //get the trip form instances.
        Bundle args = getArguments();
        tripId = args.getString("tripId");
        //get the form instance.
        formId = args.getString("formId");
        formDefinition = TrawlerServer.getInstance().deviceSync.getForm(formId);
        MainActivity activity = (MainActivity)this.getActivity();
        // The activity is expected to be a MainActivity.
        formCatchList = new FormInstanceDatabase(activity, tripId, formDefinition);
        computeTows();
        ActionBar actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
        actionBar.setTitle("Observers Logbook Summary");
        // Switches the action bar to a dropdown list whose four entries map to positions 0 to 3 in
        // onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayList<String> actionList = new ArrayList<String>();
        actionList.add("by Species");
        actionList.add("by Tow");
        actionList.add("by Halibut");
        actionList.add("by Sablefish/Lingcod");
        actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(this.getActivity(),
        R.layout.trawler_actionbar_spinner_dropdown_item,
                android.R.id.text1, actionList), this);
        // select the "by Sablefish/Lingcod" entry
        actionBar.setSelectedNavigationItem(3);

    }
    /**
     * Fills the trip header from Helpers.getCallback() and then hands the inflated view to
     * populateTotals for the tow list and totals.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_sablefish_lingcod_catch_summary_by_tows, container, false);
        MainActivity callback = (MainActivity)this.getActivity();
        hailNumberView = (TextView)fragmentView.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);
        tripStatusView = (TextView)fragmentView.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);
        tripDateView = (TextView)fragmentView.findViewById(R.id.tripDate);

        vesselNameView = (TextView)fragmentView.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);

        totalRetainedWeightView = (TextView)fragmentView.findViewById(R.id.totalRetainedWeight);
        totalRetainedWeightView.setVisibility(View.VISIBLE);
        // The retained weight total stays visible only for Skipper and ASO users; every other user
        // type hides it.
        if(callback.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper ||
                callback.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO)
            totalRetainedWeightView.setVisibility(View.VISIBLE);
        else
            totalRetainedWeightView.setVisibility(View.GONE);

        String hailNumberFormat;
        // DSM users see a "Hail In" label; all other user types see "Hail Out".
        if(callback.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
            hailNumberFormat = "Hail In #%s";
        else
        {
            hailNumberFormat = "Hail Out #%s";
        }
        // When no callback is available, the header views keep their layout text. Each value is
        // set only when it is non-null, except the trip status, which is cleared.
        if(Helpers.getCallback() != null)
        {
            if(Helpers.getCallback().getHailNumber() != null)
                hailNumberView.setText(String.format(hailNumberFormat, Helpers.getCallback().getHailNumber()));
            if(Helpers.getCallback().getTripDate() != null)
                tripDateView.setText(Helpers.getCallback().getTripDate());
            if(Helpers.getCallback().getVesselName() != null)
                vesselNameView.setText(Helpers.getCallback().getVesselName());
            if(Helpers.getCallback().getTripStatus() != null)
                tripStatusView.setText(Helpers.getCallback().getTripStatus());
            else
                tripStatusView.setText("");
            // Formatted with weightFormat, so the retained total is rounded to whole pounds before
            // " lbs" is appended.
            totalRetainedWeightView.setText(weightFormat.format(Helpers.getCallback().getTotalRetainedWeight()) + " lbs");
        }
        return populateTotals(fragmentView);
    }
    /**
     * Puts the action bar back into standard navigation, so the dropdown list set in onCreate does
     * not stay on screen after this fragment is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ActionBar actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        MainActivity activity = (MainActivity)this.getActivity();
        switch(itemPosition)
        {
            case 1: {
                activity.prepareFragmentSwitch();
                Fragment towsSummary = new CatchSummaryByTowsFragment();
                Bundle args = new Bundle();
                args.putString("tripId", tripId);
                args.putString("formId", formId);
                towsSummary.setArguments(args);
                activity.showFragment(towsSummary);
            }
            break;
            // Position 0 is the "by Species" entry and opens TripSummaryFragment.
            case 0:
            {
                activity.prepareFragmentSwitch();
                Bundle args = new Bundle();
                args.putString("tripId", tripId);
                args.putString("formId", formId);
                Fragment tripSummaryFragment = new TripSummaryFragment();
                tripSummaryFragment.setArguments(args);
                activity.showFragment(tripSummaryFragment);

            }
            break;
            // Position 2 is the "by Halibut" entry.
            case 2:
            {
                activity.prepareFragmentSwitch();
                HalibutCatchSummaryFragment onBoard = new HalibutCatchSummaryFragment();
                Bundle args = new Bundle();
                args.putString("tripId", tripId);
                args.putString("formId", formId);
                onBoard.setArguments(args);
                activity.showFragment(onBoard);
            }
            break;
            case 3:
            {
                //skip this one -- it's the current view
            }
            break;
            default:
            {
                return this.onNavigationItemSelected(itemPosition, itemId);
            }
        }
        return false;
    }
}

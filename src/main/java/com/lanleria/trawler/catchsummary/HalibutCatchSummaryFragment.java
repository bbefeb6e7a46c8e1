/*
 * Shows a per-tow and whole-trip summary of halibut catch for one trip, with a drop-down in the
 * action bar to switch to the other summary views. onCreate reads the trip and form ids from the
 * arguments, opens the trip's form instances and calls loadTowRows, which sums pieces and weights
 * of matching catch entries into one row per form plus grand totals. onCreateView then inflates
 * the layout and bindViews fills the header from the Helpers callback and hands the rows to
 * TowAdapter. Because bindViews reads towRows and activity, onCreate must run before it, as the
 * fragment lifecycle ensures.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HalibutCatchSummaryFragment extends Fragment implements ActionBar.OnNavigationListener {

    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalRetainedWeightView;
    TextView tripStatusView;

    MainActivity activity;
    private String tripId;
    private String formId;

    /**
     * The pattern groups thousands with no decimals, so 12345 becomes "12,345" and 12.6 would
     * round to "13".
     */
    DecimalFormat countFormat = new DecimalFormat("#,###");
    DecimalFormat weightFormat = new DecimalFormat("#,###");

    /**
     * One map per form instance, keyed "set_number", "pieces", "total_weight", "total_dead_weight"
     * and "total_live_weight"; TowAdapter reads these same keys, so renaming one means changing
     * both.
     */
    private ArrayList<HashMap<String, String>> towRows;
    /**
     * Grand totals are sums of the per-tow values after each tow's weights are rounded, so two
     * tows of 10.4 lbs give 20, not 21.
     */
    private int grandTotalPieces;
    private int grandTotalWeight;
    private int grandTotalLiveWeight;
    private int grandTotalDeadWeight;
    private FormInstanceDatabase forms;
    private FormDefinitionSync.FormDefinition formData;


    /*
      Binds to the fragment view and perform initialization
     */
    private View bindViews(View view) {
        // hailNumberView, tripStatusView, vesselNameView and totalRetainedWeightView are forced
        // visible here, while tripDateView keeps whatever visibility the layout gives it.
        hailNumberView = view.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);
        tripStatusView = view.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);
        tripDateView = view.findViewById(R.id.tripDate);
        vesselNameView = view.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);
        totalRetainedWeightView = view.findViewById(R.id.totalRetainedWeight);
        totalRetainedWeightView.setVisibility(View.VISIBLE);

        // Only Skipper and ASO users see the retained weight; every other user type hides it,
        // overriding the VISIBLE set just above.
        if(activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper
                || activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
            totalRetainedWeightView.setVisibility(View.VISIBLE);
        }
        else {
            totalRetainedWeightView.setVisibility(View.GONE);
        }

        // DSM users see "Hail In", all others "Hail Out"; a hail number of "42" shows as "Hail Out
        // #42".
        String hailPrefix = "Hail Out #%s";

        if(activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
            hailPrefix = "Hail In #%s";

        // Each header value is set only when the callback supplies it, so a null leaves the
        // layout's own text, except trip status, which is cleared to an empty string.
        if(Helpers.getCallback() != null) {
            if(Helpers.getCallback().getHailNumber() != null) {
                hailNumberView.setText(String.format(hailPrefix, Helpers.getCallback().getHailNumber()));
            }

            if(Helpers.getCallback().getTripDate() != null) {
                tripDateView.setText(Helpers.getCallback().getTripDate());
            }

            if(Helpers.getCallback().getVesselName() != null) {
                vesselNameView.setText(Helpers.getCallback().getVesselName());
            }

            if(Helpers.getCallback().getTripStatus() != null) {
                tripStatusView.setText(Helpers.getCallback().getTripStatus());
            }
            else {
                tripStatusView.setText("");
            }

            String weightString = weightFormat.format(Helpers.getCallback().getTotalRetainedWeight());
            totalRetainedWeightView.setText(weightString + " lbs");
        }

        // With no tow rows the list gets no adapter and the grand total views keep their layout
        // text.
        if (towRows.size() > 0) {
            ListView towList = view.findViewById(R.id.towsList);
            TowAdapter adapter = new TowAdapter(this.getActivity(), towRows);
            towList.setAdapter(adapter);

            TextView totalPiecesView = view.findViewById(R.id.grandTotalPieces);
            TextView totalWeightView = view.findViewById(R.id.grandTotalWeight);
            TextView totalLiveWeightView = view.findViewById(R.id.grandTotalLiveWeight);
            TextView totalDeadWeightView = view.findViewById(R.id.grandTotalDeadWeight);

            totalPiecesView.setText(String.valueOf(grandTotalPieces));
            totalWeightView.setText(countFormat.format(grandTotalWeight));
            totalLiveWeightView.setText(countFormat.format(grandTotalLiveWeight));
            totalDeadWeightView.setText(countFormat.format(grandTotalDeadWeight));
        }

        return view;
    }

    // loads list of rows from form instances
    private void loadTowRows() {
        // Totals are reset first so a repeated load does not add to the previous trip's sums.
        this.grandTotalPieces = 0;
        this.grandTotalWeight = 0;
        this.grandTotalDeadWeight = 0;
        this.grandTotalLiveWeight = 0;

        // Looked up once before the loop and compared against each catch entry's utilization
        // mainId, so only entries of that one utilization type are counted.
        int catchUtilization = Helpers.findIdByUuid("2433c082-9891-4eb2-8523-68e09c878470", "options_observer_set_species_catch_utilization_types");

        towRows = new ArrayList<>();

        try {

            for (int i = 0; i < forms.getCount(); i++) {

                // A null instance is skipped and adds no row; any non-null instance adds a row
                // even when none of its catch entries match, giving zeros for that tow.
                FormInstance form = forms.getFormInstance(i);

                if (form != null) {

                    JSONObject formJson = form.getFile().getJson();
                    HashMap<String, String> newRow = new HashMap<>();

                    int pieces = 0;
                    double totalWeight = 0;
                    double totalDeadWeight = 0;
                    double totalLiveWeight = 0;
                    String setNumber = "";

                    // A missing set number is stored as an empty string rather than left out,
                    // since both the adapter and the comparator below call methods on the value.
                    if (formJson.has("set_number")) {
                        setNumber = formJson.getString("set_number");
                        newRow.put("set_number", setNumber);
                    }
                    else {
                        newRow.put("set_number", "");
                    }


                    if (formJson.has("catch")) {

                        JSONArray catchArray = formJson.getJSONArray("catch");

                        if (catchArray.length() > 0) {

                            for (int ii = 0; ii < catchArray.length(); ii++) {

                                JSONObject catchObj = catchArray.getJSONObject(ii);

                                if (catchObj != null) {
                                    // -1 stays when there is no species or no mainId, and is still
                                    // passed to getDescriptionById below.
                                    int speciesId = -1;

                                    if(catchObj.has("species")) {
                                        // The species and utilization values are parsed from the
                                        // string form of the field, so this works whether they are
                                        // stored as nested objects or as JSON text.
                                        JSONObject speciesObj = new JSONObject(catchObj.getString("species"));

                                        if(speciesObj.has("mainId"))
                                            speciesId = speciesObj.getInt("mainId");
                                    }

                                    int catchUtilizationType = -1;

                                    if(catchObj.has("catch_utilization_type")) {
                                        JSONObject utilizationObj = new JSONObject(catchObj.getString("catch_utilization_type"));

                                        if(utilizationObj.has("mainId"))
                                            catchUtilizationType = utilizationObj.getInt("mainId");
                                    }

                                    String speciesSectionName = Helpers.getDescriptionById(speciesId, "extended_species");

                                    // An entry counts only when its species description is exactly
                                    // "614" and its utilization type matches the id found above;
                                    // all other entries are ignored.
                                    if(speciesSectionName.equals("614")
                                            && catchUtilizationType == catchUtilization) {
                                        if (catchObj.has("pieces")) {
                                            pieces += catchObj.getInt("pieces");
                                        }

                                        if (catchObj.has("weight")) {
                                            totalWeight += catchObj.getDouble("weight");
                                        }

                                        if (catchObj.has("total_dead_weight")) {
                                            totalDeadWeight += (double) catchObj.getDouble("total_dead_weight");
                                        }

                                        if (catchObj.has("total_live_weight")) {
                                            totalLiveWeight += (double) catchObj.getDouble("total_live_weight");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each tow's weights are rounded before they are added to the grand totals and
                    // formatted, so totals always agree with the sum of the displayed rows.
                    totalLiveWeight = Math.round(totalLiveWeight);
                    totalDeadWeight = Math.round(totalDeadWeight);
                    totalWeight = Math.round(totalWeight);

                    this.grandTotalPieces += pieces;
                    // The compound assignment narrows the double to int; since the value was just
                    // rounded, no fraction is lost.
                    this.grandTotalWeight += totalWeight;
                    this.grandTotalLiveWeight += totalLiveWeight;
                    this.grandTotalDeadWeight += totalDeadWeight;

                    newRow.put("pieces", String.valueOf(pieces));
                    newRow.put("total_weight", countFormat.format(totalWeight));
                    newRow.put("total_dead_weight", countFormat.format(totalDeadWeight));
                    newRow.put("total_live_weight", countFormat.format(totalLiveWeight));

                    towRows.add(newRow);
                }
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Set numbers must parse as integers; rows compare numerically, so "12" sorts above "3"
        // even though it would sort below as text.
        Collections.sort(towRows, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // descending by set number when both rows have one
                if (!lhs.get("set_number").isEmpty() && !rhs.get("set_number").isEmpty())
                    return -Integer.valueOf(lhs.get("set_number")).compareTo(Integer.valueOf(rhs.get("set_number")));

                // A row with an empty set number counts as equal to any other row, so it stays
                // where the stable sort leaves it.
                return 0;
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // The arguments bundle must carry tripId and formId; the same two values are passed on to
        // whichever summary fragment the user switches to.
        tripId = bundle.getString("tripId");
        formId = bundle.getString("formId");

        formData = TrawlerServer.getInstance().deviceSync.getForm(formId);
        activity = (MainActivity) this.getActivity();
        // The form database and the rows are built here, before onCreateView, because bindViews
        // reads towRows when it builds the list.
        forms = new FormInstanceDatabase(activity, tripId, formData);
        loadTowRows();

        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setTitle("Observers Logbook Summary");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // The order of these entries must match the case numbers in onNavigationItemSelected(int, long): 0 species, 1
        // tow, 2 halibut, 3 sablefish/lingcod.
        ArrayList<String> actionBarOptions = new ArrayList<>();
        actionBarOptions.add("by Species");
        actionBarOptions.add("by Tow");
        actionBarOptions.add("by Halibut");
        actionBarOptions.add("by Sablefish/Lingcod");
        ArrayAdapter<String> actionBarAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.trawler_actionbar_spinner_dropdown_item, android.R.id.text1, actionBarOptions);
        actionBar.setListNavigationCallbacks(actionBarAdapter, this);
        // Position 2 is this halibut view, so the drop-down opens showing the current summary.
        actionBar.setSelectedNavigationItem(2);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return bindViews(inflater.inflate(R.layout.fragment_halibut_catch_summary_by_tows, container, false));
    }


    @Override
    public void onDestroy() {
        // The list navigation mode set in onCreate is put back to standard so the drop-down does
        // not remain for the next screen.
        super.onDestroy();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }


    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        Fragment fragment;
        Bundle params;
        MainActivity activity = (MainActivity) this.getActivity();

        switch (i) {
            case 0:
                activity.prepareFragmentSwitch();
                params = new Bundle();
                params.putString("tripId", tripId);
                params.putString("formId", formId);
                fragment = new TripSummaryFragment();
                fragment.setArguments(params);
                activity.showFragment(fragment);
                break;

            case 1:
                activity.prepareFragmentSwitch();
                params = new Bundle();
                params.putString("tripId", tripId);
                params.putString("formId", formId);
                fragment = new CatchSummaryByTowsFragment();
                fragment.setArguments(params);
                activity.showFragment(fragment);
                break;

            case 2:
                // current: halibut
                break;

            case 3:
                activity.prepareFragmentSwitch();
                fragment = new SablefishLingcodSummaryFragment();
                params = new Bundle();
                params.putString("tripId", tripId);
                params.putString("formId", formId);
                fragment.setArguments(params);
                activity.showFragment(fragment);
                break;

            default:
                return onNavigationItemSelected(i, l);
        }

        return false;
    }


    /**
     * Fills one list row per tow from the maps built in loadTowRows, reusing recycled row views.
     */
    public class TowAdapter extends ArrayAdapter<HashMap<String,String>> {
        private Context context;
        private List<HashMap<String, String>> rows;
        /**
         * Holds only the row being bound in the latest getView call; it is not read elsewhere.
         */
        private HashMap<String, String> currentRow;

        public TowAdapter(Context context, List<HashMap<String, String>> rows) {
            super(context, R.layout.halibut_samples_tow_list_summary_item, rows);

            this.context = context;
            this.rows = rows;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            TowRowHolder holder;

            // A new row view is inflated and its child views looked up once; a recycled view
            // returns its holder from the tag, so findViewById is not repeated for each scroll.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.halibut_samples_tow_list_summary_item, parent, false);

                holder = new TowRowHolder();

                holder.towNumberView = rowView.findViewById(R.id.towNumber);
                holder.totalPiecesView = rowView.findViewById(R.id.totalPieces);
                holder.totalWeightView = rowView.findViewById(R.id.totalWeight);
                holder.liveWeightView = rowView.findViewById(R.id.liveWeight);
                holder.deadWeightView = rowView.findViewById(R.id.deadWeight);

                rowView.setTag(holder);
            }
            else {
                holder = (TowRowHolder) rowView.getTag();
            }

            currentRow = rows.get(position);

            // Every value shown is an already formatted string from loadTowRows, so no formatting
            // happens here.
            if(currentRow != null) {
                holder.towNumberView.setText(currentRow.get("set_number"));
                holder.totalPiecesView.setText(currentRow.get("pieces"));
                holder.totalWeightView.setText(currentRow.get("total_weight"));
                holder.liveWeightView.setText(currentRow.get("total_live_weight"));
                holder.deadWeightView.setText(currentRow.get("total_dead_weight"));
            }

            return rowView;
        }
    }

    /**
     * Caches the five text views of one list row; it is stored as the row view's tag by
     * TowAdapter.getView.
     */
    class TowRowHolder {
        TextView towNumberView;
        TextView totalPiecesView;
        TextView totalWeightView;
        TextView liveWeightView;
        TextView deadWeightView;
    }
}

/*
 * Shows one trip's catch as a list of rows, one per species, each with retained and discarded
 * weight, with trip totals in a list footer. An action-bar drop-down switches to three other
 * summary screens. onCreate reads tripId and formId from the arguments, opens the trip's form
 * instances and runs computeCatchTotals, which fills catchSummaries and the two total fields
 * before any view exists. onCreateView inflates the screen and footer and fills the header from
 * the Helpers callback. It then calls populateSummaryList, which binds the rows through
 * CatchSummaryAdapter and so needs both the computed data and the inflated footer views.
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
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripSummaryFragment extends Fragment implements ActionBar.OnNavigationListener {
    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView tripStatusView;
    TextView retainedWeightView;

    private TextView releasedWeightTitleView;

    /**
     * Groups thousands and drops decimals, so 12345 becomes "12,345" in a locale that groups with
     * commas.
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    /**
     * List rows, each a map with keys species_name, retained_weight and discarded_weight, where
     * both weights are decimal strings; rebuilt from scratch by computeCatchTotals.
     */
    private ArrayList<HashMap<String, String>> catchSummaries;

    private FormDefinitionSync.FormDefinition tripForm;
    private FormInstanceDatabase tripForms;

    private String tripId;
    private String formId;

    /**
     * Sums over every catch item across all forms, one for items classed as retained and one for
     * discarded; both are reset to zero at the start of computeCatchTotals.
     */
    private int totalRetainedWeight;
    private int totalDiscardedWeight;
    /**
     * Inflated in onCreateView, but attached to the list only when there is at least one row.
     */
    View footerView;
    private TextView totalReleasedWeightView;

    /**
     * With no rows, no adapter or footer is attached, so neither the list nor the totals appear.
     * Needs footerView and totalReleasedWeightView already set by onCreateView.
     */
    private View populateSummaryList(View rootView) {
        if (catchSummaries.size() > 0) {
            final ListView listView = (ListView) rootView.findViewById(R.id.lvFishermanSetCatchSummary);
            CatchSummaryAdapter adapter = new CatchSummaryAdapter(getActivity(), catchSummaries);

            // The footer is added before setAdapter because some platform versions do not allow
            // adding a footer once an adapter is set.
            listView.addFooterView(footerView);
            listView.setAdapter(adapter);

            TextView totalRetainedWeightView = footerView.findViewById(R.id.tvTotalRetainedWeight);
            totalRetainedWeightView.setText(weightFormat.format(totalRetainedWeight));
            totalReleasedWeightView.setText(weightFormat.format(totalDiscardedWeight));
        }

        return rootView;
    }

    /**
     * For each catch item, the mainId inside its utilization field picks the class. A mainId equal
     * to retainedUtil is retained; a mainId in discardedUtil is discarded; any other mainId adds
     * zero weight. Rows are merged by species display name, so items with different species ids
     * but the same name share one row.
     */
    private void computeCatchTotals() {
        {

            totalRetainedWeight = 0;
            totalDiscardedWeight = 0;
            int retainedWeight = 0;
            int discardedWeight = 0;

            // Both lookups use the same option list. Because equality with retainedUtil is tested
            // first, an id that matches it and is also in discardedUtil counts as retained.
            int retainedUtil = Helpers.findIdByUuid(
                    "a11fc33f-ed78-4f3b-bf20-2f2342e3a5a2",
                    "options_observer_set_species_catch_utilization_types"
            );
            ArrayList<Integer> discardedUtil = Helpers.getFilteredIds("options_observer_set_species_catch_utilization_types");
            boolean exists = false;
            catchSummaries = new ArrayList<>();

            try {
                // Compute the retained weight and discarded weight by species

                for (int i = 0; i < tripForms.getCount(); i++) {
                    FormInstance form = tripForms.getFormInstance(i);

                    if (form != null) {
                        JSONObject json = form.getFile().getJson();

                        if (json.has("catch")) {
                            JSONArray array = json.getJSONArray("catch");

                            if (array != null && array.length() > 0) {
                                for (int j = 0; j < array.length(); j++) {
                                    try {
                                    // Reset for each item so that a match found for an earlier
                                    // item does not stop this item from being added as a new row.
                                    exists = false;
                                    HashMap<String, String> summary = new HashMap<>();
                                    JSONObject item = array.getJSONObject(j);

                                    String catchUtilizationTypeValue = "";
                                    String speciesText = "";
                                    retainedWeight = 0;
                                    discardedWeight = 0;
                                    JSONObject catchUtilizationData = null;
                                    // An item without catch_utilization_type, or whose utilization
                                    // has no mainId, adds nothing, not even a species row.
                                    if (item != null && item.has("catch_utilization_type")) {
                                        catchUtilizationTypeValue = item.getString("catch_utilization_type");
                                        // The field holds a JSON object encoded as a string, so it
                                        // is parsed a second time. Malformed text throws
                                        // JSONException, which the per-item catch handles: only
                                        // this item is skipped.
                                        catchUtilizationData = new JSONObject(catchUtilizationTypeValue);
                                        if (catchUtilizationData.has("mainId")) {
                                            if (retainedUtil == catchUtilizationData.optInt("mainId")) {
                                                // optInt gives 0 when weight is missing or not
                                                // numeric, so such an item adds nothing to the
                                                // totals.
                                                retainedWeight = item.optInt("weight");
                                                totalRetainedWeight += retainedWeight;
                                            } else if (catchUtilizationData.has("mainId") && discardedUtil.contains(catchUtilizationData.optInt("mainId"))) {
                                                discardedWeight = item.optInt("weight");
                                                totalDiscardedWeight += discardedWeight;

                                            }

                                            if (item.has("species")) {
                                                JSONObject speciesObject = new JSONObject(item.optString("species"));

                                                // A missing species id, or an id of 0, leaves
                                                // speciesText as "", so all such items group under
                                                // an empty name.
                                                if (speciesObject.has("mainId") && speciesObject.optInt("mainId") != 0) {
                                                    speciesText = Helpers.getNameById(speciesObject.optInt("mainId"), "extended_species");
                                                }
                                                // Linear search for an existing row with the same
                                                // name. Example: existing row Cod with retained
                                                // "100" and discarded "0", new item retained 50.
                                                // Then 100 + 50 > 0 matches, and the row becomes
                                                // retained "150", discarded "0".
                                                ListIterator<HashMap<String, String>> it = catchSummaries.listIterator();
                                                while (it.hasNext()) {

                                                    HashMap<String, String> e = it.next();
                                                    // A row matches only if, after merging, its retained
                                                    // or its discarded weight would be positive.
                                                    if (speciesText.equals(e.get("species_name")) &&
                                                            (Integer.parseInt(e.get("retained_weight")) + retainedWeight > 0 || Integer.parseInt(e.get("discarded_weight")) + discardedWeight > 0)) {
                                                        summary.put("species_name", e.get("species_name"));
                                                        if (e.get("retained_weight").length() > 0) {
                                                            summary.put("retained_weight", String.valueOf(Integer.parseInt(e.get("retained_weight")) + retainedWeight));
                                                        } else {
                                                            summary.put("retained_weight", String.valueOf(retainedWeight));
                                                        }
                                                        if (e.get("discarded_weight").length() > 0) {
                                                            summary.put("discarded_weight", String.valueOf(Integer.parseInt(e.get("discarded_weight")) + discardedWeight));
                                                        } else {
                                                            summary.put("discarded_weight", String.valueOf(discardedWeight));
                                                        }

                                                        // Replaces the old row with the merged map at the
                                                        // same position; exists then blocks the new-row
                                                        // branch below.
                                                        it.set(summary);
                                                        exists = true;
                                                        break;
                                                    }
                                                }

                                                if (!exists) {
                                                    summary.put("discarded_weight", String.valueOf(discardedWeight));
                                                    summary.put("retained_weight", String.valueOf(retainedWeight));
                                                    summary.put("species_name", speciesText);
                                                    // An item whose retained and discarded weights are
                                                    // both zero does not create a row. One example is an
                                                    // item that is neither retained nor discarded.
                                                    if (Integer.parseInt(summary.get("discarded_weight")) != 0 || Integer.parseInt(summary.get("retained_weight")) != 0) {
                                                        catchSummaries.add(summary);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                // A null or malformed form stops the scan there. Rows and totals gathered so far
                // are kept.
                e.printStackTrace();
            } catch (JSONException e) {
                // A JSONException outside the item loop ends the whole scan, keeping the rows and
                // totals gathered so far. One cause is a catch value that is not an array.
                e.printStackTrace();
            }

            // Sort the list of summaries alphabetically
            Collections.sort(catchSummaries, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                    // Compares case-insensitively, so "cod" and "Cod" sort together. A row with a
                    // null name compares equal to every other row.
                    if (a.get("species_name") != null && b.get("species_name") != null) {
                        return a.get("species_name").compareToIgnoreCase(b.get("species_name"));
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * The arguments must hold tripId and formId. Computing totals here rather than in onCreateView
     * means the rows are built once per fragment instance and reused if the view is recreated. It
     * also turns the action bar into a list drop-down bound to this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        tripId = args.getString("tripId");
        formId = args.getString("formId");
        tripForm = TrawlerServer.getInstance().deviceSync.getForm(formId);
        MainActivity activity = (MainActivity) this.getActivity();


        tripForms = new FormInstanceDatabase(activity, tripId, tripForm);
        computeCatchTotals();

        // Populate the drop-down menu in the action bar
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setTitle("Observers Logbook Summary");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The order of these entries must match the positions handled in onNavigationItemSelected.
        List<String> groups = new ArrayList<>();
        groups.add("by Species");
        groups.add("by Tow");
        groups.add("by Halibut");
        groups.add("by Sablefish/Lingcod");

        ArrayAdapter<String> navAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.trawler_actionbar_spinner_dropdown_item, android.R.id.text1, groups);
        actionBar.setListNavigationCallbacks(navAdapter, this);
        // Position 0 is this screen, and its case in onNavigationItemSelected does nothing.
        actionBar.setSelectedNavigationItem(0);
    }

    /**
     * Must run after onCreate, because populateSummaryList reads catchSummaries and the totals.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_fisherman_set_catch_summary, container, false);
        // Inflated with no parent because the ListView attaches it when addFooterView is called.
        footerView = ((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_by_species_summary_screen_total, null, false);
        releasedWeightTitleView = rootView.findViewById(R.id.releasedWeightTitleTextView);
        totalReleasedWeightView = footerView.findViewById(R.id.tvTotalReleasedWeight);
        releasedWeightTitleView.setText("Discarded Weight");

        MainActivity mainActivity = (MainActivity) this.getActivity();

        hailNumberView = rootView.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);
        tripStatusView = rootView.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);

        tripDateView = rootView.findViewById(R.id.tripDate);
        vesselNameView = rootView.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);

        retainedWeightView = rootView.findViewById(R.id.totalRetainedWeight);
        retainedWeightView.setVisibility(View.VISIBLE);

        // The header's retained-weight total is shown only to Skipper and ASO users and hidden
        // from all other user types.
        if (mainActivity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.Skipper &&
        mainActivity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.ASO) {
            retainedWeightView.setVisibility(View.GONE);
        } else {
            retainedWeightView.setVisibility(View.VISIBLE);
        }
        // %s takes the hail number; DSM users see "Hail In" in place of "Hail Out".
        String hailNumber = "Hail Out #%s";
        if (mainActivity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM){
            hailNumber = "Hail In #%s";
        }
        // With no callback, the header views keep their layout defaults. Each text is set only
        // when its value is non-null, except trip status, which is cleared to "".
        if (Helpers.getCallback() != null) {
            if (Helpers.getCallback().getHailNumber() != null) {
                hailNumberView.setText(String.format(hailNumber, Helpers.getCallback().getHailNumber()));

            }

            if (Helpers.getCallback().getTripDate() != null) {
                tripDateView.setText(Helpers.getCallback().getTripDate());
            }

            if (Helpers.getCallback().getVesselName() != null) {
                vesselNameView.setText(Helpers.getCallback().getVesselName());
            }

            if (Helpers.getCallback().getTripStatus() != null) {
                tripStatusView.setText(Helpers.getCallback().getTripStatus());
            } else {
                tripStatusView.setText("");
            }

            // The header total comes from the callback, not from totalRetainedWeight. For example,
            // 12345 is shown as "12,345 lbs".
            retainedWeightView.setText(weightFormat.format(Helpers.getCallback().getTotalRetainedWeight()) + " lbs");
        }

        return populateSummaryList(rootView);
    }

    /**
     * Restores standard navigation so the drop-down does not stay on the action bar for the next
     * screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Positions 1 to 3 each call prepareFragmentSwitch and then show a new summary fragment built
     * with the same tripId and formId. Each handled position returns false.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPos, long itemId) {

        MainActivity activity = (MainActivity) this.getActivity();

        switch (itemPos) {
            case 0:
                // Stay on this screen
                break;

            case 1:
                activity.prepareFragmentSwitch();
                Bundle towsArgs = new Bundle();
                towsArgs.putString("tripId", tripId);
                towsArgs.putString("formId", formId);
                Fragment towsFragment = new CatchSummaryByTowsFragment();
                towsFragment.setArguments(towsArgs);
                activity.showFragment(towsFragment);

                break;

            case 2:
                activity.prepareFragmentSwitch();
                Fragment fragment = new HalibutCatchSummaryFragment();
                Bundle args = new Bundle();
                args.putString("tripId", tripId);
                args.putString("formId", formId);
                fragment.setArguments(args);
                activity.showFragment(fragment);

                break;

            case 3:
                activity.prepareFragmentSwitch();
                Fragment sablefishLingcodSummaries = new SablefishLingcodSummaryFragment();
                Bundle sablefishLingcodSummariesArgs = new Bundle();
                sablefishLingcodSummariesArgs.putString("tripId", tripId);
                sablefishLingcodSummariesArgs.putString("formId", formId);
                sablefishLingcodSummaries.setArguments(sablefishLingcodSummariesArgs);
                activity.showFragment(sablefishLingcodSummaries);

                break;

            default:
                return onNavigationItemSelected(itemPos, itemId);
        }
        return false;
    }

    /**
     * One per recycled row view, stored in its tag so the text views are looked up only once.
     */
    class CatchSummaryViewHolder {
        TextView speciesNameView;
        TextView retainedWeightView;
        TextView releasedWeightView;
    }

    public class CatchSummaryAdapter extends ArrayAdapter<HashMap<String, String>> {
        private List<HashMap<String, String>> items;
        private Context context;
        /**
         * Overwritten on every getView call; it holds only the row most recently bound.
         */
        private HashMap<String, String> currentItem;

        public CatchSummaryAdapter(Context context, List<HashMap<String, String>> items) {
            super(context, R.layout.fisherman_set_catch_summary_list_item, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            CatchSummaryViewHolder viewHolder;

            // Inflates a new row only when there is no recycled view; otherwise it reuses the
            // holder stored in the view's tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.fisherman_set_catch_summary_list_item, parent, false);

                viewHolder = new CatchSummaryViewHolder();
                viewHolder.speciesNameView = (TextView) rowView.findViewById(R.id.fisherman_set_catch_summary_species_name);
                viewHolder.releasedWeightView = (TextView) rowView.findViewById(R.id.fisherman_set_catch_summary_released_weight);
                viewHolder.retainedWeightView = (TextView) rowView.findViewById(R.id.fisherman_set_catch_summary_retained_weight);


                rowView.setTag(viewHolder);
            } else {
                viewHolder = (CatchSummaryViewHolder) rowView.getTag();
            }

            currentItem = this.items.get(position);

            if (currentItem != null) {
                viewHolder.speciesNameView.setText(currentItem.get("species_name"));
                // Parses the stored decimal string and formats it again, so "1500" is shown as
                // "1,500".
                viewHolder.retainedWeightView.setText(weightFormat.format(Integer.valueOf(currentItem.get("retained_weight"))));
                viewHolder.releasedWeightView.setText(weightFormat.format(Integer.valueOf(currentItem.get("discarded_weight"))));

            }

            return rowView;
        }
    }
}

/*
 * Shows a trip's catch summed per species, with a header of trip details, a footer of totals and
 * an action-bar dropdown that switches to a by-tow view. onCreate reads tripId and formId, looks
 * up the form definition, opens the trip's form instances and calls loadSpeciesRows, which merges
 * every catch entry into one string map per species and sorts the rows by name. onCreateView fills
 * the header from the Helpers callback and then calls bindList, which attaches SpeciesCatchAdapter
 * and adds up the footer totals. onNavigationItemSelected shows CatchSummaryByTowsFragment for the
 * second entry and pops back to this fragment for the first.
 */
package com.lanleria.trawler.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.catchsummary2.CatchSummaryByTowsFragment;
import com.lanleria.trawler.data.FormDefinitionSync.FormDefinition;
import com.lanleria.trawler.data.ListData.ListEntry;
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

public class CatchSummaryFragment extends Fragment implements ActionBar.OnNavigationListener {

    /**
     * Grouped whole-number format used for every weight and piece count on this screen, for
     * example 12345 as "12,345".
     */
    DecimalFormat countFormat = new DecimalFormat("#,###");
    /**
     * One map per species with the keys speciesId, speciesName, retainedWeight, releasedWeight,
     * retainedPieces and releasedPieces, all held as decimal strings; it is filled in onCreate
     * before onCreateView reads it.
     */
    private ArrayList<HashMap<String, String>> speciesRows;
    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalRetainedWeightView;
    TextView tripStatusView;
    View footerView;
    private FormInstanceDatabase formList;
    private ArrayList<ListEntry> extendedSpecies;
    /**
     * Static and shared by all instances: set to true when "by Species" is chosen and false when
     * "by Tow" is chosen.
     */
    public static boolean bySpecies;
    private String tripId;
    private String formId;
    private FormDefinition form;
    /**
     * Records that the by-tow fragment was shown from here, so that choosing "by Species" pops it
     * only in that case.
     */
    private boolean navigatedAway = false;

    /**
     * Shows either the species list with its totals footer or, when no species rows were loaded,
     * the "no species caught" layout.
     */
    private View bindList(View rootView) {
        if (speciesRows.size() > 0) {
            ListView list = rootView.findViewById(R.id.lvFishermanSetCatchSummary);
            Context context = getActivity();
            SpeciesCatchAdapter adapter = new SpeciesCatchAdapter(context, speciesRows);
            // The footer is added before setAdapter; older Android versions accept footers only
            // before an adapter is set.
            list.addFooterView(footerView);
            list.setAdapter(adapter);

            // Show totals row
            TextView tvTotalRetainedWeight = footerView.findViewById(R.id.tvTotalRetainedWeight);
            TextView tvTotalReleasedWeight =  footerView.findViewById(R.id.tvTotalReleasedWeight);
            TextView tvRetainedPieces = footerView.findViewById(R.id.tvTotalRetainedPieces);
            TextView tvReleasedPieces = footerView.findViewById(R.id.tvTotalReleasedPieces);

            // The totals are int sums of the stored strings: rows with retainedWeight "120" and
            // "35" give a footer of "155".
            int totalRetainedWeight = 0;
            int totalReleasedWeight = 0;
            int retainedPieces = 0;
            int releasedPieces = 0;

            for (HashMap data : speciesRows) {
                totalRetainedWeight += Integer.parseInt((String)data.get("retainedWeight"));
                totalReleasedWeight += Integer.parseInt((String)data.get("releasedWeight"));
                retainedPieces += Integer.parseInt((String)data.get("retainedPieces"));
                releasedPieces += Integer.parseInt((String)data.get("releasedPieces"));
            }
            tvTotalRetainedWeight.setText(countFormat.format(totalRetainedWeight));
            tvTotalReleasedWeight.setText(countFormat.format(totalReleasedWeight));
            tvRetainedPieces.setText(countFormat.format(retainedPieces));
            tvReleasedPieces.setText(countFormat.format(releasedPieces));
        } else {
            // In this case the footer is never added, so the totals row does not appear.
            LinearLayout llNoSpeciesCaught = rootView.findViewById(R.id.llNoSpeciesCaught);
            llNoSpeciesCaught.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Builds one row per fisherman_species mainId and stores every value as a decimal string.
     * Missing numeric fields count as 0 through optInt. Null form instances, and forms with no
     * "catch" array or an empty one, are skipped. A JSON or null-pointer exception skips only the
     * catch entry, or the form instance, where it occurred, and the scan goes on.
     */
    private void loadSpeciesRows() {
        speciesRows = new ArrayList<>();

        for (int i = 0; i < formList.getCount(); i++) {
            try {
                FormInstance form = formList.getFormInstance(i);

                if (form == null)
                    continue;

                JSONObject root = form.getFile().getJson();
                if (!root.has("catch") || root.getJSONArray("catch").length() <= 0)
                    continue;

                JSONArray catches = root.getJSONArray("catch");

                for (int i2 = 0; i2 < catches.length(); i2++) {
                    try {
                    JSONObject catchObject = catches.getJSONObject(i2);

                    if (catchObject != null && catchObject.has("fisherman_species")) {
                        JSONObject speciesObject = catchObject.getJSONObject("fisherman_species");
                        int speciesId = speciesObject.getInt("mainId");
                        HashMap<String, String> row = new HashMap<>();
                        boolean rowDoesExist = false;

                        // Linear search for a row that already has this species id; at most one
                        // such row exists, because a new row is added only when none matches.
                        ListIterator<HashMap<String, String>> iter = speciesRows.listIterator();
                        while (iter.hasNext()) {
                            HashMap<String, String> existingRow = iter.next();

                            if (speciesId != Integer.parseInt(existingRow.get("speciesId"))) {
                                continue;
                            }

                            row.put("speciesId", existingRow.get("speciesId"));
                            row.put("speciesName", existingRow.get("speciesName"));
                            // Adds this entry to the stored sum: an existing "100" plus a
                            // retained_weight of 40 is stored as "140".
                            row.put("retainedWeight", Integer.toString(Integer.parseInt(existingRow.get("retainedWeight")) + catchObject.optInt("retained_weight")));
                            row.put("releasedWeight", Integer.toString(Integer.parseInt(existingRow.get("releasedWeight")) + catchObject.optInt("released_weight")));
                            row.put("retainedPieces", Integer.toString(Integer.parseInt(existingRow.get("retainedPieces")) + catchObject.optInt("retained_pieces")));
                            row.put("releasedPieces", Integer.toString(Integer.parseInt(existingRow.get("releasedPieces")) + catchObject.optInt("released_pieces")));
                            // Replaces the old map at the same list position, so the row keeps its
                            // place until the final sort.
                            iter.set(row);
                            rowDoesExist = true;
                            break;
                        }

                        if (rowDoesExist) {
                            continue;
                        }

                        row.put("speciesId", Integer.toString(speciesId));
                        // The display name is looked up in the extended_species list only when the
                        // species' row is first created.
                        row.put("speciesName", Helpers.findNameById(speciesId, extendedSpecies));
                        row.put("retainedWeight", Integer.toString(catchObject.optInt("retained_weight")));
                        row.put("releasedWeight", Integer.toString(catchObject.optInt("released_weight")));
                        row.put("retainedPieces", Integer.toString(catchObject.optInt("retained_pieces")));
                        row.put("releasedPieces", Integer.toString(catchObject.optInt("released_pieces")));
                        speciesRows.add(row);
                    }
                    } catch (NullPointerException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sorts once after every form is merged, so the rows appear in case-insensitive name order
        // whatever order the forms were stored in.
        Collections.sort(speciesRows, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("speciesName").compareToIgnoreCase(rhs.get("speciesName"));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both ids come from the arguments without a null check; formId selects the form
        // definition and tripId selects the trip's stored instances.
        this.tripId = args.getString("tripId");
        this.formId = args.getString("formId");
        this.form = TrawlerServer.getInstance().deviceSync.getForm(formId);

        MainActivity context = (MainActivity) this.getActivity();
        // The host activity must be a MainActivity, because it is cast here and again in
        // onCreateView and onNavigationItemSelected.
        this.formList = new FormInstanceDatabase(context, this.tripId, this.form);
        extendedSpecies = TrawlerServer.getInstance().vesselSync.getList("extended_species");

        // The rows are built once per fragment instance in onCreate, not each time the view is
        // recreated.
        loadSpeciesRows();

        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setTitle("Skippers Logbook Summary");
        // Switches the action bar to a dropdown; onDestroyView switches it back to standard
        // navigation.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The order of these entries fixes the positions handled in onNavigationItemSelected: 0 is
        // by species and 1 is by tow.
        ArrayList navigation = new ArrayList();
        navigation.add("by Species");
        navigation.add("by Tow");

        ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.trawler_actionbar_spinner_dropdown_item, android.R.id.text1, navigation);
        actionBar.setListNavigationCallbacks(navAdapter, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fisherman_set_catch_summary, container, false);

        LayoutInflater inflaterFooter = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached to the list later by addFooterView.
        footerView = inflaterFooter.inflate(R.layout.footer_by_species_summary_screen_total, null, false);

        MainActivity act = (MainActivity) getActivity();

        hailNumberView = rootView.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);
        tripStatusView = rootView.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);
        tripDateView = rootView.findViewById(R.id.tripDate);
        vesselNameView = rootView.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);
        totalRetainedWeightView = rootView.findViewById(R.id.totalRetainedWeight);
        totalRetainedWeightView.setVisibility(View.VISIBLE);
        // The line above makes the view visible, but this branch decides in the end: it shows only
        // for Skipper or ASO users and is gone for all others.
        if (act.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper || act.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO){
            totalRetainedWeightView.setVisibility(View.VISIBLE);
        } else {
            totalRetainedWeightView.setVisibility(View.GONE);
        }

        String hailText = "Hail Out #%s";
        // DSM users see a "Hail In" number; every other user type sees "Hail Out".
        if (act.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM) {
            hailText = "Hail In #%s";
        }

        // The header is filled only when a callback is registered, and each text only when its
        // value is non-null, except trip status, which is cleared to empty.
        if (Helpers.getCallback() != null) {
            if (Helpers.getCallback().getHailNumber() != null)
                hailNumberView.setText(String.format(hailText, Helpers.getCallback().getHailNumber()));
            if (Helpers.getCallback().getTripDate() != null)
                tripDateView.setText(Helpers.getCallback().getTripDate());
            if (Helpers.getCallback().getVesselName() != null)
                vesselNameView.setText(Helpers.getCallback().getVesselName());
            if (Helpers.getCallback().getTripStatus() != null)
                tripStatusView.setText(Helpers.getCallback().getTripStatus());
            else
                tripStatusView.setText("");

            // The total retained weight always carries the "lbs" suffix and uses the same
            // whole-number grouping.
            totalRetainedWeightView.setText(countFormat.format(Helpers.getCallback().getTotalRetainedWeight()) + " lbs");

        }

        return this.bindList(rootView);
    }

    @Override
    public void onDestroyView() {
        // Resets the navigation mode, so the species/tow dropdown does not stay on the action bar
        // after this view is gone.
        super.onDestroyView();

        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        MainActivity mainActivity = (MainActivity) getActivity();

        switch (i) {
            case 0:
                // Pops the back stack only when this fragment showed the by-tow view, which
                // returns to the species list.
                if (navigatedAway) {
                    ((AppCompatActivity) this.getActivity()).getSupportFragmentManager().popBackStack();
                    navigatedAway = false;
                }
                bySpecies = true;
                break;
            case 1:
                navigatedAway = true;
                bySpecies = false;
                // The by-tow fragment gets the same trip and form ids, so both views summarise the
                // same forms.
                Bundle b = new Bundle();
                b.putString("tripId", this.tripId);
                b.putString("formId", this.formId);
                Fragment f = new CatchSummaryByTowsFragment();
                f.setArguments(b);
                mainActivity.showFragment(f);
                break;
            default:
                return onNavigationItemSelected(i, l);
        }
        return false;
    }

    /**
     * Binds each species map to a row layout; the rows list is the same speciesRows list passed to
     * the ArrayAdapter constructor.
     */
    public class SpeciesCatchAdapter extends ArrayAdapter<HashMap<String, String>> {
        private List<HashMap<String, String>> rows;
        /**
         * Holds only the row most recently bound by getView.
         */
        private HashMap<String, String> currentItem;
        private Context context;

        public SpeciesCatchAdapter(Context context, List<HashMap<String, String>> objects) {
            super(context, R.layout.fisherman_set_catch_summary_list_item, objects);
            this.context = context;
            this.rows = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpeciesRowHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fisherman_set_catch_summary_list_item, parent, false);

                holder = new SpeciesRowHolder();
                holder.speciesNameView = convertView.findViewById(R.id.fisherman_set_catch_summary_species_name);
                holder.retainedWeightView = convertView.findViewById(R.id.fisherman_set_catch_summary_retained_weight);
                holder.releasedWeightView = convertView.findViewById(R.id.fisherman_set_catch_summary_released_weight);
                holder.retainedPiecesView = convertView.findViewById(R.id.fisherman_set_catch_summary_retained_pieces);
                holder.releasedPiecesView = convertView.findViewById(R.id.fisherman_set_catch_summary_released_pieces);

                convertView.setTag(holder);
            } else {
                holder = (SpeciesRowHolder) convertView.getTag();
            }

            currentItem = rows.get(position);

            if (currentItem != null) {
                holder.speciesNameView.setText(currentItem.get("speciesName"));
                // The stored strings are parsed back to ints so that they get the same grouped
                // format as the footer totals.
                holder.retainedWeightView.setText(countFormat.format(Integer.parseInt(currentItem.get("retainedWeight"))));
                holder.releasedWeightView.setText(countFormat.format(Integer.parseInt(currentItem.get("releasedWeight"))));
                holder.retainedPiecesView.setText(countFormat.format(Integer.parseInt(currentItem.get("retainedPieces"))));
                holder.releasedPiecesView.setText(countFormat.format(Integer.parseInt(currentItem.get("releasedPieces"))));
            }

            return convertView;
        }
    }

    /**
     * Caches the five text views of a species row on its tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class SpeciesRowHolder {
        TextView speciesNameView;
        TextView retainedWeightView;
        TextView releasedWeightView;
        TextView retainedPiecesView;
        TextView releasedPiecesView;
    }
}

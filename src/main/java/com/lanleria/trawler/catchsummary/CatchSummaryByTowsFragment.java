/*
 * Shows an observer trip's tows as a list, one row per saved tow form, with a header of trip
 * details. onCreate reads the trip and form ids from the arguments, opens the trip's form
 * instances and calls loadTows. loadTows turns each tow's JSON into a map of display strings, sums
 * the retained catch weight and sorts the rows. onCreate also puts the action bar into list
 * navigation with four summary views and selects "by Tow". onCreateView fills the header from
 * Helpers.getCallback() and hands the rows to TowSummaryAdapter. Picking another entry in the
 * action bar list replaces this fragment with that summary, passing on the same trip and form ids.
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
import com.lanleria.trawler.data.ListData;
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

public class CatchSummaryByTowsFragment extends Fragment implements ActionBar.OnNavigationListener {

    /**
     * Form instances for this trip and form. It is built in onCreate before loadTows reads it, and
     * each instance supplies the JSON of one tow.
     */
    private FormInstanceDatabase formList;
    private FormDefinitionSync.FormDefinition form;
    private String tripId;
    private String formId;
    /**
     * Groups thousands with no decimals, so 12345 shows as "12,345". It is used for the header
     * total, the list total and each row's weight.
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    /**
     * One map per tow, keyed by the "tow_*" names that TowSummaryAdapter.getView reads back. It
     * stays unset until loadTows runs, so bindTowList relies on onCreate having run first.
     */
    private ArrayList<HashMap<String, String>> tows;

    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalRetainedWeightView;
    TextView tripStatusView;

    /**
     * Sum of the retained weights of the tows read by loadTows. It is reset to 0 at the start of
     * each load.
     */
    private int totalRetainedWeight;

    public CatchSummaryByTowsFragment() {}

    /**
     * When there are no tows, the list gets no adapter and the summary total is left as the layout
     * sets it.
     */
    private View bindTowList(View rootView) {

        if (tows.size() > 0) {

            TowSummaryAdapter adapter = new TowSummaryAdapter(getActivity(), tows);

            ListView listView = (ListView) rootView.findViewById(R.id.towsList);
            listView.setAdapter(adapter);
            TextView totalRetainedWeightViewValue = (TextView) rootView.findViewById(R.id.totalRetainedWeightSummary);

            // This is the total computed here from the tow forms. The header total set in
            // onCreateView comes from the callback instead.
            totalRetainedWeightViewValue.setText(weightFormat.format(totalRetainedWeight));
        }

        return rootView;
    }

    /**
     * Builds one row per non-null form instance. A JSON or null-pointer failure ends the loop at
     * that tow, but the rows already built are kept and are still sorted.
     */
    private void loadTows() {
        totalRetainedWeight = 0;
        // The id that marks a catch as retained is looked up through its UUID in the utilization
        // type list. Only catch entries whose type mainId equals it count towards the weights.
        int RETAINED_CATCH_UTILIZATION_TYPE_ID = Helpers.findIdByUuid("a11fc33f-ed78-4f3b-bf20-2f2342e3a5a2", "options_observer_set_species_catch_utilization_types");
        tows = new ArrayList<HashMap<String, String>>();
        try {
            for (int i = 0; i < formList.getCount(); i++) {
                FormInstance f = formList.getFormInstance(i);
                if (f != null) {
                    JSONObject tow = f.getFile().getJson();

                    HashMap<String, String> item = new HashMap<String, String>();

                    int totalRetainedWeightForTow = 0;
                    if (tow.has("catch") && tow.getJSONArray("catch").length() > 0) {
                        JSONArray catches = tow.getJSONArray("catch");
                        for (int j = 0; j < catches.length(); j++) {
                            JSONObject catchItem = catches.getJSONObject(j);
                            if (catchItem != null && catchItem.has("catch_utilization_type")) {
                                // The utilization type is stored as a JSON string that holds an
                                // object, so it is parsed again before its mainId is read.
                                JSONObject catchType = new JSONObject(catchItem.getString("catch_utilization_type"));
                                if (catchType.has("mainId") && RETAINED_CATCH_UTILIZATION_TYPE_ID == catchType.getInt("mainId") && catchItem.has("weight")) {
                                    // The weight is read as an int, so the per-tow and trip totals
                                    // are whole numbers.
                                    totalRetainedWeightForTow += catchItem.getInt("weight");
                                }
                            }
                        }
                    }

                    // The tow's weight is added to the trip total before the rest of its fields
                    // are read.
                    totalRetainedWeight += totalRetainedWeightForTow;

                    // Stored as text, like every other row value. The adapter parses it back to an
                    // Integer so it can format it.
                    item.put("tow_retained_weight", String.valueOf(totalRetainedWeightForTow));

                    if (tow.has("set_number")) {
                        item.put("tow_number", tow.getString("set_number"));
                    } else {
                        item.put("tow_number", "");
                    }

                    // When the tow has no fishing area, no "tow_gmu_area" key is put at all,
                    // unlike the other fields, which default to "".
                    if (tow.has("major_fishing_area")) {
                        JSONObject gmuAreaObj = new JSONObject(tow.getString("major_fishing_area"));

                        ArrayList<ListData.ListEntry> lstGmuAreas = new ArrayList<ListData.ListEntry>();
                        // The area name comes from the "gmu_areas" list of the vessel sync. The
                        // stored mainId is a string and is parsed to an int before the lookup.
                        lstGmuAreas = TrawlerServer.getInstance().vesselSync.getList("gmu_areas");

                        if (gmuAreaObj.has("mainId")) {
                            int mainId = Integer.valueOf(gmuAreaObj.getString("mainId"));
                            String gmuAreaName = Helpers.findNameById(mainId, lstGmuAreas);
                            item.put("tow_gmu_area", gmuAreaName);
                        } else {
                            item.put("tow_gmu_area", "");
                        }
                    }

                    if (tow.has("start_date")) {
                        item.put("tow_start_date", tow.getString("start_date"));
                    } else {
                        item.put("tow_start_date", "");
                    }

                    if (tow.has("end_date")) {
                        item.put("tow_end_date", tow.getString("end_date"));
                    } else {
                        item.put("tow_end_date", "");
                    }

                    if (tow.has("start_time")) {
                        item.put("tow_start_time", tow.getString("start_time"));
                    } else {
                        item.put("tow_start_time", "");
                    }

                    if (tow.has("end_time")) {
                        item.put("tow_end_time", tow.getString("end_time"));
                    } else {
                        item.put("tow_end_time", "");
                    }

                    JSONObject towStartLatitude = null;
                    if (tow.has("start_latitude")) {
                        // Positions are stored as JSON strings that each hold an object with
                        // separate degree and decimal-minute parts.
                        towStartLatitude = new JSONObject(tow.getString("start_latitude"));
                    }

                    String latitude = "";
                    // org.json returns a JSON null as the text "null", so that text is treated the
                    // same as a missing part.
                    if (towStartLatitude != null && towStartLatitude.has("start_latitude_degrees") &&
                        towStartLatitude.getString("start_latitude_degrees") != null &&
                        !towStartLatitude.getString("start_latitude_degrees").equals("null")) {
                        latitude += towStartLatitude.getString("start_latitude_degrees") + this.getActivity().getResources().getString(R.string.degrees_sign) + " ";
                    }

                    if (towStartLatitude != null && towStartLatitude.has("start_latitude_dec_minutes") &&
                            towStartLatitude.getString("start_latitude_dec_minutes") != null &&
                            ! towStartLatitude.getString("start_latitude_dec_minutes").equals("null")) {
                        latitude += towStartLatitude.getString("start_latitude_dec_minutes") + this.getActivity().getResources().getString(R.string.decimal_minutes_sign);
                    }

                    // A position is shown when either part is present, for example
                    // "<degrees><degree sign> <minutes><minute sign> N". The buffer is cleared so
                    // the end latitude starts empty.
                    if (latitude.length() > 0) {
                        item.put("tow_start_latitude", latitude + " N");
                        latitude = "";
                    } else {
                        item.put("tow_start_latitude", "");
                    }

                    JSONObject towEndLatitude = null;
                    if (tow.has("end_latitude")) {
                        towEndLatitude = new JSONObject(tow.getString("end_latitude"));
                    }

                    if (towEndLatitude != null && towEndLatitude.has("end_latitude_degrees") &&
                            towEndLatitude.getString("end_latitude_degrees") != null &&
                            ! towEndLatitude.getString("end_latitude_degrees").equals("null")) {
                        latitude += towEndLatitude.getString("end_latitude_degrees") + this.getActivity().getResources().getString(R.string.degrees_sign) + " ";
                    }

                    if (towEndLatitude != null && towEndLatitude.has("end_latitude_dec_minutes") &&
                            towEndLatitude.getString("end_latitude_dec_minutes") != null &&
                            ! towEndLatitude.getString("end_latitude_dec_minutes").equals("null")) {
                        latitude += towEndLatitude.getString("end_latitude_dec_minutes") + this.getActivity().getResources().getString(R.string.decimal_minutes_sign);
                    }

                    // The hemisphere is fixed: latitudes always get " N" and longitudes " W". The
                    // start and end longitudes share their own buffer in the same way.
                    if (latitude.length() > 0) {
                        item.put("tow_end_latitude", latitude + " N");
                    } else {
                        item.put("tow_end_latitude", "");
                    }

                    JSONObject towStartLongitude = null;
                    if (tow.has("start_longitude")) {
                        towStartLongitude = new JSONObject(tow.getString("start_longitude"));
                    }

                    String longitude = "";
                    if (towStartLongitude != null && towStartLongitude.has("start_longitude_degrees") &&
                            towStartLongitude.getString("start_longitude_degrees") != null &&
                            ! towStartLongitude.getString("start_longitude_degrees").equals("null")) {
                        longitude += towStartLongitude.getString("start_longitude_degrees") + this.getActivity().getResources().getString(R.string.degrees_sign) + " ";
                    }

                    if (towStartLongitude != null && towStartLongitude.has("start_longitude_dec_minutes") &&
                            towStartLongitude.getString("start_longitude_dec_minutes") != null &&
                            ! towStartLongitude.getString("start_longitude_dec_minutes").equals("null")) {
                        longitude += towStartLongitude.getString("start_longitude_dec_minutes") + this.getActivity().getResources().getString(R.string.decimal_minutes_sign);
                    }

                    if (longitude.length() > 0) {
                        item.put("tow_start_longitude", longitude + " W");
                        longitude = "";
                    } else {
                        item.put("tow_start_longitude", "");
                    }

                    JSONObject towEndLongitude = null;
                    if (tow.has("end_longitude")) {
                        towEndLongitude = new JSONObject(tow.getString("end_longitude"));
                    }

                    if (towEndLongitude != null && towEndLongitude.has("end_longitude_degrees") &&
                            towEndLongitude.getString("end_longitude_degrees") != null &&
                            ! towEndLongitude.getString("end_longitude_degrees").equals("null")) {
                        longitude += towEndLongitude.getString("end_longitude_degrees") + this.getActivity().getResources().getString(R.string.degrees_sign) + " ";
                    }

                    if (towEndLongitude != null && towEndLongitude.has("end_longitude_dec_minutes") &&
                            towEndLongitude.getString("end_longitude_dec_minutes") != null &&
                            ! towEndLongitude.getString("end_longitude_dec_minutes").equals("null")) {
                        longitude += towEndLongitude.getString("end_longitude_dec_minutes") + this.getActivity().getResources().getString(R.string.decimal_minutes_sign);
                    }

                    if (longitude.length() > 0) {
                        item.put("tow_end_longitude", longitude + " W");
                    } else {
                        item.put("tow_end_longitude", "" );
                    }

                    tows.add(item);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorts by tow number in descending order, so tows "3" and "12" list as 12 then 3. Any
        // pair where either number is empty compares as equal. A tow number that is not an integer
        // throws NumberFormatException here.
        Collections.sort(tows, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                if (!a.get("tow_number").equals("") && !b.get("tow_number").equals("")) {
                    return -Integer.valueOf(a.get("tow_number")).compareTo(Integer.valueOf(b.get("tow_number")));
                }
                return 0;
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment requires arguments with "tripId" and "formId"; the same keys are passed on
        // when switching to another summary.
        Bundle args = this.getArguments();
        this.tripId = args.getString("tripId");
        this.formId = args.getString("formId");
        this.form = TrawlerServer.getInstance().deviceSync.getForm(this.formId);

        MainActivity activity = (MainActivity) this.getActivity();
        this.formList = new FormInstanceDatabase(activity, this.tripId, this.form);

        // The tows are loaded here rather than in onCreateView, so tows and the total are ready
        // before bindTowList uses them.
        loadTows();

        AppCompatActivity actionBarActivity = (AppCompatActivity)this.getActivity();
        ActionBar actionBar = actionBarActivity.getSupportActionBar();
        actionBar.setTitle("Observers Logbook Summary");
        // Mode 1 is ActionBar list navigation, which shows the items below as a drop-down.
        actionBar.setNavigationMode(1);
        // Order must match the positions handled in onNavigationItemSelected: 0 species, 1 tow, 2 halibut, 3
        // sablefish/lingcod.
        List<String> items = new ArrayList<String>();
        items.add("by Species");
        items.add("by Tow");
        items.add("by Halibut");
        items.add("by Sablefish/Lingcod");
        actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(this.getActivity(),
                        R.layout.trawler_actionbar_spinner_dropdown_item, android.R.id.text1, items),
                this);
        // Selecting position 1 marks this "by Tow" view as current. onNavigationItemSelected does
        // nothing for that position.
        actionBar.setSelectedNavigationItem(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catch_summary_by_tows, container, false);

        MainActivity activity = (MainActivity) this.getActivity();

        hailNumberView = (TextView) rootView.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(TextView.VISIBLE);

        tripStatusView = (TextView) rootView.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(TextView.VISIBLE);

        tripDateView = (TextView) rootView.findViewById(R.id.tripDate);

        vesselNameView = (TextView) rootView.findViewById(R.id.vesselName);;
        vesselNameView.setVisibility(TextView.VISIBLE);

        totalRetainedWeightView = (TextView) rootView.findViewById(R.id.totalRetainedWeight);
        totalRetainedWeightView.setVisibility(TextView.VISIBLE);
        // The VISIBLE set just above is overridden here. Only Skipper and ASO users see the total
        // retained weight in the header.
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper || activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
            totalRetainedWeightView.setVisibility(TextView.VISIBLE);
        } else {
            totalRetainedWeightView.setVisibility(TextView.GONE);
        }

        // DSM users see "Hail In #n" and all other users see "Hail Out #n". The hail number view
        // keeps its layout text when the callback has no hail number.
        String hailNumberText = (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
                ? "Hail In #%s" : "Hail Out #%s";
        // With no callback, none of the header fields are set.
        if (Helpers.getCallback() != null) {
            if(Helpers.getCallback().getHailNumber() != null) {
                hailNumberText = String.format(hailNumberText, Helpers.getCallback().getHailNumber());
                hailNumberView.setText(hailNumberText);
            }

            if(Helpers.getCallback().getTripDate() != null) {
                tripDateView.setText(Helpers.getCallback().getTripDate());
            }

            if(Helpers.getCallback().getVesselName() != null) {
                vesselNameView.setText(Helpers.getCallback().getVesselName());
            }

            if(Helpers.getCallback().getTripStatus() != null) {
                tripStatusView.setText(Helpers.getCallback().getTripStatus());
            } else {
                tripStatusView.setText("");
            }

            // The header total is the callback's total weight, with " lbs" added. It is separate
            // from the tow sum that bindTowList shows.
            totalRetainedWeightView.setText(this.weightFormat.format(Helpers.getCallback().getTotalWeight()) + " lbs");
        }

        return bindTowList(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppCompatActivity actionBarActivity = (AppCompatActivity)this.getActivity();
        ActionBar actionBar = actionBarActivity.getSupportActionBar();
        // Puts the action bar back to standard navigation, so the list drop-down does not stay on
        // screens that follow.
        actionBar.setNavigationMode(0);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        final MainActivity fragment = (MainActivity) this.getActivity();
        Bundle bundle;
        Fragment newFragment;
        // Each switch calls prepareFragmentSwitch before showFragment and passes the same tripId
        // and formId to the new summary. Position 1 is this view, so nothing changes.
        switch (position) {
            case 0:
                // Trip Summary by Species
                fragment.prepareFragmentSwitch();

                bundle = new Bundle();
                bundle.putString("tripId", this.tripId);
                bundle.putString("formId", this.formId);

                newFragment = new TripSummaryFragment();
                newFragment.setArguments(bundle);

                fragment.showFragment(newFragment);

                break;
            case 1:
                // Trip by Tows
                break;
            case 2:
                // Trip by Halibut
                fragment.prepareFragmentSwitch();

                newFragment = new HalibutCatchSummaryFragment();
                bundle = new Bundle();
                bundle.putString("tripId", this.tripId);
                bundle.putString("formId", this.formId);
                newFragment.setArguments(bundle);

                fragment.showFragment(newFragment);

                break;
            case 3:
                // Trip by Sablefish/Lingcod
                fragment.prepareFragmentSwitch();

                newFragment = new SablefishLingcodSummaryFragment();
                bundle = new Bundle();
                bundle.putString("tripId", this.tripId);
                bundle.putString("formId", this.formId);
                newFragment.setArguments(bundle);

                fragment.showFragment(newFragment);

                break;
            default:
                return onNavigationItemSelected(position, id);
        }
        // Returns false for every handled position.
        return false;
    }

    /**
     * Caches a row's text views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class TowViewHolder {
        TextView towNumberView;
        TextView towStartDateTimeView;
        TextView towEndDateTimeView;
        TextView retainedWeightView;
        TextView startLatLonView;
        TextView endLatLonView;
        TextView gmuAreaView;
    }

    /**
     * Binds the maps built by loadTows to tow_list_summary_item rows. It reads the list it was
     * given directly, so it sees the same order as the sorted tows.
     */
    public class TowSummaryAdapter extends ArrayAdapter<HashMap<String, String>> {
        private Context context;
        private List<HashMap<String, String>> rows;
        /**
         * Reassigned on every getView call and only used inside that call.
         */
        private HashMap<String, String> currentRow;

        public TowSummaryAdapter(Context context, List<HashMap<String, String>> rows) {
            super(context, R.layout.tow_list_summary_item, rows);
            this.context = context;
            this.rows = rows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            TowViewHolder holder;

            // A new row is inflated and its holder built only when no recycled view is passed in;
            // otherwise the holder comes from the tag.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.tow_list_summary_item, parent, false);

                holder = new TowViewHolder();

                holder.towNumberView = (TextView) row.findViewById(R.id.towNumber);
                holder.towStartDateTimeView = (TextView) row.findViewById(R.id.towStartDateTime);
                holder.towEndDateTimeView = (TextView) row.findViewById(R.id.towEndDateTime);
                holder.retainedWeightView = (TextView) row.findViewById(R.id.retainedWeight);
                holder.startLatLonView = (TextView) row.findViewById(R.id.towStartLatitudeLongitude);
                holder.endLatLonView = (TextView) row.findViewById(R.id.towEndLatitudeLongitude);
                holder.gmuAreaView = (TextView) row.findViewById(R.id.towGMUArea);

                row.setTag(holder);
            } else {
                holder = (TowViewHolder) row.getTag();
            }

            currentRow = rows.get(position);
            if (currentRow != null) {
                holder.towNumberView.setText(currentRow.get("tow_number"));
                // Date and time are joined with a space, so a tow with neither shows a single
                // space.
                holder.towStartDateTimeView.setText(currentRow.get("tow_start_date") + " " + currentRow.get("tow_start_time"));
                holder.towEndDateTimeView.setText(currentRow.get("tow_end_date") + " " + currentRow.get("tow_end_time"));
                // Latitude and longitude are joined with three spaces, and each may be empty when
                // its parts were missing.
                holder.startLatLonView.setText(currentRow.get("tow_start_latitude") + "   " +
                        currentRow.get("tow_start_longitude"));
                holder.endLatLonView.setText(currentRow.get("tow_end_latitude") + "   " +
                        currentRow.get("tow_end_longitude"));
                // Parses the stored weight text and formats it with grouping, so "12345" shows as
                // "12,345".
                holder.retainedWeightView.setText(weightFormat.format(Integer.valueOf(currentRow.get("tow_retained_weight"))));
                holder.gmuAreaView.setText(currentRow.get("tow_gmu_area"));
            }

            return row;
        }
    }
}

/*
 * Shows one trip's tows as a list, highest tow number first, under a header of trip details and
 * retained weights. onCreate reads the trip and form ids from the arguments, opens that trip's
 * form instances and has loadTows turn each instance's JSON into a map of display strings while
 * summing retained weights. onCreateView fills the header from the Helpers callback, then
 * bindTowList attaches a TowListAdapter that renders the prepared rows through a view holder. The
 * resumed flag is cleared when the view is built and set when state is saved, and onDetach reads
 * it to decide whether to refresh the activity's toolbar.
 */
package com.lanleria.trawler.catchsummary2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.fragments.CatchSummaryFragment;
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

public class CatchSummaryByTowsFragment extends Fragment {

    /**
     * Source of the tow form instances, built in onCreate for the trip id and form; loadTows reads
     * it by index.
     */
    private FormInstanceDatabase tripFormCollection;
    /**
     * One map per listed tow, keyed by the "tow_*" strings that getView reads; the adapter
     * receives this same list.
     */
    private ArrayList<HashMap<String, String>> tows;
    private FormDefinitionSync.FormDefinition form;
    private boolean resumed = false;

    /**
     * Sum of every catch's retained_weight across all non-null instances, including instances that
     * are later left out of the list because they lack start_date.
     */
    private int totalRetainedWeight;
    /**
     * Grouping pattern with no fraction digits, so 12500 shows as "12,500".
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    private String tripId;

    TextView hailNumberView;
    TextView tripStatusView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalRetainedWeightView;

    private View bindTowList(View view) {
        // With no tows the list gets no adapter and the summary weight view keeps its layout text.
        if (tows.size() > 0) {
            final ListView towList = (ListView) view.findViewById(R.id.towsList);
            towList.setAdapter(new TowListAdapter(this.getActivity(), tows));
            TextView totalRetainedWeightSummaryView = (TextView)view.findViewById(R.id.totalRetainedWeightSummary);
            totalRetainedWeightSummaryView.setText(weightFormat.format(totalRetainedWeight));
        }
        return view;
    }

    private void loadTows() {
        // Both are reset so that calling loadTows again rebuilds the rows and total instead of
        // adding to the old ones.
        totalRetainedWeight = 0;
        tows = new ArrayList<HashMap<String, String>>();

        for(int i = 0; i < tripFormCollection.getCount(); i++) {
            FormInstance formInstance = tripFormCollection.getFormInstance(i);
            // Null slots are skipped and add nothing to the total.
            if(formInstance == null) {
                continue;
            }
            JSONObject tow = formInstance.getFile().getJson();
            HashMap<String, String> row = new HashMap<String, String>();
            JSONArray catches = null;
            int towRetainedWeight = 0;
            // A missing, non-array or empty "catch" leaves the weight at 0; entries that are not
            // objects are skipped and a missing retained_weight counts as 0, so catches
            // [{"retained_weight":300},{},{"retained_weight":200}] give 500.
            if(tow.has("catch") && tow.optJSONArray("catch") != null && tow.optJSONArray("catch").length() > 0) {
                catches = tow.optJSONArray("catch");
                for(int catchIndex = 0; catchIndex < (catches != null ? catches.length() : 0); catchIndex++) {
                    JSONObject catchData = catches.optJSONObject(catchIndex);
                    if(catchData != null) {
                        towRetainedWeight += catchData.optInt("retained_weight");
                    }
                }
            }

            // Added before the start_date check, so a tow that is never listed still counts toward
            // the summary total.
            totalRetainedWeight += towRetainedWeight;
            row.put("tow_retained_weight", String.valueOf(towRetainedWeight));

            // This set_number becomes the sort key below, so every listed tow needs a numeric one.
            if(tow.has("set_number")) {
                row.put("tow_number", tow.optString("set_number"));
            }

            // fishing_area is stored as a JSON string; if it fails to parse, area stays null and
            // the area name is blank.
            if(tow.has("fishing_area")) {
                JSONObject area = null;
                try {
                    area = new JSONObject(tow.optString("fishing_area"));
                }  catch (JSONException je) {
                    je.printStackTrace();
                }
                ArrayList<ListData.ListEntry> gmuAreas = new ArrayList<ListData.ListEntry>();

                gmuAreas = TrawlerServer.getInstance().vesselSync.getList("gmu_areas");
                // mainId must be an integer string, since parseInt throws otherwise; its name is
                // looked up in the vessel's "gmu_areas" list.
                String gmuArea = area != null && area.has("mainId") ? Helpers.findNameById(Integer.parseInt(area.optString("mainId")), gmuAreas) : "";
                row.put("tow_gmu_area", gmuArea);
            }

            // Only tows with a start_date are added to the list, and every coordinate key below is
            // always put for them, so the adapter never sees null coordinates.
            if(tow.has("start_date")) {
                row.put("tow_start_date", tow.optString("start_date"));
                if (tow.has("end_date")) {
                    row.put("tow_end_date", tow.optString("end_date"));
                }

                if(tow.has("start_time")) {
                    row.put("tow_start_time", tow.optString("start_time"));
                }

                if(tow.has("end_time")) {
                    row.put("tow_end_time", tow.optString("end_time"));
                }

                // Each coordinate is a JSON object stored as a string; a parse failure leaves jObj
                // null and that coordinate blank.
                JSONObject jObj = null;

                if(tow.has("start_latitude")) {
                    try {
                        jObj = new JSONObject(tow.optString("start_latitude"));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                String latitude = "";

                // Parts that are empty or the literal "null" are left out; degrees "42" and
                // minutes "15.3" give "42", the degrees sign, a space, "15.3" and the minutes
                // sign, then " N" is appended below.
                if(jObj != null && jObj.has("start_latitude_degrees") && !jObj.optString("start_latitude_degrees").isEmpty() && !jObj.optString("start_latitude_degrees").equals("null")) {
                    latitude += jObj.optString("start_latitude_degrees") + getActivity().getResources().getString(R.string.degrees_sign) + " ";
                }

                if(jObj != null && jObj.has("start_latitude_dec_minutes") && !jObj.optString("start_latitude_dec_minutes").isEmpty() && !jObj.optString("start_latitude_dec_minutes").equals("null")) {
                    latitude += jObj.optString("start_latitude_dec_minutes") + getActivity().getResources().getString(R.string.decimal_minutes_sign);
                }

                if (latitude.length() > 0) {
                    row.put("tow_start_latitude", latitude + " " + "N");
                    // Cleared so the end latitude starts empty instead of appending to the start
                    // text; the else branch needs no reset because the string is already empty.
                    latitude = "";
                } else {
                    row.put("tow_start_latitude", "");
                }

                // Reset so a missing or unparseable end_latitude can't reuse the start_latitude
                // object.
                jObj = null;
                if(tow.has("end_latitude")) {
                    try {
                        jObj = new JSONObject(tow.optString("end_latitude"));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                if(jObj != null && jObj.has("end_latitude_degrees") && !jObj.optString("end_latitude_degrees").isEmpty() && !jObj.optString("end_latitude_degrees").equals("null")) {
                    latitude += jObj.optString("end_latitude_degrees") + getActivity().getResources().getString(R.string.degrees_sign) + " ";
                }

                if(jObj != null && jObj.has("end_latitude_dec_minutes") && !jObj.optString("end_latitude_dec_minutes").isEmpty() && !jObj.optString("end_latitude_dec_minutes").equals("null")) {
                    latitude += jObj.optString("end_latitude_dec_minutes") + getActivity().getResources().getString(R.string.decimal_minutes_sign);
                }

                // Latitudes are always suffixed "N" and longitudes "W"; no sign is read from the
                // data.
                if (latitude.length() > 0) {
                    row.put("tow_end_latitude", latitude + " " + "N");
                } else {
                    row.put("tow_end_latitude", "");
                }

                jObj = null;
                if(tow.has("start_longitude")) {
                    try {
                        jObj = new JSONObject(tow.optString("start_longitude"));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                String longitude = "";
                if(jObj != null && jObj.has("start_longitude_degrees") && !jObj.optString("start_longitude_degrees").isEmpty() && !jObj.optString("start_longitude_degrees").equals("null")) {
                    longitude += jObj.optString("start_longitude_degrees") + getActivity().getResources().getString(R.string.degrees_sign) + " ";
                }

                if(jObj != null && jObj.has("start_longitude_dec_minutes") && !jObj.optString("start_longitude_dec_minutes").isEmpty() && !jObj.optString("start_longitude_dec_minutes").equals("null")) {
                    longitude += jObj.optString("start_longitude_dec_minutes") + getActivity().getResources().getString(R.string.decimal_minutes_sign);
                }

                // Same pattern as the latitude pair: the string is cleared here so the end
                // longitude is built fresh.
                if (longitude.length() > 0) {
                    row.put("tow_start_longitude", longitude + " " + "W");
                    longitude = "";
                } else {
                    row.put("tow_start_longitude", "");
                }

                jObj = null;
                if(tow.has("end_longitude")) {
                    try {
                        jObj = new JSONObject(tow.optString("end_longitude"));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                if(jObj != null && jObj.has("end_longitude_degrees") && !jObj.optString("end_longitude_degrees").isEmpty() && !jObj.optString("end_longitude_degrees").equals("null")) {
                    longitude += jObj.optString("end_longitude_degrees") + getActivity().getResources().getString(R.string.degrees_sign) + " ";
                }

                if(jObj != null && jObj.has("end_longitude_dec_minutes") && !jObj.optString("end_longitude_dec_minutes").isEmpty() && !jObj.optString("end_longitude_dec_minutes").equals("null")) {
                    longitude += jObj.optString("end_longitude_dec_minutes") + getActivity().getResources().getString(R.string.decimal_minutes_sign);
                }

                if (longitude.length() > 0) {
                    row.put("tow_end_longitude", longitude + " " + "W");
                } else {
                    row.put("tow_end_longitude", "");
                }

                tows.add(row);
            }
        }

        // Highest tow number first
        Collections.sort(tows, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                // Negated comparison puts the highest tow number first; Integer.valueOf throws if
                // a row has no tow_number or a non-numeric one.
                return -Integer.valueOf(s1.get("tow_number")).compareTo(Integer.valueOf(s2.get("tow_number")));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both "tripId" and "formId" arguments are read here, so the fragment must be created with
        // an arguments bundle.
        Bundle extras = getArguments();
        tripId = extras.getString("tripId");
        // The form definition and trip id select which stored instances the database exposes.
        form = TrawlerServer.getInstance().deviceSync.getForm(extras.getString("formId"));
        MainActivity mainActivity = (MainActivity)this.getActivity();
        // The hosting activity must be a MainActivity; loadTows runs here, before any view exists,
        // so the rows are ready for onCreateView.
        tripFormCollection = new FormInstanceDatabase(mainActivity, tripId, form);
        loadTows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared whenever the view is rebuilt and set again in onSaveInstanceState. The toolbar refresh in onDetach runs
        // only while it is false and CatchSummaryFragment.bySpecies is false.
        resumed = false;
        View view = inflater.inflate(R.layout.fragment_catch_summary_by_tows, container, false);

        MainActivity activity = (MainActivity)this.getActivity();

        hailNumberView = (TextView) view.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);

        tripStatusView = (TextView) view.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);

        tripDateView = (TextView) view.findViewById(R.id.tripDate);

        vesselNameView = (TextView) view.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);

        totalRetainedWeightView = (TextView) view.findViewById(R.id.totalRetainedWeight);
        totalRetainedWeightView.setVisibility(View.VISIBLE);
        // The header total is shown only to Skipper and ASO users; every other user type hides it.
        if(activity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.Skipper && activity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.ASO)
            totalRetainedWeightView.setVisibility(View.GONE);
        else
            totalRetainedWeightView.setVisibility(View.VISIBLE);

        // DSM users see "Hail In", all others "Hail Out", with the hail number filling %s.
        String hailText = "Hail Out #%s";
        if(activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
            hailText = "Hail In #%s";

        // Header values come from the shared callback; without one the header views keep their
        // layout text, and null values leave each view as it was, except status, which is cleared.
        if(Helpers.getCallback() != null) {
            if(Helpers.getCallback().getHailNumber() != null)
                hailNumberView.setText(String.format(hailText, Helpers.getCallback().getHailNumber()));
            if(Helpers.getCallback().getTripDate() != null)
                tripDateView.setText(Helpers.getCallback().getTripDate());
            if(Helpers.getCallback().getVesselName() != null)
                vesselNameView.setText(Helpers.getCallback().getVesselName());
            if(Helpers.getCallback().getTripStatus() != null)
                tripStatusView.setText(Helpers.getCallback().getTripStatus());
            else
                tripStatusView.setText("");
            // The header total uses the callback's figure, not totalRetainedWeight, which only
            // feeds the summary view in bindTowList.
            totalRetainedWeightView.setText(weightFormat.format(Helpers.getCallback().getTotalRetainedWeight()) + " lbs");
        }

        return bindTowList(view);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The toolbar is refreshed only when the species view is off and no state save happened
        // since the view was last built.
        if(!CatchSummaryFragment.bySpecies & !resumed) {
            ((MainActivity)this.getActivity()).refreshToolbar();
        }
    }

    /**
     * Holds one row's views so recycled rows skip repeated findViewById lookups.
     */
    class TowViewHolder {
        TextView towNumberView;
        TextView towStartDateTimeView;
        TextView towEndDateTimeView;
        TextView retainedWeightView;
        TextView towStartLatLonView;
        TextView towEndLatLonView;
        TextView gmuAreaView;
    }

    /**
     * Renders the prepared tow maps; each key it reads is filled by loadTows.
     */
    public class TowListAdapter extends ArrayAdapter<HashMap<String, String>> {
        private Context context;
        private List<HashMap<String, String>> tows;
        /**
         * Holds the row for the current getView call only; it is overwritten on every call.
         */
        private HashMap<String, String> currentRow;

        public TowListAdapter(Context context, List<HashMap<String, String>> tows) {
            super(context, R.layout.tow_list_summary_item, tows);
            this.context = context;
            this.tows = tows;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TowViewHolder holder;
            TextView towNumberView;
            TextView retainedWeightView;
            TextView towStartDateTimeView;
            TextView towEndDateTimeView;
            TextView towStartLatLonView;
            TextView towEndLatLonView;
            TextView gmuAreaView;

            // A new row view is inflated and its holder stored as the tag; a recycled view already
            // carries a holder from an earlier call.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.tow_list_summary_item, parent, false);
                holder = new TowViewHolder();
                towNumberView = (TextView)convertView.findViewById(R.id.towNumber);
                holder.towNumberView = towNumberView;

                towStartDateTimeView = (TextView)convertView.findViewById(R.id.towStartDateTime);
                holder.towStartDateTimeView = towStartDateTimeView;

                towEndDateTimeView = (TextView)convertView.findViewById(R.id.towEndDateTime);
                holder.towEndDateTimeView = towEndDateTimeView;

                retainedWeightView = (TextView) convertView.findViewById(R.id.retainedWeight);
                holder.retainedWeightView = retainedWeightView;

                towStartLatLonView = (TextView) convertView.findViewById(R.id.towStartLatitudeLongitude);
                holder.towStartLatLonView = towStartLatLonView;

                towEndLatLonView = (TextView) convertView.findViewById(R.id.towEndLatitudeLongitude);
                holder.towEndLatLonView = towEndLatLonView;

                gmuAreaView = (TextView) convertView.findViewById(R.id.towGMUArea);
                holder.gmuAreaView = gmuAreaView;

                convertView.setTag(holder);
            } else {
                holder = (TowViewHolder) convertView.getTag();
                towNumberView = holder.towNumberView;
                towStartDateTimeView = holder.towStartDateTimeView;
                towEndDateTimeView = holder.towEndDateTimeView;
                retainedWeightView = holder.retainedWeightView;
                towStartLatLonView = holder.towStartLatLonView;
                towEndLatLonView = holder.towEndLatLonView;
                gmuAreaView = holder.gmuAreaView;
            }

            currentRow = tows.get(position);
            if (currentRow != null) {
                towNumberView.setText(currentRow.get("tow_number"));
                // Start date is always present for listed rows, but a missing start time becomes
                // "", so "2024-05-01" with no time shows the date and a trailing space.
                towStartDateTimeView.setText(currentRow.get("tow_start_date") + " " + (currentRow.get("tow_start_time") != null ? currentRow.get("tow_start_time") : ""));
                towEndDateTimeView.setText((currentRow.get("tow_end_date") != null ? currentRow.get("tow_end_date") : "") + " " + (currentRow.get("tow_end_time") != null ? currentRow.get("tow_end_time") : ""));
                // The coordinate keys always exist for listed rows, so latitude and longitude show
                // separated by three spaces, or just the spaces when both are blank.
                towStartLatLonView.setText(currentRow.get("tow_start_latitude") + "   " + currentRow.get("tow_start_longitude"));
                towEndLatLonView.setText(currentRow.get("tow_end_latitude") + "   " + currentRow.get("tow_end_longitude"));
                // The stored weight string is parsed back to an integer for grouping, so 4200
                // shows as "4,200".
                retainedWeightView.setText(weightFormat.format(Integer.valueOf(currentRow.get("tow_retained_weight"))));
                gmuAreaView.setText(currentRow.get("tow_gmu_area"));
            }

            return convertView;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marks that state was saved since the view was built, which stops the toolbar refresh in
        // onDetach until onCreateView clears the flag again.
        resumed = true;
    }
}

/*
 * Lists the signed-in user's trips, newest hail or monitor number first, each row showing title,
 * vessel, date, total retained weight and status. Opening a trip builds a ProgressRecord summary,
 * sets it as the shared Helpers callback and passes the trip fields to FormTypeListFragment. A
 * long-press menu offers Edit, which shows the top-level prompt, and Delete. Delete asks for
 * confirmation and keeps the chosen row until deleteSelectedTrip removes it from the list and
 * deletes its storage folder. Trip ids and row maps are two parallel lists that must stay in the
 * same order. The static ListView reference lets getTripListCount report the row count.
 */
package com.lanleria.trawler.formlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cesar.materialcomponents.Banner;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.TripListAdapter;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.TripDataManager;
import com.lanleria.trawler.dialogs.ConfirmDeleteDialogFragment;
import com.lanleria.trawler.fragments.NoDsmTripFragment;
import com.lanleria.trawler.fragments.NoTripFragment;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.ProgressRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripListFragment extends Fragment
        implements AdapterView.OnItemClickListener
{
    private ListView tripListView;
    /**
     * Parallel to tripItems: index i in one list describes the same trip as index i in the other,
     * and both match the adapter positions.
     */
    private ArrayList<String> tripIds;
    private List<Map<String, Object>> tripItems;
    private TripListAdapter tripAdapter;
    private UserInfo userInfo;
    /**
     * Set at the end of onActivityCreated so that getTripListCount can read the row count without
     * a fragment instance.
     */
    static ListView sharedTripListView;
    private Banner banner;

    /**
     * Remembers the row chosen for deletion while the confirmation dialog is open;
     * deleteSelectedTrip consumes and clears it.
     */
    private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;
    private String selectedTripId = null;

    /**
     * The summary of the last opened trip, kept so onSaveInstanceState can store it.
     */
    private ProgressRecord selectedTripSummary;

    /**
     * Packs trip fields into the generic ProgressRecord slots, which openTrip reads back: key
     * holds the trip id, note holds the trip type name, title holds the date, subtitle holds the
     * vessel, selected holds mandate_ssr_catch and enabled holds vessel_em_rtv.
     */
    private ProgressRecord buildTripSummary(MainActivity activity, String tripId)
    {
        ProgressRecord result;

        TripDataManager tripDataManager = TrawlerServer.getInstance().userSync;

        // Get date and vessel name
        String tripDate = tripDataManager.getTripField(tripId, "date");
        String vesselName = tripDataManager.getTripField(tripId, "vessel");
        String tripStatus = tripDataManager.getTripField(tripId, "status");
        String tripTypeName = tripDataManager.getTripField(tripId, "trip_type_name");
        boolean mandateSsrCatch = tripDataManager.isMandateSsrCatch(tripId);
        boolean vesselEmRtv = tripDataManager.isVesselEmRtv(tripId);
        // A missing date is replaced with a message for DSM, ASO and Skipper users; for any other
        // user type the title stays null.
        if (tripDate == null) {
            if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM) {
                tripDate = getString(R.string.dsm_date_unavailable);
            } else if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO ||
                    activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper) {
                tripDate = getString(R.string.aso_date_unavailable);
            }
        }

        result = new ProgressRecord();
        result.setStatus(tripStatus);
        result.setKey(tripId);
        result.setNote(tripTypeName);
        result.setTitle(tripDate);
        result.setSubtitle(vesselName);
        result.setSelected(mandateSsrCatch);
        result.setEnabled(vesselEmRtv);

        return result;
    }

    public static int getTripListCount()
    {
        // Returns -1 before any trip list has been built.
        return sharedTripListView == null ? -1 : sharedTripListView.getCount();
    }
    /**
     * Reads a trip field, falling back to the trip value of the same code, then normalises it per
     * field, and never returns null.
     */
    private String getTripField(String tripId, String fieldCode, UserInfo.UserType userType)
    {
        String result;
        String status;

        result = TrawlerServer.getInstance().userSync.getTripField(tripId, fieldCode);
        if (result == null) {
            result = TrawlerServer.getInstance().userSync.getTripValue(tripId, fieldCode);
        }
        // Status "1" or any casing of "completed" becomes "Completed"; other numeric codes such as
        // "2" and other text pass through unchanged.
        if ((result != null) && (fieldCode.equals("status"))) {
            if (Helpers.isNumeric(result)) {
                int code = Integer.parseInt(result);
                if (code == 1) {
                    result = "Completed";
                }
            }
            else if (result.equalsIgnoreCase("completed")) {
                result = "Completed";
            }
        }

        if ((result == null) && (fieldCode.equals("date"))) {
            if (userType == UserInfo.UserType.ASO ||
                    userType == UserInfo.UserType.Skipper) {
                result = getString(R.string.aso_date_unavailable);
            }
            else if (userType == UserInfo.UserType.DSM) {
                result = getString(R.string.dsm_date_unavailable);
            }

        }

        // A missing weight, or the literal text "null", becomes "0" so that callers can parse it
        // as a number.
        if ((result == null) && (fieldCode.equals("total_retained_weight")) ||
                (result != null) && (result.equals("null")) && (fieldCode.equals("total_retained_weight"))) {
            result = "0";
        }

        // Any field still missing becomes an empty string.
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    private String getTripTitle(String tripId, UserInfo.UserType userType)
    {
        String result;
        String fieldCode="name";

        if ((userType == UserInfo.UserType.ASO) ||
                (userType == UserInfo.UserType.Skipper)) {
            fieldCode = "name";
        }
        else if (userType == UserInfo.UserType.DSM) {
            fieldCode = "name";
        }
        // The title is always read from "hail_number", whatever the user type, and falls back to
        // the raw trip id when that field is missing.
        fieldCode = "hail_number";

        result = TrawlerServer.getInstance().userSync.getTripField(tripId, fieldCode);

        if (result == null) {
            result = tripId;
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        MainActivity activity = ((MainActivity)getActivity());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Menu item ids 0 (Edit) and 1 (Delete) are the ones added in onCreateContextMenu, and
        // info.position indexes tripIds directly because this list has no header row.
        String tripId = tripIds.get(info.position);
        if (id == 0) {
            // Only trips with a top_level_id value can be edited; otherwise a toast is shown.
            String topLevelId = TrawlerServer.getInstance().userSync.getTripValue(tripId, "top_level_id");
            if (topLevelId == null) {
                Toast toast = Toast.makeText(getActivity(), R.string.cannot_edit_synced_top_level_record, Toast.LENGTH_LONG);
                toast.show();
            }
            else
            {
                // The trip to edit is the one onCreateContextMenu stored under key_selectedTripId,
                // and the action bar title matches the hail out or hail in wording used for that
                // user type.
                Helpers.showTopLevelPrompt(((MainActivity) getActivity()), true);
                if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper ||
                        activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.top_level_title_edit_hail_out));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.top_level_title_edit_hail_in));
                }
            }
        } else if (tripId != null && !tripId.isEmpty()) {
            // The dialog answers later, so the row and trip id are kept in fields for
            // deleteSelectedTrip.
            selectedMenuInfo = info;
            selectedTripId = tripId;

            // Ask for confirmation before deleting the trip
            ConfirmDeleteDialogFragment dialogFragment = new ConfirmDeleteDialogFragment(100);
            // Request code 100 matches the code given to the dialog's constructor.
            dialogFragment.setTargetFragment(this, 100); // Set this fragment (TripListFragment) as the target
            dialogFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DeleteFormDialogFragment");
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        tripIds = new ArrayList<String>();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // userInfo is only set in onActivityCreated, so no menu is inflated until then.
        if (userInfo == null) return;

        MainActivity activity = (MainActivity) getActivity();

        activity.getMenuInflater().inflate(R.menu.trips, menu);

        if (activity.getUserInfo() == null) {
            return;
        }
        // Skipper and ASO users can only add hail outs and DSM users only hail ins, so each drops
        // the other add action.
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper ||
                activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
            menu.removeItem(R.id.action_add_hail_in);
        }
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM) {
            menu.removeItem(R.id.action_add_hail_out);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate a fragment view
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        SharedPreferences user_environmentAuthority_prefs =
                getContext().getSharedPreferences("pref_user_environment_authority_server", Context.MODE_PRIVATE);

        SharedPreferences server_prefs =
                getContext().getSharedPreferences("pref_server", Context.MODE_PRIVATE);
        boolean versionCheckDismissed = user_environmentAuthority_prefs.getBoolean("key_version_check_dismissed", false);
        // Defaults to Android 8.0 (API 26) when no recommended minimum has been saved; for
        // example, a device on API 24 then gets the outdated-OS message.
        int recommendedMinimumVersion = server_prefs.getInt("key_recommendedMinimumVersion", Build.VERSION_CODES.O);
        int currentOSVersion = android.os.Build.VERSION.SDK_INT;
        banner = (Banner)rootView.findViewById(R.id.banner);
        // On a current enough OS the banner's visibility is left as the layout sets it.
        if (currentOSVersion < recommendedMinimumVersion) {
            banner.setContentText(getString(R.string.device_os_outdated_message));
            // After the user dismisses the banner once, it stays hidden on later visits because
            // the flag is saved in preferences.
            if (!versionCheckDismissed) {
                banner.setVisibility(View.VISIBLE);
            }
            else
            {
                banner.setVisibility(View.GONE);
            }

            View leftButton = banner.findViewById(R.id.leftButton);
            View rightButton = banner.findViewById(R.id.rightButton);
            leftButton.setVisibility(View.GONE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner.dismiss();
                    user_environmentAuthority_prefs.edit().putBoolean("key_version_check_dismissed", true).apply();
                }
            });
        }

        tripListView = (ListView) rootView.findViewById(R.id.listView);
        tripListView.setOnItemClickListener(this);
        registerForContextMenu(tripListView);

        if (savedInstanceState != null && savedInstanceState.containsKey("TRIP_SUMMARY_INFO")) {
            // Restores the shared callback so a trip opened before recreation is still current.
            Helpers.setCallback(Helpers.getSerializableCompat(savedInstanceState, "TRIP_SUMMARY_INFO", ProgressRecord.class));
        }

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            UserInfo userInfo = TrawlerActivity.currentUser;
            if (userInfo != null) {
                activity.setTitleForUserType(userInfo.getUserTypeAsEnum());
            }
        }

        return rootView;
    }



    public void openTrip(String tripId)
    {
        Fragment fragment = new FormTypeListFragment();
        MainActivity activity = (MainActivity)getActivity();
        // The summary becomes the shared callback that FormTypeListFragment reads for the trip id
        // and weight, and the "tripId", "date", "vessel" and "status" arguments are the keys that
        // fragment reads.
        selectedTripSummary = buildTripSummary(activity, tripId);
        Helpers.setCallback(selectedTripSummary);

        Bundle args = new Bundle();
        args.putString("tripId", tripId);
        args.putString("date", selectedTripSummary.getTitle());
        args.putString("vessel", selectedTripSummary.getSubtitle());
        args.putString("status", selectedTripSummary.getStatus());
        args.putString("trip_type_name", selectedTripSummary.getNote());
        args.putBoolean("mandate_ssr_catch", selectedTripSummary.isSelected());
        args.putBoolean("vessel_em_rtv", selectedTripSummary.isEnabled());
        fragment.setArguments(args);
        activity.showFragment(fragment);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.available_forms);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Nothing is saved until a trip has been opened.
        if(selectedTripSummary!=null) {
            savedInstanceState.putSerializable("TRIP_SUMMARY_INFO", selectedTripSummary);
        }
    }

    public void deleteSelectedTrip() {
        if(selectedMenuInfo != null && selectedTripId != null) {
            // Perform trip deletion logic
            tripItems.remove(selectedMenuInfo.position);
            tripIds.remove(selectedMenuInfo.position);
            tripAdapter.notifyDataSetChanged();

            // Storage is deleted after the row is gone, so removeTrip sees the reduced list;
            // clearing the fields means a repeated call does nothing.
            removeTrip(selectedTripId);
            selectedTripId = null;
            selectedMenuInfo = null;
        }
    }

    public void removeTrip(String tripId)
    {
        MainActivity activity = (MainActivity)getActivity();

        // When the last trip has been removed, DSM users get the no-DSM-trip screen and all other
        // users the no-trip screen.
        if (tripItems.size() == 0) {
            if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM) {
                NoDsmTripFragment fragment = new NoDsmTripFragment();
                MainActivity newActivity = (MainActivity)getActivity();
                newActivity.showFragment(fragment);
                newActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        if (tripItems.size() == 0) {
            if (activity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.DSM) {
                NoTripFragment fragment = new NoTripFragment();
                MainActivity newActivity = (MainActivity)getActivity();
                newActivity.showFragment(fragment);
                newActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        // The trip's folder lives under the user's FormStorage, the same place onActivityCreated
        // lists trip ids from.
        FormStorage storage = new FormStorage(userInfo.getUserId());

        storage.deleteUserFolder(tripId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == tripListView.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Map<String, Object> tripItem = (Map<String, Object>) tripListView.getAdapter().getItem(info.position);
            String tripId = tripIds.get(info.position);
            // Stores the long-pressed trip as the selected record so the Edit action can find it.
            Helpers.saveToSharedPreferences(getActivity(), "pref_selectedTopLevelRecord", "key_selectedTripId", tripId);
            menu.setHeaderTitle((String) tripItem.get("title"));
            // Item ids 0 and 1 are what onContextItemSelected checks to tell Edit from Delete.
            menu.add(0, 0, 0, "Edit");
            menu.add(0, 1, 1, "Delete");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight onto tripIds because this list has no header row.
        String tripId = tripIds.get(position);
        openTrip(tripId);

        tripId = tripIds.get(position);

        Helpers.saveToSharedPreferences(getActivity(), "pref_selectedTopLevelRecord", "key_selectedTripId", tripId);
    }

    // Sorts trips by their hail or monitor file number, highest first
    private class TripComparator implements Comparator<String>
    {
        /**
         * Decides which trip field supplies the number to sort on.
         */
        private UserInfo.UserType userType;

        public TripComparator(UserInfo.UserType userType_)
        {
            userType = userType_;
        }

        @Override
        public int compare(String lhs, String rhs) {
            // Compare the keys, which should be the trip_ids
            String targetFieldCode = "";

            // Skipper and DSM trips sort by hail_number and ASO trips by monitor_file_number;
            // other user types look up an empty field code.
            switch(userType) {
                case Skipper:
                case DSM:
                    targetFieldCode = "hail_number";
                    break;

                case ASO:
                    targetFieldCode = "monitor_file_number";
                    break;
            }

            String trip1 = TrawlerServer.getInstance().userSync.getTripField(lhs, targetFieldCode);
            String trip2 = TrawlerServer.getInstance().userSync.getTripField(rhs, targetFieldCode);

            // When the field is missing, the trip id itself is used as the sort text.
            if (trip1 != null) {
                lhs = trip1;
            }
            if (trip2 != null) {
                rhs = trip2;
            }

            int result = 0;

            if ((lhs != null) && (rhs != null)) {
                Integer trip_number1 = null;
                Integer trip_number2 = null;
                try {
                    trip_number1 = Integer.parseInt(lhs);
                } catch(NumberFormatException ex) {
                }
                try {
                    trip_number2 = Integer.parseInt(rhs);
                } catch(NumberFormatException ex) {
                }
                // Numbers sort before non-numbers, and two non-numbers sort in reverse string
                // order; for example, "15" goes before "abc".
                if (trip_number1 == null || trip_number2 == null) {
                    if (trip_number1 != null) return -1;
                    if (trip_number2 != null) return 1;
                    return rhs.compareTo(lhs);
                }
                // Higher numbers sort first: for "12" against "7", 7 - 12 = -5, so "12" comes
                // before "7".
                result = trip_number2 - trip_number1;
            }

            return result;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UserInfo.UserType userType;

        MainActivity activity = ((MainActivity)getActivity());
        userInfo = activity.getUserInfo();
        // Without a user no list, adapter or shared list view is set up.
        if (userInfo == null) return;
        userType = userInfo.getUserTypeAsEnum();

        FormStorage storage =
                new FormStorage(userInfo.getUserId());

        ArrayList<String> tripIdsList = storage.listUserIds();

        // An empty list with a valid server state swaps in an empty-state screen, picked by user
        // type, but the rest of the setup still runs.
        if ((tripIdsList.size() == 0) && (userType == UserInfo.UserType.DSM) &&
                (TrawlerServer.getInstance().getState() == TrawlerServer.ServerState.Valid)) {
            NoDsmTripFragment fragment = new NoDsmTripFragment();
            MainActivity newActivity = (MainActivity)getActivity();
            newActivity.showFragment(fragment);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if ((tripIdsList.size() == 0) && (userType != UserInfo.UserType.DSM) &&
                (TrawlerServer.getInstance().getState() == TrawlerServer.ServerState.Valid)) {
            NoTripFragment fragment = new NoTripFragment();
            MainActivity newActivity = (MainActivity)getActivity();
            newActivity.showFragment(fragment);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }


        // tripIds refers to the same list object that is sorted next, so the ids and the rows
        // built below share the sorted order.
        tripIds = tripIdsList;

        Collections.sort(tripIdsList, new TripComparator(userType));

        tripItems = new ArrayList<Map<String, Object>>();
        for(String tripId : tripIds) {
            Map<String, Object> tripItem = new HashMap<String, Object>();
            tripItem.put("title", getTripTitle(tripId, userType));
            tripItem.put("vesselInfo", getTripField(tripId, "vessel", userType));
            tripItem.put("date", getTripField(tripId, "date", userType));
            int total_retained_weight = 0;
            // Prefer the cached count, else fall back to the stored trip weight
            if ((ProgressRecord.counts != null) && (ProgressRecord.counts.size() > 0) && (ProgressRecord.counts.get(tripId) != null)) {
                total_retained_weight = ProgressRecord.counts.get(tripId);
            }
            else {
                // getTripField turns a missing weight into "0", so a trip with no stored weight
                // shows 0.
                String total_retained_weight_str = getTripField(tripId, "total_retained_weight", userType);
                if ((total_retained_weight_str != null) && (!total_retained_weight_str.equals("null")) && (total_retained_weight_str.length() > 0)) {
                    total_retained_weight = Integer.valueOf(total_retained_weight_str);
                }
            }
            tripItem.put("total_retained_weight", total_retained_weight);
            // Whatever weight is shown is written back to the shared cache keyed by trip id.
            ProgressRecord.counts.put(tripId, total_retained_weight);
            tripItem.put("status", getTripField(tripId, "status", userType));
            tripItems.add(tripItem);
        }

        tripAdapter = new TripListAdapter(getActivity(), tripItems, userType);
        tripListView.setAdapter(tripAdapter);

        // Published only after the adapter is attached, so getTripListCount reflects the built
        // rows.
        sharedTripListView = tripListView;
    }
}

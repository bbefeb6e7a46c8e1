/*
 * Shows offload record summaries for one catch form, letting the user switch between truck catch,
 * validation record and plant tally fragments from an action bar list. It reads the catch JSON,
 * list key, vessel id and trip id from the intent and loads id-to-name lookup lists from the list
 * data task of the TrawlerServer singleton. Public getters turn ids into names and read the
 * selected vessel, trip and landing date from shared preferences. A configuration change rebuilds
 * the layout and action bar without recreating the activity.
 */
package com.lanleria.trawler.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.fragments.OffloadRecordSummaryFragment;
import com.lanleria.trawler.fragments.OffloadRecordTruckSummaryFragment;
import com.lanleria.trawler.fragments.PlantTallySummaryFragment;
import com.lanleria.trawler.forms2.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OffloadRecordSummaryActivity extends TrawlerActivity {

    JSONObject catchFormJson;
    String itemsKey;
    private ArrayList<ListData.ListEntry> items;
    private ArrayList<ListData.ListEntry> buyerProcessors;
    private ArrayList<ListData.ListEntry> speciesCategories;
    /**
     * Empty strings until readIntentExtras finds the matching extras; a present extra holding null
     * replaces them with null.
     */
    private String vesselId = "";
    private String tripId = "";

    private void setupActionBar () {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The position in this array is the index given to the navigation listener: 0 opens the
        // truck summary fragment, 1 the offload record summary, 2 the plant tally summary.
        String [] timeFrameLabel = new String[]{ "Catch Summary", "Validation Record Summary", "Plant Tally Summary" };

        ArrayAdapter<String> time_frame = new ArrayAdapter<>(getBaseContext(), R.layout.trawler_actionbar_spinner_dropdown_item, timeFrameLabel);

        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int i, long l) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                // Each choice forces landscape, replaces the container with a new fragment and
                // adds the transaction to the back stack; commitAllowingStateLoss lets the switch
                // happen even after state has been saved.
                switch (i) {
                    case 0:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        t.replace(R.id.offload_record_summary_container, new OffloadRecordTruckSummaryFragment());
                        t.addToBackStack(null);
                        t.commitAllowingStateLoss();
                        break;
                    case 1:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        t.replace(R.id.offload_record_summary_container, new OffloadRecordSummaryFragment());
                        t.addToBackStack(null);
                        t.commitAllowingStateLoss();
                        break;
                    case 2:
                        Fragment plantTallySummaryFragment = new PlantTallySummaryFragment();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        t.replace(R.id.offload_record_summary_container, plantTallySummaryFragment);
                        t.addToBackStack(null);
                        t.commitAllowingStateLoss();
                        break;
                    default:
                        return onNavigationItemSelected(i, l);
                }
                return false;
            }
        };

        actionBar.setListNavigationCallbacks(time_frame, navigationListener);
    }

    /**
     * Needs the TrawlerServer list data task built by connect, and itemsKey from the intent, so
     * readIntentExtras must run first; onCreate keeps that order.
     */
    private void loadLookups() {
        items = TrawlerServer.getInstance().vesselSync.getList(itemsKey);
        buyerProcessors = TrawlerServer.getInstance().vesselSync.getList("buyer_processors");
        speciesCategories = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_categories");
    }

    /**
     * Each value changes only when its extra is present, and itemsKey and the catch JSON only when
     * also non-null; malformed JSON is logged and leaves catchFormJson as it was.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey("itemsKey")) {
                String itemsKeyFromIntent = intent.getStringExtra("itemsKey");
                if (itemsKeyFromIntent != null) {
                    itemsKey = itemsKeyFromIntent;
                }
            }

            if (extras.containsKey("catchFormJSONObject")) {
                String catchJson = intent.getStringExtra("catchFormJSONObject");
                if (catchJson != null) {
                    try {
                        catchFormJson = new JSONObject(catchJson);
                    } catch (JSONException e) {
                        Log.e("OffloadRecordSummaryActivity", "Error processing offload record catch data: " + e.toString());
                    }
                }
            }

            if (extras.containsKey("vesselId")) {
                vesselId = extras.getString("vesselId");
            }
            if (extras.containsKey("tripId")) {
                tripId = extras.getString("tripId");
            }
        }
    }

    /**
     * Linear scan by id returning the first match; null when the list was not loaded or no entry
     * matches. getSpeciesCategoryName and getItemName work the same way on their own lists.
     */
    public String getBuyerProcessorName(int id) {
        if (buyerProcessors == null) return null;
        for (ListData.ListEntry listEntry : buyerProcessors) {
            if (listEntry.id == id) return listEntry.name;
        }
        return null;
    }

    public String getSpeciesCategoryName(int id) {
        if (speciesCategories == null) return null;
        for (ListData.ListEntry listEntry : speciesCategories) {
            if (listEntry.id == id) return listEntry.name;
        }
        return null;
    }

    /**
     * Fetches the forms list from list data on every call instead of a cached field, and keeps
     * scanning after a match so the last entry with that id wins; null when none match.
     */
    public String getSpeciesFormName(Integer id) {
        String ret = null;
        List<ListData.ListEntry> forms = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_forms");
        for (ListData.ListEntry form : forms) {
            if (form.id == id) ret = form.name;
        }
        return ret;
    }

    /**
     * Reads the selected trip from the preferences of the given activity rather than the tripId
     * field, and turns a missing value into an empty string.
     */
    public String getSelectedTripId(Activity activity) {
        String tripId = (String)Helpers.readFromSharedPreferences(activity, "pref_selectedTopLevelRecord", "key_selectedTripId", String.class);
        return (tripId == null)?"":tripId;
    }

    /**
     * Re-reads the intent on every call, so the catch JSON is parsed again and vesselId and tripId
     * are also reset from the extras.
     */
    public JSONObject getCatchFormJson() {
        readIntentExtras();
        return catchFormJson;
    }

    /**
     * Reads from the same selected-record preference file as the trip id and vessel name.
     */
    public String getLandingDate() {
        String landingdate = (String)Helpers.readFromSharedPreferences(this, "pref_selectedTopLevelRecord", "key_landingdate", String.class);
        return landingdate;
    }

    public String getItemName(int item) {
        if (items == null) return null;
        for (ListData.ListEntry listEntry : items) {
            if (listEntry.id == item) return listEntry.name;
        }
        return null;
    }

    public String getSpeciesStateName(Integer id) {
        String ret = null;
        List<ListData.ListEntry> states = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_states");
        for (ListData.ListEntry state : states) {
            if (state.id == id) ret = state.name;
        }
        return ret;
    }

    public String getSelectedVesselName() {
        String vesselName = (String)Helpers.readFromSharedPreferences(this, "pref_selectedTopLevelRecord", "key_selectedVesselName", String.class);
        return  vesselName;
    }

    /**
     * Back always closes the activity rather than popping the summary fragments added to the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The layout is re-inflated and the action bar rebuilt, while the intent values and lookups
     * loaded in onCreate are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_offload_record_summary);
        setupActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offload_record_summary);
        Window window = getWindow();
        // Keeps the soft keyboard hidden when the window opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Extras are read before the lookups load because loadLookups needs itemsKey.
        readIntentExtras();

        setupActionBar();

        loadLookups();
    }

    /**
     * Up navigation closes the activity first, then still passes through the superclass handling.
     */
    @Override
    public boolean onNavigateUp() {
        finish();
        return super.onNavigateUp();
    }
}

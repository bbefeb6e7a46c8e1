/*
 * Shows an editable list of observer catch rows, loading them from the stored catch form JSON on
 * resume and writing them back on pause. Each row that is not marked for deletion and has a
 * species, pieces or weight becomes one entry under "catch". That entry holds the species,
 * utilization and composition ids plus any halibut sample totals. Saving also keeps a per-user
 * list of recently recorded species in shared preferences. It adjusts the callback's running catch
 * weight by the weight of rows with one fixed utilization type, and loading first subtracts that
 * same amount so it is counted once. A static instance lets other code validate or save the form,
 * and halibut sample results arrive through onSamplesSaved, which updates one row and saves again.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.catchsummary.HalibutSamplesFragment;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.FormFieldPreferenceGroup;
import com.lanleria.trawler.preferences.fields.ObserverCatchRowField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObserverCatchFragment extends CatchFormBaseFragment implements HalibutSamplesFragment.OnSamplesSavedListener {
    /**
     * Utilization type whose row weights are tracked in totalWeight; stays -1 until onCreate looks
     * it up by its UUID, so no row matches before then.
     */
    int catchUtilizationTypeId = -1;
    /**
     * Signed change applied to the callback's catch weight: negative after loadCatchRows removes
     * the stored weights, positive after saveCatchRows adds the current ones.
     */
    int totalWeight = 0;

    private FormFieldPreferenceGroup fieldGroup;
    private LinearLayout rowContainer;
    private ArrayList<ListData.ListEntry> speciesList;
    private ActionBar actionBar = null;

    /**
     * Rebuilds catchSpeciesJson from the rows, updates the stored recent-species list, adds the
     * tracked weight to the callback and persists the form through saveForm.
     */
    private void saveCatchRows(){
        Context ctx = getContext();
        // One preference file holds every user's list, each stored as a string set under that
        // user's id.
        SharedPreferences sharedPref = ctx.getSharedPreferences("pref_stored_user_species", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();

        String time_stamp = "";
        List<String> storedSpecies = new ArrayList<>();
        String l_user_id = TrawlerActivity.currentUser.getUserId();

        catchSpeciesJson = new JSONArray();
        totalWeight = 0;

        // Rows are read in group order, so the JSON entries follow the order rows were added to
        // the group.
        for(int i = 0; i < fieldGroup.getPreferenceCount(); ++i) {
            ObserverCatchRowField row = (ObserverCatchRowField) fieldGroup.getPreference(i);
            if (!row.getMarkedForDeletion())
            {
                // Rows with no species, no pieces and no weight are skipped, so blank rows never
                // reach the saved JSON.
                if (row.getSpeciesId() != 0 || row.getPieces() > 0 || row.getWeight() > 0)
                {
                    try {
                        JSONObject catchSpecies = new JSONObject();

                        JSONObject speciesJSON = new JSONObject();
                        speciesJSON.put("mainId", row.getSpeciesId());
                        catchSpecies.put("species", speciesJSON);

                        catchSpecies.put("pieces", row.getPieces());
                        catchSpecies.put("weight", row.getWeight());

                        JSONObject speciesCatchUtilizationTypeJSON = new JSONObject();
                        speciesCatchUtilizationTypeJSON.put("mainId", row.getUtilizationId());
                        catchSpecies.put("catch_utilization_type", speciesCatchUtilizationTypeJSON);

                        JSONObject speciesCompositionMethodTypeJSON = new JSONObject();
                        speciesCompositionMethodTypeJSON.put("mainId", row.getCompositionId());
                        catchSpecies.put("species_composition_method_type", speciesCompositionMethodTypeJSON);
                        // Entry is the timestamp in seconds followed by the species name
                        time_stamp = String.valueOf((System.currentTimeMillis() / 1000) - (i + 100 + 1)) + row.getSpeciesName();

                        // Subtracting i + 101 gives each row in one save a distinct, earlier
                        // second value: at second T, row 0 gets T-101 and row 2 gets T-103.
                        if (l_user_id != null) {
                            if (!l_user_id.equals("-1") && !time_stamp.isEmpty()) {
                                /*
                                 * Support a maximum of up to 15 most recently recorded species.
                                 * Check to make sure the species hasn't been added before.
                                 */
                                Set stored_species_set = sharedPref.getStringSet(l_user_id, null);
                                if (stored_species_set != null)
                                    storedSpecies = new ArrayList<>(stored_species_set);

                                boolean already_stored = false;

                                // With 15 or more stored entries, the smallest string is dropped.
                                // For equal-length digit prefixes that is the oldest timestamp, so
                                // a list of 15 shrinks to 14 before this species may be added.
                                if (storedSpecies.size() > 14) {
                                    storedSpecies.remove(Collections.min(storedSpecies));
                                }

                                /*
                                 * Always eliminate duplicate species from the mix,
                                 * if they exist with different timestamp.
                                 */
                                for (int j = 0; j < storedSpecies.size(); ++j) {
                                    // substring(10) drops the leading ten characters, the seconds
                                    // while they are ten digits, so entries match by species name.
                                    // A match takes the new timestamp instead of adding a second
                                    // copy.
                                    if (storedSpecies.get(j).substring(10).equals(time_stamp.substring(10))) {
                                        storedSpecies.set(j, time_stamp);
                                        already_stored = true;
                                    }
                                }

                                if (!already_stored)
                                    storedSpecies.add(0, time_stamp);

                                // apply updates the in-memory preferences at once, so the next
                                // row's getStringSet already sees this row's entry.
                                sharedPrefEdit.putStringSet(l_user_id, new LinkedHashSet<>(storedSpecies)).apply();
                            }
                        }

                        // Sample data is copied only when the row holds it. total_samples is
                        // written as the length of the samples array rather than the stored count.
                        if (row.getHalibutSamples() != null) {
                            if (row.getHalibutSamples().has("halibut_samples"))
                                catchSpecies.put("halibut_samples", row.getHalibutSamples().getJSONArray("halibut_samples"));
                            if (row.getHalibutSamples().has("total_dead_weight"))
                                catchSpecies.put("total_dead_weight", row.getHalibutSamples().getDouble("total_dead_weight"));
                            if (row.getHalibutSamples().has("total_live_weight"))
                                catchSpecies.put("total_live_weight", row.getHalibutSamples().getDouble("total_live_weight"));
                            if (row.getHalibutSamples().has("total_samples"))
                                catchSpecies.put("total_samples", row.getHalibutSamples().getJSONArray("halibut_samples").length());
                        }

                        catchSpeciesJson.put(catchSpecies);
                        // "catch" is reassigned on every kept row, so it always points at the
                        // array being filled.
                        catchFormJson.put("catch", catchSpeciesJson);

                        // Only rows whose utilization id equals catchUtilizationTypeId add their
                        // weight; with rows of 50 and 30 of that type and 20 of another,
                        // totalWeight ends at 80.
                        if (catchSpecies.has("catch_utilization_type")) {
                            JSONObject utilizationJson = new JSONObject(catchSpecies.getString("catch_utilization_type"));
                            if(utilizationJson.has("mainId")){
                                if(catchUtilizationTypeId == utilizationJson.getInt("mainId")){
                                    if(catchSpecies.has("weight")){
                                        totalWeight += catchSpecies.getInt("weight");
                                    }
                                }
                            }
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after every row, so while no row has been written the "catch" key is removed,
            // and a form of only blank rows saves without it.
            if (catchSpeciesJson.length() == 0)
                catchFormJson.remove("catch");
        }

        // Adds this save's tracked weight; loadCatchRows subtracted the stored amount earlier, so
        // the net change is the difference.
        if(Helpers.getCallback() != null) {
            Helpers.getCallback().setCatchWeight(Helpers.getCallback().getCatchWeight() + totalWeight);
        }

        saveForm();
    }

    /**
     * Most recently created fragment, cleared in onDestroy; the static methods act on it and do
     * nothing while it is null.
     */
    private static ObserverCatchFragment instance = null;
    /**
     * Both checks use &= rather than &&, so both run and highlight their errors even when the
     * first fails; with no instance the form counts as valid.
     */
    public static boolean isFormValid() {
        boolean valid = true;
        if (instance != null) {
            valid &= instance.validateDuplicates();
            valid &= instance.validateAllRows();
        }
        return valid;
    }

    /**
     * Adds one blank row at the top of the list and opens the keyboard on its species field.
     */
    private void addRow() {
        ObserverCatchRowField row;
        try {
            // The row number is the group size plus one, the same 1-based numbering loadCatchRows
            // uses.
            row = new ObserverCatchRowField(this.getActivity(), speciesList, fieldGroup, rowContainer, enabled, null, fieldGroup.getPreferenceCount() + 1);
            fieldGroup.addPreference(row);
            View rowView = row.getParentView();
            // Index 0 puts the new row's view first in the container, above the existing rows.
            rowContainer.addView(rowView, 0);
            // Posting delays the keyboard and focus request until the view has been attached and
            // laid out.
            row.getSpeciesNameAutoCompleteTextView().post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(row.getSpeciesNameAutoCompleteTextView(), InputMethodManager.SHOW_IMPLICIT);
                    row.getSpeciesNameAutoCompleteTextView().requestFocus();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ObserverCatchFragment getInstance(){
        return instance;
    }

    /**
     * Linear search of speciesList by id; returns null when the list is unset or no entry matches.
     */
    private String getSpeciesNameById(int mainId) {
        if(speciesList == null){
            return null;
        }

        for(ListData.ListEntry entry : speciesList) {
            if(entry.id == mainId) {
                return entry.name;
            }
        }

        return null;
    }

    /**
     * Decides whether a stored entry counts as an SSR entry, which lets loadCatchRows keep zero
     * pieces and weight. Throws JSONException when the species or utilization object is missing.
     */
    private boolean isSsrCatchEntry(JSONObject speciesInfo) throws JSONException {
        int specieId = speciesInfo.getJSONObject("species").getInt("mainId");
        int catchUtilizationTypeId = speciesInfo.getJSONObject("catch_utilization_type").getInt("mainId");

        // Helpers.getCallback() is dereferenced without a null check here, unlike in the save and
        // load paths.
        if(!Helpers.getCallback().isSsrEnabled()){
            return false;
        }

        // The entry is SSR only if SSR is enabled, the species id is in "ssr_species" and the
        // utilization id is in "ssr_variables".
        if(!Helpers.containsId(specieId, "ssr_species")){
            return false;
        }

        if(Helpers.containsId(catchUtilizationTypeId, "ssr_variables")){
            return true;
        }

        return false;
    }

    /**
     * Saves the rows and refreshes the duplicate highlighting; the validation result is not
     * returned.
     */
    public static void saveAndValidate(){
        if(instance != null){
            instance.saveCatchRows();
            instance.validateDuplicates();
        }
    }

    /**
     * Rows marked for deletion and empty rows are skipped. Every validator runs on every other row
     * because of &=, so all invalid fields are flagged at once.
     */
    public boolean validateAllRows(){
        boolean valid = true;

        for(int i = 0 ; i < fieldGroup.getPreferenceCount(); i++) {
            ObserverCatchRowField row = (ObserverCatchRowField)fieldGroup.getPreference(i);
            if (row.getMarkedForDeletion())
                continue;
            if (!row.isEmptyRow()) {
                valid &= row.validateSpecies();
                valid &= row.validateUtilization();
                valid &= row.validateComposition();
                valid &= row.validateWeight();
                valid &= row.validatePieces();
            }
        }

        return valid;
    }

    /**
     * Highlights in red every pair of live, non-empty rows with the same species, utilization and
     * composition ids, and returns false if any such pair exists.
     */
    public boolean validateDuplicates()
    {
        boolean valid = true;

        // When fieldGroup.getPreferenceCount() is 1, row 0 is cleared of any highlight and no comparison is made.
        if (fieldGroup.getPreferenceCount() == 1) {
            ((ObserverCatchRowField)fieldGroup.getPreference(0)).getParentView().setBackgroundColor(Color.TRANSPARENT);
            ((ObserverCatchRowField)fieldGroup.getPreference(0)).getParentView().invalidate();
            return valid;
        }

        // Without an attached activity the check is skipped and reports valid.
        Context context = getActivity();
        if (context == null)
            return valid;

        int redColor = ResourceHelper.getColor(R.color.error_red);
        for (int i = 0; i < fieldGroup.getPreferenceCount(); i++) {
            ObserverCatchRowField row1 = (ObserverCatchRowField)fieldGroup.getPreference(i);
            if (row1.getMarkedForDeletion())
                continue;
            if (row1.isEmptyRow()) 
                continue;
            
            // Each row is cleared first and turned red again only if it matches another row.
            // Comparisons are symmetric, so a row reddened earlier as row2 is reddened again when
            // it becomes row1.
            row1.getParentView().setBackgroundColor(Color.TRANSPARENT);
            for (int j = 0; j < fieldGroup.getPreferenceCount(); j++) {
                if (i != j) {
                    ObserverCatchRowField row2 = (ObserverCatchRowField)fieldGroup.getPreference(j);
                    if (row2.getMarkedForDeletion())
                        continue;
                    if (row2.isEmptyRow()) 
                        continue;

                    // Example: two rows with species 7, utilization 2 and composition 1 both turn
                    // red; changing one composition to 3 clears them on the next check.
                    if (row1.getSpeciesId() == row2.getSpeciesId() && 
                        row1.getUtilizationId() == row2.getUtilizationId() && 
                        row1.getCompositionId() == row2.getCompositionId()) {
                        row1.getParentView().setBackgroundColor(redColor);
                        row2.getParentView().setBackgroundColor(redColor);
                        row2.getParentView().invalidate();
                        valid = false;
                    }
                }
            }
            row1.getParentView().invalidate();
        }

        return valid;
    }

    /**
     * Requires fragment arguments: restoreState and the "itemsKey" lookup both read from the
     * bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the tracked utilization type once; saveCatchRows and loadCatchRows compare row
        // utilization ids against it.
        catchUtilizationTypeId = Helpers.findIdByUuid("a11fc33f-ed78-4f3b-bf20-2f2342e3a5a2", "options_observer_set_species_catch_utilization_types");

        // Registers this fragment as the static instance and as the halibut samples result
        // listener; onDestroy undoes both only if they still point here.
        instance = this;
        HalibutSamplesFragment.resultListener = this;
        actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        // Keeps the keyboard hidden when the screen opens; addRow shows it explicitly for a new
        // row.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        fieldGroup = new FormFieldPreferenceGroup(this.getActivity(), this.getPreferenceManager());

        Bundle b = this.getArguments();
        restoreState(b);

        String itemsKey = b.getString("itemsKey");
        // Species choices for every row come from the list stored under "itemsKey", sorted with
        // the stored user species from Helpers.
        speciesList = TrawlerServer.getInstance().vesselSync.getSortedList(itemsKey, Helpers.getStoredUserSpecies(getContext()));
    }

    /**
     * The add-row button appears only when the form is enabled; the settings item is always
     * removed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(this.enabled) {
            this.getActivity().getMenuInflater().inflate(R.menu.add_button, menu);
        }

        menu.removeItem(R.id.action_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragOnCreateView = inflater.inflate(R.layout.fragment_observer_set_catch, container, false);

        rowContainer = fragOnCreateView.findViewById(R.id.catch_form_row_container);
        // Removing a row view re-runs the duplicate check, so highlights clear when a conflicting
        // row disappears.
        rowContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                validateDuplicates();
            }
        });

        return fragOnCreateView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add button creates a blank row; other items go to the base class.
        switch(item.getItemId()) {
            case R.id.action_add_button:
                addRow();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loading before super.onResume rebuilds the rows from storage each time the screen returns,
     * replacing any rows currently shown.
     */
    @Override
    public void onResume() {
        loadCatchRows();
        super.onResume();
    }

    /**
     * Saving on every pause pairs with the load on resume, so the weight subtracted on load is
     * added back here.
     */
    @Override
    public void onPause() {
        saveCatchRows();
        super.onPause();
    }

    /**
     * Clears the static references only when they still name this fragment, so a newer fragment's
     * registration survives.
     */
    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (HalibutSamplesFragment.resultListener == this) {
            HalibutSamplesFragment.resultListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Applies halibut sample results to the row numbered by the "rowNum" extra, writes that row
     * into the form, closes the samples screen and saves all rows again.
     */
    @Override
    public void onSamplesSaved(Intent data) {
        if (data != null && data.getStringExtra("halibut_samples") != null) {
            ObserverCatchRowField row;
            String rowNum = data.getStringExtra("rowNum");
            // "rowNum" is 1-based, matching the numbers given when rows are created, so row 3 is
            // group index 2.
            row = (ObserverCatchRowField)fieldGroup.getPreference(Integer.valueOf(rowNum) - 1);

            // catchSpeciesJson is rebuilt holding only this row. The later saveCatchRows call
            // rebuilds it from every row.
            catchSpeciesJson = new JSONArray();

            if (!row.getMarkedForDeletion() && (row.getSpeciesId() != 0 || row.getPieces() > 0 || row.getWeight() > 0))
            {
                try {
                    JSONObject catchSpecies = new JSONObject();

                    JSONObject speciesJSON = new JSONObject();
                    speciesJSON.put("mainId", row.getSpeciesId());
                    catchSpecies.put("species", speciesJSON);

                    // Pieces and weight come from the sample results, not the row fields. The
                    // weight field shows it rounded, so 12.6 displays as 13.
                    catchSpecies.put("pieces", Integer.valueOf(data.getStringExtra("pieces")));
                    catchSpecies.put("weight", Double.valueOf(data.getStringExtra("weight")));
                    row.getWeightEditText().setText(String.valueOf(Math.round(Double.valueOf(data.getStringExtra("weight")))));
                    row.getPiecesEditText().setText(data.getStringExtra("pieces"));

                    JSONObject speciesCatchUtilizationTypeJSON = new JSONObject();
                    speciesCatchUtilizationTypeJSON.put("mainId", row.getUtilizationId());
                    catchSpecies.put("catch_utilization_type", speciesCatchUtilizationTypeJSON);

                    // A sampling method UUID, when given, replaces the row's composition method
                    // with the matching option id.
                    if (data.getStringExtra("SamplingMethodUUID") != null) {
                        int mainId = Helpers.findIdByUuid(data.getStringExtra("SamplingMethodUUID"), "options_observer_set_species_species_composition_method_types");
                        row.setCompositionId(mainId);
                    }

                    JSONObject speciesCompositionMethodTypeJSON = new JSONObject();
                    speciesCompositionMethodTypeJSON.put("mainId", row.getCompositionId());
                    catchSpecies.put("species_composition_method_type", speciesCompositionMethodTypeJSON);

                    // The row keeps the whole result object, which saveCatchRows later copies into
                    // the saved entry.
                    row.setHalibutSamples(new JSONObject(data.getStringExtra("halibut_samples").toString()));
                    catchSpecies.put("halibut_samples", row.getHalibutSamples().getJSONArray("halibut_samples"));

                    try {
                        if (row.getHalibutSamples().has("total_samples")) {
                            row.getSamplesButton().setText(String.valueOf(row.getHalibutSamples().getJSONArray("halibut_samples").length()) + " entries");
                        }
                    } catch (Exception ignored) {}

                    // If any of these totals is absent, the JSONException skips the remaining
                    // puts, the entry is not added and "catch" is removed below.
                    catchSpecies.put("total_dead_weight", row.getHalibutSamples().getDouble("total_dead_weight"));
                    catchSpecies.put("total_live_weight", row.getHalibutSamples().getDouble("total_live_weight"));
                    catchSpecies.put("total_samples", row.getHalibutSamples().getInt("total_samples"));

                    catchSpeciesJson.put(catchSpecies);
                    catchFormJson.put("catch", catchSpeciesJson);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (catchSpeciesJson.length() == 0)
                    catchFormJson.remove("catch");
            }

            // Re-validates the weight field after its text was replaced above.
            row.validateWeight();

            saveForm();

            ((AppCompatActivity) this.getActivity()).getSupportFragmentManager().popBackStack();
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("Catch");

            if (instance != null) {
                // The save on pause already added its tracked weight; that amount is taken back out.
                int pausedWeight = instance.totalWeight;
                // Example: a pause save had added 40, and saving again now adds 40 more.
                // Subtracting the paused 40 leaves the weight counted once; when resumed, no pause
                // save occurred, so nothing is taken back.
                boolean wasResumed = instance.isResumed();
                instance.saveCatchRows();
                if (!wasResumed && Helpers.getCallback() != null) {
                    Helpers.getCallback().setCatchWeight(Helpers.getCallback().getCatchWeight() - pausedWeight);
                }
            }
        }
    }

    /**
     * Writes the row fields of the group into the row container.
     */
    public void removeFormViews() {
        if (this.fieldGroup != null && this.rowContainer != null) {
            this.fieldGroup.populateLayout(this.rowContainer);
        }
    }

    /**
     * Replaces every row with rows built from the stored catch form JSON, or one blank row when
     * there are none. It subtracts the stored tracked weight from the callback.
     */
    public void loadCatchRows() {
        JSONObject observerCatchDetailsJSON = null;
        boolean ssrEntry;
        // Clears the weight total, the group and the container so repeated resumes never duplicate
        // rows.
        totalWeight = 0;
        fieldGroup.removeAll();
        rowContainer.removeAllViews();
        observerCatchDetailsJSON = loadCatchFormJson();

        // Without a "catch" key, catchSpeciesJson keeps whatever value it already held.
        if(observerCatchDetailsJSON.has("catch")) {
            try {
                catchSpeciesJson = observerCatchDetailsJSON.getJSONArray("catch");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        if(catchSpeciesJson != null && catchSpeciesJson.length() > 0) {
            for(int i = 0; i < catchSpeciesJson.length(); ++i) {
                ObserverCatchRowField row;
                JSONObject speciesInfoJSON = null;
                JSONObject dataJSON = null;
                JSONObject speciesJson = null;
                JSONArray halibutSamples = null;
                ssrEntry = false;
                try {
                    speciesInfoJSON = catchSpeciesJson.getJSONObject(i);
                    // An entry whose species or utilization object is missing makes this throw.
                    // The catch below then leaves ssrEntry false and the sample data unset.
                    ssrEntry = isSsrCatchEntry(speciesInfoJSON);
                    speciesJson = speciesInfoJSON.getJSONObject("species");

                    if (speciesInfoJSON.has("catch_utilization_type")) {
                        JSONObject utilizationJson = new JSONObject(speciesInfoJSON.getString("catch_utilization_type"));
                        if(utilizationJson.has("mainId")){
                            if(catchUtilizationTypeId == utilizationJson.getInt("mainId")){
                                if(speciesInfoJSON.has("weight")){
                                    // Stored weights of the tracked utilization type are
                                    // subtracted: entries of 50 and 30 leave totalWeight at -80.
                                    totalWeight -= speciesInfoJSON.getInt("weight");
                                }
                            }
                        }
                    }

                    // The sample array and its totals are bundled into dataJSON for the row. An
                    // entry without "halibut_samples" leaves dataJSON null.
                    halibutSamples = new JSONArray();
                    if(speciesInfoJSON.has("halibut_samples")) {
                        halibutSamples = speciesInfoJSON.getJSONArray("halibut_samples");
                        dataJSON = new JSONObject();

                        dataJSON.put("halibut_samples", halibutSamples);
                        dataJSON.put("total_dead_weight", speciesInfoJSON.getDouble("total_dead_weight"));
                        dataJSON.put("total_live_weight", speciesInfoJSON.getDouble("total_live_weight"));
                        dataJSON.put("total_samples", speciesInfoJSON.getInt("total_samples"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try{
                    // Row numbers are i + 1, the 1-based numbering onSamplesSaved uses to find the
                    // row again.
                    row = new ObserverCatchRowField(this.getActivity(), speciesList, fieldGroup, rowContainer, this.enabled, dataJSON, i + 1);
                }catch (JSONException e){
                    e.printStackTrace();
                    // If the row cannot be built with its sample data, it is built without; if
                    // that also fails, the entry is skipped.
                    try {
                        row = new ObserverCatchRowField(this.getActivity(), speciesList, fieldGroup, rowContainer, this.enabled, null, i + 1);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        continue;
                    }
                }

                fieldGroup.addPreference(row);

                try{
                    // When dataJSON is null the exception is swallowed and the samples button
                    // keeps its default text.
                    if(dataJSON.has("total_samples")) {
                        row.getSamplesButton().setText(String.valueOf(dataJSON.getInt("total_samples")) + " entries");
                    }
                }catch(Exception e){
                }

                int speciesId = 0;
                try {
                    speciesId = speciesJson.getInt("mainId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    if(speciesId != 0){
                        row.setSpeciesId(speciesId);
                        row.setSpeciesName(getSpeciesNameById(speciesId));
                    }

                    int pieces = speciesInfoJSON.getInt("pieces");
                    // SSR entries keep zero pieces and weight; other entries leave those fields
                    // unset when the stored value is zero.
                    if(pieces > 0 || ssrEntry == true){ 
                        row.setPieces(pieces);
                    }

                    int weight = speciesInfoJSON.getInt("weight");
                    if(weight > 0 || ssrEntry == true) {
                        row.setWeight(weight);
                    }

                    int utilizationId = speciesInfoJSON.getJSONObject("catch_utilization_type").getInt("mainId");
                    // Only positive ids are applied, so a stored id of 0 leaves the row's
                    // selection unset.
                    if(utilizationId > 0){
                        row.setUtilizationId(utilizationId);
                    }

                    int compositionId  = speciesInfoJSON.getJSONObject("species_composition_method_type").getInt("mainId");
                    if(compositionId > 0){
                        row.setCompositionId(compositionId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Flags a missing species or invalid weight as soon as the row is shown.
                row.validateSpecies();
                row.validateWeight();
            }

            if(Helpers.getCallback() != null) {
                // Adds the negative total, taking the stored tracked weight back out of the
                // callback's catch weight until the next save adds the current amount.
                Helpers.getCallback().setCatchWeight(Helpers.getCallback().getCatchWeight() + totalWeight);
            }

            // Lays out all rebuilt rows at once, then highlights duplicates among them.
            removeFormViews();
            validateDuplicates();
        }
        else {

            // No stored entries: a single blank row numbered 1 is shown so the form is never
            // empty.
            ObserverCatchRowField row;
            try{
                row = new ObserverCatchRowField(this.getActivity(), speciesList, fieldGroup, rowContainer, this.enabled, null, 1);
                fieldGroup.addPreference(row);
                removeFormViews();
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String formFileName) {}

    @Override
    public String getFormFileKey() { return "catchFormFile"; }

    @Override
    public String getFormFilePathKey() { return "catchFormFilePath"; }

    @Override
    public String getSpeciesJsonKey() { return "catchSpeciesJSONArray"; }

    @Override
    public String getFormJsonKey() { return "catchFormJSONObject"; }
}

/*
 * Catch-entry screen for a fisherman's set. Each onResume builds a fresh row group: first from the
 * list named by the "itemsKey" argument, then overlaid with the saved "catch" array, with extra
 * rows for offload species not in that list. Rows receive this fragment and call
 * saveCatchToBundle, which rewrites the catch array from the current rows and saves the form. The
 * static ready flag allows saves only between the end of onResume and the next onPause. The
 * add-species dialog adds amounts to a matching row or creates a new one, and it records recently
 * used names for each user in shared preferences.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceGroup;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms.FormInstanceDatabase;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.dialogs.AddSpeciesDialogFragment;
import com.lanleria.trawler.dialogs.WarningDialogFragment;
import com.lanleria.trawler.preferences.FormFieldPreferenceGroup;
import com.lanleria.trawler.preferences.fields.FishermanCatchRowField;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.data.ListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FishermanCatchFormFragment extends CatchFormBaseFragment {

    /**
     * The array parsed by the latest loadRows call, or null if the list JSON could not be parsed.
     */
    private JSONArray parsedItems = null;
    /**
     * Rebuilt in each onResume from the "offload_species" list. Each entry has id, name,
     * average_piece_weight and primary_unit_of_measure_type, the same shape addSpeciesRow builds.
     * It feeds the add-species dialog and the fallback in loadExistingCatch.
     */
    private JSONArray offloadSpecies = null;
    private boolean isHakeForm = false;
    /**
     * Static, so it is shared by every instance. It is false until onResume has built and loaded all
     * rows, which keeps saveCatchToBundle from rewriting the form while rows are still being
     * restored.
     */
    private static boolean ready;
    private ArrayList<Integer> speciesIds;
    private Button addButton = null;
    private LinearLayout rowContainer = null;
    /**
     * Replaced by a new group on every onResume; every preference added to it is a
     * FishermanCatchRowField, which the casts below rely on.
     */
    private FormFieldPreferenceGroup rowGroup;

    /**
     * Checks isHakeForm first, so a non-hake form never looks in the "ssr_species" list. An entry
     * without "id" is never SSR.
     */
    private boolean isSsrSpecies(JSONObject mSpeciesEntry) throws JSONException {
        Log.d("FishermanCatchFormFragment", "isSSRSpecies: " + mSpeciesEntry.toString());
        return isHakeForm && mSpeciesEntry.has("id") && Helpers.containsId(mSpeciesEntry.getInt("id"), "ssr_species");
    }

    /**
     * Must run after loadRows and after offloadSpecies is built, as onResume orders it, because it
     * matches saved entries against existing rows and falls back to offloadSpecies. Rows are
     * matched on fisherman_species.mainId.
     */
    private void loadExistingCatch() {
        try {
            JSONObject formJSON = loadCatchFormJson();
            if (formJSON.has("catch")) {
                this.catchSpeciesJson = formJSON.getJSONArray("catch");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A form without a "catch" array leaves catchSpeciesJson as it was, so loading stops only
        // when that field is still null.
        if (catchSpeciesJson == null) {
            return;
        }

        for (int i = 0; i < catchSpeciesJson.length(); i++) {

                JSONObject species = null;
                JSONObject sizes = null;
                try {
                    sizes = catchSpeciesJson.getJSONObject(i);
                    species = sizes.getJSONObject("fisherman_species");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An entry without mainId falls back to 0, so it matches only a row whose species
                // id is 0.
                int speciesMainId = 0;
                try {
                     speciesMainId = species.getInt("mainId");
                } catch (JSONException e5) {
                    speciesMainId = 0;
                }


                boolean found = false;
                for (int c = 0; c < rowGroup.getPreferenceCount(); c++) {

                    FishermanCatchRowField csrf = (FishermanCatchRowField) rowGroup.getPreference(c);

                    // Only the first row with that species id is filled; the break stops the
                    // search.
                    if (csrf.getSpeciesId() == (speciesMainId)) {
                        int wWeight;
                        int wWeightR;
                        int wPieces;
                        int wPiecesR;
                        if (sizes != null) {
                            // optInt gives 0 for a missing key, so {"retained_weight": 12} sets
                            // retained weight 12 and the other three to 0.
                            wWeight = sizes.optInt("retained_weight");
                            wWeightR = sizes.optInt("released_weight");
                            wPieces = sizes.optInt("retained_pieces");
                            wPiecesR = sizes.optInt("released_pieces");
                        }
                        else {
                            wWeight = 0;
                            wWeightR = 0;
                            wPieces = 0;
                            wPiecesR = 0;
                        }
                        csrf.setRetainedWeight(wWeight);
                        csrf.setReleasedWeight(wWeightR);
                        csrf.setRetainedPieces(wPieces);
                        csrf.setReleasedPieces(wPiecesR);
                        // Validation is skipped while the user is editing this row, so their input
                        // is not interrupted.
                        if (!csrf.isRowFocused()) {
                            csrf.validateRow();
                        }
                        found = true;
                        break;
                    }
                }

                // A species saved in the catch but absent from the item list gets a new row if
                // offloadSpecies has it. An entry found in neither gets no row, so the next save
                // leaves it out.
                if (!found) {
                    for (int c = 0; c < offloadSpecies.length(); c++) {
                        try {
                            JSONObject obj = offloadSpecies.getJSONObject(c);
                            // An offload entry without id or name throws here and is skipped.
                            Integer id = obj.getInt("id");
                            String name = obj.getString("name");

                            if (speciesMainId == id) {
                                // addSpeciesRow calls saveCatchToBundle, but ready is still false
                                // during onResume, so no save happens while loading.
                                addSpeciesRow(id, name,
                                        sizes != null ? sizes.optInt("retained_weight") : 0,
                                        sizes != null ? sizes.optInt("released_weight") : 0,
                                        sizes != null ? sizes.optInt("retained_pieces") : 0,
                                        sizes != null ? sizes.optInt("released_pieces") : 0,
                                        sizes != null ? sizes.optString("average_piece_weight") : "",
                                        sizes != null ? sizes.optInt("primary_unit_of_measure_type") : 0
                                );
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }


        }
    }


    /**
     * Parses the list JSON and adds one row per entry to the given group. Each row gets the
     * enabled flag, this fragment and its SSR status.
     */
    private void loadRows(final String items, PreferenceGroup group, boolean enabled) {

        parsedItems = parseJsonArray(items);
        if (parsedItems == null) {
            return;
        }

        for (int i = 0; i < parsedItems.length(); i++) {
            JSONObject speciesEntry;
            try {
                speciesEntry = parsedItems.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // A failure reading one entry stops the remaining entries, while a failure
                // building a row below skips only that row.
                return;
            }
            try {
                FishermanCatchRowField row = new FishermanCatchRowField(getActivity(), speciesEntry, enabled, this, isSsrSpecies(speciesEntry));
                group.addPreference(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a species entry in the same shape as offloadSpecies entries, creates a row with the
     * given amounts, and attaches it to rowGroup.
     */
    private void addSpeciesRow(Integer id, String name, Integer retWeight, Integer relWeight, Integer retPieces, Integer relPieces, String averagePieceWeight, Integer primaryUnitOfMeasureType) {
        final FishermanCatchRowField row;
        JSONObject speciesEntry = null;
        try {
            speciesEntry = new JSONObject();
            speciesEntry.put("name", name);
            speciesEntry.put("id", id);
            speciesEntry.put("primary_unit_of_measure_type", primaryUnitOfMeasureType);
            speciesEntry.put("average_piece_weight", averagePieceWeight);
            row = new FishermanCatchRowField(getActivity(), speciesEntry, enabled, this, isSsrSpecies(speciesEntry));
            row.setRetainedWeight(retWeight);
            row.setReleasedWeight(relWeight);
            row.setRetainedPieces(retPieces);
            row.setReleasedPieces(relPieces);

            if (!row.isRowFocused()) {
                row.validateRow();
            }

            // The delete button is wired only when the form is editable.
            if (enabled) {
                row.setOnDeleteButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WarningDialogFragment fragment = new WarningDialogFragment("Are you sure you want to delete this species?", new WarningDialogFragment.WarningListener() {

                            @Override
                            public void onYes() {
                                // After confirmation the row is removed before saving, so its
                                // species drops out of the saved catch, and the container is
                                // redrawn.
                                rowGroup.removePreference(row);
                                saveCatchToBundle();
                                rowGroup.populateLayout(rowContainer);
                            }

                            @Override
                            public void onNo() {
                                return;
                            }
                        });
                        fragment.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "ConfirmDialogFragment");
                    }
                });
            }

            // The row must be in the group before saveCatchToBundle reads the group;
            // populateLayout then redraws rowContainer with it.
            rowGroup.addPreference(row);
            saveCatchToBundle();
            rowGroup.populateLayout(rowContainer);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog offers the offloadSpecies entries, and its callback updates recent-species
     * preferences and then the rows.
     */
    private void showAddSpeciesDialog() {
        final FishermanCatchFormFragment activity = this;
        AddSpeciesDialogFragment fragment = new AddSpeciesDialogFragment(offloadSpecies, new AddSpeciesDialogFragment.AddSpeciesListener() {


            @Override
            public void onSpeciesAdded(Integer id, String name, Integer retainedWeightEx, Integer releasedWeightEx, Integer retainedPiecesEx, Integer releasedPiecesEx, String averagePieceWeight, Integer primaryUnitOfMeasureType) {
                // An empty name ignores the whole result, including the amounts.
                if (name.isEmpty()) {
                    return;
                }
                Context context = getContext();
                SharedPreferences prefs = context.getSharedPreferences("pref_stored_user_species", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String userId = TrawlerActivity.currentUser.getUserId();
                // Stored entries are a 10-digit epoch-seconds prefix followed by the species name
                String newSpecies = (System.currentTimeMillis() / 1000) + name;
                // The recent list is kept only for a user id other than null or "-1".
                if (userId != null && !userId.equals("-1")) {
                    Set<String> cachedSpecies = prefs.getStringSet(userId, null);
                    List<String> listFromSet = null;
                    if (cachedSpecies != null) {
                        listFromSet = new ArrayList<String>(cachedSpecies);
                    } else {
                        listFromSet = new ArrayList<String>();
                    }
                    // With more than 14 entries, the lexicographically smallest one is dropped.
                    // Because all entries share the same-length seconds prefix, that is the
                    // oldest. This keeps the stored set at no more than 15 after the add.
                    if (listFromSet.size() > 14) {
                        listFromSet.remove(Collections.min(listFromSet));
                    }
                    boolean foundMatch = false;
                    for (int i = 0; i < listFromSet.size(); i++) {
                        // Names are compared after the 10-character prefix. The loop does not
                        // break, so every stored entry with that name is refreshed to the new
                        // timestamp.
                        if (listFromSet.get(i).substring(10).equals(newSpecies.substring(10))) {
                            listFromSet.set(i, newSpecies);
                            foundMatch = true;
                        }
                    }
                    if (!foundMatch) {
                        listFromSet.add(0, newSpecies);
                    }

                    // If two stored entries had the same name, both now hold the same string, and
                    // the set collapses them into one.
                    Set<String> dedupedSet = new LinkedHashSet<>(listFromSet);

                    editor.putStringSet(userId, dedupedSet).apply();
                }
                // A null or negative id means the name is only remembered and no row changes.
                if (id == null || id < 0) {
                    return;
                }
                // All-zero amounts change no row.
                if (retainedWeightEx == 0 && releasedWeightEx == 0 && retainedPiecesEx == 0 && releasedPiecesEx == 0) {
                    return;
                }
                for (int c = 0; c < rowGroup.getPreferenceCount(); c++) {
                    FishermanCatchRowField row = (FishermanCatchRowField) rowGroup.getPreference(c);
                    // An existing row for the species is increased, not replaced; for example,
                    // retained weight 40 plus 15 from the dialog becomes 55.
                    if (id == row.getSpeciesId()) {
                        row.setRetainedWeight(row.getRetainedWeight() + retainedWeightEx);
                        row.setReleasedWeight(row.getReleasedWeight() + releasedWeightEx);
                        row.setRetainedPieces(row.getRetainedPieces() + retainedPiecesEx);
                        row.setReleasedPieces(row.getReleasedPieces() + releasedPiecesEx);
                        return;
                    }

                }

                // Otherwise a new row is created, and addSpeciesRow saves the catch.
                activity.addSpeciesRow(id, name, retainedWeightEx, releasedWeightEx, retainedPiecesEx, releasedPiecesEx, averagePieceWeight, primaryUnitOfMeasureType);

            }

        });
        fragment.setArguments(new Bundle());
        fragment.show(((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction(), "FishermanCatchFormFragment");
    }


    /**
     * Returns null instead of throwing when the text is not a valid JSON array; loadRows treats
     * null as no rows.
     */
    private JSONArray parseJsonArray(final String jsonString) {
        JSONArray parsedItems = null;
        try {
            parsedItems = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parsedItems;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Does nothing unless ready. Otherwise it rebuilds the catch array from scratch in row order,
     * puts it under "catch" in catchFormJson, saves the form, and sets childActivityReturned on
     * the hosting MainActivity. Each entry has fisherman_species.mainId and the six fields that
     * loadExistingCatch and addSpeciesRow read back.
     */
    public void saveCatchToBundle() {
        if (!ready) {
            return;
        }
        speciesIds = new ArrayList<Integer>();
        this.catchSpeciesJson = new JSONArray();
        try {
            for (int c = 0; c < rowGroup.getPreferenceCount(); c++) {
                FishermanCatchRowField row = (FishermanCatchRowField) rowGroup.getPreference(c);
                int rWeight = row.getRetainedWeight();
                int rWeightR = row.getReleasedWeight();
                int rPieces = row.getRetainedPieces();
                int rPiecesR = row.getReleasedPieces();
                // Rows with no positive amount are omitted. A row set back to all zeros therefore
                // disappears from the saved catch while staying on screen.
                if (rWeight > 0 || rWeightR > 0 || rPieces > 0 || rPiecesR > 0) {
                    JSONObject sizes = new JSONObject();
                    JSONObject species = new JSONObject();
                    species.put("mainId", row.getSpeciesId());
                    sizes.put("fisherman_species", species);
                    sizes.put("retained_weight", row.getRetainedWeight());
                    sizes.put("released_weight", row.getReleasedWeight());
                    sizes.put("retained_pieces", row.getRetainedPieces());
                    sizes.put("released_pieces", row.getReleasedPieces());
                    sizes.put("average_piece_weight", row.getAveragePieceWeight());
                    sizes.put("primary_unit_of_measure_type", row.getPrimaryUnitOfMeasureType());
                    this.catchSpeciesJson.put(sizes);
                }
            }
            this.catchFormJson.put("catch", this.catchSpeciesJson);
            saveForm();
            ((MainActivity)getActivity()).childActivityReturned = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These three keys name the bundle entries for the catch form's file path, form JSON and
     * species array.
     */
    @Override
    public String getFormFilePathKey() {
        return "catchFormFilePath";
    }

    @Override
    public String getFormJsonKey() {
        return "catchFormJSONObject";
    }

    @Override
    public String getSpeciesJsonKey() {
        return "catchSpeciesJSONArray";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(false);
        String formType = com.lanleria.trawler.forms2.Helpers.getCallback().getOptionName();
        // Only this exact option name turns on SSR marking for rows.
        isHakeForm = Objects.equals(formType, "Option A - Gulf Hake");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add-species menu item appears only when the form is editable, and it is handled in
        // onOptionsItemSelected.
        if (enabled) {
            getActivity().getMenuInflater().inflate(R.menu.add_species_button,
                    menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_fisherman_catch_details, container, false);

        // populateLayout draws rowGroup's rows into this container.
        rowContainer = (LinearLayout) root.findViewById(R.id.catch_form_row_container);

        return root;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        if (TrawlerActivity.currentUser != null) {
            FormDefinitionSync.FormDefinition formInfo = TrawlerServer.getInstance().deviceSync.getForm("FishermanSet");
            FormInstanceDatabase plot = null;
            if (formInfo != null && Helpers.getCallback() != null) {
                plot = new FormInstanceDatabase((MainActivity) getActivity(), String.valueOf(Helpers.getCallback().getFormId()), formInfo);
            }
            int totalWeight = 0;
            if (plot != null) {
                totalWeight = Helpers.countCatchWeight((MainActivity) getActivity(), plot);
            }
            if (Helpers.getCallback() != null) {
                Helpers.getCallback().setCatchWeight(totalWeight);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Only the add button is handled here; other items go to the superclass.
        if (id != R.id.action_add_button) {
            return super.onOptionsItemSelected(item);
        }
        showAddSpeciesDialog();
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Turned off so saves stop until onResume runs again.
        ready = false;
    }

    /**
     * Left empty; the rows are built in onResume instead.
     */
    @Override
    public void onCreatePreferences(Bundle outState, String rootKey) {
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new group on every onResume, so rows are rebuilt from the arguments and saved catch, never
        // kept from an earlier pass.
        rowGroup = new FormFieldPreferenceGroup(getActivity(), getPreferenceManager());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Catch");
        Bundle args = this.getArguments();
        this.restoreState(args);
        this.offloadSpecies = new JSONArray();
        List<ListData.ListEntry> species = TrawlerServer.getInstance().vesselSync.getList("offload_species");
        for (ListData.ListEntry species_per_offload : species
        ) {

            JSONObject specieselement = new JSONObject();
            try {
                specieselement.put("id", species_per_offload.id);
                specieselement.put("name", species_per_offload.name);
                specieselement.put("average_piece_weight", species_per_offload.averagePieceWeight);
                specieselement.put("primary_unit_of_measure_type", species_per_offload.primaryUnitType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.offloadSpecies.put(specieselement);
        }
        // The "itemsKey" argument names which list's JSON supplies the base rows.
        loadRows(TrawlerServer.getInstance().vesselSync.getListJson(args.getString("itemsKey")), rowGroup, enabled);
        rowGroup.populateLayout(rowContainer);
        loadExistingCatch();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // From here on, row edits and dialog results are written to the form until onPause clears
        // the flag.
        ready = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}

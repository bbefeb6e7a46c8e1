/*
 * Shows an offload record's catch rows in a RecyclerView backed by the catches list, which is
 * handed to OffloadCatchAdapter. Rows come from the catch JSON array in the arguments (parsed in
 * onCreate) or from the list saved in onSaveInstanceState (read in onCreateView), and bindViews
 * adds a blank row when the list is empty. Edits arrive through the FormCallback methods, and
 * updates queued by queueCatchUpdate wait for onResume. Before pausing or leaving for the summary
 * or offal screens, all-blank rows are removed by cleanAndSaveCatches and the adapter saves, with
 * navigatingToSummary and addedOnResume limiting when those saves happen.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.OffloadRecordSummaryActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.OffloadCatchAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.dsm.OffalToteSpecies;
import com.lanleria.trawler.dsm.tote.OffalToteFragment;
import com.lanleria.trawler.forms2.FormCallback;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.SessionLoader;
import com.lanleria.trawler.model.Tote;
import com.lanleria.trawler.models.offloadrecord.OffloadRecordCatch;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffloadRecordCatchFragment extends CatchFormBaseFragment implements FormCallback {
    private RecyclerView recyclerView;
    TextView focusableTextView;
    FloatingActionButton addCatchButton;

    private OffloadCatchAdapter catchAdapter;
    private RecyclerView.LayoutManager layoutManager;
    View rootView;
    public DropdownAdapter<ListData.ListEntry> categorySpinner;
    public DropdownAdapter<ListData.ListEntry> stateSpinner;
    public DropdownAdapter<ListData.ListEntry> formSpinner;
    public ArrayList<ListData.ListEntry> speciesCategories;
    public ArrayList<ListData.ListEntry> speciesStates;
    public ArrayList<ListData.ListEntry> speciesForms;
    public ArrayList<ListData.ListEntry> buyerProcessors;
    public ArrayList<ListData.ListEntry> speciesList;
    /**
     * Both are read from the arguments in onCreate; itemsKey selects which species list
     * loadSpeciesList fetches.
     */
    private String vesselId;
    private String itemsKey;
    /**
     * Updates queued by queueCatchUpdate and applied in onResume by mergePendingCatches. They are
     * matched to rows by uuid. An entry whose uuid is not in catches is dropped.
     */
    private Queue<OffloadRecordCatch> pendingCatches = new LinkedList<>();
    /**
     * Rows may contain null entries, which several of the loops below skip.
     */
    private ArrayList<OffloadRecordCatch> catches = new ArrayList<>();

    @Override
    public String getFormFilePathKey() {
        // With this key, the base class's getFormFileKey becomes "catchFormFilePath_file".
        return "catchFormFilePath";
    }

    @Override
    public String getSpeciesJsonKey() {
        return "catchSpeciesJSONArray";
    }

    @Override
    public String getFormJsonKey() {
        return "catchFormJSONObject";
    }

    /**
     * A row counts as blank only if every test holds: species and buyer ids are 0, category, state
     * and form ids are negative, the numeric fields are null or zero, and totes is null or empty.
     * For example, a row with only a species id of 5 is not blank, so the button stays enabled.
     * This is the same test that cleanAndSaveCatches uses to drop rows.
     */
    @Override
    public void onFinish() {
        // The button is null until bindViews has run, so calls made before the views exist do
        // nothing.
        if (addCatchButton == null) return;

        // The add button stays disabled while a completely blank row exists
        boolean foundBlank = false;
        for (OffloadRecordCatch catch_ : catches) {
            if (catch_ == null) continue;

            boolean speciesIsBlank = catch_.getSpeciesId() == 0;
            boolean buyerProcessorBlank = catch_.getBuyerProcessorId() == 0;

            boolean categoryBlank = catch_.getCategoryId() < 0;
            boolean stateBlank = catch_.getStateId() < 0;
            boolean formBlank = catch_.getFormId() < 0;

            boolean productWeightBlank = (catch_.getProductWeight() == null) || catch_.getProductWeight().equals(Double.valueOf(0.0));
            boolean roundWeightBlank = (catch_.getRoundWeight() == null) || catch_.getRoundWeight().equals(Integer.valueOf(0));
            boolean totesBlank = (catch_.getTotes() == null) || catch_.getTotes().size() == 0;
            boolean piecesBlank = (catch_.getPieces() == null) || catch_.getPieces().equals(Integer.valueOf(0));
            boolean conversionFactorBlank = (catch_.getConversionFactor() == null) || catch_.getConversionFactor().equals(Double.valueOf(0.0));

            if (speciesIsBlank && buyerProcessorBlank && categoryBlank && stateBlank && formBlank
                    && productWeightBlank && roundWeightBlank && totesBlank && piecesBlank
                    && conversionFactorBlank) {
                foundBlank = true;
                break;
            }
        }
        if (foundBlank == true) {
            addCatchButton.setEnabled(false);
        } else {
            addCatchButton.setEnabled(true);
        }
    }

    @Override
    public void onCreatePreferences(Bundle particulars, String key){

    }

    @Override
    public void onJsonArray(JSONArray array) {
        try {
            catchFormJson.put("catch", array);
            // JSONObject.put with a null array removes the key. In that case catchSpeciesJson
            // keeps its old value, but the form is still saved.
            if (catchFormJson.has("catch")) {
                catchSpeciesJson = catchFormJson.getJSONArray("catch");
            }
            saveForm();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIntent(Intent data) {
        if (data == null) return;
        ArrayList<OffalToteSpecies> speciesList = (ArrayList<OffalToteSpecies>) Helpers.getSerializableExtraCompat(data, "speciesList", ArrayList.class);
        int categoryId = data.getIntExtra("categoryId", 0);
        int stateId = data.getIntExtra("stateId", 0);
        int formId = data.getIntExtra("formId", 0);
        double weight = data.getDoubleExtra("toteWeight", 0);
        // -1 means no tote number was given, and the tote is then left without a number.
        int toteNumber = data.getIntExtra("toteNumber", -1);
        // Every offal row gets the buyer/processor id found for this fixed uuid in the
        // buyer_processors list.
        int buyerId = Helpers.findIdByUuid("796a1bf5-9455-4d42-86e2-d6221a2fb78e", "buyer_processors");

        if (speciesList != null) {
            for (int i = 0; i < speciesList.size(); i++) {
                double toteWeight = ((OffalToteSpecies)speciesList.get(i)).getWeight();
                OffloadRecordCatch offalRecord = new OffloadRecordCatch();
                offalRecord.setCategoryId(categoryId);
                offalRecord.setStateId(stateId);
                offalRecord.setFormId(formId);
                offalRecord.setBuyerProcessorId(buyerId);
                // For a new row this is replaced below by the species' own tote weight.
                offalRecord.setProductWeight(weight);
                offalRecord.offalToteEntry = true;

                offalRecord.setSpeciesId(((OffalToteSpecies)speciesList.get(i)).getSpeciesId());
                // Matching depends on OffloadRecordCatch.equals; a match adds a tote to the
                // existing row instead of creating a second row.
                if (catches.contains(offalRecord)) {
                    addTote(offalRecord, toteWeight, toteNumber);
                } else {
                    // The conversion factor is set only from a positive rate; otherwise it stays
                    // unset.
                    if (((OffalToteSpecies)speciesList.get(i)).getRate() > 0.0) {
                        offalRecord.setConversionFactor(((OffalToteSpecies)speciesList.get(i)).getRate());
                    }
                    ArrayList<Tote> taxTotes = new ArrayList<>();
                    Tote tote = new Tote();
                    if (toteNumber != -1) {
                        tote.setNumber(toteNumber);
                    }
                    tote.setWeight(toteWeight);
                    tote.setIndex(1);
                    taxTotes.add(tote);
                    offalRecord.setTotes(taxTotes);
                    offalRecord.setProductWeight(toteWeight);
                    // addCatch gives the row a new uuid and inserts it through catchAdapter, so
                    // the adapter must already exist.
                    addCatch(offalRecord);
                }
            }
            if (catchAdapter != null) {
                // Sorting once after all inserts replaces the top-first order that addCatch
                // produces.
                sortCatches();
                catchAdapter.notifyDataSetChanged();
            }
        }
        if (catchAdapter != null) {
            catchAdapter.saveSpeciesToPrefs();
        }
    }

    /**
     * Called from onCreateView each time a view is returned. The layout manager and adapter are
     * created only the first time. On later calls with exactly one row, only that row is
     * refreshed.
     */
    public View bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        focusableTextView = (TextView)rootView.findViewById(R.id.focusable_textview);
        addCatchButton = (FloatingActionButton)rootView.findViewById(R.id.fab_add_catch_row);
        addCatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCatch(null);
            }
        });

        // Hide the keyboard when the focus sink view takes focus
        focusableTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // getActivity() must be non-null when focus arrives.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
        }
        if (catchAdapter == null) {
            // The adapter receives the catches list itself, along with the enabled flag and form
            // file, and calls back into this fragment.
            catchAdapter = new OffloadCatchAdapter(catches, vesselId, enabled, formFile, OffloadRecordCatchFragment.this);
            recyclerView.setAdapter(catchAdapter);
        }
        else if (catches != null && catches.size() == 1) {
            OffloadRecordCatch offloadRecord = catches.get(0);
            catchAdapter.notifyItemChanged(0, offloadRecord);
        }
        // An empty editable list always starts with one blank row, so the user has something to
        // fill in.
        if (catches.size() == 0 && enabled) {
            addCatch(null);
        }
        if (!enabled) {
            addCatchButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Set once saveSpeciesToPrefs reports success, and reset in onResume. Between onResume calls, onDetach and onPause
     * therefore save at most once.
     */
    boolean addedOnResume;
    public void queueCatchUpdate(OffloadRecordCatch catch_) {
        pendingCatches.add(catch_);
    }
    @Override
    public void onOffloadRecord(OffloadRecordCatch catch_) {
        ListIterator<OffloadRecordCatch> lIter = catches.listIterator();
        while (lIter.hasNext()) {
            OffloadRecordCatch entry = lIter.next();
            if (entry != null && entry.getUuid().equals(catch_.getUuid())) {
                lIter.remove();
                // ListIterator.add after remove inserts at the removed slot, so a row at index 2
                // is replaced at index 2.
                lIter.add(catch_);
                break;
            }
        }
        if (catchAdapter != null) {
            for (int i = 0; i < catches.size(); i++) {
                if (catches.get(i).getUuid().equals(catch_.getUuid())) {
                    catchAdapter.notifyItemChanged(i, catch_);
                    break;
                }
            }
        }

        Gson gson = new GsonBuilder().create();
        String catchesJSON = gson.toJson(catches);

        try {
            catchSpeciesJson = new JSONArray(catchesJSON);
            // If catchFormJson is missing, it is rebuilt from the "catchFormJSONObject" string in
            // getArguments().
            if (catchFormJson == null) {
                catchFormJson = new JSONObject(getArguments().getString("catchFormJSONObject"));
            }
            catchFormJson.put("catch", catchSpeciesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every inserted row gets a fresh random uuid, so any uuid on a passed-in catch is
     * overwritten. A new blank row copies buyer, category, form and state from the only row when
     * there is one, and otherwise from index 1; with three rows, for example, it copies from the
     * second.
     */
    public void addCatch(OffloadRecordCatch catch_) {
        if (catch_ == null) {
            catch_ = new OffloadRecordCatch();
            OffloadRecordCatch source = null;
            if (catches.size() == 1) {
                source = catches.get(0);
            } else if (catches.size() > 0) {
                source = catches.get(1);
            }
            if (source != null) {
                catch_.setBuyerProcessorId(source.getBuyerProcessorId());
                catch_.setCategoryId(source.getCategoryId());
                catch_.setFormId(source.getFormId());
                catch_.setStateId(source.getStateId());
            }
        }
        catch_.setUuid(UUID.randomUUID().toString());
        catchAdapter.insertCatch(0, catch_);
        // Scrolling to the top is skipped while the RecyclerView has no children.
        if (recyclerView.getChildCount() > 0) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * The names come from speciesList, so that list must be loaded first. Collections.sort is
     * stable, so rows with no name, or with equal names, keep their relative order.
     */
    public void sortCatches() {
        // Sort by species name; entries without a name come first
        Collections.sort(this.catches, new Comparator<OffloadRecordCatch>() {
            @Override
            public int compare(OffloadRecordCatch firstSpecies, OffloadRecordCatch secondSpecies) {
                String firstValue = Helpers.findNameById(firstSpecies.getSpeciesId(), speciesList);
                String secondValue = Helpers.findNameById(secondSpecies.getSpeciesId(), speciesList);

                if (firstValue != null && secondValue != null)
                    return firstValue.compareToIgnoreCase(secondValue);
                else if (firstValue != null && secondValue == null)
                    return 1;
                else if (firstValue == null && secondValue != null) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * vesselSync must be non-null; onCreate reconnects the session before calling this when it is
     * not.
     */
    public void loadBuyerProcessors() {
        buyerProcessors = TrawlerServer.getInstance().vesselSync.getList("buyer_processors");
    }

    /**
     * When the new adapter is empty, a prompt entry is added first, which shifts each option from
     * the list's index n to adapter position n+1.
     */
    public void setupCategorySpinner() {
        categorySpinner = new DropdownAdapter(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        if (categorySpinner.getCount() == 0) {
            categorySpinner.add(new ListData.ListEntry(getActivity().getString(R.string.select_spinner_category)));
        }
        speciesCategories = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_categories");
        categorySpinner.addAll(speciesCategories);
    }

    public void setupStateSpinner() {
        stateSpinner = new DropdownAdapter(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        if (stateSpinner.getCount() == 0) {
            stateSpinner.add(new ListData.ListEntry(getActivity().getString(R.string.select_spinner_state)));
        }
        speciesStates = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_states");
        stateSpinner.addAll(speciesStates);
    }

    public void setupFormSpinner() {
        formSpinner = new DropdownAdapter(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        if (formSpinner.getCount() == 0) {
            formSpinner.add(new ListData.ListEntry(getActivity().getString(R.string.select_spinner_form)));
        }
        speciesForms = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_forms");
        formSpinner.addAll(speciesForms);
    }

    /**
     * Uses itemsKey, which must be read from the arguments before this call, and sorts by the
     * user's stored species.
     */
    public void loadSpeciesList() {
        speciesList = TrawlerServer.getInstance().vesselSync.getSortedList(itemsKey, Helpers.getStoredUserSpecies(getContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These listeners are static, so the fragment that ran onCreate most recently receives callbacks
        // from every OffalToteFragment and OffloadCatchAdapter.
        OffalToteFragment.toteListener = OffloadRecordCatchFragment.this;
        OffloadCatchAdapter.listener = OffloadRecordCatchFragment.this;

        setHasOptionsMenu(true);

        // restoreState and the containsKey calls below need getArguments() to be non-null.
        Bundle bundle = getArguments();
        // The arguments, not savedInstanceState, are passed here, so the form file, form JSON,
        // species array and flags come from what the fragment was created with.
        restoreState(bundle);

        if (bundle.containsKey("vesselId")) {
            vesselId = bundle.getString("vesselId");
        }
        if (bundle.containsKey("itemsKey")) {
            itemsKey = bundle.getString("itemsKey");
        }
        if (catchSpeciesJson != null) {
            Gson gson = new GsonBuilder().create();
            Type catchSpeciesListType = new TypeToken<Collection<OffloadRecordCatch>>(){}.getType();
            // Gson builds an ArrayList for the Collection type, which the ArrayList field
            // requires.
            catches = gson.fromJson(catchSpeciesJson.toString(), catchSpeciesListType);
        }
        // The activity must be both a TrawlerActivity and a MainActivity for these casts, and
        // currentUser must be set.
        if (TrawlerServer.getInstance().vesselSync == null) {
            SessionLoader.restoreSession((TrawlerActivity)getActivity());
            TrawlerServer.attach((MainActivity)getActivity()
            ).reconnect(TrawlerActivity.currentUser.getAuthToken());
        }
        loadSpeciesList();
        loadBuyerProcessors();
        setupCategorySpinner();
        setupStateSpinner();
        setupFormSpinner();

        sortCatches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused if the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_offload_record_catch_details_form, container, false);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A UoM of 1 titles the screen in kilograms; any other value titles it in pounds.
        if (DocksideOffloadCatchField.UoM == 1) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Catch (KGS)");
        } else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Catch (LBS)");
        }
        // A list saved by onSaveInstanceState takes precedence over the one parsed from the arguments in onCreate.
        if (savedInstanceState != null && savedInstanceState.containsKey("OFFLOAD_RECORD_CATCHES")) {
            Type catchRecordListType = new TypeToken<Collection<OffloadRecordCatch>>(){}.getType();
            catches = new Gson().fromJson(savedInstanceState.getString("OFFLOAD_RECORD_CATCHES"), catchRecordListType);
        }
        return bindViews(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A listener is cleared only if it still points here, so a newer fragment's registration
        // is not undone.
        if (OffalToteFragment.toteListener == this) {
            OffalToteFragment.toteListener = null;
        }
        if (OffloadCatchAdapter.listener == this) {
            OffloadCatchAdapter.listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // catchAdapter must exist by this point. The save is skipped if it already succeeded since
        // the last onResume or if a summary or offal screen is being opened.
        if (enabled && !addedOnResume && !navigatingToSummary) {
            if (catchAdapter.saveSpeciesToPrefs()) {
                addedOnResume = true;
            }
        }
    }

    /**
     * Updates the first row equal to speciesData. The new tote comes first, followed by copies of
     * the existing totes, or, when there are none, one tote built from the current product weight
     * at index 1. Totes without a positive weight, truck number or number are dropped, and any
     * tote still lacking an index gets the list size. For example, a row with product weight 10
     * and no totes, given 4, ends with totes [4 at index 2, 10 at index 1] and a product weight of
     * 14.
     */
    public void addTote(OffloadRecordCatch speciesData, double weight, int number) {
        int i = 0;
        ListIterator<OffloadRecordCatch> lIter = catches.listIterator();
        while (lIter.hasNext()) {
            OffloadRecordCatch species = lIter.next();
            i++;
            if (species == null) continue;
            if (species.equals(speciesData)) {
                try {
                    // A null product weight throws here before anything changes; the catch-all
                    // swallows it and the search continues with later rows.
                    double newWeight = species.getProductWeight() + weight;

                    ArrayList<Tote> taxTotes = new ArrayList<>();
                    Tote newTote = new Tote();
                    newTote.setWeight(weight);
                    if (number != -1) {
                        newTote.setNumber(number);
                    }

                    taxTotes.add(newTote);

                    if (species.getTotes() == null) {
                        species.setTotes(new ArrayList<Tote>());
                    }

                    if (species.getTotes().size() == 0) {
                        Tote autoTote = new Tote();
                        autoTote.setWeight(species.getProductWeight());
                        autoTote.setIndex(1);
                        taxTotes.add(autoTote);
                    } else {
                        for (int z = 0; z < species.getTotes().size(); z++) {
                            Tote autoTote = new Tote();
                            autoTote.setWeight(species.getTotes().get(z).getWeight());
                            if (species.getTotes().get(z).getNumber() != null) {
                                autoTote.setNumber(species.getTotes().get(z).getNumber());
                            }
                            if (species.getTotes().get(z).getTruckNumber() != null) {
                                autoTote.setTruckNumber(species.getTotes().get(z).getTruckNumber());
                            }
                            if (species.getTotes().get(z).getIndex() != null && species.getTotes().get(z).getIndex().intValue() > 0) {
                                autoTote.setIndex(species.getTotes().get(z).getIndex());
                            } else {
                                autoTote.setIndex(i + 1);
                            }
                            taxTotes.add(autoTote);
                        }
                    }
                    ArrayList<Tote> finalTotes = new ArrayList();

                    for (Tote tote : taxTotes) {
                        if ((tote.getWeight() != null && tote.getWeight() > 0.0)
                         || (tote.getTruckNumber() != null && tote.getTruckNumber() > 0)
                         || (tote.getNumber() != null && tote.getNumber() > 0)) {
                            if (tote.getIndex() == null) {
                                tote.setIndex(taxTotes.size());
                            }
                            finalTotes.add(tote);
                        }
                    }
                    species.setTotes(finalTotes);
                    species.setIceWeight(species.getIceWeight());
                    species.setProductWeight(newWeight);
                    // Returning here means that only the first matching row receives the tote.
                    catchAdapter.saveSpeciesToPrefs();
                    return;
                } catch (Exception e) { }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adding offal is offered only when editing is enabled; the summary action is always
        // shown.
        if (enabled) {
            getActivity().getMenuInflater().inflate(R.menu.add_offal_weight, menu);
        }
        getActivity().getMenuInflater().inflate(R.menu.summarybutton, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreateView reads this key back.
        outState.putString("OFFLOAD_RECORD_CATCHES", new Gson().toJson(catches));
    }

    /**
     * Updates are applied in queue order, so if two updates share a uuid, the later one wins. An
     * update with no matching uuid is dropped.
     */
    private void mergePendingCatches() {
        while (!pendingCatches.isEmpty()) {
            OffloadRecordCatch newEntry = pendingCatches.poll();
            for (int i = 0; i < catches.size(); i++) {
                OffloadRecordCatch entry = catches.get(i);
                if (entry.getUuid().equals(newEntry.getUuid())) {
                    catches.set(i, newEntry);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing these flags lets onDetach and onPause save again. The queued updates are merged before
        // catchAdapter.notifyDataSetChanged() runs.
        addedOnResume = false;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        navigatingToSummary = false;

        mergePendingCatches();
        // catchAdapter is created in onCreateView, which runs before onResume.
        catchAdapter.notifyDataSetChanged();
    }

    /**
     * Set by openSummary and openAddOffal, and cleared in onResume.
     */
    boolean navigatingToSummary;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_offal_button) {
            openAddOffal();
            return true;
        } else if (itemId == R.id.action_summary_button) {
            openSummary();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleanup runs only when there is more than one row, so a single row, even a blank one, is
        // kept.
        if (enabled && catches.size() > 1 && !navigatingToSummary) {
            cleanAndSaveCatches();
        }
        if (enabled && !addedOnResume && !navigatingToSummary) {
            if (catchAdapter.saveSpeciesToPrefs()) {
                addedOnResume = true;
            }
        }
    }

    /**
     * Moving focus to the sink view hides the keyboard. Setting navigatingToSummary afterwards
     * makes the following onPause and onDetach skip their saves. catchFormJson and
     * catchSpeciesJson must be non-null for the extras, and the result comes back to the activity
     * with request code 400.
     */
    private void openSummary() {
        focusableTextView.requestFocus();

        if (enabled && catches.size() > 1) {
            cleanAndSaveCatches();
        }
        if (enabled) {
            catchAdapter.saveSpeciesToPrefs();
        }
        navigatingToSummary = true;
        Intent intent = new Intent(getActivity(), OffloadRecordSummaryActivity.class);
        Bundle bundle = getArguments();
        intent.putExtra("itemsKey", bundle.getString("itemsKey"));
        intent.putExtra("vesselId", bundle.getString("vesselId"));
        intent.putExtra("tripId", bundle.getString("tripId"));
        intent.putExtra("catchFormJSONObject", catchFormJson.toString());
        intent.putExtra("catchSpeciesJSONArray", catchSpeciesJson.toString());
        getActivity().startActivityForResult(intent, 400);
    }

    /**
     * Removes every all-blank row, then rebuilds catchSpeciesJson from the remaining rows through
     * Gson and stores it under "catch". The file is written only when a row was removed; otherwise
     * only the in-memory JSON changes. catchFormJson must be non-null.
     */
    public void cleanAndSaveCatches() {
        Gson gson = new GsonBuilder().create();
        ListIterator<OffloadRecordCatch> lIter = catches.listIterator();
        boolean dirty = false;
        while (lIter.hasNext()) {
            OffloadRecordCatch catch_ = lIter.next();

            if (catch_ == null) continue;

            boolean speciesIsBlank = catch_.getSpeciesId() == 0;
            boolean buyerProcessorBlank = catch_.getBuyerProcessorId() == 0;

            boolean categoryBlank = catch_.getCategoryId() < 0;
            boolean stateBlank = catch_.getStateId() < 0;
            boolean formBlank = catch_.getFormId() < 0;

            boolean productWeightBlank = (catch_.getProductWeight() == null) || catch_.getProductWeight().equals(Double.valueOf(0.0));
            boolean roundWeightBlank = (catch_.getRoundWeight() == null) || catch_.getRoundWeight().equals(Integer.valueOf(0));
            boolean totesBlank = (catch_.getTotes() == null) || catch_.getTotes().size() == 0;
            boolean piecesBlank = (catch_.getPieces() == null) || catch_.getPieces().equals(Integer.valueOf(0));
            boolean conversionFactorBlank = (catch_.getConversionFactor() == null) || catch_.getConversionFactor().equals(Double.valueOf(0.0));

            // Drop rows in which every field is still blank
            if (speciesIsBlank && buyerProcessorBlank && categoryBlank && stateBlank && formBlank
                    && productWeightBlank && roundWeightBlank && totesBlank && piecesBlank
                    && conversionFactorBlank) {
                lIter.remove();
                dirty = true;
                continue;
            }
        }
        if (catchSpeciesJson == null) {
            catchSpeciesJson = new JSONArray();
        }

        try {
            String catchesJSON = gson.toJson(catches);
            catchSpeciesJson = new JSONArray(catchesJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            catchFormJson.put("catch", catchSpeciesJson);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (dirty == true) {
            saveForm();
        }
    }

    /**
     * Prepares the data as openSummary does before opening the tote entry screen with vesselId and
     * itemsKey. Its results return through the static toteListener.
     */
    public void openAddOffal() {
        focusableTextView.requestFocus();

        if (enabled && catches.size() > 1) {
            cleanAndSaveCatches();
        }
        if (enabled) {
            catchAdapter.saveSpeciesToPrefs();
        }
        navigatingToSummary = true;
        // OffalToteFragment.toteListener was set to this fragment in onCreate.
        OffalToteFragment toteFragment = new OffalToteFragment();
        Bundle toteArgs = new Bundle();
        toteArgs.putString("vesselId", vesselId);
        toteArgs.putString("itemsKey", itemsKey);
        toteFragment.setArguments(toteArgs);
        ((MainActivity)getActivity()).showFragmentWithTag(toteFragment, null);
    }
}

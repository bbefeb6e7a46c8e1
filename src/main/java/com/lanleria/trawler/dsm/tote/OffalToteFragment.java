/*
 * Provides the screen for entering one offal tote: a header with tote number, category, state and
 * form, plus a list of species lines shown through OffalToteAdapter. onCreate reads vesselId and
 * the items list from the arguments, and registers the fragment as the adapter's listener and as
 * the activity's back handler. onCreateView builds the dropdown adapters from synced option lists,
 * then creates the tote adapter, which starts with one blank line. The adapters live in static
 * fields shared with other classes and are cleared in onDestroy. Leaving by the up arrow, or
 * through onUpdate, opens a dialog that can validate the tote, drop blank lines, look up
 * conversion factors and pass a result Intent to the static toteListener.
 */
package com.lanleria.trawler.dsm.tote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanleria.core.helpers.UiHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.ItemAdapter;
import com.lanleria.trawler.adapters.OffalToteAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.data.ToteSummary;
import com.lanleria.trawler.dsm.OffalToteSpecies;
import com.lanleria.trawler.forms2.FactorCalculator;
import com.lanleria.trawler.forms2.FormCallback;
import com.lanleria.trawler.forms2.FormListener;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.listeners.UpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class OffalToteFragment extends Fragment implements FormListener, UpdateListener {

    private RecyclerView speciesRecycler;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * When this view gains focus it hides the soft keyboard. onDetach also uses it to hide the
     * keyboard.
     */
    TextView focusView;
    FloatingActionButton addButton;

    /**
     * Stays 0 unless the arguments carry a non-null vesselId string. On save it is passed to the
     * factor lookup.
     */
    int vesselId;
    private String itemsKey;
    private ArrayList<ListData.ListEntry> items;
    /**
     * The option lists are static so other classes can read them. Each one is replaced every time
     * bindViews runs its load methods.
     */
    public static ArrayList<ListData.ListEntry> speciesOptions;
    public static ArrayList<ListData.ListEntry> categoryOptions;
    public static ArrayList<ListData.ListEntry> stateOptions;
    public static ArrayList<ListData.ListEntry> formOptions;

    /**
     * The dropdown adapters are static and rebuilt by their load methods. onDestroy sets them to
     * null only while this fragment is still the registered adapter listener.
     */
    public static DropdownAdapter<ListData.ListEntry> categoryAdapter;
    public static DropdownAdapter<ListData.ListEntry> stateAdapter;
    public static DropdownAdapter<ListData.ListEntry> formAdapter;

    public static ItemAdapter speciesAdapter;
    public static OffalToteAdapter toteAdapter;

    // Callback
    public static FormCallback toteListener;


    /**
     * Given to OffalToteAdapter in setupAdapter. onDone, removeEmptySpecies and the save handler
     * all read this same list back.
     */
    private List<OffalToteSpecies> species = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // Registers this fragment as the static listener and back handler. onDestroy clears backHandler
        // again.
        OffalToteAdapter.listener = this;
        MainActivity.backHandler = this;

        // Both checks are needed because containsKey alone would pass a present-but-null value on
        // to parseInt.
        if (arguments.containsKey("vesselId") && arguments.getString("vesselId") != null) {
            vesselId = Integer.parseInt(arguments.getString("vesselId"));
        }

        // Without an itemsKey argument, items stays null and getItems returns null.
        if (arguments.containsKey("itemsKey")) {
            this.itemsKey = arguments.getString("itemsKey");
            this.items = TrawlerServer.getInstance().vesselSync.getList(itemsKey);
        }
    }

    public ArrayList<ListData.ListEntry> getItems() {
        return items;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Remove the settings icon
        menu.removeItem(R.id.action_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_offal_tote, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true); //'up button'
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Add Offal Tote");

        return bindViews(rootView);
    }

    @Override
    public void onDestroy() {
        MainActivity.backHandler = null;
        // Clears the shared statics only if no newer instance has taken over as listener. This
        // way, destroying an old fragment does not erase the adapters of the live screen.
        if (OffalToteAdapter.listener == this) {
            OffalToteAdapter.listener = null;
            categoryAdapter = null;
            stateAdapter = null;
            formAdapter = null;
            speciesAdapter = null;
            toteAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //This handles the arrow in the top left corner, which will ALWAYS be present for this page
        if (id == android.R.id.home) {
            showSaveDialog();
        }
        // Returns true for every menu item, which marks each one as handled. Only home opens the
        // dialog.
        return true;

    }

    /**
     * Inserts a line at position 0 through the adapter, using a new blank OffalToteSpecies when
     * null is passed. It then scrolls to the top if the recycler already shows rows.
     */
    public void prependSpecies(OffalToteSpecies offalToteSpecies) {
        // If null, just prepend a new one
        if (offalToteSpecies == null) {
            offalToteSpecies = new OffalToteSpecies();
        }

        toteAdapter.addSpecies(0, offalToteSpecies);

        // The scroll is skipped while the recycler has no child views, as when setupAdapter runs
        // during onCreateView before layout.
        if (speciesRecycler.getChildCount() > 0) {
            speciesRecycler.smoothScrollToPosition(0);
        }
    }

    /**
     * Position 0 of the dropdown is a 'Select' entry, so spinner positions are one ahead of
     * categoryOptions. The save handler therefore looks up the id by name, not by position.
     */
    public void loadCategoryOptions() {
        categoryAdapter = new DropdownAdapter<ListData.ListEntry>(
                getActivity(),
                R.layout.trawler_offal_tote_spinner_item);
        // Add the 'Select' option by default
        ListData.ListEntry select = new ListData.ListEntry(getActivity().getString(R.string.select));
        categoryAdapter.add(select);

        categoryOptions = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_categories");
        categoryAdapter.addAll(categoryOptions);
    }

    public void loadFormOptions() {
        formAdapter = new DropdownAdapter<ListData.ListEntry>(
                getActivity(),
                R.layout.trawler_offal_tote_spinner_item);
        // Add the 'Select' option by default
        ListData.ListEntry select = new ListData.ListEntry(getActivity().getString(R.string.select));
        formAdapter.add(select);

        formOptions = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_forms");
        formAdapter.addAll(formOptions);
    }

    /**
     * Unlike the other three loaders, this one adds no 'Select' entry. The species adapter shows
     * the synced list unchanged.
     */
    public void loadSpeciesOptions() {
        speciesOptions = TrawlerServer.getInstance().vesselSync.getList("offload_species");
        speciesAdapter = new ItemAdapter(getActivity(), R.layout.widget_autocomplete_spinner_dropdown_item, speciesOptions);
    }

    @Override
    public void onUpdate() {
        // Any update reported through UpdateListener opens the same save dialog as the up arrow.
        showSaveDialog();
    }

    public void loadStateOptions() {
        stateAdapter = new DropdownAdapter<ListData.ListEntry>(
                getActivity(),
                R.layout.trawler_offal_tote_spinner_item);
        // Add the 'Select' option by default
        ListData.ListEntry select = new ListData.ListEntry(getActivity().getString(R.string.select));
        stateAdapter.add(select);
        stateOptions = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_states");
        stateAdapter.addAll(stateOptions);
    }

    /**
     * The dropdown and species adapters are built before setupAdapter, so they already exist when
     * the tote adapter is created and its first line is added.
     */
    public View bindViews(View rootView) {
        speciesRecycler =  (RecyclerView)rootView.findViewById(R.id.species_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        speciesRecycler.setLayoutManager(layoutManager);

        focusView = (TextView)rootView.findViewById(R.id.focusable_textview);

        //Load the spinner options
        loadCategoryOptions();
        loadStateOptions();
        loadFormOptions();
        loadSpeciesOptions();

        setupAdapter();

        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab_add_tote);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prependSpecies(null);
            }
        });

        // When focus moves to this view, the soft keyboard is hidden for the view's window.
        focusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hide the keyboard
        if(focusView != null)
            UiHelper.hideKeyboard(focusView);
    }

    public void showSaveDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The button roles differ from their labels. The positive button only dismisses the
        // dialog, the negative one leaves without saving, and the neutral one saves.
        builder.setMessage("Do you want to save and apply this offal tote to the catch details?")
                .setCancelable(true)
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                final int id) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("Exit without saving",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                final int id) {

                                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Offload Record Catch Details");
                                ((MainActivity) getActivity()).popFragment();
                            }
                        })
                .setNeutralButton("Save and exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                final int id) {

                                ToteSummary toteSummary = new ToteSummary();

                                // toteSummary goes to validate before anything else sets it, and
                                // its weight is later read back without being set in this method.
                                // A false result returns without saving or leaving the screen.
                                if (!toteAdapter.validate(toteSummary)) {
                                    return;
                                }

                                // Lines with both species id 0 and quantity 0 are removed before
                                // onDone recomputes the add button and before the empty check
                                // below.
                                removeEmptySpecies();
                                toteAdapter.notifyDataSetChanged();
                                onDone();

                                // If every line was blank, nothing is returned and the fragment
                                // stays on screen.
                                if (species.size() == 0) {
                                    return;
                                }

                                toteSummary.setSpecies(species);
                                Intent result = new Intent();

                                // An empty or whitespace-only tote number is sent as -1.
                                if (toteAdapter.headerHolder.toteNumberEditText.getText().toString().trim().length() == 0) {
                                    toteSummary.setCount(-1);
                                } else {
                                    toteSummary.setCount(Integer.valueOf(toteAdapter.headerHolder.toteNumberEditText.getText().toString().trim()));
                                }

                                // need to pass along the ID
                                int categoryId = Helpers.findIdByTrimmedName(toteAdapter.headerHolder.categorySpinner.getSelectedItem().toString(), categoryOptions);
                                // Each id is resolved by matching the spinner's selected text
                                // against the matching option list, not by spinner position.
                                int stateId = Helpers.findIdByTrimmedName(toteAdapter.headerHolder.stateSpinner.getSelectedItem().toString(), stateOptions);
                                int formId = Helpers.findIdByTrimmedName(toteAdapter.headerHolder.formSpinner.getSelectedItem().toString(), formOptions);

                                for (OffalToteSpecies offalToteSpecies : toteSummary.getSpecies()) {
                                    // Looks up one factor per line from species id, state, form
                                    // and vessel. Only a positive factor replaces the rate, so a
                                    // result of 0 or below leaves the line's existing rate
                                    // unchanged.
                                    double factor = FactorCalculator.lookupFactor(speciesOptions, offalToteSpecies.getSpeciesId(), stateId, formId, vesselId);
                                    if (factor > 0) offalToteSpecies.setRate(factor);
                                }

                                // The species list and the header values are sent as extras on one
                                // Intent, which the listener receives.
                                result.putExtra("speciesList", (ArrayList<OffalToteSpecies>) toteSummary.getSpecies());
                                result.putExtra("toteWeight", toteSummary.getWeight());
                                result.putExtra("toteNumber", toteSummary.getCount());
                                result.putExtra("categoryId", categoryId);
                                result.putExtra("stateId", stateId);
                                result.putExtra("formId", formId);

                                // Without a registered toteListener, nothing is delivered and the
                                // fragment is not popped.
                                if (toteListener != null) {
                                    toteListener.onIntent(result);
                                } else {
                                    return;
                                }

                                // Pop the current fragment
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Offload Record Catch Details");
                                ((MainActivity) getActivity()).popFragment();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDone() {
        // addButton is null until bindViews has run. While any line has both species id 0 and
        // quantity 0, the button is disabled, so no further blank line can be added with it until
        // that line gets a species or a quantity.
        if (addButton != null) {
            boolean anyUnfilled = false;
            for (OffalToteSpecies species: species) {
                if (species.getSpeciesId() == 0 && species.getQuantity() == 0.00) {
                    anyUnfilled = true;
                    break;
                }
            }
            if (anyUnfilled)
                addButton.setEnabled(false);
            else
                addButton.setEnabled(true);
        }
    }

    /**
     * Connects the shared species list to a new OffalToteAdapter. If the list is empty, the screen
     * starts with one blank line.
     */
    public void setupAdapter() {
        toteAdapter = new OffalToteAdapter(species, this);
        speciesRecycler.setAdapter(toteAdapter);

        if (species.size() == 0) {
            prependSpecies(null);
        }
    }

    public void removeEmptySpecies() {
        boolean speciesIdIsZero;
        boolean quantityIsZero;
        // Removal goes through the ListIterator, so the list can shrink during the loop without a
        // ConcurrentModificationException. Null entries are kept. A line is removed only when both
        // its id and its quantity are zero, so a line with id 0 and quantity 2.5 stays.
        for (ListIterator<OffalToteSpecies> iter = species.listIterator(); iter.hasNext(); ) {
            OffalToteSpecies species = iter.next();
            speciesIdIsZero = false;
            quantityIsZero = false;
            if (species != null) {
                if (species.getSpeciesId() == 0) {
                    speciesIdIsZero = true;
                }
                if (species.getQuantity() == 0) {
                    quantityIsZero = true;
                }
                if (speciesIdIsZero && quantityIsZero) {
                    iter.remove();
                }
            }
        }
    }
}

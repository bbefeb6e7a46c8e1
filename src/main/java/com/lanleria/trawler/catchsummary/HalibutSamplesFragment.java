/*
 * Shows an editable list of halibut sample rows and keeps running counts and weight totals for a
 * catch, with one length-to-weight lookup feeding each row's weight. Fragment arguments seed the
 * samples, total pieces and flags in onCreate, and bindViews builds the adapters and then one row
 * per sample. Every edit to a row field, a spinner or the total pieces field calls
 * recalculateTotals, which runs updateCounts, sums weights per measurement type, and ends in
 * updateWeightFields; all of these share the fragment's count and weight fields. On Save and exit
 * the rows are validated and rebuilt into sampleList, wrapped in SampleResult JSON inside an
 * Intent, and handed to the static resultListener. The fragment registers as the activity's back
 * listener, so the back key and the up button both go through the same exit path.
 */
package com.lanleria.trawler.catchsummary;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.CatchDetailsActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.fragments.SettingsFragment;
import com.lanleria.trawler.sorting.VesselComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BackListener lets CatchDetailsActivity send back presses to onBack while this
 * instance is registered in its static field.
 */
public class HalibutSamplesFragment extends Fragment implements CatchDetailsActivity.BackListener {

    /**
     * Filled only in discarded mode by setupConditionSpinner; the condition listener reads it only
     * in that mode, so it stays null otherwise.
     */
    private ArrayList<ListData.ListEntry> conditionOptions;

    /**
     * Static, so it is shared across instances. Save and exit only delivers the result and removes
     * the fragment when this is non-null.
     */
    public static OnSamplesSavedListener resultListener;

    /**
     * Read from the "isDiscardedHalibut" argument. It decides the condition choices, whether
     * spinners must be selected, whether the dead/live split is computed, and the total label.
     */
    boolean discarded;

    // live = discarded - dead
    double conditionAdjustedWeight;
    /**
     * Unrounded sum of raw weights from the last updateWeightFields run. It is kept next to the
     * rounded discardedWeight so the rounding correction can compare them.
     */
    double totalWeight;
    /**
     * Unrounded totalWeight minus the unrounded condition-adjusted weight. It is used only to
     * balance the rounded dead and live figures.
     */
    double remainingWeight;
    /**
     * Rounded condition-adjusted weight that is shown and returned. It can be lowered by one when
     * the rounded parts overshoot the rounded total.
     */
    double deadWeight;
    /**
     * Rounded live weight shown in the live field. It is set from discardedWeight minus
     * deadWeight, or from the rounded remainder plus one.
     */
    double liveWeight;

    /**
     * Built once in bindViews before any row exists. Every row's spinners share these two
     * adapters.
     */
    DropdownAdapter<ListData.ListEntry> conditionAdapter;
    DropdownAdapter<ListData.ListEntry> measurementAdapter;


    /**
     * Holds one child view per sample row, each tagged with its SampleRow. Every loop reads row
     * state through getTag, so any child added here must carry that tag.
     */
    TableLayout mainListTable;

    TextView totalWeightLabel;

    /**
     * Total pieces for the catch. Besides being checked on save, it drives the extrapolation
     * multiplier and the extrapolated count.
     */
    EditText totalPiecesInput;
    EditText totalSamplesInput;
    EditText totalDeadWeightInput;
    EditText totalLiveWeightInput;

    EditText totalDiscardedWeightInput;

    /**
     * These four fields are output only. updateCounts rewrites them on every recalculation.
     */
    EditText measuredSamplesInput;
    EditText estimatedSamplesInput;
    EditText extrapolatedSamplesInput;
    EditText measuredNonRepresentativeInput;

    /**
     * Reset at the start of each recalculation. Raw sums hold typed weights (multiplied by pieces
     * or extrapolated); adjusted sums hold the same weights after conditionWeight.
     */
    double estimatedAdjustedWeight = 0, nonRepresentativeAdjustedWeight = 0,
            estimatedRawWeight = 0, nonRepresentativeRawWeight = 0,
            piecesAdjustedWeight = 0, piecesRawWeight = 0;
    /**
     * Taken from the arguments and returned unchanged, as a string, in the result Intent.
     */
    int rowNum;
    /**
     * Starts from the "pieces" argument. updateCounts and Save and exit then overwrite it from the
     * total pieces field.
     */
    int totalPieces = 0;
    /**
     * Rounded sum of all raw weights; it becomes the displayed discarded total.
     */
    double discardedWeight;


    /**
     * The values it formats have already gone through Math.round, so this pattern prints them as
     * whole numbers.
     */
    DecimalFormat weightFormat = new DecimalFormat("####");


    /**
     * Resolved from fixed uuids in onCreate and -1 until then. Rows whose measurement id matches
     * none of the three are left out of every count and sum.
     */
    int piecesTypeId = -1;
    int discardedTypeId = -1;
    int estimatedTypeId = -1;

    /**
     * measuredPieces is the sum of the pieces fields of pieces-type rows, while the two sample
     * counters count rows.
     */
    int measuredPieces = 0;
    int sampleCount = 0; // count of samples, excluding discarded non-representative ones
    int discardedSampleCount = 0; // count of discarded non-representative samples

    /**
     * Set from "isEditMode". When false, rows, the add button and the total pieces field are
     * disabled.
     */
    boolean editMode;


    /// <length in CM, round weight in LBS>
    HashMap<Double, Double> lengthToWeightMap = new HashMap<>();

    /**
     * Arguments are read without a null check, so the fragment must be created with a Bundle.
     * loadLengthWeightTable reads resources through getActivity(), so the fragment must already be
     * attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Static registration on the activity. onDestroy clears it so the activity stops calling
        // into this instance.
        CatchDetailsActivity.backListener = this;


        Bundle arguments = getArguments();
        loadLengthWeightTable();

        if (arguments.containsKey("rowNum")) {
            rowNum = arguments.getInt("rowNum");
        }

        if (arguments.containsKey("pieces")) {
            totalPieces = arguments.getInt("pieces");
        }

        if (arguments.containsKey("isDiscardedHalibut")) {
            this.discarded = arguments.getBoolean("isDiscardedHalibut");
        }

        if (arguments.containsKey("isEditMode")) {
            this.editMode = arguments.getBoolean("isEditMode");
        }

        // The ids must be known before any row is built, because the row listeners and the totals
        // loops compare against them.
        piecesTypeId = Helpers.findIdByUuid("3ed4927f-0f50-4608-ad6b-65738181bc92", "options_halibut_sample_measurement_types");
        discardedTypeId = Helpers.findIdByUuid("8127e491-6f62-4a11-8174-6ef9f210be30", "options_halibut_sample_measurement_types");
        estimatedTypeId = Helpers.findIdByUuid("85f3286e-9df5-48aa-90a9-10470b82ed28", "options_halibut_sample_measurement_types");

        // Expects a JSON object whose "halibut_samples" key holds an array, which is the same
        // shape SampleResult.toJson writes. On a JSONException sampleList stays empty and
        // bindViews adds one blank row instead.
        if (arguments.containsKey("halibut_samples")) {
            Gson gson = new GsonBuilder().create();
            Type listType = new TypeToken<Collection<CatchMeasurement>>() {
            }.getType();

            try {
                JSONObject output = new JSONObject(arguments.getString("halibut_samples"));
                sampleList = gson.fromJson(output.getJSONArray("halibut_samples").toString(), listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((CatchDetailsActivity) getActivity()).getMenuInflater().inflate(R.menu.add_halibut_data_button, menu);
        menu.removeItem(R.id.action_settings);

        // In view mode the add button stays in the menu but is disabled, so no rows can be added.
        if (!this.editMode) {
            MenuItem addButton = menu.findItem(R.id.action_add_button);
            addButton.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_halibut, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Halibut Samples");
        // bindViews builds the whole form against the freshly inflated layout before it is
        // returned.
        return this.bindViews(rootView);
    }

    @Override
    public void onDestroy() {
        // Clearing the static reference keeps the activity from calling onBack on a destroyed
        // fragment.
        CatchDetailsActivity.backListener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, handled or not, ends by returning true.
        switch (item.getItemId()) {
            case R.id.action_add_button:
                this.addSampleRow(null);
                return true;
            case R.id.action_settings_offal_tote:
                ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction().remove(this).commit();
                ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStack();
                SettingsFragment settingsFragment = new SettingsFragment();
                ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, settingsFragment, "")
                        .addToBackStack(null)
                        .commit();
                break;
            case android.R.id.home:
                // Same exit path as onBack: edit mode asks for confirmation, view mode leaves at
                // once and restores the "Catch" title.
                if (editMode) {
                    confirmExit();
                } else {
                    ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction().remove(this).commit();
                    ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStack();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Catch");
                }
                break;
        }

        return true;
    }

    /**
     * Bundles one row's views with a CatchMeasurement. Only the condition and measurement ids are
     * stored in that object, by the spinner listeners; length, weight and pieces stay in the
     * EditTexts and are read again on every recalculation.
     */
    class SampleRow {
        LinearLayout rowLayout;

        Spinner conditionSpinner;
        EditText weightInput;
        EditText lengthInput;
        EditText piecesInput;
        Button removeButton;
        Spinner measurementSpinner;

        CatchMeasurement sample;

        /**
         * Each EditText is recolored after it is disabled, because updateTextColor picks the color
         * from the current enabled state.
         */
        public void disableRow() {
            conditionSpinner.setEnabled(false);
            lengthInput.setEnabled(false);
            weightInput.setEnabled(false);
            piecesInput.setEnabled(false);
            updateTextColor(lengthInput);
            updateTextColor(weightInput);
            updateTextColor(piecesInput);
            removeButton.setEnabled(false);
            measurementSpinner.setEnabled(false);
        }
    }

    public void addSampleRow(final CatchMeasurement sampleIn) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.halibut_samples_list_item, null, false);


        SampleRow row = new SampleRow();

        row.rowLayout = (LinearLayout) rowView.findViewById(R.id.sampleRow);
        row.conditionSpinner = (Spinner) rowView.findViewById(R.id.speciesConditionSpinner);
        row.conditionSpinner.setAdapter(conditionAdapter);
        row.lengthInput = (EditText) rowView.findViewById(R.id.lengthEditText);
        row.weightInput = (EditText) rowView.findViewById(R.id.weightEditText);
        row.piecesInput = (EditText) rowView.findViewById(R.id.piecesEditText);
        row.removeButton = (Button) rowView.findViewById(R.id.removeButton);
        row.measurementSpinner = (Spinner) rowView.findViewById(R.id.sampleMeasurementSpinner);
        row.measurementSpinner.setAdapter(measurementAdapter);

        // Length accepts whole numbers only, so lookupRoundWeight receives values such as 85.0
        // that can match the table keys exactly.
        row.lengthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        row.weightInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.weightInput.setFilters(new InputFilter[]{new DecimalInputFilter(4, 1)});
        row.piecesInput.setInputType(InputType.TYPE_CLASS_NUMBER);


        // This is a new object rather than sampleIn. The ids of sampleIn only choose the initial
        // spinner positions, and the listeners then copy the selected ids in.
        row.sample = new CatchMeasurement();

        if (!this.editMode) {
            row.disableRow();
            row.removeButton.setVisibility(View.GONE);
        }

        if (sampleIn != null) {
            // The search starts at 1 to skip the placeholder at position 0; if nothing matches,
            // the placeholder stays selected. In non-discarded mode the condition adapter has a
            // single entry, so this loop does not run.
            for (int i = 1; i < row.conditionSpinner.getAdapter().getCount(); i++) {
                if (((ListData.ListEntry) row.conditionSpinner.getAdapter().getItem(i)).id == sampleIn.getConditionTypeId()) {
                    row.conditionSpinner.setSelection(i);
                    break;
                }
            }
            for (int i = 1; i < row.measurementSpinner.getAdapter().getCount(); i++) {
                if (((ListData.ListEntry) row.measurementSpinner.getAdapter().getItem(i)).id == sampleIn.getMeasurementTypeId()) {
                    row.measurementSpinner.setSelection(i);
                    break;
                }
            }
            if (sampleIn.getLength() != null) {
                row.lengthInput.setText(String.valueOf(sampleIn.getLength()));
            }
            // Any weight of zero or more is shown, including 0.
            if (Double.valueOf(sampleIn.getWeight()) >= 0) {
                row.weightInput.setText(String.valueOf(sampleIn.getWeight()));
            }
            if (sampleIn.getPieces() != null) {
                row.piecesInput.setText(String.valueOf(sampleIn.getPieces()));
            }
        }


        // The listeners are attached after the prefill above, so those setText calls do not
        // trigger recalculation. The spinner listeners are the only place row.sample gets its ids.
        row.conditionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int conditionTypeId = -1;

                // A condition id is recorded only in discarded mode and only for a real choice;
                // otherwise -1 is stored.
                if (discarded && position != 0) {
                    conditionTypeId = Helpers.findIdByTrimmedName(row.conditionSpinner.getSelectedItem().toString().trim(), conditionOptions);
                }
                row.sample.setConditionType(conditionTypeId);

                recalculateTotals();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        row.measurementSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int measurementTypeId = -1;

                if (position != 0) {
                    String measurementString = row.measurementSpinner.getSelectedItem().toString().trim();
                    measurementTypeId = Helpers.findIdByName(measurementString, "options_halibut_sample_measurement_types");
                }

                // Only pieces rows keep an editable pieces field, and only in edit mode. Any other
                // type forces the text to "1", which overwrites a loaded value and fires the
                // pieces watcher.
                if (measurementTypeId == piecesTypeId) {
                    if (editMode) {
                        row.piecesInput.setEnabled(true);
                    }

                    updateTextColor(row.piecesInput);
                } else {
                    row.piecesInput.setEnabled(false);
                    updateTextColor(row.piecesInput);
                    row.piecesInput.setText("1");
                }

                row.sample.setMeasurementType(measurementTypeId);

                recalculateTotals();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        row.lengthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                row.lengthInput.setError(null);
                if (editable.toString().trim().length() > 0) {
                    row.weightInput.setText(lookupRoundWeight(Double.valueOf(editable.toString().trim())));
                } else {
                    row.weightInput.setText("0");
                }
                recalculateTotals();
            }
        });

        row.weightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the error left by a failed validation as soon as the user edits the
                // field.
                row.weightInput.setError(null);
                recalculateTotals();
            }
        });

        row.piecesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                recalculateTotals();
            }
        });

        row.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion goes through a confirmation dialog; the row is removed and totals are
                // recalculated only if the user confirms.
                confirmDeleteRow(row);
            }
        });

        // The tag must be set before any recalculation, because the loops find rows only through
        // getTag.
        rowView.setTag(row);

        // Inserting at index 0 puts the newest row on top, so index 0 in every loop is the newest
        // row. renderSamples adds rows in sorted order, which leaves the last sorted sample at the
        // top.
        mainListTable.addView(rowView, 0);
        row.lengthInput.requestFocus();

    }

    /**
     * Scales a raw weight by a factor chosen from the condition's uuid; the third uuid also
     * depends on length. For 10 lbs the first uuid gives 2.0. The third gives 9.5 below length 80
     * and 8.3 at 80 or above. Any other uuid returns 0, not the raw weight.
     */
    public double conditionWeight(int id, double round_weight_lbs, double length) {

        String uuid = Helpers.getUuidById(id, "options_halibut_sample_condition_types");
        // A null uuid is replaced with an empty string because a switch on a null String throws
        // NullPointerException.
        if (uuid == null) {
            uuid = "";
        }

        switch (uuid) {
            case "4566bdbb-a98f-4128-81a0-9117be773216":
                round_weight_lbs *= 0.20;
                break;
            case "8684ad0f-7fd3-400f-9e31-21055733acf5":
                round_weight_lbs *= 0.53;
                break;
            case "48a70e4c-7c49-4fe3-9f52-afc626490510":
                if (length < 80) {
                    round_weight_lbs *= 0.95;
                } else {
                    round_weight_lbs *= 0.83;
                }
                break;
            default: //blank or non-included values default to 0
                return 0;
        }

        return round_weight_lbs;
    }

    @Override
    public void onBack() {

        // Mirrors the up-button handling so back and up exit the same way.
        if (editMode) {
            confirmExit();
        } else {
            ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction().remove(this).commit();
            ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStack();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Catch");
        }

    }

    /**
     * Rebuilds every total from the current row views. updateCounts must run first because the
     * estimated branch divides by sampleCount and subtracts measuredPieces and
     * discardedSampleCount. Each row adds to one raw and one adjusted sum chosen by its
     * measurement type, and updateWeightFields then displays the results.
     */
    public void recalculateTotals() {

        estimatedAdjustedWeight = 0;
        estimatedRawWeight = 0;
        nonRepresentativeAdjustedWeight = 0;
        nonRepresentativeRawWeight = 0;
        piecesAdjustedWeight = 0;
        piecesRawWeight = 0;
        updateCounts();
        int currentTotalPieces = 0;

        // An empty or non-numeric total leaves the multiplier's total at 0.
        if (totalPiecesInput.getText().toString().trim().length() > 0 && Helpers.isNumeric(totalPiecesInput.getText().toString().trim())) {
            currentTotalPieces = Integer.valueOf(totalPiecesInput.getText().toString().trim());
        }

        for (int i = 0; i < mainListTable.getChildCount(); i++) {
            SampleRow row = (SampleRow) mainListTable.getChildAt(i).getTag();
            CatchMeasurement r = row.sample;


            // Discarded non-representative rows count their weight once, with quantity fixed at 1.
            if (r.getMeasurementTypeId() == discardedTypeId) {
                int quantity = 1;
                double weight = 0;
                double length = 0;

                if (i == 0) {
                    nonRepresentativeAdjustedWeight = 0.0;
                    nonRepresentativeRawWeight = 0.0;
                }
                // parseRowWeight guards against partial text such as "." that would make
                // parseDouble throw.
                if (row.weightInput.getText().toString().trim().length() > 0 && parseRowWeight(row.weightInput) > 0) {
                    weight = Double.parseDouble(row.weightInput.getText().toString().trim()) * quantity;
                }
                nonRepresentativeRawWeight += weight;

                if (row.lengthInput.getText().toString().trim().length() > 0) {
                    length = Double.valueOf(row.lengthInput.getText().toString().trim());
                }
                double adjWeight = conditionWeight(r.getConditionTypeId(), weight, length);

                nonRepresentativeAdjustedWeight += adjWeight;

            } else if (r.getMeasurementTypeId() == piecesTypeId) {
                // Pieces rows multiply the weight by their pieces count. For example, 12.5 lbs
                // with 3 pieces adds 37.5 raw, and conditionWeight is applied to the 37.5.
                int quantity = 1;
                double weight = 0;
                double length = 0;
                if (i == 0) {
                    piecesAdjustedWeight = 0.0;
                    piecesRawWeight = 0.0;
                }
                if (row.piecesInput.getText().toString().trim().length() > 0) {
                    quantity = Integer.parseInt(row.piecesInput.getText().toString().trim());
                }
                if (row.weightInput.getText().toString().trim().length() > 0 && parseRowWeight(row.weightInput) > 0) {
                    weight = Double.parseDouble(row.weightInput.getText().toString().trim());
                }
                weight *= quantity;
                piecesRawWeight += weight;
                if (row.lengthInput.getText().toString().trim().length() > 0 && Double.valueOf(row.lengthInput.getText().toString().trim()) > 0) {
                    length = Integer.parseInt(row.lengthInput.getText().toString().trim());
                }

                double adjWeight = conditionWeight(r.getConditionTypeId(), weight, length);
                piecesAdjustedWeight += adjWeight;

            } else if (r.getMeasurementTypeId() == estimatedTypeId) {
                double weight = 0;
                double length = 0;

                if (i == 0) {
                    estimatedAdjustedWeight = 0.0;
                    estimatedRawWeight = 0.0;
                }

                if (row.weightInput.getText().toString().trim().length() > 0 && parseRowWeight(row.weightInput) > 0) {
                    // Extrapolates each estimated row across the unmeasured pieces. With 20 lbs,
                    // sampleCount 4, total 50, measuredPieces 6 and discardedSampleCount 2, the
                    // row adds 20 / 4 × 42 = 210. This row itself is counted in sampleCount, so
                    // the divisor is at least 1.
                    weight = Double.parseDouble(row.weightInput.getText().toString().trim()) / Double.valueOf(sampleCount) * (currentTotalPieces - measuredPieces - discardedSampleCount);
                }
                estimatedRawWeight += weight;
                if (row.lengthInput.getText().toString().trim().length() > 0 && Double.valueOf(row.lengthInput.getText().toString().trim()) > 0) {
                    length = Integer.parseInt(row.lengthInput.getText().toString().trim());
                }

                double adjWeight = conditionWeight(r.getConditionTypeId(), weight, length);
                estimatedAdjustedWeight += adjWeight;
            }
        }
        updateWeightFields();
    }

    /**
     * Returns the weight typed in the field, or 0 while the text is not yet a number.
     */
    private double parseRowWeight(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Recounts from the rows on every call. With 3 estimated rows, 2 discarded rows and pieces
     * rows holding 4 and 2, the result is sampleCount 3, discardedSampleCount 2 and measuredPieces
     * 6.
     */
    public void updateCounts() {
        this.measuredPieces = 0;
        this.sampleCount = 0;
        this.discardedSampleCount = 0;

        for (int i = 0; i < mainListTable.getChildCount(); i++) {
            SampleRow row = (SampleRow) mainListTable.getChildAt(i).getTag();
            CatchMeasurement r = row.sample;

            if (r.getMeasurementTypeId() == piecesTypeId) {
                if (row.piecesInput.getText().toString().trim().length() > 0) {
                    measuredPieces += Integer.parseInt(row.piecesInput.getText().toString().trim());
                }
            } else if (r.getMeasurementTypeId() == estimatedTypeId) {
                sampleCount++;
            } else if (r.getMeasurementTypeId() == discardedTypeId) {
                discardedSampleCount++;
                sampleCount++;
            }
        }

        // Don't want to include the discarded non-representative measurements with the rest of the other measurements
        sampleCount -= discardedSampleCount;

        // The measured field shows the estimated-row count, and the estimated field shows
        // measuredPieces.
        measuredSamplesInput.setText(String.valueOf(sampleCount));
        estimatedSamplesInput.setText(String.valueOf(measuredPieces));
        measuredNonRepresentativeInput.setText(String.valueOf(discardedSampleCount));

        // An empty field gives 0. Integer.valueOf needs whole-number text, which the number input
        // type provides.
        if (totalPiecesInput.getText().toString().trim().length() > 0) {
            totalPieces = Integer.valueOf(totalPiecesInput.getText().toString().trim());
        } else {
            totalPieces = 0;
        }

        // Continuing the example, a total of 20 shows 20 − 6 − 3 − 2 = 9; any negative result is
        // shown as 0.
        if (totalPieces - measuredPieces - sampleCount - discardedSampleCount < 0) {
            extrapolatedSamplesInput.setText("0");
        } else {
            extrapolatedSamplesInput.setText(String.valueOf(totalPieces - measuredPieces - sampleCount - discardedSampleCount));
        }
    }

    /**
     * Collections.sort is stable, so three passes with VesselComparator modes 1 to 3 leave the
     * list ordered by mode 3, with ties kept in mode 2 order and then mode 1 order.
     */
    public void sortSamples() {


        for (int i = 1; i < 4; i++) {
            Comparator<CatchMeasurement> comparator = new VesselComparator(this.getActivity(), i);
            Collections.sort(sampleList, comparator);
        }
    }

    public void renderSamples() {
        // The list is sorted in place before rows are added, so sampleList keeps the sorted order
        // afterwards.
        sortSamples();
        for (int i = 0; i < sampleList.size(); i++) {
            CatchMeasurement sample = sampleList.get(i);
            addSampleRow(sample);
        }
    }

    /**
     * Discarded mode offers a "select" placeholder plus the synced condition list. Otherwise the
     * only entry is "dead", which the condition listener never turns into an id.
     */
    public void setupConditionSpinner() {
        conditionAdapter = new DropdownAdapter<ListData.ListEntry>(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        if (discarded) {
            conditionAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select)));
            conditionOptions = TrawlerServer.getInstance().vesselSync.getList("options_halibut_sample_condition_types");
            conditionAdapter.addAll(conditionOptions);
        } else {
            conditionAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.dead)));
        }
    }

    /**
     * Copies the raw resource into memory one byte at a time, then decodes it with the platform
     * default charset and parses it. An IOException stops the copy early, and the parse works on
     * whatever bytes were read.
     */
    public void loadLengthWeightTable() {
        InputStream rawResource = getActivity().getResources().openRawResource(R.raw.halibut_length_weight_factors);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;

        try {
            i = rawResource.read();
            while (i != -1) {

                byteArrayOutputStream.write(i);
                i = rawResource.read();
            }
            rawResource.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        String custom_fonts = byteArrayOutputStream.toString();

        if (custom_fonts != null) {
            try {
                parseLengthWeightJson(custom_fonts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * The placeholder at position 0 maps to id -1 in the listener and fails
     * validateMeasurementSpinner in discarded mode.
     */
    public void setupMeasurementSpinner() {
        measurementAdapter = new DropdownAdapter<ListData.ListEntry>(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        measurementAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select)));
        measurementAdapter.addAll(TrawlerServer.getInstance().vesselSync.getList("options_halibut_sample_measurement_types"));
    }

    /**
     * Looks up the length as an exact Double key, so only lengths present in the table give a
     * weight; any other length gives "0".
     */
    public String lookupRoundWeight(double length) {
        if (lengthToWeightMap.get(length) != null) {
            return String.valueOf(lengthToWeightMap.get(length));
        }
        return "0";
    }

    /**
     * Views are looked up first. The adapters are built before any row, because addSampleRow
     * attaches them, and rows are added last.
     */
    public View bindViews(View rootView) {
        mainListTable = (TableLayout) rootView.findViewById(R.id.mainListTable);


        totalWeightLabel = (TextView) rootView.findViewById(R.id.totalWeightLabel);


        totalPiecesInput = (EditText) rootView.findViewById(R.id.totalPiecesEditText);
        totalSamplesInput = (EditText) rootView.findViewById(R.id.totalSamplesEditText);
        totalDeadWeightInput = (EditText) rootView.findViewById(R.id.totalDeadWeightEditText);
        totalLiveWeightInput = (EditText) rootView.findViewById(R.id.totalLiveWeightEditText);
        totalDiscardedWeightInput = (EditText) rootView.findViewById(R.id.totalDiscardedWeight);

        measuredSamplesInput = (EditText) rootView.findViewById(R.id.totalMeasuredSamples);
        estimatedSamplesInput = (EditText) rootView.findViewById(R.id.totalEstimatedSamples);
        extrapolatedSamplesInput = (EditText) rootView.findViewById(R.id.totalExtrapolatedSamples);
        measuredNonRepresentativeInput = (EditText) rootView.findViewById(R.id.totalMeasuredNonRepresentativeEditText);

        totalPiecesInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The initial total is set before the watcher is attached, so it does not trigger a
        // recalculation.
        if (this.totalPieces > 0) {
            totalPiecesInput.setText(String.valueOf(this.totalPieces));
        }


        totalPiecesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                recalculateTotals();
            }
        });

        if (this.discarded) {
            totalWeightLabel.setText("Total Discarded Weight");
        }

        // These two must run before any addSampleRow call, or the row spinners would get null
        // adapters.
        setupConditionSpinner();
        setupMeasurementSpinner();

        // Loaded samples become rows; with none, one blank row is added so there is always a place
        // to start typing.
        if (sampleList.size() > 0) {
            renderSamples();
        } else {
            addSampleRow(null);
        }

        // The total pieces field is disabled last, after setup, and recolored to match.
        if (!editMode) {
            totalPiecesInput.setEnabled(false);
            updateTextColor(totalPiecesInput);
        }

        return rootView;
    }

    /**
     * Expects an array of objects that each have numeric length_cm and round_weight_lbs. A
     * repeated length keeps the last weight. getDouble throws on a missing key, which stops
     * parsing after the entries already stored.
     */
    public void parseLengthWeightJson(String customfontlist) throws JSONException {

        JSONArray JA = new JSONArray(customfontlist);

        for (int j = 0; j < JA.length(); j++) {
            JSONObject jj = JA.getJSONObject(j);

            this.lengthToWeightMap.put(jj.getDouble("length_cm"), jj.getDouble("round_weight_lbs"));
        }
    }

    public void confirmExit() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // Button roles: the positive button "Cancel" only dismisses, the neutral one leaves
        // without saving, and the negative one saves and exits.
        alertBuilder.setMessage("Do you want to apply these entries to the catch details?").setCancelable(true).
                setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss(); // ignore, return to input screen
                    }
                }).
                setNeutralButton("Exit without saving", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction().remove(HalibutSamplesFragment.this).commit();
                        ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStack();
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Catch");
                    }
                }).
                setNegativeButton("Save and exit", new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SampleResult result = new SampleResult();
                        // validateAndCollectSamples rebuilds sampleList from the rows even when it
                        // fails, but the result is only built and sent when every check passes.
                        if (validateAndCollectSamples()) {
                            // A table with no rows returns here, so the dialog closes and the
                            // fragment stays open.
                            if (mainListTable.getChildCount() == 0) {
                                return;
                            }
                            result.setSamples(sampleList);

                            // Dead and live totals are sent only in discarded mode, taken from the
                            // rounded values of the last updateWeightFields run.
                            if (discarded) {
                                result.setTotalDeadWeight(deadWeight);
                                result.setTotalLiveWeight(discardedWeight - deadWeight);
                            }
                            // Continuing the counts example, 3 + 2 + 6 gives 11 total samples.
                            result.setTotalSamples(sampleCount+discardedSampleCount+measuredPieces);

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("halibut_samples", result.toJson());
                            // The weight sent back is the unrounded sum of raw weights, not the
                            // rounded figure shown on screen.
                            returnIntent.putExtra("weight", String.valueOf(estimatedRawWeight + nonRepresentativeRawWeight + piecesRawWeight));


                            returnIntent.putExtra("pieces", totalPiecesInput.getText().toString().trim());


                            // This parse relies on the earlier check that total pieces is
                            // non-empty and above 0.
                            totalPieces = Integer.valueOf(totalPiecesInput.getText().toString().trim());

                            // Starts from a default method uuid. It is replaced when total pieces
                            // equals the estimated-row count, or else when it equals
                            // measuredPieces, both taken from the last updateCounts run.
                            String samplingMethod = "fb5cc19b-452a-4354-aa12-afbb6cb3f3f4";
                            if (totalPieces == sampleCount) {
                                samplingMethod = "93bab20d-d944-419c-8bb8-387b74708cd4";
                            } else if (totalPieces == measuredPieces) {
                                samplingMethod = "06f863ff-58b6-4420-992b-c2e127f7033d";
                            }

                            returnIntent.putExtra("SamplingMethodUUID", samplingMethod);

                            returnIntent.putExtra("rowNum", String.valueOf(rowNum));


                            // The fragment is removed only after a listener receives the Intent.
                            // The child fragment manager is the fallback when the fragment is no
                            // longer attached to an activity.
                            if (resultListener != null) {
                                resultListener.onSamplesSaved(returnIntent);

                                FragmentManager fm;
                                if (getActivity() != null) {
                                    fm = getActivity().getSupportFragmentManager();
                                } else {
                                    fm = getChildFragmentManager();
                                }
                                if (fm != null) {
                                    fm.beginTransaction().remove(HalibutSamplesFragment.this).commit();
                                }
                            }
                        }
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public void confirmDeleteRow(final SampleRow row) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage("Are you sure want to delete row? This action cannot be undone.").
                setTitle("Delete row").setCancelable(true).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).
                setPositiveButton("Remove", new DialogInterface.OnClickListener()  {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Totals are recalculated right after removal so the deleted row drops out
                        // of every count and sum.
                        removeRow(row);
                        recalculateTotals();
                    }
                });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public void removeRow(SampleRow row) {
        // Removes row.rowLayout from the table, then invalidates the table so it redraws.
        mainListTable.removeView(row.rowLayout);
        mainListTable.invalidate();
    }

    /**
     * Turns the raw and adjusted sums into displayed totals. Raw 100.4 and adjusted 30.6 give
     * discardedWeight 100, deadWeight 31, remainingWeight 69.8 and liveWeight 69.
     */
    public void updateWeightFields() {
        int sampleRows = mainListTable.getChildCount();
        // The samples total counts every row in the table, whatever its measurement type.
        totalSamplesInput.setText(String.valueOf(sampleRows));
        this.discardedWeight = 0;

        this.discardedWeight = estimatedRawWeight + nonRepresentativeRawWeight + piecesRawWeight;
        this.totalWeight = discardedWeight;
        this.discardedWeight = Math.round(discardedWeight);
        if (discardedWeight > 0) {
            totalDiscardedWeightInput.setText(weightFormat.format(discardedWeight));
        } else {
            totalDiscardedWeightInput.setText(weightFormat.format(0));
        }

        if (discarded) {
            this.deadWeight = 0;
            this.deadWeight = estimatedAdjustedWeight + nonRepresentativeAdjustedWeight + piecesAdjustedWeight;

            this.conditionAdjustedWeight = deadWeight;
            this.deadWeight = Math.round(deadWeight);

            this.remainingWeight = totalWeight - conditionAdjustedWeight;

            this.liveWeight = discardedWeight - deadWeight;


            // Keeps dead plus live equal to the rounded total. In the example, 70 + 31 = 101
            // exceeds 100, so dead becomes 30 and live 70. With raw 100.6 and adjusted 30.4, 70 +
            // 30 = 100 is below 101, so live becomes 71.
            if (Math.round(remainingWeight) + Math.round(conditionAdjustedWeight) > discardedWeight) {
                this.deadWeight -= 1;
                this.liveWeight = discardedWeight - deadWeight;
            } else if (Math.round(remainingWeight) + Math.round(conditionAdjustedWeight) < discardedWeight) {
                this.liveWeight = Math.round(remainingWeight) + 1;
            }
            totalDeadWeightInput.setText(weightFormat.format(deadWeight));
            totalLiveWeightInput.setText(weightFormat.format(liveWeight));
        }

    }

    /**
     * Enabled fields get black text and disabled fields gray, so call this after any setEnabled
     * change.
     */
    public void updateTextColor(EditText field) {
        if (field.isEnabled()) {
            field.setTextColor(Color.BLACK);

        } else {
            field.setTextColor(Color.GRAY);

        }
    }

    /**
     * Pieces rows skip the check and always pass. Other rows fail on empty, non-positive or
     * unparseable text; unparseable text returns false without setting an error.
     */
    public boolean validateLength(EditText field, boolean isPieces) {
        try {
            if (!isPieces) {
                if (field.getText().toString().trim().length() == 0 ||
                        field.getText().toString().trim().replace(".0", "0").length() == 0 ||
                        Double.valueOf(field.getText().toString().trim()) <= 0) {
                    field.setError("Must not be empty or 0");
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        field.setError(null);
        return true;
    }

    /**
     * A selection is required only in discarded mode; otherwise any earlier error is cleared and
     * the spinner passes.
     */
    public boolean validateMeasurementSpinner(Spinner spinner) {
        if (discarded) {
            if (spinner.getSelectedItemPosition() == 0) {
                measurementAdapter.showError(spinner.getSelectedView(), "Must select");
                return false;
            }
        }
        measurementAdapter.showError(spinner.getSelectedView(), null);
        return true;
    }

    public boolean validateConditionSpinner(Spinner spinner) {
        if (discarded) {
            if (spinner.getSelectedItemPosition() == 0) {
                conditionAdapter.showError(spinner.getSelectedView(), "Must select");
                return false;
            }
        }
        conditionAdapter.showError(spinner.getSelectedView(), null);
        return true;
    }

    /**
     * Accepts only values above 0 and at most 999.9. Unparseable text returns false without
     * setting an error.
     */
    public boolean validateWeight(EditText field) {
        try {
            if (field.getText().toString().trim().length() == 0 ||
                    field.getText().toString().trim().replace(".0", "0").length() == 0 ||
                    Double.valueOf(field.getText().toString().trim()) <= 0) {
                field.setError("Must not be empty or 0");
                return false;
            }
            if (Double.valueOf(field.getText().toString().trim()) > 999.9) {
                field.setError("Must not be greater then 999.9");
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        field.setError(null);
        return true;
    }

    private boolean validateAndCollectSamples() {
        // tempList is the same object as sampleList, so this empties sampleList before the rows
        // are collected into it again.
        List<CatchMeasurement> tempList = sampleList;
        sampleList.removeAll(tempList);

        boolean validSet = true;

        // The total must be positive and at least the sampled count measuredPieces + sampleCount +
        // discardedSampleCount from the last updateCounts run; for the running example, at least
        // 11.
        if(totalPiecesInput.getText().toString().trim().length() == 0 || Double.valueOf(totalPiecesInput.getText().toString().trim()) <= 0){
            totalPiecesInput.setError("Must not be empty or 0");
            totalPiecesInput.requestFocus();
            validSet = false;
        }else {
            if(Integer.valueOf(totalPiecesInput.getText().toString().trim()) < (measuredPieces + sampleCount + discardedSampleCount)){
                totalPiecesInput.setError("Total sampled pieces can't be greater than total pieces");
                totalPiecesInput.requestFocus();
                validSet = false;
            }
        }

        // Every row is checked so each bad field shows its own error, and every row is collected
        // even if invalid. An exception skips only that row.
        for (int i = 0; i < mainListTable.getChildCount(); i++) {
            try {
                CatchMeasurement value = new CatchMeasurement();

                SampleRow row = (SampleRow) mainListTable.getChildAt(i).getTag();

                boolean is_pieces = row.sample.getMeasurementTypeId() == piecesTypeId;

                int conditionId = -1;
                int measurementId = -1;

                if (!validateLength(row.lengthInput, is_pieces)) {
                    validSet = false;
                }
                if (!validateWeight(row.weightInput)) {
                    validSet = false;
                }

                if (!validateConditionSpinner(row.conditionSpinner)){
                    validSet = false;
                }else {
                    conditionId = row.sample.getConditionTypeId();
                }

                if (!validateMeasurementSpinner(row.measurementSpinner)){
                    validSet = false;
                }else {
                    measurementId = row.sample.getMeasurementTypeId();
                }

                // Length, weight and pieces are stored only when positive, so pieces rows saved
                // without a length leave it unset.
                if (row.lengthInput.getText().toString().trim().length() > 0) {
                    if (Integer.valueOf(row.lengthInput.getText().toString().trim()) > 0) {
                        value.setLength(Integer.valueOf(row.lengthInput.getText().toString().trim()));
                    }
                }

                if (row.weightInput.getText().toString().trim().length() > 0) {
                    if (Double.valueOf(row.weightInput.getText().toString().trim()) > 0) {
                        value.setWeight(Double.valueOf(row.weightInput.getText().toString().trim()));
                    }
                }

                if (row.piecesInput.getText().toString().trim().length() > 0) {
                    if (Integer.valueOf(row.piecesInput.getText().toString().trim()) > 0) {
                        value.setPieces(Integer.valueOf(row.piecesInput.getText().toString().trim()));
                    }
                }

                value.setConditionType(conditionId);
                value.setMeasurementType(measurementId);

                sampleList.add(value);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return validSet;

    }

    /**
     * Serialized by Gson under these names. The "halibut_samples" key matches what onCreate reads
     * back from its arguments.
     */
    public class SampleResult {
        @SerializedName("halibut_samples")
        List<CatchMeasurement> samples;

        @SerializedName("total_dead_weight")
        double totalDeadWeight;

        @SerializedName("total_live_weight")
        double totalLiveWeight;

        @SerializedName("total_samples")
        Integer totalSamples;


        public void setSamples(List<CatchMeasurement> samples) {
            this.samples = samples;
        }

        public void setTotalDeadWeight(double totalDeadWeight) {
            this.totalDeadWeight = totalDeadWeight;
        }

        public void setTotalLiveWeight(double totalLiveWeight) {
            this.totalLiveWeight = totalLiveWeight;
        }

        public void setTotalSamples(Integer totalSamples) {
            this.totalSamples = totalSamples;
        }

        public String toJson() {
            Gson gson = new GsonBuilder().create();
            return gson.toJson(this);
        }
    }

    /**
     * Receives the result Intent, which holds the samples JSON, the weight, pieces, sampling
     * method uuid and rowNum.
     */
    public interface OnSamplesSavedListener {
        void onSamplesSaved(Intent intent);
    }

    /**
     * Created with the fragment, so bindViews always has a list, whether it is this empty one or
     * the one parsed in onCreate.
     */
    private List<CatchMeasurement> sampleList = new ArrayList<>();
}

/*
 * Shows and edits a list of length-frequency measurements in a RecyclerView and mirrors every
 * change into formJsonArray and formJson, which saveForm persists. onCreate restores the
 * arguments, turns formJsonArray into the measurements list with Gson and builds the static
 * sex-type dropdown. onCreateView then sorts that list, attaches the adapter and adds a blank row
 * to an empty enabled form. Each new measurement gets a fresh UUID and is written with save before
 * it reaches the list. onPause writes the active row's text back to its measurement and saves it,
 * then sets formSaved so that later saves are ignored until onResume clears the flag.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.LengthFrequencyMeasurementAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.model.LengthFrequencyBiologySampleMeasurement;
import com.lanleria.trawler.sorting.LengthFrequencyComparator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LengthFrequencyMeasurementsFragment extends BaseFormFragment implements LengthFrequencyMeasurementAdapter.MeasurementListener {


    /**
     * This list is handed to the adapter in bindViews. onCreate replaces it with the deserialized
     * list, so the adapter must be built after onCreate, which onCreateView ensures.
     */
    private ArrayList<LengthFrequencyBiologySampleMeasurement> measurements = new ArrayList<>();
    private RecyclerView measurementRecyclerView;
    TextView lengthHeaderTextView;
    /**
     * The row whose field text onPause writes back before saving. It is static and is reset to
     * null on every onResume.
     */
    public static LengthFrequencyMeasurementAdapter.MeasurementViewHolder activeForm;
    private LengthFrequencyMeasurementAdapter measurementAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Rebuilt by every loadSexTypes call. onDestroy nulls it only when this instance is still the
     * registered listener.
     */
    public static DropdownAdapter<ListData.ListEntry> sexTypeAdapter;
    /**
     * The raw option list, without any prompt entry the adapter may prepend. Spinner positions can
     * therefore be offset by one, which is why ids are looked up by name.
     */
    public static ArrayList<ListData.ListEntry> sexTypeOptions;
    /**
     * While true, save returns at once.
     */
    boolean formSaved;

    /**
     * Builds the add-series dialog. The Add button gets a null listener here because
     * DialogShowListener attaches validation after show, and the dialog closes only when a series
     * was added.
     */
    private void showAddSeriesDialog() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.length_frequency_biology_sample_measurement_dialog, null, false);

        Spinner sexTypeSpinner = dialogLayout.findViewById(R.id.sexTypeSpinner);
        EditText minLengthEditText = dialogLayout.findViewById(R.id.minLengthEditText);
        EditText maxLengthEditText = dialogLayout.findViewById(R.id.maxLengthEditText);

        // Asks for a number keyboard and caps each field at three characters, so
        // validateAndAddSeries parses at most three digits.
        minLengthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        minLengthEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(3)});

        maxLengthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxLengthEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(3)});



        sexTypeSpinner.setAdapter(sexTypeAdapter);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setTitle("Add Length Series")
                .setPositiveButton("Add", null)
                .setNegativeButton(android.R.string.cancel, null).create();

        dialog.setOnShowListener(new DialogShowListener(this, minLengthEditText, maxLengthEditText, sexTypeSpinner));
        dialog.show();


    }

    /**
     * Life Cycle Methods Start Here
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registers this fragment as the adapter's static listener. onDestroy undoes this only if
        // no newer instance has replaced it.
        LengthFrequencyMeasurementAdapter.listener = this;
        setHasOptionsMenu(true);
        restoreState(getArguments());

        // When there is no stored array, measurements stays the empty list from its initializer.
        if (formJsonArray != null) {
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
            // The anonymous TypeToken subclass keeps the generic Collection type at runtime. Gson
            // builds an ArrayList for a Collection target, so the assignment to the ArrayList
            // field holds.
            Type collectionType = new com.google.gson.reflect.TypeToken<Collection<LengthFrequencyBiologySampleMeasurement>>() {
            }.getType();
            measurements = gson.fromJson(formJsonArray.toString(), collectionType);

        }

        loadSexTypes();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        super.onCreateOptionsMenu(menu, inflater);
        // Read-only forms get no add or add-series actions. The settings item is removed in both
        // cases.
        if (enabled) {
            getActivity().getMenuInflater().inflate(R.menu.add_length_series_length_frequency_biology_sample_form, menu);
            getActivity().getMenuInflater().inflate(R.menu.add_button, menu);
        }
        menu.removeItem(R.id.action_settings);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_length_frequency_biology_sample_form, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Length Frequency Biology Sample Measurements");
        View v = bindViews(view);
        return v;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard stops an older instance's destruction from clearing a newer instance's
        // registration and dropdown.
        if (LengthFrequencyMeasurementAdapter.listener == this) {
            LengthFrequencyMeasurementAdapter.listener = null;
            sexTypeAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_button:
                // A null argument makes addMeasurement create a blank measurement at the top of
                // the list.
                addMeasurement(null);
                return true;
            case R.id.action_add_series_button:
                showAddSeriesDialog();
                // Opens the dialog but still returns the superclass result, unlike the add button,
                // which consumes the event.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (enabled) {
            if (activeForm != null) {
                // we need to parse the data in activeForm so we don't lose it
                if(activeForm.getLengthField().getText().toString().trim().length() > 0 && Integer.valueOf(activeForm.getLengthField().getText().toString().trim()) > 0) {
                    activeForm.getMeasurement().setLength(Integer.valueOf(activeForm.getLengthField().getText().toString().trim()));
                }
                else
                {
                    activeForm.getMeasurement().setLength(null);
                }
                if(activeForm.getFrequencyField().getText().toString().trim().length() > 0 && Integer.valueOf(activeForm.getFrequencyField().getText().toString().trim()) > 0){
                    activeForm.getMeasurement().setFrequency(Integer.valueOf(activeForm.getFrequencyField().getText().toString().trim()));
                }
                else
                {
                    activeForm.getMeasurement().setFrequency(null);
                }
                // Position 0 is the first spinner entry, the select prompt when loadSexTypes
                // prepends one. It is stored as -1 to mean no selection.
                if(activeForm.getSexSpinner().getSelectedItemPosition() == 0){
                    activeForm.getMeasurement().setSexType(-1);
                }

                // This save runs before formSaved is set, so it is not skipped.
                save(activeForm.measurement.getUuid(),activeForm.measurement.toJson(),false);
                formSaved = true;
            }

        }
        // Incomplete entries are pruned only when the in-memory list has more than one
        // measurement, so a lone blank row survives.
        if (enabled && measurements.size() > 1) {
            removeIncompleteMeasurements();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the pause-time state so that saves and a new active row work again.
        activeForm = null;
        formSaved = false;
    }

    /**
     * Basic CRUD operations on a list of Measurement objects
     */

    /**
     * Save the measurement given a UUID and json string
     * and add it to the JSONArray of measurements.
     * Nothing is saved once the form has been saved or when showMsg is set.
     *
     * @param uuid       - the uuid of the measurement
     * @param json       - the measurement data, in json form
     */
    @Override
    public void save(String uuid, String json, boolean showMsg) {
        // Once formSaved is set, every later save is ignored until onResume clears the flag.
        if(formSaved || showMsg){
            return;
        }

        // A linear scan for the first entry with this uuid. Entries that fail to read are skipped.
        boolean existsInJson = false;
        int position = -1;

        // check to see if it's already in formJsonArray
        for (int i = 0; i < formJsonArray.length(); i++) {
            try {
                if (uuid.equals(formJsonArray.getJSONObject(i).getString("uuid"))) {
                    existsInJson = true;
                    position = i;
                    break;

                }
            } catch (JSONException e) {
            }
        }

        if (existsInJson) {

            // An existing entry is removed and its new JSON appended, so each update moves that
            // entry to the end of the array.
            formJsonArray.remove(position);


            try {
                JSONObject removeIncompleteMeasurementBool = new JSONObject(json);

                formJsonArray.put(removeIncompleteMeasurementBool);
                formJson.put("measurements", formJsonArray);
            } catch (JSONException e) {
                return;
            }
            saveForm();

        } else {

            // New entries are appended, written and flagged to MainActivity. The update branch
            // above does not set that flag.
            JSONObject measurementJson = null;
            try {

                measurementJson = new JSONObject(json);
                formJsonArray.put(measurementJson);

                formJson.put("measurements", formJsonArray);
                saveForm();
                ((MainActivity) getActivity()).childActivityReturned = true;

            } catch (JSONException e) {
                return;

            }

        }
    }

    /**
     * Delete a Measurement given a UUID
     *
     * @param uuid - the uuid of the measurement to delete
     */
    @Override
    public void delete(String uuid) {
        boolean foundMeasurement = false;

        // Removes only the first entry with a matching uuid and leaves the measurements list and
        // adapter untouched.
        for (int i = 0; i < formJsonArray.length(); i++) {
            try {
                if (uuid.equals(formJsonArray.getJSONObject(i).getString("uuid"))) {
                    formJsonArray.remove(i);
                    formJson.put("measurements", formJsonArray);
                    foundMeasurement = true;
                    break;
                }
            } catch (JSONException e) {
            }
        }

        // When nothing matched, the form is neither written nor flagged.
        if (foundMeasurement) {

            saveForm();
            ((MainActivity) getActivity()).childActivityReturned = true;
        }
    }

    /**********************************/
    /**
     * Actual RecyclerView modifications
     */
    public void addMeasurement(LengthFrequencyBiologySampleMeasurement measurement) {
        if (measurement == null) {
            measurement = new LengthFrequencyBiologySampleMeasurement();
        }
        // A new UUID is always assigned, even over an existing one, so the save below always takes
        // the append branch.
        measurement.setUuid(UUID.randomUUID().toString());
        save(measurement.getUuid(), measurement.toJson(), false);
        // The JSON array appends at the end while the adapter inserts at the top, so the two
        // orders differ.
        measurementAdapter.addMeasurement(0, measurement);
        if (measurementRecyclerView.getChildCount() > 0) {
            measurementRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Same as addMeasurement but without notifying the adapter; the caller must refresh it.
     * Because each item goes to index 0, adding lengths 10, 11 and 12 in turn leaves 12, 11, 10 at
     * the top.
     */
    public void addMeasurementToList(LengthFrequencyBiologySampleMeasurement measurement) {
        if (measurement == null) {
            measurement = new LengthFrequencyBiologySampleMeasurement();
        }
        measurement.setUuid(UUID.randomUUID().toString());
        save(measurement.getUuid(), measurement.toJson(), false);
        measurements.add(0, measurement);
    }

    public void sortMeasurements() {


        // Collections.sort is stable, so the last pass, mode 3, becomes the primary key. Earlier
        // passes only break ties, giving an order by mode 3, then 2, then 1.
        for (int i = 1; i < 4; i++) {
            LengthFrequencyComparator comparator = new LengthFrequencyComparator(getActivity(), i);
            Collections.sort(measurements, comparator);

        }


    }


    public void loadSexTypes() {
        // A fresh adapter replaces the static one on each call.
        sexTypeAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);


        boolean containsSelect = false;
        sexTypeOptions = TrawlerServer.getInstance().vesselSync.getList("options_species_sex_types");

        // If no option is named exactly "Select...", the localized select prompt is prepended to
        // the adapter only. That prompt then sits at position 0, which onPause and
        // validateAndAddSeries treat as no choice.
        for (ListData.ListEntry entry:sexTypeOptions ) {
            if(entry.name.equals("Select...")){
                containsSelect = true;
            }
        }
        if(!containsSelect)
        {
            sexTypeAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select)));
        }
        sexTypeAdapter.addAll(sexTypeOptions);
    }

    public View bindViews(View v) {
        measurementRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        lengthHeaderTextView = (TextView)v.findViewById(R.id.lengthHeaderTextView);
        // When the header gains focus, the soft keyboard is hidden.
        lengthHeaderTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        this.layoutManager = new LinearLayoutManager(getActivity());
        measurementRecyclerView.setLayoutManager(layoutManager);

        // Sorting runs before the adapter is built, so the adapter sees the sorted order.
        this.sortMeasurements();

        this.measurementAdapter = new LengthFrequencyMeasurementAdapter(measurements, this.getActivity(), enabled);
        measurementRecyclerView.setAdapter(measurementAdapter);


        // An enabled empty form starts with one blank row, which is saved at once.
        if (measurements.size() == 0) {
            if(enabled) {
                addMeasurement(null);
            }
        }

        return v;
    }


    /**
     * Removes measurements that have no frequency, no length and no sex type.
     */
    public void removeIncompleteMeasurements(){
        if(formJsonArray == null){
            formJsonArray = new JSONArray();
        }
        JSONObject object;
        boolean isChanged = false;
        for(int i = 0; i < formJsonArray.length(); i ++){
            try{
                object = formJsonArray.getJSONObject(i);

                // A field counts as missing when its key is absent or its value is 0. For
                // sex_type, the field is missing unless it has a mainId of at least 0. A value
                // that cannot be read as a number throws and leaves that entry in place. For
                // example, {"length":0,"frequency":0,"sex_type":{"mainId":-1}} is removed, while
                // {"length":12} is kept.
                boolean missingFrequency =  !(object.has("frequency") && object.get("frequency") != null && object.getInt("frequency") != 0);
                boolean missingLength = !(object.has("length") && object.get("length") != null && object.getInt("length") != 0);
                boolean missingSexType = !(object.has("sex_type") && object.get("sex_type") != null && (object.getJSONObject("sex_type").has("mainId") && object.getJSONObject("sex_type").getInt("mainId") >= 0));

                if(missingFrequency && missingLength && missingSexType){
                    // Removal shifts later entries left, and the reset below makes the loop's i++
                    // restart at 0, so no shifted entry is skipped.
                    formJsonArray.remove(i);
                    // restart the scan from the first entry
                    i = -1;
                    isChanged = true;
                }




            }
            catch (JSONException e){
                continue;
            }



        }
        // formJson always gets the array back, but the form is written only when an entry was
        // removed. The measurements list and adapter are not changed here.
        try {
            formJson.put("measurements",formJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(isChanged){
            saveForm();
        }




    }


    @Override
    public String getJsonObjectKey() {
        return "measurementsFormJSONObject";
    }

    @Override
    public String getFilePathBaseKey() {
        return "measurementsFormFilePath";
    }

    @Override
    public String getJsonArrayKey() {
        return "measurementsJSONArray";
    }


    /**
     * Checks all three inputs before returning, so every invalid field shows its error at once. It
     * returns true only when a series was added, which lets the click handler close the dialog.
     */
    public boolean validateAndAddSeries(EditText minLengthEditText, EditText maxLengthEditText, Spinner sexTypeItem){
        String minLengthString = minLengthEditText.getText().toString().trim();
        String maxLengthString = maxLengthEditText.getText().toString().trim();
        int minLength = -1;
        int maxLength = -1;
        // Blank or zero input leaves the value at -1, which the combined check below treats as
        // invalid.
        if(!(minLengthString.length() == 0 || Integer.valueOf(minLengthString) == 0)){
            minLength = Integer.valueOf(minLengthString);
            minLengthEditText.setError(null);

        }else {
            minLengthEditText.setError("Min length must not be empty or 0");

        }

        if(!(maxLengthString.length() == 0 || Integer.valueOf(maxLengthString) == 0)) {
            maxLength = Integer.valueOf(maxLengthString);
            maxLengthEditText.setError(null);
        }
        else{
            maxLengthEditText.setError("Max length must not be empty or 0");

        }

        if(sexTypeItem.getSelectedItemPosition() == 0)
        {
            LengthFrequencyMeasurementsFragment.sexTypeAdapter.showError(sexTypeItem.getSelectedView(),"Must select");

        }


        // Range checks run only when both lengths and a sex type are valid.
        if( minLength != -1 && maxLength != -1 && sexTypeItem.getSelectedItemPosition() != 0) {

            if(maxLength == minLength){
                minLengthEditText.setError("Min length and max length can't be same");
                maxLengthEditText.setError("Min length and max length can't be same");
                return false;
            }
            // Min above max is rejected, with the error shown only on the max field.
            if (maxLength >= minLength) {
                minLengthEditText.setError(null);
                maxLengthEditText.setError(null);
            }
            else{
                minLengthEditText.setError(null);
                maxLengthEditText.setError(null);
                maxLengthEditText.setError("Max length must be more then min length");
                return false;

            }
            // The inclusive range holds at most 500 lengths. For example, 10 to 509 differs by 499
            // and adds 500 rows, while 10 to 510 is rejected.
            if(maxLength - minLength >= 500){
                maxLengthEditText.setError("Max length and min length difference must be less then 500");
                return false;
            }
            // The id is found by trimmed name in sexTypeOptions rather than by spinner position,
            // because the prepended prompt can offset positions.
            int sexTypeId = Helpers.findIdByTrimmedName(sexTypeItem.getSelectedItem().toString().trim(), sexTypeOptions);
            // Each length from min to max inclusive becomes its own measurement, saved to the form
            // one by one.
            for(int i = minLength; i <= maxLength; i++){
                LengthFrequencyBiologySampleMeasurement measurement = new LengthFrequencyBiologySampleMeasurement();
                measurement.setLength(i);
                measurement.setSexType(sexTypeId);
                addMeasurementToList(measurement);
            }
            // A single refresh after the loop, because addMeasurementToList does not notify the
            // adapter.
            measurementAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

}

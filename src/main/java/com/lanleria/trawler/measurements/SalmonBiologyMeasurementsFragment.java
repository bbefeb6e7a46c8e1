/*
 * Edits a list of salmon biology sample measurements in a RecyclerView form and keeps them in step
 * with formJson and formJsonArray, which restoreState fills from the fragment arguments. onCreate
 * decodes formJsonArray into measurements with Gson and fills the static sex and marking dropdown
 * adapters. This fragment registers itself as the static SalmonMeasurementAdapter.listener, and
 * its onMeasurementUpdated and onMeasurementDeleted callbacks edit formJsonArray entries by uuid
 * and call saveForm. onPause copies the row held in salmonFormHolder back into its measurement and
 * closes the update gate. It then calls saveMeasurements, which drops blank records and rebuilds
 * formJsonArray from the list, and onResume reopens the gate.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.SalmonMeasurementAdapter;
import com.lanleria.trawler.adapters.SalmonMeasurementAdapter.SalmonViewHolder;
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.model.SalmonBiologySampleMeasurement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalmonBiologyMeasurementsFragment extends BaseFormFragment implements SalmonMeasurementAdapter.SalmonChangeListener {

    private RecyclerView.LayoutManager layoutManager;
    private SalmonMeasurementAdapter measurementAdapter;
    /**
     * Static fields, so each onCreate replaces whatever adapters and option lists an earlier
     * instance installed.
     */
    public static DropdownAdapter<ListEntry> sexSpinnerAdapter;
    public static DropdownAdapter<ListEntry> markingSpinnerAdapter;

    public static ArrayList<ListEntry> speciesSexTypes;
    public static ArrayList<ListEntry> markingTypes;

    private RecyclerView recyclerView;

    /**
     * Backing list shared with the adapter built in setupViews; onCreate replaces it with the
     * decoded list when saved state exists, and saveMeasurements prunes it.
     */
    private ArrayList<SalmonBiologySampleMeasurement> measurements = new ArrayList<>();

    /**
     * Row whose edit fields onPause reads back into its measurement; this class only clears it, in
     * onResume.
     */
    public static SalmonViewHolder salmonFormHolder;
    /**
     * True from the end of onPause until onResume; while set, onMeasurementUpdated drops every
     * callback.
     */
    boolean formChanged;
    TextView lengthHeaderTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy clears this registration only if no later instance has replaced it.
        SalmonMeasurementAdapter.listener = this;
        setHasOptionsMenu(true);

        restoreState(getArguments());

        // Without a saved array the empty list from the field initializer is kept.
        if (formJsonArray != null) {
            Gson gson = new GsonBuilder().create();
            // The anonymous TypeToken keeps the generic element type, so Gson builds
            // SalmonBiologySampleMeasurement objects for the list elements.
            Type measurementEntryType = new TypeToken<Collection<SalmonBiologySampleMeasurement>>() {}.getType();
            measurements = gson.fromJson(formJsonArray.toString(),measurementEntryType);
        }

        loadSpeciesSexTypes();
        loadMarkingTypes();

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The add action is shown only for an editable form; the settings item is removed in both
        // cases.
        if (enabled) {
            getActivity().getMenuInflater().inflate(R.menu.add_button, menu);
        }
        menu.removeItem(R.id.action_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_salmon_biology_sample_measurements_form, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Salmon Biology Sample Measurements");

        return setupViews(v);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (SalmonMeasurementAdapter.listener == this) {
            SalmonMeasurementAdapter.listener = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The add action inserts a new blank measurement at the top.
        if (item.getItemId() == R.id.action_add_button) {
            addMeasurement(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (enabled && salmonFormHolder != null) {
            // Length and weight are kept only when the trimmed text parses to a positive number;
            // for example " 12 " stores 12, while "0" or empty text stores null.
            if (salmonFormHolder.getLengthEdit().getText().toString().trim().length() > 0 && Integer.valueOf(salmonFormHolder.getLengthEdit().getText().toString().trim()) > 0) {
                salmonFormHolder.getMeasurement().setLength(Integer.valueOf(salmonFormHolder.getLengthEdit().getText().toString().trim()));
            } else {
                salmonFormHolder.getMeasurement().setLength(null);
            }

            if (salmonFormHolder.getWeightEdit().getText().toString().trim().length() > 0 && Double.valueOf(salmonFormHolder.getWeightEdit().getText().toString().trim()) > 0) {
                salmonFormHolder.getMeasurement().setWeight(Double.valueOf(salmonFormHolder.getWeightEdit().getText().toString().trim()));
            } else {
                salmonFormHolder.getMeasurement().setWeight(null);
            }

            // Spinner position 0 is the placeholder, so it maps to -1, which saveMeasurements
            // treats as blank; other positions leave the measurement's type as it was.
            if (salmonFormHolder.getSexSpinner().getSelectedItemPosition() == 0) {
                salmonFormHolder.getMeasurement().setSexType(-1);
            }
            if (salmonFormHolder.getMarkingsSpinner().getSelectedItemPosition() == 0) {
                salmonFormHolder.getMeasurement().setMarkingType(-1);
            }

            if (salmonFormHolder.getTagEdit().getText().toString().trim().length() > 0) {
                salmonFormHolder.getMeasurement().setTagReferenceNumber(salmonFormHolder.getTagEdit().getText().toString().trim());
            } else {
                salmonFormHolder.getMeasurement().setTagReferenceNumber(null);
            }

            if (salmonFormHolder.getCommentsEdit().getText().toString().trim().length() > 0) {
                salmonFormHolder.getMeasurement().setComments(salmonFormHolder.getCommentsEdit().getText().toString().trim());
            } else {
                salmonFormHolder.getMeasurement().setComments(null);
            }

            // This must run before formChanged is set. Once formChanged is true,
            // onMeasurementUpdated ignores every call until onResume clears it.
            onMeasurementUpdated(salmonFormHolder.measurement.getUuid(),salmonFormHolder.measurement.toJson(),false);

            formChanged = true;
        }

        // With an empty list, saving is skipped and formJson stays as it was.
        if (enabled && measurements.size() > 0) {
            saveMeasurements();
        }

        // Paired with the landscape request in onResume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        salmonFormHolder = null;
        formChanged = false;

        // Requests landscape while the form is in front.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void addMeasurement(SalmonBiologySampleMeasurement measurement) {

        if (measurement == null) {
            measurement = new SalmonBiologySampleMeasurement();
        }
        // Every added measurement gets a fresh UUID, replacing any uuid it carried, so the
        // uuid-based callbacks can find it.
        measurement.setUuid(UUID.randomUUID().toString());
        // New rows go to position 0; the scroll runs only once rows are laid out.
        measurementAdapter.addMeasurement(0, measurement);
        if (recyclerView.getChildCount() > 0) recyclerView.smoothScrollToPosition(0);
    }

    public void loadMarkingTypes() {
        markingSpinnerAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);

        if (markingSpinnerAdapter.getCount() == 0) {
            markingSpinnerAdapter.add(new ListEntry(getActivity().getString(R.string.select)));
        }

        // Server-synced option list; its entries follow the placeholder, so list index i shows at
        // spinner position i + 1.
        markingTypes = TrawlerServer.getInstance().vesselSync.getList("options_salmon_marking_types");

        markingSpinnerAdapter.addAll(markingTypes);

    }

    public void loadSpeciesSexTypes() {
        sexSpinnerAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);

        boolean selectFound = false;

        speciesSexTypes = TrawlerServer.getInstance().vesselSync.getList("options_species_sex_types");

        // the list may already carry its own placeholder entry
        for (ListEntry entry : speciesSexTypes) {
            // The list's entries are compared to the literal "Select..." text, not to the
            // R.string.select resource used for the added placeholder.
            if (entry.name.equals("Select...")) {
                selectFound = true;
            }
        }

        if (!selectFound) {
            sexSpinnerAdapter.add(new ListEntry(getActivity().getString(R.string.select)));
        }

        sexSpinnerAdapter.addAll(speciesSexTypes);

    }

    public View setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        lengthHeaderTextView = (TextView) view.findViewById(R.id.lengthHeaderTextView);
        // Focusing the header hides the soft keyboard left open by a row's edit field.
        lengthHeaderTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the same measurements list and the enabled flag.
        measurementAdapter = new SalmonMeasurementAdapter(measurements, getActivity(), enabled);
        recyclerView.setAdapter(measurementAdapter);

        // An editable form with no measurements starts with one blank row.
        if (measurements.size() == 0 && enabled) {
            addMeasurement(null);
        }

        return view;
    }

    public void saveMeasurements() {

            boolean changed = false;

            ListIterator<SalmonBiologySampleMeasurement> measurementsItr = measurements.listIterator();

            // drop measurements in which every field is blank
            while (measurementsItr.hasNext()) {
                SalmonBiologySampleMeasurement measurement = measurementsItr.next();

                // Null entries are skipped, so they are never removed here.
                if (measurement == null) {
                    continue;
                }

                boolean lengthBlank;
                boolean weightBlank;
                boolean sexTypeBlank;
                boolean markingTypeBlank;
                boolean tagRefBlank;
                boolean commentsBlank;

                // Zero counts as blank, matching onPause, which never stores a non-positive number.
                lengthBlank = measurement.getLength() == null || measurement.getLength() == 0;
                weightBlank = measurement.getWeight() == null || measurement.getWeight() == 0.0;

                // Type ids below zero, such as the -1 onPause stores for the placeholder, count as
                // blank.
                sexTypeBlank = measurement.getSexTypeId() < 0;

                markingTypeBlank = measurement.getMarkingTypeId() < 0;

                tagRefBlank = measurement.getTagReferenceNumber() == null;

                commentsBlank = measurement.getComments() == null;

                // For example, a record with length 0, weight null, sex -1, marking -1, and no tag
                // or comments is removed, while setting any one field keeps it.
                if (lengthBlank && weightBlank && sexTypeBlank && markingTypeBlank && tagRefBlank && commentsBlank) {
                    measurementsItr.remove();
                    changed = true;
                }
            }


        // The array is then rebuilt from the whole pruned list, so its order follows the list
        // rather than the re-append order from onMeasurementUpdated. If the conversion throws, the
        // earlier array, or the empty one just made, is kept.
        if (formJsonArray == null) {
            formJsonArray = new JSONArray();
        }
        try {
            formJsonArray = new JSONArray(new Gson().toJson(measurements));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            formJson.put("measurements", formJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // saveForm runs only when a record was dropped; otherwise the rebuilt array reaches only
        // formJson.
        if (changed) {
            saveForm();
        }
    }

    @Override
    public void onMeasurementDeleted(String uuid) {
        boolean changed = false;
        // Only the first entry with this uuid is removed, and entries without a uuid string throw
        // and are skipped. A null array matches nothing, and the measurements list is not edited
        // here.
        for (int measurementItr = 0; formJsonArray != null && measurementItr < formJsonArray.length(); measurementItr++) {
            try {
                if (uuid.equals(formJsonArray.getJSONObject(measurementItr).getString("uuid"))) {
                    formJsonArray.remove(measurementItr);
                    formJson.put("measurements",formJsonArray);
                    changed = true;
                    break;
                }
            } catch (JSONException e) {
            }
        }
        // A successful delete both saves and sets childActivityReturned on the hosting
        // MainActivity.
        if (changed) {
            saveForm();
            ((MainActivity) getActivity()).childActivityReturned = true;
        }

    }

    /**
     * Does nothing when sort is true or after onPause has set formChanged. A matching entry is removed
     * and re-appended, so an updated measurement moves to the end of the array. An unknown uuid is
     * appended as a new entry.
     */
    @Override
    public void onMeasurementUpdated(String uuid, String json, boolean sort) {
        boolean changed = false;
        if (!formChanged && !sort) {
            if (formJsonArray == null) {
                formJsonArray = new JSONArray();
            }
            for (int measurementItr = 0; measurementItr < formJsonArray.length(); measurementItr++) {
                try {
                    // Entries lacking a uuid string throw and are passed over by the empty catch.
                    if (uuid.equals(formJsonArray.getJSONObject(measurementItr).getString("uuid"))) {
                        formJsonArray.remove(measurementItr);

                        JSONObject measurementObject = new JSONObject(json);

                        formJsonArray.put(measurementObject);
                        formJson.put("measurements",formJsonArray);
                        changed = true;
                        break;
                    }
                } catch (JSONException e) {

                }
            }
            // Return paths are equal. Both save and set childActivityReturned.
            if (changed) {
                saveForm();
                ((MainActivity) getActivity()).childActivityReturned = true;
                return;
            } else {
                // An unknown uuid is appended as a new entry; if json does not parse, nothing is
                // appended or saved.
                try {
                    JSONObject measurementObject = new JSONObject(json);

                    formJsonArray.put(measurementObject);
                    formJson.put("measurements",formJsonArray);
                    saveForm();

                    ((MainActivity) getActivity()).childActivityReturned = true;

                    return;

                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Keys handed to BaseFormFragment for this form's array, object and file path; they differ
     * from the shark form's "lengths" keys.
     */
    @Override
    public String getJsonArrayKey() { return  "measurementsJSONArray"; }

    @Override
    public String getJsonObjectKey() { return  "measurementsFormJSONObject"; }

    @Override
    public String getFilePathBaseKey() { return  "measurementsFormFilePath"; }

}

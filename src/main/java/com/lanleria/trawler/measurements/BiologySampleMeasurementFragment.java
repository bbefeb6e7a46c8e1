/*
 * Shows and edits a list of biology sample measurements for one form, backed by a cached JSON
 * array. onCreate restores the form state, turns the cached array into measurement objects with
 * Gson, reconnects to the server when no vessel sync is loaded, and fills a static sex-type
 * dropdown; setupViews then sorts the list and hands it to a MeasurementAdapter. The adapter calls
 * back through the static listener to save or delete single rows by uuid, each replacing the
 * matching JSON entry and writing the form out. The static currentRowHolder marks the row being
 * edited; it is saved before a new row is added and on pause, after which pendingSave blocks
 * further saves until onResume.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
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

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.MeasurementAdapter;
import com.lanleria.trawler.adapters.MeasurementAdapter.MeasurementListener;
import com.lanleria.trawler.adapters.MeasurementAdapter.MeasurementViewHolder;
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.forms2.SessionLoader;
import com.lanleria.trawler.model.BiologySampleMeasurement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiologySampleMeasurementFragment extends BaseFormFragment implements MeasurementListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MeasurementAdapter adapter;

    /**
     * Row being edited, shared statically; this class only reads it and sets it to null (onResume,
     * onDetach), and every save path checks it for null first.
     */
    public static MeasurementViewHolder currentRowHolder;
    /**
     * True between onPause and onResume; while set, saveMeasurement drops every call.
     */
    boolean pendingSave;

    /**
     * Starts empty and is replaced by the Gson parse in onCreate when a cached array exists; the
     * same list object is passed to the adapter in setupViews.
     */
    private ArrayList<BiologySampleMeasurement> measurements = new ArrayList<BiologySampleMeasurement>();

    TextView fishNumberHeader;

    /**
     * Static so row views can reach the options; filled by loadSpinnerOptions from the vessel sync
     * list.
     */
    public static ArrayList<ListEntry> sexTypeOptions;
    public static DropdownAdapter<ListEntry> spinnerAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registers this instance as the adapter's static callback target; onDetach clears it only
        // if it still points here.
        MeasurementAdapter.listener = this;

        setHasOptionsMenu(true);
        restoreState(getArguments());

        // Without a cached array the list stays empty, and setupViews seeds one blank row when
        // editing is enabled.
        if(formJsonArray != null) {
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Collection<BiologySampleMeasurement>>(){}.getType();
            measurements = gson.fromJson(formJsonArray.toString(), type);
        }
            // The dropdown options below come from vesselSync, so the session and connection are
            // restored first when it has not been loaded.
            if(TrawlerServer.getInstance().vesselSync == null) {
                SessionLoader.restoreSession((TrawlerActivity) getActivity());
                TrawlerServer.attach((MainActivity) getActivity()).reconnect(TrawlerActivity.currentUser.getAuthToken());
            }


        loadSpinnerOptions();
    }

    /**
     * Builds a fresh static dropdown adapter from the sex-type option list. A localized select
     * entry is prepended only when no entry is named "Select...", so in that case position 0 is
     * the placeholder that saveCurrentRow treats as no sex chosen.
     */
    public void loadSpinnerOptions() {
        spinnerAdapter = new DropdownAdapter<ListEntry>(
                getActivity(),
                R.layout.trawler_offal_tote_spinner_item);

        Boolean hasSelect = false;
        sexTypeOptions = TrawlerServer.getInstance().vesselSync.getList("options_species_sex_types");
        for (ListEntry le : sexTypeOptions) {
            if (le.name.equals("Select...")) {
                hasSelect = true;
            }
        }
        if(!hasSelect){
            spinnerAdapter.add(new ListEntry(getActivity().getString(R.string.select)));

        }
        spinnerAdapter.addAll(sexTypeOptions);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add button appears only for editable forms; the settings item is removed in both
        // cases.
        if(enabled){
           getActivity().getMenuInflater().inflate(R.menu.add_button, menu);
        }
        menu.removeItem(R.id.action_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biology_sample_measurement_form, parent, false);

        //edit title text
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Biology Sample Measurements");
        view = setupViews(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A newer instance may already have replaced the listener, so the shared statics are
        // cleared only when this instance still owns them.
        if (MeasurementAdapter.listener == this) {
            MeasurementAdapter.listener = null;
            currentRowHolder = null;
            spinnerAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_button:
                // The row being edited is saved first so its typed values are stored before the
                // new row is inserted at the top.
                if(enabled && currentRowHolder != null) {
                    saveCurrentRow();
                }
                addMeasurement(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onPause(){
        super.onPause();
        // The current row is saved before pendingSave is set, so this save still goes through and
        // later saves are dropped.
        if(enabled && currentRowHolder != null){
            saveCurrentRow();
            pendingSave = true;
        }
        // Blank rows are pruned from the list and the cached array when leaving the screen.
        if(enabled && measurements.size() > 0){
            removeEmptyMeasurements();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Nothing is being edited on return, and saves are allowed again.
        currentRowHolder = null;
        pendingSave = false;
    }

    //listener implementations
    @Override
    public void saveMeasurement(String uuid, String data, boolean isNewEntry) {
        // Calls made while pendingSave is set or for new entries are ignored; onPause sets pendingSave
        // right after its own final save, so later saves are dropped until onResume clears the flag.
        if(!pendingSave  && !isNewEntry) {
            // Entries in the array are matched by their "uuid" field; a matched entry is removed
            // and the new data appended, so an updated row moves to the end of the array. When no
            // match is found the data is appended as a new entry. Either way formJson gets the
            // array under "measurements" and the form is written out.
            if(formJsonArray == null){
                formJsonArray = new JSONArray();
            }
            boolean entryExistsInCache = false;
            //replace entry in Queue
            for (int i = 0; i < formJsonArray.length(); i++) {
                String existingUUID = "";
                try {
                    existingUUID = formJsonArray.getJSONObject(i).getString("uuid");
                    //if found previous catch update the existing array
                    if (uuid.equals(existingUUID)) {
                        //remove the old entry in the queue
                        formJsonArray.remove(i);
                        //add the new one
                        JSONObject newObj = new JSONObject(data);
                        formJsonArray.put(newObj);
                        formJson.put("measurements", formJsonArray);
                        entryExistsInCache = true;
                        break;
                    }
                } catch (JSONException ignored) {
                    //not an object, keep looking
                }
            }
            //update the form and array in cache, adding the entry if it was not found
            if (entryExistsInCache) {
                saveForm();
                ((MainActivity) getActivity()).childActivityReturned = true;
            } else {
                try {
                    JSONObject newHaulObj = new JSONObject(data);
                    formJsonArray.put(newHaulObj);
                    formJson.put("measurements", formJsonArray);
                    saveForm();
                    ((MainActivity) getActivity()).childActivityReturned = true;

                } catch (JSONException ignored) {
                    //didn't save
                }
            }
        }
    }

    @Override
    public void deleteMeasurement(String uuid) {
        boolean entryExistsInCache = false;
        // Removes the first entry whose "uuid" matches; entries that are not objects or lack a
        // uuid are skipped. The form is written only when something was removed.
        for(int i=0; i<formJsonArray.length(); i++) {
            String existingUUID ="";

            try {
                existingUUID = formJsonArray.getJSONObject(i).getString("uuid");
                //if found previous catch update the existing array
                if(uuid.equals(existingUUID)){
                    //remove the old entry in the queue
                    formJsonArray.remove(i);
                    formJson.put("measurements", formJsonArray);
                    entryExistsInCache = true;
                    break;
                }
            } catch (JSONException ignored) {
                //not an object, keep looking
            }
        }
        if(entryExistsInCache) {
            saveForm();
            ((MainActivity) getActivity()).childActivityReturned = true;
        }

    }

    /**
     * Gives the row the next fish number and a fresh random uuid, then inserts it at adapter
     * position 0. For example, with fish numbers 3 and 7 present the new row gets 8; when no row
     * has a number above zero the number is left as the new object holds it.
     */
    public void addMeasurement(BiologySampleMeasurement newMeasurement) {
        if(newMeasurement == null) {
            newMeasurement = new BiologySampleMeasurement();
        }
        int nextHaulNumber = findMaxMeasurementNumber();
        if(nextHaulNumber > 0) {
            newMeasurement.setFishNumber(nextHaulNumber + 1);
        }
        String uuid = UUID.randomUUID().toString();
        newMeasurement.setUuid(uuid);
        adapter.insertMeasurement(0,newMeasurement);
        //only scroll up if the list already has rows
        if(recyclerView.getChildCount() > 0) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Orders rows with a null fish number first, then by fish number descending, so [2, null, 5]
     * becomes [null, 5, 2]; this matches new rows, which take the highest number and go in at the
     * top.
     */
    public void sortMeasurements(){
        Collections.sort(measurements,new Comparator<BiologySampleMeasurement>() {
            public int compare(BiologySampleMeasurement m1, BiologySampleMeasurement m2) {
                if (m1.getFishNumber() == null && m2.getFishNumber() == null) {
                    return 0;
                } else if (m1.getFishNumber() != null && m2.getFishNumber() == null) {
                    return 1;
                } else if (m1.getFishNumber() == null && m2.getFishNumber() != null) {
                    return -1;
                } else if (m1.getFishNumber() > m2.getFishNumber()) {
                    return -1;
                } else if (m1.getFishNumber() < m2.getFishNumber()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

    }

    /**
     * Returns the largest non-null fish number, or 0 when the list is empty or no row has a
     * number.
     */
    public int findMaxMeasurementNumber(){
        int ret = 0;
        if(measurements != null && measurements.size() == 0) {
            return ret;
        }
        ListIterator<BiologySampleMeasurement> li = measurements.listIterator();
        while(li.hasNext()) {
            BiologySampleMeasurement measurement = li.next();
            if (measurement.getFishNumber() != null) {
                if (measurement.getFishNumber() > ret) {
                    ret = measurement.getFishNumber();
                }
            }
        }
        return ret;
    }

    public View setupViews(View view){
        recyclerView = (RecyclerView)view.findViewById(R.id.my_recycler_view);
        fishNumberHeader = (TextView)view.findViewById(R.id.fishNumberHeaderTextView);
        // The header takes focus but accepts no typing, so the soft keyboard is hidden when it
        // does.
        fishNumberHeader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    //hide keyboard
                    InputMethodManager iMM2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    iMM2.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Sorting happens before the adapter is built so the first display is already in order.
        sortMeasurements();

        adapter = new MeasurementAdapter(measurements,getActivity(), enabled);
        recyclerView.setAdapter(adapter);

        // addMeasurement needs the adapter and recycler view, so this seed row can only be added
        // after both are set up.
        if(measurements.size() == 0 && enabled){
            addMeasurement(null);
        }

        return view;

    }


    /**
     * Copies the edited row's text fields into its measurement and saves it as JSON through
     * saveMeasurement. Blank fields become null; a non-numeric entry makes Integer.valueOf or
     * Double.valueOf throw NumberFormatException, which this method does not catch.
     */
    public void saveCurrentRow(){
        if(enabled && currentRowHolder != null) {

            //handle when fields are left blank while input is in focus or active
            if (currentRowHolder.getFishNumberField().getText().toString().trim().length() > 0) {
                currentRowHolder.getMeasurement().setFishNumber(Integer.valueOf(currentRowHolder.getFishNumberField().getText().toString().trim()));
            } else {
                currentRowHolder.getMeasurement().setFishNumber(null);
            }
            //handle when fields are left blank while input is in focus or active
            if (currentRowHolder.getLengthField().getText().toString().trim().length() > 0 && Integer.valueOf(currentRowHolder.getLengthField().getText().toString().trim()) > 0) {
                currentRowHolder.getMeasurement().setLength(Integer.valueOf(currentRowHolder.getLengthField().getText().toString().trim()));
            } else {
                currentRowHolder.getMeasurement().setLength(null);
            }
            //handle when fields are left blank while input is in focus or active
            if (currentRowHolder.getWeightField().getText().toString().trim().length() == 0 || currentRowHolder.getWeightField().getText().toString().trim().replace(".0","0").length() == 0 || Double.valueOf(currentRowHolder.getWeightField().getText().toString().trim()) <= 0) {
                currentRowHolder.getMeasurement().setWeight(null);
            } else {
                currentRowHolder.getMeasurement().setWeight(Double.valueOf(currentRowHolder.getWeightField().getText().toString().trim()));
            }
            //handle when fields are left blank while input is in focus or active
            if (currentRowHolder.getMaturityField().getText().toString().trim().length() > 0 && Integer.valueOf(currentRowHolder.getMaturityField().getText().toString().trim()) > 0) {
                currentRowHolder.getMeasurement().setMaturity(Integer.valueOf(currentRowHolder.getMaturityField().getText().toString().trim()));
            } else {
                currentRowHolder.getMeasurement().setMaturity(null);
            }
            // Position 0 of the dropdown is the placeholder, so the sex type is stored as -1;
            // other positions are not written here.
            if (currentRowHolder.getSexSpinner().getSelectedItemPosition() == 0) {
                currentRowHolder.getMeasurement().setSexType(-1);
            }

            saveMeasurement(currentRowHolder.measurement.getUuid(), currentRowHolder.measurement.toJson(), false);
        }
    }

    /**
     * A row counts as empty when fish number, length, weight and maturity are each null or zero
     * and the sex type id is negative; such rows are taken out through the iterator so the list
     * can change while it is walked. The cached array is then rebuilt from the whole remaining
     * list.
     */
    public void removeEmptyMeasurements() {
        boolean emptyMeasurementsExist = false;
        ListIterator<BiologySampleMeasurement> li = measurements.listIterator();
        while(li.hasNext()) {
            BiologySampleMeasurement measurement = li.next();
            if(measurement != null) {
                boolean isFishNumberEmpty = false;
                boolean isLengthEmpty = false;
                boolean isWeightEmpty = false;
                boolean isMaturityEmpty = false;
                boolean isSexEmpty = false;
                if (measurement.getFishNumber() == null || measurement.getFishNumber() == 0) {
                    isFishNumberEmpty = true;
                }
                if (measurement.getLength() == null || measurement.getLength() == 0) {
                    isLengthEmpty = true;
                }
                if (measurement.getWeight() == null || measurement.getWeight() == 0) {
                    isWeightEmpty = true;
                }
                if (measurement.getMaturity() == null || measurement.getMaturity() == 0) {
                    isMaturityEmpty = true;
                }
                if ( measurement.getSexTypeId() < 0) {
                    isSexEmpty = true;
                }
                if (isFishNumberEmpty && isLengthEmpty && isWeightEmpty && isSexEmpty && isMaturityEmpty) {
                    emptyMeasurementsExist = true;
                    li.remove();
                }
            }
        }
        // Keeps formJsonArray non-null should the Gson rebuild below throw.
        if(formJsonArray == null){
            formJsonArray = new JSONArray();
        }

        try {
            formJsonArray = new JSONArray(new com.google.gson.Gson().toJson(measurements));
        } catch(JSONException e){
            e.printStackTrace();
        }

        try {
            formJson.put("measurements", formJsonArray);
        } catch(JSONException e){
            e.printStackTrace();
        }
        //only write out new queue if an empty item was removed
        if(emptyMeasurementsExist) {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            saveForm();
        }
    }

    /**
     * The three key strings below are returned as fixed values for the BaseFormFragment overrides.
     */
    @Override
    public String getFilePathBaseKey() {
        return "measurementsFormFilePath";
    }

    @Override
    public String getJsonObjectKey() {
        return "measurementsFormJSONObject";
    }

    @Override
    public String getJsonArrayKey() {
        return "measurementsJSONArray";
    }


}

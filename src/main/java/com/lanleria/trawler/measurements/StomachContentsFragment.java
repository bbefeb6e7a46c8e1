/*
 * Shows and edits the stomach-contents rows of a shark biology sample form as a RecyclerView list,
 * keeping each row as a JSON object in formJsonArray and writing formJson back through saveForm.
 * onCreate restores the saved rows with Gson and fills the shared prey and digestion-rate dropdown
 * adapters, each headed by a "select" placeholder, and initViews sorts the rows by prey id and
 * hands them to SharkStomachAdapter. The adapter reports edits and deletions through the static
 * SharkStomachAdapter.listener set here, and each change replaces or removes the row with the
 * matching uuid. onPause copies the static currentForm's fields into its measurement, saves it and
 * prunes rows with nothing filled in, and onResume clears currentForm and the dataChanged flag.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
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
import com.lanleria.trawler.adapters.SharkStomachAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.model.SharkBiologySampleStomachContentsMeasurement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StomachContentsFragment extends BaseFormFragment implements SharkStomachAdapter.SharkStomachListener{
    /**
     * Set after onPause saves the current row. While true, onStomachUpdated skips calls with
     * writeToFile false. onResume resets it.
     */
    boolean dataChanged;
    /**
     * Empty until onCreate replaces it with the rows parsed from formJsonArray; the same list
     * object is passed to the adapter in initViews.
     */
    private ArrayList<SharkBiologySampleStomachContentsMeasurement> measurements = new ArrayList<>();

    private RecyclerView recyclerView;
    private SharkStomachAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * These five fields are static, so every instance shares them; each onCreate rebuilds the two
     * option lists and their adapters, and each onResume clears currentForm.
     */
    public static ArrayList<ListData.ListEntry> preyTypes;
    public static ArrayList<ListData.ListEntry> digestionRateTypes;
    public static DropdownAdapter<ListData.ListEntry> preyTypeAdapter;
    public static DropdownAdapter<ListData.ListEntry> digestionRateAdapter;
    public static SharkStomachAdapter.SharkStomachViewHolder currentForm;

    TextView preyHeader;

    //Restore saved measurements and load spinner options
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is static on the adapter class, so the most recently created fragment
        // receives every update and delete callback.
        SharkStomachAdapter.listener = this;

        setHasOptionsMenu(true);

        // formJsonArray is read just below, after restoreState; when it is null, measurements
        // stays the empty list.
        restoreState(getArguments());

        //Load previous measurements from JSON
        if(formJsonArray != null){
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<Collection<SharkBiologySampleStomachContentsMeasurement>>() {
            }.getType();
            measurements = gson.fromJson(formJsonArray.toString(), type);
        }

        loadPreyTypes();
        loadDigestionRateTypes();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add button is shown only when the form is editable, while the settings item is
        // removed in either case.
        if(enabled) {
            getActivity().getMenuInflater().inflate(R.menu.add_button, menu);
        }
        menu.removeItem(R.id.action_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the resource layout
        View view = inflater.inflate(R.layout.fragment_shark_biology_sample_stomach_contents_form, container, false);

        //show the up button and set the title
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Shark Biology Sample Stomach Contents");
        return initViews(view);
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //add button in action bar
        if(id == R.id.action_add_button){
            // Passing null makes addMeasurement create a blank measurement.
            addMeasurement(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Update current form measurement
        if(enabled) {
            if (currentForm != null) {
                try {
                    // Blank, non-numeric, zero or negative volume text stores null: "0" parses to
                    // 0.0 and fails the > 0 test, "abc" throws NumberFormatException and lands in
                    // the catch, and "2.5" is stored as 2.5.
                    if (currentForm.getVolumeEdit().getText().toString().trim().length() == 0 || currentForm.getVolumeEdit().getText().toString().trim().replace(".0", "0").length() == 0 || Double.valueOf(currentForm.getVolumeEdit().getText().toString().trim()) <= 0.0) {
                        currentForm.getMeasurement().setVolume(null);
                    } else {
                        currentForm.getMeasurement().setVolume(Double.valueOf(currentForm.getVolumeEdit().getText().toString().trim()));
                    }
                } catch (NumberFormatException e) {
                    currentForm.getMeasurement().setVolume(null);
                }

                //Set spinner items to -1 if the select option is chosen
                if (currentForm.getPreySpinner().getSelectedItemPosition() == 0) {
                    currentForm.getMeasurement().setPrey(-1);
                }
                if (currentForm.getDigestionSpinner().getSelectedItemPosition() == 0) {
                    currentForm.getMeasurement().setDigestionRate(-1);
                }

                //Save measurement to form
                onStomachUpdated(currentForm.measurement.getUuid(), currentForm.measurement.toJson(), false);
                dataChanged = true;
            }
        }

        //Remove unfinished measurements only if there is more than one measurement
        if(enabled && measurements.size() > 1) {
            removeIncompleteMeasurements();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentForm is static, so it is cleared here so that onPause never saves a row from an
        // earlier view.
        currentForm = null;
        dataChanged = false;
    }

    //region Stomach Callbacks
    @Override
    public void onStomachUpdated(String uuid, String json, boolean writeToFile) {
        // This local shadows the field and only records whether a row with the given uuid was
        // found.
        boolean dataChanged = false;

        // The body runs only when both the field and writeToFile are false; calls with writeToFile
        // true change nothing.
        if(!this.dataChanged && !writeToFile){
            for(int i = 0; i < formJsonArray.length(); i++) {
                try {
                    String rowUuid = formJsonArray.getJSONObject(i).getString("uuid");
                    if (uuid.equals(rowUuid)) {
                        // The old row is removed and the new JSON appended, so an updated row
                        // moves to the end of formJsonArray: rows A, B, C with B updated become A,
                        // C, B.
                        formJsonArray.remove(i);
                        JSONObject tempJson = new JSONObject(json);
                        formJsonArray.put(tempJson);
                        formJson.put("stomach_content_measurements", formJsonArray);
                        dataChanged = true;
                        break;
                    }
                } catch (JSONException e) {
                    //skip rows that can't be read
                }
            }

            if(dataChanged){
                saveForm();
                ((MainActivity)getActivity()).childActivityReturned = true;
            } else {
                // No row matched the uuid, so the JSON is added as a new row, as happens for a
                // measurement just made by addMeasurement.
                try {
                    JSONObject temp = new JSONObject(json);
                    formJsonArray.put(temp);
                    formJson.put("stomach_content_measurements", formJsonArray);

                    saveForm();
                    ((MainActivity)getActivity()).childActivityReturned = true;
                } catch (JSONException e) {
                    //nothing is saved if the measurement isn't valid JSON
                }
            }
        }
    }

    @Override
    public void onStomachDeleted(String uuid) {
        boolean dataChanged = false;
        // Only the first row with a matching uuid is removed, and the form is saved only if one
        // was found.
        for(int i = 0; i < formJsonArray.length(); i++) {
            try {
                String rowUuid = formJsonArray.getJSONObject(i).getString("uuid");
                if (uuid.equals(rowUuid)) {
                    formJsonArray.remove(i);
                    formJson.put("stomach_content_measurements", formJsonArray);
                    dataChanged = true;
                    break;
                }
            } catch (JSONException e) {
                //skip rows that can't be read
            }
        }

        if(dataChanged){
            saveForm();

            ((MainActivity)getActivity()).childActivityReturned = true;
        }
    }
    //endregion

    public void addMeasurement(SharkBiologySampleStomachContentsMeasurement m){
        if(m == null){
            m = new SharkBiologySampleStomachContentsMeasurement();
        }
        // A fresh random uuid is set even on a measurement passed in, replacing any it had, so
        // each call adds a new row to the saved form.
        m.setUuid(UUID.randomUUID().toString());

        // The row is written to formJsonArray before the adapter shows it at position 0, the top
        // of the list.
        onStomachUpdated(m.getUuid(), m.toJson(), false);
        adapter.addMeasurement(0, m);

        // Scrolls to the top only when the list already has child views.
        if(recyclerView.getChildCount() > 0){
            recyclerView.smoothScrollToPosition(0);
        }
    }

    //region SortMeasurements
    public void sortMeasurements(){
        Collections.sort(measurements, new Comparator<SharkBiologySampleStomachContentsMeasurement>() {
            @Override
            public int compare(SharkBiologySampleStomachContentsMeasurement lhs, SharkBiologySampleStomachContentsMeasurement rhs) {
                // Orders rows by ascending prey id using the sign of the difference: prey ids 3,
                // 1, 2 sort to 1, 2, 3, and equal ids compare as 0 and keep their order because
                // Collections.sort is stable.
                if(lhs.getPreyId() - rhs.getPreyId() > 0)
                    return 1;
                else if(lhs.getPreyId() - rhs.getPreyId() < 0)
                    return -1;
                else
                    return 0;
            }
        });
    }
    //endregion

    //region Load Spinner Options
    //Create digestion rate spinner options
    public void loadDigestionRateTypes(){
        digestionRateAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        // The placeholder goes in first so it sits at position 0; an entry at index i of the
        // server list ends up at spinner position i + 1.
        digestionRateAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select)));

        // The list comes from the vessel sync data of the TrawlerServer singleton and replaces the
        // static list on each call.
        digestionRateTypes = TrawlerServer.getInstance().vesselSync.getList("options_biology_digestion_rate_types");
        digestionRateAdapter.addAll(digestionRateTypes);
    }

    //Create prey type spinner options
    public void loadPreyTypes(){
        preyTypeAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);
        preyTypeAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select)));

        preyTypes = TrawlerServer.getInstance().vesselSync.getList("options_biology_prey_types");
        preyTypeAdapter.addAll(preyTypes);
    }
    //endregion

    //initViews: creates the recyclerview for stomach content measurements
    public View initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        preyHeader = (TextView) view.findViewById(R.id.preyHeaderTextView);
        // Giving focus to the header hides the soft keyboard for the header's window.
        preyHeader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    //Hide keyboard when the header takes focus
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    IBinder bleh = v.getWindowToken();
                    imm.hideSoftInputFromWindow(bleh, 0);
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Sorting happens before the adapter is built, so saved rows load in prey id order while
        // rows added later go to the top.
        sortMeasurements();

        adapter = new SharkStomachAdapter(measurements, getActivity(), enabled);
        recyclerView.setAdapter(adapter);

        // An editable form with no saved rows gets one blank row, which addMeasurement also saves
        // to formJsonArray.
        if(measurements.size() == 0 && enabled){
            addMeasurement(null);
        }

        return view;
    }

    //Remove measurements that have no field filled in from form
    public void removeIncompleteMeasurements(){
        boolean dataChanged = false;

        // A null array is replaced by an empty one so the loop and the put below always have an
        // array.
        if(formJsonArray == null){
            formJsonArray = new JSONArray();
        }

        for(int i = 0; i < formJsonArray.length(); i++) {
            try {
                JSONObject stomachObject = formJsonArray.getJSONObject(i);

                boolean volume = false;
                boolean prey = false;
                boolean digestionRate = false;

                // A row counts as filled when its volume is nonzero or its prey or digestion rate
                // mainId is zero or more; a mainId of -1 counts as unset, so {volume: 0,
                // prey_type: {mainId: -1}} with no digestion_rate_type is removed.
                if(stomachObject.has("volume") && stomachObject.get("volume") != null && stomachObject.getDouble("volume") != 0)
                    volume = true;

                if(stomachObject.has("prey_type") && stomachObject.get("prey_type") != null && stomachObject.getJSONObject("prey_type").has("mainId") && stomachObject.getJSONObject("prey_type").getInt("mainId") >= 0)
                    prey = true;

                if(stomachObject.has("digestion_rate_type") && stomachObject.get("digestion_rate_type") != null && stomachObject.getJSONObject("digestion_rate_type").has("mainId") && stomachObject.getJSONObject("digestion_rate_type").getInt("mainId") >= 0)
                    digestionRate = true;

                if(!volume && !prey && !digestionRate){
                    // Removing shifts later rows down one index; restarting the scan below means
                    // the row that moves into index i is not skipped, at the cost of rechecking
                    // earlier rows.
                    formJsonArray.remove(i);
                    dataChanged = true;
                    //restart the scan from the first row
                    i = -1;
                }
            } catch (JSONException e) {
                //rows that can't be read are kept
            }
        }

        try {
            // The array is written back into formJson under "stomach_content_measurements" every
            // time, but saveForm runs only when a row was removed.
            formJson.put("stomach_content_measurements", formJsonArray);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        if(dataChanged) {
            saveForm();
        }
    }

    @Override
    public String getJsonArrayKey() {
        // The three key getters hand fixed strings to the overridden base-class hooks; none
        // depends on fragment state.
        return "measurementsJSONArray";
    }

    @Override
    public String getJsonObjectKey() {
        return "measurementsFormJSONObject";
    }

    @Override
    public String getFilePathBaseKey() {
        return "measurementsFormFilePath";
    }
}

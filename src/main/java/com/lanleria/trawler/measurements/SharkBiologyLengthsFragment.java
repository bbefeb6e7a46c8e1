/*
 * Edits shark length measurements in a RecyclerView form, keeping the records both in the lengths
 * list given to the adapter and as JSON objects in formJsonArray, stored in formJson under
 * "length_measurements". onCreate restores state, decodes formJsonArray into lengths with Gson and
 * loads the length-type dropdown, and setupViews sorts the list before building the adapter.
 * Having set itself as the static SharkLengthAdapter.listener, the fragment edits formJsonArray by
 * uuid in onLengthUpdated and onLengthDeleted and calls saveForm. onPause writes the held row
 * back, closes the update gate with formChanged and prunes blank JSON entries; onResume reopens
 * the gate.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.SharkLengthAdapter;
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.model.SharkBiologySampleLength;
import com.lanleria.trawler.sorting.SharkLengthComparator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharkBiologyLengthsFragment extends BaseFormFragment implements SharkLengthAdapter.SharkLengthListener {

    private RecyclerView.LayoutManager layoutManager;
    private SharkLengthAdapter lengthAdapter;
    /**
     * Static dropdown adapter whose position 0 is always the placeholder added in loadLengthTypes.
     */
    public static DropdownAdapter<ListEntry> lengthTypeSpinnerAdapter;

    public static ArrayList<ListEntry> lengthTypes;

    private RecyclerView recyclerView;

    /**
     * Reordered by sortLengthsByType before the adapter is built; saveLengths prunes
     * formJsonArray, not this list.
     */
    private ArrayList<SharkBiologySampleLength> lengths = new ArrayList<>();

    /**
     * Row whose fields onPause reads back; cleared in onResume and, when this instance is still
     * the listener, in onDetach.
     */
    public static SharkLengthAdapter.SharkLengthViewHolder sharkLengthFormHolder;
    /**
     * True from the end of onPause until onResume; while set, onLengthUpdated ignores every call.
     */
    boolean formChanged;
    TextView lengthTypeHeaderTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDetach clears this registration and the holder only if no later instance has replaced
        // it.
        SharkLengthAdapter.listener = this;
        setHasOptionsMenu(true);

        restoreState(getArguments());

        // The anonymous TypeToken keeps the element type, so Gson builds SharkBiologySampleLength
        // objects.
        if (formJsonArray != null) {
            Gson gson = new GsonBuilder().create();
            Type lengthEntryType = new TypeToken<Collection<SharkBiologySampleLength>>() {}.getType();
            lengths = gson.fromJson(formJsonArray.toString(),lengthEntryType);
        }

        loadLengthTypes();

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
        View v = inflater.inflate(R.layout.fragment_shark_biology_sample_length_form, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Shark Biology Sample Length Measurements");

        return setupViews(v);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The check keeps a newer instance's registration from being cleared by an older one
        // detaching.
        if (SharkLengthAdapter.listener == this) {
            SharkLengthAdapter.listener = null;
            sharkLengthFormHolder = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add_button) {
            addLength(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (enabled && sharkLengthFormHolder != null) {
            // The length is kept only when the trimmed text parses to a positive number; "0" or
            // empty text stores null.
            if (sharkLengthFormHolder.getLengthEdit().getText().toString().trim().length() > 0 && Integer.valueOf(sharkLengthFormHolder.getLengthEdit().getText().toString().trim()) > 0) {
                sharkLengthFormHolder.getMeasurement().setLength(Integer.valueOf(sharkLengthFormHolder.getLengthEdit().getText().toString().trim()));
            } else {
                sharkLengthFormHolder.getMeasurement().setLength(null);
            }

            // The placeholder at position 0 maps to -1; other positions leave the stored type
            // unchanged.
            if (sharkLengthFormHolder.getTypeSpinner().getSelectedItemPosition() == 0) {
                sharkLengthFormHolder.getMeasurement().setLengthType(-1);
            }

            // This runs before formChanged is set, since onLengthUpdated drops every call once
            // that flag is true.
            onLengthUpdated(sharkLengthFormHolder.measurement.getUuid(),sharkLengthFormHolder.measurement.toJson(),false);

            formChanged = true;
        }

        // Pruning runs only with two or more lengths, so a lone row, even a blank one, stays in
        // formJsonArray.
        if (enabled && lengths.size() > 1) {
            saveLengths();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sharkLengthFormHolder = null;
        formChanged = false;
    }

    public void addLength(SharkBiologySampleLength length) {

        if (length == null) {
            length = new SharkBiologySampleLength();
        }
        length.setUuid(UUID.randomUUID().toString());
        // The new record is written to formJsonArray before the adapter gets it, so while the gate
        // is open even a blank row is saved.
        onLengthUpdated(length.getUuid(),length.toJson(),false);
        lengthAdapter.addLength(0, length);
        if (recyclerView.getChildCount() > 0) recyclerView.smoothScrollToPosition(0);
    }

    public void sortLengthsByType() {
        // Collections.sort is stable, so the pass with index 2 sets the final order, and records
        // it ranks equal keep the order from the index-1 pass.
        for (int typeIndex = 1; typeIndex < 3; typeIndex++) {
            SharkLengthComparator typeCompare = new SharkLengthComparator(getActivity(),typeIndex);
            Collections.sort(lengths,typeCompare);
        }
    }

    public void loadLengthTypes() {
        lengthTypeSpinnerAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);

        // The placeholder is always added first, so option i of the synced list shows at spinner
        // position i + 1.
        lengthTypeSpinnerAdapter.add(new ListEntry(getActivity().getString(R.string.select)));

        lengthTypes = TrawlerServer.getInstance().vesselSync.getList("options_shark_length_types");

        lengthTypeSpinnerAdapter.addAll(lengthTypes);

    }

    public View setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        lengthTypeHeaderTextView = (TextView) view.findViewById(R.id.lengthTypeHeaderTextView);
        // Focusing the header hides the soft keyboard left open by a row's edit field.
        lengthTypeHeaderTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

        // Sorting happens before the adapter is built, so rows first appear in sorted order;
        // formJsonArray keeps its own order.
        sortLengthsByType();

        lengthAdapter = new SharkLengthAdapter(lengths, getActivity(), enabled);
        recyclerView.setAdapter(lengthAdapter);

        // An editable form with no lengths starts with one blank row, which addLength also records
        // in formJsonArray.
        if (lengths.size() == 0 && enabled) {
            addLength(null);
        }

        return view;
    }

    public void saveLengths() {

        if (formJsonArray == null) {
            formJsonArray = new JSONArray();
        }

        boolean changed = false;

        // remove entries with neither a length nor a length type, rescanning from the start after each removal
        for (int index = 0; index < formJsonArray.length(); index++) {

            try {
                JSONObject measurement = formJsonArray.getJSONObject(index);
                boolean lengthBlank = true;
                boolean lengthTypeBlank = true;

                // A length of 0 counts as blank. A non-numeric length makes getInt throw, and the
                // catch below keeps that entry.
                if (!measurement.has("length") || measurement.get("length") == null || measurement.getInt("length") == 0) {
                    lengthBlank = true;
                } else {
                    lengthBlank = false;
                }

                // The type is blank when length_type or its mainId is missing or mainId is below
                // zero; a length_type that is not an object throws and the entry is kept.
                if (!measurement.has("length_type") || measurement.get("length_type") == null || !measurement.getJSONObject("length_type").has("mainId") || measurement.getJSONObject("length_type").getInt("mainId") < 0) {
                    lengthTypeBlank = true;
                } else {
                    lengthTypeBlank = false;
                }

                // For example, with [A blank, B length 30, C blank], A is removed at 0 and the
                // scan restarts. B is kept and C is removed at 1, which leaves [B].
                if (lengthBlank && lengthTypeBlank) {
                    formJsonArray.remove(index);
                    changed = true;
                    index = -1;
                }

            } catch (JSONException e) {
            }
        }

        try {
            // The pruned array is stored in formJson either way; saveForm runs only when an entry
            // was removed.
            formJson.put("length_measurements", formJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (changed) {
            saveForm();
        }
    }

    @Override
    public void onLengthDeleted(String uuid) {
        boolean changed = false;
        // Only the first entry with this uuid is removed; entries lacking a uuid string throw and
        // are skipped.
        for (int lengthItr = 0; lengthItr < formJsonArray.length(); lengthItr++) {
            try {
                if (uuid.equals(formJsonArray.getJSONObject(lengthItr).getString("uuid"))) {
                    formJsonArray.remove(lengthItr);
                    formJson.put("length_measurements",formJsonArray);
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

    @Override
    public void onLengthUpdated(String uuid, String json, boolean sort) {
        boolean changed = false;
        // Calls with sort true, or after onPause has set formChanged, change nothing.
        if (!formChanged && !sort) {
            for (int lengthItr = 0; lengthItr < formJsonArray.length(); lengthItr++) {
                try {
                    if (uuid.equals(formJsonArray.getJSONObject(lengthItr).getString("uuid"))) {
                        // A matching entry is removed and re-appended, so an updated length moves
                        // to the end of the array.
                        formJsonArray.remove(lengthItr);

                        JSONObject lengthObject = new JSONObject(json);

                        formJsonArray.put(lengthObject);
                        formJson.put("length_measurements",formJsonArray);
                        changed = true;
                        break;
                    }
                } catch (JSONException e) {

                }
            }
            if (changed) {
                saveForm();
                ((MainActivity) getActivity()).childActivityReturned = true;
                return;
            } else {
                // An unknown uuid is appended as a new entry; if json does not parse, nothing is
                // appended or saved.
                try {
                    JSONObject lengthObject = new JSONObject(json);

                    formJsonArray.put(lengthObject);
                    formJson.put("length_measurements",formJsonArray);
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
     * from the salmon form's "measurements" keys.
     */
    @Override
    public String getJsonArrayKey() { return  "lengthsJSONArray"; }

    @Override
    public String getJsonObjectKey() { return  "lengthsFormJSONObject"; }

    @Override
    public String getFilePathBaseKey() { return  "lengthsFormFilePath"; }

}

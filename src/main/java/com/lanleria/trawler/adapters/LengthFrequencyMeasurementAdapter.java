/*
 * Shows a list of length-frequency measurements as editable RecyclerView rows, each with a length,
 * a frequency and a sex-type choice. onCreateViewHolder inflates a row, and the holder constructor
 * wires the shared sex-type spinner adapter and numeric input limits. onBindViewHolder copies one
 * measurement into the widgets and, when editable, attaches listeners that write edits back into
 * that measurement and pass its JSON to the static listener. addMeasurement sets pendingFocus so
 * the next bind of position 0 focuses the length field and shows the keyboard. Deletion runs from
 * confirmDelete to removeMeasurement and then listener.delete, so the static listener has to be
 * assigned before any row loses focus or a removal is confirmed.
 */
package com.lanleria.trawler.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.LengthFrequencyMeasurementsFragment;
import com.lanleria.trawler.model.LengthFrequencyBiologySampleMeasurement;

import java.util.ArrayList;

public class LengthFrequencyMeasurementAdapter extends RecyclerView.Adapter<LengthFrequencyMeasurementAdapter.MeasurementViewHolder> {

    /**
     * save receives the measurement's uuid, its toJson() text and the adapter's modified flag;
     * delete receives the uuid after the row has left the list.
     */
    public interface MeasurementListener {
        void save(String uuid, String json, boolean modified);
        void delete(String uuid);
    }

    /**
     * The constructor stores the caller's list reference, so insertions and removals made here
     * change the caller's list as well.
     */
    private ArrayList<LengthFrequencyBiologySampleMeasurement> measurements;
    public static MeasurementListener listener;
    /**
     * One flag for the whole adapter: it swallows the next spinner selection callback and is set
     * back to true whenever any view holder is constructed.
     */
    public boolean suppressSelection;
    boolean editable;
    Context context;
    /**
     * Becomes true once a removal is confirmed and is then passed along with every later save;
     * constructing a view holder resets it to false.
     */
    boolean modified;
    public int selectedIndex = 0;
    /**
     * Set by addMeasurement and cleared only when position 0 is bound, so an insert at another
     * position leaves it set until row 0 is next bound.
     */
    boolean pendingFocus;


    public LengthFrequencyMeasurementAdapter(
            ArrayList<LengthFrequencyBiologySampleMeasurement> measurements,
            Context context,
            boolean editable){
        this.measurements = measurements;
        this.context = context;
        this.editable = editable;
    }

    public class MeasurementViewHolder extends RecyclerView.ViewHolder {

        public Spinner sexSpinner;
        public EditText lengthField;
        public EditText frequencyField;
        public LengthFrequencyBiologySampleMeasurement measurement;
        public Button removeButton;

        public MeasurementViewHolder(View itemView) {
            super(itemView);
            sexSpinner = (Spinner) itemView.findViewById(R.id.sexTypeSpinner);
            lengthField = (EditText) itemView.findViewById(R.id.lengthEditText);
            frequencyField = (EditText) itemView.findViewById(R.id.frequencyEditText);

            removeButton = (Button) itemView.findViewById(R.id.removeButton);

            sexSpinner.setAdapter(LengthFrequencyMeasurementsFragment.sexTypeAdapter);
            lengthField.setInputType(InputType.TYPE_CLASS_NUMBER);
            // At most three digits, so the largest value that can be typed is 999, which
            // Integer.valueOf parses without overflow.
            lengthField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});

            frequencyField.setInputType(InputType.TYPE_CLASS_NUMBER);
            frequencyField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3)});

            // These writes reach the adapter's fields, not fields of the holder.
            suppressSelection = true;
            modified = false;
        }

        public EditText getFrequencyField() {
            return frequencyField;
        }

        public EditText getLengthField(){
            return lengthField;
        }

        public LengthFrequencyBiologySampleMeasurement getMeasurement() {
            return measurement;
        }

        public Spinner getSexSpinner() {
            return sexSpinner;
        }
    }

    public void addMeasurement(int position,
                               LengthFrequencyBiologySampleMeasurement measurement) {
        measurements.add(position, measurement);
        pendingFocus = true;
        notifyItemInserted(position);
    }

    /**
     * Disabled fields keep black text so the stored values stay readable, and hiding the remove
     * button blocks deletion.
     */
    public void disableEditing(MeasurementViewHolder viewHolder) {

        viewHolder.lengthField.setEnabled(false);
        viewHolder.frequencyField.setEnabled(false);
        viewHolder.sexSpinner.setEnabled(false);

        viewHolder.lengthField.setTextColor(Color.BLACK);
        viewHolder.frequencyField.setTextColor(Color.BLACK);

        viewHolder.removeButton.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(MeasurementViewHolder viewHolder, final int position) {

        LengthFrequencyBiologySampleMeasurement measurement = measurements.get(position);
        // The holder keeps the bound measurement so code outside the adapter can reach it through
        // getMeasurement.
        viewHolder.measurement = measurement;

        // A null length shows an empty field; setting empty text also clears text left over from a
        // recycled holder.
        if (measurement.getLength() != null) {
            viewHolder.lengthField.setText(measurement.getLength()+ "");
        }
        else {
            viewHolder.lengthField.setText("");
        }

        if (measurement.getFrequency() != null) {
            viewHolder.frequencyField.setText(measurement.getFrequency() + "");
        }
        else {
            viewHolder.frequencyField.setText("");
        }

        // A sex type id of -1 means none and selects placeholder entry 0. Otherwise the search
        // starts at index 1 and matches ListEntry ids; if nothing matches, the spinner keeps
        // whatever selection the recycled holder already had.
        if (measurement.getSexTypeId() != -1){
            for(int i = 1; i < viewHolder.sexSpinner.getAdapter().getCount(); i++) {
                if (((ListData.ListEntry) viewHolder.sexSpinner.getAdapter().getItem(i)).id == measurement.getSexTypeId()) {
                    viewHolder.sexSpinner.setSelection(i);
                    break;
                }
            }
        }
        else {
            viewHolder.sexSpinner.setSelection(0);
        }

        if (!editable) {
            disableEditing(viewHolder);
        }
        // Listeners are set again on each bind, replacing the earlier ones, so they always capture
        // the measurement and position of the current binding.
        if (editable) {

            viewHolder.lengthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // On losing focus the trimmed text is parsed, so " 42 " is stored as 42 and
                    // blank text as null, and the measurement is saved even when the value is
                    // unchanged.
                    if (!hasFocus) {
                        if (viewHolder.lengthField.getText().toString().trim().length() > 0) {
                            measurement.setLength(Integer.valueOf(viewHolder.lengthField.getText().toString().trim()));
                        }
                        else {
                            measurement.setLength(null);
                        }
                        listener.save(measurement.getUuid(), measurement.toJson(), modified);
                    }

                    // Gaining focus marks this row as the fragment's active form; the keyboard is
                    // shown only for a freshly inserted first row.
                    if (hasFocus) {
                        LengthFrequencyMeasurementsFragment.activeForm = viewHolder;
                        if (position == 0 && pendingFocus) {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            });

            viewHolder.frequencyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        if (viewHolder.frequencyField.getText().toString().trim().length() > 0) {
                            measurement.setFrequency(Integer.valueOf(viewHolder.frequencyField.getText().toString().trim()));
                        }
                        else{
                            measurement.setFrequency(null);
                        }
                        listener.save(measurement.getUuid(), measurement.toJson(), modified);
                    }
                    if (hasFocus) {
                        LengthFrequencyMeasurementsFragment.activeForm = viewHolder;
                    }
                }
            });

            viewHolder.sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The first callback comes from the initial selection, not from the user
                    if (suppressSelection) {
                        suppressSelection = false;
                    }
                    else {
                        // The id comes from matching the selected item's trimmed display text
                        // against sexTypeOptions, not from the ListEntry's own id.
                        int key = Helpers.findIdByTrimmedName(viewHolder.sexSpinner.getSelectedItem().toString()
                                        .trim(),
                                LengthFrequencyMeasurementsFragment.sexTypeOptions);
                        measurement.setSexType(key);
                        listener.save(measurement.getUuid(), measurement.toJson(), modified);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(measurement);
                }
            });
        }

        // This runs after the focus listener is attached and before the flag is cleared, so the
        // focus callback still sees pendingFocus true and opens the keyboard; clearing the flag
        // first would skip it.
        if (position == 0 && pendingFocus) {
            viewHolder.lengthField.requestFocus();
            pendingFocus = false;
        }

    }

    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.length_frequency_biology_sample_measurement_item, parent, false);
        MeasurementViewHolder viewHolder = new MeasurementViewHolder(v);
        return viewHolder;
    }

    /**
     * indexOf finds the measurement by equals, and that same position is passed to
     * notifyItemRemoved so the list and the view stay in step.
     */
    public void removeMeasurement(LengthFrequencyBiologySampleMeasurement measurement) {
        int pos = measurements.indexOf(measurement);
        measurements.remove(pos);
        notifyItemRemoved(pos);
    }

    public void confirmDelete(LengthFrequencyBiologySampleMeasurement measurement) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.delete_measurement_dialog_message))
                .setTitle(context.getResources().getString(R.string.delete_measurement_dialog_title))
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    // modified is set before the removal so later saves report it. activeForm is
                    // cleared because the removed row may have been the focused one, and the
                    // listener hears of the deletion after the row is gone.
                    public void onClick(DialogInterface dialog, int id) {
                        modified = true;
                        removeMeasurement(measurement);
                        LengthFrequencyMeasurementsFragment.activeForm = null;
                        listener.delete(measurement.getUuid());
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public int getItemCount() {
        // The row count follows the backing list directly, so it drops to zero when every
        // measurement has been removed.
        return measurements.size();
    }
}

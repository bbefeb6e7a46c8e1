/*
 * Shows an editable table of biology sample measurements and saves each field when the user leaves
 * it. Field text is parsed into the bound BiologySampleMeasurement, which is serialized to JSON
 * and passed with its uuid to the static MeasurementListener. A row that gains focus publishes its
 * holder to BiologySampleMeasurementFragment.currentRowHolder. Deleting a row asks for
 * confirmation, removes it from the list, clears that holder and notifies the listener. After
 * insertMeasurement, the next bind of row 0 moves focus into its first empty field.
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
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.BiologySampleMeasurementFragment;
import com.lanleria.trawler.model.BiologySampleMeasurement;

import java.util.ArrayList;

public class MeasurementAdapter extends RecyclerView.Adapter<MeasurementAdapter.MeasurementViewHolder> {

    public int focusedIndex = 0;

    /**
     * Set by insertMeasurement and cleared by the next bind of row 0, which requests focus. The
     * length field's focus handler also checks it before showing the soft keyboard.
     */
    boolean needsInitialFocus;
    /**
     * Passed with every save so the listener can tell which saves were fired during a deletion. It
     * is set true when a delete is confirmed and reset to false whenever a new row holder is
     * created.
     */
    boolean removing;
    /**
     * When false, rows are disabled and get no edit or remove handlers.
     */
    boolean editable;

    private ArrayList<BiologySampleMeasurement> measurements;
    Context context;
    /**
     * Static, so one listener serves every adapter instance. The handlers call it without a null
     * check, so it must be set before any row loses focus or a delete is confirmed.
     */
    public static MeasurementListener listener;
    /**
     * Kept from onAttachedToRecyclerView so a bind can look up the next row's holder.
     */
    private RecyclerView recyclerView;

    public class MeasurementViewHolder extends RecyclerView.ViewHolder {

        public Spinner sexSpinner;
        public EditText fishNumberField;
        public EditText lengthField;
        public EditText weightField;
        public EditText maturityField;
        public Button removeButton;
        public BiologySampleMeasurement measurement;
        /**
         * The spinner position from the last bind or save; onItemSelected compares against it.
         */
        int selectedSexIndex;

        public MeasurementViewHolder(View view) {
            super(view);
            sexSpinner = (Spinner) view.findViewById(R.id.sexTypeSpinner);
            fishNumberField = (EditText) view.findViewById(R.id.fishNumberEditText);
            lengthField = (EditText) view.findViewById(R.id.lengthEditText);
            weightField = (EditText) view.findViewById(R.id.weightEditText);
            maturityField = (EditText) view.findViewById(R.id.maturityEditText);
            removeButton = (Button) view.findViewById(R.id.removeButton);

            // Every row shares the fragment's static spinner adapter. Index 0 is the entry shown
            // when no sex is set.
            sexSpinner.setAdapter(BiologySampleMeasurementFragment.spinnerAdapter);

            // Numeric keyboards with length caps. Fish number and length take up to four digits
            // (at most 9999) and maturity up to two (at most 99). Weight allows a decimal point
            // and goes through DecimalInputFilter.
            fishNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
            fishNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
            lengthField.setInputType(InputType.TYPE_CLASS_NUMBER);
            lengthField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
            weightField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            weightField.setFilters(new InputFilter[] { new DecimalInputFilter(4, 1) });
            maturityField.setInputType(InputType.TYPE_CLASS_NUMBER);
            maturityField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

            removing = false;
        }

        public EditText getFishNumberField() {
            return this.fishNumberField;
        }

        public EditText getLengthField() {
            return this.lengthField;
        }

        public EditText getMaturityField() {
            return this.maturityField;
        }

        public Spinner getSexSpinner() {
            return this.sexSpinner;
        }

        public EditText getWeightField() {
            return this.weightField;
        }

        public BiologySampleMeasurement getMeasurement() {
            return this.measurement;
        }
    }

    public MeasurementAdapter(ArrayList<BiologySampleMeasurement> measurements, Context context, boolean editable) {
        this.measurements = measurements;
        this.context = context;
        this.editable = editable;
    }

    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.biology_sample_measurement_item, parent, false);

        MeasurementViewHolder vh = new MeasurementViewHolder(view);
        return vh;
    }

    /**
     * The backing list is changed before notifying, so getItemCount already includes the new row.
     * The flag is acted on by the next bind of position 0, wherever the insert went.
     */
    public void insertMeasurement(int index, BiologySampleMeasurement measurement) {
        measurements.add(index, measurement);
        needsInitialFocus = true;
        notifyItemInserted(index);
    }

    /**
     * Text colors are set to black after disabling, and the remove button is taken out of the
     * layout.
     */
    public void disableEditing(MeasurementViewHolder holder) {
        holder.fishNumberField.setEnabled(false);
        holder.lengthField.setEnabled(false);
        holder.weightField.setEnabled(false);
        holder.sexSpinner.setEnabled(false);
        holder.maturityField.setEnabled(false);

        holder.fishNumberField.setTextColor(Color.BLACK);
        holder.lengthField.setTextColor(Color.BLACK);
        holder.weightField.setTextColor(Color.BLACK);
        holder.maturityField.setTextColor(Color.BLACK);

        holder.removeButton.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, final int position) {
        BiologySampleMeasurement measurement = measurements.get(position);
        holder.measurement = measurement;

        // Null values show as empty fields, and numbers use their default string form; for
        // example, weight 12.5 shows "12.5".
        if (measurement.getFishNumber() != null) {
            holder.fishNumberField.setText("" + measurement.getFishNumber());
        } else {
            holder.fishNumberField.setText("");
        }
        if (measurement.getLength() != null) {
            holder.lengthField.setText("" + measurement.getLength());
        } else {
            holder.lengthField.setText("");
        }
        if (measurement.getWeight() != null) {
            holder.weightField.setText("" + measurement.getWeight());
        } else {
            holder.weightField.setText("");
        }
        if (measurement.getMaturity() != null) {
            holder.maturityField.setText("" + measurement.getMaturity());
        } else {
            holder.maturityField.setText("");
        }

        // When the next row's holder exists, maturity's right-focus target becomes that row's fish
        // number field. Rows not yet laid out get no link.
        if(recyclerView != null) {
            MeasurementViewHolder vh = (MeasurementViewHolder) recyclerView.findViewHolderForAdapterPosition(position + 1);
            if(vh != null)
            {
                holder.maturityField.setNextFocusRightId(vh.fishNumberField.getId());
            }
        }

        // Searches from index 1 for the entry whose id equals the stored sex id and selects it.
        // The value -1 means unset and selects index 0.
        if (measurement.getSexTypeId() != -1) {
            for (int i = 1; i < holder.sexSpinner.getAdapter().getCount(); i++) {
                if (((ListEntry) holder.sexSpinner.getAdapter().getItem(i)).id == measurement.getSexTypeId()) {
                    holder.sexSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.sexSpinner.setSelection(0);
        }
        // Recorded after setSelection, so the selection event this bind causes is not saved.
        holder.selectedSexIndex = holder.sexSpinner.getSelectedItemPosition();

        if(!editable) {
            disableEditing(holder);
        }

        if(editable) {

            // Handlers are attached on every bind, replacing the earlier ones, and each captures
            // this bind's holder and measurement.
            holder.fishNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus commits the field. Blank or spaces-only text stores null;
                    // otherwise the trimmed text is parsed, so " 42 " becomes 42. The whole
                    // measurement is then saved.
                    if (!hasFocus) {
                        if (holder.fishNumberField.getText().toString().trim().length() > 0) {
                            measurement.setFishNumber(Integer.valueOf(holder.fishNumberField.getText().toString().trim()));
                        } else {
                            measurement.setFishNumber(null);
                        }
                        listener.saveMeasurement(measurement.getUuid(), measurement.toJson(), removing);
                    }
                    if(hasFocus) {
                        BiologySampleMeasurementFragment.currentRowHolder = holder;
                    }
                }
            });

            holder.lengthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (holder.lengthField.getText().toString().trim().length() > 0) {
                            measurement.setLength(Integer.valueOf(holder.lengthField.getText().toString().trim()));
                        } else {
                            measurement.setLength(null);
                        }
                        listener.saveMeasurement(measurement.getUuid(), measurement.toJson(), removing);
                    }
                    if(hasFocus) {
                        BiologySampleMeasurementFragment.currentRowHolder = holder;

                        // Shows the keyboard only for row 0 while needsInitialFocus is still set,
                        // which holds while bind is requesting focus and before it clears the
                        // flag.
                        if(position == 0 && needsInitialFocus) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            });

            holder.weightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (holder.weightField.getText().toString().trim().length() > 0) {
                            // Weight is parsed as a Double, so "3.5" stores 3.5.
                            measurement.setWeight(Double.valueOf(holder.weightField.getText().toString().trim()));
                        } else {
                            measurement.setWeight(null);
                        }
                        listener.saveMeasurement(measurement.getUuid(), measurement.toJson(), removing);
                    }
                    if(hasFocus) {
                        BiologySampleMeasurementFragment.currentRowHolder = holder;
                    }
                }
            });

            holder.maturityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (holder.maturityField.getText().toString().trim().length() > 0) {
                            measurement.setMaturity(Integer.valueOf(holder.maturityField.getText().toString().trim()));
                        } else {
                            measurement.setMaturity(null);
                        }
                        listener.saveMeasurement(measurement.getUuid(), measurement.toJson(), removing);
                    }
                    if(hasFocus) {
                        BiologySampleMeasurementFragment.currentRowHolder = holder;
                    }
                }
            });

            holder.sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    // Swallows events at the row's bound or last saved position, so a programmatic
                    // setSelection does not trigger a save.
                    if (i != holder.selectedSexIndex) {
                        holder.selectedSexIndex = i;
                        String name = holder.sexSpinner.getSelectedItem().toString().trim();
                        // The chosen entry's trimmed text is mapped back to a sex type id through
                        // the fragment's options.
                        int sextypeid = Helpers.findIdByTrimmedName(name, BiologySampleMeasurementFragment.sexTypeOptions);
                        measurement.setSexType(sextypeid);
                        listener.saveMeasurement(measurement.getUuid(), measurement.toJson(), removing);
                    }

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(measurement);
                }
            });
        }

        // Focus goes to fish number when it is empty and otherwise to length. The flag is then
        // cleared so later binds of row 0 leave focus alone.
        if(position == 0 && needsInitialFocus) {
            if(holder.fishNumberField.getText().toString().isEmpty()) {
                holder.fishNumberField.requestFocus();
            } else {
                holder.lengthField.requestFocus();
            }
            needsInitialFocus = false;
        }
    }

    /**
     * The measurement must be in the list. indexOf compares with equals, and a missing entry gives
     * -1, which remove rejects with an exception.
     */
    public void removeMeasurement(BiologySampleMeasurement measurement) {
        int pos = measurements.indexOf(measurement);
        measurements.remove(pos);
        notifyItemRemoved(pos);
    }

    public void confirmDelete(final BiologySampleMeasurement measurement) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.delete_measurement_dialog_message))
                .setTitle(context.getResources().getString(R.string.delete_measurement_dialog_title))
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("Remove",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // removing is raised before the row is removed, so any focus-loss
                                // save set off by the removal passes removing=true. The fragment's
                                // reference to the deleted row is then dropped.
                                removing = true;
                                removeMeasurement(measurement);
                                BiologySampleMeasurementFragment.currentRowHolder = null;
                                listener.deleteMeasurement(measurement.getUuid());
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public int getItemCount() {
        return measurements.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * saveMeasurement receives a measurement's uuid, its JSON and the removing flag;
     * deleteMeasurement receives the uuid of a confirmed removal.
     */
    public interface MeasurementListener {
        void saveMeasurement(String uuid, String json, boolean removing);
        void deleteMeasurement(String uuid);
    }

}

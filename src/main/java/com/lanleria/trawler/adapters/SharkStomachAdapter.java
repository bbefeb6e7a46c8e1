/*
 * Shows shark stomach contents measurements as RecyclerView rows, each with a volume field and
 * prey and digestion rate spinners. Binding fills the widgets from the measurement and, when
 * editable, attaches listeners. These store the parsed volume on focus loss or the chosen ids on
 * selection, then send the measurement's uuid and JSON to the static SharkStomachListener. A
 * focused row is published to the fragment's currentForm, which a confirmed deletion clears.
 * addMeasurement sets focusNew so the next bind of position 0 focuses the volume field.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.StomachContentsFragment;
import com.lanleria.trawler.model.SharkBiologySampleStomachContentsMeasurement;

import java.util.ArrayList;

public class SharkStomachAdapter extends RecyclerView.Adapter<SharkStomachAdapter.SharkStomachViewHolder> {
    /**
     * True after a confirmed removal and sent with every later update; only the creation of a new
     * holder resets it.
     */
    boolean deleting;
    /**
     * Raised by addMeasurement and cleared by the next bind of position 0, once that bind has
     * focused the volume field.
     */
    boolean focusNew;
    /**
     * Static, so one listener serves every instance. Each handler calls it directly, so it must be
     * set before any row is edited or removed.
     */
    public static SharkStomachListener listener;
    private ArrayList<SharkBiologySampleStomachContentsMeasurement> measurements;
    public int lastPosition = 0;
    Context context;
    boolean editable;

    /**
     * Keeps the caller's list object itself, so adds and removes here change that same list.
     */
    public SharkStomachAdapter(ArrayList<SharkBiologySampleStomachContentsMeasurement> measurements, Context context, boolean editable) {
        this.measurements = measurements;
        this.context = context;
        this.editable = editable;
    }

    public void addMeasurement(int index, SharkBiologySampleStomachContentsMeasurement measurement) {
        measurements.add(index, measurement);
        focusNew = true;
        notifyItemInserted(index);
    }

    /**
     * Read-only rows lose input, keep black volume text and hide the remove button.
     */
    public void disableFields(SharkStomachViewHolder holder) {
        holder.volumeEdit.setEnabled(false);
        holder.preySpinner.setEnabled(false);
        holder.digestionSpinner.setEnabled(false);

        holder.volumeEdit.setTextColor(Color.BLACK);
        holder.removeButton.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(final SharkStomachViewHolder holder, final int position) {
        final SharkBiologySampleStomachContentsMeasurement measurement = measurements.get(position);

        holder.measurement = measurement;

        // A null volume clears the field, so a recycled row does not show an earlier value.
        if (measurement.getVolume() != null) {
            holder.volumeEdit.setText(measurement.getVolume() + "");
        } else {
            holder.volumeEdit.setText("");
        }

        // An id of -1 selects entry 0. Otherwise the first entry from index 1 onward with a
        // matching id is selected; for example, if prey id 7 belongs to the entry at index 3,
        // index 3 is selected. If nothing matches, the previous selection stays.
        if (measurement.getPreyId() != -1) {
            for (int i = 1; i < holder.preySpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry item = (ListData.ListEntry) holder.preySpinner.getAdapter().getItem(i);
                int id = item.id;
                if (id == measurement.getPreyId()) {
                    holder.preySpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.preySpinner.setSelection(0);
        }

        // Digestion rate uses the same lookup against its own adapter.
        if (measurement.getDigestionRateId() != -1) {
            for (int i = 1; i < holder.digestionSpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry item = (ListData.ListEntry) holder.digestionSpinner.getAdapter().getItem(i);
                int id = item.id;
                if (id == measurement.getDigestionRateId()) {
                    holder.digestionSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.digestionSpinner.setSelection(0);
        }

        if (!editable) {
            disableFields(holder);
        }

        if (editable) {
            holder.volumeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // On focus loss the trimmed text is parsed as a Double, and empty text is
                        // stored as null; for example, "12.5" stores 12.5.
                        if (holder.volumeEdit.getText().toString().trim().length() > 0) {
                            measurement.setVolume(Double.valueOf(holder.volumeEdit.getText().toString().trim()));
                        } else {
                            measurement.setVolume(null);
                        }
                        listener.onStomachUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }

                    if (hasFocus) {
                        // The focused row becomes the fragment's current form; no keyboard is
                        // requested here.
                        StomachContentsFragment.currentForm = holder;
                    }
                }
            });

            holder.preySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (holder.ignoreSelection) {
                        holder.ignoreSelection = false;
                    } else {
                        // The trimmed label is turned back into an id through the fragment's prey
                        // type list before it is stored.
                        int selectionId = Helpers.findIdByTrimmedName(holder.preySpinner.getSelectedItem().toString().trim(), StomachContentsFragment.preyTypes);
                        measurement.setPrey(selectionId);
                        listener.onStomachUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.digestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (holder.ignoreDigestion) {
                        holder.ignoreDigestion = false;
                    } else {
                        // Same conversion, using the fragment's digestion rate type list.
                        int selectionId = Helpers.findIdByTrimmedName(holder.digestionSpinner.getSelectedItem().toString().trim(), StomachContentsFragment.digestionRateTypes);
                        measurement.setDigestionRate(selectionId);

                        listener.onStomachUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(measurement);
                }
            });
        }

        // focusNew is cleared after requestFocus, so a focus listener run by that call still sees
        // it set.
        if (position == 0) {
            if (focusNew) {
                holder.volumeEdit.requestFocus();
                focusNew = false;
            }
        }
    }

    @Override
    public SharkStomachViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shark_biology_sample_stomach_contents_item, parent, false);

        return new SharkStomachViewHolder(view);
    }

    /**
     * Removes the first equal entry and notifies RecyclerView of that index.
     */
    public void removeMeasurement(SharkBiologySampleStomachContentsMeasurement measurement) {
        int index = measurements.indexOf(measurement);
        measurements.remove(index);
        notifyItemRemoved(index);
    }

    public void confirmDelete(final SharkBiologySampleStomachContentsMeasurement measurement) {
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
                                // The row is removed and the fragment's current form is cleared
                                // before the listener hears of the deletion.
                                deleting = true;
                                removeMeasurement(measurement);
                                StomachContentsFragment.currentForm = null;
                                listener.onStomachDeleted(measurement.getUuid());
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // The count reads the shared list directly.
        return measurements.size();
    }

    /**
     * Holder setup runs once per created row; binding later sets the measurement and fills the
     * widgets.
     */
    public class SharkStomachViewHolder extends RecyclerView.ViewHolder {

        public Spinner preySpinner;
        public Spinner digestionSpinner;
        public EditText volumeEdit;
        public Button removeButton;
        public SharkBiologySampleStomachContentsMeasurement measurement;
        // set when the holder is created, so the next selection event of each spinner is skipped
        boolean ignoreSelection = true, ignoreDigestion = true;

        public SharkStomachViewHolder(View itemView) {
            super(itemView);

            preySpinner = itemView.findViewById(R.id.preySpinner);
            digestionSpinner = itemView.findViewById(R.id.digestionRateSpinner);
            volumeEdit = itemView.findViewById(R.id.volumeEditText);

            removeButton = itemView.findViewById(R.id.removeButton);

            // Both spinners use adapter objects from the fragment that are shared by every row.
            preySpinner.setAdapter(StomachContentsFragment.preyTypeAdapter);
            digestionSpinner.setAdapter(StomachContentsFragment.digestionRateAdapter);

            // Volume accepts decimals, and its filter is built with 4 and 1.
            volumeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            volumeEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 1)});

            // deleting is an adapter field: any new holder clears it for all rows.
            deleting = false;
        }

        public Spinner getDigestionSpinner() {
            return digestionSpinner;
        }

        public Spinner getPreySpinner() {
            return preySpinner;
        }

        public SharkBiologySampleStomachContentsMeasurement getMeasurement() {
            return measurement;
        }

        public EditText getVolumeEdit() {
            return volumeEdit;
        }
    }

    /**
     * Updates carry the uuid, the JSON and the deleting flag. A deletion carries the uuid once the
     * row has been removed.
     */
    public interface SharkStomachListener {
        public void onStomachUpdated(String uuid, String json, boolean deleting);
        public void onStomachDeleted(String uuid);
    }
}

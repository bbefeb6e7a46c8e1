/*
 * Shows salmon biology sample measurements as editable RecyclerView rows and writes each edit back
 * into that row's measurement object. onCreateViewHolder inflates a row and wires its spinners to
 * the fragment's shared spinner adapters. onBindViewHolder copies the measurement into the widgets
 * and, when editable, attaches listeners: text fields are parsed when they lose focus, and
 * spinners are read when a choice is made. Each listener then updates the measurement and sends
 * its uuid and JSON to the static SalmonChangeListener. addMeasurement marks a new row for focus,
 * and the remove button goes through confirmDelete, which removes the row, clears the fragment's
 * current holder and reports the deletion.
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

import com.lanleria.core.helpers.UiHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.SalmonBiologyMeasurementsFragment;
import com.lanleria.trawler.model.SalmonBiologySampleMeasurement;

import java.util.ArrayList;

/**
 * Adapter over a list owned by the caller. editable is read at each bind and decides whether a row
 * gets listeners or is locked read-only.
 */
public class SalmonMeasurementAdapter extends RecyclerView.Adapter<SalmonMeasurementAdapter.SalmonViewHolder> {
    /**
     * Set to true once a removal is confirmed and then passed to every later update call; only the
     * creation of a new holder sets it back to false.
     */
    boolean deleting;
    /**
     * focusNew is raised by addMeasurement and lowered by the next bind of position 0, so only
     * that one bind moves focus into the length field.
     */
    boolean editable, focusNew;
    /**
     * Static, so one listener serves every instance of this adapter. Each handler calls it
     * directly, so it must be assigned before any row is edited or removed.
     */
    public static SalmonChangeListener listener;
    /**
     * The constructor keeps the caller's list object itself, so addMeasurement and
     * removeMeasurement change that same list.
     */
    private ArrayList<SalmonBiologySampleMeasurement> measurements;
    public int lastPosition = 0;
    Context context;

    public SalmonMeasurementAdapter(ArrayList<SalmonBiologySampleMeasurement> measurements, Context context, boolean editable) {
        this.measurements = measurements;
        this.context = context;
        this.editable = editable;
    }

    /**
     * Notifies only the inserted position. The focus step driven by focusNew happens only when the
     * new row is bound at position 0.
     */
    public void addMeasurement(int index, SalmonBiologySampleMeasurement measurement) {
        measurements.add(index, measurement);
        focusNew = true;
        notifyItemInserted(index);
    }

    /**
     * Locks every input of a read-only row and hides its remove button. Setting one black text
     * colour keeps the values readable, because it replaces the dimmed colour used for disabled
     * fields.
     */
    public void disableFields(SalmonViewHolder holder) {
        holder.lengthEdit.setEnabled(false);
        holder.weightEdit.setEnabled(false);
        holder.sexSpinner.setEnabled(false);
        holder.markingsSpinner.setEnabled(false);
        holder.tagEdit.setEnabled(false);
        holder.commentsEdit.setEnabled(false);

        holder.lengthEdit.setTextColor(Color.BLACK);
        holder.weightEdit.setTextColor(Color.BLACK);
        holder.tagEdit.setTextColor(Color.BLACK);
        holder.commentsEdit.setTextColor(Color.BLACK);

        holder.removeButton.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(final SalmonViewHolder holder, final int position) {
        // Bind-time position captured for the focus listeners, which use it to decide whether to
        // show the keyboard.
        final int finalPosition = position;
        final SalmonBiologySampleMeasurement measurement = measurements.get(position);

        holder.measurement = measurement;

        // Numbers are shown through string concatenation. A null value clears the field, so a
        // recycled row does not keep text from its previous measurement.
        if (measurement.getLength() != null) {
            holder.lengthEdit.setText(measurement.getLength() + "");
        } else {
            holder.lengthEdit.setText("");
        }

        if (measurement.getWeight() != null) {
            holder.weightEdit.setText(measurement.getWeight() + "");
        } else {
            holder.weightEdit.setText("");
        }

        // An id of -1 means no choice and selects entry 0. Otherwise the search starts at index 1
        // and selects the first entry whose id matches. For example, if the entries at indexes 1
        // and 2 have ids 2 and 5 and sexTypeId is 5, index 2 is selected. If no entry matches, the
        // spinner keeps its current selection.
        if (measurement.getSexTypeId() != -1) {
            for (int i = 1; i < holder.sexSpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry item = (ListData.ListEntry) holder.sexSpinner.getAdapter().getItem(i);
                int id = item.id;
                if (id == measurement.getSexTypeId()) {
                    holder.sexSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.sexSpinner.setSelection(0);
        }

        // Same lookup as for sex type, run against the markings adapter with the measurement's
        // marking type id.
        if (measurement.getMarkingTypeId() != -1) {
            for (int i = 1; i < holder.markingsSpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry item = (ListData.ListEntry) holder.markingsSpinner.getAdapter().getItem(i);
                int id = item.id;
                if (id == measurement.getMarkingTypeId()) {
                    holder.markingsSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.markingsSpinner.setSelection(0);
        }

        // A blank or whitespace-only tag is shown as an empty field, which matches the null that
        // the tag listener stores for blank input.
        if (measurement.getTagReferenceNumber() != null && !measurement.getTagReferenceNumber().trim().isEmpty()) {
            holder.tagEdit.setText(measurement.getTagReferenceNumber());
        } else {
            holder.tagEdit.setText("");
        }

        // Comments follow the same rule as the tag: null or blank text is shown as empty.
        if (measurement.getComments() != null && !measurement.getComments().trim().isEmpty()) {
            holder.commentsEdit.setText(measurement.getComments());
        }  else {
            holder.commentsEdit.setText("");
        }

        if (!editable) {
            disableFields(holder);
        }

        // Listeners are replaced on every bind, so they always close over the holder and
        // measurement from the latest bind.
        if (editable) {
            holder.lengthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // On focus loss the trimmed text is parsed as an Integer and empty text is
                    // stored as null; for example, " 42 " saves 42. The holder caps the field at
                    // four characters, so the value is at most 9999. The whole measurement is then
                    // sent as JSON.
                    if (!hasFocus) {
                        if (holder.lengthEdit.getText().toString().trim().length() > 0) {
                            measurement.setLength(Integer.valueOf(holder.lengthEdit.getText().toString().trim()));
                        } else {
                            measurement.setLength(null);
                        }
                        listener.onMeasurementUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }

                    // On focus gain this holder becomes the fragment's current form. The keyboard
                    // is shown only for the row bound at position 0 while focusNew is still set,
                    // which can be the case when requestFocus runs at the end of onBindViewHolder.
                    if (hasFocus) {
                        SalmonBiologyMeasurementsFragment.salmonFormHolder = holder;

                        if (finalPosition == 0) {
                            if (focusNew) {
                                Helpers.showKeyboard(view);
                            }
                        }
                    }
                }
            });

            holder.weightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Weight text is parsed as a Double. Text that does not parse, such as "." on
                    // its own, stores null just as empty text does.
                    if (!hasFocus) {
                        if (holder.weightEdit.getText().toString().trim().length() > 0) {
                            try {
                                measurement.setWeight(Double.valueOf(holder.weightEdit.getText().toString().trim()));
                            } catch (NumberFormatException e) {
                                measurement.setWeight(null);
                            }
                        } else {
                            measurement.setWeight(null);
                        }
                        listener.onMeasurementUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }

                    if (hasFocus) {
                        // Gaining focus on weight only records the current holder; it never shows
                        // the keyboard.
                        SalmonBiologyMeasurementsFragment.salmonFormHolder = holder;
                    }
                }
            });

            holder.sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Each spinner of this holder skips its own first selection event; every
                    // later event is saved.
                    if (holder.ignoreSexSelection) {
                        holder.ignoreSexSelection = false;
                    } else {
                        // The selected entry's trimmed label is turned back into an id through the
                        // fragment's sex type list, and that id is stored before the update is
                        // sent.
                        int selectionId = Helpers.findIdByTrimmedName(holder.sexSpinner.getSelectedItem().toString().trim(), SalmonBiologyMeasurementsFragment.speciesSexTypes);
                        measurement.setSexType(selectionId);
                        listener.onMeasurementUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.markingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (holder.ignoreMarkingsSelection) {
                        holder.ignoreMarkingsSelection = false;
                    } else {
                        // Same label-to-id conversion, using the fragment's marking type list.
                        int selectionId = Helpers.findIdByTrimmedName(holder.markingsSpinner.getSelectedItem().toString().trim(), SalmonBiologyMeasurementsFragment.markingTypes);
                        measurement.setMarkingType(selectionId);

                        listener.onMeasurementUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.tagEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The tag is stored trimmed. Input that trims to nothing, such as "  ", is
                    // saved as null.
                    if (!hasFocus) {
                        if (holder.tagEdit.getText().toString().trim().length() > 0) {
                            measurement.setTagReferenceNumber(holder.tagEdit.getText().toString().trim());
                        } else {
                            measurement.setTagReferenceNumber(null);
                        }

                        listener.onMeasurementUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }

                    if (hasFocus) {
                        SalmonBiologyMeasurementsFragment.salmonFormHolder = holder;

                        if (finalPosition == 0) {
                            if (focusNew) {
                                Helpers.showKeyboard(view);
                            }
                        }
                    }
                }
            });

            holder.commentsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Comments use the same trim-or-null rule as the tag.
                    if (!hasFocus) {
                        if (holder.commentsEdit.getText().toString().trim().length() > 0) {
                            measurement.setComments(holder.commentsEdit.getText().toString().trim());
                        } else {
                            measurement.setComments(null);
                        }

                        listener.onMeasurementUpdated(measurement.getUuid(), measurement.toJson(), deleting);
                    }

                    if (hasFocus) {
                        SalmonBiologyMeasurementsFragment.salmonFormHolder = holder;

                        if (finalPosition == 0) {
                            if (focusNew) {
                                Helpers.showKeyboard(view);
                            }
                        }
                    }
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal does not happen here; the confirmation dialog decides.
                    confirmDelete(measurement);
                }
            });
        }

        // focusNew is cleared only after requestFocus, so a focus listener run by that call still
        // sees it set. hideKeyboard runs right after the request, following any keyboard the
        // length listener may have shown.
        if (position == 0) {
            if (focusNew) {
                holder.lengthEdit.requestFocus();
                UiHelper.hideKeyboard(holder.lengthEdit);
                focusNew = false;
            }
        }
    }

    @Override
    public SalmonMeasurementAdapter.SalmonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to parent, as RecyclerView requires; the holder
        // constructor does the one-time widget setup.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.salmon_biology_sample_measurement_list_item, parent, false);

        return new SalmonViewHolder(view);
    }

    /**
     * Matches by indexOf, so only the first equal entry is removed. If the measurement is not in
     * the list, nothing is removed.
     */
    public void removeMeasurement(SalmonBiologySampleMeasurement measurement) {
        int index = measurements.indexOf(measurement);
        if (index < 0) {
            return;
        }
        measurements.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Cancel only dismisses the dialog. Remove sets deleting, removes the row and clears the
     * fragment's current holder before reporting the uuid, so the listener is told only after the
     * list and the RecyclerView have been updated.
     */
    public void confirmDelete(final SalmonBiologySampleMeasurement measurement) {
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
                                deleting = true;
                                removeMeasurement(measurement);
                                SalmonBiologyMeasurementsFragment.salmonFormHolder = null;
                                listener.onMeasurementDeleted(measurement.getUuid());
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so changes made to the list outside this
        // adapter show up only once the caller sends a notification.
        return measurements.size();
    }

    /**
     * Looks up the row's widgets once and applies fixed setup: the shared spinner adapters,
     * numeric input types and input filters. The measurement field is set again on every bind.
     */
    public class SalmonViewHolder extends RecyclerView.ViewHolder {

        public Spinner sexSpinner;
        public Spinner markingsSpinner;
        public EditText lengthEdit;
        public EditText weightEdit;
        public EditText tagEdit;
        public EditText commentsEdit;
        public Button removeButton;
        public SalmonBiologySampleMeasurement measurement;
        // Skip the first selection event of each spinner of this holder only.
        boolean ignoreSexSelection = true, ignoreMarkingsSelection = true;

        public SalmonViewHolder(View itemView) {
            super(itemView);

            sexSpinner = itemView.findViewById(R.id.sexTypeSpinner);
            markingsSpinner = itemView.findViewById(R.id.markingsSpinner);
            lengthEdit = itemView.findViewById(R.id.lengthEditText);
            weightEdit = itemView.findViewById(R.id.weightEditText);
            tagEdit = itemView.findViewById(R.id.tagReferenceEditText);
            commentsEdit = itemView.findViewById(R.id.commentsEditText);

            removeButton = itemView.findViewById(R.id.removeButton);

            // Every holder uses the same adapter objects from the fragment, so the lists behind
            // the spinners are shared by all rows.
            sexSpinner.setAdapter(SalmonBiologyMeasurementsFragment.sexSpinnerAdapter);
            markingsSpinner.setAdapter(SalmonBiologyMeasurementsFragment.markingSpinnerAdapter);

            // Length accepts whole numbers of at most four characters. Weight also allows a
            // decimal point, and its filter is built with 2 and 1.
            lengthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            lengthEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4)});

            weightEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            weightEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 1)});

            // deleting is an adapter field, so creating any holder clears it for all rows.
            deleting = false;
        }

        public EditText getCommentsEdit() {
            return commentsEdit;
        }

        public EditText getLengthEdit() {
            return lengthEdit;
        }

        public Spinner getMarkingsSpinner() {
            return markingsSpinner;
        }

        public SalmonBiologySampleMeasurement getMeasurement() {
            return measurement;
        }

        public Spinner getSexSpinner() {
            return sexSpinner;
        }

        public EditText getTagEdit() {
            return tagEdit;
        }

        public EditText getWeightEdit() {
            return weightEdit;
        }
    }

    /**
     * After each field change, onMeasurementUpdated receives the uuid, the full measurement as
     * JSON and the current deleting flag. onMeasurementDeleted receives the uuid after the row has
     * been removed.
     */
    public interface SalmonChangeListener {
        public void onMeasurementUpdated(String uuid, String json, boolean deleting);
        public void onMeasurementDeleted(String uuid);
    }
}

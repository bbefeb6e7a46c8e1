/*
 * Shows shark biology sample lengths as RecyclerView rows, each with a length field and a length
 * type spinner. Binding copies each length into its row and, when editable, attaches listeners.
 * These save the parsed length on focus loss or the chosen type on selection, then send the
 * length's uuid and JSON to the static SharkLengthListener. addLength marks a new row so that the
 * next bind of position 0 focuses its length field. The remove button opens confirmDelete, which
 * removes the row and reports the deletion.
 */
package com.lanleria.trawler.adapters;

import android.app.Activity;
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
import com.lanleria.trawler.measurements.SharkBiologyLengthsFragment;
import com.lanleria.trawler.model.SharkBiologySampleLength;

import java.util.ArrayList;

public class SharkLengthAdapter extends RecyclerView.Adapter<SharkLengthAdapter.SharkLengthViewHolder> {
    /**
     * Becomes true on a confirmed removal and is passed with every later update; only the creation
     * of a new holder resets it.
     */
    boolean deleting;
    boolean focusNew;
    /**
     * One static listener serves all instances. Each handler calls it directly, so it must be set
     * before any row is edited or removed.
     */
    public static SharkLengthListener listener;
    private ArrayList<SharkBiologySampleLength> lengths;
    public int lastPosition = 0;
    Context context;
    boolean editable;

    /**
     * Stores the caller's list object itself, so adds and removes here change that same list.
     */
    public SharkLengthAdapter(ArrayList<SharkBiologySampleLength> measurements, Context context, boolean editable) {
        this.lengths = measurements;
        this.context = context;
        this.editable = editable;
    }

    /**
     * The focus step driven by focusNew happens only when the inserted row is bound at position 0.
     */
    public void addLength(int index, SharkBiologySampleLength measurement) {
        lengths.add(index, measurement);
        focusNew = true;
        notifyItemInserted(index);
    }

    /**
     * Read-only rows lose input, keep black text instead of the dimmed disabled colour, and hide
     * the remove button.
     */
    public void disableFields(SharkLengthViewHolder holder) {
        holder.lengthEdit.setEnabled(false);
        holder.typeSpinner.setEnabled(false);

        holder.lengthEdit.setTextColor(Color.BLACK);
        holder.removeButton.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(final SharkLengthViewHolder holder, final int position) {
        final int finalPosition = position;
        final SharkBiologySampleLength length = lengths.get(position);

        holder.measurement = length;

        if (length.getLength() != null) {
            holder.lengthEdit.setText(length.getLength() + "");
        } else {
            holder.lengthEdit.setText("");
        }

        // An id of -1 selects entry 0. Otherwise entries from index 1 onward are searched and the
        // first one with a matching id is selected. If nothing matches, the spinner keeps its
        // previous selection.
        if (length.getLengthTypeId() != -1) {
            for (int i = 1; i < holder.typeSpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry item = (ListData.ListEntry) holder.typeSpinner.getAdapter().getItem(i);
                int id = item.id;
                if (id == length.getLengthTypeId()) {
                    holder.typeSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.typeSpinner.setSelection(0);
        }

        if (!editable) {
            disableFields(holder);
        }

        if (editable) {

            holder.lengthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // The trimmed text is parsed as an Integer, and empty text is stored as
                        // null. The field holds at most four characters, so the value stays at or
                        // below 9999.
                        if (holder.lengthEdit.getText().toString().trim().length() > 0) {
                            length.setLength(Integer.valueOf(holder.lengthEdit.getText().toString().trim()));
                        } else {
                            length.setLength(null);
                        }
                        listener.onLengthUpdated(length.getUuid(), length.toJson(), deleting);
                    }

                    if (hasFocus) {
                        SharkBiologyLengthsFragment.sharkLengthFormHolder = holder;

                        // The keyboard is requested through the system input method service with
                        // SHOW_IMPLICIT. This happens only for the row bound at position 0 while
                        // focusNew is still set.
                        if (finalPosition == 0) {
                            if (focusNew) {
                                InputMethodManager anInputMethodManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                anInputMethodManager.showSoftInput(view, InputMethodManager .SHOW_IMPLICIT);
                            }
                        }
                    }
                }
            });


            holder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (holder.ignoreNextSelection) {
                        holder.ignoreNextSelection = false;
                    } else {
                        // The selected label is trimmed and mapped back to an id through the
                        // fragment's length type list, and the id is saved before the update is
                        // sent.
                        int selectedTypeId = Helpers.findIdByTrimmedName(holder.typeSpinner.getSelectedItem().toString().trim(), SharkBiologyLengthsFragment.lengthTypes);
                        length.setLengthType(selectedTypeId);
                        listener.onLengthUpdated(length.getUuid(), length.toJson(), deleting);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(length);
                }
            });
        }

        // focusNew is cleared after requestFocus, so a focus listener run by that call still sees
        // it set; no call here hides the keyboard.
        if (position == 0) {
            if (focusNew) {
                holder.lengthEdit.requestFocus();
                focusNew = false;
            }
        }
    }

    @Override
    public SharkLengthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shark_biology_sample_length_item, parent, false);

        return new SharkLengthViewHolder(view);
    }

    /**
     * Removes the first entry equal to length and notifies RecyclerView of that index.
     */
    public void removeLength(SharkBiologySampleLength length) {
        int index = lengths.indexOf(length);
        lengths.remove(index);
        notifyItemRemoved(index);
    }

    public void confirmDelete(final SharkBiologySampleLength length) {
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
                                // If the length is no longer in the list, for example because an
                                // earlier confirm already removed it, the method returns before
                                // any state changes.
                                if (!lengths.contains(length)) {
                                    return;
                                }
                                deleting = true;
                                removeLength(length);
                                SharkBiologyLengthsFragment.sharkLengthFormHolder = null;
                                // The deletion is reported only after the list, the RecyclerView
                                // and the fragment's current holder have been updated.
                                listener.onLengthDeleted(length.getUuid());
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return lengths.size();
    }

    /**
     * Holder setup runs once per created row: the widget lookup, the fragment's shared type
     * adapter, and a numeric length field capped at four characters.
     */
    public class SharkLengthViewHolder extends RecyclerView.ViewHolder {

        public Spinner typeSpinner;
        public EditText lengthEdit;
        public Button removeButton;
        public SharkBiologySampleLength measurement;
        // Skips the first spinner selection event of this holder only.
        boolean ignoreNextSelection = true;

        public SharkLengthViewHolder(View itemView) {
            super(itemView);

            typeSpinner = itemView.findViewById(R.id.lengthTypeSpinner);
            lengthEdit = itemView.findViewById(R.id.lengthEditText);

            removeButton = itemView.findViewById(R.id.removeButton);

            typeSpinner.setAdapter(SharkBiologyLengthsFragment.lengthTypeSpinnerAdapter);

            lengthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            lengthEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4)});

            // deleting is an adapter field, so any new holder clears it for every row.
            deleting = false;
        }

        public EditText getLengthEdit() {
            return lengthEdit;
        }

        public Spinner getTypeSpinner() {
            return typeSpinner;
        }

        public SharkBiologySampleLength getMeasurement() {
            return measurement;
        }

    }

    /**
     * Updates carry the uuid, the JSON and the deleting flag. A deletion carries the uuid once the
     * row is gone.
     */
    public interface SharkLengthListener {
        public void onLengthUpdated(String uuid, String json, boolean deleting);
        public void onLengthDeleted(String uuid);
    }
}

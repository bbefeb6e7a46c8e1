/*
 * Backs a RecyclerView of editable offload catch rows, each bound to one OffloadRecordCatch in the
 * shared catches list. onBindViewHolder copies a record into its row's autocomplete fields,
 * spinners and number fields. Listeners set up once in CatchRowHolder write user edits back into
 * that record, recompute the derived round weight and re-run field validation. Species, state and
 * form changes look up a default conversion factor through FactorCalculator, and rows that compare
 * equal are tracked in duplicateEntries and painted in the error colour. Several listeners end in
 * saveSpeciesToPrefs, which stores per-user species suggestions and hands the filled-in rows to
 * the static FormCallback listener as JSON.
 */
package com.lanleria.trawler.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.UiHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.dsm.tote.AddToteFragment;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.FactorCalculator;
import com.lanleria.trawler.forms2.FormCallback;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.OffloadRecordCatchFragment;
import com.lanleria.trawler.models.offloadrecord.OffloadRecordCatch;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the caller's catches list as the same object, so inserts, removals and field edits made
 * here change that list too; the adapter's notify calls are what keep the RecyclerView in step
 * with it.
 */
public class OffloadCatchAdapter extends RecyclerView.Adapter<OffloadCatchAdapter.CatchRowHolder> {
    private ArrayList<OffloadRecordCatch> catches;
    /**
     * Maps a record's uuid to the record for each row currently flagged as a duplicate;
     * onBindViewHolder reads it to choose the error background, and refreshDuplicates adds and
     * removes entries.
     */
    private HashMap<String, OffloadRecordCatch> duplicateEntries = new HashMap<>();
    public int rowIndex = 0;
    private Context context;
    /**
     * Both come from the fragment passed to the constructor; activity is cast to AppCompatActivity
     * here and to MainActivity when the tote screen is opened or a save completes.
     */
    private AppCompatActivity activity;
    /**
     * When false, every row is bound read-only through disableRow, and the touch, selection,
     * focus, filtering and remove listeners in CatchRowHolder are never installed; the four
     * number-field text watchers are installed either way.
     */
    private boolean editable;
    /**
     * Numeric form id parsed from the constructor argument; stays 0 when that argument is null. It
     * is passed as the last argument of every FactorCalculator.lookupFactor call.
     */
    private int formId;
    /**
     * Round weight is always displayed with this whole-number pattern, and product weight too when
     * UoM is 0; for example 3125.4 is shown as 3,125.
     */
    private DecimalFormat wholeFormat = new DecimalFormat("#,###");
    /**
     * Product weight pattern when UoM is 1, keeping one decimal place, so 1234.56 shows as
     * 1,234.6.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#,###.0");
    /**
     * Applied to product weight when UoM is 0, limiting the field to seven characters of
     * whole-number input.
     */
    private InputFilter[] weightFilters = new InputFilter[]{
            new InputFilter.LengthFilter(7)
    };
    /**
     * Applied to product weight when UoM is not 0, together with a decimal input type.
     */
    private InputFilter[] conversionFilters = new InputFilter[]{
            new DecimalInputFilter(6, 1)
    };

    /**
     * Row backgrounds: errorColor marks a row whose uuid is in duplicateEntries and that has a
     * species, clearColor resets every other row.
     */
    private int errorColor;
    private int clearColor;
    /**
     * Set by insertCatch and read by the next bind of position 0, which then skips validation,
     * clears errors, focuses the species field and shows the keyboard.
     */
    private boolean hasNewEntry;
    private FormDataFile catchForm;
    /**
     * Fragment that owns the lookup lists for species, buyers, states, forms and categories, and
     * the spinner adapters shared by every row.
     */
    private final OffloadRecordCatchFragment offloadState;

    /**
     * Static, so one callback serves all instances of this adapter; each call site checks it for
     * null. onFinish is raised after edits and deletions, onJsonArray with the filled-in rows.
     */
    public static FormCallback listener;

    /**
     * Context and activity are taken once here, so later dialogs and fragment navigation use the
     * ones the fragment had at construction. formId must be numeric text when it is not null,
     * since Integer.parseInt throws NumberFormatException otherwise.
     */
    public OffloadCatchAdapter(ArrayList<OffloadRecordCatch> catches, String formId, boolean editable, FormDataFile catchForm, OffloadRecordCatchFragment state) {
        this.catches = catches;
        this.context = state.getContext();
        this.editable = editable;
        this.catchForm = catchForm;
        this.activity = (AppCompatActivity) state.getActivity();
        this.offloadState = state;

        if(formId != null) {
            this.formId = Integer.parseInt(formId);
        }
        
        // Colours are resolved once and reused on every bind.
        errorColor = ResourceHelper.getColor(R.color.error_red);
        clearColor = ResourceHelper.getColor(R.color.transparent);
    }

    /**
     * Derives round weight as product weight times conversion factor, both read from the live text
     * with commas removed. Either field empty, or text that fails to parse, gives 0. When UoM is 1
     * the product goes through toPounds; for example "1,250" and "2.5" give 3125, or about 6889.44
     * with UoM 1.
     */
    private double calculateWeight(EditText productWeight, EditText conversionFactor) {
        Double roundWeight = 0.0;
        if ((productWeight.getText().length() > 0) && (conversionFactor.getText().length() > 0)) {
            try {
                // Strip commas before parsing
                String productWeightText = productWeight.getText().toString().replace(",", "");
                String conversionFactorText = conversionFactor.getText().toString().replace(",", "");

                roundWeight = Double.parseDouble(productWeightText) *
                        Double.parseDouble(conversionFactorText);
            } catch (NumberFormatException ignored) {}
        }

        return (DocksideOffloadCatchField.UoM == 1) ? toPounds(roundWeight) : roundWeight;
    }

    /**
     * A row counts as an SSR catch only when the SSR feature is on, the species id is in
     * ssr_species, and both the buyer/processor id and the category id are in ssr_variables; the
     * first failed check returns false. SSR rows show 0 rather than blank for weight and pieces,
     * and validation then demands a positive weight, and a positive piece count once weight is
     * positive.
     */
    private boolean isSsrCatch(OffloadRecordCatch catchRecord) {
        if (!Helpers.getCallback().isSsrEnabled()) {
            return false;
        }

        if (!Helpers.containsId(catchRecord.getSpeciesId(), "ssr_species")) {
            return false;
        }

        if (!Helpers.containsId(catchRecord.getBuyerProcessorId(), "ssr_variables")) {
            return false;
        }

        if (!Helpers.containsId(catchRecord.getCategoryId(), "ssr_variables")) {
            return false;
        }

        return true;
    }

    /**
     * Adds the record and sets hasNewEntry so its first bind clears errors and focuses species,
     * which onBindViewHolder applies only at position 0. Going from one row to two rebinds
     * everything because the single row had its remove icon hidden; otherwise only the new row is
     * announced and row 1 rebound, which is the previous top row when inserting at 0.
     */
    public void insertCatch(int position, OffloadRecordCatch catchRecord) {
            catches.add(position, catchRecord);
            hasNewEntry = true;

            if (catches.size() == 2) {
                notifyDataSetChanged();
            } else {
                notifyItemInserted(position);
                if (catches.size() > 1) {
                    notifyItemChanged(1);
                }
            }
    }

    /**
     * Read-only rendering: every input is disabled, text colour is set to black and the remove
     * icon is GONE so it takes no space. The totes button stays enabled, so totes can still be
     * opened, with enabled passed as false.
     */
    public void disableRow(final CatchRowHolder holder) {
        holder.speciesName.setEnabled(false);
        holder.buyerName.setEnabled(false);
        holder.categorySpinner.setEnabled(false);
        holder.stateSpinner.setEnabled(false);
        holder.formSpinner.setEnabled(false);
        holder.productWeight.setEnabled(false);
        holder.pieceCount.setEnabled(false);
        holder.conversionEdit.setEnabled(false);
        holder.speciesName.setTextColor(Color.BLACK);
        holder.buyerName.setTextColor(Color.BLACK);
        holder.productWeight.setTextColor(Color.BLACK);
        holder.pieceCount.setTextColor(Color.BLACK);
        holder.conversionEdit.setTextColor(Color.BLACK);
        holder.removeImage.setVisibility(View.GONE);
    }

    /**
     * Copies one record into a recycled row in a fixed order: duplicate background, totes click
     * handler, species and buyer names, the three spinners, product weight, pieces, totes state,
     * conversion factor, then the derived round weight, the remove icon and validation. The
     * holder's cached ids are set from the record during each bind because the view may have shown
     * another record before.
     */
    @Override
    public void onBindViewHolder(final CatchRowHolder holder, int position) {
        final OffloadRecordCatch catchRecord = catches.get(position);
        // The holder points at the current record and at itself; listeners created once in
        // CatchRowHolder's constructor read these fields at event time, so they act on whichever
        // record was bound last.
        holder.catchRecord = catchRecord;
        holder.viewHolder = holder;
        boolean ssrCatch = isSsrCatch(catchRecord);

        // A row is painted as a duplicate only when its uuid is in duplicateEntries and it has a
        // non-zero species id.
        if (duplicateEntries.get(catchRecord.getUuid()) != null && (catchRecord.getSpeciesId() != 0)) {
            holder.itemView.setBackgroundColor(errorColor);
            catchRecord.isDuplicateEntry = false;
        } else {
            holder.itemView.setBackgroundColor(clearColor);
        }

        // Read once per bind and captured by the click handler below for serializing the catch
        // form.
        final String userId = TrawlerActivity.currentUser.getUserId();

        // Replaced on every bind so the handler captures this bind's record. In editable mode it
        // first shows field errors on a row already marked dirty, then opens AddToteFragment with
        // the record, its totes and the row's displayed texts.
        holder.totesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(editable) {
                    boolean dirty = isEditable(holder.dirty, true);
                    holder.validateSpecies(dirty);
                    holder.validateBuyer(dirty);
                    holder.validateProductWeight(dirty);
                    holder.validatePieces(dirty);

                }

                Fragment fragment = new AddToteFragment();
                Bundle args = new Bundle();

                args.putParcelableArrayList("tote_list", catchRecord.getTotes());
                // The catch form is serialized to JSON for the current user and sent together with
                // its file path.
                args.putString("catchFormFile", FormStorage.formToJson(userId, catchForm));
                args.putString("catchFormFilePath", catchForm.getPath());
                args.putString("uuid", catchRecord.getUuid());
                args.putBoolean("enabled", editable);
                args.putInt("speciesId", catchRecord.getSpeciesId());
                args.putString("speciesname", (holder.speciesName.getText() == null) ? "" : holder.speciesName.getText().toString());
                args.putString("buyer_processor", (holder.buyerName.getText() == null) ? "" : holder.buyerName.getText().toString());
                // Spinner texts are sent only when a real entry is selected; position 0 is the
                // placeholder and gives an empty string.
                args.putString("category", (holder.categorySpinner.getSelectedItemPosition() > 0) ? holder.categorySpinner.getSelectedItem().toString() : "");
                args.putString("state", (holder.stateSpinner.getSelectedItemPosition() > 0) ? holder.stateSpinner.getSelectedItem().toString() : "");
                args.putString("form", (holder.formSpinner.getSelectedItemPosition() > 0) ? holder.formSpinner.getSelectedItem().toString() : "");
                args.putDouble("product_weight", catchRecord.getProductWeight());
                args.putDouble("ice_weight", catchRecord.getIceWeight());
                args.putDouble("cf", catchRecord.getConversionFactor());
                // Round weight is sent as its intValue, dropping any fraction, then widened back
                // to a double.
                args.putDouble("round_weight", catchRecord.getRoundWeight().intValue());
                args.putInt("pieces", catchRecord.getPieces());
                args.putParcelable("offload_catch", catchRecord);

                fragment.setArguments(args);
                ((MainActivity) activity).showFragment(fragment);
            }
        });

        // Shows the name of the list entry whose id matches, stopping at the first match; if no
        // entry matches, this block changes neither the field nor the holder's speciesId. setText
        // with false fills the field without running the autocomplete filter, and speciesFiltering
        // is turned off so the text watcher does not filter either.
        if (catchRecord.getSpeciesId() != null && catchRecord.getSpeciesId() > 0) {
            for (ListData.ListEntry species : this.offloadState.speciesList) {
                if (species.id == catchRecord.getSpeciesId()) {
                    holder.speciesId = species.id;
                    holder.catchRecord.setSpeciesId(holder.speciesId);
                    holder.speciesFiltering = false;
                    holder.speciesName.setText(species.name, false);
                    break;
                }
            }
        } else {
            // A null, zero or negative id is normalised to 0 on both holder and record, which
            // validateSpecies treats as nothing chosen.
            holder.speciesId = 0;
            holder.catchRecord.setSpeciesId(holder.speciesId);
            holder.speciesFiltering = false;
            holder.speciesName.setText("", false);
        }

        // Same lookup as species, against offloadState.buyerProcessors; 0 means no buyer/processor
        // and fails validateBuyer.
        if (catchRecord.getBuyerProcessorId() != null && catchRecord.getBuyerProcessorId() > 0) {
            for (ListData.ListEntry bp : this.offloadState.buyerProcessors) {
                if (bp.id == catchRecord.getBuyerProcessorId()) {
                    holder.buyerId = bp.id;
                    holder.catchRecord.setBuyerProcessorId(holder.buyerId);
                    holder.buyerFiltering = false;
                    holder.buyerName.setText(bp.name, false);
                    break;
                }
            }
        } else {
            holder.buyerId = 0;
            holder.catchRecord.setBuyerProcessorId(holder.buyerId);
            holder.buyerFiltering = false;
            holder.buyerName.setText("", false);
        }

        // Spinner position 0 is the placeholder, so the search starts at 1 and a category id of -1
        // selects the placeholder. Unlike form and state, the category id is not copied onto the
        // holder. These setSelection calls can fire onItemSelected, which does nothing here
        // because categoryTouched is only set by a real touch.
        if (catchRecord.getCategoryId() != -1) {
            for (int i = 1; i < holder.categorySpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry entry = (ListData.ListEntry) holder.categorySpinner.getAdapter().getItem(i);
                if (entry.id == catchRecord.getCategoryId()) {
                    holder.categorySpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.categorySpinner.setSelection(0);
        }

        // Selects the matching form and mirrors its id into holder.formCode; -1 marks no form and
        // resets the spinner to the placeholder.
        if (catchRecord.getFormId() != -1) {
            for (int i = 1; i < holder.formSpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry form = (ListData.ListEntry) holder.formSpinner.getAdapter().getItem(i);
                if (form.id == catchRecord.getFormId()) {
                    holder.formCode = form.id;
                    holder.catchRecord.setFormId(holder.formCode);
                    holder.formSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.formCode = -1;
            holder.catchRecord.setFormId(holder.formCode);
            holder.formSpinner.setSelection(0);
        }

        // Same pattern for state, mirrored into holder.stateId; -1 marks no state.
        if (catchRecord.getStateId() != -1) {
            for (int i = 1; i < holder.stateSpinner.getAdapter().getCount(); i++) {
                ListData.ListEntry state = (ListData.ListEntry) holder.stateSpinner.getAdapter().getItem(i);
                if (state.id == catchRecord.getStateId()) {
                    holder.stateId = state.id;
                    holder.catchRecord.setStateId(holder.stateId);
                    holder.stateSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            holder.stateId = -1;
            holder.catchRecord.setStateId(holder.stateId);
            holder.stateSpinner.setSelection(0);
        }

        // A null weight reads as 0, which leaves the field blank unless the row is an SSR catch.
        double productWeight = (catchRecord.getProductWeight() != null) ? catchRecord.getProductWeight() : 0;

        // UoM 0 shows whole numbers and UoM 1 one decimal, so 1234.56 becomes 1,235 or 1,234.6; an
        // SSR row without weight shows 0 or 0.0, other rows without weight stay blank. Setting
        // this text fires the product weight watcher, which writes the parsed value back to the
        // record and, in editable mode, calls listener.onFinish.
        if ((DocksideOffloadCatchField.UoM == 0) && productWeight > 0) {
            holder.productWeight.setText(wholeFormat.format(productWeight));
        } else if ((DocksideOffloadCatchField.UoM == 1) && productWeight > 0) {
            holder.productWeight.setText(decimalFormat.format(productWeight));
        } else if (ssrCatch && productWeight <= 0) {
            if (DocksideOffloadCatchField.UoM == 0) {
                holder.productWeight.setText(wholeFormat.format(0));
            } else if (DocksideOffloadCatchField.UoM == 1) {
                holder.productWeight.setText(decimalFormat.format(0));
            }
        } else {
            holder.productWeight.setText("");
        }

        // Pieces follow the same rule: a positive count is shown, otherwise blank for ordinary
        // rows and 0 for SSR rows.
        int pieces = (catchRecord.getPieces() != null) ? catchRecord.getPieces() : 0;
        if (pieces <= 0) {
            if (!ssrCatch) {
                holder.pieceCount.setText("");
            } else {
                holder.pieceCount.setText(String.valueOf(0));
            }
        } else {
            holder.pieceCount.setText(String.valueOf(pieces));
        }

        // A row with totes shows their count, for example 3 tote(s), and locks product weight;
        // without totes the weight is enabled in editable mode and the button is offered only
        // while the weight text is blank or exactly "0". The check is on text, so "0.0" counts as
        // a weight and hides the button.
        if ((catchRecord.getTotes() != null) && (catchRecord.getTotes().size() > 0)) {
            holder.totesButton.setText(catchRecord.getTotes().size() + " tote(s)");
            holder.totesButton.setVisibility(View.VISIBLE);
            holder.productWeight.setEnabled(false);
            holder.productWeight.setError(null);
        } else {
            holder.totesButton.setText("0 tote(s)");
            if (editable) {
                holder.productWeight.setEnabled(true);
            }

            if (holder.productWeight.getText().toString().isEmpty() || holder.productWeight.getText().toString().equals("0")) {
                holder.totesButton.setVisibility(View.VISIBLE);
            } else {
                holder.totesButton.setVisibility(View.INVISIBLE);
            }
        }

        // Read-only adapters disable every input of the row on each bind, after the values above
        // are filled in.
        if (!editable) {
            disableRow(holder);
        }

        // Factor is shown with String.valueOf, so 2.5 appears as 2.5 and 3 as 3.0; a missing or
        // non-positive factor leaves the field blank.
        double conversionFactor = (catchRecord.getConversionFactor() != null) ? catchRecord.getConversionFactor() : 0;

        if (conversionFactor > 0) {
            holder.conversionEdit.setText(String.valueOf(conversionFactor));
        } else {
            holder.conversionEdit.setText("");
        }

        // Round weight is recomputed from the two texts just set rather than read from the record,
        // so it follows the current UoM; the roundWeight watcher then writes the truncated result
        // back to the record.
        double roundWeight = calculateWeight(holder.productWeight, holder.conversionEdit);

        if (roundWeight > 0) {
            holder.roundWeight.setText(wholeFormat.format(roundWeight));
        } else {
            holder.roundWeight.setText("");
        }

        holder.roundWeight.setEnabled(false);

        // With one row left the remove icon is hidden, so the last catch cannot be deleted; with
        // more rows it is shown only in editable mode.
        if (catches.size() == 1) {
            UiHelper.hideKeyboard(holder.speciesName);
            holder.removeImage.setVisibility(View.INVISIBLE);
        } else {
            if (editable) {
                holder.removeImage.setVisibility(View.VISIBLE);
            }
        }

        // The freshly inserted top row starts clean with errors cleared; every other bind marks
        // the row dirty, and validateAll then shows errors for missing or out-of-range fields in
        // editable mode.
        if (hasNewEntry && (position == 0)) {
            holder.dirty = false;
            holder.clearErrors();
        } else {
            holder.dirty = true;
            holder.validateAll();
        }

        // Focuses the new row's species field and opens the keyboard, except for rows created as
        // offal tote entries. hasNewEntry is cleared only on this path, which ends the new-entry
        // handling for later binds.
        if ((position == 0) && hasNewEntry && !catchRecord.offalToteEntry) {
            holder.speciesName.requestFocus();
            Helpers.showKeyboard(holder.speciesName);
            holder.clearErrors();

            hasNewEntry = false;
        }
    }

    @NonNull
    @Override
    public CatchRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pref_offload_record_catch_row, parent, false);
        return new CatchRowHolder(v);
    }

    /**
     * Remove the catch that has the same uuid
     *
     * @param catchRecord    The specific catch to remove
     */
    public void removeCatch(OffloadRecordCatch catchRecord) {
        // Matches by uuid rather than object identity and stops after the first match; a uuid not
        // in the list changes nothing. Dropping to one row rebinds everything so the survivor
        // hides its remove icon; otherwise only the removed position is announced.
        for (int i = 0; i < catches.size(); i++) {
            if (catches.get(i).getUuid().equals(catchRecord.getUuid())) {
                catches.remove(i);

                if (catches.size() == 1) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(i);
                }

                break;
            }
        }
    }

    /**
     * Confirm deletion of a catch
     */
    public void confirmDelete(final OffloadRecordCatch catchRecord, final View view, final CatchRowHolder holder) {
        // Dialog text is built from what the row displays rather than from the record, except the
        // tote count.
        String speciesName = (holder.speciesName.getText() == null) ? "" : holder.speciesName.getText().toString();
        String buyerProcessor = (holder.buyerName.getText() == null) ? "" : holder.buyerName.getText().toString();
        String productWeight = (holder.productWeight.getText() == null) ? "" : holder.productWeight.getText().toString();
        String state = "";
        String form = "";

        if (holder.stateSpinner.getSelectedItemPosition() > 0) {
            state = holder.stateSpinner.getSelectedItem().toString();
        }

        if (holder.formSpinner.getSelectedItemPosition() > 0) {
            form = holder.formSpinner.getSelectedItem().toString();
        }

        String totes = "0";
        if (catchRecord != null && catchRecord.getTotes() != null) {
            totes = String.valueOf(catchRecord.getTotes().size());
        }

        Boolean isBuyerProcessorSet = !buyerProcessor.isEmpty();
        // Totes count as set when the totes button is visible, not by the record's tote count;
        // onBindViewHolder also shows the button for rows with blank or 0 weight.
        Boolean isTotesSet = (holder.totesButton.getVisibility() == View.VISIBLE);
        Boolean isProductWeightSet = !productWeight.isEmpty();
        Boolean isStateSet = !state.isEmpty();
        Boolean isFormSet = !form.isEmpty();

        // Set values blank to -- Not Specified --
        if (!isBuyerProcessorSet) {
            buyerProcessor = ResourceHelper.getString(R.string.message_not_specified);
        }

        if (!isStateSet) {
            state = ResourceHelper.getString(R.string.message_not_specified);
        }

        if (!isFormSet) {
            form = ResourceHelper.getString(R.string.message_not_specified);
        }

        if (!isTotesSet) {
            totes = ResourceHelper.getString(R.string.message_not_specified);
        }

        if (!isProductWeightSet) {
            productWeight = ResourceHelper.getString(R.string.message_not_specified);
        }

        // Use a separate title when no species is entered
        String confirmTitle = "";
        if (speciesName.isEmpty()) {
            confirmTitle = ResourceHelper.getString(R.string.delete_catch_row_dialog_title_blank_species_format);
        } else {
            confirmTitle = String.format(ResourceHelper.getString(R.string.delete_catch_row_dialog_title_format), speciesName);
        }

        // Set confirmation prompt message with appropriate values
        String confirmMessage = String.format(ResourceHelper.getString(R.string.delete_catch_row_dialog_message_format), buyerProcessor, state, form, totes, productWeight);

        // Cancel only dismisses. Remove deletes the record, refreshes duplicate markings, rewrites
        // the stored suggestions and JSON through saveSpeciesToPrefs, and then notifies the
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(confirmMessage)
                .setTitle(confirmTitle)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal comes first so saveSpeciesToPrefs and the listener see the
                        // shortened list.
                        removeCatch(catchRecord);
                        Helpers.hideKeyboard(view);
                        holder.refreshDuplicates();
                        saveSpeciesToPrefs();

                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Walks every row once for two jobs: rows with at least one field filled are collected for the
     * JSON hand-off, and for those rows the species name is recorded in a per-user suggestion set
     * kept in the pref_stored_user_species preferences file under the user id. Returns false only
     * when the JSON re-parse fails.
     */
    public boolean saveSpeciesToPrefs() {
        final SharedPreferences prefs = context.getSharedPreferences("pref_stored_user_species", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        List<String> catchSuggestions = new ArrayList<String>();

        String userId = TrawlerActivity.currentUser.getUserId();
        ArrayList<OffloadRecordCatch> completeCatches = new ArrayList<>();

        for (int i = 0; i < catches.size(); i++) {
            OffloadRecordCatch catchRecord = catches.get(i);
            if (catchRecord != null) {
                // Each field counts as empty at its unset marker: 0 for species and buyer ids, a
                // negative id for category, state and form, 0 or null for the numbers, and a null
                // or empty tote list.
                boolean speciesEmpty = (catchRecord.getSpeciesId() == 0);
                boolean buyerProcessorEmpty = (catchRecord.getBuyerProcessorId() == 0);
                boolean categoryEmpty = (catchRecord.getCategoryId() < 0);
                boolean stateEmpty = (catchRecord.getStateId() < 0);
                boolean formEmpty = (catchRecord.getFormId() < 0);
                boolean productWeightEmpty = (catchRecord.getProductWeight().equals(0.0));
                boolean roundWeightEmpty = ((catchRecord.getRoundWeight() == null) || catchRecord.getRoundWeight().equals(0));
                boolean totesEmpty = ((catchRecord.getTotes() == null) || (catchRecord.getTotes().size() == 0));
                boolean piecesEmpty = ((catchRecord.getPieces() == null) || catchRecord.getPieces().equals(0));
                boolean conversionEmpty = ((catchRecord.getConversionFactor() == null) || catchRecord.getConversionFactor().equals(0.0));

                // Skip rows where nothing has been filled in
                if (!(speciesEmpty &&
                    buyerProcessorEmpty &&
                    categoryEmpty &&
                    stateEmpty &&
                    formEmpty &&
                    productWeightEmpty &&
                    roundWeightEmpty &&
                    totesEmpty &&
                    piecesEmpty &&
                    conversionEmpty)) {
                    completeCatches.add(catchRecord);
                    // Species titles come from the extended_species list; an empty title skips the
                    // suggestion step for that row but the row is still sent as JSON.
                    String speciesName = Helpers.getTitleById(catchRecord.getSpeciesId(), "extended_species");

                    if ( ! speciesName.isEmpty() ) {
                        // Suggestion entries are a seconds timestamp followed directly by the
                        // species name. Subtracting i + 101 gives rows saved in one pass distinct,
                        // slightly older stamps, with earlier rows newer; for example, at
                        // 1000000500 seconds, row 0 with species Cod gives 1000000399Cod.
                        String catchString = (System.currentTimeMillis() / 1000) - (i + 100 + 1) + speciesName;

                        // Suggestions are kept only for a known user; a null id or "-1" skips
                        // them.
                        if (userId != null && !userId.equals("-1") && !catchString.isEmpty() ) {
                            // The stored set is re-read for each row, so a change applied for an
                            // earlier row in the same pass is included.
                            Set<String> existingCatchSuggestions = prefs.getStringSet(userId, null);
                            if (existingCatchSuggestions != null) {
                                catchSuggestions = new ArrayList<String>(existingCatchSuggestions);
                            }

                            // Drop the oldest suggestion once more than 14 are stored
                            if (catchSuggestions.size() > 14) {
                                // Collections.min compares strings, which orders equal-length
                                // numeric timestamps chronologically, so the smallest is the
                                // oldest. Removing before adding keeps the set written here at no
                                // more than fifteen entries.
                                catchSuggestions.remove(Collections.min(catchSuggestions));
                            }

                            // Compare and replace existing suggestion if found
                            boolean found = false;
                            for (int j = 0; j < catchSuggestions.size(); j++) {
                                // substring(10) skips the ten-character timestamp and compares the
                                // names, so the same species gets its stamp refreshed instead of a
                                // second entry; every matching entry is replaced, not just the
                                // first.
                                if ( catchSuggestions.get(j).substring(10).equals( catchString.substring(10) ) ) {
                                    catchSuggestions.set(j, catchString);
                                    found = true;
                                }
                            }

                            if ( !found ) {
                                // New names go to the front of the list, which is then turned into
                                // a LinkedHashSet, dropping exact repeats, and written with apply.
                                catchSuggestions.add(0, catchString);
                            }

                            Set<String> catchSuggestionSet = new LinkedHashSet<>(catchSuggestions);
                            editor.putStringSet(userId, catchSuggestionSet).apply();
                        }
                    }
                }
            }
        }

        // Complete rows are serialized with Gson and re-parsed as an org.json array for
        // FormCallback. A parse failure returns false and leaves childActivityReturned untouched.
        Gson gson = new GsonBuilder().create();
        String completeCatchesData = gson.toJson(completeCatches);

        try {
            if (listener != null) {
                JSONArray completeCatchesArray = new JSONArray(completeCatchesData);
                listener.onJsonArray(completeCatchesArray);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return false;
        }

        ((MainActivity)activity).childActivityReturned = true;
        return true;
    }

    /**
     * Get the number of catches
     *
     * @return the number of catches
     */
    @Override
    public int getItemCount() {
        return catches.size();
    }

    /**
     * Inner class, so each row reads the adapter's catches, listener, editable flag and formats.
     * The int ids cache what the row's inputs currently resolve to, with 0 or -1 meaning none, and
     * the touched and filtering flags separate user actions from the programmatic updates made
     * during binding.
     */
    public class CatchRowHolder extends RecyclerView.ViewHolder {
        private AutoCompleteTextView speciesName;
        private AutoCompleteTextView buyerName;
        public Spinner categorySpinner;
        public Spinner stateSpinner;
        public Spinner formSpinner;
        public EditText productWeight;
        public EditText conversionEdit;
        public EditText roundWeight;
        public EditText pieceCount;
        public Button totesButton;
        public ImageView removeImage;
        /**
         * Once true, the isEditable checks let validation show error messages; a freshly inserted
         * row stays false until the user edits species or buyer text or leaves a field.
         */
        public boolean dirty;
        /**
         * Set by the text watchers when the typed value differs from the record or the record held
         * 0; reset when a number field gains focus and checked when it loses focus to decide
         * whether to save.
         */
        public boolean valueChanged;
        int speciesId;
        int formCode;
        int buyerId;
        int stateId;
        /**
         * Set by a touch on the matching spinner and cleared after the next selection, so
         * setSelection calls from binding do not save, refresh duplicates or look up factors.
         */
        boolean formTouched;
        boolean categoryTouched;
        boolean stateTouched;
        /**
         * While true, typing in the autocomplete field re-runs its adapter's filter; a touch turns
         * it on, and leaving the field or binding the row turns it off.
         */
        boolean speciesFiltering;
        boolean buyerFiltering;
        public OffloadRecordCatch catchRecord;
        /**
         * Set to this holder in onBindViewHolder; the remove click passes it to confirmDelete, and
         * refreshDuplicates resets its background.
         */
        public CatchRowHolder viewHolder;
        /**
         * A new pair of filter adapters is made per holder over offloadState's species and buyer
         * lists.
         */
        public FilterableItemAdapter speciesAdapter;
        public FilterableItemAdapter buyerAdapter;

        /**
         * Finds the row views, attaches their adapters and installs all listeners once for the
         * holder's life; the listeners read catchRecord at event time, which onBindViewHolder
         * replaces on each bind.
         */
        public CatchRowHolder(View view) {
            super(view);
            speciesName = (AutoCompleteTextView) view.findViewById(R.id.species_name_autocompletetextview);
            buyerName = (AutoCompleteTextView) view.findViewById(R.id.buyer_processor_name_autocompletetextview);
            productWeight = (EditText) view.findViewById(R.id.species_product_weight_edittext);
            conversionEdit = (EditText) view.findViewById(R.id.species_conversion_edittext);
            roundWeight = (EditText) view.findViewById(R.id.species_round_weight_edittext);
            pieceCount = (EditText) view.findViewById(R.id.species_pieces_edittext);
            categorySpinner = (Spinner) view.findViewById(R.id.category_spinner);
            stateSpinner = (Spinner) view.findViewById(R.id.state_spinner);
            formSpinner = (Spinner) view.findViewById(R.id.form_spinner);
            totesButton = (Button) view.findViewById(R.id.totes_button);
            removeImage = (ImageView) view.findViewById(R.id.remove_catch_image_view);

            // These adapter fields are null in a new holder, so each holder builds its own pair.
            if(speciesAdapter == null) {

                speciesAdapter =
                        new FilterableItemAdapter(activity, R.layout.catch_details_autocomplete_drop_down, offloadState.speciesList);
            }

            if(buyerAdapter == null) {
                buyerAdapter =
                        new FilterableItemAdapter(activity, R.layout.catch_details_autocomplete_drop_down, offloadState.buyerProcessors);
            }

            if(speciesName.getAdapter() == null) {
                speciesName.setAdapter(speciesAdapter);
            }

            if(buyerName.getAdapter() == null) {
                buyerName.setAdapter(buyerAdapter);
            }

            // The three spinner adapters are the fragment's own objects shared by every row, so
            // each row offers the same entries and position 0 is the common placeholder.
            if(categorySpinner.getAdapter() == null) {
                categorySpinner.setAdapter(offloadState.categorySpinner);
            }

            if(stateSpinner.getAdapter() == null) {
                stateSpinner.setAdapter(offloadState.stateSpinner);
            }

            if(formSpinner.getAdapter() == null) {
                formSpinner.setAdapter(offloadState.formSpinner);
            }

            // Starts a new row with no error marks.
            clearErrors();

            // A click on either autocomplete field opens its dropdown even when the text is empty
            // or already complete.
            speciesName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speciesName.showDropDown();
                }
            });

            buyerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyerName.showDropDown();
                }
            });

            // Input type is fixed when the holder is made, not on bind: UoM 0 gets whole numbers
            // with the seven-character limit, other values get decimals with the decimal filter.
            if (DocksideOffloadCatchField.UoM == 0) {
                productWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
                productWeight.setFilters(weightFilters);
                roundWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                productWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                productWeight.setFilters(conversionFilters);
                roundWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            // Installed for read-only rows as well. onTextChanged recomputes round weight on each
            // change and toggles the totes button: while the field is enabled the button shows
            // only for blank or "0" text, and a disabled field, as on a row with totes, keeps it
            // visible.
            productWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    double roundWeight = calculateWeight(productWeight, conversionEdit);

                    if (roundWeight > 0) {
                        CatchRowHolder.this.roundWeight.setText(wholeFormat.format(roundWeight));
                    } else {
                        CatchRowHolder.this.roundWeight.setText("");
                    }
                    CatchRowHolder.this.roundWeight.setEnabled(false);

                    if (productWeight.isEnabled()) {
                        if (s.toString().equals("") || s.toString().equals("0") || s.toString() == null) {
                            totesButton.setVisibility(View.VISIBLE);
                        } else {
                            totesButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        totesButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Commits the parsed weight to the record, with commas removed and unparseable
                    // text as 0, so "1,250" is stored as 1250.0; valueChanged is flagged when the
                    // stored value was 0 or differs.
                    double productWeight = parseWeight(s.toString());
                    if ((catchRecord != null) && (catchRecord.getProductWeight() == 0)) {
                        valueChanged = true;
                    } else if ((catchRecord != null) && (catchRecord.getProductWeight() != null) && (catchRecord.getProductWeight() != productWeight)) {
                        valueChanged = true;
                    }
                    if (catchRecord != null) {
                        catchRecord.setProductWeight(productWeight);
                    }

                    if (editable && listener != null) {
                        listener.onFinish();
                    }
                }
            });

            // Keeps the record's round weight in step with the displayed derived value, truncated
            // to int; the field is disabled, so its text is changed only by this code.
            roundWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    double readRoundWeight = readRoundWeight();
                    if (catchRecord != null) {
                        catchRecord.setRoundWeight((int)readRoundWeight);
                    }
                }
            });

            conversionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A lone "." becomes "0." with the cursor at the end; that setText re-enters
                    // this watcher with "0.", which takes the else branch and recomputes round
                    // weight.
                    if (s.toString().equalsIgnoreCase(".")) {
                        conversionEdit.setText("0.");
                        conversionEdit.setSelection(conversionEdit.length());
                    } else {
                        double roundWeight = calculateWeight(productWeight, conversionEdit);

                        if (roundWeight > 0) {
                            CatchRowHolder.this.roundWeight.setText(wholeFormat.format(roundWeight));
                        } else {
                            CatchRowHolder.this.roundWeight.setText("");
                        }

                        CatchRowHolder.this.roundWeight.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Validates as the user types but shows errors only for a dirty row.
                    if (editable) {
                        validateConversion(isEditable(dirty, true));
                    }

                    // The parsed factor is committed with the same change tracking as product
                    // weight; empty text stores 0.
                    String conversionEditText = s.toString().replace(",", "");

                    double conversionFactor = 0;

                    if (!conversionEditText.isEmpty()) {
                        conversionFactor = Double.valueOf(conversionEditText);
                    }

                    if ((catchRecord != null) && (catchRecord.getConversionFactor() == 0)) {
                        valueChanged = true;
                    } else if ((catchRecord != null) && (catchRecord.getConversionFactor() != null) && (catchRecord.getConversionFactor() != conversionFactor)) {
                        valueChanged = true;
                    }
                    if (catchRecord != null) {
                        catchRecord.setConversionFactor(conversionFactor);
                    }

                    if (editable && listener != null) {
                        listener.onFinish();
                    }
                }
            });

            pieceCount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text counts as 0 pieces; the value and change flag are handled like
                    // product weight.
                    int pieces = !s.toString().isEmpty() ? Integer.valueOf(s.toString()) : 0;

                    if ((catchRecord != null) && (catchRecord.getPieces() == 0)) {
                        valueChanged = true;
                    } else if ((catchRecord != null) && (catchRecord.getPieces() != null) && (catchRecord.getPieces() != pieces)) {
                        valueChanged = true;
                    }
                    if (catchRecord != null) {
                        catchRecord.setPieces(pieces);
                    }

                    if (editable && listener != null) {
                        listener.onFinish();
                    }
                }
            });

            // Everything below exists only in editable mode, so read-only rows get no selection,
            // focus, filtering or remove handling.
            if (editable) {
                // Returning false lets the spinner still handle the touch and open normally; the
                // flag only records that the user started the change.
                stateSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        stateTouched = true;
                        return false;
                    }
                });

                // For a user selection: shows errors if dirty, resolves the selected text to a
                // state id, saves, then looks up the conversion factor for the species, state and
                // form and overwrites the current factor when a positive one exists. Duplicate
                // markings are refreshed after that.
                stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        if (stateTouched) {
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                            validateState(dirty);

                            // The id is found by trimmed display name in speciesStates rather than
                            // by spinner position.
                            int stateId = Helpers.findIdByTrimmedName(stateSpinner.getSelectedItem().toString().trim(), offloadState.speciesStates);
                            CatchRowHolder.this.stateId = stateId;
                            catchRecord.setStateId(stateId);
                            saveSpeciesToPrefs();

                            // A lookup result of 0 or less leaves the current factor as it is; a
                            // result of 2.5 sets the field to 2.5, which through its watcher also
                            // updates round weight and the record.
                            double conversionFactorBySpeciesState = FactorCalculator.lookupFactor(offloadState.speciesList, catchRecord.getSpeciesId(), catchRecord.getStateId(), catchRecord.getFormId(), formId);
                            if (conversionFactorBySpeciesState > 0) {
                                conversionEdit.setText(String.valueOf(conversionFactorBySpeciesState));
                            }

                            refreshDuplicates();
                            stateTouched = false;

                            if (editable && listener != null) {
                                listener.onFinish();
                            }
                        }
                    }

                    // Clears the touch flag so a later programmatic selection is not taken as the
                    // user's.
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                        validateState(dirty);
                        stateTouched = false;
                    }

                });

                formSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        formTouched = true;
                        return false;
                    }
                });

                // Same flow as state, except duplicates are refreshed before the factor lookup.
                formSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        if (formTouched) {
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                            validateForm(dirty);

                            int formCode = Helpers.findIdByTrimmedName(formSpinner.getSelectedItem().toString().trim(), offloadState.speciesForms);
                            CatchRowHolder.this.formCode = formCode;
                            catchRecord.setFormId(formCode);
                            saveSpeciesToPrefs();
                            refreshDuplicates();

                            double conversionFactorByForm = FactorCalculator.lookupFactor(offloadState.speciesList, catchRecord.getSpeciesId(), catchRecord.getStateId(), catchRecord.getFormId(), formId);
                            if (conversionFactorByForm > 0) {
                                conversionEdit.setText(String.valueOf(conversionFactorByForm));
                            }

                            formTouched = false;

                            if (editable && listener != null) {
                                listener.onFinish();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                        validateForm(dirty);
                        formTouched = false;
                    }

                });

                categorySpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        categoryTouched = true;
                        return false;
                    }
                });

                // Category only updates the record, saves and refreshes duplicate markings; it is
                // not part of the factor lookup.
                categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        if (categoryTouched) {
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                            validateCategory(dirty);

                            int catCode = Helpers.findIdByTrimmedName(categorySpinner.getSelectedItem().toString().trim(), offloadState.speciesCategories);

                            catchRecord.setCategoryId(catCode);
                            saveSpeciesToPrefs();
                            refreshDuplicates();

                            categoryTouched = false;

                            if (editable && listener != null) {
                                listener.onFinish();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                        validateCategory(dirty);
                        categoryTouched = false;
                    }

                });

                // Arms filtering and filters at once by the current text, so the dropdown opened
                // by the click lists matching names.
                speciesName.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        speciesFiltering = true;
                        if (!speciesName.getText().toString().isEmpty()) {
                            speciesAdapter.getFilter().filter(speciesName.getText().toString());
                        }
                        return false;
                    }
                });

                buyerName.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        buyerFiltering = true;
                        if (!buyerName.getText().toString().isEmpty()) {
                            buyerAdapter.getFilter().filter(buyerName.getText().toString());
                        }
                        return false;
                    }
                });

                // Any text change, including one made during binding, marks the row dirty;
                // filtering runs only after a touch has armed it.
                speciesName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        dirty = true;
                        if (speciesFiltering) {
                            speciesAdapter.getFilter().filter(s.toString());
                        }
                    }
                });

                buyerName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        dirty = true;
                        if (buyerFiltering) {
                            buyerAdapter.getFilter().filter(s.toString());
                        }
                    }
                });

                speciesName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (editable) {
                            String name = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
                            // A "-----" entry picked from the dropdown clears the field and
                            // selects nothing.
                            if (name.equals("-----")) {
                                speciesName.setText("");
                                return;
                            }
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                            validateSpecies(dirty);
                            boolean speciesIsNew = true; // We assume the species name is new until it is found in our species list

                            // The id is reset to 0 after each entry that does not match, and the
                            // loop stops at the first case-insensitive name match, so the result
                            // is the matched id or 0; an empty list leaves it unchanged.
                            // Suggestions are saved only on a match.
                            for (int i = 0; i < offloadState.speciesList.size(); i++) {
                                ListData.ListEntry species = offloadState.speciesList.get(i);
                                if (species.name.equalsIgnoreCase(name)) {
                                    speciesId = species.id;
                                    catchRecord.setSpeciesId(speciesId);
                                    speciesIsNew = false;
                                    saveSpeciesToPrefs();
                                    break;
                                }
                                speciesId = 0;
                                catchRecord.setSpeciesId(0);
                            }

                            // A factor is looked up only when the name resolved; an unknown name
                            // keeps the current factor.
                            if (!speciesIsNew) {
                                // Get conversion factor for newly selected species
                                double conversionFactorBySpeciesId = FactorCalculator.lookupFactor(offloadState.speciesList, catchRecord.getSpeciesId(), catchRecord.getStateId(), catchRecord.getFormId(), formId);
                                if (conversionFactorBySpeciesId > 0) {
                                    conversionEdit.setText(String.valueOf(conversionFactorBySpeciesId));
                                }
                            }

                            // validateSpecies ran before the id was resolved, so the error it may
                            // have set for the previous id is cleared here after the pick.
                            refreshDuplicates();
                            speciesName.setError(null);
                            CatchRowHolder.this.dirty = true;

                            if (editable && listener != null) {
                                listener.onFinish();
                            }
                        }
                    }
                });

                // On leaving the field, free-typed text is resolved to an id the same way as a
                // dropdown pick, so typing a species name exactly, in any letter case, selects it
                // and unknown text sets 0. No factor lookup or suggestion save happens on this
                // path, and validation runs before the id is resolved.
                speciesName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            String name = speciesName.getText().toString();
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                            validateSpecies(dirty);

                            for (int i = 0; i < offloadState.speciesList.size(); i++) {
                                ListData.ListEntry species = offloadState.speciesList.get(i);
                                if (species.name.equalsIgnoreCase(name)) {
                                    speciesId = species.id;
                                    catchRecord.setSpeciesId(speciesId);
                                    break;
                                }
                                speciesId = 0;
                                catchRecord.setSpeciesId(0);
                            }

                            CatchRowHolder.this.dirty = true;

                            if (editable && listener != null) {
                                listener.onFinish();
                            }

                            speciesFiltering = false;
                        }

                    }

                });

                // Buyer text is resolved on focus loss like species, but here a match also saves
                // through saveSpeciesToPrefs.
                buyerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            String name = buyerName.getText().toString();
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);
                            validateBuyer(dirty);
                            for (int i = 0; i < offloadState.buyerProcessors.size(); i++) {
                                ListData.ListEntry buyerProcessor = offloadState.buyerProcessors.get(i);
                                if (buyerProcessor.name.equalsIgnoreCase(name)) {
                                    buyerId = buyerProcessor.id;
                                    catchRecord.setBuyerProcessorId(buyerId);
                                    saveSpeciesToPrefs();
                                    break;
                                }
                                buyerId = 0;
                                catchRecord.setBuyerProcessorId(0);
                            }
                            if (editable && listener != null) {
                                listener.onFinish();
                            }
                            buyerFiltering = false;
                        }
                    }

                });

                // Unlike the species dropdown, no "-----" check is made here; after resolving the
                // id it refreshes duplicates and clears the field error.
                buyerName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (editable) {
                            String name = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
                            boolean dirty = isEditable(CatchRowHolder.this.dirty, true);

                            validateBuyer(dirty);

                            for (int i = 0; i < offloadState.buyerProcessors.size(); i++) {
                                ListData.ListEntry buyerProcessor = offloadState.buyerProcessors.get(i);
                                if (buyerProcessor.name.equalsIgnoreCase(name)) {
                                    buyerId = buyerProcessor.id;
                                    catchRecord.setBuyerProcessorId(buyerId);
                                    saveSpeciesToPrefs();
                                    break;
                                }
                                buyerId = 0;
                                catchRecord.setBuyerProcessorId(0);
                            }

                            refreshDuplicates();
                            buyerName.setError(null);

                            if (editable && listener != null) {
                                listener.onFinish();
                            }
                        }
                    }
                });

                // Recomputes round weight on any focus change. Losing focus marks the row dirty
                // and shows weight and pieces errors together, since each rule reads the other
                // field; gaining focus resets valueChanged, and losing it saves only if a watcher
                // flagged a change in editable mode.
                productWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        double roundWeight = calculateWeight(productWeight, conversionEdit);

                        if (roundWeight > 0) {
                            CatchRowHolder.this.roundWeight.setText(wholeFormat.format(roundWeight));
                        } else {
                            CatchRowHolder.this.roundWeight.setText("");
                        }

                        CatchRowHolder.this.roundWeight.setEnabled(false);
                        if (!b) {
                            CatchRowHolder.this.dirty = true;
                            validateProductWeight(true);
                            validatePieces(true);
                        }

                        if (b) {
                            valueChanged = false;
                        }

                        if ((!b && valueChanged) && editable) {
                            saveSpeciesToPrefs();
                        }
                    }

                });

                // Same focus handling as product weight, validating only the conversion factor.
                conversionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        double roundWeight = calculateWeight(productWeight, conversionEdit);

                        if (roundWeight > 0) {
                            CatchRowHolder.this.roundWeight.setText(wholeFormat.format(roundWeight));
                        } else {
                            CatchRowHolder.this.roundWeight.setText("");
                        }

                        CatchRowHolder.this.roundWeight.setEnabled(false);
                        if (!b) {
                            CatchRowHolder.this.dirty = true;
                            validateConversion(true);
                        }

                        if (b) {
                            valueChanged = false;
                        }

                        if ((!b && valueChanged) && editable) {
                            saveSpeciesToPrefs();
                        }
                    }
                });

                // Leaving pieces validates both pieces and product weight, because a positive
                // piece count makes a zero weight fail.
                pieceCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            CatchRowHolder.this.dirty = true;
                            validatePieces(true);
                            validateProductWeight(true);
                        }

                        if (b) {
                            valueChanged = false;
                        }

                        if ((!b && valueChanged) && editable) {
                            saveSpeciesToPrefs();
                        }
                    }
                });

                removeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // viewHolder is this holder, so the dialog reads this row's displayed
                        // values.
                        confirmDelete(catchRecord, view, viewHolder);
                    }
                });
            }
        }

        // True only when every field check fails
        public boolean isValid() {
            // Each check runs with showError false, which still clears errors on the fields that
            // pass; refreshDuplicates uses the result to decide whether to compare rows.
            boolean result = false;
            result |= validateSpecies(false);
            result |= validateBuyer(false);
            result |= validateCategory(false);
            result |= validateForm(false);
            result |= validateState(false);
            result |= validateProductWeight(false);
            result |= validateConversion(false);
            result |= validatePieces(false);

            return !result;
        }

        /**
         * Checks the cached id, not the text, so typed text that has not been resolved yet fails
         * while the id is 0. A pass clears the error; a failure sets it only when showError is
         * true.
         */
        public boolean validateSpecies(boolean showError) {
            if (0 == speciesId) {
                if (showError) {
                    speciesName.setError("Must specify a Species");
                }
                return false;
            } else {
                speciesName.setError(null);
                return true;
            }
        }

        /**
         * Same rule as validateSpecies, applied to the cached buyer id.
         */
        public boolean validateBuyer(boolean showError) {
            if (0 == buyerId) {
                if (showError) {
                    buyerName.setError("Must specify a Buyer/Processor");
                }
                return false;
            } else {
                buyerName.setError(null);
                return true;
            }
        }

        /**
         * Position 0 is the placeholder and fails. The error is set on the spinner's selected view
         * through post, which defers the change to the UI thread's queue, and a null selected view
         * is skipped.
         */
        public boolean validateState(boolean showError) {
            if (0 == stateSpinner.getSelectedItemPosition()) {
                if (showError) {
                    stateSpinner.post(new Runnable() {
                        public void run() {
                            CheckedTextView view = (CheckedTextView) stateSpinner.getSelectedView();
                            if (view != null) {
                                view.setError("Must specify a State");
                            }
                        }
                    });
                }
                return false;
            } else {
                stateSpinner.post(new Runnable() {
                    public void run() {
                        CheckedTextView view = (CheckedTextView) stateSpinner.getSelectedView();
                        if (view != null) {
                            view.setError(null);
                        }
                    }
                });
                return true;
            }
        }

        /**
         * Same placeholder rule and deferred error handling as validateState.
         */
        public boolean validateForm(boolean showError) {
            if (0 == formSpinner.getSelectedItemPosition()) {
                if (showError) {
                    formSpinner.post(new Runnable() {
                        public void run() {
                            CheckedTextView view = (CheckedTextView) formSpinner.getSelectedView();
                            if (view != null) {
                                view.setError("Must specify a Form");
                            }
                        }
                    });
                }
                return false;
            } else {
                formSpinner.post(new Runnable() {
                    public void run() {
                        CheckedTextView view = (CheckedTextView) formSpinner.getSelectedView();
                        if (view != null) {
                            view.setError(null);
                        }
                    }
                });
                return true;
            }
        }

        /**
         * Same placeholder rule and deferred error handling as validateState.
         */
        public boolean validateCategory(boolean showError) {
            if (0 == categorySpinner.getSelectedItemPosition()) {
                if (showError) {
                    categorySpinner.post(new Runnable() {
                        public void run() {
                            CheckedTextView view = (CheckedTextView) categorySpinner.getSelectedView();
                            if (view != null) {
                                view.setError("Must specify a Category");
                            }
                        }
                    });
                }
                return false;
            } else {
                categorySpinner.post(new Runnable() {
                    public void run() {
                        CheckedTextView view = (CheckedTextView) categorySpinner.getSelectedView();
                        if (view != null) {
                            view.setError(null);
                        }
                    }
                });
                return true;
            }
        }

        /**
         * Blank text fails, values above 9,999,999 fail, and unparseable text counts as 0. Zero
         * passes unless pieces are above 0 or the row is an SSR catch; for example weight 0 with 5
         * pieces fails, while weight 0 with blank pieces on a non-SSR row passes. Failures set the
         * message only when showError is true.
         */
        public boolean validateProductWeight(boolean showError) {
            String productWeightText = productWeight.getText().toString();
            if (!productWeightText.isEmpty()) {
                double productWeight = 0;
                try {
                    productWeightText = productWeightText.replace(",", "");
                    productWeight = Double.parseDouble(productWeightText);
                } catch (NumberFormatException nfe) {}

                if (productWeight > 9999999) {
                    if (showError) {
                        this.productWeight.setError("Must be less than 9,999,999");
                    }
                    return false;
                } else if (productWeight <= 0) {
                    if (productWeight == 0) {
                        String pieces = pieceCount.getText().toString();

                        // Product weight cannot be 0 if pieces are present
                        if (!pieces.isEmpty() && (Integer.parseInt(pieces) > 0)) {
                            if (showError) {
                                this.productWeight.setError("Must be greater than zero");
                            }
                            return false;
                        } else if (isSsrCatch(catchRecord)) {
                            if (showError) {
                                this.productWeight.setError("Must be greater than zero");
                            }
                            return false;
                        }

                        // A zero weight is accepted otherwise
                        showError = false;
                    }

                    if (showError) {
                        this.productWeight.setError("Must be greater than zero");
                        return false;
                    }
                }

                this.productWeight.setError(null);
                return true;
            } else {
                if (showError) {
                    productWeight.setError("Must not be empty");
                }
                return false;
            }
        }

        /**
         * Accepts a factor greater than 0 and at most 10 after removing commas; 2.5 passes, while
         * 10.5 and 0 fail. Empty text fails.
         */
        public boolean validateConversion(boolean showError) {
            if (!this.conversionEdit.getText().toString().isEmpty()) {
                String conversionEditText = this.conversionEdit.getText().toString();
                conversionEditText = conversionEditText.replace(",", "");

                if (Double.parseDouble(conversionEditText) > 10) {
                    if (showError) {
                        this.conversionEdit.setError("Must be less than 10");
                    }
                    return false;
                } else if (Double.parseDouble(conversionEditText) <= 0) {
                    if (showError) {
                        this.conversionEdit.setError("Must be greater than zero");
                    }
                    return false;
                } else {
                    this.conversionEdit.setError(null);
                    return true;
                }
            } else {
                if (showError) {
                    this.conversionEdit.setError("Must not be empty");
                }
                return false;
            }
        }

        /**
         * Blank or 0 pieces pass unless the row is an SSR catch with a positive product weight;
         * negatives fail, and text Integer.parseInt rejects reports Invalid Entry. For example an
         * SSR row with weight 120 and 0 pieces fails, while the same row with blank weight passes.
         */
        private boolean validatePieces(boolean showError) {
            boolean ssrCatch = isSsrCatch(catchRecord);

            String productWeightVal = this.productWeight.getText().toString();
            String pieceCountText = pieceCount.getText().toString();
            try {
                if (!pieceCountText.isEmpty()) {
                    int numPieces = Integer.parseInt(pieceCountText);

                    if (numPieces < 0) {
                        if (showError) {
                            pieceCount.setError("Cannot be less than zero");
                        }
                        return false;
                    } else if ((numPieces == 0) && ssrCatch && !productWeightVal.isEmpty() && (parseWeight(productWeightVal) > 0)) {
                        if (showError) {
                            pieceCount.setError("Must be greater than zero");
                        }
                        return false;
                    }
                } else if (ssrCatch && !productWeightVal.isEmpty() && (parseWeight(productWeightVal) > 0)) {
                    if (showError) {
                        pieceCount.setError("Cannot be blank");
                    }
                    return false;
                }
            } catch (NumberFormatException ignored) {
                if (showError) {
                    pieceCount.setError("Invalid Entry");
                }
                    
                return false;
            }

            this.pieceCount.setError(null);
            return true;
        }

        /**
         * Spinner errors are cleared through post, like the validators, so they disappear once the
         * UI queue runs.
         */
        public void clearErrors() {
            speciesName.setError(null);
            buyerName.setError(null);
            categorySpinner.post(new Runnable() {
                public void run() {
                    CheckedTextView view = (CheckedTextView) categorySpinner.getSelectedView();
                    if (view != null) {
                        view.setError(null);
                    }
                }
            });
            formSpinner.post(new Runnable() {
                public void run() {
                    CheckedTextView view = (CheckedTextView) formSpinner.getSelectedView();
                    if (view != null) {
                        view.setError(null);
                    }
                }
            });
            stateSpinner.post(new Runnable() {
                public void run() {
                    CheckedTextView view = (CheckedTextView) stateSpinner.getSelectedView();
                    if (view != null) {
                        view.setError(null);
                    }
                }
            });
            productWeight.setError(null);
            conversionEdit.setError(null);
        }

        /**
         * Returns 0.0 for empty or unparseable text; "1,250.5" gives 1250.5 and "abc" gives 0.0.
         */
        public double parseWeight(String weight) {
            if (weight.length() > 0) {
                try {
                    // Strip commas before parsing
                    String productWeightText = weight.replace(",", "");
                    return Double.parseDouble(productWeightText);
                } catch (NumberFormatException ignored) {}
            }

            return 0.0;
        }

        /**
         * Reads the displayed derived value with commas removed, so "6,889" gives 6889.0; empty
         * text gives 0.0.
         */
        public double readRoundWeight() {
            if (roundWeight.getText().length() > 0) {
                String roundWeightText = roundWeight.getText().toString().replace(",", "");
                return Double.parseDouble(roundWeightText);
            }

            return 0.0;
        }

        /**
         * Runs every check, showing errors only when the row is dirty; read-only adapters skip
         * validation entirely.
         */
        public void validateAll() {
            if (editable) {
                validateSpecies(isEditable(dirty, true));
                validateBuyer(isEditable(dirty, true));
                validateCategory(isEditable(dirty, true));
                validateForm(isEditable(dirty, true));
                validateState(isEditable(dirty, true));
                validateProductWeight(isEditable(dirty, true));
                validateConversion(isEditable(dirty, true));
                validatePieces(isEditable(dirty, true));
            }
        }

        /**
         * With one row, the flag is cleared and the background reset. Otherwise, when isValid() is
         * false and a species is set, every ordered pair of rows is compared with the record's
         * equals: matching pairs get isDuplicateEntry set, are put in duplicateEntries and
         * rebound, and rows in the map whose flag is false are removed and rebound. Inside the
         * loop the local catchRecord shadows the holder's field.
         */
        public void refreshDuplicates() {
            if (catches.size() == 1) {
                catchRecord.isDuplicateEntry = false;
                viewHolder.itemView.setBackgroundColor(clearColor);
            } else if (!isValid() && (catchRecord.getSpeciesId() != 0)) {
                for (int i = 0; i < catches.size(); i++) {
                    OffloadRecordCatch outerCatch = catches.get(i);
                    if (duplicateEntries.get(outerCatch.getUuid()) != null) {
                        if (!outerCatch.isDuplicateEntry) {
                            outerCatch.isDuplicateEntry = false;
                            // notifyItemChanged with a payload rebinds the row; no payload
                            // overload of onBindViewHolder is present, so the full bind runs and
                            // repaints the background from duplicateEntries.
                            notifyItemChanged(i, outerCatch);
                            duplicateEntries.remove(outerCatch.getUuid());
                        }
                    }

                    for (int ii = 0; ii < catches.size(); ii++) {
                        if (i != ii) {
                            OffloadRecordCatch catchRecord = catches.get(ii);
                            if (duplicateEntries.get(catchRecord.getUuid()) != null) {
                                if (!catchRecord.isDuplicateEntry) {
                                    catchRecord.isDuplicateEntry = false;
                                    notifyItemChanged(ii, catchRecord);
                                    duplicateEntries.remove(catchRecord.getUuid());
                                }
                            }

                            if (outerCatch.equals(catchRecord)) {
                                outerCatch.isDuplicateEntry = true;
                                catchRecord.isDuplicateEntry = true;

                                duplicateEntries.put(outerCatch.getUuid(), outerCatch);
                                duplicateEntries.put(catchRecord.getUuid(), catchRecord);

                                notifyItemChanged(i, outerCatch);
                                notifyItemChanged(ii, catchRecord);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns editable && dirty; every call passes true for editable, so the result equals dirty
     * and decides whether validators show messages.
     */
    private boolean isEditable(boolean dirty, boolean editable) {
        return (editable && dirty);
    }

    /**
     * Converts kilograms to pounds
     */
    private double toPounds(double kilograms) {
        // For example 100 kilograms gives about 220.46 pounds.
        return kilograms * 2.204619884490967;
    }
}

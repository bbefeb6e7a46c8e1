/*
 * Backs an offal tote entry screen as a RecyclerView adapter with a header row (tote weight, tote
 * number and three spinners), one row per species at positions 1 to size, and a footer with
 * running totals at size+1. Editing a species percent works out that row's weight from the
 * header's tote weight, writes it into the model and recomputes the totals shown in the footer.
 * Changing the tote weight rescales every row's weight and rebinds the rows. The header and footer
 * holders are captured when bound, so totals, weight checks and validate rely on both having been
 * bound first. Duplicate species are tracked in a map keyed by species id, and flagged rows are
 * painted in the error colour.
 */
package com.lanleria.trawler.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.data.ToteSummary;
import com.lanleria.trawler.dsm.OffalToteSpecies;
import com.lanleria.trawler.dsm.tote.OffalToteFragment;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.FormListener;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Adapter for the Offal Tote card and list of species in that tote
 */
public class OffalToteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so one listener is shared by every adapter instance; it is told after species,
     * percent and removal edits, and may be null.
     */
    public static FormListener listener;
    private AppCompatActivity activity;
    /**
     * Used for kilogram values when UoM is 1: one decimal digit, with the separator forced on in
     * the constructor, so 12 shows as "12.0".
     */
    DecimalFormat decimalFormat = new DecimalFormat("###0.0");
    /**
     * Used for pounds and percents: no fraction digits, so 12.6 shows as "13".
     */
    DecimalFormat wholeFormat = new DecimalFormat("####");
    private List<OffalToteSpecies> species;
    private final OffalToteFragment fragment;

    /**
     * Running sums over all species rows, rebuilt from scratch by recalculateTotals and read by
     * the footer and validate.
     */
    double totalWeight = 0;
    double totalPercent = 0;
    /**
     * Set by addSpecies so the next bind of adapter position 1 takes focus and opens the keyboard;
     * cleared once that happens.
     */
    boolean pendingFocus;
    public int rowCount = 0;

    /**
     * Keyed by species id, so two equal rows with the same id share one key and the later put
     * replaces the earlier object.
     */
    private HashMap<Integer, OffalToteSpecies> duplicates = new HashMap<>();

    public HeaderHolder headerHolder;
    public FooterHolder footerHolder;

    int errorColor;
    int transparentColor;

    public OffalToteAdapter(List<OffalToteSpecies> items, OffalToteFragment fragment) {
        species = items;
        this.fragment = fragment;
        // The fragment must already be attached, since the activity is used for dialogs, toasts
        // and the species dropdown adapters.
        activity = (AppCompatActivity) fragment.getActivity();
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        errorColor = ResourceHelper.getColor(R.color.error_red);
        transparentColor = ResourceHelper.getColor(R.color.transparent);
    }

    /**
     * Adapter positions 1 to size map to list index position - 1; position 0 is the header and
     * size + 1 the footer.
     */
    private boolean isItemRow(int position) {
        return position > 0 && position <= species.size();
    }

    /**
     * Position is a list index, not an adapter position; the whole list is rebound, and
     * pendingFocus makes only adapter position 1 take focus, so the new row gets focus when
     * inserted at index 0.
     */
    public void addSpecies(int position, OffalToteSpecies i) {
        species.add(position, i);
        pendingFocus = true;
        notifyDataSetChanged();
    }

    /**
     * Sums each row's percent and weight; when UoM is not 1 each weight is rounded before adding,
     * so rows of 10.4 and 10.4 give 20, not 20.8. A row that throws is printed and skipped, and
     * the footer texts are then refreshed.
     */
    public void recalculateTotals() {
        totalPercent = 0;
        totalWeight = 0;

        for (int i = 0; i < species.size(); i++) {
            if (i == 0) {
                totalPercent = 0;
                totalWeight = 0;
            }
            try {
                totalPercent += species.get(i).getQuantity();

                if(DocksideOffloadCatchField.UoM == 1){
                    totalWeight += species.get(i).getWeight();
                }else{
                    totalWeight += Math.round(species.get(i).getWeight());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        updateTotalPercent();
        updateTotalWeight();
    }

    /**
     * The species must be in the list: indexOf matches by equals and the first equal row is the
     * one removed.
     */
    public void removeSpecies(OffalToteSpecies i) {
        int pos = species.indexOf(i);
        species.remove(pos);
        notifyDataSetChanged();
    }

    /** Asks for confirmation before removing a species row */
    public void confirmRemove(final OffalToteSpecies i, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.delete_offal_tote_dialog_message))
                .setTitle(activity.getResources().getString(R.string.delete_offal_tote_row_dialog_title))
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton("Remove",
                        new DialogInterface.OnClickListener() {
                            // Runs only on confirm: removal, then a full duplicate rebuild so the
                            // remaining partner of a removed duplicate loses its flag, then the
                            // listener.
                            public void onClick(DialogInterface dialog, int id) {
                                removeSpecies(i);
                                refreshDuplicates();
                                if (listener != null) {
                                    listener.onDone();
                                }
                                Helpers.hideKeyboard(view);
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /** Rebuilds the duplicate flags and map from the rows now in the list. */
    private void refreshDuplicates() {
        duplicates.clear();
        for (OffalToteSpecies o : species) {
            if (o != null) {
                o.selected = false;
            }
        }
        for (int a = 0; a < species.size(); a++) {
            for (int b = a + 1; b < species.size(); b++) {
                OffalToteSpecies o1 = species.get(a);
                OffalToteSpecies o2 = species.get(b);
                if (o1 != null && o2 != null && o2.getSpeciesId() != 0 && o1.equals(o2)) {
                    o1.selected = true;
                    o2.selected = true;
                    duplicates.put(o1.getSpeciesId(), o1);
                    duplicates.put(o2.getSpeciesId(), o2);
                }
            }
        }
    }

    /**
     * Looks up android.R.id.text1 inside the given view, such as the spinner's selected item view,
     * and passes a null message to clear the error.
     */
    public void showFieldError(View fieldForm, CharSequence message) {
        TextView text1 = (TextView) fieldForm.findViewById(android.R.id.text1);
        text1.setError(message);
    }

    /**
     * Shows the percent sum as a whole number over 100, for example "75/100%"; does nothing until
     * the footer has been bound.
     */
    public void updateTotalPercent() {
        if (footerHolder != null) {
            footerHolder.totalPercentTextView.setText(wholeFormat.format(totalPercent) + "/100%");
        }

    }

    /**
     * Reads the tote weight from the header text, 0 when blank, and shows the species weight sum
     * against it; with UoM 1 a sum of 12 and tote of 40 shows "12.0/40.0 kgs". UoM values other
     * than 0 and 1 leave the text unchanged.
     */
    public void updateTotalWeight() {
        if (headerHolder != null && footerHolder != null) {
            double toteTotalWeight = 0.0;

            if (headerHolder.toteWeightEditText.getText().toString().trim().length() > 0) {
                toteTotalWeight = Double.valueOf(headerHolder.toteWeightEditText.getText().toString().trim());
            }

            switch (DocksideOffloadCatchField.UoM) {
                case 0:
                    footerHolder.totalWeightTextView.setText(wholeFormat.format(totalWeight) + "/" + wholeFormat.format(toteTotalWeight) + " lbs");
                    break;
                case 1:
                    footerHolder.totalWeightTextView.setText(decimalFormat.format(totalWeight) + "/" + decimalFormat.format(toteTotalWeight) + " kgs");
                    break;
            }
        }
    }

    /**
     * Runs every check rather than stopping at the first, so all field errors and toasts appear at
     * once; the header and footer must already be bound.
     */
    public boolean validate(ToteSummary summary) {

        boolean validated = true;

        if (!validateToteWeight()) {
            validated = false;
        } else {
            // The summary only gets a weight when the tote weight is valid.
            summary.setWeight(Double.valueOf(headerHolder.toteWeightEditText.getText().toString().trim()));
        }

        if (!validateSpinner(headerHolder.categorySpinner)) {
            validated = false;
        }

        if (!validateSpinner(headerHolder.stateSpinner)) {
            validated = false;
        }

        if (!validateSpinner(headerHolder.formSpinner)) {
            validated = false;
        }

        // The percent sum must equal 100 exactly as a double.
        if (footerHolder.totalPercentTextView.getText().toString().length() == 0
                || totalPercent != 100) {
            footerHolder.totalPercentTextView.setError("Total percent must be 100");
            Toast.makeText(activity, "Total percent must be 100", Toast.LENGTH_SHORT).show();
            validated = false;
        }

        if (species.size() == 0) {
            Toast.makeText(activity, "Must add at least one species!", Toast.LENGTH_SHORT).show();
            validated = false;
        }

        ListIterator<OffalToteSpecies> it = species.listIterator();

        // Stops at the first flagged row so only one duplicate toast is shown.
        while (it.hasNext()) {
            OffalToteSpecies o = it.next();

            if (o != null) {
                if (o.selected) {
                    Toast.makeText(activity, "Remove duplicate entries", Toast.LENGTH_SHORT).show();
                    validated = false;
                    break;
                }
            }

        }

        ListIterator<OffalToteSpecies> it2 = species.listIterator();

        while (it2.hasNext()) {
            OffalToteSpecies o = it2.next();

            if (o != null) {
                // A row fails when exactly one of species id and percent is zero; a row with both
                // zero passes this check.
                if ((o.getSpeciesId() == 0 && o.getQuantity() != 0)
                        || (o.getSpeciesId() != 0 && o.getQuantity() == 0)) {
                    Toast.makeText(activity, "Species must not be empty!", Toast.LENGTH_SHORT).show();
                    validated = false;
                    break;
                }
            }
        }
        return validated;
    }

    /**
     * Position 0 of each spinner counts as no selection; any other choice clears the error on the
     * selected view.
     */
    public boolean validateSpinner(Spinner spinner) {
        if (spinner.getSelectedItemPosition() == 0) {
            showFieldError(spinner, "Must select");
            return false;
        } else {
            showFieldError(spinner, null);
            return true;
        }
    }

    /**
     * An empty tote weight or one of zero or less fails, and the field is blanked before the error
     * is set on it.
     */
    public boolean validateToteWeight() {
        if(headerHolder.toteWeightEditText.getText().toString().trim().length() == 0 ||
                headerHolder.toteWeightEditText.getText().toString().trim().replace(".0", "0").length() == 0 ||
                (Double.valueOf(headerHolder.toteWeightEditText.getText().toString().trim())  <= 0.0)
                ){
            headerHolder.toteWeightEditText.setText("");
            headerHolder.toteWeightEditText.setError("Must not be empty or 0");
            return false;
        }else{
            headerHolder.toteWeightEditText.setError(null);
            return true;
        }


    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public Spinner categorySpinner;
        public Spinner stateSpinner;
        public Spinner formSpinner;
        public EditText toteWeightEditText;
        public EditText toteNumberEditText;

        /**
         * The spinners share static adapters held by OffalToteFragment, and the tote weight
         * field's input type and filter depend on UoM: decimals are allowed only when UoM is 1.
         */
        public HeaderHolder(View view) {
            super(view);
            categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
            stateSpinner = (Spinner) view.findViewById(R.id.stateSpinner);
            formSpinner = (Spinner) view.findViewById(R.id.formSpinner);
            toteWeightEditText = (EditText) view.findViewById(R.id.toteWeightEditText);
            toteNumberEditText = (EditText) view.findViewById(R.id.toteNumberEditText);

            categorySpinner.setAdapter(OffalToteFragment.categoryAdapter);
            stateSpinner.setAdapter(OffalToteFragment.stateAdapter);
            formSpinner.setAdapter(OffalToteFragment.formAdapter);

            if (DocksideOffloadCatchField.UoM == 1) {
                toteWeightEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                toteWeightEditText.setFilters(new InputFilter[]{new DecimalInputFilter(6, 1)});
            } else {
                toteWeightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                toteWeightEditText.setFilters(new InputFilter[]{new DecimalInputFilter(4, 0)});
            }

            toteNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

            toteWeightEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    double toteTotalWeight = 0;

                    if(s.toString().isEmpty() || Double.valueOf(s.toString()) <= 0){
                        toteTotalWeight = 0;
                    }else{
                        toteTotalWeight = Double.valueOf(s.toString());
                    }

                    if(!s.toString().isEmpty()) {

                        for (ListIterator<OffalToteSpecies> it = species.listIterator(); it.hasNext(); ) {
                            OffalToteSpecies o = it.next();

                            if (o != null) {
                                o.setWeight(o.getQuantity() * toteTotalWeight / 100.0);
                            }
                        }


                        notifyItemRangeChanged(1, species.size());
                    }
                }

            });
        }

    }

    /**
     * Captured into footerHolder on bind so totals and validate can write to its views.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        TextView totalPercentTextView;
        TextView totalWeightTextView;

        public FooterHolder(View view) {
            super(view);
            totalPercentTextView = (TextView) view.findViewById(R.id.totalPercentTextView);
            totalWeightTextView = (TextView) view.findViewById(R.id.totalWeightTextView);
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the header and the footer, so an empty list still shows both.
        return species.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {

        if (isHeaderPosition(position)) {
            return 0;
        } else if (isItemRow(position)) {
            return 1;
        } else {
            return 2;
        }

    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Every bind, of any row type, ends by recomputing the totals, which keeps the footer current
     * once it has been bound.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof HeaderHolder) {
            headerHolder = (HeaderHolder) holder;
        } else if (holder instanceof ItemHolder) {

            // Item rows map to list index position - 1.
            if (species.size() > 0) {
                final OffalToteSpecies offalTote = species.get(position - 1);
                final ItemHolder itemHolder = (ItemHolder) holder;
                itemHolder.species = offalTote;
                itemHolder.holder = itemHolder;

                // Rows whose species id is a duplicate key are painted in the error colour and
                // re-flagged, since the id lookup matches every row with that id.
                if (duplicates.get(offalTote.getSpeciesId()) != null) {
                    holder.itemView.setBackgroundColor(errorColor);
                    offalTote.selected = true;
                } else {
                    holder.itemView.setBackgroundColor(transparentColor);
                }

                itemHolder.speciesInput.setText(offalTote.getSpeciesName());
                itemHolder.speciesCode = offalTote.getSpeciesId();
                itemHolder.species.setSpeciesId(offalTote.getSpeciesId());

                if (offalTote.getQuantity() > 0) {
                    itemHolder.percentInput.setText(wholeFormat.format(offalTote.getQuantity()));
                } else {
                    itemHolder.percentInput.setText("");
                }

                // Text left in a reused row's weight field is copied back into the model; only a
                // blank field is filled from the tote weight and percent, in the unit's format.
                if (itemHolder.getWeightInput().getText().toString().trim().length() > 0) {
                    offalTote.setWeight(Double.valueOf(itemHolder.getWeightInput().getText().toString().trim()));
                } else if (DocksideOffloadCatchField.UoM == 1) {
                    itemHolder.getWeightInput().setText(decimalFormat.format(itemHolder.calculateWeight(headerHolder)));
                } else {
                    itemHolder.getWeightInput().setText(wholeFormat.format(itemHolder.calculateWeight(headerHolder)));
                }

                // While a new row is pending, position 1 starts untouched with no errors and the
                // others are validated; without a pending row every bound row is marked touched
                // and validated.
                if (pendingFocus) {
                    if (position == 1) {
                        itemHolder.touched = false;
                        itemHolder.clearErrors();
                    } else {
                        itemHolder.touched = true;
                        itemHolder.validateAll();
                    }
                } else {
                    itemHolder.touched = true;
                    itemHolder.validateAll();
                }

                // Focus and keyboard go to position 1 only once, then pendingFocus is cleared so
                // later binds validate that row normally.
                if (position == 1 && pendingFocus) {
                    itemHolder.speciesInput.requestFocus();
                    Helpers.showKeyboard(itemHolder.speciesInput);
                    itemHolder.clearErrors();
                    pendingFocus = false;
                }
            }
        } else if (holder instanceof FooterHolder) {
            footerHolder = (FooterHolder) holder;
        }
        recalculateTotals();
    }

    /**
     * View types 0, 1 and 2 come from getItemViewType for header, species row and footer; any
     * other value yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_offal_tote_header_view, parent, false);
            return new HeaderHolder(itemView);
        } else if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_offal_tote_list_item, parent, false);
            return new ItemHolder(itemView);
        } else if (viewType == 2) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_offal_tote_footer_view, parent, false);
            return new FooterHolder(itemView);
        }

        return null;
    }

    /**
     * Inside this holder, species is the row's own OffalToteSpecies, while
     * OffalToteAdapter.this.species is the adapter's list.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * Set to this holder on bind so updateDuplicates can reach the row's item view.
         */
        public ItemHolder holder;
        AutoCompleteTextView speciesInput;
        EditText percentInput;
        EditText weightInput;
        ImageView removeButton;
        OffalToteSpecies species;
        public ItemAdapter speciesAdapter;
        /**
         * Mirrors the row's species id; 0 means no species from the options list has been matched.
         */
        int speciesCode;
        /**
         * Stays false until the user edits the row, and until then the species and percent checks
         * show no error text.
         */
        boolean touched;

        public ItemHolder(View v) {
            super(v);

            speciesInput = (AutoCompleteTextView) v.findViewById(R.id.speciesAutoComplete);
            percentInput = (EditText) v.findViewById(R.id.percentEditText);
            weightInput = (EditText) v.findViewById(R.id.weightEditText);
            removeButton = (ImageView) v.findViewById(R.id.remove_row_image_view);

            percentInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            // Each row gets its own dropdown adapter over the fragment's items.
            speciesAdapter = new ItemAdapter(activity, R.layout.widget_autocomplete_spinner_dropdown_item, fragment.getItems());
            speciesInput.setAdapter(speciesAdapter);
            clearErrors();

            weightInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            percentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    percentInput.setError(null);

                    if(footerHolder != null){
                        footerHolder.totalPercentTextView.setError(null);
                        footerHolder.totalWeightTextView.setError(null);
                    }

                    if (DocksideOffloadCatchField.UoM == 1) {
                        weightInput.setText(getAdapter().decimalFormat.format(calculateWeight(headerHolder)));
                    } else {
                        weightInput.setText(getAdapter().wholeFormat.format(calculateWeight(headerHolder)));
                    }

                    // Only a valid percent is saved; text that fails to parse is skipped and
                    // leaves the model as it was.
                    if (OffalToteAdapter.this.species.size() > 0) {
                        try {
                            if (validatePercent()) {
                                species.setSpeciesName(species.getSpeciesName());
                                species.setQuantity(Double.valueOf(s.toString().trim()));
                                species.setWeight(Double.valueOf(weightInput.getText().toString().trim()));
                                recalculateTotals();
                            }
                        } catch (Exception e) {
                            // unparsable input is ignored
                        }
                    }

                    // Set after the checks above, so the first edit of a fresh row is not yet
                    // reported as an error.
                    touched = true;

                    if (listener != null) {
                        listener.onDone();
                    }
                }
            });

            // Checks the percent again when the field loses focus, showing an error for a blank or
            // zero value.
            percentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        validatePercent();
                    }
                }
            });

            /** We must listen for clicks on the Autocomplete DropDown and use the selected value to Lookup the SpeciesId */
            speciesInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Any key press clears the stored dropdown position, since typed text may no
                    // longer match the picked entry.
                    speciesInput.setTag(null);
                    return false;
                }
            });

            // A dropdown pick stores its position as the tag and the typed name in the model, then
            // finds the id by a case-insensitive name match in speciesOptions.
            speciesInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    speciesInput.setTag(position);
                    species.setSpeciesName(speciesInput.getText().toString().trim());

                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    String name = text1.getText().toString();

                    validateSpecies();

                    ListData.ListEntry entry;

                    // Every non-match sets the id to 0 until a match breaks out, so a name with no
                    // match leaves the id at 0.
                    for (int i = 0; i < OffalToteFragment.speciesOptions.size(); i++) {
                        entry = OffalToteFragment.speciesOptions.get(i);

                        if (entry.name.equalsIgnoreCase(name)) {
                            speciesCode = entry.id;
                            species.setSpeciesId(speciesCode);
                            break;
                        } else {
                            speciesCode = 0;
                            species.setSpeciesId(speciesCode);
                        }
                    }

                    text1.setError(null);

                    // Flags or clears duplicates now that the id may have changed.
                    updateDuplicates();

                    /** enable validation messages */
                    touched = true;

                    if (listener != null) {
                        listener.onDone();
                    }
                }
            });

            speciesInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speciesInput.showDropDown();
                }
            });

            // Leaving the field by typing instead of picking runs the same name-to-id lookup on
            // the typed text.
            speciesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String name = speciesInput.getText().toString();
                        validateSpecies();

                        ListData.ListEntry entry;

                        for (int i = 0; i < OffalToteFragment.speciesOptions.size(); i++) {
                            entry = OffalToteFragment.speciesOptions.get(i);

                            if (entry.name.equalsIgnoreCase(name)) {
                                speciesCode = entry.id;
                                species.setSpeciesId(speciesCode);
                                break;
                            } else {
                                speciesCode = 0;
                                species.setSpeciesId(speciesCode);
                            }
                        }

                        /** enable validation messages */
                        touched = true;
                        if (listener != null) {
                            listener.onDone();
                        }
                    }
                }
            });

            // The confirm dialog is asynchronous, so updateDuplicates here runs while it is still
            // open; the actual removal and full duplicate rebuild happen in the dialog's Remove
            // button.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().confirmRemove(species, v);
                    updateDuplicates();
                }
            });
        }

        final OffalToteAdapter getAdapter() {
            return OffalToteAdapter.this;
        }

        /**
         * Tote weight times percent over 100, so 37 and 50 give 18.5, rounded to 19 when UoM is 0.
         * A missing header or either field not parsing as a number gives 0.
         */
        public double calculateWeight(HeaderHolder headerHolder) {
            double w = 0;

            if (headerHolder != null) {
                try {
                    w += Double.parseDouble(headerHolder.toteWeightEditText.getText().toString()) *
                            (Double.parseDouble(percentInput.getText().toString().trim()) / 100);
                } catch (NumberFormatException nfe) {
                    // weight stays 0 when the inputs are not numbers
                }
            }

            if(DocksideOffloadCatchField.UoM == 0){
                w = Math.round(w);
            }

            return w;
        }

        /**
         * Clears the species and percent errors only; the weight field is not touched.
         */
        public void clearErrors() {
            speciesInput.setError(null);
            percentInput.setError(null);
        }

        public EditText getWeightInput() {
            return weightInput;
        }

        public boolean hasErrors() {
            // The non-short-circuit & makes both validations run, so both fields show their
            // errors.
            return !(validateSpecies() & validatePercent());
        }

        /**
         * With one row there can be no duplicate, so its flag and background are reset. Otherwise
         * it runs only when this row passes both checks and has a nonzero id.
         */
        public void updateDuplicates() {
            if( OffalToteAdapter.this.species.size() == 1 ){
                species.selected = false;
                holder.itemView.setBackgroundColor(transparentColor);
            }
            else if (!hasErrors() && species.getSpeciesId() != 0) {
                // Compares every ordered pair; map entries whose row is no longer flagged are
                // dropped and rebound, and equal pairs with a nonzero id are flagged, mapped and
                // rebound, adding 1 to each index for the header row.
                for (int position = 0; position < OffalToteAdapter.this.species.size(); position++) {
                    final OffalToteSpecies offalToteO = OffalToteAdapter.this.species.get(position);
                    if (duplicates.get(offalToteO.getSpeciesId()) != null && !offalToteO.selected) {
                        offalToteO.selected = false;
                        notifyItemChanged(position + 1, offalToteO);
                        duplicates.remove(offalToteO.getSpeciesId());
                    }
                    for (int duplicateIndex = 0; duplicateIndex < OffalToteAdapter.this.species.size(); duplicateIndex++) {
                        if (position != duplicateIndex) {
                            final OffalToteSpecies offalTote2 = OffalToteAdapter.this.species.get(duplicateIndex);
                            if (duplicates.get(offalTote2.getSpeciesId()) != null && !offalTote2.selected) {
                                offalTote2.selected = false;
                                notifyItemChanged(duplicateIndex + 1, offalTote2);
                                duplicates.remove(offalTote2.getSpeciesId());
                            }
                            if (offalToteO.equals(offalTote2)) {
                                if (offalTote2.getSpeciesId() != 0) {
                                    offalToteO.selected = true;
                                    offalTote2.selected = true;
                                    duplicates.put(offalToteO.getSpeciesId(), offalToteO);
                                    duplicates.put(offalTote2.getSpeciesId(), offalTote2);
                                    notifyItemChanged(position + 1, offalToteO);
                                    notifyItemChanged(duplicateIndex + 1, offalTote2);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Runs both checks so both fields can show errors at once.
         */
        public void validateAll() {
            validateSpecies();
            validatePercent();
        }

        /**
         * Fails whenever no id has been matched, but shows the error only once the row is touched.
         */
        public boolean validateSpecies() {
            boolean success = true;
            if (speciesCode == 0) {
                if (touched) {
                    speciesInput.setError("Must specify a Species");
                }
                success = false;
            } else {
                speciesInput.setError(null);
            }
            return success;
        }

        /**
         * An untouched row passes without checking and has its error cleared; once touched, blank,
         * zero or negative text fails with an error. Text that does not parse fails with no
         * message.
         */
        public boolean validatePercent() {
            try {
                if (touched && (percentInput.getText().toString().trim().length() == 0 ||
                        percentInput.getText().toString().trim().replace(".0", "0").length() == 0 ||
                        (Double.valueOf(percentInput.getText().toString().trim()) <= 0.0))) {
                    percentInput.setError("Must not be empty or 0");
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            percentInput.setError(null);
            return true;
        }
    }
}

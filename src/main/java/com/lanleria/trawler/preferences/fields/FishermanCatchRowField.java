/*
 * Edits one species row of a fisherman's catch: retained and released pieces and weights, for a
 * species described by a JSON object with an id, a name and, optionally, an average piece weight
 * and a primary unit of measure. The constructor binds the inflated layout. The setters then push
 * the stored numbers into four EditTexts and attach text watchers. After that, every edit parses
 * the text back into the Integer fields, recomputes rowValid and asks the parent
 * FishermanCatchFormFragment to save the catch. When the unit is 1 (count), typing pieces fills
 * the matching weight as pieces times average weight, and focus listeners run validateRow once
 * focus leaves the row's fields, showing or clearing an error on the species name.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.lanleria.trawler.R;
import com.lanleria.trawler.measurements.FishermanCatchFormFragment;
import com.lanleria.trawler.preferences.fields.parent.PreferenceBase;

import org.json.JSONException;
import org.json.JSONObject;

public class FishermanCatchRowField extends PreferenceBase {
    View rootView;

    /**
     * Weight of one piece, used to derive a weight from a piece count; stays 0 when the JSON lacks
     * the key or holds null.
     */
    private double averagePieceWeight;
    private boolean rowValid = true;
    /**
     * The watchers and bindView treat 0 as weight and 1 as count; stays 0 when the key is absent
     * or null.
     */
    private int primaryUnitOfMeasureType;
    private int speciesId;
    private EditText releasedPiecesEditText;
    private EditText releasedWeightEditText;
    private EditText retainedPiecesEditText;
    private EditText retainedWeightEditText;
    /**
     * The fragment passed to this row's constructor.
     */
    private PreferenceFragmentCompat parentFragment;
    private String speciesName;
    private TextView speciesNameTextView;
    /**
     * Set from the constructor's isSSR flag; it turns on the extra pieces-versus-weight checks in
     * validateRow and lets a positive weight revalidate the row in the pieces watchers.
     */
    private boolean isSSRSpecies;
    private boolean isEnabled;
    /**
     * Set true by the weight setters so that a just-loaded weight is not overwritten by the pieces
     * watchers' auto-fill; initWatchers clears both once both are true.
     */
    private boolean
            retainedWeightReady,
            releasedWeightReady;

    private Button deleteButton = null;
    /**
     * Last parsed values of the four fields, with 0 standing for an empty field; the getters and
     * validateRow read these rather than the EditTexts.
     */
    private Integer
            retainedWeight = 0,
            releasedWeight = 0,
            retainedPieces = 0,
            releasedPieces = 0;

    /**
     * Keeps a delete listener that arrives before the button has been looked up, so bindView can
     * apply it later.
     */
    private boolean showDeleteButton = false;
    private View.OnClickListener onDeleteClickListener = null;


    public FishermanCatchRowField(Context context, JSONObject jsonObject, boolean isEnabled, PreferenceFragmentCompat fragment, boolean isSSR) throws JSONException {
        super(context, null);

        setLayoutResource(R.layout.pref_fisherman_set_catch_row);
        rootView = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        parentFragment = fragment;
        speciesId = jsonObject.getInt("id");
        speciesName = jsonObject.getString("name");
        isSSRSpecies = isSSR;

        if (jsonObject.has("average_piece_weight")) {
            Object _avgPieceWeight = jsonObject.get("average_piece_weight");
            // A JSON null has the text "null" and maps to 0, like a missing key; any other value
            // is parsed from its text, so 2.5 and "2.5" both give 2.5.
            averagePieceWeight = (_avgPieceWeight != null && !_avgPieceWeight.toString().equals("null")) ? Double.parseDouble(_avgPieceWeight.toString()) : 0;
        }

        if (jsonObject.has("primary_unit_of_measure_type")) {
            Object _primaryUnitOfMeasureType = jsonObject.get("primary_unit_of_measure_type");
            // The cast needs the JSON value to be an Integer; a JSON null maps to 0.
            primaryUnitOfMeasureType = (_primaryUnitOfMeasureType != null && !_primaryUnitOfMeasureType.toString().equals("null")) ? (int)_primaryUnitOfMeasureType : 0;
        }

        this.isEnabled = isEnabled;
        // bindView must run before initFocusListeners, because the listeners go on the EditTexts
        // that bindView looks up.
        bindView(rootView);
        initFocusListeners();
    }

    /**
     * Each listener validates only when none of the row's four fields holds focus, so moving
     * between fields of the same row shows no error part way through.
     */
    private void initFocusListeners() {
        if(releasedWeightEditText != null) {
            // Add the focus listener to your EditText
            releasedWeightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If the row has lost focus entirely, do something
                    if (!isRowFocused()) {
                        validateRow();
                    }
                }
            });
        }

        if(retainedWeightEditText != null) {
            retainedWeightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If the row has lost focus entirely, do something
                    if (!isRowFocused()) {
                        validateRow();
                    }
                }
            });
        }

        if(retainedPiecesEditText != null) {
            retainedPiecesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If the row has lost focus entirely, do something
                    if (!isRowFocused()) {
                        validateRow();
                    }
                }
            });
        }

        if(releasedPiecesEditText != null) {
            releasedPiecesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If the row has lost focus entirely, do something
                    if (!isRowFocused()) {
                        validateRow();
                    }
                }
            });
        }
    }

    /**
     * Attaches one watcher per bound field. The final check resets both ready flags once both
     * weights have been set, so a later pieces edit may derive the weight again.
     */
    private void initWatchers() {
        if(releasedWeightEditText != null) {
            releasedWeightEditText.addTextChangedListener(releasedWeightWatcher);
        }

        if(retainedWeightEditText != null) {
            retainedWeightEditText.addTextChangedListener(retainedWeightWatcher);
        }

        if(retainedPiecesEditText != null) {
            retainedPiecesEditText.addTextChangedListener(retainedPiecesWatcher);
        }

        if(releasedPiecesEditText != null) {
            releasedPiecesEditText.addTextChangedListener(releasedPiecesWatcher);
        }

        if(retainedWeightReady && releasedWeightReady) {
            retainedWeightReady = false;
            releasedWeightReady = false;
        }
    }

    /**
     * Parses the retained weight, with empty text counting as 0. When both weights are 0 the row
     * is valid only if both piece counts are also 0; any nonzero weight makes it valid. Each
     * change is saved through the parent fragment, which must be a FishermanCatchFormFragment.
     */
    private TextWatcher retainedWeightWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            if(s.toString().equals("")) {
                retainedWeight = 0;
            } else {
                retainedWeight = Integer.parseInt(s.toString());
            }

            if (retainedWeight == 0 && releasedWeight == 0) {
                rowValid = (releasedPieces == 0 && retainedPieces == 0);
            } else {
                rowValid = true;
            }

            if(parentFragment != null) {
                ((FishermanCatchFormFragment)parentFragment).saveCatchToBundle();
            }
        }
    };

    /**
     * Same rule as retainedWeightWatcher, driven by the released weight field.
     */
    private TextWatcher releasedWeightWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            if(s.toString().equals("")) {
                releasedWeight = 0;
            } else {
                releasedWeight = Integer.parseInt(s.toString());
            }

            if (retainedWeight == 0 && releasedWeight == 0) {
                rowValid = (releasedPieces == 0 && retainedPieces == 0);
            } else {
                rowValid = true;
            }

            if(parentFragment != null) {
                ((FishermanCatchFormFragment)parentFragment).saveCatchToBundle();
            }
        }
    };

    /**
     * Parses retained pieces, fills the retained weight when counting, then recomputes rowValid by
     * unit of measure before saving.
     */
    private TextWatcher retainedPiecesWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            if(s.toString().equals("")){
                retainedPieces = 0;
            } else {
                retainedPieces = Integer.parseInt(s.toString());
            }

            if(!retainedWeightReady && primaryUnitOfMeasureType == 1) { // if the retained weight has not been correctly set yet and the primary UOM is count
                // Example: an average of 2.5 and 3 pieces give 7.5, written as "7" after
                // truncation; the setText fires retainedWeightWatcher, which updates
                // retainedWeight.
                double retainedWeightResult = averagePieceWeight * retainedPieces;
                if(retainedWeightResult > 0) {
                    retainedWeightEditText.setText(String.valueOf((int)retainedWeightResult));

                } else {
                    // A zero or negative product, as with 0 pieces or no average weight, empties
                    // the weight field, which its watcher reads as 0.
                    retainedWeightEditText.setText(null);
                }
            }

            //If the primary unit of measure is weight
            if(primaryUnitOfMeasureType == 0) {
                if(retainedPieces != 0 || releasedPieces != 0) {//We need weight if pieces > 0
                    if (retainedWeight == 0 && releasedWeight == 0) {// if weight = 0 for both retained and released, then row is invalid
                        rowValid = false;
                    } else if(isSSRSpecies && retainedWeight > 0) {
                        rowValid = true;
                    }
                } else { // Allow user to add weight without adding count
                    rowValid = true;
                }
            } else { // row is always valid if UOM was pieces
                rowValid = true;
            }

            if(parentFragment != null) {
                ((FishermanCatchFormFragment)parentFragment).saveCatchToBundle();
            }
        }
    };

    /**
     * Mirror of retainedPiecesWatcher for released pieces and the released weight.
     */
    private TextWatcher releasedPiecesWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            if(s.toString().equals("")){
                releasedPieces = 0;
            } else {
                releasedPieces = Integer.parseInt(s.toString());
            }

            if(!releasedWeightReady && primaryUnitOfMeasureType == 1) { // if the released weight has not been correctly set yet and the primary UOM is count
                double releasedWeightResult = averagePieceWeight * releasedPieces;
                if(releasedWeightResult > 0) {
                    releasedWeightEditText.setText(String.valueOf((int)releasedWeightResult));
                } else {
                    releasedWeightEditText.setText(null);
                }
            }

            //If the primary unit of measure is weight
            if(primaryUnitOfMeasureType == 0) {
                if(retainedPieces != 0 || releasedPieces != 0) {
                    if (retainedWeight == 0 && releasedWeight == 0) {// if weight = 0 for both retained and released, then row is invalid
                        rowValid = false;
                    } else if(isSSRSpecies && releasedWeight > 0) {
                        rowValid = true;
                    }
                } else  {// Allow user to add weight without adding count
                    rowValid = true;
                }
            } else { // row is always valid if UOM was pieces
                rowValid = true;
            }

            if(parentFragment != null) {
                ((FishermanCatchFormFragment)parentFragment).saveCatchToBundle();
            }
        }
    };

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);

        speciesNameTextView = (TextView) rootView.findViewById(R.id.species_name_textview);
        speciesNameTextView.setText(speciesName);
        retainedWeightEditText = rootView.findViewById(R.id.species_retained_weight_edittext);
        releasedWeightEditText = rootView.findViewById(R.id.species_released_weight_edittext);
        retainedPiecesEditText = rootView.findViewById(R.id.species_retained_pieces_edittext);
        releasedPiecesEditText = rootView.findViewById(R.id.species_released_pieces_edittext);
        deleteButton = rootView.findViewById(R.id.delete_species_button);

        // Each setter writes a blank for 0, so a new row starts with empty fields.
        if(retainedWeight != null) {
            setRetainedWeight(retainedWeight);
        }

        if(releasedWeight != null) {
            setReleasedWeight(releasedWeight);
        }

        if(retainedPieces != null) {
            setRetainedPieces(retainedPieces);
        }

        if(releasedPieces != null) {
            setReleasedPieces(releasedPieces);
        }

        if(showDeleteButton) {
            setOnDeleteButtonClickListener(onDeleteClickListener);
        }

        // A read-only row keeps black text so the disabled values stay readable.
        if(!isEnabled) {
            releasedWeightEditText.setEnabled(false);
            retainedWeightEditText.setEnabled(false);
            releasedPiecesEditText.setEnabled(false);
            retainedPiecesEditText.setEnabled(false);

            releasedWeightEditText.setTextColor(Color.BLACK);
            retainedWeightEditText.setTextColor(Color.BLACK);
            releasedPiecesEditText.setTextColor(Color.BLACK);
            retainedPiecesEditText.setTextColor(Color.BLACK);

        } else {
            // When counting, weight is derived from pieces, so the user cannot type it.
            if(primaryUnitOfMeasureType == 1) {
                releasedWeightEditText.setEnabled(false);
                retainedWeightEditText.setEnabled(false);
            }
        }
    }

    public double getAveragePieceWeight() {
        return averagePieceWeight;
    }

    public int getPrimaryUnitOfMeasureType() {
        return primaryUnitOfMeasureType;
    }

    public Integer getReleasedPieces() {
        return releasedPieces;
    }

    public int getReleasedWeight() {
        return releasedWeight;
    }

    public Integer getRetainedPieces() {
        return retainedPieces;
    }

    public int getRetainedWeight() {
        return retainedWeight;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    /**
     * False whenever any of the four fields is unbound; otherwise true if any of them has focus.
     */
    public boolean isRowFocused() {
        return ((retainedWeightEditText != null && releasedWeightEditText != null && retainedPiecesEditText != null && releasedPiecesEditText != null) &&
                (retainedWeightEditText.isFocused() || releasedWeightEditText.isFocused() || retainedPiecesEditText.isFocused() || releasedPiecesEditText.isFocused()));
    }

    /**
     * Once bindView has found the button, it is made visible and wired at once; before that, the
     * listener is stored and applied during binding.
     */
    public void setOnDeleteButtonClickListener(View.OnClickListener onClickListener) {
        if(deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(onClickListener);
        } else {
            onDeleteClickListener = onClickListener;
            showDeleteButton = true;
        }
    }

    /**
     * Shows a positive count as text and 0 as an empty field, stores the value either way, then
     * attaches the watchers. The argument is unboxed for the comparison, so it must not be null
     * once the field is bound.
     */
    public void setReleasedPieces(Integer releasedPieces){
        if(releasedPiecesEditText != null) {
            if(releasedPieces > 0) {
                releasedPiecesEditText.setText(Integer.toString(releasedPieces));
            } else {
                releasedPiecesEditText.setText("");
            }
            this.releasedPieces = releasedPieces;
        } else {
            this.releasedPieces = releasedPieces;
        }
        initWatchers();
    }

    /**
     * Like setReleasedPieces, but also marks the released weight as ready, so a pieces edit does
     * not overwrite it until initWatchers clears the flags.
     */
    public void setReleasedWeight(int releasedWeight){
        if(releasedWeightEditText != null) {
            if(releasedWeight > 0) {
                releasedWeightEditText.setText(Integer.toString(releasedWeight));
            } else {
                releasedWeightEditText.setText("");
            }
            this.releasedWeight = releasedWeight;
        } else {
            this.releasedWeight = releasedWeight;
        }

        releasedWeightReady = true;
        initWatchers();
    }

    /**
     * Same display rule as setReleasedPieces, applied to retained pieces.
     */
    public void setRetainedPieces(Integer retainedPieces){
        if(retainedPiecesEditText != null) {
            if(retainedPieces > 0) {
                retainedPiecesEditText.setText(Integer.toString(retainedPieces));
            } else {
                retainedPiecesEditText.setText("");
            }
            this.retainedPieces = retainedPieces;
        } else {
            this.retainedPieces = retainedPieces;
        }

        initWatchers();
    }

    /**
     * Same as setReleasedWeight, for the retained side.
     */
    public void setRetainedWeight(int retainedWeight){
        if(retainedWeightEditText != null) {
            if(retainedWeight > 0) {
                retainedWeightEditText.setText(Integer.toString(retainedWeight));
            } else {
                retainedWeightEditText.setText("");
            }
            this.retainedWeight = retainedWeight;
        } else {
            this.retainedWeight = retainedWeight;
        }

        retainedWeightReady = true;
        initWatchers();
    }

    /**
     * For SSR species, a weight without pieces on either side fails with the pieces message, and
     * pieces without weight fail with the weight message; for example, retained weight 10 with 0
     * retained pieces fails with the pieces message. This method only ever lowers rowValid;
     * raising it is left to the watchers.
     */
    public void validateRow() {
        String errorMessage = getContext().getString(R.string.weight_must_be_specified_tooltip);
        if(isSSRSpecies) {
            if (retainedWeight > 0 && retainedPieces <= 0 || releasedWeight > 0 && releasedPieces <= 0) {
                errorMessage = getContext().getString(R.string.pieces_must_be_specified_tooltip);
                rowValid = false;
            } else if(retainedPieces > 0 && retainedWeight <= 0 || releasedPieces > 0 && releasedWeight <= 0) {
                rowValid = false;
            }
        }

        // A failing row makes the name focusable so its error can be reached and its message
        // shown; a passing row clears the error and drops focusability.
        if (rowValid == false) {
            speciesNameTextView.setError(errorMessage);
            speciesNameTextView.setClickable(true);
            speciesNameTextView.setFocusable(true);
            speciesNameTextView.setFocusableInTouchMode(true);

        } else {
            // Clear the errors
            speciesNameTextView.setError(null);
            speciesNameTextView.setClickable(false);
            speciesNameTextView.setFocusable(false);
            speciesNameTextView.setFocusableInTouchMode(false);

        }
    }
}

/*
 * Renders a JSON-configured choice as a spinner, optionally paired with a second spinner that
 * resets to its first entry whenever the first spinner changes. The constructor reads optional
 * flags from the JSON, picks the single or double layout, and binds it. Selections from either
 * spinner arrive in onItemSelected and go through setPosition. setPosition stores the position in
 * the base class, keeps the second spinner consistent, and re-validates once validation has run.
 * loadJson pushes stored positions back into spinners that are already bound.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.preferences.fields.parent.ArrayFieldBase;

import org.json.JSONException;
import org.json.JSONObject;

public class DropDownField extends ArrayFieldBase implements AdapterView.OnItemSelectedListener {
    private static String TAG = DropDownField.class.getSimpleName();

    private Spinner subSpinner;
    private Spinner spinner;

    private View subSpinnerSelectedView;
    private View spinnerSelectedView;
    private TextView requiredFieldTextView;
    private LinearLayout hintRowLinearLayout;
    private TextView spinnerHintTextView;
    private Boolean required;
    private Boolean addBlankFollowingLine;
    String fieldHint = "";

    public DropDownField(Context context, JSONObject obj) throws JSONException {
        super(context, obj, R.layout.trawler_spinner_item);

        TrawlerActivity.fieldIds.put(getKey(), 0);

        mainAdapter.setDropDownViewResource(R.layout.trawler_spinner_dropdown_item);

        // handle placeholder for main spinner
        if (obj.has("prompt")){
            // When prompt is present, title must be present too; otherwise getString throws out of
            // the constructor.
            setPlaceholder(obj.getString("prompt"), obj.getString("title"));
        }

        // required and addBlankFollowingLine stay null when absent, and bindView treats null as
        // false.
        if (obj.has("required")){
            this.required = obj.getBoolean("required");
        }

        if (obj.has("fieldHint")) {
            this.fieldHint = obj.getString("fieldHint");
        }

        if (obj.has("addBlankFollowingLine")) {
            this.addBlankFollowingLine = obj.getBoolean("addBlankFollowingLine");
        }

        if (hasSubItems) {
            subAdapter.setDropDownViewResource(R.layout.trawler_spinner_dropdown_item);
            setLayoutResource(R.layout.pref_doubledropdown);
        } else {
            setLayoutResource(R.layout.pref_dropdown);
        }

        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        bindView(view);
    }

    /**
     * Position -1 comes from onNothingSelected. For the main spinner, choosing its first entry
     * disables the second spinner. Any other entry re-enables it only if the main spinner is
     * itself enabled.
     */
    private void setPosition(AdapterView adapter, int position) {
        if (adapter == subSpinner) {
            setSubAdapterPosition(position);
        } else {
            if (subSpinner != null) {
                if (position == 0) {
                    subSpinner.setEnabled(false);
                } else {
                    if (spinner.isEnabled()) {
                        subSpinner.setEnabled(true);
                    }
                }
            }

            int oldPosition = getAdapterPosition();
            // The same entry reported again (a loaded form's first layout) keeps its sub entry.
            if (position != oldPosition) setAdapterPosition(position);

            // if this has subItems and we're changing the positions, we need to force a refresh of the sub spinner
            if (hasSubItems && position != oldPosition) {
                subSpinner.setSelection(0);
            }
        }

        // Selected views are recoloured to the normal text colour. Once validateFormField has run,
        // every selection re-validates, so the error appears or clears at once.
        int defaultColor = ResourceHelper.getColor(R.color.primary_text_color);
        if (spinner != null) {
            spinnerSelectedView = spinner.getSelectedView();
            if (spinnerSelectedView != null) {
                ((TextView) spinnerSelectedView).setTextColor(defaultColor);
                if (hasValidated) {
                    validateFormField();
                }
            }
        }
        if (subSpinner != null) {
            subSpinnerSelectedView = subSpinner.getSelectedView();
            if (subSpinnerSelectedView != null) {
                ((TextView) subSpinnerSelectedView).setTextColor(defaultColor);
            }
        }
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        spinner = view.findViewById(R.id.spinner);
        requiredFieldTextView = view.findViewById(R.id.requiredField);
        hintRowLinearLayout = view.findViewById(R.id.hintRow);
        spinnerHintTextView = view.findViewById(R.id.hintTextView);
        // INVISIBLE rather than GONE keeps the marker's space in the row when the field is not
        // required.
        if (required != null && required){
            requiredFieldTextView.setVisibility(View.VISIBLE);
        }else{
            requiredFieldTextView.setVisibility(View.INVISIBLE);
        }

        // A hint of the literal text "null" counts as no hint, and the whole hint row is hidden.
        if(fieldHint.length() > 0 && !fieldHint.equals("null")) {
            spinnerHintTextView.setText(fieldHint);
        }else {
            hintRowLinearLayout.setVisibility(View.GONE);
        }

        // The listener is attached before the adapter and the initial selection are set, so the
        // spinner's reports of the restored position reach setPosition.
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(mainAdapter);
        spinner.setSelection(getAdapterPosition());
        spinner.setEnabled(enabled);
        TextView titleTextView = view.findViewById(R.id.title);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                spinner.performClick();
            }
        });

        if (hasSubItems) {
            subSpinner = view.findViewById(R.id.spinner2);
            subSpinner.setAdapter(subAdapter);
            subSpinner.setSelection(getSubAdapterPosition());
            subSpinner.setOnItemSelectedListener(this);
            subSpinner.setEnabled(enabled);

            TextView subTitle = view.findViewById(R.id.title2);
            subTitle.setText(subListTitle);
            subTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    subSpinner.performClick();
                }
            });
        }
        if (addBlankFollowingLine != null && addBlankFollowingLine) {
            // A bottom padding of 31 pixels adds the blank line after the field.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 31);
        }
    }

    @Override
    public void disableField() {
        // A field that is already disabled returns at once, without touching the spinners.
        if (!enabled) return;
        super.disableField();

        spinner.setEnabled(false);
        if (subSpinner != null) {
            subSpinner.setEnabled(false);
        }

        int defaultColor = ResourceHelper.getColor(R.color.primary_text_color);
        if (spinnerSelectedView != null && !spinner.isEnabled()) {
            ((TextView) spinnerSelectedView).setTextColor(defaultColor);
        }
        if (subSpinnerSelectedView != null && !subSpinner.isEnabled()) {
            ((TextView) subSpinnerSelectedView).setTextColor(defaultColor);
        }
    }

    @Override
    public void enableField() {
        if (!enabled) return;
        super.enableField();

        spinner.setEnabled(true);
        if (subSpinner != null) {
            subSpinner.setEnabled(true);
        }
    }

    @Override
    public void clearFocusFromField() {
        spinner.clearFocus();
    }

    /**
     * The base class loads the positions; if the spinners are already bound, they are moved to
     * match.
     */
    @Override public void loadJson(Object rowJSON) {
        super.loadJson(rowJSON);

        if (spinner != null) {
            spinner.setSelection(getAdapterPosition());
        }
        if (subSpinner != null) {
            subSpinner.setSelection(getSubAdapterPosition());
        }
    }

    @Override
    public void onClick(View v) {
        // With two spinners, a click on the row opens neither; each title opens its own spinner
        // instead.
        if (hasSubItems) {
            return;
        }

        spinner.performClick();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        Log.i(TAG, String.format("selected %d", position));
        setPosition(adapter, position);
    }

    public void onNothingSelected(AdapterView<?> adapter) {
        Log.i(TAG, "nothing selected??");
        setPosition(adapter, -1);
    }

    @Override
    public boolean validateFormField() {
        // Setting hasValidated makes later selections re-run this check through setPosition. The
        // error is drawn on the spinner's selected view through DropdownAdapter, so mainAdapter
        // must be a DropdownAdapter.
        hasValidated = true;
        boolean valid = super.validateFormField();

        if (!valid) {
            ((DropdownAdapter) mainAdapter).showError(
                    spinner.getSelectedView(),
                    getContext().getString(R.string.field_required));
        } else {
            ((DropdownAdapter) mainAdapter).showError(spinner.getSelectedView(), null);
        }
        return valid;
    }

    @Override
    public void loadJson(Object rowJSON, Object parentJSON) {
    }

    @Override
    public Object toJson(String uuID) {
        return null;
    }
}

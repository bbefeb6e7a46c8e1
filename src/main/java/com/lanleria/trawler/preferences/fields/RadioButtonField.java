/*
 * Builds a yes/no radio-button form field from a JSON definition, with an optional free-text
 * detail box that is shown only while "yes" is selected. The constructor reads the configuration
 * and then calls bindView, which wires the inflated views and applies labels, the required marker,
 * the hint and extra padding. The `checked` flag, plus the detail text held by the EditTextHelper,
 * is the field's whole state. loadJson and toJson round-trip that state through the checkState and
 * text keys. Clicks and text edits update the state and then call the inherited saveState.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.EditTextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioButtonField extends FormFieldBase implements EditTextHelper.Interface {

    /**
     * JSON key for the boolean selection, read by loadJson and written by toJson.
     */
    public static final String KEY_CHECKSTATE = "checkState";
    /**
     * JSON key for the detail text, used only when detailOnYes is set.
     */
    public static final String KEY_TEXT = "text";
    private static String TAG = "RadioButtonField";

    /**
     * Stays empty when the definition has no fieldHint, which makes bindView hide the hint row.
     */
    String hintText = "";
    private View radioGroupView;
    private RadioGroup radioButtons;
    private EditText detailText;
    private LinearLayout hintRowLinearLayout;
    private TextView hintTextView;
    private TextView requiredFieldTextView;
    private EditTextHelper textHelper;
    private boolean detailOnYes;
    private String titleNo, titleYes;
    /**
     * Boxed so that a missing key stays null; bindView treats null the same as false.
     */
    private Boolean required;
    private Boolean addBlankFollowingLine;
    /**
     * True means the "yes" button is checked; updateRadioButtons also derives the detail box's
     * visibility from it.
     */
    private boolean checked; // checked? else un-checked

    /**
     * Every option is read before bindView runs, because bindView relies on detailOnYes,
     * textHelper, the titles, required and the hint. textHelper must exist before bindView calls
     * setEditText on it.
     */
    public RadioButtonField(final Context ctx, final JSONObject jsonObject) throws JSONException {
        super(ctx, jsonObject);
        setLayoutResource(R.layout.pref_radiobutton);
        view = LayoutInflater.from(ctx).inflate(getLayoutResource(), null);
        // optBoolean yields false when the key is absent, so the detail box is off by default.
        detailOnYes = jsonObject.optBoolean("detailFieldOnYes");
        if (detailOnYes) { textHelper = new EditTextHelper(this); }
        // A null fallback leaves the layout's own button label in place when no title is given.
        titleNo = jsonObject.optString("titleNo", null);
        titleYes = jsonObject.optString("titleYes", null);

        // getBoolean throws JSONException for a non-boolean value, and that exception escapes the
        // constructor.
        if (jsonObject.has("required")) {
            required = jsonObject.getBoolean("required");
        }
        if (jsonObject.has("fieldHint")) {
            hintText = jsonObject.getString("fieldHint");
        }

        if(jsonObject.has("addBlankFollowingLine"))
        {
            addBlankFollowingLine = jsonObject.getBoolean("addBlankFollowingLine");
        }

        bindView(view);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        radioGroupView = view;

        radioButtons = radioGroupView.findViewById(R.id.radioButtons);

        hintRowLinearLayout = radioGroupView.findViewById(R.id.hintRow);
        hintTextView = radioGroupView.findViewById(R.id.hintTextView);

        // enabled comes from the base class; the detail box follows the same flag.
        radioButtons.setEnabled(enabled);
        if (detailOnYes) {
            detailText = radioGroupView.findViewById(R.id.editText);
            textHelper.setEditText(detailText, true, false, false);
            detailText.setEnabled(enabled);
        }

        requiredFieldTextView = radioGroupView.findViewById(R.id.requiredField);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are required.
        if (required != null && required) {
            requiredFieldTextView.setVisibility(View.VISIBLE);
        } else {
            requiredFieldTextView.setVisibility(View.INVISIBLE);
        }

        TextView tNo = radioGroupView.findViewById(R.id.radioButtonFalse);
        TextView tYes = radioGroupView.findViewById(R.id.radioButtonTrue);

        // Both labels are null-checked before use; each one gets 3 px of left padding and 15 px of
        // right padding.
        if (tNo != null) {
            tNo.setPadding(3, 0, 15, 0);
            if (titleNo != null) {
                tNo.setText(titleNo);
            }
        }

        if (tYes != null) {
            tYes.setPadding(3, 0, 15, 0);
            if (titleYes != null) {
                tYes.setText(titleYes);
            }
        }

        // Shows the current state first, then hands it to saveState so that the initial value is
        // stored as soon as the view is bound.
        updateRadioButtons();
        saveState();

        if(addBlankFollowingLine != null && addBlankFollowingLine) {
            // Only the bottom padding is replaced, with 12 + 19 = 31 px; the other three sides
            // keep their current values.
            radioGroupView.setPadding(radioGroupView.getPaddingLeft(), radioGroupView.getPaddingTop(), radioGroupView.getPaddingRight(), (12 + 19));
        }

        // The hint is also treated as absent when it is the literal text "null".
        if(hintText.length() > 0 && !hintText.equals("null")) {
            hintTextView.setText(hintText);
        } else {
            hintRowLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadJson(final Object objectJSONObject) {
        JSONObject jsonObject = Helpers.asJsonObject(objectJSONObject);
        if (jsonObject == null) {
            return;
        }

        try {
            // A missing or non-boolean checkState throws here, so the detail text is skipped and
            // only the log line runs.
            checked = jsonObject.getBoolean(KEY_CHECKSTATE);
            if (detailOnYes) {
                // optString returns "" when the key is absent, which clears the detail text.
                String text = jsonObject.optString(KEY_TEXT);
                Log.e(TAG, "loaded text: " + text);
                textHelper.loadText(text);
            }
        }
        catch (JSONException e) {
            Log.d(TAG, "loaded bad json; ignoring");
        }

        // radioButtons is null until bindView has run; state loaded before that is shown when
        // bindView calls updateRadioButtons.
        if (radioButtons != null) {
            updateRadioButtons();
        }
    }

    @Override
    public Object toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(KEY_CHECKSTATE, checked);
            if (detailOnYes) {
                Log.e(TAG, "saving text: " + textHelper.getText());
                jsonObject.put(KEY_TEXT, textHelper.getText());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void onClick(final View v) {
        Log.e(TAG, "toggle");

        // Hide the keyboard afterwards only if the detail text had focus before the flip.
        final boolean shouldRestoreHiddenKeyboard = !detailOnYes || detailText.isFocused();

        // flip the value
        setCheckedAndSave(!checked);

        // setCheckedAndSave has just updated the visibility, so VISIBLE here means the value
        // flipped to "yes": the box gets focus and the keyboard. Otherwise focus is cleared.
        if (detailOnYes) {
            if (detailText.getVisibility() == View.VISIBLE) {
                focusDetailText();
            }
            else {
                clearDetailTextFocus(shouldRestoreHiddenKeyboard);
            }
        }
    }

    @Override
    public boolean validateFormField() {
        return true;
    }


    @Override
    public void disableField() {
        if (!enabled) return;

        super.disableField();
        radioGroupView.setClickable(false);
    }

    @Override
    public void enableField() {
        if (!enabled) return;

        super.enableField();
        radioGroupView.setClickable(true);
    }

    @Override
    public void loadJson(Object readObject, Object optionalObject) {
    }

    @Override
    public Object toJson(String replacementString) {
        return null;
    }

    @Override
    public void clearFocusFromField() {
        radioGroupView.clearFocus();
    }

    @Override
    public void saveEditText(final String text) {
        saveState();
    }

    /**
     * Stores the value and, once the view is bound, updates the radio group and the detail box to
     * match.
     */
    void showChecked(final boolean checked) {
        Log.e(TAG, String.format("showing %b", checked));
        this.checked = checked;
        if (radioButtons != null) {
            updateRadioButtons();  // the view may not be bound yet
        }
    }

    /**
     * The display is updated before saving, so the saved state and the visible state agree.
     */
    void setCheckedAndSave(final boolean checked) {
        showChecked(checked);
        saveState();
    }

    /**
     * The keyboard is hidden only when the caller asks for it; onClick passes whether the detail
     * box had focus before the flip.
     */
    private void clearDetailTextFocus(final boolean hideKeyboard) {
        detailText.clearFocus();
        if (hideKeyboard) {
            final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(detailText.getWindowToken(), 0);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the soft keyboard without forcing it.
     */
    private void focusDetailText() {
        detailText.requestFocus();

        final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(detailText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Requires a bound view: radioButtons, and detailText when detailOnYes is set, must be
     * non-null; callers check radioButtons before calling.
     */
    private void updateRadioButtons() {
        radioButtons.check(this.checked ? R.id.radioButtonTrue : R.id.radioButtonFalse);

        if (detailOnYes) {
            detailText.setVisibility(this.checked ? View.VISIBLE : View.GONE);
        }
    }
}

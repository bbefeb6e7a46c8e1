/*
 * Builds a single-line or multiline text input from a JSON attribute object, then sets up its
 * required marker, unit label, hint row, length filter and a width weight that depends on screen
 * size. The constructor reads every attribute first, inflates the layout and creates the
 * EditTextHelper, and only then calls bindView, which relies on all of those. Edited text comes
 * back through the saveEditText callback, which validates it, stores it in content and saves
 * state. Text given to loadJson is also kept in content, which toJson returns ahead of any live
 * widget text.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.helpers.HtmlHelper;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.CustomEditText;
import com.lanleria.trawler.preferences.fields.support.EditTextHelper;
import com.lanleria.trawler.validation.FieldValidator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextField extends FormFieldBase implements EditTextHelper.Interface {

    private String unitOfMeasure = "";
    private CustomEditText editText;
    private TextView requiredFieldTextView;
    private TextView unitOfMeasureTextView;
    private LinearLayout hintRowLinearLayout;
    private TextView hintTextView;
    private boolean isMultiline;
    /**
     * Stays null when the attribute is absent, and bindView treats null the same as false.
     */
    private Boolean required;
    private String fieldSize = "";
    String fieldHint = "";
    private Boolean addBlankFollowingLine;
    /**
     * A value of -1 means no limit was configured; it is passed to the validator as is.
     */
    int maxLength = -1;
    /**
     * The background captured in bindView, so enableField can restore it after disabling has set
     * the background to null.
     */
    private Drawable editTextBg;
    /**
     * The last saved or loaded text. bindView puts it back into the widget, and toJson returns it
     * first.
     */
    private String content;
    private EditTextHelper textHelper;

    InputFilter[] inputFilters;

    private static String TAG = "EditTextField";

    private void validateOnTextChange() {
        editText.addTextChangedListener(new TextWatcher() {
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
    }

    /**
     * The order matters: bindView reads fieldSize, fieldHint, the filters and textHelper, so all
     * of these must be set before it runs.
     */
    public EditTextField(Context context, JSONObject attributes) throws JSONException {
        super(context, attributes);

        isMultiline = attributes.optBoolean("multiline");

        if (attributes.has("required")) {
            required = attributes.getBoolean("required");
        }

        if (attributes.has("eolText")) {

            unitOfMeasure = attributes.getString("eolText");
        }

        if (attributes.has("fieldSize")) {
            fieldSize = attributes.getString("fieldSize");

        }
        if (attributes.has("fieldHint")) {
            fieldHint = attributes.getString("fieldHint");
        }
        if (attributes.has("addBlankFollowingLine")) {
            addBlankFollowingLine = attributes.getBoolean("addBlankFollowingLine");
        }

        // The filter is built here but applied in bindView only when maxLength is above zero, so a
        // maxLength of 0 installs no filter.
        if (attributes.has("maxLength")) {
            maxLength = attributes.getInt("maxLength");
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            inputFilters = fArray;
        }


        setLayoutResource(R.layout.pref_text);

        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);


        textHelper = new EditTextHelper(this);


        bindView(view);

    }

    @Override
    public void bindView(View v) {
        super.bindView(v);
        editText = (CustomEditText)v.findViewById(R.id.editText);



        if(inputFilters != null && maxLength > 0) {
            editText.setFilters(inputFilters);
        }


        // The summary is shown in italics as placeholder text while the field is empty.
        editText.setHint(HtmlHelper.fromHtml("<i>" + getSummary() + "</i>"));
        editText.setEnabled(enabled);
        editText.setOnClickListener(this);

        // This is captured before the disabled branch below clears the background, so the original
        // drawable is not lost.
        editTextBg = editText.getBackground();

        requiredFieldTextView = (TextView)v.findViewById(R.id.requiredField);
        unitOfMeasureTextView = (TextView)v.findViewById(R.id.unitOfMeasureField);
        hintRowLinearLayout = (LinearLayout)v.findViewById(R.id.hintRow);
        hintTextView = (TextView)v.findViewById(R.id.hintTextView);

        float dpi = getContext().getResources().getDisplayMetrics().density;

        Configuration configuration = getContext().getResources().getConfiguration();
        LinearLayout.LayoutParams lparams = null;
        float weight = -1;

        // Weight table: on extra-large screens small, medium and large give 0.1, 0.2 and 0.5; on
        // large or normal screens they give 0.2, 0.48 and 0.6. Small screens or any other
        // fieldSize leave -1, so no params are built here. Example: a normal screen with "medium"
        // gives width 0 and weight 0.48.
        if((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){

            if (fieldSize.equals("small")){
                weight = (float)0.1;
            } else if (fieldSize.equals("medium")){
                weight = (float)0.2;
            } else if (fieldSize.equals("large")){
                weight = (float)0.5;
            }

        } else if (((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) ){

            if (fieldSize.equals("small")){
                weight = (float)0.2;
            } else if (fieldSize.equals("medium")){
                weight = (float)0.48;
            } else if (fieldSize.equals("large")){
                weight = (float)0.6;
            }

        }

        if (weight != -1){
            // A width of 0 with a weight lets the parent LinearLayout share out the row width in
            // proportion to the weight.
            lparams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    weight);
        }


        // INVISIBLE, unlike GONE, keeps the marker's space, so required and optional rows stay
        // aligned.
        if(required != null && required){ requiredFieldTextView.setVisibility(View.VISIBLE); }else{ requiredFieldTextView.setVisibility(View.INVISIBLE); }

        // The "null" check catches the text that org.json's getString gives for a JSON null.
        if (unitOfMeasure.length() > 0 && !unitOfMeasure.equals("null")) {
            unitOfMeasureTextView.setText(unitOfMeasure);
        } else {
            unitOfMeasureTextView.setVisibility(View.GONE);

            // Without a unit label and without a fieldSize weight, the field takes a default
            // weight of 0.64 on extra-large screens and 0.63 on all others.
            if (lparams == null) { //if no custom weighting were assigned above
                if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    weight = (float) 0.64;
                } else {
                    weight = (float) 0.63;
                }

                if (weight != -1) {
                    lparams = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            weight);
                }
            }
        }

        if (lparams != null){
            editText.setLayoutParams(lparams);
        }

        if (fieldHint.length() > 0 && !fieldHint.equals("null")) {
            hintTextView.setText(fieldHint);
        } else {
            hintRowLinearLayout.setVisibility(View.GONE);
        }


        // Sets the padding at the bottom for text if not editable
        if (!editText.isEnabled()) {
            int textcolor = ResourceHelper.getColor(R.color.primary_text_color);
            titleView.setTextColor(textcolor);

            editText.setBackgroundDrawable(null);
            editText.setTextColor(textcolor);
            // This converts 3dp to pixels with rounding; at density 2.0 it gives (int)(6.0 + 0.5)
            // = 6 px.
            int bottomPadding = (int) (3.0f * dpi + 0.5f);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom() + bottomPadding);
        }

        if(addBlankFollowingLine != null && addBlankFollowingLine){
            // This sets an absolute bottom padding of 31 px, which replaces any padding set above,
            // including the 3dp added for a disabled field.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), 31);
        }


        editText.setKeyImeChangeListener(new CustomEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
            }
        }); // CustomEditText

        // Keyboard options come from the base-class flags, so the numeric or decimal keypad
        // follows the field's configuration.
        textHelper.setEditText(editText, true, useNumericKeyboard, allowDecimalKeyboard);

        if (isMultiline)
            editText.setSingleLine(false);

        // This restores the saved or loaded text whenever the view is bound again.
        if (content != null)
            editText.setText(content);

        validateOnTextChange();
    }

    @Override
    public void disableField() {
        // Does nothing unless the field is currently enabled.
        if (!enabled) {
            return;
        }
        super.disableField();
        editText.setEnabled(false);
        editText.setTextColor(ResourceHelper.getColor(R.color.primary_text_color));
        editText.setBackgroundDrawable(null);
    }

    @Override
    public void enableField() {
        // Like disableField, this acts only while enabled is true; it puts back the background
        // saved in bindView.
        if (!enabled) {
            return;
        }
        super.enableField();
        editText.setEnabled(true);
        editText.setBackgroundDrawable(editTextBg);
    }


    @Override
    public void loadJson(Object data){
        // Null data is ignored. Otherwise the helper gets the string form and content keeps
        // data.toString().
        if (data != null) {
            textHelper.loadText(Helpers.asString(data));
            content = data.toString();
        }
    }

    @Override
    public void loadJson(Object data1, Object data2) {

    }

    @Override
    public Object toJson(String key) {

        return null;
    }

    @Override
    public void saveEditText(String text) {

        //check validation here
        validateFormField();

        // For the "set_number" key, the delegate receives the old value from content and the new
        // text, so this must run before content is overwritten.
        if(getKey().equals("set_number")) {
            if (validateTowsDelegate != null) {
                validateTowsDelegate.updateFormInstanceTowNumber(content, text);
            }
        }
        content = text;

        if(getKey().equals("set_number")){
            // The broadcast carries the new set number under "new_set_number", and goes out only
            // after content is updated.
            Intent newSetNumber = new Intent("set_number_changed");
            newSetNumber.putExtra("new_set_number", content);
            getContext().sendBroadcast(newSetNumber);
        }

        saveState();
    }

    @Override
    public void onClick(View view) {
        editText.requestFocus();
    }


    @Override
    public void clearFocusFromField() {
        editText.clearFocus();
    }

    @Override
    public Object toJson() {

        // Precedence: stored content first, then the helper's text, then the widget's Editable;
        // null only when none of these exist.
        if (content != null) {
            return content;
        }
        if (textHelper != null){
            return textHelper.getText();
        } else if (editText != null){
            return editText.getText();
        } else{
            return null;
        }
    }

    /**
     * This is static, so one delegate serves every instance. While it is null, set-number changes
     * are not forwarded.
     */
    public static validateTows validateTowsDelegate;

    public interface validateTows {
        void updateFormInstanceTowNumber(String oldTowNumber, String newTowNumber);
    }

    @Override
    public boolean validateFormField() {
        // Most of these constraints are fields inherited from the base class. They are handed over
        // by name together with the widget and context, and the result is whatever
        // FieldValidator.validate returns.
        Map<String, Object> checks = new HashMap<>();
        checks.put("required", isRequired);
        checks.put("numbersOnly", numbersOnly);
        checks.put("minLength", minLength);
        checks.put("maxLength", maxLength);
        checks.put("greaterThanOrEqualTo", minNumberInclusive);
        checks.put("greaterThan", minNumberExclusive);
        checks.put("lessThanOrEqualTo", maxNumberInclusive);
        checks.put("lessThan", maxNumberExclusive);
        checks.put("evalMinNumInclusive", evaluateMinInclusive);
        checks.put("evalMinNumExclusive", evaluateMinExclusive);
        checks.put("evalMaxNumInclusive", evaluateMaxInclusive);
        checks.put("evalMaxNumExclusive", evaluateMaxExclusive);
        checks.put("regex", regex);
        checks.put("regexMessage", regexMessage);
        checks.put("editText", editText);
        checks.put("context", this.getContext());

        return FieldValidator.validate(checks);
    }

}

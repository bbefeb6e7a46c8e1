/*
 * A form field where the user picks or types a value from a list, shown in a
 * CustomAutoCompleteTextView backed by the base class's adapter. The constructor reads the
 * optional required, fieldHint and addBlankFollowingLine keys from the field's JSON, inflates the
 * layout and binds it. Text edits arrive through EditTextHelper as saveEditText, which resets the
 * adapter position to -1 when the text changed and then validates. FieldValidator's generic checks
 * run first, then validateData, which needs the text to match an entry from an inline items array
 * or from a named list in the server's sync data.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.helpers.HtmlHelper;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.preferences.fields.parent.ArrayFieldBase;
import com.lanleria.trawler.preferences.fields.support.CustomAutoCompleteTextView;
import com.lanleria.trawler.preferences.fields.support.EditTextHelper;
import com.lanleria.trawler.validation.FieldValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteField extends ArrayFieldBase implements EditTextHelper.Interface, AdapterView.OnItemClickListener {

    private static String TAG = "AutoCompleteField";


    /**
     * Kept so that validateData can re-read items, itemsKey and itemFilter when it runs.
     */
    private JSONObject jsonObject = null;

    private CustomAutoCompleteTextView editText;
    private EditTextHelper textHelper;

    String fieldHint = "";
    private TextView requiredFieldTextView;
    private LinearLayout hintRowLinearLayout;
    private TextView hintTextView;
    public boolean isSubForm;
    /**
     * Only decides whether the required marker is visible; validation uses the inherited
     * isRequired instead.
     */
    private Boolean required;
    private Boolean addBlankFollowingLine;


    /**
     * super receives the dropdown item layout, and setLayoutResource then switches the field's own
     * layout to pref_autocomplete before inflation. textHelper must exist before bindView runs,
     * because bindView hands it the editText.
     */
    public AutoCompleteField(Context context, JSONObject prefsJSON) throws JSONException {
        super(context, prefsJSON, R.layout.widget_autocomplete_spinner_dropdown_item);
        this.jsonObject = prefsJSON;

        if (prefsJSON.has("required")) {
            this.required = prefsJSON.getBoolean("required");
        }

        if (prefsJSON.has("fieldHint")) {
            fieldHint = prefsJSON.getString("fieldHint");
        }

        if (prefsJSON.has("addBlankFollowingLine")) {
            this.addBlankFollowingLine = prefsJSON.getBoolean("addBlankFollowingLine");
        }


        setLayoutResource(R.layout.pref_autocomplete);
        this.view = LayoutInflater.from(context).inflate(getLayoutResource(), null);

        textHelper = new EditTextHelper(this);
        bindView(view);
    }


    /**
     * Passes at once when the field is not required or no JSON is held. With an inline items
     * array, the text must equal one of its strings exactly, and failure sets no error on the
     * field. Otherwise the list named by itemsKey comes from vesselSync, is filtered when
     * itemFilter is present, and falls back to locationSync when it is still null. The text must
     * then equal some entry's toString().
     */
    private boolean validateData() {
        if (isRequired == false) {
            return true;
        }
        if (jsonObject != null) {
            if (jsonObject.has("items")) {
                try {
                    List<String> names = Helpers.toStringList(jsonObject.getJSONArray("items"));
                    if (!names.contains(editText.getText().toString())) {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String itemsKey = jsonObject.getString("itemsKey");
                    ArrayList<ListEntry> items = TrawlerServer.getInstance().vesselSync.getList(itemsKey);

                    if (jsonObject.has("itemFilter")){
                        items = getFilteredListItems(jsonObject,items);
                    }
                    if (items == null) {
                        items = TrawlerServer.getInstance().locationSync.getVesselItems(itemsKey);
                    }
                    if (items == null) {
                        throw new JSONException("attempted to use a list that's not in listData");
                    }

                    boolean valueFound = false;
                    // There is no break, so every entry is checked; any exact match sets the flag.
                    for (ListEntry item : items) {
                        String entryValue = item.toString();
                        if (entryValue.equals(editText.getText().toString())) {
                            valueFound = true;
                        }
                    }
                    if (!valueFound) {
                        // Unlike the items-array branch, this branch shows an error on the field
                        // before failing.
                        editText.setError("must be a value from the list provided");

                        return false;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @ Override
    public void bindView(View view) {
        super.bindView(view);

        editText = (CustomAutoCompleteTextView) view.findViewById(R.id.editText);
        hintRowLinearLayout = (LinearLayout) view.findViewById(R.id.hintRow);
        hintTextView = (TextView) view.findViewById(R.id.hintTextView);


        textHelper.setEditText(editText, false, useNumericKeyboard, allowDecimalKeyboard);

        // The summary appears as italic hint text, built through HTML.
        editText.setHint(HtmlHelper.fromHtml("<i>" + getSummary() + "</i>"));
        editText.setAdapter(mainAdapter);
        editText.setOnItemClickListener(this);
        editText.setEnabled(enabled);


        requiredFieldTextView = (TextView) view.findViewById(R.id.requiredField);

        if (required != null && required) {
            requiredFieldTextView.setVisibility(View.VISIBLE);
        } else {
            requiredFieldTextView.setVisibility(View.INVISIBLE);
        }

        //disables edit text styling when you can't type in the field
        if (editText.isEnabled() == false) {
            int color = ResourceHelper.getColor(R.color.primary_text_color);
            titleView.setTextColor(color);
            editText.setBackgroundDrawable(null);
            editText.setTextColor(color);

            float dp = getContext().getResources().getDisplayMetrics().density;
            // Example: density 2.0 gives 3 * 2.0 + 0.5 = 6.5, which the cast turns into 6 px added
            // to the bottom padding.
            int pixels = (int) (3 * dp + 0.5f); //3dp in pixels, rounded
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + pixels);
        }


        if (addBlankFollowingLine != null && addBlankFollowingLine) {
            // Sets the bottom padding to a fixed 31 px. This replaces the earlier value, including
            // the 3dp that was just added for a disabled field.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 31);

        }

        // Hides the hint row when the hint is empty or the literal text "null", which is what
        // Android's getString returns for a JSON null.
        if (fieldHint.length() > 0 && !fieldHint.equals("null")) {
            hintTextView.setText(fieldHint);
        } else {
            hintRowLinearLayout.setVisibility(View.GONE);
        }

        // Any IME key event that the custom view reports drops focus from the field.
        editText.setKeyImeChangeListener(new CustomAutoCompleteTextView.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                editText.clearFocus();
            }
        });

        // A tap opens the full suggestion list without the user typing first.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.showDropDown();
            }
        });

    }

    @Override
    public void clearFocusFromField() {
        editText.clearFocus();
    }

    @Override
    public void disableField() {
        // Skips the work when enabled is already false.
        if (enabled == false) {
            return;
        }

        super.disableField();

        editText.setEnabled(false);
        editText.setBackgroundDrawable(null);
    }

    @Override
    public void enableField() {
        if (enabled == false) {
            return;
        }

        super.enableField();

        editText.setEnabled(true);
        editText.setBackgroundDrawable(null);
    }

    @Override
    public void loadJson(Object json) {
        super.loadJson(json);

        // After the base class loads the value, the text box is refreshed with the display string.
        textHelper.loadText(displayString());
    }

    @ Override
    public void onClick(View v) {
        editText.performClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tapped row's position, counted in the dropdown's current list, to the base
        // class.
        this.setAdapterPositionAutoComplete(position);
    }

    @ Override
    public void loadJson(Object json, Object isSubForm) {

    }


    @ Override
    public Object toJson(String key) {
        return null;
    }

    @ Override
    public void saveEditText(String t) {
        // If the typed text no longer equals the current selection's display string, the selection
        // is cleared by setting position -1. Validation runs either way.
        if (!t.equals(displayString())) {
            setAdapterPosition(-1);
        }
        validateFormField();
    }

    @ Override
    public boolean validateFormField() {
        // The generic length, numeric and required checks come first, so a value that is too short
        // fails before any list lookup. The membership check runs only if these pass.
        Map<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("required", isRequired);
        parameters.put("numbersOnly", numbersOnly);
        parameters.put("minLength", minLength);
        parameters.put("maxLength", maxLength);
        parameters.put("editText", editText);
        parameters.put("context", this.getContext());
        boolean isValid = FieldValidator.validate(parameters);
        if (!isValid) {
            return false;
        }

        isValid = validateData();

        return isValid;
    }


}

/*
 * Multi-select checklist field. Its options come either from a literal "items" array or from a
 * server list named by "itemsKey", and an optional trailing "Other" entry shows a free-text box.
 * The constructor builds items and checkStates (plus ids in list mode) as lists that share one
 * index. bindView then creates one title and CheckBox row per item, and each view's id is that
 * index. Every click updates checkStates, saves state and reruns validation. Values are stored as
 * {"checkState": [...], "otherText": ...}. The array holds one boolean per position for literal
 * items, and the ids of the checked entries for server lists.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.EditTextHelper;
import com.lanleria.trawler.validation.CheckListValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListField extends FormFieldBase implements EditTextHelper.Interface {
    private static String TAG = "CheckListField";
    /**
     * titles and checkboxes are filled in bindView in the same order as items, so a title's index
     * finds its box.
     */
    private ArrayList<TextView> titles;
    /**
     * Parallel to items; when hasOther is set, the last slot is the "Other" entry.
     */
    private ArrayList<Boolean> checkStates;
    private ArrayList<String> items;
    private boolean hasOther = false;
    /**
     * True when items come from a server list, which switches storage from positional booleans to
     * entry ids.
     */
    private boolean useCodes = false;

    private static String KEY_OTHER = "otherText";
    private static String KEY_CHECKSTATE = "checkState";

    private LinearLayout checkBoxContainer;
    private ArrayList<CheckBox> checkboxes;
    private EditText otherText;
    private EditTextHelper textHelper;
    private TextView requiredFieldTextView;
    /**
     * Stays null when the definition has no "required" key, which counts as not required. It only
     * controls the marker; validation uses the inherited isRequired.
     */
    private Boolean required;
    private Boolean addBlankFollowingLine;

    private TextView lastCheckBoxTitle;

    /**
     * Set only in list mode, holding one id per list entry and none for "Other", so it can be one
     * shorter than checkStates.
     */
    private ArrayList<Integer> ids;

    public CheckListField(Context context, JSONObject json) throws JSONException {
        super(context, json);
        setLayoutResource(R.layout.pref_checklist);
        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);

        if (json.has("required")) {
            required = json.getBoolean("required");
        }

        if (json.has("items")) {
            useCodes = false;
            JSONArray JSONitems = json.getJSONArray("items");
            items = new ArrayList<>();
            checkStates = new ArrayList<>();
            for (int i = 0; i < JSONitems.length(); i++) {
                items.add(JSONitems.getString(i));
                checkStates.add(false);
            }
            // optBoolean gives false when "hasOther" is absent.
            hasOther = json.optBoolean("hasOther");
            if (hasOther) {
                items.add("Other");
                checkStates.add(false);
                textHelper = new EditTextHelper(this);
            }
        }

        else {
            useCodes = true;
            String itemsKey = json.getString("itemsKey");
            // A list unknown to vesselSync aborts construction with a JSONException.
            ArrayList<ListData.ListEntry> list = TrawlerServer.getInstance().vesselSync.getList(itemsKey);
            if (list == null) {
                throw new JSONException("attempted to use a list that's not in listData");
            }
            items = new ArrayList<>();
            checkStates = new ArrayList<>();
            ids = new ArrayList<>();
            // An empty server list gives no rows, and "hasOther" is never read, so no "Other"
            // entry appears either.
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    items.add(list.get(i).toString());
                    checkStates.add(false);
                    ids.add(list.get(i).id);
                }
                hasOther = json.optBoolean("hasOther");
                if (hasOther) {
                    items.add("Other");
                    checkStates.add(false);
                    textHelper = new EditTextHelper(this);
                }
            }
        }

        if (json.has("addBlankFollowingLine")) {
            addBlankFollowingLine = json.getBoolean("addBlankFollowingLine");
        }

        bindView(view);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        // Clears any click listener on the root view so that only the titles and boxes react to
        // taps.
        view.setOnClickListener(null);
        checkBoxContainer = (LinearLayout) view.findViewById(R.id.container);
        requiredFieldTextView = (TextView) view.findViewById(R.id.requiredField);
        checkboxes = new ArrayList<>();
        titles = new ArrayList<>();

        if (required != null && required) {
            requiredFieldTextView.setVisibility(View.VISIBLE);
        } else {
            requiredFieldTextView.setVisibility((View.INVISIBLE));
        }

        for (int i = 0; i < this.items.size(); i++) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View checkboxView = inflater.inflate(R.layout.pref_checkbox, null);
            TextView t = (TextView)checkboxView.findViewById(R.id.title);
            t.setText(this.items.get(i));
            t.setOnClickListener(this);
            titles.add(t);
            CheckBox checkbox = (CheckBox)checkboxView.findViewById(R.id.checkBox);
            checkbox.setChecked(this.checkStates.get(i));
            // The view id is set to the item index; onClick and setItemChecked use getId() as the
            // index into checkStates.
            checkbox.setId(i);
            checkbox.setOnClickListener(this);
            checkbox.setEnabled(this.enabled);
            checkBoxContainer.addView(checkboxView);
            checkboxes.add(checkbox);
            // Keeps the last row's title, which is "Other" when hasOther is set. The validator and
            // clearFocusFromField use it, and it stays null when there are no items.
            if (i == this.items.size() - 1)
                lastCheckBoxTitle = t;
        }

        if (hasOther) {
            otherText = new EditText(getContext());
            textHelper.setEditText(otherText, true, false, false);
            LinearLayout layoutLayout = (LinearLayout)view.findViewById(R.id.layout);
            layoutLayout.addView(otherText);
            // The text box is visible only while "Other" is checked.
            boolean checked = this.checkStates.get(this.checkStates.size() - 1);
            otherText.setVisibility(checked ? View.VISIBLE : View.GONE);
            otherText.setEnabled(this.enabled);
        }

        if (addBlankFollowingLine != null && addBlankFollowingLine) {
            // Adds 31 pixels of bottom padding when the definition asks for a blank line after the
            // list.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 31);
        }
    }

    @Override
    public void onClick(View v) {
        // CheckBox is itself a TextView subclass, so it must be tested first or box clicks would
        // be treated as title clicks.
        if (v instanceof CheckBox) {
            CheckBox c = (CheckBox) v;
            // The framework has already toggled the box, so its current state is copied as is.
            setItemChecked(c.getId(), c.isChecked());
        }
        else if (v instanceof TextView) {
            TextView textView = (TextView)v;
            // A title tap does not toggle anything by itself, so the matching box is flipped here
            // first.
            CheckBox cb = this.checkboxes.get(this.titles.indexOf(textView));
            cb.setChecked(!cb.isChecked());
            setItemChecked(cb.getId(), cb.isChecked());
        }
        // The result is not used here; the call just reruns CheckListValidator after each change.
        validateFormField();
    }

    @Override
    public void saveEditText(String text) {
        // Every edit of the "Other" text is persisted along with the check states.
        saveState();
    }

    void setItemChecked(int index, boolean checked) {
        checkStates.set(index, checked);
        // Only the last index is "Other": checking it shows the box and the soft keyboard, and
        // unchecking hides both.
        if (hasOther && index == checkStates.size() - 1) {
            otherText.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (otherText.getVisibility() == View.VISIBLE) {
                otherText.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(otherText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                otherText.clearFocus();
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(otherText.getWindowToken(), 0);
            }
        }
        saveState();
    }

    @Override
    public void loadJson(Object object) {
        JSONObject json = Helpers.asJsonObject(object);
        // In list mode, stored ids are matched to items by position in ids. Matches are set to
        // true and other states are left as they are.
        if (useCodes) {
            if (json == null) {
                return;
            }
            try {
                JSONArray checkedIds = json.getJSONArray(KEY_CHECKSTATE);
                for (int i = 0; i < checkedIds.length(); i++) {
                    // contains uses equals, so a stored id matches only when the JSON value is an
                    // Integer equal to an entry of ids.
                    if (ids.contains(checkedIds.get(i))) {
                        checkStates.set(ids.indexOf(checkedIds.get(i)), true);
                    }
                }
                if (hasOther) {
                    // optString gives an empty string when no "Other" text was saved.
                    String otherText = json.optString(KEY_OTHER);
                    textHelper.loadText(otherText);
                }
            } catch (JSONException e) {
                Log.d(TAG, "loaded bad json; ignoring");
            }
        }
        else {
            if (json == null) {
                return;
            }
            try {
                JSONArray arr = json.getJSONArray(KEY_CHECKSTATE);
                // Copies only as many states as both sides have: five stored booleans for a
                // three-item field fill the three slots, and a shorter array leaves the remaining
                // slots unchanged.
                int length = Math.min(arr.length(), checkStates.size());
                for (int i = 0; i < length; i++) {
                    checkStates.set(i, arr.getBoolean(i));
                }
                if (hasOther) {
                    String otherText = json.optString(KEY_OTHER);
                    textHelper.loadText(otherText);
                }
            } catch (JSONException e) {
                // A bad element stops the copy, and the states already set are kept.
                Log.d(TAG, "loaded bad json; ignoring");
            }
        }
    }

    @Override
    public void loadJson(Object object, Object object2) {

    }

    @Override
    public Object toJson() {
        if (useCodes) {
            ArrayList<Integer> arr = new ArrayList<>();
            for (int i = 0; i < checkStates.size(); i++) {
                // the trailing "Other" entry has no id
                if (checkStates.get(i) && i < ids.size()) {
                    arr.add(ids.get(i));
                }
            }
            // For ids [4, 9, 15] and states [true, false, true, true (Other)], this stores
            // checkState [4, 15]; the "Other" state is not stored, only its text.
            JSONArray jsonArray = new JSONArray(arr);
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_CHECKSTATE, jsonArray);
                if (hasOther) {
                    json.put(KEY_OTHER, textHelper.getText());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        else {
            // Positional mode stores every state, including the trailing "Other" flag.
            JSONArray jsonArray = new JSONArray(checkStates);
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_CHECKSTATE, jsonArray);
                if (hasOther) {
                    json.put(KEY_OTHER, textHelper.getText());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    @Override
    public Object toJson(String id) {
        return null;
    }

    @Override
    public void disableField() {
        // An already disabled field returns here without touching the base class or the rows.
        if (!this.enabled) {
            return;
        }

        super.disableField();

        for (CheckBox ckbox : checkboxes) {
            ckbox.setEnabled(false);
            // Clickability is turned off along with enabled, so a disabled box cannot be toggled
            // by touch.
            ckbox.setClickable(false);
        }
        for (TextView ckTitle : titles) {
            ckTitle.setEnabled(false);
        }
    }

    @Override
    public void enableField() {
        if (!this.enabled) {
            return;
        }

        super.enableField();

        for (CheckBox ckbox : checkboxes) {
            ckbox.setEnabled(true);
            ckbox.setClickable(true);
        }
        for (TextView ckTitle : titles) {
            ckTitle.setEnabled(true);
        }
    }

    @Override
    public boolean validateFormField() {
        Map<String, Object> values = new HashMap<>();
        // CheckListValidator reads these keys; the required flag, minLength and maxLength come
        // from the base class.
        values.put("required", isRequired);
        values.put("minLength", minLength);
        values.put("maxLength", maxLength);
        values.put("checkStates", this.checkStates);
        values.put("lastCheckBox", this.lastCheckBoxTitle);
        return CheckListValidator.validate(values);
    }

    @Override
    public void clearFocusFromField() {
        // Focus is cleared from the last row's title only.
        lastCheckBoxTitle.clearFocus();
    }
}

/*
 * Boolean form field. It keeps its value in the checked flag, mirrors it onto a CheckBox and
 * persists it through saveState on every toggle. toJson returns the Boolean itself, and loadJson
 * accepts only a Boolean value.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lanleria.trawler.R;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxField extends FormFieldBase {
    private static String TAG = "CheckBoxField";

    /**
     * Stays false until loadJson supplies a Boolean, so a new field binds unchecked.
     */
    private boolean checked = false;
    private CheckBox checkBox;

    public CheckBoxField(Context context, JSONObject json) throws JSONException {
        super(context, json);
        setLayoutResource(R.layout.pref_checkbox);
        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        bindView(view);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setChecked(checked);
        checkBox.setEnabled(this.enabled);
    }

    @Override
    public void onClick(View v) {
        // Flips the stored value rather than reading the CheckBox, so the flag stays the source of
        // truth.
        Log.e(TAG, "toggle");
        setChecked(!checked);
    }

    @Override
    public void loadJson(Object object) {
        // Anything but a Boolean, including null, leaves the value unchanged; the box is still
        // refreshed.
        if (object != null && object instanceof Boolean) {
            this.checked = (Boolean) object;
        }
        else {
            Log.e(TAG, "not a boolean:" + object);
        }
        refreshCheckBox();
    }

    @Override
    public void loadJson(Object formData, Object userData) {

    }

    @Override
    public Object toJson() {
        return checked;
    }

    @Override
    public Object toJson(String id) {
        return null;
    }

    @Override
    public void disableField() {
        // An already disabled field returns here without calling the base class again.
        if (!this.enabled) {
            return;
        }

        super.disableField();
        this.checkBox.setEnabled(false);
    }

    @Override
    public void enableField() {
        if (!this.enabled) {
            return;
        }

        super.enableField();
        this.checkBox.setEnabled(true);
    }

    @Override
    public boolean validateFormField() { return true; }

    @Override
    public void clearFocusFromField() {
        checkBox.clearFocus();
    }

    /**
     * Refreshes the box before saving, so the view and the persisted value change together.
     */
    void setChecked(boolean newValue) {
        this.checked = newValue;
        this.refreshCheckBox();
        this.saveState();
    }

    void refreshCheckBox() {
        // Guards against a call that arrives before bindView has found the CheckBox.
        if (this.checkBox != null) {
            this.checkBox.setChecked(this.checked);
        }
    }
}

/*
 * Shows a fixed header row in a form: it inflates the header layout, makes the view unclickable,
 * always passes validation, ignores clicks and loaded values, and contributes null when
 * serialized.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lanleria.trawler.R;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderField extends FormFieldBase {
    private static String TAG = "HeaderField";

    public HeaderField(Context context, JSONObject field) throws JSONException {
        super(context, field);

        setLayoutResource(R.layout.pref_header);

        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);

        bindView(view);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        // Turned off after the base binding, so taps on the header do nothing.
        view.setClickable(false);
    }

    @Override
    public boolean validateFormField() {
        return true;
    }

    @Override
    public Object toJson() {
        // Both toJson forms return null, so the header carries no saved value.
        return null;
    }

    @Override
    public Object toJson(String sessionTimeUUID) {
        return null;
    }

    @Override
    public void loadJson(Object value) {

    }

    @Override
    public void loadJson(Object value1, Object value2) {

    }

    @Override
    public void clearFocusFromField() {

    }
}

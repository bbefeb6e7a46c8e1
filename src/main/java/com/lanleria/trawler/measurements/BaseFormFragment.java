/*
 * Rebuilds a form fragment's state from an argument Bundle: a form data file, the form's JSON
 * object and JSON array, an enabled flag and an edit-mode flag. Subclasses can override the key
 * getters to read different keys. saveForm writes formJson back into the form file, so
 * restoreState must have set both fields first.
 */
package com.lanleria.trawler.measurements;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFormFragment extends Fragment {

    protected JSONArray formJsonArray;
    protected JSONObject formJson;
    protected FormDataFile form;
    protected boolean isEditMode;
    protected boolean enabled = true;

    protected void restoreState(Bundle args) {
        // Args must be non-null. Each value is read only if its key is present. A JSON parse
        // failure is printed and leaves that field as it was.
        if (args.containsKey(this.getFilePathKey())) {
            form = FormStorage.fromJson(args.getString(this.getFilePathKey()));

        }
        if (args.containsKey(this.getJsonObjectKey())) {
            try {
                formJson = new JSONObject(args.getString(this.getJsonObjectKey()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (args.containsKey(this.getJsonArrayKey())) {
            try {
                formJsonArray = new JSONArray(args.getString(this.getJsonArrayKey()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (args.containsKey(this.getEnabledKey())) {
            this.enabled = args.getBoolean(this.getEnabledKey());
        }
        // This key is fixed, unlike the others, which go through overridable getters.
        if (args.containsKey("isEditMode")) {
            this.isEditMode = args.getBoolean("isEditMode");
        }
    }

    /**
     * With the default base key this yields "form_file_path_file".
     */
    public String getFilePathKey() {
        return this.getFilePathBaseKey() + "_file";
    }

    public String getFilePathBaseKey() {
        return "form_file_path";
    }

    public String getJsonObjectKey() {
        return "form_json_object";
    }

    public String getJsonArrayKey() {
        return "form_json_array";
    }

    public String getEnabledKey() {
        return "enabled";
    }

    /**
     * Needs form and formJson to be non-null, which restoreState provides when both keys were
     * present.
     */
    protected void saveForm() {
        this.form.writeContent(this.formJson.toString());

    }
}

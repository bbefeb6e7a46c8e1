/*
 * Base for preference-screen fragments that edit a catch form. It holds the form file, the form's
 * parsed JSON object, a species JSON array and the enabled and edit-mode flags. Subclasses
 * override the key getters to choose the Bundle keys that restoreState reads. loadCatchFormJson
 * fills catchFormJson from the file, and saveForm writes it back as text, so catchFormJson and
 * formFile must be set before saveForm runs.
 */
package com.lanleria.trawler.measurements;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class CatchFormBaseFragment extends PreferenceFragmentCompat {
    protected FormDataFile formFile;
    protected JSONObject catchFormJson;
    protected JSONArray catchSpeciesJson;
    protected boolean editMode;
    protected boolean enabled = true;

    protected JSONObject loadCatchFormJson() {
        catchFormJson = formFile.loadJson();
        return catchFormJson;
    }

    /**
     * Derived from the path key, so overriding getFormFilePathKey changes both: the default gives
     * "form_file_path_file".
     */
    public String getFormFileKey() {
        return getFormFilePathKey() + "_file";
    }

    public String getFormFilePathKey() {
        return "form_file_path";
    }

    public String getSpeciesJsonKey() {
        return "form_json_array";
    }

    public String getFormJsonKey() {
        return "form_json_object";
    }

    public String getEnabledKey() {
        return "enabled";
    }

    /**
     * The bundle must be non-null. Each value is restored only when its key is present, so an
     * absent key leaves the field as it was. A JSON parse failure is printed and also leaves the
     * field unchanged. The edit-mode key is fixed and cannot be overridden.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(this.getFormFileKey())) {
            this.formFile = FormStorage.fromJson(savedInstanceState.getString(this.getFormFileKey()));
        }

        if (savedInstanceState.containsKey(this.getFormJsonKey())) {
            try {
                this.catchFormJson = new JSONObject(savedInstanceState.getString(this.getFormJsonKey()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (savedInstanceState.containsKey(this.getSpeciesJsonKey())) {
            try {
                this.catchSpeciesJson = new JSONArray(savedInstanceState.getString(this.getSpeciesJsonKey()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (savedInstanceState.containsKey(this.getEnabledKey())) {
            this.enabled = savedInstanceState.getBoolean(this.getEnabledKey());
        }
        if (savedInstanceState.containsKey("isEditMode")) {
            this.editMode = savedInstanceState.getBoolean("isEditMode");
        }
    }

    protected void saveForm() {
        formFile.writeContent(catchFormJson.toString());
    }
}

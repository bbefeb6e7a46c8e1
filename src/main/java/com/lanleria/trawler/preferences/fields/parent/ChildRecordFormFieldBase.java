/*
 * Base for fields that open a child form record. readFormFile takes the selected trip, form type
 * and form ids from shared preferences, prepares the matching form file through FormStorage for
 * the signed-in user and registers it on MainActivity. Subclasses fill formJSONObject and
 * formJSONArray by overriding parseFormFile, and either one left null is replaced by an empty
 * value. buildBundleFormData then packs the file, its path, both JSON values and the enabled flag
 * into a Bundle under the keys from the key methods. The context must be a MainActivity.
 */
package com.lanleria.trawler.preferences.fields.parent;

import android.content.Context;
import android.os.Bundle;

import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChildRecordFormFieldBase extends FormFieldBase {

    protected String currentTripId;
    protected String currentFormTypeId;
    protected String currentFormId;
    protected FormDataFile formFile;
    protected JSONObject formJSONObject;
    protected JSONArray formJSONArray;
    protected String userId;

    public ChildRecordFormFieldBase(Context context, JSONObject prefJson) throws JSONException {
        super(context, prefJson);
    }

    public String keyFormFilePath() {
        return "form_file_path";
    }

    /**
     * Derived from keyFormFilePath, giving "form_file_path_file".
     */
    public String keyFormFile() {
        return keyFormFilePath() + "_file";
    }

    public String keyFormJsonObject() {
        return "form_json_object";
    }

    public String keyFormJsonArray() {
        return "form_json_array";
    }

    public String keyFormEnabled() {
        return "enabled";
    }

    protected String getUserId() {
        MainActivity activity = (MainActivity) getContext();
        return activity.getUserId2();
    }

    protected UserInfo.UserType getUserType() {
        MainActivity activity = (MainActivity) getContext();
        return activity.getUserInfo().getUserTypeAsEnum();
    }

    /**
     * With no user id the activity is finished and nothing is read, so the form fields keep their
     * previous values.
     */
    protected void readFormFile() {
        MainActivity activity = (MainActivity) getContext();

        if (activity.getUserId2() == null) {
            activity.finish();
        }
        else {
            readFormFileChildRecord(activity);
        }
    }

    protected void readFormFileChildRecord(MainActivity activity) {
        currentTripId = (String) Helpers.readFromSharedPreferences(activity, "pref_selectedTopLevelRecord", "key_selectedTripId", String.class);
        currentFormTypeId = (String) Helpers.readFromSharedPreferences(activity, "pref_selectedFormType", "key_selectedFormTypeId", String.class);
        currentFormId = (String) Helpers.readFromSharedPreferences(activity, "pref_selectedForm", "key_selectedFormId", String.class);
        String currentUserId = activity.getUserId2();
        FormStorage storage = new FormStorage(currentUserId);
        formFile = storage.prepareFormFile(currentTripId, currentFormTypeId, currentFormId);
        activity.setCurrentForm(formFile);
        // parseFormFile runs first so that its results are kept; only missing values get defaults,
        // which buildBundleFormData relies on because it calls toString on both.
        parseFormFile(formFile);

        if (formJSONObject == null) formJSONObject = new JSONObject();
        if (formJSONArray == null) formJSONArray = new JSONArray();
    }

    /**
     * Hook for subclasses. It does nothing here, so both JSON values fall back to empty ones.
     */
    protected void parseFormFile(FormDataFile formFile) {

    }

    /**
     * readFormFile must have run first, since formFile and both JSON values are dereferenced here.
     */
    public Bundle buildBundleFormData() {
        Bundle formArguments = new Bundle();
        FormStorage storage = new FormStorage(userId);
        formArguments.putString(keyFormFile(), storage.toJson(formFile));
        formArguments.putString(keyFormFilePath(), formFile.getPath());
        formArguments.putString(keyFormJsonObject(), formJSONObject.toString());
        formArguments.putString(keyFormJsonArray(), formJSONArray.toString());
        formArguments.putBoolean(keyFormEnabled(), enabled);
        return formArguments;
    }
}

/*
 * Parses the "forms" array of a synced JSON object into FormDefinition objects held in a map keyed
 * by form id. parseJson builds a fresh map on each call, so getForm returns null for every id
 * until a first parse has run. Each definition stores its fields and validation rules as JSON text
 * and rebuilds org.json objects from that text on demand; the cached objects are transient and are
 * not written when a definition is serialized.
 */
package com.lanleria.trawler.data;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanleria.trawler.sync.JsonSyncTask;

public class FormDefinitionSync extends JsonSyncTask implements Serializable {
    /**
     * Null until parseJson runs; a later parse assigns a new map, so a map previously returned by
     * getForms keeps the old definitions.
     */
    private HashMap<String, FormDefinition> forms;
    private String tag = FormDefinitionSync.class.getSimpleName();


    public FormDefinitionSync() {
        this.jsonKey = "form_definitions";
    }


    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        JSONArray formJsonArray = json.getJSONArray("forms");
        forms = new HashMap<>();

        for(int i=0; i<formJsonArray.length(); i++) {
            JSONObject formJson = formJsonArray.getJSONObject(i);
            FormDefinition def = new FormDefinition(formJson);
            // A duplicate formID overwrites the earlier definition, so the last one in the array
            // wins.
            forms.put(def.formId, def);
        }
    }


    public FormDefinition getForm(String formId) {
        if (forms != null)
            return forms.get(formId);
        else
            return null;
    }


    public HashMap<String, FormDefinition> getForms() {
        return forms;
    }


    public void setUserId(String userId) {
        // The file name is per user, e.g. user id 42 gives "42_formDefinitionData.json"; the
        // constructor sets no file name, so this call supplies it.
        fileName = userId + "_formDefinitionData.json";
    }


    /**
     * As a non-static inner class, each definition holds a reference to its FormDefinitionSync,
     * which is serialized along with it.
     */
    public class FormDefinition implements Serializable {
        public String formId;
        public boolean singleton;
        public boolean submittableSingleton;
        public int revision;
        public String title;
        public String instanceTitle;
        public String description;

        private String fieldsJson;
        /**
         * Built lazily from fieldsJson; being transient, it is null again after deserialization
         * and is rebuilt on the next getFields call.
         */
        private transient JSONArray fieldsCache;
        public int limit;
        public boolean editableAfterSubmission;
        private String validationJson;
        private transient JSONObject validationCache;

        public String sortBy = "";


        /**
         * formID, revision, formTitle and fields are required and throw JSONException when absent;
         * the other keys fall back to false, 0 or an empty string.
         */
        public FormDefinition(JSONObject formJson) throws JSONException {

            formId = formJson.getString("formID");
            singleton = formJson.optBoolean("singleton");
            submittableSingleton = formJson.optBoolean("submittableSingleton");

            revision = formJson.getInt("revision");
            title = formJson.getString("formTitle");
            instanceTitle = formJson.optString("formInstanceTitle");
            description = formJson.optString("description");

            JSONArray fieldsJsonArray = formJson.getJSONArray("fields");
            fieldsJson = fieldsJsonArray.toString();
            limit = formJson.optInt("limit");
            editableAfterSubmission = formJson.optBoolean("editable_after_submission");

            // Only a JSON object under this key is kept; a missing key or a non-object value
            // leaves validationJson null, so getValidation returns null.
            JSONObject validation = formJson.optJSONObject("validate_start_date_time_before_end_date_time");
            if (validation != null)
                validationJson = validation.toString();

            if (formJson.has("instanceSortBy"))
                sortBy = formJson.getString("instanceSortBy");
        }


        /**
         * Parses fieldsJson on first use and returns the cached array afterwards; if parsing fails
         * it returns a new empty array rather than null.
         */
        public JSONArray getFields() {
            if (fieldsCache == null && fieldsJson != null) {
                try {
                    fieldsCache = new JSONArray(fieldsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (fieldsCache != null)
                return fieldsCache;
            else
                return new JSONArray();
        }


        /**
         * Returns an object rebuilt from validationJson, or null when no validation was defined or
         * the text cannot be parsed.
         */
        public JSONObject getValidation() {
            if (validationCache == null && validationJson != null) {
                try {
                    return new JSONObject(validationJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (validationCache != null)
                return validationCache;
            else
                return null;
        }
    }
}

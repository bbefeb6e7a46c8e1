package com.lanleria.trawler.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form data storage backend that uses a File
 */
public class FormFileStore implements com.lanleria.trawler.forms.FormDataStore {
    private static String logTag = "FormFileSaver";

    private FormDataFile formData;
    private Context context;
    private JSONObject json;

    public FormFileStore(FormDataFile fd, Context context) {
        this.context = context;
        this.formData = fd;
        // This copy is what load reads; save reloads it from the file data first.
        json = formData.getJson();
    }

    private void writeToFile() {
        // Each write replaces the whole file, so every save or setJson rewrites all fields.
        formData.writeContent(json.toString()); // write the entire thing back to its location
        Helpers.scanMediaFile(context, formData);
    }

    public FormDataFile getFormData() {
        return formData;
    }

    /**
    * Set the entire json and write it back to its file
    */
    public void setJson(JSONObject jsonObject) {
        json = jsonObject;
        flush();
    }

    public void flush() {
        writeToFile();
    }

    @Override
    public FormStatusStore getSubmitter() {
        String formCode = formData.getFormCode();
        SharedPreferences prefs = Helpers.getFormStatusPreferences(context);
        // Each call returns a new status object keyed by the form code over the same preferences.
        return new FormStatusStore(prefs, formCode);
    }

    @Override
    public Object load(String key) {
        try {
            // A missing key returns null, while a stored JSON null comes back as JSONObject.NULL.
            return json.get(key);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void save(String key, Object value) {
        json = formData.getJson(); // refresh this because something might have changed
        try {
            Log.d(logTag, "Saving " + key);
            if (value != null) {
                Log.d(logTag, "Value " + value);
            }
            // In org.json, putting a null value removes the key.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The file is rewritten even when put failed, with the unchanged data.
        flush(); // save to file
    }
}

/*
 * Wraps a DocumentFile holding one form's JSON, reading it through FormStorage on construction and
 * on every getJson call, and writing the cached object back with save.
 */
package com.lanleria.trawler.forms2;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

public class FormDocument {
    androidx.documentfile.provider.DocumentFile document;

    /**
     * Latest loadJson result; save serializes this object, so edits made to the object getJson
     * returned are kept unless another load replaces it first.
     */
    JSONObject json;

    public FormDocument(androidx.documentfile.provider.DocumentFile document) {
        this.document = document;

        loadJson();
    }

    public boolean isLoaded() {
       return FormStorage.fileExists(document);
    }

    public boolean exists() {
        return document.exists();
    }

    public androidx.documentfile.provider.DocumentFile getDocument() {
        return document;
    }

    public String getUriString() {
        return document.getUri().toString();
    }

    public JSONObject getJson() {
        return loadJson();
    }

    public String getName() {
        return document.getName();
    }

    public Uri getUri() {
        return document.getUri();
    }

    public JSONObject loadJson() {
        json = FormStorage.readJson(this);
        return json;
    }

    public void save() {
        writeContent(json.toString());
    }

    /**
     * Returns false, after printing the stack trace, when FormStorage throws IOException.
     */
    public boolean writeContent(String text)  {
        try {
            FormStorage.writeTextFile(document, text);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

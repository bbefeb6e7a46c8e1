/*
 * Describes one saved form instance: its DocumentFile (passed to FormDocument), title, form id,
 * path and finished flag. getFormCode and getUuid both return formId. When a document is given,
 * the constructor calls formId.equals, so formId must then be non-null, and a name mismatch only
 * logs a warning.
 */
package com.lanleria.trawler.forms2;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.Serializable;

public class FormDataFile extends FormDocument implements Serializable {
    public String title;
    public String formId;

    public String path;

    public boolean finished;

    public FormDataFile(DocumentFile document, String title, String path, String formId, boolean finished) {
        super(document);
        this.title = title;
        this.formId = formId;
        this.path = path;
        this.finished = finished;

        if (this.document != null) {
            if (!formId.equals(this.document.getName())) {
                Log.w("FormDataFile", "File name does not match form id. " + this.document.getUri());
            }

        }
    }

    public String getFormId() {
        return formId;
    }

    public String getPath() {
        return path;
    }

    public String getFormCode() {
        return formId;
    }

    public String getTitle() {
        return title;
    }

    // The file name, a random UUID for every form instance
    public String getUuid() {
        return formId;
    }

    /**
     * Needs a non-null document and returns DocumentFile.delete's success flag.
     */
    public boolean delete() {
        return document.delete();
    }
}

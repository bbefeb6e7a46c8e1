/*
 * Records a form's status as an int in SharedPreferences under one key. When a FormDataStore has
 * been attached through the public store field, it also writes the matching text into that store's
 * "form_status" field. markPendingAndSync additionally asks the current user to run a forced sync.
 */
package com.lanleria.trawler.forms;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanleria.trawler.activities.TrawlerActivity;

public class FormStatusStore {

    private SharedPreferences preferences;

    private String key;

    /**
     * Left null unless a caller assigns it; while null, the mark methods change only the
     * preference.
     */
    public FormDataStore store;

    public FormStatusStore(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public void markDraft()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, FormStatus.DRAFT.value);
        // commit writes the preference before returning, so getStatus sees the new value at once.
        editor.commit();

        if (store != null) {
            store.save("form_status", "");
        }
    }

    public void markSubmitted()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, FormStatus.SUBMITTED.value);
        editor.commit();

        if (store != null) {
            store.save("form_status", "Submitted");
        }
    }

    public FormStatus getStatus()
    {
        int defaultValue = FormStatus.DEFAULT.value;
        int savedPref = preferences.getInt(key, defaultValue);
        FormStatus status = FormStatus.fromValue(savedPref);
        return status;
    }

    public void markPendingAndSync()
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(key, FormStatus.PENDING.value);
        editor.commit();

        if (store != null) {
            store.save("form_status", "Pending");
        }

        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean("force",true);
        TrawlerActivity.currentUser.requestSync(settingsBundle);
    }
}

/*
 * Holds one shared Gson instance and offers two UI helpers: reading the app name resource and
 * hiding the soft keyboard for a view.
 */
package com.lanleria.core.helpers;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanleria.core.App;

public class UiHelper {

    /**
     * Gson's create() builds its instance once, so changes made to this builder later do not
     * affect config.
     */
    public static com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
    public static com.google.gson.Gson config = builder.create();

    public static String getAppName() {
        // Looks up a string named app_name in the app's own package through ResourceHelper.
        String appName = ResourceHelper.getString(ResourceHelper.getResourceId("app_name", "string", App.getAppPackageName()));
        if (appName == null) {
            appName = "";
        }
        return appName;
    }

    public static void hideKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) App.getAppContext().getSystemService(App.getAppContext().INPUT_METHOD_SERVICE);
        // Flag 0 sets no hide options; focus is cleared after the keyboard is hidden.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }
}

/*
 * Fails only when the date field is required and empty, in which case it sets an error on the
 * field. An optional field always passes, and its existing error is not cleared.
 */
package com.lanleria.trawler.validation;

import android.widget.EditText;

import java.util.Map;

public class DateTextValidator {
    public static boolean validate( Map settingsMap){
        boolean required = (boolean) settingsMap.get("required");
        EditText editText = (EditText) settingsMap.get("editText");

        if(required){
            if(editText.getText().toString().isEmpty()){
                editText.setError("Please select a date.");
                return false;
            }
            editText.setError(null);
        }

        return true;
    }
}

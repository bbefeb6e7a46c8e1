/*
 * Checks that a time field is filled in when it is required; an empty required field gets a fixed
 * English error.
 */
package com.lanleria.trawler.validation;

import android.widget.EditText;

import java.util.Map;

public class TimeFieldValidator {

	public static boolean validate(@SuppressWarnings("rawtypes") Map data) {
		// Unboxing means the map must contain "required", or this throws.
		boolean required = (Boolean) data.get("required");
		EditText editText = (EditText) data.get("editText");

		if (required) {
			if (editText.getText().toString().isEmpty()) {
				editText.setError("Please select a time.");
				return false;
			} else {
				editText.setError(null);
			}
		}

		// Optional fields always pass, and their error text is left untouched.
		return true;
	}

}

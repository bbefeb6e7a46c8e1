/*
 * Checks rows stored as JSON objects against the keys marked required in a separate list of row
 * definitions. Each failing row is marked on the summary text of its matching view. Rows and views
 * are matched by index, so viewRows needs at least as many entries as rows.
 */
package com.lanleria.trawler.validation;

import android.view.View;
import android.widget.TextView;

import com.lanleria.trawler.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RowValidator {

    private static void collectRequiredKeys(ArrayList<String> requiredKeys, ArrayList<JSONObject> requiredRows){
        for(JSONObject requiredRow : requiredRows){
            addIfRequired(requiredRow, requiredKeys);
        }
    }

    /**
     * A definition counts only when required is true. One without a string key prints the
     * exception and is skipped.
     */
    private static void addIfRequired(JSONObject row, ArrayList<String> requiredKeys){
        if(row.optBoolean("required", false)){
            try {
                requiredKeys.add(row.getString("key"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean checkRows(ArrayList<String> requiredKeys, ArrayList<JSONObject> rows, ArrayList<View> viewRows){
        boolean result = true;
        // All rows are checked even after a failure, so every bad row gets marked. Example: with
        // required key depth, a row {"depth": ""} and a row without depth both get the error.
        for(int i = 0; i < rows.size(); i++){
            JSONObject row = rows.get(i);
            ((TextView) viewRows.get(i).findViewById(R.id.row_summary)).setError(null);
            for(String key : requiredKeys) {
                if (row.has(key)) {
                    try {
                        // A present key with an empty string value fails. A JSON null counts as
                        // filled because its text form is "null".
                        if (row.get(key).toString().isEmpty()) {
                            View view = viewRows.get(i);
                            TextView textView = (TextView) view.findViewById(R.id.row_summary);
                            textView.setError("This row contains invalid fields.");
                            result = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    View view = viewRows.get(i);
                    TextView textView = (TextView) view.findViewById(R.id.row_summary);
                    textView.setError("This row contains invalid fields.");
                    result = false;
                }
            }
        }
        return result;
    }

    public static boolean validateRows(ArrayList<JSONObject> requiredRows, ArrayList<JSONObject> rows, ArrayList<View> viewRows){
        ArrayList<String> requiredKeys = new ArrayList<>();
        collectRequiredKeys(requiredKeys, requiredRows);
        return checkRows(requiredKeys, rows, viewRows);
    }

}

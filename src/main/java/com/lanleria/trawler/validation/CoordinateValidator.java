/*
 * Checks a coordinate entered as whole degrees plus decimal minutes against latitude or longitude
 * bounds supplied in a settings map. validate copies the two fields, the context, the axis name
 * and eight bounds into static fields. The private helpers read those fields, so they only work
 * after validate has set them in the same call. Once both fields are filled and degrees is a plain
 * digit string, it checks the lower bounds of degrees and minutes, then the upper bounds, and
 * stops at the first failure. Every error message appears on the decimal-minutes field, while a
 * passing range check clears the error on the field it checked.
 */
package com.lanleria.trawler.validation;

import android.content.Context;
import android.widget.EditText;

import com.lanleria.trawler.R;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateValidator {
    private static Context context;
    private static EditText degreesText;
    private static EditText decimalMinutesText;
    private static String nauticalType;

    private static double degreesLatMin;
    private static double degreesLatMax;
    private static double degreesLonMin;
    private static double degreesLonMax;

    private static double decMinsLatMin;
    private static double decMinsLatMax;
    private static double decMinsLonMin;
    private static double decMinsLonMax;

    /**
     * Degrees must be digits only, so "45" passes while "45.5", "-10" and " 45" fail.
     */
    private static boolean validateDegreesWholeNumber(){
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(degreesText.getText().toString());

        if (!matcher.matches()) {
            decimalMinutesText.setError(context.getString(R.string.degrees_whole_num_only));
            return false;
        }

        decimalMinutesText.setError(null);
        return true;
    }

    /**
     * The message prefix is chosen by comparing references with the stored fields. The field
     * passed in must be one of those exact objects to get its own message.
     */
    private static boolean checkLessThanOrEqual(EditText editText, double lessThanVal){
        String errorPrefix = context.getString(R.string.greater_than_or_equal_to);
        if(editText == degreesText){
            errorPrefix = context.getString(R.string.degrees_less_than_or_equal_to);
        }else if(editText == decimalMinutesText){
            errorPrefix = context.getString(R.string.decimal_mins_less_than_or_equal_to);
        }

        String errorPostfix = "";
        boolean isWholeNumber = false;

        // A bound with no fractional part is shown as an integer, so 90.0 appears as "90" rather
        // than "90.0".
        if(lessThanVal % 1 == 0){
            isWholeNumber = true;
            errorPostfix = Integer.toString((int)lessThanVal);
        }

        // Only unsigned numbers such as "12" or "12.5" are parsed. Text such as "12.", ".5" or
        // "-3" skips parsing and falls through to the error below.
        if(!editText.getText().toString().isEmpty() && editText.getText().toString().matches("\\d+(\\.\\d+)?")) {
            Double val = Double.parseDouble(editText.getText().toString());

            if (val != null && val <= lessThanVal) {
                editText.setError(null);
                return true;
            } else if(isWholeNumber){
                decimalMinutesText.setError(errorPrefix + errorPostfix);
            } else {
                // Here a fractional bound is printed as Java's default text for a double, such as
                // 59.99, rather than through the formatter used for unparsable input.
                decimalMinutesText.setError(errorPrefix + lessThanVal);
            }

            return false;
        }

        if(isWholeNumber){
            decimalMinutesText.setError(errorPrefix + errorPostfix);
        } else {
            // Formats the bound with at most three decimals, so 59.99 shows as "59.99".
            errorPostfix = new DecimalFormat("#.###").format(lessThanVal);
            decimalMinutesText.setError(errorPrefix + errorPostfix);
        }
        return false;
    }

    private static boolean checkGreaterThanOrEqual(EditText editText, double greaterThanVal){
        String errorPrefix = context.getString(R.string.greater_than_or_equal_to);
        if(editText == degreesText){
            errorPrefix = context.getString(R.string.degrees_greater_than_or_equal_to);
        }else if(editText == decimalMinutesText){
            errorPrefix = context.getString(R.string.decimal_mins_greater_than_or_equal_to);
        }

        String errorPostfix = "";
        boolean isWholeNumber = false;

        // Uses the same whole-number test as the upper-bound check, so a bound of 0.0 becomes "0".
        if(greaterThanVal % 1 == 0){
            isWholeNumber = true;
            errorPostfix = Integer.toString((int)greaterThanVal);
        }

        if(!editText.getText().toString().isEmpty() && editText.getText().toString().matches("\\d+(\\.\\d+)?")) {
            Double val = Double.parseDouble(editText.getText().toString());

            if (val != null && val >= greaterThanVal) {
                editText.setError(null);
                return true;
            } else if(isWholeNumber){
                decimalMinutesText.setError(errorPrefix + errorPostfix);
            } else {
                // Lower bounds are shown with at most two decimals, so 0.5 appears as "0.5".
                errorPostfix = new DecimalFormat("#.##").format(greaterThanVal);
                decimalMinutesText.setError(errorPrefix + errorPostfix);
            }

            return false;
        }

        if(isWholeNumber){
            decimalMinutesText.setError(errorPrefix + Integer.toString((int)greaterThanVal));
        } else {
            errorPostfix = new DecimalFormat("#.##").format(greaterThanVal);
            decimalMinutesText.setError(errorPrefix + errorPostfix);
        }
        return false;
    }

    /**
     * Required keys are degreesText, decimalMinutesText, context, nauticalType, the eight bound
     * doubles and required. A missing bound or required flag throws NullPointerException when it
     * is unboxed.
     */
    public static boolean validate(Map settingsMap){
        degreesText = (EditText) settingsMap.get("degreesText");
        decimalMinutesText = (EditText) settingsMap.get("decimalMinutesText");

        context = (Context) settingsMap.get("context");
        nauticalType = (String) settingsMap.get("nauticalType");

        degreesLatMin = (double) settingsMap.get("degreesLatMin");
        degreesLatMax = (double) settingsMap.get("degreesLatMax");
        degreesLonMin = (double) settingsMap.get("degreesLonMin");
        degreesLonMax = (double) settingsMap.get("degreesLonMax");
        decMinsLatMin = (double) settingsMap.get("decMinsLatMin");
        decMinsLatMax = (double) settingsMap.get("decMinsLatMax");
        decMinsLonMin = (double) settingsMap.get("decMinsLonMin");
        decMinsLonMax = (double) settingsMap.get("decMinsLonMax");


        boolean required = (boolean) settingsMap.get("required");

        // When the coordinate is required, any empty field fails with a message naming what is
        // missing. When both fields are filled, control falls through to the format and range
        // checks.
        if(required){
            if(degreesText.getText().toString().equals("") && decimalMinutesText.getText().toString().equals("")){
                decimalMinutesText.setError(context.getString(R.string.dec_mins_required) + " AND " + context.getString(R.string.degrees_required));
                return false;
            } else if(degreesText.getText().toString().equals("") && !decimalMinutesText.getText().toString().equals("")){
                decimalMinutesText.setError(context.getString(R.string.degrees_required));
                return false;
            } else if(!degreesText.getText().toString().equals("") && decimalMinutesText.getText().toString().equals("")){
                decimalMinutesText.setError(context.getString(R.string.dec_mins_required));
                return false;
            }
        } else {
            // When the coordinate is optional, two empty fields are valid, but filling only one
            // still fails, since a coordinate needs both parts.
            if (degreesText.getText().toString().equals("") && decimalMinutesText.getText().toString().equals("")) {
                decimalMinutesText.setError(null);
                return true;
            } else if (degreesText.getText().toString().equals("") && !decimalMinutesText.getText().toString().equals("")) {
                decimalMinutesText.setError(context.getString(R.string.degrees_required));
                return false;
            } else if (!degreesText.getText().toString().equals("") && decimalMinutesText.getText().toString().equals("")) {
                decimalMinutesText.setError(context.getString(R.string.dec_mins_required));
                return false;
            }
        }

        // Runs before the range checks so that only digit-only degrees reach the numeric
        // comparison.
        if(!validateDegreesWholeNumber()){
            return false;
        }

        // Lower bounds are checked before upper bounds, and in each pair degrees comes before
        // minutes. Because of ||, the minutes check is skipped once degrees fails. An axis name
        // other than "latitude" or "longitude" skips range checking and returns true.
        if(nauticalType.equals("latitude")){
            if(!checkGreaterThanOrEqual(degreesText, degreesLatMin) || !checkGreaterThanOrEqual(decimalMinutesText, decMinsLatMin)){
                return false;
            } else if(!checkLessThanOrEqual(degreesText, degreesLatMax) || !checkLessThanOrEqual(decimalMinutesText, decMinsLatMax)){
                return false;
            }

        } else if(nauticalType.equals("longitude")){
            if(!checkGreaterThanOrEqual(degreesText, degreesLonMin) || !checkGreaterThanOrEqual(decimalMinutesText, decMinsLonMin)){
                return false;
            } else if(!checkLessThanOrEqual(degreesText, degreesLonMax) || !checkLessThanOrEqual(decimalMinutesText, decMinsLonMax)){
                return false;
            }
        }

        // passed all conditional checks
        return true;
    }
}

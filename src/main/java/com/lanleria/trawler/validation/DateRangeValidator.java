/*
 * Validates a set of form fields and then checks that a start date and time come before an end
 * date and time. Callers add fields with addField and name the four relevant fields by key through
 * the setters. validate then validates every field, picks out the four by key, and compares the
 * two instants. getResult exposes the outcome of the last comparison.
 */
package com.lanleria.trawler.validation;

import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DateRangeValidator {
    private FormFieldBase startDateField;
    private FormFieldBase startTimeField;

    private FormFieldBase endDateField;
    private FormFieldBase endTimeField;

    /**
     * Set by any of the key setters. If no key was ever set, validate skips the date comparison.
     */
    private boolean changed;

    private String endDateKey;
    private String endTimeKey;
    private String startDateKey;
    private String startTimeKey;

    /**
     * Null until a comparison runs, and null again whenever a date or time value is missing.
     */
    private Boolean result = null;
    private boolean valid = false;

    private ArrayList<FormFieldBase> formFields = new ArrayList<>();

    /**
     * Every field is validated even after one fails, so each field shows its own error. Fields
     * whose keys match are remembered for the comparison.
     */
    private boolean checkFieldsValid(){
        boolean hasErrors = false;

        for(FormFieldBase field : formFields){
            field.clearFocusFromField();

            if(field.getKey().equals(startDateKey)){
                startDateField = field;
            } else if(field.getKey().equals(startTimeKey)){
                startTimeField = field;
            } else if(field.getKey().equals(endDateKey)){
                endDateField = field;
            } else if(field.getKey().equals(endTimeKey)){
                endTimeField = field;
            }
            // Validate each form field. Don't let one failure stop processing of the others.
            if(!field.validateFormField()){
                hasErrors = true;
            }
        }
        return !hasErrors;
    }

    /**
     * Reads each date with an empty key and each time with its time key, both from the date
     * fields, and joins them in the form MM/dd/yyyy HH:mm. Returns true when the start is strictly
     * earlier than the end: 08:00 to 09:30 on the same day gives true, and equal instants give
     * false. A parse failure returns true.
     */
    private Boolean isEndBeforeStart(){
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date d1;
        Date d2;

        String startDateValue = (String) startDateField.toJson("");
        String startTimeValue = (String) startDateField.toJson(startTimeKey);
        String endDateValue = (String) endDateField.toJson("");
        String endTimeValue = (String) endDateField.toJson(endTimeKey);

        if(startDateValue == null || startTimeValue == null || endDateValue == null || endTimeValue == null){
            return null;
        }

        try {
            d1 = sdf.parse(startDateValue + " " + startTimeValue);
            d2 = sdf.parse(endDateValue + " " + endTimeValue);
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }

        return d1.before(d2);
    }

    public void addField(FormFieldBase field){
        formFields.add(field);
    }

    public void setEndDateKey(String endDateKey) {
        this.endDateKey = endDateKey;
        this.changed = true;
    }

    public void setEndTimeKey(String endTimeKey) {
        this.endTimeKey = endTimeKey;
        this.changed = true;
    }

    public void setStartDateKey(String startDateKey) {
        this.startDateKey = startDateKey;
        this.changed = true;
    }

    public void setStartTimeKey(String startTimeKey) {
        this.startTimeKey = startTimeKey;
        this.changed = true;
    }

    /**
     * Passes when no comparison applies, when a value is missing (result is null), or when the
     * start comes before the end. Fails when any field is invalid or when the start is not earlier
     * than the end.
     */
    public boolean validate(){
        valid = checkFieldsValid();
        if(!valid){
            return false;
        }

        if(changed) {
            result = isEndBeforeStart();
        }else{
            return true;
        }

        return result == null || result;
    }

    public Boolean getResult(){
        return result;
    }
}

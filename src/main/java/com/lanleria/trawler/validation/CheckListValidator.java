/*
 * Validates a group of checkboxes using a settings map that holds required, minLength, maxLength,
 * checkStates and lastCheckBox. The checks run in that order and stop at the first failure, whose
 * message is set on lastCheckBox. Each check that passes clears that error.
 */
package com.lanleria.trawler.validation;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class CheckListValidator {

    /**
     * Each key must be present with the right type, because casting a missing entry to boolean or
     * int unboxes null and throws NullPointerException. A limit of 0 or less turns its check off.
     */
    public static boolean validate(Map settingsMap){
        boolean required = (boolean) settingsMap.get("required");
        int minLength = (int) settingsMap.get("minLength");
        int maxLength = (int) settingsMap.get("maxLength");
        ArrayList<Boolean> states = (ArrayList<Boolean>) settingsMap.get("checkStates");
        TextView lastCheckBox = (TextView) settingsMap.get("lastCheckBox");

        if(required){
            if(!checkRequired(states, lastCheckBox)){
                return false;
            }
        }

        if(minLength > 0){
            if(!checkMinimum(states, lastCheckBox, minLength)){
                return false;
            }
        }

        if(maxLength > 0){
            if(!checkMaximum(states, lastCheckBox, maxLength)){
                return false;
            }
        }
        return true;
    }

    private static boolean checkRequired(ArrayList<Boolean> states, TextView lastCheckBox){
        boolean checkRequired = false;

        // Passes when at least one box is checked, so an empty list fails.
        if(states.contains(true)){
            checkRequired = true;
        }

        if(!checkRequired){
            lastCheckBox.setError("This check list is required.");
            return false;
        }

        lastCheckBox.setError(null);
        return true;
    }

    private static boolean checkMaximum(ArrayList<Boolean> states, TextView lastCheckBox, int maxLength){
        int checkedCount = 0;
        for(boolean checked : states){
            if(checked){
                checkedCount++;
            }
        }

        // Example: states true, true, true with maxLength 2 give a count of 3. That exceeds 2, so
        // the error "Please check no more than 2 items." is set.
        if(checkedCount > maxLength){
            lastCheckBox.setError("Please check no more than " + maxLength + " items.");
            return false;
        }

        lastCheckBox.setError(null);
        return true;
    }

    private static boolean checkMinimum(ArrayList<Boolean> states, TextView lastCheckBox, int minLength){
        int checkedCount = 0;

        for(boolean checked : states){
            if(checked){
                checkedCount++;
            }
        }

        // Example: states true, false, true with minLength 3 give a count of 2, so the error asks
        // for at least 3 items.
        if(checkedCount < minLength){
            lastCheckBox.setError("Please check at least " + minLength + " items.");
            return false;
        }

        lastCheckBox.setError(null);
        return true;
    }
}

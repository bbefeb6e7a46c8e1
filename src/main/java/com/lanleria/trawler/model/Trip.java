/*
 * Holds a trip's hail number and user id together with its validation results: error messages by
 * key, faulting set numbers and a tows-validated flag. Each result getter creates an empty map, an
 * empty list or false on first read, so the getters never return null, even after a setter was
 * passed null.
 */
package com.lanleria.trawler.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Trip implements Serializable {


    String hailNumber;
    String userId;
    /**
     * These fields are public, so code that reads them directly can still see null; the getters
     * are the null-free path.
     */
    public HashMap<String,String> errorsList;
    public ArrayList<Integer> faulting_set_numbers;
    Boolean towsValidated;


    public HashMap<String, String> getErrorsList() {
        if (errorsList==null) {
            errorsList = new HashMap<>();
        }
        return errorsList;
    }

    public ArrayList<Integer> getFaultingSetNumbers() {
        if (faulting_set_numbers == null){
            faulting_set_numbers = new ArrayList<>();
        }
        return faulting_set_numbers;
    }

    public Boolean getTowsValidated(){
        if (towsValidated==null){
            towsValidated=false;
        }
        return towsValidated;
    }

    public void setFaultingSetNumbers(ArrayList<Integer> faulting_set_numbers) {
        this.faulting_set_numbers = faulting_set_numbers;
    }

    public void setTowsValidated(Boolean towsValidated) {
        this.towsValidated = towsValidated;
    }

    public Trip(String hailNumber, String userId) {
        this.hailNumber = hailNumber;
        this.userId = userId;
    }

}

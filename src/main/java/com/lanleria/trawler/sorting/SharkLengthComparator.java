/*
 * Sorts shark length samples using a mode fixed at construction. Mode 1 puts null lengths first
 * and then orders lengths from largest to smallest. Mode 2 orders by length type id, smallest
 * first. Any other mode reports every pair as equal.
 */
package com.lanleria.trawler.sorting;

import android.content.Context;

import com.lanleria.trawler.model.SharkBiologySampleLength;

import java.util.Comparator;

public class SharkLengthComparator implements Comparator<SharkBiologySampleLength> {
    private Context context;
    int mode;

    public SharkLengthComparator(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int compare(SharkBiologySampleLength SharkBiologyLength1, SharkBiologySampleLength SharkBiologyLength2) {
        if (getMode() == 1) {
            if (SharkBiologyLength1.getLength() == null && SharkBiologyLength2.getLength() == null) {
                return 0;
            } else if (SharkBiologyLength1.getLength() != null && SharkBiologyLength2.getLength() == null) {
                return 1;
            } else if ((SharkBiologyLength1.getLength() == null && SharkBiologyLength2.getLength() != null) || (SharkBiologyLength1.getLength().intValue() > SharkBiologyLength2.getLength().intValue())) {
                return -1;
            } else if (SharkBiologyLength1.getLength().intValue() < SharkBiologyLength2.getLength().intValue()) {
                return 1;
            } else {
                return 0;
            }
        } else if (getMode() == 2) {
            if ((SharkBiologyLength1.getLengthTypeId() - SharkBiologyLength2.getLengthTypeId()) > 0) {
                return 1;
            } else if ((SharkBiologyLength1.getLengthTypeId() - SharkBiologyLength2.getLengthTypeId()) < 0) {
                return -1;
            } else {
                return 0;
            }
        }
        return 0;
    }

    public int getMode() {
        return mode;
    }
}

/*
 * Orders length-frequency measurements by one of three keys, chosen by the mode passed at
 * construction, for use with any sort that takes a Comparator. Mode 2 sorts by length, largest
 * first. Mode 1 sorts by frequency, smallest first. Mode 3 sorts by sex type id, smallest first.
 * In the length and frequency modes, entries with a null value come before entries that have one.
 * Any other mode treats every pair as equal, so a stable sort leaves the order unchanged.
 */
package com.lanleria.trawler.sorting;

import android.content.Context;

import com.lanleria.trawler.model.LengthFrequencyBiologySampleMeasurement;

import java.util.Comparator;

public class LengthFrequencyComparator implements Comparator<LengthFrequencyBiologySampleMeasurement> {
    private static Context context;
    int mode;

    public LengthFrequencyComparator(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int compare(LengthFrequencyBiologySampleMeasurement lengthFrequencyBiologySampleMeasurement1, LengthFrequencyBiologySampleMeasurement lengthFrequencyBiologySampleMeasurement2) {
        // Example in mode 2: lengths 30, null and 45 sort to null, 45, 30, because a larger first
        // length returns -1.
        if (getMode() == 2) {
            if (lengthFrequencyBiologySampleMeasurement1.getLength() == null && lengthFrequencyBiologySampleMeasurement2.getLength() == null) {
                return 0;
            } else if (lengthFrequencyBiologySampleMeasurement1.getLength() != null && lengthFrequencyBiologySampleMeasurement2.getLength() == null) {
                return 1;
            } else if ((lengthFrequencyBiologySampleMeasurement1.getLength() == null && lengthFrequencyBiologySampleMeasurement2.getLength() != null) || (lengthFrequencyBiologySampleMeasurement1.getLength().intValue() > lengthFrequencyBiologySampleMeasurement2.getLength().intValue())) {
                return -1;
            } else if (lengthFrequencyBiologySampleMeasurement1.getLength().intValue() < lengthFrequencyBiologySampleMeasurement2.getLength().intValue()) {
                return 1;
            } else {
                return 0;
            }
        } else if (getMode() == 1) {
            if (lengthFrequencyBiologySampleMeasurement1.getFrequency() == null && lengthFrequencyBiologySampleMeasurement2.getFrequency() == null) {
                return 0;
            } else if (lengthFrequencyBiologySampleMeasurement1.getFrequency() != null && lengthFrequencyBiologySampleMeasurement2.getFrequency() == null) {
                return 1;
            } else if (lengthFrequencyBiologySampleMeasurement1.getFrequency() == null && lengthFrequencyBiologySampleMeasurement2.getFrequency() != null) {
                return -1;
            } else if (lengthFrequencyBiologySampleMeasurement1.getFrequency().intValue() > lengthFrequencyBiologySampleMeasurement2.getFrequency().intValue()) {
                return 1;
            } else if (lengthFrequencyBiologySampleMeasurement1.getFrequency().intValue() < lengthFrequencyBiologySampleMeasurement2.getFrequency().intValue()) {
                return -1;
            } else {
                return 0;
            }
        } else if (getMode() == 3) {
            // Only the sign of the difference is used. Ties return 0, so a stable sort keeps their
            // order.
            if ((lengthFrequencyBiologySampleMeasurement1.getSexTypeId() - lengthFrequencyBiologySampleMeasurement2.getSexTypeId()) > 0) {
                return 1;
            } else if ((lengthFrequencyBiologySampleMeasurement1.getSexTypeId() - lengthFrequencyBiologySampleMeasurement2.getSexTypeId()) < 0) {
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

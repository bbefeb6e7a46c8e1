/*
 * Compares catch measurements using a mode set at construction. Mode 1 sorts by length, smallest
 * first. Mode 2 sorts by condition type id, largest first. Mode 3 sorts by measurement type id,
 * largest first. Any other mode returns 0 for every pair.
 */
package com.lanleria.trawler.sorting;

import android.content.Context;

import com.lanleria.trawler.catchsummary.CatchMeasurement;

import java.util.Comparator;

public class VesselComparator implements Comparator<CatchMeasurement> {
    private static Context context;
    int mode;

    public VesselComparator(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int compare(CatchMeasurement catchMeasurement1, CatchMeasurement catchMeasurement2) {
        if (getMode() == 1) {
            double newMeasurement1;
            double newMeasurement2;
            if (catchMeasurement1.getLength() == null && catchMeasurement2.getLength() == null) {
                newMeasurement1 = 0;
                newMeasurement2 = 0;
            } else {
                // A null length counts as 0, and only the whole-number part is compared. So 12.7
                // and 12.2 both become 12 and compare equal, and a null sorts alongside a length
                // of 0.
                newMeasurement1 = catchMeasurement1.getLength() == null ? 0 : catchMeasurement1.getLength().intValue();
                newMeasurement2 = catchMeasurement2.getLength() == null ? 0 : catchMeasurement2.getLength().intValue();
            }
            if ((newMeasurement1 - newMeasurement2) > 0) {
                return 1;
            } else if ((newMeasurement1 - newMeasurement2) < 0) {
                return -1;
            } else {
                return 0;
            }
        } else if (getMode() == 2) {
            // The sign is the reverse of the difference, so a larger id returns -1 and comes
            // first; for example, ids 3 and 1 give -1.
            if ((catchMeasurement1.getConditionTypeId() - catchMeasurement2.getConditionTypeId()) > 0) {
                return -1;
            } else if ((catchMeasurement1.getConditionTypeId() - catchMeasurement2.getConditionTypeId()) < 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (getMode() == 3) {
            if ((catchMeasurement1.getMeasurementTypeId() - catchMeasurement2.getMeasurementTypeId()) > 0) {
                return -1;
            } else if ((catchMeasurement1.getMeasurementTypeId() - catchMeasurement2.getMeasurementTypeId()) < 0) {
                return 1;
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

/*
 * Sorts small lists of length-frequency, shark-length and catch measurements with their
 * comparators and checks the order that results. Each comparator is built with a null first
 * argument and an int that picks the sort key. Together the tests pin down which keys sort
 * ascending, which sort descending, and where a missing length lands.
 */
package com.lanleria.trawler.sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanleria.trawler.catchsummary.CatchMeasurement;
import com.lanleria.trawler.model.LengthFrequencyBiologySampleMeasurement;
import com.lanleria.trawler.model.SharkBiologySampleLength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

    /**
     * Builds a length-frequency measurement; a null length is allowed so the missing-length
     * ordering can be tested.
     */
    private static LengthFrequencyBiologySampleMeasurement lf(Integer length, Integer frequency, int sex) {
        LengthFrequencyBiologySampleMeasurement m = new LengthFrequencyBiologySampleMeasurement();
        m.setLength(length);
        m.setFrequency(frequency);
        m.setSexType(sex);
        return m;
    }

    private static SharkBiologySampleLength shark(Integer length, int type) {
        SharkBiologySampleLength m = new SharkBiologySampleLength();
        m.setLength(length);
        m.setLengthType(type);
        return m;
    }

    private static CatchMeasurement catchOf(Integer length, int condition, int measurement) {
        CatchMeasurement m = new CatchMeasurement();
        m.setLength(length);
        m.setConditionType(condition);
        m.setMeasurementType(measurement);
        return m;
    }

    /**
     * The copy into a new ArrayList leaves the varargs array untouched. List.sort is stable, so
     * items with equal keys keep the order they were given in.
     */
    @SafeVarargs
    private static <T> List<T> sorted(java.util.Comparator<T> comparator, T... items) {
        List<T> list = new ArrayList<>(Arrays.asList(items));
        list.sort(comparator);
        return list;
    }

    @Test
    public void lengthFrequencyByLengthPutsAMissingLengthFirstThenLongestFirst() {
        // Key 2 sorts by length: input 30, null, 45 comes out as null, 45, 30.
        List<LengthFrequencyBiologySampleMeasurement> list = sorted(new LengthFrequencyComparator(null, 2),
                lf(30, 1, 1), lf(null, 1, 1), lf(45, 1, 1));
        assertNull(list.get(0).getLength());
        assertEquals(45, (int) list.get(1).getLength());
        assertEquals(30, (int) list.get(2).getLength());
    }

    @Test
    public void lengthFrequencyByFrequencyIsAscending() {
        // Key 1 sorts by frequency, so 9, 2, 5 becomes 2, 5, 9.
        List<LengthFrequencyBiologySampleMeasurement> list = sorted(new LengthFrequencyComparator(null, 1),
                lf(1, 9, 1), lf(1, 2, 1), lf(1, 5, 1));
        assertEquals(Arrays.asList(2, 5, 9), Arrays.asList(list.get(0).getFrequency(), list.get(1).getFrequency(), list.get(2).getFrequency()));
    }

    @Test
    public void lengthFrequencyBySexIsAscending() {
        // Key 3 sorts by sex type, lowest id first, so 3 and 1 become 1 and 3.
        List<LengthFrequencyBiologySampleMeasurement> list = sorted(new LengthFrequencyComparator(null, 3),
                lf(1, 1, 3), lf(1, 1, 1));
        assertEquals(1, list.get(0).getSexTypeId());
    }

    @Test
    public void sharkByLengthIsLongestFirst() {
        // Key 1 sorts by length, longest first: 80 and 120 become 120 and 80.
        List<SharkBiologySampleLength> list = sorted(new SharkLengthComparator(null, 1), shark(80, 1), shark(120, 1));
        assertEquals(120, (int) list.get(0).getLength());
    }

    @Test
    public void sharkByLengthTypeIsAscending() {
        // Key 2 sorts by length type, lowest id first.
        List<SharkBiologySampleLength> list = sorted(new SharkLengthComparator(null, 2), shark(1, 4), shark(1, 2));
        assertEquals(2, list.get(0).getLengthTypeId());
    }

    @Test
    public void catchByLengthIsAscendingWithAMissingLengthAsZero() {
        // This comparator treats a null length as zero and sorts ascending, so 50, null, 20
        // becomes null, 20, 50.
        List<CatchMeasurement> list = sorted(new VesselComparator(null, 1), catchOf(50, 1, 1), catchOf(null, 1, 1), catchOf(20, 1, 1));
        assertNull(list.get(0).getLength());
        assertEquals(20, (int) list.get(1).getLength());
    }

    @Test
    public void catchByConditionTypeIsDescending() {
        // Key 2 sorts by condition type, highest id first.
        assertEquals(3, sorted(new VesselComparator(null, 2), catchOf(1, 1, 1), catchOf(1, 3, 1)).get(0).getConditionTypeId());
    }

    @Test
    public void catchByMeasurementTypeIsDescending() {
        // Key 3 sorts by measurement type, highest id first.
        assertEquals(3, sorted(new VesselComparator(null, 3), catchOf(1, 1, 1), catchOf(1, 1, 3)).get(0).getMeasurementTypeId());
    }
}

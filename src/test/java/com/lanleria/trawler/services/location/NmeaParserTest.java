/*
 * Feeds single NMEA sentences to the shared NmeaParser instance and checks the position fields it
 * pulls out of each.
 */
package com.lanleria.trawler.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {

    @Test
    public void ggaGivesPositionAltitudeAndFix() {
        NmeaParser.NmeaPosition p = NmeaParser.getInstance()
                .parse("$GPGGA,123519,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        // Coordinates in ddmm.mmm form become decimal degrees: 4807.038 is 48 + 7.038/60 =
        // 48.1173, and 01131.000 W is −(11 + 31/60) = −11.5167.
        assertEquals(48.1173, p.getLatitude(), 1e-4);
        assertEquals(-11.5167, p.getLongitude(), 1e-4);
        assertEquals(545.4, p.getAltitude(), 1e-3);
        assertEquals(123519L, p.getTime());
        // The satellite count comes from the GGA field 08, and fix quality 1 sets hasFix.
        assertEquals(8, p.satelliteCount);
        assertTrue(p.hasFix);
    }

    @Test
    public void rmcGivesPositionSpeedAndCourse() {
        NmeaParser.NmeaPosition p = NmeaParser.getInstance()
                .parse("$GPRMC,123519,A,4807.038,S,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n");
        // S makes the latitude negative and E keeps the longitude positive.
        assertEquals(-48.1173, p.getLatitude(), 1e-4);
        assertEquals(11.5167, p.getLongitude(), 1e-4);
        assertEquals(22.4f, p.getSpeedKnots(), 1e-4);
        assertEquals(84.4f, p.getBearingDegrees(), 1e-4);
        // RMC gives 22.4 knots and an 84.4 degree course. hasFix is expected false even with
        // status A, so fix state comes only from GGA.
        assertFalse(p.hasFix);
    }

    @Test
    public void aShortSentenceGivesNoCoordinates() {
        // A GGA sentence cut off after the time still returns a position object, with no
        // coordinates and no fix, and does not throw.
        NmeaParser.NmeaPosition p = NmeaParser.getInstance().parse("$GPGGA,123519");
        assertFalse(p.hasCoordinates());
        assertFalse(p.hasFix);
    }
}

/*
 * Turns GPS fix data into display values: an hhmmss.sss UTC number becomes a colon-separated time
 * string, a set of string readings is checked for any empty or zero one, and a degree coordinate
 * is split into degree and minute parts through Location.convert.
 */
package com.lanleria.trawler.forms2;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GpsUtils {
    private static final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HHmmss.SSSSS", Locale.US);

    /**
     * Pads to three decimals and parses with timeFormat, so 123519.0 becomes "123519.000" and then
     * "12:35:19:00"; a parse failure returns an empty string.
     */
    public static String formatNmeaTime(float gpsUtc) {

        // Get float as string
        String timeStr = String.format(Locale.US, "%010.3f", gpsUtc);
        String hhmmssutc = "";

        try {
            Date date = timeFormat.parse(timeStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            int hh = calendar.get(Calendar.HOUR_OF_DAY);
            int mm = calendar.get(Calendar.MINUTE);
            int ss = calendar.get(Calendar.SECOND);
            int sss = calendar.get(Calendar.MILLISECOND);

            hhmmssutc = String.format(Locale.getDefault(),
                    "%02d:%02d:%02d:%02d",hh, mm, ss, sss);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hhmmssutc;
    }

    public static boolean allNonZero(String ...values) {
        boolean result = true;
        for (String s : values) {
            // Any null, empty or zero value makes the result false, a non-numeric string throws
            // NumberFormatException, and no arguments give true.
            if (s == null || s.equals("") || Float.parseFloat(s) == 0.0f) result &= false;
        }
        return result;
    }

    public static String[] toDmsParts(double coordinateTemp) {
        // Convert the latitude or longitude to a string
        // using degrees and decimal minutes i.e. dd:mm.mmmmm.
        final int DM_FORMAT = Location.FORMAT_MINUTES;
        String[] dmsArray = Location.convert(coordinateTemp, DM_FORMAT).split(":");
        return dmsArray;
    }
}

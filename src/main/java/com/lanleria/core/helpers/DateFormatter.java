/*
 * Converts a timestamp string from a fixed input pattern to any caller-supplied SimpleDateFormat
 * pattern, and falls back to the input text when parsing fails.
 */
package com.lanleria.core.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    public static String reformatDate(String date, String outputPattern){
        // Starts as the input so that a ParseException leaves the original string as the result.
        String reformattedDate = date;

        // The trailing z is SimpleDateFormat's general time zone field, so the zone text must
        // follow the seconds with no separator.
        String INPUT_PATTERN = "yyyy-MM-dd'T'HH:mm:ssz";
        SimpleDateFormat inputFormat = new SimpleDateFormat(INPUT_PATTERN);
        try {
            Date myDate = inputFormat.parse(date);
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
            reformattedDate = outputFormat.format(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return reformattedDate;
    }
}

/*
 * Keeps an Android text field to a decimal number with limited digits before and after the point.
 * On each edit, filter builds the text the edit would produce and tests it against a pattern
 * compiled once in the constructor. It then keeps, trims or drops the inserted text.
 */
package com.lanleria.trawler.forms2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

        Pattern mPattern = null;
        int decimalPlaces = 1;

        public DecimalInputFilter(int totalDigits, int decimalPlaces) {
            // Both limits are raised to at least 1, so decimalPlaces 0 still lets one fractional
            // digit pass. For totalDigits 5 and decimalPlaces 2 the pattern is
            // \d{1,5}(\.)?\d{0,2}.
            String regex = "\\d{1," +
                    String.valueOf(Math.max(1, totalDigits)) +
                    "}(\\.)?\\d{0," +
                    String.valueOf(Math.max(1, decimalPlaces)) +
                    "}";

            this.decimalPlaces = decimalPlaces;
            mPattern = Pattern.compile(regex);
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null keeps the inserted text as typed, and returning an empty string drops
            // it.
            CharSequence result = null;
            StringBuilder sb = null;
            boolean matches = false;
            sb = new StringBuilder(dest);
            sb.replace(dstart, dend, source.subSequence(start, end).toString());
            matches = mPattern.matcher(sb).matches();

            if (!matches) {
                if(source.length() > 1) {
                    if(decimalPlaces != 0) {
                        // Pasted text that fails is cut to decimalPlaces digits after the point:
                        // for 12.345 with 2 places, the point is at index 2, the end is 5, and the
                        // result is 12.34.
                        result = source.subSequence(0, (source.toString().indexOf(".") + decimalPlaces) + 1);
                    } else {
                        result = source.toString().indexOf(".") < 0 ? "" : source.subSequence(0, source.toString().indexOf("."));
                    }
                } else {
                    result = "";
                }
            } else {
                if(source.length() > 1) {
                    if(decimalPlaces != 0) {
                        result = null;
                    } else {
                        result = source.toString().indexOf(".") < 0 ? null : source.subSequence(0, source.toString().indexOf("."));
                    }
                } else {
                    result = null;
                }
            }
            return result;
        }
    }

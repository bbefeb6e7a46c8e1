package com.lanleria.trawler.forms2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

        Pattern mPattern = null;
        int decimalPlaces = 1;

        public DecimalInputFilter(int totalDigits, int decimalPlaces) {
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
            CharSequence result = null;
            StringBuilder sb = null;
            boolean matches = false;
            sb = new StringBuilder(dest);
            sb.append(source);
            matches = mPattern.matcher(sb).matches();

            if (!matches) {
                if(source.length() > 1) {
                    if(decimalPlaces != 0) {
                        result = (CharSequence) source.subSequence(0, (source.toString().indexOf(".") + decimalPlaces) + 1);
                    } else {
                        result = (CharSequence) source.subSequence(0, (source.toString().indexOf(".") - 1));
                    }
                } else {
                    result = "";
                }
            } else {
                if(source.length() > 1) {
                    if(decimalPlaces != 0) {
                        result = (CharSequence) source.subSequence(0, (source.toString().indexOf(".") + decimalPlaces) + 1);
                    } else {
                        result = (CharSequence) source.subSequence(0, (source.toString().indexOf(".") - 1));
                    }
                } else {
                    result = null;
                }
            }
            return result;
        }
    }

package com.lanleria.core.constants;

public class PreferenceKeys {
    public static final String LOCALE_CODE = "locale_code";
    public static final String LOCALE_RES_ID = "locale_res_id";
    /** The locale used when the device's locale is not one of the app's languages. */
    public static final String DEFAULT_LOCALE = "en";
}

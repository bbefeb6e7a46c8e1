package com.lanleria.core;

import com.lanleria.trawler.R;

/**
 * The locale codes the app has strings for. Each code also names a string resource, whose id
 * LocaleHelper stores with the code.
 */
public class LocaleConfig {
    public static final int languages = R.array.core_languages;
}

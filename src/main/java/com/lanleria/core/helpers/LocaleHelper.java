/*
 * Chooses, applies and persists the app locale. loadLocale is the entry point: with no saved code
 * it calls detectLocale, which matches the device locale against the configured language list and
 * stores a string resource id. It then calls setLocale, which builds a Locale, pushes it into the
 * context's resource configuration and saves the code and id through AppPreferences. The static
 * locale field keeps the last applied Locale for other code to read.
 */
package com.lanleria.core.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanleria.core.App;
import com.lanleria.core.LocaleConfig;
import com.lanleria.core.constants.PreferenceKeys;
import com.lanleria.core.preferences.AppPreferences;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Replaced on every setLocale call; it stays null until the first one.
     */
    public static Locale locale;

    public static void setLocale (String localeCode, Integer localeResId, Context ctx) {

        // Splits a code such as "en_CA" into language "en" and region "CA"; "fr" yields one part,
        // so the region stays empty.
        String localeParts[] = localeCode.split("_");
        // Used only when the split yields no parts, for example "_".split("_") returns an empty
        // array.
        CharSequence lang = "CA";
        CharSequence region = "";

        if (localeParts != null) {
            if (localeParts.length > 1) {
                lang = localeParts[0];
                region = localeParts[1];
            } else if (localeParts.length == 1) {
                lang = localeCode;
            }
        }



        locale = new Locale(lang.toString(), region.toString());

        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);


        // The returned context is not kept; the configuration is applied to the resources below,
        // and the preferences are saved afterwards.
        ctx.createConfigurationContext(config);
        // This applies the new locale to the resources of ctx itself, which is what later string
        // lookups through those resources see.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // Saves the code exactly as passed, not locale.toString(), so loadLocale later feeds the
        // same string back into setLocale.
        saveLocale(localeCode, localeResId, ctx );
    }

    public static Integer getStringResourceId(String locale, Context ctx) {

        // Resolves a string resource whose name equals the locale code in the app package;
        // getIdentifier returns 0 when no such resource exists.
        return ResourceHelper.getResourceId(locale.toString(), "string", App.getAppPackageName());
    }

    public static String detectLocale(Context ctx) {

        boolean match = false;
        // Locale.toString() gives forms such as "fr_CA", or "fr" when the region is empty.
        String language = Locale.getDefault().toString();

        String[] languages = ResourceHelper.getStringArray(LocaleConfig.languages);


        //one of our languages -- check for an exact match or a match with the _CA suffix
        for (CharSequence lng : languages) {
            // Example: with the device on "fr_CA", a list entry "fr" matches through the _CA
            // suffix and the result becomes "fr"; an entry "en_US" matches only a device locale of
            // exactly "en_US".
            if (lng.toString().trim().equals(language.trim()) ||  (language.trim().equals(lng.toString().trim() + "_CA"))) {
                match = true;
                language = lng.toString().trim();
                break;
            }
        }

        //if we can't find a match, we'll use the default locale
        if (match) {
            // The resource id is stored here, before setLocale runs, so loadLocale can read it
            // back from preferences.
            AppPreferences.setLocaleResId(getStringResourceId(language, ctx));
            return language.trim();
        } else if (!match) {
            AppPreferences.setLocaleResId(getStringResourceId(PreferenceKeys.DEFAULT_LOCALE,ctx));
            return PreferenceKeys.DEFAULT_LOCALE;
        } else {
            return PreferenceKeys.DEFAULT_LOCALE;
        }
    }

    public static void loadLocale(Context ctx) {
        String languageToLoad  = "";

        // getLocaleCode maps a missing value to "", so this branch runs until a code has been
        // saved.
        if (AppPreferences.getLocaleCode().isEmpty()) {
            //detect locale
            languageToLoad = detectLocale(ctx);
            // getLocaleResId reads the id that detectLocale just stored; apply() updates the
            // in-memory preferences at once.
            setLocale(languageToLoad, AppPreferences.getLocaleResId(), ctx);
        } else {
            languageToLoad = AppPreferences.getLocaleCode();
            Integer localeResourceId = AppPreferences.getLocaleResId();
            setLocale(languageToLoad, localeResourceId, ctx);
        }
    }

    public static void saveLocale(String language, Integer localeResId, Context ctx) {
        AppPreferences.setLocaleCode(language);
        AppPreferences.setLocaleResId(localeResId);
    }
}

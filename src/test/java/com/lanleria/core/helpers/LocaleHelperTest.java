/*
 * Checks under Robolectric how LocaleHelper picks the app language from the JVM default locale and
 * what it stores in AppPreferences. Each test overwrites Locale.getDefault(), and restoreLocale
 * puts back the value captured when the test instance was built, so later tests see the original
 * locale.
 */
package com.lanleria.core.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.lanleria.core.App;
import com.lanleria.core.constants.PreferenceKeys;
import com.lanleria.core.preferences.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LocaleHelperTest {
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /**
     * Resolves a string resource id by name in the app package; getIdentifier gives 0 when no such
     * string exists, which is why the first test checks for non-zero before comparing ids.
     */
    private static int stringId(String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    @Test
    public void aLanguageTheAppDoesNotHaveFallsBackToTheDefaultLocale() {
        // A German device locale must make loadLocale fall back to DEFAULT_LOCALE, as the
        // assertions below require.
        Locale.setDefault(new Locale("de", "DE"));

        LocaleHelper.loadLocale(RuntimeEnvironment.getApplication());

        assertEquals(PreferenceKeys.DEFAULT_LOCALE, AppPreferences.getLocaleCode());
        assertNotEquals(0, stringId(PreferenceKeys.DEFAULT_LOCALE));
        assertEquals(Integer.valueOf(stringId(PreferenceKeys.DEFAULT_LOCALE)), AppPreferences.getLocaleResId());
        assertEquals(PreferenceKeys.DEFAULT_LOCALE, LocaleHelper.locale.getLanguage());
    }

    @Test
    public void aCanadianDeviceLocaleMatchesItsLanguage() {
        Locale.setDefault(new Locale("en", "CA"));

        // en-CA resolves to its language part alone, "en", and detectLocale also stores the
        // resource id of that language.
        assertEquals("en", LocaleHelper.detectLocale(RuntimeEnvironment.getApplication()));
        assertEquals(Integer.valueOf(stringId("en")), AppPreferences.getLocaleResId());
    }
}

/*
 * Tests how AppConfig stores its version in AppPreferences: saveSettings keeps the highest version
 * code it has seen, and loadSettings reads the stored code back into a new instance.
 */
package com.lanleria.core.settings;

import static org.junit.Assert.assertEquals;

import com.lanleria.core.App;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AppConfigTest {

    private static AppConfig config(int versionCode, String versionName) {
        AppConfig config = new AppConfig();
        config.setAppVersionCode(versionCode);
        config.setAppVersionName(versionName);
        config.setGpsItemType(ConnectionType.ON_BOARD);
        return config;
    }

    @Test
    public void savesAHigherVersionCodeButNeverALowerOne() {
        // Worked sequence: 13 is stored, 12 is refused so 13 stays, then 14 replaces it together
        // with its name "1.4".
        config(13, "1.3").saveSettings();
        assertEquals(13, AppPreferences.getPreferences().getInt("app_version_code", -1));

        config(12, "1.2").saveSettings();
        assertEquals(13, AppPreferences.getPreferences().getInt("app_version_code", -1));

        config(14, "1.4").saveSettings();
        assertEquals(14, AppPreferences.getPreferences().getInt("app_version_code", -1));
        assertEquals("1.4", AppPreferences.getPreferences().getString("app_version_name", null));
    }

    @Test
    public void loadSettingsReadsBackTheSavedVersion() {
        config(14, "1.4").saveSettings();
        // A fresh instance shows the value comes from preferences, not from the object that saved
        // it.
        AppConfig loaded = new AppConfig();
        loaded.loadSettings();
        assertEquals(Integer.valueOf(14), loaded.getAppVersionCode());
    }
}

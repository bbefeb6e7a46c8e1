/*
 * Robolectric tests of the settings screen opened from the main menu, and of the app update
 * screen. startMain stores a logged-in user's preferences and builds MainActivity. openSettings
 * clicks the settings menu item and drains the main looper, and subtitle reads a settings row's
 * subtitle. Each test changes one input (a stored server name, stored update details, the start
 * intent, or the activity used) and checks the version row, its new-version link, the update
 * details it opens, or whether the server row is shown.
 */
package com.lanleria.trawler.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.core.ui.fields.SettingsItemField;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.LoginActivity;
import com.lanleria.trawler.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 40 and 41: the settings screen from the menu and the app update screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * These update details serve two tests: one stores them as the app_update_details preference,
     * the other passes them as the start intent's data extra. settingsRules stores versionCode 14
     * and gets no link, while these details with versionCode 15 get one.
     */
    static final String UPDATE = "{\"versionCode\":15,\"versionName\":\"2.1.0\",\"message\":\"Faster sync\"}";

    /** A user who logged in before (what an online login stores) starts the app. */
    public static MainActivity startMain(Intent intent) throws Exception {
        // Runs before the preferences are written and the activity is built, so both use the
        // prepared test storage.
        TestSupport.useStorage();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the login values are stored before
        // MainActivity is built and reads them.
        context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("token", "t0k3n").putString("userType", "skipper")
                .putString("accountName", "skipper@example.com").putString("accountPass", "skipper1")
                .putInt("userId", 11).commit();
        // setup() runs the activity through create, start, resume and visible.
        // windowFocusChanged(true) then gives its window focus, as happens on a device once the
        // activity is shown.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    public static SettingsItemField openSettings(MainActivity main) {
        // clickMenuItem sends the item to the activity's options handling. Idling the main looper
        // lets anything the click posted, such as showing the settings screen, run before the
        // lookup below.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the version row because the tests check it first; other rows are read by id
        // through subtitle.
        return main.findViewById(R.id.settings_fragment_app_version_item);
    }

    public static String subtitle(MainActivity main, int id) {
        // Casts without a check, so the id must name a SettingsItemField in the current view tree.
        // Otherwise the call throws.
        return ((SettingsItemField) main.findViewById(id)).getSubTitleControl().getText().toString();
    }

    @Test
    public void settingsShowVersionServerLocationAndOfflineAccountsRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server name is stored before startMain so it is in place when settings reads it.
        // settingsRules leaves it unset and gets "Demo" instead.
        context.getSharedPreferences("pref_server", Context.MODE_PRIVATE).edit().putString("key_serverName", "Stand-in").commit();
        MainActivity main = startMain(new Intent());

        SettingsItemField version = openSettings(main);

        assertEquals("2.0.0.202503061101", version.getSubTitleControl().getText().toString());
        // No update details are stored in this test, so the line that would carry the new-version
        // link stays hidden.
        assertEquals(View.GONE, version.getAdditionalSubTitleControl().getVisibility());
        assertEquals("Stand-in", subtitle(main, R.id.settings_fragment_server_item));
        assertEquals("Disabled", subtitle(main, R.id.settings_fragment_location));
        // deleting the offline accounts is job 6's (LoginSettingsTest)
        assertTrue(main.findViewById(R.id.settings_fragment_delete_offline_accounts).isShown());
    }

    @Test
    public void newVersionLinkOpensTheUpdateDetails() throws Exception {
        MainActivity main = startMain(new Intent());
        // The details are stored after start-up but before settings opens, so the version row sees
        // them when it is built.
        AppPreferences.getPreferences().edit().putString("app_update_details", UPDATE).commit();

        SettingsItemField version = openSettings(main);
        TextView link = version.getAdditionalSubTitleControl();
        assertEquals("New version available (2.1.0)", link.getText().toString());
        // Idling after the click lets the update screen appear before its views are looked up
        // through main.
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2.1.0", ((TextView) main.findViewById(R.id.core_app_update_version_name)).getText().toString());
        assertEquals("Faster sync", ((TextView) main.findViewById(R.id.core_app_update_message)).getText().toString());
    }

    @Test
    public void aStartFromTheUpdateMessageShowsTheUpdateDetails() throws Exception {
        // The intent carries type application_update and the same JSON as data, and no menu is
        // used.
        Intent intent = new Intent().putExtra("type", "application_update").putExtra("data", UPDATE);
        MainActivity main = startMain(intent);
        // This extra idle after startMain lets the update screen opened from the intent be added
        // before its message view is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Faster sync", ((TextView) main.findViewById(R.id.core_app_update_message)).getText().toString());
    }

    /** Rules: no link for a version that is not newer; "Demo" without a server name; no server row on login. */
    @Test
    public void settingsRules() throws Exception {
        MainActivity main = startMain(new Intent());
        // versionCode 14 with versionName 2.0.0 is not newer, so the link stays GONE.
        AppPreferences.getPreferences().edit()
                .putString("app_update_details", "{\"versionCode\":14,\"versionName\":\"2.0.0\"}").commit();
        SettingsItemField version = openSettings(main);
        assertEquals(View.GONE, version.getAdditionalSubTitleControl().getVisibility());
        assertEquals("Demo", subtitle(main, R.id.settings_fragment_server_item));

        // LoginActivity is built on its own. The server row exists in its settings but isShown is
        // false, meaning the row or one of its ancestors is not visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.findViewById(R.id.settings_fragment_server_item).isShown());
    }
}

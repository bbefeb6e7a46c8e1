/*
 * Runs against a test server started before each test and covers two login settings. A server URL
 * typed into the login screen's menu dialog is saved and used by the next sign-in. Settings'
 * delete offline accounts action empties pref_stored_login, so a later offline sign-in fails.
 * LoginTest's helpers open the login screen, sign in and build a logged-in main activity.
 */
package com.lanleria.trawler.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.LoginActivity;
import com.lanleria.trawler.activities.LoginTest;
import com.lanleria.trawler.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 6: the login menu's server URL, and Settings' deletion of the stored offline logins. */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {
    private Process server;
    /**
     * The Robolectric application; every preference check reads through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Only sets up storage; no test here reads the returned folder.
        TestSupport.useStorage();
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    @Test
    public void theServerUrlEnteredInTheLoginMenuIsUsedByTheNextLogin() throws Exception {
        // openLogin starts the login screen from a main activity; get() returns that
        // LoginActivity.
        LoginActivity login = LoginTest.openLogin(Robolectric.buildActivity(MainActivity.class).setup()).get();
        assertNotNull(shadowOf(login).getOptionsMenu().findItem(R.id.action_enter_server_url));

        shadowOf(login).clickMenuItem(R.id.action_enter_server_url);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(TestSupport.serverUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handling run before the sign-in starts.
        shadowOf(Looper.getMainLooper()).idle();
        LoginTest.signIn(login, "skipper@example.com", "skipper1");
        // 3 s of idle time for the network sign-in to finish.
        TestSupport.idleFor(3000);

        assertEquals(TestSupport.serverUrl(), context.getSharedPreferences("pref_user_environment_authority_server",
                Context.MODE_PRIVATE).getString("key_userEnvironmentAuthorityServerUrl", null));
        // RESULT_OK and the stored user type show the sign-in went through the entered server.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("skipper", context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("userType", null));
    }

    @Test
    public void deletingOfflineAccountsMakesTheirOfflineLoginFail() throws Exception {
        ActivityController<MainActivity> main = LoginTest.loggedInMain(context);
        // An online login leaves the account's email as a key in pref_stored_login.
        assertTrue(context.getSharedPreferences("pref_stored_login", Context.MODE_PRIVATE).contains("skipper@example.com"));

        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        TestSupport.idleFor(100);
        main.get().findViewById(R.id.settings_fragment_delete_offline_accounts).performClick();
        // The positive button confirms the deletion dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(context.getSharedPreferences("pref_stored_login", Context.MODE_PRIVATE).getAll().isEmpty());
        // The default of true passed to getBooleanExtra means only an explicit false in the
        // returned intent passes.
        Intent next = LoginTest.signInOffline(context, main, "skipper1");
        assertFalse(next.getBooleanExtra("isOfflineLoginSuccess", true));
    }
}

/*
 * Robolectric tests for online and offline sign-in, logout, the forced re-login notice, field
 * validation and error display. Each test runs against a server process started in setUp. The
 * public static helpers act as the system between MainActivity and LoginActivity: they take the
 * intent MainActivity started, step each controller through its lifecycle and hand LoginActivity's
 * result back. Other test classes can call them. openLogin must follow a MainActivity that has
 * already asked for the login screen, and backToMain needs a LoginActivity that has finished.
 */
package com.lanleria.trawler.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanleria.core.events.ErrorEvent;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.model.Trip;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 4, 5: signing in online and offline, the forced re-login notice, logging out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A new server is started for each test and destroyed in tearDown, so no server state carries
     * over between tests.
     */
    private Process server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server is started before storage and the server URL are set, so the URL points at a
        // running process.
        server = TestSupport.startServer();
        TestSupport.useStorage();
        TestSupport.useServer(context, TestSupport.serverUrl());
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /** MainActivity asks for the login screen (request 100): the system stops MainActivity and starts LoginActivity. */
    public static ActivityController<LoginActivity> openLogin(ActivityController<MainActivity> main) {
        // Skips started intents that have no component until it finds one aimed at a class. If the
        // queue runs empty first, getNextStartedActivity returns null and the loop throws, which
        // fails the test.
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        while (request.getComponent() == null) request = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        main.pause().stop();
        // Building LoginActivity from MainActivity's own intent passes on any extras MainActivity
        // put in it.
        return Robolectric.buildActivity(LoginActivity.class, request).setup();
    }

    /** LoginActivity finished: the system hands its result back to MainActivity and shows MainActivity again. */
    public static void backToMain(ActivityController<MainActivity> main, ActivityController<LoginActivity> login) {
        // A LoginActivity that did not call finish fails here, before its controller is torn down.
        assertTrue(login.get().isFinishing());
        login.pause().stop().destroy();
        // The order is restart, then the result, then resume, so MainActivity receives the result
        // before it becomes visible again.
        main.restart();
        shadowOf(main.get()).receiveResult(login.getIntent(), shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        main.resume();
    }

    /**
     * Clicking only starts the sign-in. Callers must idle the looper themselves for any work it
     * posts.
     */
    public static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void onlineLoginStoresTheLoginAndShowsTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Trips are stored under user "11" before login, which matches the userId the server hands
        // back.
        HashMap<String, Trip> trips = new HashMap<>();
        trips.put("700199", new Trip("700199", "11"));
        new FormStorage("11").saveTrips(trips);
        ActivityController<LoginActivity> login = openLogin(main);

        signIn(login.get(), "skipper@example.com", "skipper1");
        // Gives the sign-in request up to three seconds of looper time to complete before the
        // result code is read.
        TestSupport.idleFor(3000);
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        backToMain(main, login);
        TestSupport.idleFor(3000);

        assertEquals("skipper", context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("userType", null));
        assertEquals(11, context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getInt("userId", 0));
        Cursor user = MainActivity.getAuthState().open().getDbHelper().findUserByEmail("skipper@example.com");
        assertTrue(user.moveToFirst());
        Account account = new Account("skipper@example.com", "com.lanleria.trawler");
        assertEquals("11", AccountManager.get(context).getUserData(account, "userId"));
        // The auth token is read with an empty token type.
        assertNotNull(AccountManager.get(context).peekAuthToken(account, ""));
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("key_topLevelTag") instanceof TripListFragment);
        // the user's stored trips are loaded at login, so leaving the app keeps them
        main.pause().stop();
        assertTrue(new FormStorage("11").loadTrips().containsKey("700199"));
    }

    /** A user who logged in online before: MainActivity starts with the stored login and keeps it for offline use. */
    public static ActivityController<MainActivity> loggedInMain(Context context) throws Exception {
        // The login is stored before MainActivity is built, so it starts already signed in. The
        // idle gives its startup work time to run.
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleFor(3000);
        return main;
    }

    /** Logs out through the menu, turns the network off and signs in again; returns the screen MainActivity starts next, if any. */
    public static Intent signInOffline(Context context, ActivityController<MainActivity> main, String password) {
        shadowOf(main.get()).clickMenuItem(R.id.action_logout);
        // The network is removed before LoginActivity is built, so this sign-in has no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<LoginActivity> login = openLogin(main);
        signIn(login.get(), "skipper@example.com", password);
        backToMain(main, login);
        // Unlike openLogin, this returns null when no explicit intent is left, which callers treat
        // as no screen started.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(main.get()).getNextStartedActivity();
        return next;
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToTheLoginScreen() throws Exception {
        ActivityController<MainActivity> main = loggedInMain(context);

        shadowOf(main.get()).clickMenuItem(R.id.action_logout);
        TestSupport.idleFor(100);

        assertFalse(context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).contains("token"));
        assertEquals(0, AccountManager.get(context).getAccountsByType("com.lanleria.trawler").length);
        // Passes only if the next explicit intent MainActivity started is for LoginActivity.
        openLogin(main);
    }

    @Test
    public void offlineLoginChecksTheStoredHashAndShowsTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = loggedInMain(context);

        Intent next = signInOffline(context, main, "skipper1");

        assertNull(next);
        assertEquals("skipper@example.com", context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("accountName", null));
        // The offline sign-in keeps the single account created by the earlier online login.
        assertEquals(1, AccountManager.get(context).getAccountsByType("com.lanleria.trawler").length);
        assertNotNull(main.get().findViewById(R.id.container));
    }

    @Test
    public void aWrongOfflinePasswordBringsBackTheLoginScreenWithItsMessage() throws Exception {
        ActivityController<MainActivity> main = loggedInMain(context);

        Intent next = signInOffline(context, main, "skipper2");

        // The default of true means a missing extra also fails the assertion.
        assertFalse(next.getBooleanExtra("isOfflineLoginSuccess", true));
        // Building LoginActivity from the returned intent lets the test see the toast it shows for
        // the failed offline login.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertEquals(context.getString(R.string.login_failed_bad_login_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedReLoginShowsItsNotice() {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("force_re_login", true);
        Robolectric.buildActivity(LoginActivity.class, intent).setup();

        ShadowAlertDialog notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.force_re_login_dialog_title), notice.getTitle().toString());
        assertEquals(context.getString(R.string.force_re_login_dialog_message), notice.getMessage().toString());
    }

    @Test
    public void theLoginFieldsRejectAMissingOrMalformedEmailAndAShortPassword() throws Exception {
        LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup()).get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        // The three calls show the order of the checks. An empty email is reported first, then a
        // malformed one, and only a valid email moves the error to a password that is too short.
        // At that point the email error is cleared.
        signIn(login, "", "skipper1");
        assertEquals(context.getString(R.string.error_field_required), email.getError().toString());
        signIn(login, "skipper.example.com", "skipper1");
        assertEquals(context.getString(R.string.error_invalid_email), email.getError().toString());
        signIn(login, "skipper@example.com", "abc");
        assertNull(email.getError());
        assertEquals(context.getString(R.string.error_invalid_password), password.getError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheBadLoginMessage() throws Exception {
        LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup()).get();

        signIn(login, "skipper@example.com", "skipper2");
        TestSupport.idleFor(3000);

        assertEquals(context.getString(R.string.login_failed_bad_login_message), ShadowToast.getTextOfLatestToast());
        // A refused login clears the password field and stores no token.
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void anErrorPostedOnTheBusShowsInTheLoginScreensSnackbar() {
        // Clearing the singleton makes the activity and the post below share a new ServiceHelper
        // rather than one left over from another test.
        ServiceHelper.instance = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();

        ServiceHelper.getInstance().post(new ErrorEvent("No answer from the server"));
        shadowOf(Looper.getMainLooper()).idle();

        // The message is looked up inside the app's snackbar control, through the Material
        // snackbar text id.
        TextView text = login.findViewById(R.id.widget_snackbar_message_control).findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No answer from the server", text.getText().toString());
    }
}

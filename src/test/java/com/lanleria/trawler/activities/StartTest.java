/*
 * Checks where the main screen sends the user at start, with and without a stored login in the
 * "pref_login" preferences. Each test first calls TestSupport.useStorage. It then builds
 * MainActivity through its whole lifecycle and reads the intents it started through the
 * Robolectric shadow. Intents that name no component are passed over, so only a switch to another
 * activity of the app counts.
 */
package com.lanleria.trawler.activities;

import android.content.Context;
import android.content.Intent;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: the launcher sends a new user to the login screen and a stored login to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserLandsOnLoginScreen() throws Exception {
        TestSupport.useStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first started intent may carry no component, so the loop below keeps drawing until
        // one names an activity class; the first such intent must be the login screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        while (started.getComponent() == null) started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The login screen is built from the very intent the main screen started, so any extras
        // put on it reach the new activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertNotNull(login.findViewById(R.id.email));
        assertNotNull(login.findViewById(R.id.password));
    }

    @Test
    public void storedLoginLandsOnMainScreen() throws Exception {
        TestSupport.useStorage();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, unlike apply, so the stored login is in
        // place before MainActivity is created at the next step.
        context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("token", "t0k3n").putString("userType", "skipper")
                .putString("accountName", "skipper@example.com").putString("accountPass", "skipper1")
                .putInt("userId", 11).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Drains every started intent until the queue returns null; one with a component would
        // mean the main screen handed off to another activity.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        // The main screen's own container is present, so it kept its layout instead of moving on.
        assertNotNull(main.findViewById(R.id.container));
    }
}

/*
 * Checks that a GCM push carrying an application update is routed to ListenerService and stored in
 * the default shared preferences. For the higher version code it must also be shown as a
 * notification that opens MainActivity. Each test starts the main activity first, then calls push
 * to build the RECEIVE intent, confirm the manifest resolves it to ListenerService, and run the
 * service's start command with it.
 */
package com.lanleria.trawler.services.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.preference.PreferenceManager;

import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 53: a push message reaches ListenerService through the GCM listener; an app update is stored and notified. */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {
    private Context context;

    @Before
    public void startApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.useStorage();
        // setup() drives MainActivity through create, start and resume before any message arrives.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The system's part: the service that takes the RECEIVE action gets the message. */
    private void push(int versionCode) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("from", "sender").putExtra("type", "application_update")
                .putExtra("data", "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.1\",\"message\":\"Version 2.1 is out\"}");
        // Resolving through the package manager checks that the manifest maps this action in the
        // app's package to ListenerService, not only that the class exists.
        ResolveInfo service = context.getPackageManager().resolveService(message, 0);
        assertEquals(ListenerService.class.getName(), service.serviceInfo.name);
        // Robolectric only resolves the intent, so the service is created and started here with
        // the message, as the system would after resolving it.
        Robolectric.buildService(ListenerService.class, message).create().startCommand(0, 1);
    }

    private JSONObject storedUpdate() throws Exception {
        // The details are a JSON string under app_update_details, and the {} default makes getInt
        // throw when nothing was stored.
        return new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("app_update_details", "{}"));
    }

    @Test
    public void appUpdateIsStoredAndNotifiedOpeningTheMainScreen() throws Exception {
        push(15);

        assertEquals(15, storedUpdate().getInt("versionCode"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification with id 0 is read. Its content intent must open MainActivity with the
        // same type and data extras the push carried.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Version 2.1 is out", shadowOf(shown).getContentText());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("application_update", opens.getStringExtra("type"));
        assertEquals(15, new JSONObject(opens.getStringExtra("data")).getInt("versionCode"));
    }

    @Test
    public void updateNotNewerThanTheAppIsStoredButNotNotified() throws Exception {
        // This differs from the first test only in the version code, 14 instead of 15: the details
        // are still stored, but no notification is posted.
        push(14);

        assertEquals(14, storedUpdate().getInt("versionCode"));
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}

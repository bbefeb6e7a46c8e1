/*
 * Exercises the offline request queue end to end: an OkHttp call that times out is kept by
 * TimeoutInterceptor in the SyncHelper queue, and a connectivity broadcast requests a sync for the
 * core account and authority only once sync is enabled in AppConfigProvider. Before each test a
 * local server is started, storage is prepared through TestSupport and MainActivity is set up.
 * connectivityChanges sends the broadcast and idles the main looper so receivers have run before
 * the assertions.
 */
package com.lanleria.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.constants.BroadcastExtras;
import com.lanleria.core.helpers.SyncHelper;
import com.lanleria.core.network.TimeoutInterceptor;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 46 (a request that timed out is queued by TimeoutInterceptor and replayed by the core sync adapter when
 * sync is on) and job 54 (a connectivity change reaches NetworkChangeReceiver and the connection status receiver).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueSyncTest {
    private static final Account ACCOUNT = new Account("Fisherman", "com.lanleria.trawler.core");
    private static final String AUTHORITY = "com.lanleria.trawler.core.provider";
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket server;
    private Context context;

    /** A server on 127.0.0.1 that keeps the first request unanswered past the client's timeout and answers later ones. */
    @Before
    public void startServerAndApp() throws Exception {
        server = TestSupport.answeringServer(received, 1000);
        context = RuntimeEnvironment.getApplication();
        TestSupport.useStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private void connectivityChanges() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int syncRequests() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY);
        // A pair never asked to sync has no status; that counts as zero requests.
        return status == null ? 0 : status.syncRequests;
    }

    @Test
    public void timedOutRequestIsReplayedOnlyWhenSyncIsOn() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The read timeout is shorter than the server holds the first request, so this call fails
        // and the interceptor queues it.
        client.setReadTimeout(300, TimeUnit.MILLISECONDS);
        client.interceptors().add(new TimeoutInterceptor());
        try {
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort() + "/catch").build()).execute();
        } catch (Exception noAnswer) {
            // the interceptor queued the request and has no response to give
        }
        // Exactly one queued request is the precondition for the replay checks below.
        assertEquals(1, SyncHelper.getPendingCount());

        connectivityChanges();
        // Sync is still off, so the broadcast must not request a sync.
        assertEquals(0, syncRequests());

        AppConfigProvider.getInstance().setSyncEnabled(true);
        connectivityChanges();
        assertEquals(1, syncRequests());
        // Robolectric records the sync request but does not run it, so the test runs SyncService
        // itself after a one-second pause.
        Thread.sleep(1000);
        TestSupport.runRequestedSync(SyncService.class, ACCOUNT, AUTHORITY);

        // The server sees the path twice, once for the timed-out attempt and once for the replay,
        // and the queue is then empty.
        assertEquals(java.util.Arrays.asList("/catch", "/catch"), received);
        assertEquals(0, SyncHelper.getPendingCount());
    }

    @Test
    public void connectivityChangeReachesTheStatusReceiver() {
        connectivityChanges();

        Intent status = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps the last broadcast with this action; if none was sent, status stays null and
            // the assertion below throws.
            if ("example.net.conn.action.UPDATE_ACTIONBAR_LABEL".equals(sent.getAction())) status = sent;
        }
        assertTrue(status.getBooleanExtra(BroadcastExtras.IS_CONNECTED, false));
        // Sync is off by default, so the connectivity change must leave no sync request for the
        // core pair.
        assertNull(ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY));
    }
}

package com.lanleria.trawler.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms.FormStatusStore;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.fragments.LoadingFragment;
import com.lanleria.trawler.sync.SyncService;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-10: the data sync and its cache, the loading screen's retry, force update and the network indicator. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    private Process server;
    private Context context;
    /**
     * The network that was active at setup, kept so that setOnline(true) can restore the same one.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.useStorage();
        context = RuntimeEnvironment.getApplication();
        // Captured before any test turns the network off.
        network = connectivity().getActiveNetworkInfo();
        // A new process: the server singleton starts out empty.
        ReflectionHelpers.setStaticField(TrawlerServer.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
        // The broadcast and the idle let the app's connectivity receivers run before the caller
        // checks menus or dialogs.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static MainActivity start() throws Exception {
        // setup takes the activity through create, start and resume; awaitSync then waits until
        // the server state leaves Loading.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.awaitSync();
        return main;
    }

    private static Fragment top(MainActivity main) {
        // Pending fragment transactions run first, so the lookup sees whatever fragment the latest
        // change put on top.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentByTag("key_topLevelTag");
    }

    /** The next activity the app started itself (permission requests left out), or null. */
    private static Intent nextStartedActivity(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        while (started != null && started.getComponent() == null) started = shadowOf(main).getNextStartedActivity();
        return started;
    }

    /**
     * A server that takes the app's connection but doesn't answer; closing it fails the request. So the failure
     * comes once the loading screen is up, as with a server that fails after a while.
     */
    private ServerSocket silentServer() throws IOException {
        // With a backlog of 1 on loopback the connect succeeds even though nothing calls accept,
        // so the request hangs until the socket is closed.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        context.getSharedPreferences("pref_server", Context.MODE_PRIVATE).edit()
                .putString("key_serverUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/api/mobile/").commit();
        return silent;
    }

    @Test
    public void syncCachesDataShowsTripsAndNextStartLoadsCache() throws Exception {
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        // On the first start, with network and server, the sync downloads the data, writes the
        // listed cache files and fills the vessels table.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.awaitSync();

        assertTrue(top(first.get()) instanceof TripListFragment);
        assertEquals(1, ((ListView) first.get().findViewById(R.id.listView)).getCount());
        assertTrue(Arrays.asList(context.fileList()).containsAll(Arrays.asList("listMetaData.json",
                "skipper_formDefinitionData.json", "11_tripData.json", "skipper_vesselData.json", "11_submissions.json",
                "speciesConversionFactorsMetaData.json")));
        // Opens the database directly: there are two vessels, and ordered by vessel_vrn the first
        // is Northern Star.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("trawler_db").getPath(), null, 0);
             Cursor vessels = db.rawQuery("select vessel_name from vessels order by vessel_vrn", null)) {
            assertEquals(2, vessels.getCount());
            vessels.moveToFirst();
            assertEquals("Northern Star", vessels.getString(0));
        }

        // The app is closed and started again with neither network nor server.
        first.pause().stop().destroy();
        // With the server gone, the singleton cleared and the network off, anything shown next can
        // only come from the cache.
        server.destroy();
        ReflectionHelpers.setStaticField(TrawlerServer.class, "instance", null);
        setOnline(false);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Started offline, the state is Valid from the cached files alone, and the list again
        // shows one row.
        assertEquals(TrawlerServer.ServerState.Valid, TrawlerServer.getInstance().getState());
        assertTrue(top(second) instanceof TripListFragment);
        assertEquals(1, ((ListView) second.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void unknownTokenLeadsToNewLogin() throws Exception {
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit().putString("token", "unknown").commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.awaitSync();
        MainActivity main = controller.get();

        // The unknown token sends the user to LoginActivity and removes the stored token.
        Intent started = nextStartedActivity(main);
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).contains("token"));

        // The user logs in again; a later sync that fails for another reason shows the retry screen.
        controller.pause().stop();
        // Stands in for the new login while the activity is stopped, as it would be behind
        // LoginActivity.
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        try (ServerSocket silent = silentServer()) {
            // Restart, the login result and resume replay LoginActivity finishing; closing the
            // silent server after 300 ms fails the next sync for a reason other than the token.
            controller.restart();
            shadowOf(main).receiveResult(started, android.app.Activity.RESULT_OK, new Intent());
            controller.resume();
            TestSupport.idleFor(300);
        }
        TestSupport.awaitSync();
        // This failure does not start LoginActivity again; it leaves the loading screen with its
        // retry button.
        assertNull(nextStartedActivity(main));
        assertTrue(top(main) instanceof LoadingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.syncBtnError).getVisibility());
    }

    @Test
    public void retryLoadsOnceServerAnswersAndShowsNoNetworkDialogOffline() throws Exception {
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        String serverUrl = TestSupport.serverUrl();
        MainActivity main;
        // The first sync goes to the silent server and fails when the try block closes that
        // server.
        try (ServerSocket silent = silentServer()) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.idleFor(300);
        }
        TestSupport.awaitSync();
        assertTrue(top(main) instanceof LoadingFragment);
        View retry = main.findViewById(R.id.syncBtnError);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(main.getString(R.string.loadError_message), ((TextView) main.findViewById(R.id.textView)).getText().toString());

        // Retrying while offline opens the no-network dialog instead of syncing.
        setOnline(false);
        retry.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("NoNetworkDialogFragment"));

        setOnline(true);
        context.getSharedPreferences("pref_server", Context.MODE_PRIVATE).edit().putString("key_serverUrl", serverUrl).commit();
        retry.performClick();
        TestSupport.awaitSync();
        assertTrue(top(main) instanceof TripListFragment);
    }

    @Test
    public void forceUpdateUploadsSyncsAndShowsLoadingThenData() throws Exception {
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        MainActivity main = start();
        assertTrue(top(main) instanceof TripListFragment);
        // Removes the trip cache so the test can see that force update writes it again.
        context.deleteFile("11_tripData.json");
        // A form submitted earlier is still pending.
        FormFileStore store = new FormFileStore(new FormStorage("11").getFormFile("700101", "FishermanSet", "f-9"), main);
        store.setJson(new JSONObject().put("uuid", "f-9").put("top_level_id", "700101").put("vessel_id", "1")
                .put("set_number", "1").put("form_status", ""));
        FormStatusStore submitter = store.getSubmitter();
        submitter.store = store;
        submitter.markPendingAndSync();

        // Force update shows the loading screen and requests a manual sync for the account and
        // provider authority.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_force_update));

        assertTrue(top(main) instanceof LoadingFragment);
        Account account = new Account("skipper@example.com", "com.lanleria.trawler");
        assertTrue(ShadowContentResolver.getStatus(account, "com.lanleria.trawler.provider").syncExtras
                .getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        TestSupport.runRequestedSync(SyncService.class, account, "com.lanleria.trawler.provider");
        HttpURLConnection kept = (HttpURLConnection) new URL(TestSupport.serverUrl() + "form_submissions").openConnection();
        kept.setRequestProperty("Authorization", "Token token=\"" + AccountManager.get(context).peekAuthToken(account, "") + "\"");
        assertTrue(new String(kept.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"f-9\""));
        // After the upload the data is loaded again: the trip cache is back and there are still
        // two vessels.
        TestSupport.awaitSync();
        assertTrue(top(main) instanceof TripListFragment);
        assertTrue(Arrays.asList(context.fileList()).contains("11_tripData.json"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("trawler_db").getPath(), null, 0);
             Cursor vessels = db.rawQuery("select * from vessels", null)) {
            assertEquals(2, vessels.getCount());
        }
    }

    @Test
    public void networkIndicatorFollowsConnectivity() throws Exception {
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        MainActivity main = start();
        // Both menu items are read once; later checks see the changes that connectivity makes to
        // them.
        MenuItem indicator = shadowOf(main).getOptionsMenu().findItem(R.id.action_network_indicator);
        MenuItem forceUpdate = shadowOf(main).getOptionsMenu().findItem(R.id.action_force_update);
        assertEquals("Online", indicator.getTitle().toString());
        assertTrue(forceUpdate.isEnabled());

        // Offline, the indicator reads "Offline" and force update is disabled.
        setOnline(false);
        assertEquals("Offline", indicator.getTitle().toString());
        assertFalse(forceUpdate.isEnabled());

        setOnline(true);
        assertEquals("Online", indicator.getTitle().toString());
    }
}

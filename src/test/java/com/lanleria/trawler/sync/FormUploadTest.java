package com.lanleria.trawler.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.formlist.FormListFragment;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms.FormStatus;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Job 45 (form upload by the sync adapter), 56 (its errors in the crash log) and 57 (the status refresh on screen). */
@RunWith(RobolectricTestRunner.class)
public class FormUploadTest {
    private static final String AUTHORITY = "com.lanleria.trawler.provider";
    private static final Account ACCOUNT = new Account("skipper@example.com", "com.lanleria.trawler");
    private Process server;
    private MainActivity main;
    private String token;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.useStorage();
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");
        token = AccountManager.get(context).peekAuthToken(ACCOUNT, "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(3000);
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /** A set form of trip 700101 as the form screen saves it, then Submit (Pending, and a sync request). */
    private FormDataFile submitForm(String uuid) throws Exception {
        FormDataFile form = new FormStorage("11").getFormFile("700101", "FishermanSet", uuid);
        FormFileStore store = new FormFileStore(form, main);
        store.setJson(new JSONObject().put("uuid", uuid).put("top_level_id", "700101").put("vessel_id", "1")
                .put("set_number", "1").put("form_status", ""));
        com.lanleria.trawler.forms.FormStatusStore submitter = store.getSubmitter();
        submitter.store = store;
        submitter.markPendingAndSync();
        return form;
    }

    private JSONArray keptByServer() throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(TestSupport.serverUrl() + "form_submissions").openConnection();
        get.setRequestProperty("Authorization", "Token token=\"" + token + "\"");
        return new JSONObject(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("form_submissions");
    }

    private int storedStatus(String uuid) {
        return main.getSharedPreferences("form_status", Context.MODE_PRIVATE).getInt(uuid, -1);
    }

    @Test
    public void submittedFormIsUploadedMarkedSubmittedAndShownSo() throws Exception {
        Bundle args = new Bundle();
        args.putString("formId", "FishermanSet");
        args.putString("tripId", "700101");
        FormListFragment list = new FormListFragment();
        list.setArguments(args);
        main.showFragment(list);
        TestSupport.idleFor(300);
        FormDataFile form = submitForm("f-45");

        SyncResult result = TestSupport.runRequestedSync(SyncService.class, ACCOUNT, AUTHORITY);

        JSONObject kept = keptByServer().getJSONObject(0);
        assertEquals("f-45", kept.getString("uuid"));
        assertEquals("FishermanSet", kept.getString("formId"));
        assertEquals("1", kept.getJSONObject("form_data").getString("set_number"));
        assertEquals(1, result.stats.numUpdates);
        assertEquals(FormStatus.SUBMITTED.value, storedStatus("f-45"));
        assertEquals("Submitted", form.getJson().getString("form_status"));
        ListView shown = list.getView().findViewById(R.id.listView);
        Map<?, ?> row = (Map<?, ?>) shown.getAdapter().getItem(shown.getHeaderViewsCount());
        assertEquals("Submitted", row.get("formStatus"));
        // At SDK 35 a saved form is not handed to the media scanner (Helpers.scanMediaFile is for API < 29).
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()));
        }
    }

    @Test
    public void refusedTokenLeavesFormsPendingAndLogsTheError() throws Exception {
        AccountManager.get(main).setAuthToken(ACCOUNT, "", "expired");
        submitForm("f-401");

        SyncResult result = TestSupport.runRequestedSync(SyncService.class, ACCOUNT, AUTHORITY);

        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals(FormStatus.PENDING.value, storedStatus("f-401"));
        assertEquals(0, keptByServer().length());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            logged |= String.valueOf(item.msg).contains("status ->401");
        }
        assertTrue(logged);
    }

    @Test
    public void nothingPendingSendsNothingAndStopsSyncing() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_force_update);

        TestSupport.runRequestedSync(SyncService.class, ACCOUNT, AUTHORITY);

        assertEquals(0, keptByServer().length());
        assertEquals(0, ContentResolver.getIsSyncable(ACCOUNT, AUTHORITY));
    }
}

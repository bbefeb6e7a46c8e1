/*
 * Builds one RequestSyncAdapter that all instances share, because the field is static. Its binder
 * is handed out by onBind.
 */
package com.lanleria.core.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    private static final Object lock = new Object();
    private static RequestSyncAdapter adapter;
    public static RequestQueue pendingRequests;

    @Override
    public void onCreate() {
        // The static lock makes concurrent onCreate calls construct the adapter only once.
        synchronized (lock) {
            if (adapter != null) {
                return;
            }
            adapter = new RequestSyncAdapter(getApplicationContext(), true, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}

/*
 * Exposes one shared FormSyncAdapter to the sync framework. onCreate builds it once under a static
 * lock with parallel syncs off, and onBind returns its binder.
 */
package com.lanleria.trawler.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
	private static final Object lock = new Object();
	private static FormSyncAdapter syncAdapter = null;

	public SyncService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new FormSyncAdapter(getApplicationContext(), true, false);
			}
		}
	}
}

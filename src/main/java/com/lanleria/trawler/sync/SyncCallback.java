/*
 * Receives one overall result after every sync request has answered.
 */
package com.lanleria.trawler.sync;

public interface SyncCallback {

	void onSyncResult(boolean result, boolean authFailed);

}

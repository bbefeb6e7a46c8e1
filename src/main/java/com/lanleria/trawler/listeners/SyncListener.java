/*
 * Callbacks marking the start and the finish of a sync.
 */
package com.lanleria.trawler.listeners;

public interface SyncListener {

    public void onSyncStarted();
    public void onSyncFinished();
}

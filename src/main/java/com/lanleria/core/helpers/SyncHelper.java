package com.lanleria.core.helpers;

import com.lanleria.core.sync.RequestQueue;
import com.lanleria.core.sync.SyncService;

/**
 * Helper class for sync queue.
 */
public class SyncHelper {

    /**
     * Add the passed request to the sync queue.
     * @param request generic value
     */
    public static void addPending(Object request) {
        // Requires initSyncQueue to have run first. With a null queue this throws
        // NullPointerException, and so do removePending and getPendingCount.
        SyncService.pendingRequests.enqueue(request);
    }

    /**
     * Get the reference to the sync queue.
     */
    public static RequestQueue getSyncQueue() {
        return SyncService.pendingRequests;
    }

    /**
     * Create the sync queue if it has not been created.
     */
    public static void initSyncQueue() {
        // A second call keeps the existing queue and its pending requests.
        if (SyncService.pendingRequests == null) {
            SyncService.pendingRequests = new RequestQueue<>();
        }
    }

    /**
     * Remove the passed request from the sync queue.
     * @param request generic value
     */
    public static void removePending(Object request) {
        SyncService.pendingRequests.remove(request);
    }

    /**
     * Get the size of the sync queue.
     */
    public static int getPendingCount() {
        return SyncService.pendingRequests.size();
    }
}

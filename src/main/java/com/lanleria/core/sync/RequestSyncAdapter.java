package com.lanleria.core.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.lanleria.core.helpers.NetworkHelper;
import com.lanleria.core.helpers.SyncHelper;
import com.lanleria.core.network.TimeoutInterceptor;

/**
 * Defines a SyncAdapter which is invoked by the Android framework to send queued
 * http requests to the server. The processing of this class is handled
 * entirely on a worker thread. This class depends on the methods of
 * {@link SyncHelper}, {@link NetworkHelper}
 */
public class RequestSyncAdapter extends AbstractThreadedSyncAdapter {
    OkHttpClient client;

    /**
     * Constructor for {@link RequestSyncAdapter} class
     * @param context context of the OS
     * @param autoInitialize a boolean to signify if this class should auto initialize
     * @param allowParallelSyncs a boolean to signify if this class should allow parallel syncs
     */
    public RequestSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {

        // Built on the first sync and reused by later syncs of this adapter.
        if (client == null) {
            client = new OkHttpClient();
            client.interceptors().add(new TimeoutInterceptor());
        }

        try {
            // All three conditions are checked again before each request, so losing connectivity
            // stops the pass before the next send.
            while (SyncHelper.getSyncQueue() != null && SyncHelper.getPendingCount() != 0 && NetworkHelper.isInternetAvailable(getContext()))
            {
                Log.d("SyncAdapter", "Pending requests...." + SyncHelper.getPendingCount());

                // Dequeuing and removePending are separate. The pending count falls only when a
                // response passes the check below.
                Object request = SyncHelper.getSyncQueue().dequeue();
                // Queue items must be Request instances; any other type throws and ends this pass
                // through the catch.
                Response response = client.newCall((Request) request).execute();

                if (response != null && response.body() != null) {
                    SyncHelper.removePending(request);
                    response.body().close();
                }
            }
        }
        catch(Exception ex) {
            // One failing request ends the whole pass. Items left in the queue wait for the next
            // sync.
            Log.d("SyncAdapter", "Exception in sync", ex);
            syncResult.stats.numIoExceptions++;
        }
    }
}

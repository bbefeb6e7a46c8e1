/*
 * Requests a forced sync on the configured authority for the SyncAccountHelper account whenever
 * any broadcast arrives, but only while sync is enabled. The intent's contents are ignored.
 */
package com.lanleria.core.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.helpers.SyncAccountHelper;

/**
 * Listens for network state changes and requests an immediate sync
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfigProvider.getInstance().isSyncEnabled()) {
            final Bundle bundle = new Bundle();
            // "force" is the key of ContentResolver.SYNC_EXTRAS_MANUAL.
            bundle.putBoolean("force", true);
            ContentResolver.requestSync(SyncAccountHelper.createAccount(), AppConfigProvider.getInstance().getSyncAuthority(), bundle);
        }
    }
}

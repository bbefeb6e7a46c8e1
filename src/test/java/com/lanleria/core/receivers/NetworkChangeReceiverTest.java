/*
 * Checks that a connectivity broadcast makes NetworkChangeReceiver request a sync only when the
 * app config has sync enabled. syncRequestedWith builds an AppConfig with the test account type
 * and authority, installs it through AppConfigProvider.init, delivers the broadcast by calling
 * onReceive directly, then reads Robolectric's ShadowContentResolver record for that account and
 * authority.
 */
package com.lanleria.core.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanleria.core.App;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.settings.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NetworkChangeReceiverTest {
    private static final String AUTHORITY = "com.lanleria.test.provider";
    private static final Account ACCOUNT = new Account("Fisherman", "com.lanleria.test");

    private boolean syncRequestedWith(boolean syncEnabled) {
        AppConfig config = new AppConfig();
        config.setSyncEnabled(syncEnabled);
        config.setSyncAccountType(ACCOUNT.type);
        config.setSyncAuthority(AUTHORITY);
        config.setAppVersionCode(1);
        config.setGpsItemType(ConnectionType.ON_BOARD);
        AppConfigProvider.init(RuntimeEnvironment.getApplication(), config);

        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY);
        // No status means no sync was ever requested for this pair, which counts as false instead
        // of failing on null.
        return status != null && status.syncRequests > 0;
    }

    @Test
    public void requestsASyncWhenSyncIsOn() {
        assertTrue(syncRequestedWith(true));
        // Besides the one-off request, the receiver is expected to turn on automatic sync for the
        // pair.
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, AUTHORITY));
    }

    @Test
    public void requestsNothingWhenSyncIsOff() {
        assertFalse(syncRequestedWith(false));
    }
}

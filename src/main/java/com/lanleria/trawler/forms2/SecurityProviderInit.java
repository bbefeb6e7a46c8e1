/*
 * Prepares TLS support by requesting a TLSv1.2 SSLContext and asking Google Play services to
 * install the security provider if needed, logging failures to Crashlytics instead of throwing.
 */
package com.lanleria.trawler.forms2;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SecurityProviderInit {

    public static void initSecurity(Context context) {
        try {
            // The returned context is discarded, so this only probes that TLSv1.2 is available.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            String msg = e.getMessage();
            FirebaseCrashlytics.getInstance().log(msg);
        }

        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            String msg = e.getMessage();
            FirebaseCrashlytics.getInstance().log(msg);
        }

    }
}

package com.lanleria.trawler.forms2;

import android.content.Context;

import com.google.android.gms.common.e_2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * A failure in either step is sent to Crashlytics and never thrown, so startup continues.
 */
public class SecurityProviderInit {

    public static void initSecurity(Context context) {
        try {
            // The returned context is discarded, and the call only checks that TLSv1.2 is
            // available.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            String msg = e.getMessage();
            FirebaseCrashlytics.getInstance().c(msg);
        }

        try {
            b.c.a.b.e.a_2.a(context.getApplicationContext());
        } catch (com.google.android.gms.common.f_2 | e_2 e) {
            String msg = e.getMessage();
            FirebaseCrashlytics.getInstance().c(msg);
        }

    }
}

/*
 * Finds each service in the app's own package that answers the
 * "android.accounts.AccountAuthenticator" action, binds it, and asks it for a token of an account
 * with no stored token. The response stub stores the returned bundle in a one-slot array that is
 * read right after the call, so the answer has to come back synchronously. The simple names of the
 * services that answered are sorted and compared with the expected pair.
 */
package com.lanleria.trawler.authentication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 47: both account types' authenticator services answer the account manager through core.sync.Authenticator. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServicesTest {

    @Test
    public void eachAuthenticatorServiceAnswersATokenRequestWithoutStoredToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The ACCOUNT_MANAGER permission is granted on the shadow application, so authenticator
        // code that checks for it does not refuse the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // setPackage limits the query to this app's services.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
        List<String> answered = new ArrayList<>();
        for (ResolveInfo found : context.getPackageManager().queryIntentServices(bind, 0)) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(found.serviceInfo.name);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(type, bind).create().get().onBind(bind));
            // A one-element array is used because the anonymous response class can only capture
            // effectively final locals.
            Bundle[] result = new Bundle[1];
            authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    result[0] = value;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            }, new Account("skipper@example.com", "com.lanleria.trawler"), "", new Bundle());
            // If onResult was never called, result[0] is null and the test fails with a
            // NullPointerException.
            assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, result[0].getInt(AccountManager.KEY_ERROR_CODE));
            answered.add(type.getSimpleName());
        }
        // Sorting by natural order keeps the check independent of the order the package manager
        // lists the services.
        answered.sort(null);
        assertEquals(java.util.Arrays.asList("AuthService", "AuthenticatorService"), answered);
    }
}

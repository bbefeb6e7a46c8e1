/*
 * Checks Google Play services availability for an activity and manages a stored
 * "token_sent_to_server" flag in the app's default preferences. checkPlayServices can show a
 * system error dialog as a side effect, and checkTokenSent calls it before reading the flag.
 */
package com.lanleria.core.helpers;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanleria.core.preferences.AppPreferences;

public class GcmHelper {
    public static String TAG = "GCMHelper";

    public static boolean checkPlayServices(Activity activity) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS, which is 0, when
        // services are usable; every other code takes the failure path.
        if (result != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                // For a recoverable code the user is shown the Play services resolution dialog;
                // both failure branches then return false.
                GooglePlayServicesUtil.getErrorDialog(result, activity, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Stores false under the same key that checkTokenSent reads, so the next check reports the
     * token as not sent.
     */
    public static void resetTokenSent() {
        AppPreferences
                .getPreferences()
                .edit()
                .putBoolean("token_sent_to_server", false)
                .apply();
    }



    public static void checkTokenSent(Activity activity) {

        if (checkPlayServices(activity)) {
            boolean tokenSentToServer = AppPreferences.getPreferences().getBoolean("token_sent_to_server", false);
        }

    }
}

/*
 * A stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served here.
 * It has only the members the app calls and sends nothing anywhere: what it is given goes to the Android
 * log under the tag "Crashlytics" (logcat on a device, the test output under Robolectric).
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "User id: " + identifier);
    }
}

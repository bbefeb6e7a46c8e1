/*
 * Holds one static, publicly writable Crashlytics instance for shared use.
 */
package com.lanleria.core.helpers;

public class CrashlyticsHolder {
    public static com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
}

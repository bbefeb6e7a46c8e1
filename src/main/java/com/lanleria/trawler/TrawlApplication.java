package com.lanleria.trawler;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanleria.core.App;
import com.lanleria.core.helpers.CrashlyticsHolder;
import com.lanleria.trawler.device.SessionTracker;

public class TrawlApplication extends App {
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate, before anything else in this method, so later code
        // reading the holder finds an instance.
        CrashlyticsHolder.crashlytics = FirebaseCrashlytics.getInstance();

        SessionTracker.getInstance().markStarted();

        // If an account name is stored from an earlier login, pass it on to Crashlytics
        String userName = getSharedPreferences("pref_login",Context.MODE_PRIVATE).getString("accountName", null);
        // getString returns null when no login has stored the key, so a first launch skips this
        // call.
        if (userName != null) {
            FirebaseCrashlytics.getInstance().setUserId(userName);
        }
    }
}

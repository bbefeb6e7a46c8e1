package com.lanleria.core;

import android.app.Application;
import android.content.Context;

import com.lanleria.core.helpers.UiHelper;

/**
 * The application class of the core library. It keeps the running instance and its context in
 * static fields at onCreate, so helpers without a Context of their own can reach it.
 */
public class App extends Application {
    public static Context appContext;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // The queue TimeoutInterceptor fills and RequestSyncAdapter replays, and the connection status receiver.
        com.lanleria.core.helpers.SyncHelper.initSyncQueue();
        com.lanleria.core.helpers.NetworkHelper.registerNetworkReceiver(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context b() {
        return appContext;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The app's label (the app_name string), also the name of its folder in the chosen storage.
     */
    public static String getAppName() {
        return UiHelper.getAppName();
    }

    public static String getAppPackageName() {
        return appContext.getPackageName();
    }
}

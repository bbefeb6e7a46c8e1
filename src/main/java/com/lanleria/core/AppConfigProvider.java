package com.lanleria.core;

import android.content.Context;

import com.lanleria.core.settings.AppConfig;

/**
 * Holds the app's configuration, which the main activity builds at start and hands over here.
 */
public class AppConfigProvider {
    private static AppConfig config;

    /**
     * Keeps the configuration and writes it to the default preferences, where loadSettings reads
     * it back.
     */
    public static void init(Context context, AppConfig appConfig) {
        config = appConfig;
        config.saveSettings();
    }

    public static AppConfig getInstance() {
        return config;
    }

    public static AppConfig getConfig() {
        return config;
    }

    public static AppConfig get() {
        return config;
    }
}

/*
 * Lazily creates one shared Otto event bus and registers or unregisters objects on it.
 * Registration errors are printed rather than thrown.
 */
package com.lanleria.core.helpers;

import android.content.Context;

public class ServiceHelper {
    public static com.squareup.otto.Bus instance;

    /**
     * The null check is not synchronized; ThreadEnforcer.ANY lets the bus be used from any thread.
     */
    public static com.squareup.otto.Bus getInstance(){
        if (instance == null){
            instance = new com.squareup.otto.Bus(com.squareup.otto.ThreadEnforcer.ANY);
        }
        return instance;
    }

    public static void startTracking(Context ctx) {
        try {
            ServiceHelper.getInstance().register(ctx);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public static void stopTracking(Context ctx) {
        try {
            getInstance().unregister(ctx);
        } catch (IllegalArgumentException ex) {
            // Unregistering an object that was never registered raises this exception, so an
            // unmatched stopTracking call only logs.
            ex.printStackTrace();
        }
    }
}

package com.lanleria.core.helpers;

import android.content.Context;

public class ServiceHelper {
    public static b.e.b.b_2 instance;

    /**
     * Creates the shared instance on first use and returns that same instance on later calls.
     */
    public static b.e.b.b_2 getInstance(){
        if (instance == null){
            instance = new b.e.b.b_2(b.e.b.i_2.a);
        }
        return instance;
    }

    /**
     * IllegalArgumentException is printed and swallowed, so startTracking and stopTracking never
     * pass it on to callers.
     */
    public static void startTracking(Context ctx) {
        try {
            ServiceHelper.getInstance().j(ctx);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public static void stopTracking(Context ctx) {
        try {
            getInstance().l(ctx);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }
}

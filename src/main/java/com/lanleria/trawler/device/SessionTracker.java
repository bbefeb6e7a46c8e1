/*
 * Keeps one shared session flag on a single, lazily created instance. It also defines DeviceInfo,
 * which copies build identifiers from android.os.Build when it is constructed. markStarted turns
 * the flag on, and logDevice checks the flag before going further.
 */
package com.lanleria.trawler.device;

import android.os.Build;

public class SessionTracker {

    private boolean sessionStarted = false;

    private static SessionTracker instance;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SessionTracker getInstance() {
        if (instance == null) instance = new SessionTracker();
        return instance;
    }

    public void markStarted(){
        sessionStarted = true;
    }


    /**
     * DeviceInfo is a non-static inner class, so each one must be created through a
     * SessionTracker, for example getInstance().new DeviceInfo().
     */
    public class DeviceInfo {
        private String label;
        private String brand;
        private long buildTime;
        private String display;
        private String device;
        private String serial;
        private String manufacturer;
        private String model;

        public DeviceInfo(){
            brand = Build.BRAND;
            buildTime = Build.TIME;
            device = Build.DEVICE;
            display = Build.DISPLAY;
            serial = Build.SERIAL;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
        }

        public DeviceInfo(String label) {
            // Runs the no-argument constructor first to fill every Build field, then adds the
            // label on top.
            this();
            this.label = label;
        }

        public void setLabel(String label){
            this.label = label;
        }
    }

    public void logDevice(DeviceInfo deviceInfo) {
        if (!sessionStarted) return;
    }

    public void logDeviceWithFlags(boolean globalOnly, boolean activeSessionOnly, DeviceInfo deviceInfo) {
    }


}

/*
 * Holds the app's settings in fields, loads them from the default SharedPreferences and writes
 * them back. loadSettings replaces most fields with stored values; saveSettings writes each field
 * under its key, and the save helpers skip writes when the stored value already matches. The
 * saveGps and saveLocation methods write one key and update the matching field. Getters for the
 * GPS item map null to "" or ON_BOARD, so callers get no null from them.
 */
package com.lanleria.core.settings;

import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.preferences.AppPreferences;

public class AppConfig {
    private String gcmSenderId;
    private String mainActivityName;
    private boolean active;
    private String syncAccountType;
    private String syncAuthority;
    private boolean receiveUpdateNotifications;
    /**
     * Boxed; loadSettings sets -1 when no version code is stored.
     */
    private Integer appVersionCode;
    private String appVersionName;
    private boolean locationApiEnabled;
    private String gpsItemId;
    private String gpsItemName;
    /**
     * Null means unset; getGpsItemType reports null as ON_BOARD.
     */
    private ConnectionType gpsItemType;

    private boolean syncEnabled;

    private boolean refreshRequired;


    /**
     * Writes only when no code is stored or the field is higher; with 5 stored, a field of 6
     * writes 6 and the name, and a field of 4 writes nothing. appVersionCode must be non-null
     * because it is unboxed.
     */
    private void saveAppVersion() {
        if (!AppPreferences.getPreferences().contains("app_version_code") ||
                appVersionCode > AppPreferences.getPreferences().getInt("app_version_code", -1)) {
            // If is new app version, save updated app version to preferences
            AppPreferences.getPreferences().edit().putInt("app_version_code", appVersionCode).apply();

            // The name is written here only with a newer code, but saveSettings writes it again
            // right after this method.
            if (appVersionName != null) {
                AppPreferences.getPreferences().edit().putString("app_version_name", appVersionName).apply();
            }
        }
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public void setGpsItemId(String gpsItemId) {
        this.gpsItemId = gpsItemId;
    }

    public void setGpsItemName(String gpsItemName) {
        this.gpsItemName = gpsItemName;
    }

    public void setGpsItemType(ConnectionType gpsItemType) {
        this.gpsItemType = gpsItemType;
    }

    public void setMainActivityName(String mainActivityName) {
        this.mainActivityName = mainActivityName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSyncAccountType(String syncAccountType) {
        this.syncAccountType = syncAccountType;
    }

    public void setSyncAuthority(String syncAuthority) {
        this.syncAuthority = syncAuthority;
    }

    public boolean isReceiveUpdateNotifications() {
        return receiveUpdateNotifications;
    }

    public Integer getAppVersionCode() {
        return appVersionCode;
    }

    public boolean isLocationApiEnabled() {
        return locationApiEnabled;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Null maps to "" so callers never get null here.
     */
    public String getGpsItemId() {
        if (gpsItemId == null) {
            return "";
        }
        return gpsItemId;
    }

    public String getGpsItemName() {
        if (gpsItemName == null) {
            return "";
        }
        return gpsItemName;
    }

    public ConnectionType getGpsItemType() {
        if (gpsItemType == null) {
            return ConnectionType.ON_BOARD;
        }
        return gpsItemType;
    }

    /**
     * This getter and the three below are aliases for the GPS item and location getters.
     */
    public ConnectionType getConnectionType() {
        return getGpsItemType();
    }

    public String getGpsSourceId() {
        return getGpsItemId();
    }

    public String getGpsSourceName() {
        return getGpsItemName();
    }

    public boolean isLocationEnabled() {
        return isLocationApiEnabled();
    }

    public String getMainActivityName() {
        return mainActivityName;
    }

    public boolean isActive() {
        return active;
    }

    public String getSyncAccountType() {
        return syncAccountType;
    }

    public String getSyncAuthority() {
        return syncAuthority;
    }

    /**
     * Load the setting values from the shared preferences
     */
    public void loadSettings() {

        // Missing strings load as null and missing booleans as false. gpsItemType is not loaded
        // here, so it keeps its current value.
        gcmSenderId = AppPreferences.getPreferences().getString("gcm_sender_id", null);

        mainActivityName = AppPreferences.getPreferences().getString("main_activity_with_package_name", null);
        syncAccountType = AppPreferences.getPreferences().getString("sync_account_type", null);
        syncAuthority = AppPreferences.getPreferences().getString("sync_authority", null);
        receiveUpdateNotifications = AppPreferences.getPreferences().getBoolean("app_update_receive_notifications_from_current_or_previous_versions", false);
        syncEnabled = AppPreferences.getPreferences().getBoolean("enable_sync", false);
        locationApiEnabled = AppPreferences.getPreferences().getBoolean("enable_location_api", false);

        // -1 matches the default that saveAppVersion uses for comparison.
        appVersionCode = AppPreferences.getPreferences().getInt("app_version_code", -1);
        appVersionName = AppPreferences.getPreferences().getString("app_version_name", null);

        //load the gps item
        gpsItemId = AppPreferences.getPreferences().getString("gps_item_id", "");
        // Unlike the other strings, the GPS id and name load as "" rather than null when absent.
        gpsItemName = AppPreferences.getPreferences().getString("gps_item_name", "");

    }

    /**
     * Writes every time, with no comparison against the stored value.
     */
    public void saveInt(String key, int val) {
        AppPreferences.getPreferences().edit().putInt(key, val).apply();
    }

    /**
     * null becomes "" and other values are trimmed. A write happens when the key is missing,
     * stored empty or different; for example " abc " is stored as "abc", and a second call with
     * "abc" writes nothing. Empty values are written every time.
     */
    public void saveString(String key, String val) {
        if (val == null) {
            val = "";
        } else {
            val = val.trim();
        }
        if (!AppPreferences.getPreferences().contains(key) ||
                AppPreferences.getPreferences().getString(key, null) == null ||
                AppPreferences.getPreferences().getString(key, "").isEmpty() ||
                !val.equals(AppPreferences.getPreferences().getString(key, ""))) {
            AppPreferences.getPreferences().edit().putString(key, val).apply();
        }
    }

    /**
     * Writes only when the key is missing or the value differs; saving false over a stored false
     * skips the write.
     */
    public void saveBoolean(String key, boolean val) {
        if (!AppPreferences.getPreferences().contains(key) ||
                val != AppPreferences.getPreferences().getBoolean(key, false)) {
            AppPreferences.getPreferences().edit().putBoolean(key, val).apply();
        }
    }

    /**
     * Preferences get the trimmed value or "", while the field keeps val as passed, so " a1 " is
     * stored as "a1" but kept as " a1 ".
     */
    public void saveGpsItemId(String val) {
        saveString("gps_item_id", val);
        this.gpsItemId = val;
    }

    public void saveGpsItemName(String val) {
        saveString("gps_item_name", val);
        this.gpsItemName = val;
    }

    /**
     * val must be non-null because getValue is called on it. saveSettings passes getGpsItemType,
     * so a null gpsItemType is saved there as ON_BOARD.
     */
    public void saveGpsItemType(ConnectionType val) {
        // Stores the enum's int code from getValue(), not its name.
        saveInt("gps_item_type", val.getValue());
        this.gpsItemType = val;
    }

    public void saveLocationApiEnabled(boolean val) {
        saveBoolean("enable_location_api", val);
        this.locationApiEnabled = val;
    }

    /**
     * Fields are written in this order. saveAppVersion runs before app_version_name is saved, so
     * the name is written even when the code is not newer, and a null name is stored as "".
     */
    public void saveSettings() {
        saveString("gcm_sender_id", gcmSenderId);
        saveString("main_activity_with_package_name", mainActivityName);
        saveString("sync_account_type", syncAccountType);
        saveString("sync_authority", syncAuthority);
        saveBoolean("app_update_receive_notifications_from_current_or_previous_versions", receiveUpdateNotifications);
        saveBoolean("enable_sync", syncEnabled);
        saveAppVersion();
        saveString("app_version_name", appVersionName);
        saveBoolean("enable_location_api", locationApiEnabled);
        saveGpsItemId(gpsItemId);
        saveGpsItemName(gpsItemName);
        saveGpsItemType(getGpsItemType());
    }

    public void setReceiveUpdateNotifications(boolean receiveUpdateNotifications) {
        this.receiveUpdateNotifications = receiveUpdateNotifications;
    }

    public void setAppVersionCode(Integer appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setRefreshRequired(boolean val) {
        this.refreshRequired = val;
    }

    public void setLocationApiEnabled(boolean locationApiEnabled) {
        this.locationApiEnabled = locationApiEnabled;
    }
}

package com.lanleria.core.models;

import android.os.Bundle;

/**
 * A push message: its "type" and its "data". The data is the raw string of the message until a
 * caller replaces it with the parsed model (an AppUpdate for "application_update").
 */
public class GCMNotification<T> {
    private String type;
    private T data;

    @SuppressWarnings("unchecked")
    public void loadNotification(Bundle bundle) {
        type = bundle.getString("type");
        data = (T) bundle.getString("data");
    }

    public boolean isAppUpdate() {
        return "application_update".equals(type);
    }

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * The details of a new app version (read and written with Gson).
     */
    public static class AppUpdate {
        private Integer versionCode;
        private String versionName;
        private String message;

        public Integer getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getMessage() {
            return message;
        }
    }
}

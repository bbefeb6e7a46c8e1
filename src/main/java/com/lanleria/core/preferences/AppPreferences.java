/*
 * Reads and writes a few values in the app's default SharedPreferences: a document tree URI, the
 * locale code and the locale string resource id. Every accessor goes through getPreferences, and
 * writes use apply(), which updates memory at once and saves to disk later.
 */
package com.lanleria.core.preferences;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.lanleria.core.App;
import com.lanleria.core.constants.PreferenceKeys;

public class AppPreferences {
    public static Uri getTreeUri() {
        // Stored as a string and parsed back on read; null when nothing is saved.
        String uriStr = getPreferences().getString("tree_uri", null);
        if (uriStr != null) {
            return Uri.parse(uriStr);
        }
        return null;
    }

    public static void setTreeUri(Uri uri) {
        // uri must be non-null because toString() is called on it.
        getPreferences().edit().putString("tree_uri", uri.toString()).apply();
    }

    public static String getLocaleCode() {
        String localCode = getPreferences().getString(PreferenceKeys.LOCALE_CODE, null);
        if (localCode == null) {
            localCode = "";
        }
        return localCode;
    }

    public static Integer getLocaleResId() {
        // Returns 0 when unset, the same value getIdentifier returns for a missing resource.
        return getPreferences().getInt(PreferenceKeys.LOCALE_RES_ID, 0);
    }

    public static void setLocaleCode(String code) {
        getPreferences().edit().putString(PreferenceKeys.LOCALE_CODE, code).apply();
    }

    public static void setLocaleResId(Integer resId) {
        // resId is unboxed for putInt, so a null Integer throws NullPointerException.
        getPreferences().edit().putInt(PreferenceKeys.LOCALE_RES_ID, resId).apply();
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }
}

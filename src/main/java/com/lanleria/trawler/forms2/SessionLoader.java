package com.lanleria.trawler.forms2;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.authentication.UserInfo;

/**
 * Rebuilds the logged-in user after the process was recreated, from the login stored in
 * "pref_login" (the same values MainActivity restores its login from).
 */
public class SessionLoader {

    /**
     * Without a stored login nothing changes and currentUser stays null.
     */
    public static void restoreSession(TrawlerActivity activity) {
        SharedPreferences loginPreferences = activity.getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        if (loginPreferences.contains("userType")) {
            String loginToken = loginPreferences.getString("token", null);
            String accountName = loginPreferences.getString("accountName", null);
            TrawlerActivity.currentUser = new UserInfo(activity, accountName, loginToken, loginPreferences);
        }
    }
}

/*
 * Builds the signed-in user's identity from Android account data, falling back to stored
 * preferences, then registers or refreshes the matching system account and controls its sync. The
 * constructor does the work: it sets itself as FormSyncAdapter.syncManager, resolves the user id
 * and type, and once both are known adds the account, stores the token, enables automatic sync and
 * becomes TrawlerActivity.currentUser. The other methods act on that account through
 * AccountManager and ContentResolver.
 */
package com.lanleria.trawler.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.sync.FormSyncAdapter;

import java.util.Set;

public class UserInfo implements FormSyncAdapter.SyncStopListener {
    private static final String TAG = "UserInfo";
    private Account account;
    private String authToken;
    private String userId;
    private UserType userType;
    private String userTypeString;
    private Set<String> speciesIds;

    /**
     * The id comes from account user data, then the legacy int preference (only values above zero
     * count), then the stored login JSON in pref_stored_login keyed by userName. The type comes
     * from account data, then the string preference, then that stored login. Example: a legacy
     * userId of 0 or -1 leaves the id null, so the stored login is tried.
     */
    public UserInfo(Context context, String userName, String authToken, SharedPreferences mPrefs) {
        AccountManager accountManager = AccountManager.get(context);
        FormSyncAdapter.syncManager = this;
        this.account = new Account(userName, "com.lanleria.trawler");
        this.userId = accountManager.getUserData(this.account, "userId");
        this.userTypeString = accountManager.getUserData(this.account, "userType");
        this.authToken = authToken;
        int userIdFromLegacyPref = -1;
        if (this.userId == null) {
            userIdFromLegacyPref = mPrefs.getInt("userId", -1);
            this.userId = userIdFromLegacyPref > 0 ? String.valueOf(userIdFromLegacyPref) : null;
        }
        if (this.userTypeString == null) {
            this.userTypeString = mPrefs.getString("userType", null);
        }
        LoginInfo loginInfo = null;
        if (this.userId == null) {
            SharedPreferences userPrefs = context.getSharedPreferences("pref_stored_login", 0);
            loginInfo = new Gson().fromJson(userPrefs.getString(userName, null), LoginInfo.class);
            if (loginInfo != null) {
                SharedPreferences speciesPrefs = context.getSharedPreferences("pref_stored_user_species", 0);
                if (loginInfo.getUserId() != null) {
                    this.userId = loginInfo.getUserId();
                }
                if (loginInfo.getSpecies() != null) {
                    // Species ids are read only on this fallback path; when account data or legacy
                    // prefs supply the id, speciesIds stays null.
                    this.speciesIds = speciesPrefs.getStringSet(userName, null);
                }
            }
        }
        if (this.userTypeString == null && loginInfo != null && loginInfo.getUserType() != null) {
            this.userTypeString = loginInfo.getUserType();
        }
        if (!(this.userId == null || this.userTypeString == null)) {
            Bundle userData = new Bundle();
            userData.putString("userId", this.userId);
            userData.putString("userType", this.userTypeString);
            // addAccountExplicitly returns false when the account already exists; the token and
            // sync settings below are applied in both cases.
            if (accountManager.addAccountExplicitly(this.account, null, userData)) {
                Log.d(TAG, "Account created...");
            }
            accountManager.setAuthToken(this.account, "", authToken);
            ContentResolver.setSyncAutomatically(this.account, "com.lanleria.trawler.provider", true);
            TrawlerActivity.currentUser = this;
        }
        if (this.userTypeString != null) {
            if (this.userTypeString.equals("skipper")) {
                this.userType = UserType.Skipper;
            } else if (this.userTypeString.equals("aso")) {
                this.userType = UserType.ASO;
            } else if (this.userTypeString.equals("dsm")) {
                this.userType = UserType.DSM;
            } else {
                Log.e(TAG, "unknown user type: " + this.userTypeString);
                this.userType = UserType.Other;
            }
            // Writes the parsed type into whichever object is currentUser, which is this one when
            // the block above ran.
            if (TrawlerActivity.currentUser != null) {
                TrawlerActivity.currentUser.userType = this.userType;
            }
        }
    }

    public Account getAccount() {
        return this.account;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * May be null, as the constructor sets it only from stored login data.
     */
    public Set<String> getUserSpecies() {
        return this.speciesIds;
    }

    public String getUserType() {
        return this.userTypeString;
    }

    public UserType getUserTypeAsEnum() {
        return this.userType;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void removeAccount(Context context) {
        AccountManager.get(context).removeAccount(this.account, (Activity) context, null, null);
    }

    /**
     * Marks the account syncable before requesting, undoing the zero set by stopPeriodicSync.
     */
    public void requestSync(Bundle bundle) {
        ContentResolver.setIsSyncable(this.account, "com.lanleria.trawler.provider", 1);
        ContentResolver.requestSync(this.account, "com.lanleria.trawler.provider", bundle);
    }

    public enum UserType {
        Skipper,
        ASO,
        DSM,
        Other
    }

    @Override
    public void stopPeriodicSync() {
        ContentResolver.setIsSyncable(this.account, "com.lanleria.trawler.provider", 0);
    }
}

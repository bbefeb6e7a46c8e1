/*
 * Registers one sync account of the configured type with the Android AccountManager and turns on
 * automatic sync for the configured authority. The account type and authority come from
 * AppConfigProvider, so that config must be loaded before createAccount runs.
 */
package com.lanleria.core.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.lanleria.core.App;
import com.lanleria.core.AppConfigProvider;

/**
 * Helper class for sync account.
 */
public class SyncAccountHelper {

    public static Account createAccount(){
        String accountType = AppConfigProvider.getConfig().getSyncAccountType();
        // The name is fixed, so every call builds an equal Account object.
        Account account = new Account("Fisherman",accountType);
        Bundle bundle = new Bundle();
        // These two entries are attached to the account as AccountManager user data.
        bundle.putString("userId", "skipper@fleet.example");
        bundle.putString("userType", "Skipper");

        AccountManager accountManager = (AccountManager) App.getAppContext().getSystemService(Context.ACCOUNT_SERVICE);
        // The boolean result is not checked, so the sync settings below are applied whether the
        // account was newly added or already existed.
        accountManager.addAccountExplicitly(account,null,bundle);


        String authority = AppConfigProvider.getConfig().getSyncAuthority();

        ContentResolver.setSyncAutomatically(account,authority,true);
        // 1 marks the account as syncable for this authority.
        ContentResolver.setIsSyncable(account, authority, 1);
        return account;
    }

}

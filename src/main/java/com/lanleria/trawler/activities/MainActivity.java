/*
 * Hosts the app's main screen. On create it either reuses a stored login or runs LoginActivity,
 * then connects TrawlerServer with the user's token and adds the top-level fragment (the trip list
 * or the loading screen) to the container. Screens are stacked by level through the base
 * activity's pushFragment and popFragment. The forms map keys each level's FormDataStore by
 * fragmentLevel, so back, up and pop drop the entry for the level being left. Login results,
 * TrawlerServer sync callbacks, Otto bus events and the storage-picker result all arrive here and
 * lead to a login restore, a forced reload or a fragment change. Trips are loaded per user id
 * through FormStorage and saved again on stop and destroy.
 */
package com.lanleria.trawler.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.events.CancelEvent;
import com.lanleria.core.events.ErrorEvent;
import com.lanleria.core.events.LocationEvent;
import com.lanleria.core.events.RefreshEvent;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.core.fragments.AppUpdateFragment;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.authentication.LoginInfo;
import com.lanleria.trawler.authentication.PasswordHasher;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.database.DbAdapter;
import com.lanleria.trawler.device.SessionTracker;
import com.lanleria.trawler.fragments.LoadingFragment;
import com.lanleria.trawler.fragments.SettingsFragment;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.measurements.FormFragment;
import com.lanleria.trawler.measurements.OffloadRecordCatchFragment;
import com.lanleria.trawler.forms.FormDataStore;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.forms2.SnackbarHolder;
import com.lanleria.trawler.listeners.UpdateListener;
import com.lanleria.trawler.models.offloadrecord.OffloadRecordCatch;
import com.lanleria.trawler.services.location.onboard.FusedLocationProviderService;
import com.lanleria.trawler.support.DisplayMessageEvent;
import com.lanleria.trawler.support.TotePlaceholder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Main activity.
 */
public class MainActivity extends TrawlerActivity {

    /**
     * Set in onCreate from R.bool.dev, together with devMode. Being static, it can be read without
     * an activity instance.
     */
    public static boolean isDev;
    /**
     * While this is non-null, onBackPressed hands every back press to it and pops nothing. Because
     * the field is static, it stays in force until some code sets it back to null.
     */
    public static UpdateListener backHandler;
    /**
     * Maps a fragment level to the form handle open at that level. showFormFragment adds entries.
     * popFragment, onBackPressed and onNavigateUp remove the entry for the current level. logout,
     * restartLogin and forceUpdate clear the whole map.
     */
    public HashMap<Integer, FormDataStore> forms;
    /**
     * Set to true when request code 200 or 300 comes back without result code 500 or 600. Nothing
     * in this class sets it back to false.
     */
    public boolean childActivityReturned;

    private boolean devMode;
    private BroadcastReceiver formStatusReceiver;
    private DbAdapter dbAdapter;
    /**
     * Set and read only through setCurrentForm and getCurrentForm. It is separate from the
     * per-level forms map.
     */
    private FormDataFile currentForm = null;

    /**
     * Returns true only when pref_login holds a userType, the rebuilt user has both an id and a
     * type, and a password was stored. currentUser is assigned as soon as userType is found, and
     * the forms are migrated, even when the method then returns false. It also caches the login as
     * JSON in pref_stored_login, keyed by account name, for the offline check in onActivityResult.
     */
    private boolean restoreStoredLogin() {

        boolean returnVal = false;
        SharedPreferences loginPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
        SharedPreferences storedLoginPrefs = getSharedPreferences("pref_stored_login", MODE_PRIVATE);
        SharedPreferences.Editor storedLoginEditor = storedLoginPrefs.edit();
        if(loginPreferences.contains("userType")) {
            String loginToken = loginPreferences.getString("token", null);
            String accountName = loginPreferences.getString("accountName", null);
            String accountPass = loginPreferences.getString("accountPass", null);
            currentUser = new UserInfo(this, accountName, loginToken, loginPreferences);

            if(currentUser.getUserId() != null && currentUser.getUserType() != null) {
                // Migrates the user's existing forms before any caller loads trips or shows the
                // main screen.
                initUserData(currentUser.getUserId());
                returnVal = true;

                // isPendingInit records whether a network was reachable at restore time.
                // onActivityResult overwrites it with false right after a successful restore.
                if(Helpers.isNetworkAvailable(this, false)) {
                    // Removing the cached entry while online makes the contains check below fail,
                    // so the entry is rewritten with the current password and token. Offline, an
                    // existing entry is left untouched. Example: online with an old entry gives
                    // remove, then save; offline with an old entry gives "Stored login info
                    // exists".
                    storedLoginEditor.remove(accountName).commit();
                    isPendingInit = false;
                } else {
                    isPendingInit = true;
                }

                // Without a stored password no offline record can be built, so the method reports
                // false. onCreate then opens LoginActivity, and onActivityResult finishes the
                // activity.
                if(accountPass == null) {
                    returnVal = false;
                } else if(!storedLoginPrefs.contains(accountName)) {
                    Log.d("MainActivity", "Saving new stored login info");
                    // The offline check later hashes the typed password with this record's
                    // getSalt() and compares the result with its getHash().
                    LoginInfo loginInfo = new LoginInfo(
                            accountName,
                            accountPass,
                            loginToken,
                            currentUser.getUserType(),
                            currentUser.getUserId()
                    );

                    Gson gson = new Gson();
                    // The JSON is read back with gson.fromJson(..., LoginInfo.class) in
                    // onActivityResult.
                    String jsonLoginInfo = gson.toJson(loginInfo);
                    storedLoginEditor.putString(loginInfo.getAccountName(), jsonLoginInfo).commit();
                } else {
                    Log.d("MainActivity", "Stored login info exists");
                }
            }
        }
        return returnVal;
    }

    /**
     * Rebuilds the live map from the one restored out of saved state. Each FormDataFile is wrapped
     * in a FormFileStore bound to this activity. Null values are skipped, so those levels end up
     * with no entry at all.
     */
    private HashMap<Integer, FormDataStore> wrapForms(HashMap<Integer, FormDataFile> f) {
        Iterator it = f.entrySet().iterator();
        HashMap<Integer, FormDataStore> formStoreMap = new HashMap<Integer, FormDataStore>();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            FormDataFile formFile = (FormDataFile) pair.getValue();
            if(formFile != null) {
                // Keys come back from the serialized HashMap as Integer, and the cast unboxes them
                // for the put.
                formStoreMap.put((int)pair.getKey(), new FormFileStore((FormDataFile) pair.getValue(), this));
            }
        }
        return formStoreMap;
    }

    /**
     * Turns the live map into its serializable form for onSaveInstanceState. Only FormFileStore
     * handles are kept, as their FormDataFile. Any other FormDataStore kind is left out, so after
     * recreation getCurrentFormHandle returns null for those levels.
     */
    private HashMap<Integer, FormDataFile> unwrapForms(HashMap<Integer, FormDataStore> f) {
        Iterator it = f.entrySet().iterator();
        HashMap<Integer, FormDataFile> formDataFileMap = new HashMap<Integer, FormDataFile>();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if(!(pair.getValue() instanceof FormFileStore)) continue;
            FormFileStore formFileStore = (FormFileStore) pair.getValue();
            if(formFileStore != null) {
                formDataFileMap.put((int)pair.getKey(), formFileStore.getFormData());
            }
        }
        return formDataFileMap;
    }

    /**
     * Used by showMainScreen when the server state is Valid, and by resetToHome.
     */
    private Fragment createHomeFragment() {
        return new TripListFragment();
    }

    /**
     * Ends the session: stops the server, drops all fragments and form handles, and clears
     * pref_login so restoreStoredLogin finds no userType. It then removes the sync account and
     * opens LoginActivity with force_re_login under request 100, so the result returns to
     * onActivityResult. pref_stored_login is not cleared here, so an offline login for this
     * account remains possible.
     */
    private void logout() {
        // Unset trawler server account
        TrawlerServer.getInstance().stop();

        // Destroy local user environment.
        resetFragments();
        forms.clear();

        SharedPreferences loginPrefs = getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        loginPrefs.edit().clear().commit();

        // Remove the syncing account.
        currentUser.removeAccount(this);
        // Until a login result sets it again, getUserId2 and getUserInfo return null.
        currentUser = null;

        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("force_re_login", true);
        startActivityForResult(loginIntent, 100);
    }

    /**
     * Returns the base activity's sessionManager as a DbAdapter. onCreate keeps it in dbAdapter.
     */
    public static DbAdapter getAuthState() {
        return sessionManager;
    }

    /**
     * Trips are loaded for the current user id. With no user (login still pending) the map starts
     * empty, and the login result calls this again once currentUser is set.
     */
    private void loadEnvironment() {
        // Load environment for user
        if(getUserId2() != null) {
            FormStorage store = new FormStorage(getUserId2());
            trips = store.loadTrips();
        } else {
            trips = new HashMap<>();
        }
    }

    /**
     * Does the same work as logout, but starts LoginActivity without the force_re_login extra.
     * Both the logout menu item and result code 500 use this path.
     */
    private void restartLogin() {
        // Unset trawler server account
        TrawlerServer.getInstance().stop();

        // Destroy local user environment.
        resetFragments();
        forms.clear();

        SharedPreferences loginPrefs = getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        loginPrefs.edit().clear().commit();

        // Remove the syncing account.
        currentUser.removeAccount(this);
        currentUser = null;

        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, 100);
    }

    /**
     * Initialize local user data.
     */
    private void initUserData(String userId) {
        // Called from restoreStoredLogin each time a stored login is accepted.
        FormStorage formStorage = new FormStorage(userId);
        formStorage.migrateExistingForms();
    }

    /**
     * Inflates the layout, connects the server with the user's token, and on a fresh start picks
     * the top fragment by server state: Valid shows the trip list, Loading shows the loading
     * screen, and Invalid shows the loading screen in its error state. The fragment is added under
     * key_topLevelTag. isLoadingScreenShown, refreshTopFragment and resetToHome all look it up by
     * that tag.
     */
    private void showMainScreen(Bundle savedInstanceState, final Bundle extras) {
            setContentView(R.layout.activity_main);

            // Connect the server with the user's token.
            TrawlerServer.getInstance().connect(currentUser.getAuthToken());

            if (savedInstanceState == null) {
                // On create init
                Fragment topFragment = null;
                switch (TrawlerServer.getInstance().getState()) {
                    case Valid:
                        topFragment = createHomeFragment();
                        break;
                    case Loading:
                        topFragment = new LoadingFragment();
                        break;
                    case Invalid:
                        topFragment = new LoadingFragment();
                        ((LoadingFragment) topFragment).setLoadError();
                        break;
                }
                // extras is null when this is called from onActivityResult, so the fragment then
                // gets no arguments and no update notice is checked.
                topFragment.setArguments(extras);
                final Fragment fragment = topFragment;

                // Posting defers the transaction until the current lifecycle or result callback
                // has returned. commitAllowingStateLoss lets it go through even if the state has
                // already been saved by then.
                Handler delayHandler = new Handler(Looper.getMainLooper());
                delayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the add when finish() has run in the meantime, for example after a
                        // cancelled login.
                        if (!MainActivity.this.isFinishing()) {
                            FragmentTransaction fragTx = getSupportFragmentManager().beginTransaction();
                            fragTx.add(R.id.container, fragment, "key_topLevelTag").commitAllowingStateLoss();
                        }
                        // Check for an application update notification
                        if (extras != null && extras.containsKey("type") && extras.getString("type").equals("application_update")) {
                            Fragment appUpdateFragment = new AppUpdateFragment();
                            // Uses the activity's own intent extras. When called from onCreate,
                            // these have the same contents as the extras that were checked.
                            appUpdateFragment.setArguments(getIntent().getExtras());
                            showFragment(appUpdateFragment);
                        }
                    }
                });
            } else {
                // On recreation the fragment manager restores the container itself, so no top
                // fragment is added here.
                Log.e("MainActivity", "Restoring from saved state, this could be buggy!");
            }
    }

    private void handleBackPress() {
        // Lets a CancelEvent follow the same backHandler and fragment-level rules as the back key.
        onBackPressed();
    }

    public void setCurrentForm(FormDataFile form) {
        this.currentForm = form;
    }

    public void clearBackStack() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // fragmentLevel is read once, when the loop starts. Level 3, for example, gives three
        // popFragment calls, and each one also drops that level's form handle.
        for (int level = fragmentLevel; level > 0; level--) {
            popFragment();
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void popFragment() {
        // The key is fragmentLevel as it stands before super.popFragment runs, so the entry
        // removed belongs to the screen being popped.
        forms.remove(fragmentLevel);
        super.popFragment();
    }

    @Subscribe
    public void displaymessage(DisplayMessageEvent event) {
        if (SnackbarHolder.snackbar == null) {
            findViewById(R.id.widget_snackbar_message_control);
            throw null;
        }
        throw null;
    }

    public void startNewHail() {
        // Callers set the action bar title after the prompt opens. The title used tells hail-in
        // and hail-out apart.
        Helpers.showTopLevelPrompt(this, false);
    }

    public void setTitleForUserType(UserInfo.UserType userType) {
        // Skipper, ASO and DSM get their own titles. Any other type keeps app_name.
        int title_string = R.string.app_name;
        switch(userType) {
            case Skipper:
                title_string = R.string.skipper_title;
                break;
            case ASO:
                title_string = R.string.aso_title;
                break;
            case DSM:
                title_string = R.string.dsm_title;
                break;
        }
        getSupportActionBar().setTitle(title_string);
    }

    public void showOffloadRecord(final OffloadRecordCatch catchRecord) {

        OffloadRecordCatchFragment catchFragment =
                (OffloadRecordCatchFragment) getSupportFragmentManager().findFragmentByTag("OFFLOAD_RECORD_CATCH_DETAILS_FRAGMENT");
        // The record is handed on only while the catch details fragment with that tag exists.
        // Otherwise it is dropped.
        if (catchFragment != null) {
            catchFragment.queueCatchUpdate(catchRecord);
        }
    }

    /**
     * When a network is found, this first asks the sync account for a manual sync. If
     * currentActivity or currentUser is null, the resulting NullPointerException is swallowed so
     * the reload still runs. It then restarts the server sync and replaces the top level with a
     * loading screen, which onSyncSuccess later swaps for the trip list and onSyncFailure switches
     * to its error state.
     */
    public void forceUpdate() {
        try {
            if (Helpers.isNetworkAvailable(TrawlerActivity.currentActivity, false)) {
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                // SYNC_EXTRAS_MANUAL marks the request as user-initiated for the Android sync
                // framework.
                TrawlerActivity.currentUser.requestSync(extras);
            }
        }
        catch (NullPointerException ex) {

        }

        if (Helpers.isNetworkAvailable(this, true)) {
            // Reset the server timer
            TrawlerServer.getInstance().restartSync();

            // Refresh the homescreen.
            LoadingFragment loadingFragment = new LoadingFragment();
            // If the server is already Invalid, the new loading screen shows its error state
            // straight away.
            if(TrawlerServer.getInstance().getState() == TrawlerServer.ServerState.Invalid) {
                loadingFragment.setLoadError();
            }
            // Need to clear out forms and reset to the loading screen.
            resetFragments();
            // The form handles belong to the fragments just reset, so the map is cleared with
            // them.
            forms.clear();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, loadingFragment, "key_topLevelTag");
            ft.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 100 is checked first. After that, result codes 500 and 600 are handled whatever
        // the request code, and only then are requests 200/300, 1 and 700 checked. For example,
        // request 200 with result 600 runs forceUpdate and leaves childActivityReturned unchanged.
        Log.i("MainActivity", "onActivityResult loginActivity: " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {
                // Account type given to the Android account created for an offline login.
                final String baseDomain = "com.lanleria.trawler";
                // Offline path: LoginActivity returns the typed name and password, and they are
                // checked against the record that restoreStoredLogin cached in pref_stored_login.
                // No server is contacted.
                if(data != null && data.getBooleanExtra("isOfflineLogin", false)) {
                    Log.d("MainActivity", "Verifying offline login...");
                    String accountName = data.getStringExtra("accountName");
                    String accountPass = data.getStringExtra("accountPass");
                    SessionTracker sessionTracker = SessionTracker.getInstance();
                    // DeviceInfo is an inner class of SessionTracker, so it is created through the
                    // tracker instance. Its label is the account name, and it is logged with a
                    // success or failure flag below.
                    SessionTracker.DeviceInfo deviceInfo = sessionTracker.new DeviceInfo();

                    deviceInfo.setLabel(accountName);
                    SharedPreferences storedLoginPrefs = getSharedPreferences("pref_stored_login", MODE_PRIVATE);

                    if(storedLoginPrefs.contains(accountName)) {
                        Gson gson = new Gson();
                        String jsonLoginInfo = storedLoginPrefs.getString(accountName, null);
                        LoginInfo loginInfo = gson.fromJson(jsonLoginInfo, LoginInfo.class);
                        // The stored salt is applied to the typed credentials. Access is granted
                        // only if the result equals the stored hash.
                        String credentialsHash = PasswordHasher.hashCredentials(
                                accountName,
                                accountPass,
                                loginInfo.getSalt()
                        );
                        if(credentialsHash.equals(loginInfo.getHash())) {
                            Log.d("MainActivity", "Grant offline login");

                            // Marks that the server side has not been initialised, in the same way
                            // restoreStoredLogin does when offline.
                            isPendingInit = true;
                            // Rewrites pref_login with the same keys restoreStoredLogin reads, so
                            // the next start restores this session without LoginActivity.
                            SharedPreferences loginPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
                            SharedPreferences.Editor editor = loginPreferences.edit();
                            editor.putString("token", loginInfo.getLoginToken());
                            editor.putString("userType", loginInfo.getUserType());
                            editor.putString("accountName", loginInfo.getAccountName());
                            editor.putString("accountPass", loginInfo.getAccountPass());
                            editor.commit();

                            Account account = new Account(loginInfo.getAccountName(), baseDomain);
                            Bundle userData = new Bundle();
                            userData.putString("userId", loginInfo.getUserId());
                            userData.putString("userType", loginInfo.getUserType());
                            AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
                            // addAccountExplicitly returns false when the account could not be
                            // added. The flow goes on either way, and the token and automatic sync
                            // are still set.
                            if (am.addAccountExplicitly(account, null, userData)) {
                                Log.d("MainActivity", "Account created...");
                            } else {
                                Log.e("MainActivity", "Account not created...");
                            }
                            am.setAuthToken(account, "", loginInfo.getLoginToken());
                            ContentResolver.setSyncAutomatically(account, "com.lanleria.trawler.provider", true);

                            // currentUser is rebuilt from the preferences just written.
                            // loadEnvironment then uses its id, and showMainScreen treats the call
                            // as a fresh start.
                            currentUser = new UserInfo(this, loginInfo.getAccountName(), loginInfo.getLoginToken(), loginPreferences);
                            loadEnvironment();
                            showMainScreen(null, null);
                            // Log successful login
                            sessionTracker.logDeviceWithFlags(false, true, deviceInfo);

                        } else {
                            // A wrong password reopens LoginActivity under request 100 with
                            // isOfflineLoginSuccess false. The loop goes on until a login succeeds
                            // or is cancelled.
                            Log.d("MainActivity", "Incorrect offline login credentials");

                            Intent i = new Intent(this, LoginActivity.class);
                            i.putExtra("isOfflineLoginSuccess", false);
                            startActivityForResult(i, 100);
                            sessionTracker.logDeviceWithFlags(false, false, deviceInfo);

                        }
                    } else {
                        // An account with no cached record cannot log in offline and gets the same
                        // retry as a wrong password.
                        Log.d("MainActivity", "Incorrect offline login credentials");
                        Intent i = new Intent(this, LoginActivity.class);
                        i.putExtra("isOfflineLoginSuccess", false);
                        startActivityForResult(i, 100);
                        sessionTracker.logDeviceWithFlags(false, false, deviceInfo);
                    }
                } else if(restoreStoredLogin()) {
                    // Overrides the value restoreStoredLogin set. Even when no network was found
                    // there, the flag ends up false on this path.
                    isPendingInit = false;
                    loadEnvironment();
                    showMainScreen(null, null);
                } else {
                    // Handling for login error cases
                    Log.e("MainActivity", "LoginActivity failed to set credentials.");
                    // Startup settings not set, exit.
                    finish();
                }
            } else {
                // The activity cannot run without a user, so a cancelled login closes it.
                Log.e("MainActivity","Login cancelled.");
                finish();
            }
        } else if (resultCode == 500) {
            // The restart is posted so it runs after onActivityResult has returned, not inside it.
            Handler delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    restartLogin();
                }
            });
        } else if (resultCode == 600) {
            Handler delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    forceUpdate();
                }
            });
        } else if (requestCode == 200 || requestCode == 300) {
            childActivityReturned = true;
        } else if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i("MainActivity", "User agreed to make required location settings changes.");

                    FusedLocationProviderService locationService = LocationServiceHolder.getService();
                    if (AppConfigProvider.getInstance().isLocationApiEnabled()) {
                        if (locationService != null && locationService.getGoogleApiClient() != null) {
                            locationService.requestLocationUpdates();
                            LocationServiceHolder.sendToFormFragment(
                                    getSupportFragmentManager(),
                                    ResourceHelper.getString(R.string.nautical_field_location_acquisition_service_looking_for_location_message)
                            );

                        }

                    }

                    break;
                case Activity.RESULT_CANCELED:
                    Log.i("MainActivity", "User chose not to make required location settings changes.");
                    break;
            }

        } else if (requestCode == 700) { // request code to pick Uri from storage

            // Result of the tree picker started by onResume. The persistable read and write grant
            // lets the tree be used after a restart, and the Uri is then stored. On cancel or an
            // exception nothing is stored, so the next onResume opens the picker again.
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    final ContentResolver resolver = getContentResolver();
                    final Uri uri = data.getData();
                    Log.i("MainActivity", "intent onActivityResult: data: " + uri);
                    try {
                        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        AppPreferences.setTreeUri(uri);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else
                {
                    Log.i("MainActivity", "onActivityResult: no data from TREE_URI_CODE response");
                }

            }

        }
    }

    @Override
    public void onBackPressed() {
        // backHandler takes priority over everything else. At level 1 the user-type title is
        // restored before leaving. If the trip list is empty there, the activity finishes instead
        // of popping, so backing out of the hail prompt over an empty list closes the app.
        // Otherwise the level's form handle is removed before the base class pops.
        if (backHandler != null) {
            backHandler.onUpdate();
        }
        else if (fragmentLevel > 0) {
            if(fragmentLevel == 1) {
                setTitleForUserType(currentUser.getUserTypeAsEnum());
            }
            if(TripListFragment.getTripListCount()==0 && fragmentLevel == 1)
            {
                finish();
            }
            else {
                forms.remove(fragmentLevel);
                super.onBackPressed();
            }
        }
        else {
            finish();
        }
    }

    @Subscribe
    public void onCancelClicked(CancelEvent event) {
        // A cancel button posts this event, and it is treated exactly like a back press.
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "onCreate: MainActivity");

        super.onCreate(savedInstanceState);

        // The config is built and given to AppConfigProvider before anything reads it. onStart,
        // onResume, onPause and the event handlers all query isLocationApiEnabled through the
        // provider.
        AppConfig config = new AppConfig();
        config.setSyncAuthority("com.lanleria.trawler.core.provider");
        config.setSyncAccountType("com.lanleria.trawler.core");
        config.setReceiveUpdateNotifications(false);
        config.setActive(true);

        config.setGcmSenderId("YOUR_GCM_SENDER_ID");
        config.setMainActivityName("com.lanleria.trawler.activities.MainActivity");

        config.setAppVersionCode(14);
        config.setAppVersionName("2.0.0.202503061101");
        config.setRefreshRequired(true);
        config.setSyncEnabled(false);
        // The location and GPS values are read from the stored preferences when the activity is
        // created.
        config.setLocationApiEnabled(AppPreferences.getPreferences().getBoolean("enable_location_api", false));
        config.setGpsItemId(AppPreferences.getPreferences().getString("gps_item_id", ""));
        config.setGpsItemName(AppPreferences.getPreferences().getString("gps_item_name", getString(R.string.on_board_gps)));
        // The stored integer code, 0 when unset, is turned into a ConnectionType.
        config.setGpsItemType(ConnectionType.fromCode(AppPreferences.getPreferences().getInt("gps_item_type", 0)));

        AppConfigProvider.init(this, config);

        // FORM_SAVER is written by onSaveInstanceState through unwrapForms, and here it is wrapped
        // back into live handles.
        if(savedInstanceState != null && savedInstanceState.containsKey("FORM_SAVER")) {
            // Resume from saved instance
            HashMap<Integer, FormDataFile> f = Helpers.getSerializableCompat(
                    savedInstanceState,
                    "FORM_SAVER",
                    HashMap.class
            );
            forms = wrapForms(f);
        } else {
            forms = new HashMap<Integer, FormDataStore>();
        }

        // Marks as submitted the form files whose paths arrive in the broadcast. It is registered
        // in onResume and unregistered in onPause, so it only listens while the activity is in the
        // foreground.
        formStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<String> paths= intent.getStringArrayListExtra(getResources().getString(R.string.form_paths));
                markFormsSubmitted(paths);
            }
        };


        // Start the trawlerServer
        if(getResources().getBoolean(R.bool.dev)) {
            // Set dev flag
            isDev = true;
            devMode = true;
            TrawlerServer.getInstance().init(this, "https://staging.server.example/api/mobile/");
        } else {
            isDev = false;
            devMode = false;
            TrawlerServer.getInstance().init(this, "https://server.example/api/mobile/");
        }

        final Intent intent = getIntent();

        // With a usable stored login the main screen is shown at once. Otherwise LoginActivity is
        // started with the launch intent's extras. The code below runs in both cases, so with no
        // user yet the trips start empty.
        if(restoreStoredLogin()) {
            // We are good to go, no need for the login activity
            showMainScreen(savedInstanceState, intent.getExtras());
        } else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtras(intent);
            startActivityForResult(loginIntent, 100);
        }

        dbAdapter = getAuthState();

        // Load this local user's environment.
        loadEnvironment();

        // The device session is logged only when a user and its Android account are both known.
        if (currentUser != null) {
            if (currentUser.getAccount() != null) {
                String UserName = (currentUser.getAccount().name != null) ? currentUser.getAccount().name : "";
                SessionTracker sessionTracker = SessionTracker.getInstance();
                SessionTracker.DeviceInfo deviceInfo = sessionTracker.new DeviceInfo(UserName);

                sessionTracker.logDevice(deviceInfo);
            }
        }

        if(getUserInfo() != null) {
            setTitleForUserType(getUserInfo().getUserTypeAsEnum());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity", "onDestroy");

        // revert version check dismissal
        SharedPreferences authorityVersionPrefs = getSharedPreferences("pref_user_environment_authority_server", MODE_PRIVATE);
        authorityVersionPrefs.edit().putBoolean("key_version_check_dismissed", false).apply();

        // Trips are saved here as well as in onStop.
        FormStorage formStorage = new FormStorage(getUserId2());
        formStorage.saveTrips(trips);
    }

    @Subscribe
    public void onDisplayMessageLocationChanged(TotePlaceholder event) {
        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {
            // Displaying message snackbar
            if (SnackbarHolder.snackbar == null)
                SnackbarHolder.snackbar = Snackbar.make(
                        findViewById(R.id.widget_snackbar_message_control),
                        "",
                        Snackbar.LENGTH_INDEFINITE);

            FusedLocationProviderService locationService = LocationServiceHolder.getService();
            if (locationService != null && locationService.isListening()) {
                throw null;
            }
        }
    }

    @Subscribe
    public void onErrorOccurred(ErrorEvent event) {
        // Errors stay on screen until dismissed, because the duration is indefinite.
        SnackbarHelper.showSnackbar(event.getMessage(), findViewById(R.id.widget_snackbar_message_control), Snackbar.LENGTH_INDEFINITE);
    }

    @Subscribe
    public void onGpsStatusChanged(RefreshEvent event) {
        getSupportFragmentManager();
        throw null;
    }

    @Subscribe
    public void onLocationChanged(LocationEvent event) {
        // The options menu is rebuilt on every location change.
        invalidateOptionsMenu();
        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {
            // FormFragment's static listener gets the location only when the location API is
            // enabled.
            if (FormFragment.locationListener != null) {
                FormFragment.locationListener.onLocationChange(event.getLocation());
            }
        }

        // The found-location message, formatted with the location's accuracy, is sent to the form
        // fragment whether or not the location API setting is enabled.
        LocationServiceHolder.sendToFormFragment(
                getSupportFragmentManager(),
                String.format(
                        ResourceHelper.getString(R.string.nautical_field_location_acquisition_service_location_found_message),
                        event.getLocation().getAccuracy()));



    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 108: support action bar feature id
        if(featureId == 108 && menu != null) {
            invalidateOptionsMenu();
        }

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Move backward, and remove the form for this level from the forms map.
     * @return bool
     */
    @Override
    public boolean onNavigateUp() {
        forms.remove(fragmentLevel);
        return super.onNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_hail_in:
                startNewHail();
                getSupportActionBar().setTitle(getResources().getString(R.string.top_level_title_create));
                return true;
            case R.id.action_add_hail_out:
                startNewHail();
                getSupportActionBar().setTitle(getResources().getString(R.string.skipper_title));
                return true;
            case R.id.action_force_update:
                forceUpdate();
                return true;
            case R.id.action_logout:
                restartLogin();
                return true;
            case R.id.action_settings:
                showFragment(new SettingsFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tracking started in onResume is stopped here, and the receiver registered there is
        // unregistered, keeping the two calls paired.
        ServiceHelper.stopTracking(this);

        unregisterReceiver(formStatusReceiver);

        // track location api
        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {
            FusedLocationProviderService locationService = LocationServiceHolder.getService();
            // Updates are stopped only while the client is connected. onStop disconnects it
            // afterwards.
            if (locationService != null && locationService.getGoogleApiClient() != null && locationService.getGoogleApiClient().isConnected())
                locationService.stopLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tree Uri is checked on every resume, so the picker keeps opening until a tree is
        // granted. Its result comes back as request 700.
        if(AppPreferences.getTreeUri()==null){


            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            final Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary");
            Log.i("intent", "intent uri: " + uri +" 700");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

            startActivityForResult(intent, 700);

        }

        ServiceHelper.startTracking(this);

        // FormSyncAdapter sends this as a package-scoped global broadcast, so the receiver is
        // registered globally; from API 33 it is kept from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(formStatusReceiver, new IntentFilter("updateFormStatusIntent"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(formStatusReceiver,
                new IntentFilter("updateFormStatusIntent"));
        }

        // track
        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {
            FusedLocationProviderService locationService = LocationServiceHolder.getService();
            // Location updates resume only when onStart's connect has already completed.
            if (locationService != null && locationService.getGoogleApiClient() != null && locationService.getGoogleApiClient().isConnected())
                locationService.requestLocationUpdates();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Besides the session fields, only FormFileStore handles are saved. wrapForms restores
        // them in onCreate.
        if(currentUser != null) {
            outState.putString("token", currentUser.getAuthToken());
            outState.putString("accountName", currentUser.getAccount().name);
        }
        outState.putSerializable("FORM_SAVER", unwrapForms(forms));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location permission is requested on every start.
        requestLocationPermission();

        if (AppConfigProvider.getInstance().isLocationApiEnabled()
                && LocationServiceHolder.getService() != null
                && LocationServiceHolder.getService().getGoogleApiClient() != null
                && LocationServiceHolder.getService().getGoogleApiClient() != null) {

            // The client connected here is disconnected again in onStop.
            LocationServiceHolder.getService().getGoogleApiClient().connect();

        }
    }

    /**
     * Stop the location service when the client stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving on every stop keeps the trips on disk whenever the app goes to the background.
        FormStorage formStorage = new FormStorage(getUserId2());
        formStorage.saveTrips(trips);

        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {

            if (LocationServiceHolder.getService() != null && LocationServiceHolder.getService().getGoogleApiClient() != null && LocationServiceHolder.getService().getGoogleApiClient().isConnected()) {
                LocationServiceHolder.getService().getGoogleApiClient().disconnect();
            }

        }
    }

    public void refreshTopFragment() {
        // The cast relies on the top-level tag holding a LoadingFragment. onSyncFailure checks
        // that with isLoadingScreenShown first.
        LoadingFragment topFragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("key_topLevelTag");
        if(topFragment == null) topFragment = new LoadingFragment();
        topFragment.setLoadError();
    }

    public void resetToHome() {
        Activity activity = TrawlerActivity.currentActivity;
        // Nothing is scheduled when the current activity is missing or finishing. The replace is
        // posted and committed with commitAllowingStateLoss, like the first add in showMainScreen.
        if(activity != null && !activity.isFinishing()) {
            Handler delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = createHomeFragment();

                    FragmentTransaction fragTx = getSupportFragmentManager().beginTransaction();
                    fragTx.replace(R.id.container, fragment, "key_topLevelTag").commitAllowingStateLoss();
                }
            });
        }
    }

    public void logoutAndRelogin() {
        // Goes through logout, so LoginActivity receives force_re_login.
        logout();
    }

    /**
     * TrawlerServer's sync callback: the data is loaded, so the loading screen gives way to the
     * trip list. A sync started while another top-level screen shows leaves that screen alone.
     */
    public void onSyncSuccess() {
        // When the trip list already holds the top-level tag, the check fails and a second success
        // does nothing.
        if (isLoadingScreenShown()) {
            resetToHome();
        }
    }

    /**
     * The server refused the stored token (HTTP 401): the user is logged out and asked to log in
     * again. The loading screen's commit may still be pending, and logout removes that screen.
     */
    public void onSyncUnauthorized() {
        getSupportFragmentManager().executePendingTransactions();
        logoutAndRelogin();
    }

    /**
     * The sync failed: the loading screen switches to its error state with the retry button.
     */
    public void onSyncFailure() {
        if (isLoadingScreenShown()) {
            refreshTopFragment();
        }
    }

    /**
     * Whether the top-level screen is the loading screen. showMainScreen adds it with a commit that
     * may still be pending when the sync answers, so pending transactions are run first.
     */
    private boolean isLoadingScreenShown() {
        // After destroy the fragment manager is not touched and the screen counts as not shown.
        if (isDestroyed()) return false;
        getSupportFragmentManager().executePendingTransactions();
        return getSupportFragmentManager().findFragmentByTag("key_topLevelTag") instanceof LoadingFragment;
    }

    /**
     * The sync button of the empty trip list: uploads pending forms, downloads all data again and
     * shows the loading screen, as the force update menu item does.
     */
    public void startSync() {
        forceUpdate();
    }

    /**
     * The hail-in button of the empty DSM trip list: opens the top-level prompt, as the
     * action_add_hail_in menu item does.
     */
    public void showHailIn() {
        startNewHail();
        getSupportActionBar().setTitle(getResources().getString(R.string.top_level_title_create));
    }

    /**
     * The first trip was just added from the empty-list placeholder, which sits under the hail
     * prompt: it is dropped, so that finishHail returns to the trip list.
     */
    public void onTripListEmpty() {
        popFragment();
    }

    /**
     * The hail prompt added or replaced a trip: the prompt is closed, and the user-type title comes
     * back when that leaves the top level.
     */
    public void finishHail() {
        if (fragmentLevel == 1) {
            setTitleForUserType(currentUser.getUserTypeAsEnum());
        }
        popFragment();
    }

    /**
     * The summary screens switch between each other through the action bar list: the current
     * summary is popped first, so the next one takes its place instead of stacking on it.
     */
    public void prepareFragmentSwitch() {
        popFragment();
    }

    /**
     * Rebuilds the action bar's options menu after the tow summary has gone.
     */
    public void refreshToolbar() {
        invalidateOptionsMenu();
    }

    /**
     * Null while logged out. loadEnvironment then starts with empty trips.
     */
    public String getUserId2()
    {
        if(currentUser!=null)
            return currentUser.getUserId();

        return  null;
    }
    public UserInfo getUserInfo() {

        return currentUser;
    }

    public FormDataFile getCurrentForm() {
        return this.currentForm;
    }

    public FormDataStore getCurrentFormHandle() {
        // Null when the current level holds no handle, for example a plain showFragment screen, or
        // a non-file store dropped during recreation.
        return forms.get(fragmentLevel);
    }

    /**
     * The file store of the form opened at the current level, which FormFragment fills with the
     * values queued while a new form loads; null when that level holds another FormDataStore, such
     * as a table row's.
     */
    public FormFileStore getFormSaver() {
        FormDataStore handle = getCurrentFormHandle();
        return handle instanceof FormFileStore ? (FormFileStore) handle : null;
    }

    public void showFragment(Fragment fragment) {
        // Pushes without a tag and adds no form handle, so this level has none.
        pushFragment(R.id.container, fragment, null);
    }

    public void showFormFragment(Fragment fragment, FormDataStore handle)
    {
        // The push runs first, and the handle is then stored under fragmentLevel as read after it.
        // That is the key popFragment removes when this screen goes.
        showFragmentWithTag(fragment, null);
        forms.put(fragmentLevel, handle);
    }

    public void showFragmentWithTag(Fragment fragment, String tag) {
        pushFragment(R.id.container, fragment, tag);
    }

    private void markFormsSubmitted(ArrayList<String> paths) {
        // A broadcast without the path list is ignored. Each path is parsed with
        // FormStorage.fromJson, and paths that yield null are skipped. For paths a and b where b
        // fails to parse, only a gets the submitted status.
        if(paths==null)return;
        for(String path:paths) {
            FormDataFile formDataFile = FormStorage.fromJson(path);
            if (formDataFile != null) {
                FormFileStore store =new FormFileStore(formDataFile, this);
                store.save(getResources().getString(R.string.form_status),getResources().getString(R.string.form_status_submitted));

            }
        }
    }

}

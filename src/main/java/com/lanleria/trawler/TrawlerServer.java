/*
 * Holds one process-wide sync coordinator that builds six JSON sync tasks for the signed-in user,
 * runs them through a SyncManager, and tracks the result as one of three states. init must run
 * first, because it stores the activity and creates the SyncManager that connect, startSync and
 * stop use, and every preference getter and setter reads through that stored activity. connect
 * builds the tasks only from the Invalid state, then either marks the server Valid when each task
 * is already done or loads from its file, or starts a sync whose callback sets Valid or Invalid
 * and notifies the activity.
 */
package com.lanleria.trawler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.data.FormSubmissionSync;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.data.SpeciesConversionSync;
import com.lanleria.trawler.data.TripDataManager;
import com.lanleria.trawler.data.VesselDataManager;
import com.lanleria.trawler.sync.JsonSyncTask;
import com.lanleria.trawler.sync.SyncCallback;
import com.lanleria.trawler.sync.SyncManager;

public class TrawlerServer {


    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TrawlerServer instance = null;
    /**
     * The six public task fields are replaced with fresh objects on each connect from the Invalid
     * state and stay null before that, so restartSync and stop must not be called until a connect
     * has built them.
     */
    public TripDataManager userSync;
    public FormDefinitionSync deviceSync;
    public ListData vesselSync;
    public VesselDataManager locationSync;
    public FormSubmissionSync catchSync;
    public SpeciesConversionSync speciesSync;
    private SyncManager syncManager;
    /**
     * Null until init sets Invalid; connect switches on it, so a connect before init throws a
     * NullPointerException.
     */
    private ServerState state;
    private MainActivity activity;
    /**
     * Order in which the tasks are handed to the SyncManager and checked by allTasksSucceeded:
     * list data, form definitions, trip data, vessel data, form submissions, species conversions.
     */
    private JsonSyncTask[] syncTasks;
    private String accountName;

    private String defaultServerUrl;
    private String defaultServerName;
    private String defaultAuthorityServerUrl;

    /**
     * Set through setForceUpdate and consumed by connect, which clears it before restarting the
     * sync.
     */
    private boolean forceUpdate = false;

    public static TrawlerServer getInstance(){
        if(instance == null) {
            instance = new TrawlerServer();
        }
        return instance;
    }

    /**
     * In a dev build, a stored authority URL, or else the default passed to init through the
     * getter's fallback, is kept, and the staging address is written only when that value is null
     * or empty; otherwise the authority preference file is wiped and only the production address
     * is written.
     */
    private void initServerUrls() {
        if(MainActivity.isDev) {
            defaultAuthorityServerUrl = getAuthorityServerUrl();
            if(defaultAuthorityServerUrl == null || defaultAuthorityServerUrl.isEmpty())
                setAuthorityServerUrl("https://staging.fishlog.example/api/mobile/");
            else
                setAuthorityServerUrl(defaultAuthorityServerUrl);
        }
        else {
            activity.getSharedPreferences("pref_user_environment_authority_server", Context.MODE_PRIVATE).edit().clear().commit();
            setAuthorityServerUrl("https://fishlog.example/api/mobile/");
        }
    }

    /**
     * Tasks already marked succeeded are skipped; each other task tries to load its data from a
     * saved file. The loop never breaks, so every unfinished task still loads after a failure;
     * e.g. three loads returning true, false, true give false.
     */
    private boolean allTasksSucceeded() {
        boolean allSucceeded = true;
        for(JsonSyncTask task: syncTasks) {
            if(!task.isSucceeded()) {
                boolean succeeded = task.loadFromFile(activity);
                if(!allSucceeded || !succeeded)
                    allSucceeded = false;
            }
        }
        return allSucceeded;
    }

    /**
     * Only swaps the activity reference on the singleton; it does not create the SyncManager, so
     * init must already have run for syncing to work.
     */
    public static TrawlerServer attach(MainActivity activity){
        TrawlerServer.getInstance().activity = activity;
        return TrawlerServer.getInstance();
    }

    /**
     * Forcing Invalid makes connect rebuild all six tasks even when an earlier connect left the
     * server Valid or Loading.
     */
    public void reconnect(String accountName){
        state = ServerState.Invalid;
        connect(accountName);
    }

    /**
     * Clears every task's succeeded flag so the next run syncs all six; unlike connect, it skips
     * the attempt to load from files first.
     */
    public void restartSync(){
        userSync.setSucceeded(false);
        deviceSync.setSucceeded(false);
        vesselSync.setSucceeded(false);
        locationSync.setSucceeded(false);
        catchSync.setSucceeded(false);
        speciesSync.setSucceeded(false);
        startSync();
    }

    /**
     * Initialize the server. Must be called before the server is put into use.
     *
     * @param defaultAuthorityServerUrl specifies default authority server url.
     */
    public void init(MainActivity activity, String defaultAuthorityServerUrl){
        this.activity = activity;
        this.syncManager = new SyncManager(activity);
        this.defaultAuthorityServerUrl = defaultAuthorityServerUrl;
        initServerUrls();
        this.state = ServerState.Invalid;
    }

    public MainActivity getActivity() {
        return this.activity;
    }

    /**
     * The account is stored before the state check, so even a call refused in Valid or Loading
     * changes the account the next startSync sends.
     */
    public void connect(String accountName) {
        this.accountName = accountName;
        switch(state){
            case Valid:
                Log.e("TrawlerServer", "Cannot init in a Valid state.");
                return;
            case Loading:
                Log.e("TrawlerServer", "Cannot init in a Loading state.");
                return;
            case Invalid:
                // The user id goes to the trip data and submission tasks, while the user type goes
                // to the form definition and vessel data tasks.
                UserInfo u = activity.getUserInfo();
                this.userSync = new TripDataManager();
                userSync.initForUser(u.getUserId());
                this.deviceSync = new FormDefinitionSync();
                deviceSync.setUserId(u.getUserType());
                this.vesselSync = new ListData();
                this.locationSync = new VesselDataManager();
                locationSync.initForUser(u.getUserType());
                // The submission task is built around the form definition task created just above,
                // so that one must exist first.
                this.catchSync = new FormSubmissionSync(deviceSync);
                catchSync.setUserId(u.getUserId());
                this.speciesSync = new SpeciesConversionSync();
                this.syncTasks = new JsonSyncTask[] {vesselSync, deviceSync, userSync, locationSync, catchSync, speciesSync};
                break;
        }

        //Restart sync if force download requested and network connection is present
        if(forceUpdate && com.lanleria.trawler.forms2.Helpers.isNetworkAvailable(activity, true)) {
            setForceUpdate(false);
            restartSync();
            return;
        }

        // Missing data is filled from files here; if every load works, the server becomes Valid
        // with no network sync and no callback to the activity.
        if(allTasksSucceeded()) {
            this.state = ServerState.Valid;
        }
        else {
            startSync();
        }
    }

    /**
     * Cancels pending work only while a sync runs, then marks five tasks not succeeded, drops to
     * Invalid and clears the shared form helper tag.
     */
    public void stop(){
        if(state == ServerState.Loading) {
            syncManager.cancelAll();
        }
        userSync.setSucceeded(false);
        deviceSync.setSucceeded(false);
        locationSync.setSucceeded(false);
        catchSync.setSucceeded(false);
        speciesSync.setSucceeded(false);
        state = ServerState.Invalid;
        com.lanleria.trawler.forms2.Helpers.lastTag = null;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Server name and URL live in the private "pref_server" file, read through the stored
     * activity.
     */
    public String getServerName(){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref_server", Context.MODE_PRIVATE);
        return sharedPref.getString("key_serverName", defaultServerName);
    }

    public void setServerName(String name){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref_server",Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk when the call returns.
        sharedPref.edit().putString("key_serverName", name).commit();
    }

    public String getServerUrl(){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref_server",Context.MODE_PRIVATE);
        return sharedPref.getString("key_serverUrl", defaultServerUrl);
    }

    /**
     * Reads the same key through any supplied context, so it works without an attached activity.
     */
    public String getServerUrlFor(Context c){
        SharedPreferences sharedPref = c.getSharedPreferences("pref_server",Context.MODE_PRIVATE);
        return sharedPref.getString("key_serverUrl", defaultServerUrl);
    }

    public void setServerUrl(String url){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref_server",Context.MODE_PRIVATE);
        sharedPref.edit().putString("key_serverUrl", url).commit();
    }

    public ServerState getState(){ return this.state; }

    /**
     * Invalid means tasks need building or syncing, Loading means a sync is running, Valid means
     * all data is available.
     */
    public enum ServerState{
        Invalid, Loading, Valid
    }

    /**
     * Gets the SyncManager's single overall result: success sets Valid and tells the activity;
     * failure sets Invalid and reports an unauthorized failure through a separate activity
     * callback from other failures.
     */
    private final SyncCallback syncListener = new SyncCallback() {
        @Override public void onSyncResult(boolean success, boolean isUnauthorized) {
            if(success) {
                state = ServerState.Valid;
                activity.onSyncSuccess();
            }
            else {
                state = ServerState.Invalid;
                if(isUnauthorized)
                    activity.onSyncUnauthorized();
                else
                    activity.onSyncFailure();
            }
        }
    };

    /**
     * Loading is set before the call so a connect arriving mid-sync is refused; the server URL and
     * account are read at this moment.
     */
    private void startSync() {
        state = ServerState.Loading;
        syncManager.syncTasks(syncTasks, getServerUrl(), accountName, syncListener);
    }

    public void setAuthorityServerUrl(String url){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref_user_environment_authority_server",Context.MODE_PRIVATE);
        sharedPref.edit().putString("key_userEnvironmentAuthorityServerUrl", url).commit();
    }

    /**
     * Falls back to the default passed to init when nothing is stored.
     */
    public String getAuthorityServerUrl(){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref_user_environment_authority_server",Context.MODE_PRIVATE);
        return sharedPref.getString("key_userEnvironmentAuthorityServerUrl", defaultAuthorityServerUrl);
    }

}

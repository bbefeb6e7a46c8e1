/*
 * Abstract base for the app's activities that tracks a GPS position, a count of pushed fragments
 * and an options menu showing network state with force-update, settings and logout actions. Its
 * broadcast receivers are each handed this activity, which implements the PositionListener,
 * ConnectionListener, SyncListener and UsbListener callbacks. The location and status receivers
 * are registered in onResume and removed in onPause, while the connectivity receiver lives from
 * onCreate to onDestroy. Incoming position messages are merged into one position and handed once
 * to a registered one-shot listener. Static fields hold process-wide state shared by every
 * subclass, and currentActivity, set in onStart to the latest started instance, is the context
 * many methods act on.
 */
package com.lanleria.trawler.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.trawler.R;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.database.DbAdapter;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.OverlapCheckTask;
import com.lanleria.trawler.forms2.NavigationUtils;
import com.lanleria.trawler.fragments.SettingsFragment;
import com.lanleria.trawler.listeners.ConnectionListener;
import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.listeners.SyncListener;
import com.lanleria.trawler.listeners.UsbListener;
import com.lanleria.trawler.model.Trip;
import com.lanleria.trawler.preferences.fields.NauticalPositionField;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.bluetooth.BluetoothLocationBroadcastReceiver;
import com.lanleria.trawler.services.location.bluetooth.BluetoothLocationService;
import com.lanleria.trawler.services.location.bluetooth.BluetoothStatusBroadcastReceiver;
import com.lanleria.trawler.services.location.usb.UsbLocationBroadcastReceiver;
import com.lanleria.trawler.services.location.usb.UsbGpsConnection;
import com.lanleria.trawler.services.location.usb.UsbLocationService;
import com.lanleria.trawler.services.location.usb.UsbPermissionBroadcastReceiver;
import com.lanleria.trawler.services.location.usb.UsbStatusBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class TrawlerActivity extends AppCompatActivity implements PositionListener, ConnectionListener, SyncListener, UsbListener {
    /**
     * The static state below is shared by every subclass instance and lasts as long as the
     * process, so a write from one screen is seen by all the others.
     */
    public static boolean isLoadingForm = false;
    public static DbAdapter sessionManager;
    public static HashMap<String, EditText> fieldViews = new HashMap<>();
    public static ArrayList<String> fieldNames = new ArrayList<>();
    public static HashMap<String, Integer> fieldIds = new HashMap<>();
    public static HashMap<String, Object> fieldValues = new HashMap<>();
    public static HashMap<String, NauticalPositionField> positionFields = new HashMap<>();
    public static HashMap<String, Trip> trips = new HashMap<>();
    /**
     * Set in onStart to the most recently started activity and possibly replaced by pushFragment;
     * many methods here use it instead of this for resources, dialogs and finishing.
     */
    public static TrawlerActivity currentActivity;
    public static UserInfo currentUser;
    public static HashMap<String, OverlapCheckTask.OverlapResult> towOverlapChecks = new HashMap<>();
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, so updateNetworkIndicator changes
     * nothing before then.
     */
    protected MenuItem networkIndicator;
    protected MenuItem forceUpdateItem;  // update items in menu
    /**
     * Number of fragments pushed by pushFragment and not yet popped; onBackPressed uses it to
     * choose between popping and leaving, and it is saved across recreation under FRAGMENT_LEVEL.
     */
    protected int fragmentLevel;
    protected boolean isPendingInit = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the indicator follows connectivity
     * changes even while the activity is paused.
     */
    protected BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkIndicator();
        }
    };
    /**
     * Each receiver below gets this activity as its listener; they are registered in onResume and
     * unregistered in onPause.
     */
    protected BluetoothLocationBroadcastReceiver bluetoothLocationReceiver = new BluetoothLocationBroadcastReceiver(this);
    protected BluetoothStatusBroadcastReceiver bluetoothStatusReceiver = new BluetoothStatusBroadcastReceiver(this);
    protected UsbStatusBroadcastReceiver usbStatusReceiver = new UsbStatusBroadcastReceiver(this);
    protected UsbLocationBroadcastReceiver usbLocationReceiver = new UsbLocationBroadcastReceiver(this);
    protected UsbPermissionBroadcastReceiver usbPermissionReceiver = new UsbPermissionBroadcastReceiver(this);
    /**
     * One-shot callback: it gets the next position that has coordinates and is then cleared, so a
     * caller that wants another update must register again.
     */
    private PositionListener locationListener;
    /**
     * Built up across messages, since each incoming message is merged into it rather than
     * replacing it.
     */
    private NmeaParser.NmeaPosition lastPosition;
    /**
     * True once a position with coordinates has been seen since the last clear, so the menu is
     * invalidated only on the first fix.
     */
    private boolean hasFix = false;

    /**
     * Forgets the merged position and fix state, marks no restart pending and rebuilds the options
     * menu.
     */
    private void clearPosition() {
        lastPosition = null;
        LocationServiceManager.setRestartPending(false);
        invalidateOptionsMenu();
        hasFix = false;
    }

    /**
     * Delivers to the registered listener at most once, then drops the reference.
     */
    private void notifyPositionListener(NmeaParser.NmeaPosition pos) {
        if (locationListener != null) {
            locationListener.onPosition(pos);
            locationListener = null;
        }
    }

    public void setPositionListener(PositionListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Does nothing when fine location is already granted. Otherwise it shows a rationale dialog
     * when the system says one is due, or requests directly; both paths use request code 290, so
     * any result handling must check for that code.
     */
    protected void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(currentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        currentActivity.getResources().getString(R.string.permission_location_explain_message),
                        290);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(currentActivity,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        290);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button: retry repeats the request
     * with the same permission and code, while deny only shows a short toast and requests nothing.
     */
    private void showPermissionRationale(final String permission, String rationale, final int requestCode) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(currentActivity.getResources().getString(R.string.permission_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(currentActivity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(currentActivity.getResources().getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(currentActivity, currentActivity.getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .setTitle(currentActivity.getResources().getString(R.string.permission_needed_title))
                .show();
    }

    /**
     * Clears the fragment stack through NavigationUtils and resets the counter, so the next back
     * press falls through to the activity.
     */
    protected void resetFragments() {
        NavigationUtils.popFragmentsAndClear(this);
        fragmentLevel = 0;
    }

    /**
     * Sets result 600 on this activity and finishes currentActivity; the activity that started it
     * can tell this exit from finishWithLogout, which uses 500.
     */
    public void forceUpdate() {
        setResult(600);
        currentActivity.finish();
    }

    public NmeaParser.NmeaPosition getLastPosition() {
        return lastPosition;
    }

    /**
     * A USB device was attached: permission is asked for every attached device that lacks it, so
     * the GPS among them can be opened.
     */
    public void refreshUsbDevices() {
        // With no USB service there is nothing to scan, so the method returns without asking for
        // anything.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbGpsConnection.requestPermission(this, device);
        }
    }

    /**
     * Starts reading the selected USB GPS (onSyncFinished starts the USB location service).
     */
    public void connectUsbGps() {
        LocationServiceManager.getInstance().startUsbGps(this);
    }

    public void finishWithLogout() {
        setResult(500);
        currentActivity.finish();
    }

    /**
     * Removes one level and decrements the counter without a lower bound; onBackPressed calls it
     * only while the counter is positive.
     */
    protected void popFragment() {
        NavigationUtils.popBackStack(fragmentLevel, this);
        fragmentLevel--;
    }

    /**
     * Replaces the fragment in targetId and counts one more level. currentActivity is first set to
     * this when it is null or still points at MainActivity or LoginActivity; otherwise the
     * replacement runs on currentActivity. Example: from 0, two pushes give 2, two back presses
     * return to 0, and a third back press leaves the activity.
     */
    protected void pushFragment(int targetId, Fragment fragment, String navigationTitle) {
        // Sanity check for fragment transitions from null activity
        if (currentActivity == null ||
                currentActivity.getClass() == MainActivity.class ||
                currentActivity.getClass() == LoginActivity.class) {
            currentActivity = this;
        }
        NavigationUtils.replaceFragment(targetId, fragment, currentActivity, navigationTitle);
        fragmentLevel++;
    }

    /**
     * Labels the indicator Online or Offline from Helpers.isNetworkAvailable and enables force
     * update only when online; it runs on resume, on menu creation and on each connectivity
     * broadcast.
     */
    public void updateNetworkIndicator() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean hasNetwork = Helpers.isNetworkAvailable(this, false);
        if (networkIndicator != null) {
            if (hasNetwork) {
                networkIndicator.setTitle("Online");
                if (forceUpdateItem != null) {
                    forceUpdateItem.setEnabled(true);
                }
            } else {
                networkIndicator.setTitle("Offline");
                if (forceUpdateItem != null) {
                    forceUpdateItem.setEnabled(false);
                }
            }
        }
    }

    /**
     * Stops the Bluetooth location service and empties the merged position, so a later
     * onDisconnected restarts the service from a clean state.
     */
    @Override
    public void onConnected() {
        stopService(new Intent(this, BluetoothLocationService.class));
        clearPosition();
    }

    @Override
    public void onUsbNone() {
        Toast.makeText(getApplicationContext(), currentActivity.getResources().getString(R.string.permission_usb_denied_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUsbAttached(UsbDevice device) {
        connectUsbGps();
    }

    /**
     * Only messages with data are merged, and the listener is told only once the merged result has
     * coordinates. Example: if the first merge gives no coordinates, nothing else happens; once a
     * merge yields coordinates, a restart is marked pending, the menu is invalidated on that first
     * fix only, and the one-shot listener gets lastPosition.
     */
    @Override
    public void onPosition(NmeaParser.NmeaPosition pos) {
        boolean notify = false;
        if (pos.hasData()) {
            lastPosition = NmeaParser.mergeFields(lastPosition, pos);
        }
        if (lastPosition != null && lastPosition.hasCoordinates()) {
            notify = true;
        }

        if (notify) {
            LocationServiceManager.setRestartPending(true);
            if (!hasFix) {
                invalidateOptionsMenu();
                hasFix = true;
            }
            notifyPositionListener(lastPosition);
        }
    }

    /**
     * Restarts the Bluetooth location service only when location tracking is active, the location
     * API is enabled and the configured source type is Bluetooth, passing the configured id as
     * GPS_SOURCE_ID.
     */
    @Override
    public void onDisconnected() {
        if (!LocationServiceManager.getInstance().isActive()) return;

        AppConfig settings = AppConfigProvider.getInstance();
        ConnectionType type = settings.getGpsItemType();
        String id = settings.getGpsItemId();

        if (settings.isLocationApiEnabled() && type == ConnectionType.BLUETOOTH) {
            Intent bluetoothLocationService = new Intent(this, BluetoothLocationService.class);
            bluetoothLocationService.putExtra("GPS_SOURCE_ID", id);
            startService(bluetoothLocationService);
        }
    }

    /**
     * Stops the USB location service and empties the position; onSyncFinished is the matching
     * restart.
     */
    @Override
    public void onSyncStarted() {
        stopService(new Intent(this, UsbLocationService.class));
        clearPosition();
    }

    @Override
    public void onSyncFinished() {
        // Same checks as onDisconnected, but for a USB source, starting UsbLocationService with
        // the configured id.
        if (!LocationServiceManager.getInstance().isActive()) return;

        AppConfig settings = AppConfigProvider.getInstance();
        ConnectionType type = settings.getGpsItemType();
        String id = settings.getGpsItemId();

        if (settings.isLocationApiEnabled() && type == ConnectionType.USB) {
            Intent usbLocationService = new Intent(this, UsbLocationService.class);
            usbLocationService.putExtra("GPS_SOURCE_ID", id);
            startService(usbLocationService);
        }
    }

    /**
     * Back first unwinds pushed fragments and leaves the activity only when the counter is zero.
     */
    @Override
    public void onBackPressed() {
        if (fragmentLevel > 0) {
            this.popFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pushed depth after recreation; a fresh start begins at zero.
        if (savedInstanceState != null && savedInstanceState.containsKey("FRAGMENT_LEVEL")) {
            fragmentLevel = savedInstanceState.getInt("FRAGMENT_LEVEL");
        }
        else {
            fragmentLevel = 0;
        }

        // Must stay paired with the unregister in onDestroy, since unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Initialise session
        sessionManager = new DbAdapter(getApplicationContext());
        // Each creation replaces the shared static adapter, and this code opens and closes it at
        // once, leaving it closed.
        sessionManager.open();
        sessionManager.close();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_options_menu, menu);

        // Find network indicator and force update item
        networkIndicator = menu.findItem(R.id.action_network_indicator);

        forceUpdateItem = menu.findItem(R.id.action_force_update);

        // Set initial state
        updateNetworkIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation acts exactly like back, including popping pushed fragments.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Settings go into the offload summary container when that activity is current;
            // otherwise currentActivity must be a MainActivity or the cast fails. Neither path
            // goes through pushFragment, so fragmentLevel is unchanged.
            case R.id.action_settings:
                SettingsFragment settingsFragment = new SettingsFragment();
                if (currentActivity.getClass() == OffloadRecordSummaryActivity.class) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.offload_record_summary_container, settingsFragment).addToBackStack(null).commit();
                } else {
                    ((MainActivity) currentActivity).showFragment(settingsFragment);
                }
                return true;
            case R.id.action_force_update:
                forceUpdate();
                return true;
            case R.id.action_logout:
                finishWithLogout();
                return true;
            case android.R.id.home:
                // Up button
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Must mirror onResume: each receiver registered there is removed here, and unregistering
        // one that was not registered throws IllegalArgumentException.
        super.onPause();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(this.bluetoothLocationReceiver);
        localBroadcastManager.unregisterReceiver(this.usbLocationReceiver);
        unregisterReceiver(this.usbPermissionReceiver);

        unregisterReceiver(this.bluetoothStatusReceiver);
        unregisterReceiver(this.usbStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNetworkIndicator();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both location receivers listen only to in-app local broadcasts carrying these actions.
        localBroadcastManager.registerReceiver(this.bluetoothLocationReceiver, new IntentFilter("bluetoothGpsIntent"));
        localBroadcastManager.registerReceiver(this.usbLocationReceiver, new IntentFilter("usbGpsIntent"));
        // The permission answer comes as a global broadcast from the PendingIntent UsbGpsConnection
        // hands to UsbManager, so this receiver is registered globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 this overload takes a flag, and RECEIVER_NOT_EXPORTED keeps other apps
            // from sending to this receiver.
            registerReceiver(this.usbPermissionReceiver, new IntentFilter("USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.usbPermissionReceiver, new IntentFilter("USB_PERMISSION"));
        }

        // Each status receiver is registered with two filters, one per action.
        registerReceiver(this.bluetoothStatusReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(this.bluetoothStatusReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(this.usbStatusReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        registerReceiver(this.usbStatusReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, so back handling keeps its depth after recreation.
        outState.putInt("FRAGMENT_LEVEL", fragmentLevel);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time this activity starts, it becomes the one that shared code and menu actions
        // work on.
        currentActivity = this;
    }

}

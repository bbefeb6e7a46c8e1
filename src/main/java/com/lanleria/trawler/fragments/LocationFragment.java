/*
 * Runs a location settings screen with three items: a check box that turns location use on or off,
 * a field that opens a live diagnostic dialog, and a field that opens the GPS source settings. A
 * click on the diagnostic field inflates the dialog, stores its three text views in fields, and
 * picks an update path from the configured connection type. The on-board path is fed through
 * updateSatelliteCount, updateLocationStatus and updateLocationDetails, while Bluetooth and USB
 * poll the activity's last NMEA position on a 100 ms timer. The shared text view fields,
 * connectionType and the disposables stack act as gates: each updater returns early unless the
 * views are bound and the type matches. Dismissing the dialog nulls the views, and onStop stops
 * the GPS, drains the subscriptions and dismisses the dialog.
 */
package com.lanleria.trawler.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.core.ui.fields.SettingsItemField;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.helpers.GcmHelper;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.core.fragments.BaseFragment;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.data.pool.DisposableStack;
import com.lanleria.trawler.forms2.GpsUtils;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.forms2.NavigationUtils;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.onboard.FusedLocationProviderService;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LocationFragment extends BaseFragment {
    /**
     * Format location info string.
     *
     * @param latitudeDegrees  the latitudeDegrees
     * @param latitudeMinutes  the latitudeMinutes
     * @param longitudeDegrees the longitudeDegrees
     * @param longitudeMinutes the longitudeMinutes
     * @param altitude         the altitude
     * @param accuracy         the accuracy
     * @param bearing          the bearing
     * @param direction        the direction
     * @param speed            the speed
     * @param velocity         the velocity
     * @param time             the time
     * @return the string
     */
    private String formatLocationText(String latitudeDegrees, String latitudeMinutes,
                                      String longitudeDegrees, String longitudeMinutes,
                                      Float altitude, Float accuracy,
                                      Float bearing, Float direction,
                                      Float speed, Float velocity,
                                      String time) {
        // Appends one line per non-null value, each ending in a newline, so callers pass null for
        // anything their source lacks; when every argument is null the result is the empty string.
        StringBuilder ret = new StringBuilder();

        // A coordinate line needs both its degrees and minutes parts; if either is null the whole
        // line is left out rather than half-printed.
        if (latitudeDegrees != null && latitudeMinutes != null) {
            ret.append(getResources().getString(R.string.fragment_location_dialog_location_decimal_degrees_latitude,
                    latitudeDegrees, latitudeMinutes));
            ret.append("\n");
        }
        if (longitudeDegrees != null && longitudeMinutes != null) {
            ret.append(getResources().getString(R.string.fragment_location_dialog_location_decimal_degrees_longitude,
                    longitudeDegrees, longitudeMinutes));
            ret.append("\n");
        }
        if (altitude != null) {
            ret.append(getResources().getString(R.string.test_altitude, altitude));
            ret.append("\n");
        }
        if (accuracy != null) {
            ret.append(getResources().getString(R.string.nautical_field_hint_message, accuracy));
            ret.append("\n");
        }
        if (bearing != null) {
            ret.append(getResources().getString(R.string.test_bearing, bearing));
            ret.append("\n");
        }
        if (direction != null) {
            ret.append(getResources().getString(R.string.test_direction, direction));
            ret.append("\n");
        }
        if (speed != null) {
            ret.append(getResources().getString(R.string.test_speed, speed));
            ret.append("\n");
        }
        if (velocity != null) {
            ret.append(getResources().getString(R.string.test_velocity, velocity));
            ret.append("\n");
        }
        if (time != null) {
            ret.append(getResources().getString(R.string.test_time, time));
            ret.append("\n");
        }
        return ret.toString();
    }

    /**
     * Rx disposables.
     */
    private DisposableStack disposables = new DisposableStack();
    // UI references
    private View rootView;
    /**
     * locationApiField holds the enable check box, currentLocationField opens the diagnostic
     * dialog and gpsSourcesField opens the GPS source settings.
     */
    private SettingsItemField locationApiField;
    private SettingsItemField currentLocationField;
    private SettingsItemField gpsSourcesField;
    /**
     * These three views belong to the diagnostic dialog, not to rootView; they are set when the
     * dialog is inflated and set back to null when it is dismissed, which is why every updater
     * checks them for null.
     */
    private TextView locationStatusView;
    private TextView gpsStatusView;
    private TextView noteView;
    /**
     * Set when the dialog opens and then used as a gate: the on-board updaters require ON_BOARD,
     * while the polling consumer skips ON_BOARD, so only one path writes to the views.
     */
    private ConnectionType connectionType;
    private AlertDialog diagnosticDialog;
    /**
     * Whether a valid external GPS position has been shown since the GPS updates were started.
     * Used to decide whether to show the "acquiring location" message.
     */
    private boolean hasLocationFix;

    /**
     * Runs on every onCreateView, even when rootView is reused, so the field states are re-read
     * from the config and the listeners are re-attached each time the view is created.
     */
    private View bindViews(View v) {
        currentLocationField = v.findViewById(R.id.location_fragment_current_location);
        locationApiField = v.findViewById(R.id.location_fragment_location_api);
        gpsSourcesField = v.findViewById(R.id.location_fragment_gps_sources);

        // Configure the field states
        if (AppConfigProvider.getConfig().isLocationApiEnabled()) {
            locationApiField.setCheckboxControlChecked(true);
            currentLocationField.setItemEnabled(true);
            gpsSourcesField.setItemEnabled(true);
        } else {
            locationApiField.setCheckboxControlChecked(false);
            currentLocationField.setItemEnabled(false);
            gpsSourcesField.setItemEnabled(false);
        }
        gpsSourcesField.setSubTitleText(AppConfigProvider.getConfig().getGpsSourceName());

        attachListeners();

        return v;
    }

    /**
     * Starts the Bluetooth GPS and shows its positions.
     */
    private void startBluetoothUpdates(AppConfig appConfig) {
        // Starts nothing unless the dialog views are bound and connectionType is already
        // BLUETOOTH, so handleConnectionType must assign connectionType before it calls this
        // method.
        if (locationStatusView == null || gpsStatusView == null || noteView == null || connectionType != ConnectionType.BLUETOOTH) {
            return;
        }

        LocationServiceManager.getInstance().startBluetoothGps(getActivity());
        startGpsUpdates(appConfig.getGpsSourceName());
    }

    /**
     * Takes the shared on-board provider and has three outcomes: if it is running, it shows
     * "locating" and refreshes at once; if a client exists and Play services are available, it
     * starts updates or reconnects; otherwise, or when location use is disabled, it does nothing.
     * It relies on the caller having bound the dialog views.
     */
    private void startOnBoardUpdates(AppConfig appConfig) {
        // Reuse the onboard location provider and reconnect it if needed.
        FusedLocationProviderService locationProvider = LocationServiceHolder.getOrCreateService(((Activity) getContext()));
        if (appConfig.isLocationApiEnabled()) {
            if (locationProvider.getLocationClient() != null && locationProvider.isRunning()) {
                // The onboard location provider is running, so we will continue
                // to update the locationStatusView.
                locationStatusView.setText(getString(R.string.locating));
                // The count is reset to zero before it is displayed, so the dialog shows 0
                // satellites until the provider reports a new count.
                locationProvider.setSatelliteCount(0);
                updateSatelliteCount(locationProvider.getSatelliteCount());
                updateLocationDetails();
            } else if (locationProvider.getLocationClient() != null && GcmHelper.checkPlayServices(getActivity())) {
                // Play services are available, so turn the location provider back on
                if (locationProvider.isGpsEnabled() && locationProvider.getLocationClient().isConnected()) {
                    locationStatusView.setText(getResources().getString(R.string.nautical_field_location_acquisition_service_looking_for_location_message));
                    // Updates are requested only when GPS is enabled and the client is already
                    // connected; otherwise the client is connected first, and no updates are
                    // requested here.
                    locationProvider.startLocationUpdates();
                } else {
                    locationStatusView.setText(getResources().getString(R.string.nautical_field_location_acquisition_service_looking_for_location_message));
                    locationProvider.getLocationClient().connect();
                }
            }
        }
    }

    /**
     * Expects the dialog views to be bound. The subscription goes on the disposables stack, so
     * dismiss and onStop can stop it.
     */
    private void startGpsUpdates(String gpsName) {
        // Writes to locationStatusView and noteView without null checks, so callers must bind the
        // dialog views first, as startBluetoothUpdates and startUsbUpdates do.
        locationStatusView.setText(getString(R.string.locating));
        locationStatusView.setVisibility(View.VISIBLE);
        noteView.setText(getString(R.string.using_device_gps, gpsName));
        noteView.setVisibility(View.VISIBLE);
        // Reset the fix flag so we start in "acquiring location" mode
        // and only switch to location details once a valid position arrives
        hasLocationFix = false;

        // Poll the latest NMEA position every 100 ms.
        io.reactivex.disposables.Disposable timerObservable = io.reactivex.Observable.interval(0L, 100L, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), false, 100)
            .subscribe(new io.reactivex.functions.Consumer<Long>() {
                @Override
                public void accept(Long val) {
                    // Each tick is delivered on the main thread and returns early if the activity
                    // is gone, no NMEA position has arrived, the dialog was dismissed or the
                    // connection is on-board. Because of this, a tick after dismissal is harmless
                    // even while the timer is still running.
                    TrawlerActivity activity = (TrawlerActivity) getActivity();
                    if (activity == null || activity.getLastPosition() == null || locationStatusView == null || gpsStatusView == null || noteView == null || connectionType == ConnectionType.ON_BOARD) {
                        return;
                    }

                    // The degree and minute strings are built for every tick, but they are shown
                    // only when the check below passes.
                    NmeaParser.NmeaPosition prev = activity.getLastPosition();

                    // degrees and minutes
                    String[] latitude = GpsUtils.toDmsParts(prev.getLatitude());
                    String[] longitude = GpsUtils.toDmsParts(prev.getLongitude());

                    // Only show positions whose time and coordinates are set
                    if (GpsUtils.allNonZero(String.valueOf(prev.getTime()), String.valueOf(prev.getLatitude()), String.valueOf(prev.getLongitude()))) {
                        // The NMEA path supplies altitude, direction, velocity and time, and
                        // passes null for accuracy, bearing and speed, so those three lines are
                        // left out of the text.
                        String gpsStatusText = formatLocationText(latitude[0], latitude[1], longitude[0], longitude[1],
                                prev.getAltitudeMeters(), null, null, prev.getDirection(), null, prev.getVelocity(), GpsUtils.formatNmeaTime(prev.getTime()));
                        locationStatusView.setText(gpsStatusText);
                        // After the first valid fix, a later tick without a fix leaves the last
                        // shown position in place instead of falling back to the "acquiring"
                        // message.
                        hasLocationFix = true;
                    } else if (!hasLocationFix) {
                        // Only show "Gps connected but acquiring location" before first valid fix
                        locationStatusView.setText(R.string.gps_connected_but_acquiring_location);
                    }
                }
            });
        // Without this entry the interval would keep firing on the io scheduler after the dialog
        // closes; both the onStop drain loop and the dismiss listener's disposeAll end it through
        // this stack.
        disposables.add(timerObservable);
    }

    private void startUsbUpdates(AppConfig appConfig) {
        // Same gate as the Bluetooth path, but it requires USB.
        if (locationStatusView == null || gpsStatusView == null || noteView == null || connectionType != ConnectionType.USB) {
            return;
        }
        LocationServiceManager.getInstance().startUsbGps(getActivity());
        startGpsUpdates(appConfig.getGpsSourceName());
    }

    private View.OnClickListener createDiagnosticListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog needs the activity's inflater and context, so a click while the
                // fragment is detached is ignored.
                if (getActivity() == null) {
                    return;
                }

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.fragment_location_diagnostic_custom_dialog, null);
                // Each click inflates a new layout and replaces any earlier view references, so
                // the updaters always write to the dialog that is currently open.
                locationStatusView = dialogLayout.findViewById(R.id.location_fragment_dialog_location_status);
                gpsStatusView = dialogLayout.findViewById(R.id.location_fragment_dialog_gps_status);
                noteView = dialogLayout.findViewById(R.id.location_fragment_dialog_note);

                // The views are bound above before this call and before handleConnectionType
                // starts any update, so the start methods find them non-null.
                showDiagnosticDialog(dialogLayout);
                handleConnectionType();
            }

            // A connection type that is none of the three leaves connectionType at its previous
            // value and starts no updates.
            private void handleConnectionType() {
                AppConfig appConfig = AppConfigProvider.getConfig();
                if (appConfig.getConnectionType() == ConnectionType.ON_BOARD) {
                    connectionType = ConnectionType.ON_BOARD;
                    startOnBoardUpdates(appConfig);
                } else if (appConfig.getConnectionType() == ConnectionType.BLUETOOTH) {
                    connectionType = ConnectionType.BLUETOOTH;
                    startBluetoothUpdates(appConfig);
                } else if (appConfig.getConnectionType() == ConnectionType.USB) {
                    connectionType = ConnectionType.USB;
                    startUsbUpdates(appConfig);
                }
            }

            private void showDiagnosticDialog(View dialogLayout) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                // Cancelling the dialog, like pressing OK, ends in dismissal, so every way of
                // closing it runs the cleanup in the dismiss listener.
                alertDialogBuilder.setView(dialogLayout)
                        .setTitle(getResources().getString(R.string.location_fragment_current_location))
                        .setCancelable(true)
                        .setPositiveButton("Ok", createPositiveListener());
                // Kept in a field so onStop can dismiss it.
                diagnosticDialog = alertDialogBuilder.create();
                // Dismissing the dialog from the OK button, by cancelling it or from onStop all go
                // through this listener.
                diagnosticDialog.setOnDismissListener(createDismissListener());
                diagnosticDialog.show();
            }

            private DialogInterface.OnDismissListener createDismissListener() {
                return new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Don't dispose of the on board subscription
                        String gpsId = AppConfigProvider.getConfig().getGpsSourceId();
                        // Subscriptions are kept when the configured source id equals
                        // "GPS_ONBOARD_ID", and every other id disposes them all; in both cases
                        // the views are cleared and the GPS is stopped below.
                        switch (gpsId) {
                            case "GPS_ONBOARD_ID":
                                break;
                            default:
                                disposables.disposeAll();
                                break;
                        }
                        // Once these are null, the polling consumer and every updater return
                        // early, so nothing writes to the closed dialog.
                        locationStatusView = null;
                        gpsStatusView = null;
                        noteView = null;
                        LocationServiceManager.stopGps(getActivity());
                    }
                };
            }

            private DialogInterface.OnClickListener createPositiveListener() {
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only dismisses the dialog, so the cleanup stays in one place, the
                        // dismiss listener.
                        dialog.dismiss();
                    }
                };
            }
        };
    }

    private View.OnClickListener createGpsSourcesListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }
                // Create new fragment
                Fragment newFragment = GpsSettingsFragment.newInstance();
                // A negative container id falls back to MainActivity.showFragment through the
                // static current activity; otherwise this fragment is replaced in that container
                // and the change is added to the back stack, so Back returns here.
                int containerId = NavigationUtils.currentContainerId();
                if (containerId < 0) {
                    ((MainActivity) TrawlerActivity.currentActivity).showFragment(newFragment);
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(
                            containerId, newFragment
                    ).addToBackStack(null).commit();
                }
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createLocationApiListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved at once, and the two other fields follow the box through
                // setItemEnabled.
                AppConfigProvider.getConfig().saveLocationApiEnabled(isChecked);
                gpsSourcesField.setItemEnabled(isChecked);
                currentLocationField.setItemEnabled(isChecked);

                if (isChecked) {
                    attachListeners();
                } else {
                    // Unchecking the box removes the two field click listeners and then stops any
                    // running GPS.
                    detachListeners();
                    LocationServiceManager.stopGps(getActivity());
                }
            }
        };
    }

    /**
     * Sets the listeners of the api use check box, the current location field and the GPS sources field.
     */
    public void attachListeners() {
        // A new listener object is created on every call, so repeated calls from bindViews just
        // replace the old ones.
        locationApiField.getCheckBoxControl().setOnCheckedChangeListener(createLocationApiListener());
        currentLocationField.setOnClickListener(createDiagnosticListener());
        gpsSourcesField.setOnClickListener(createGpsSourcesListener());
    }

    /**
     * Update the gps satellite details for the view.
     *
     * @param satelliteCount Number of satellites.
     */
    public void updateSatelliteCount(int satelliteCount) {
        // Runs only while the dialog is open in on-board mode with a provider available. The
        // status text fills the format with the count and an on or off string, and the note is
        // hidden while GPS is enabled and shown while it is off.
        FusedLocationProviderService service = LocationServiceHolder.getService();
        if (gpsStatusView == null || service == null || noteView == null || connectionType != ConnectionType.ON_BOARD) {
            return;
        }

        boolean gpsEnabled = service.isGpsEnabled();

        String status = MessageFormat.format(getResources().getString(R.string.fragment_location_dialog_gps_status_format),
                satelliteCount, gpsEnabled ?
                        getResources().getString(R.string.fragment_location_dialog_gps_status_on) :
                        getResources().getString(R.string.fragment_location_dialog_gps_status_off));
        gpsStatusView.setText(status);
        noteView.setText(R.string.fragment_location_dialog_note);
        noteView.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Update the location status for the view.
     *
     * @param status the status
     */
    public void updateLocationStatus(String status) {
        // Applies the same gate as updateSatelliteCount, but reads the satellite count from the
        // provider instead of taking a parameter.
        if (locationStatusView == null || gpsStatusView == null || noteView == null || connectionType != ConnectionType.ON_BOARD) {
            return;
        }

        locationStatusView.setText(status);
        // Create and set the Gps status text.
        FusedLocationProviderService locationProvider = LocationServiceHolder.getService();
        if (locationProvider != null) {
            String statusString = locationProvider.isGpsEnabled() ?
                    getResources().getString(R.string.fragment_location_dialog_gps_status_on) :
                    getResources().getString(R.string.fragment_location_dialog_gps_status_off);
            noteView.setVisibility(locationProvider.isGpsEnabled() ? View.GONE : View.VISIBLE);
            gpsStatusView.setText(MessageFormat.format(getResources().getString(R.string.fragment_location_dialog_gps_status_format),
                    locationProvider.getSatelliteCount(), statusString));
        }
        // This runs even when no provider exists; in that case updateLocationDetails finds no
        // location and leaves the text as set above.
        updateLocationDetails();
    }

    /**
     * Update the location details if we have a valid location.
     */
    public void updateLocationDetails() {
        // Only locationStatusView is checked here, not connectionType; whatever the dialog shows,
        // it is overwritten with the provider's last location whenever one exists.
        Location location = null;
        FusedLocationProviderService service = LocationServiceHolder.getService();
        if (service != null) {
            location = service.getLastLocation();
        }

        if (location != null && locationStatusView != null) {
            // Create and set the location status text.
            // decimal degrees
            String[] latitude = GpsUtils.toDmsParts(location.getLatitude());
            String[] longitude = GpsUtils.toDmsParts(location.getLongitude());
            // parse time
            Date date = new Date(location.getTime());
            // Times are printed in UTC with milliseconds after a colon; for example a location
            // time of 1000 ms since the epoch becomes "00:00:01:000".
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = formatter.format(date);

            // The on-board path supplies accuracy, bearing, speed and time, and passes null for
            // altitude, direction and velocity.
            String locationText = formatLocationText(latitude[0], latitude[1], longitude[0], longitude[1], null, location.getAccuracy(), location.getBearing(),
                    null, location.getSpeed(), null, time);
            noteView.setText(R.string.fragment_location_dialog_note);
            locationStatusView.setText(locationText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called, and the menu would not be cleared
        // for this screen.
        setHasOptionsMenu(true);
        // Set the action bar state.
        SnackbarHelper.setActionBarState(getResources().getString(R.string.location_fragment_title),
                true, true, true, (AppCompatActivity) getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the super call removes every item already in the menu, so this screen
        // shows no options.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cached and reused when the view is created again; bindViews still
        // runs each time to refresh the state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_location, container, false);
        }
        return this.bindViews(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is set again on each resume, so returning to this screen restores its
        // title and flags.
        if (getActivity() == null) {
            return;
        }

        // Set the action bar state.
        SnackbarHelper.setActionBarState(getResources().getString(R.string.location_fragment_title),
                true, true, true, (AppCompatActivity) getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // GPS is stopped here whatever the connection type, including the on-board case, whose
        // subscriptions the dismiss listener keeps.
        LocationServiceManager.stopGps(getActivity());

        // Pops every entry, disposing each one that is still live, so the stack is empty
        // afterwards.
        while (!disposables.isEmpty()) {
            io.reactivex.disposables.Disposable disposable = disposables.pop();
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        // The dialog views may still be bound here; their text is blanked first, and the dismissal
        // below then sets them to null through the dismiss listener.
        if (locationStatusView != null) {
            locationStatusView.setText("");
        }
        if (gpsStatusView != null) {
            gpsStatusView.setText("");
        }
        if (noteView != null) {
            noteView.setText("");
        }

        // diagnosticDialog keeps the last dialog created, so a dialog that was already dismissed
        // is dismissed again here.
        if (diagnosticDialog != null) {
            diagnosticDialog.dismiss();
        }
    }

    /**
     * Removes the click listeners of the current location and GPS sources fields.
     */
    public void detachListeners() {
        // The check box listener is installed again rather than removed, so the box can still turn
        // location use back on; only the two field click listeners are cleared.
        locationApiField.getCheckBoxControl().setOnCheckedChangeListener(createLocationApiListener());
        currentLocationField.setOnClickListener(null);
        gpsSourcesField.setOnClickListener(null);
    }
}

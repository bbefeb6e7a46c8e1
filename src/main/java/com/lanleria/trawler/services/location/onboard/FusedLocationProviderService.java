/*
 * Tracks the device's own location through the fused location provider, with a settings check
 * through GoogleApiClient. startTracking builds the location request, API client and settings
 * request when Play services are available. It also gets the fused client and installs a callback
 * that records availability and feeds each location to handleLocation. Once the API client is
 * connected, onConnected starts updates, runs the settings check once and fires a one-time
 * completion callback. handleLocation keeps a location only when isBetterLocation prefers it and
 * the configured connection type is on-board, then posts it as a LocationEvent. Most calls depend
 * on fields set by startTracking.
 */
package com.lanleria.trawler.services.location.onboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.events.LocationEvent;
import com.lanleria.core.helpers.GcmHelper;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.trawler.listeners.CompletionListener;
import com.lanleria.trawler.services.location.LocationServiceManager;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class FusedLocationProviderService extends Service  implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {
    /**
     * Best location accepted so far; it is null until the first location passes handleLocation.
     */
    public Location lastLocation;
    /**
     * A flag only; it is written by setListening, setActive and setTrackingEnabled, read by
     * isListening and isRunning, and does not itself start or stop updates.
     */
    boolean listening;
    int priority;
    int satelliteCount;
    CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Also used as the Activity for the settings resolution dialog, so onResult needs it to be an
     * Activity.
     */
    private final Context context;
    //
    // Google API location framework variables
    //
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    LocationRequest locationRequest;
    GoogleApiClient googleApiClient;
    protected LocationSettingsRequest locationSettingsRequest;
    LocationManager locationManager;
    /**
     * One-time completion callback, cleared after onConnected fires it.
     */
    private CompletionListener callback;
    /**
     * Makes the settings check run only on the first connection of this instance, not after each
     * reconnect.
     */
    private boolean settingsRequested = false;
    /**
     * Static, so the latest availability is shared by every instance, and hasLocationFix reads it.
     */
    private static LocationAvailability lastAvailability;

    public FusedLocationProviderService(Context context) {
        this.context = context;
    }

    /**
     * Null-safe string comparison: two nulls are equal, and a null never equals a non-null.
     */
    private boolean safeEquals(String a, String b) {
        if (a == null) {
            return b == null;
        }

        return a.equals(b);
    }

    /**
     * Needs startTracking to have run first, since the client and callback are only set there.
     */
    public void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    protected void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reconnected at once, which leads to onConnected again.
        googleApiClient.connect();
    }

    /**
     * Must run after createLocationRequest, because it wraps the request built there;
     * startTracking keeps that order.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(false);
        locationSettingsRequest = builder.build();
    }

    public void checkLocationSettings() {
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest).setResultCallback(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested again on every connection. The settings result may request them
        // once more after a SUCCESS status.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            requestLocationUpdates();
            if (!settingsRequested) {
                checkLocationSettings();
                settingsRequested = true;
            }

            if (callback != null) {
                LocationServiceManager.setRestartPending(true);
                callback.onComplete();
                callback = null;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("FusedLocationService", "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    /**
     * Asks for high-accuracy fixes every 10 s, at most every 5 s, and only after a move of at
     * least 1 m.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(1.0F);
    }

    void handleLocation(Location location) {
        // The restart flag is set for every location received, before any filtering.
        LocationServiceManager.setRestartPending(true);

        if (isBetterLocation(location, lastLocation)) {
            final AppConfig config = AppConfigProvider.getInstance();
            // Locations that pass the comparison are still dropped while a different connection
            // type is configured, and lastLocation is then left unchanged.
            if (config.getConnectionType() != ConnectionType.ON_BOARD) {
                return;
            }

            lastLocation = location;
            // Keeps the previous satellite count when the extras carry no "satellites" entry.
            if (location.getExtras() != null) satelliteCount = location.getExtras().getInt("satellites", satelliteCount);
            ServiceHelper.getInstance().post(new LocationEvent(lastLocation));
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public GoogleApiClient getLocationClient() {
        return googleApiClient;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    /**
     * Returns false when neither location permission is granted, and otherwise needs both
     * permissions plus an availability report saying location is available. Before the first
     * report it returns false.
     */
    public boolean hasLocationFix() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return this.hasLocationPermission(this.context) && ((lastAvailability != null) && lastAvailability.isLocationAvailable());
    }

    public int getPriority(){
        return this.priority;
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    /**
     * Requires both fine and coarse permission; one alone counts as no permission here.
     */
    boolean hasLocationPermission(Context context) {
        return (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The Play services check needs an activity; later code also uses it for the location manager,
     * the fused client and the permission request.
     */
    public void startTracking(Activity activity) {
        // Without Play services no request or API client is built, so later update requests do
        // nothing.
        if (GcmHelper.checkPlayServices(activity)) {
            createLocationRequest();
            buildGoogleApiClient();
            buildLocationSettingsRequest();
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                lastAvailability = locationAvailability;
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult == null) {
                    return;
                }

                List<Location> locations = locationResult.getLocations();
                for(Location location : locations) {
                    handleLocation(location);
                }
            }
        };

        // Without permission it asks for both with request code 1000 and returns without starting
        // updates, so updates must be started by a later call. When GPS is off, no request is made
        // here either.
        if (!this.hasLocationPermission(activity)) {
            String[] permißsionStrings = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(activity, permißsionStrings, 1000);
        } else if (isGpsEnabled()) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            requestLocationUpdates();
        }
    }

    /**
     * Prefers a new fix when no fix exists yet or when it is more than a minute newer, and rejects
     * one more than a minute older. Otherwise it accepts a fix that is more accurate; one that is
     * newer and not less accurate; or one that is newer, at most 200 less accurate and from the
     * same provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        final int oneMinute = 1000 * 60;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: an old fix at time 0 and a new one at 90 s give timeDelta 90000, above 60000,
        // so the new fix wins whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > oneMinute;
        boolean isSignificantlyOlder = timeDelta < -oneMinute;
        boolean isNewer = timeDelta > 0;

        // If it's been more than a minute since the current location,
        // use the new location
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {

            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = safeEquals(location.getProvider(),
                currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    public boolean isGpsEnabled() {
        // Needs startTracking to have set the location manager.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isListening() {
        return listening;
    }

    public boolean isRunning() {
        return listening;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onResult(LocationSettingsResult locationResult) {
        final Status status = locationResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i("FusedLocationService", "All location settings are satisfied.");
                requestLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i("FusedLocationService", "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    status.startResolutionForResult((Activity)context, 1);
                } catch (IntentSender.SendIntentException ex) {
                    Log.i("FusedLocationService", "PendingIntent unable to execute request.");
                }

                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i("FusedLocationService", "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    public void setCallback(CompletionListener callback) {
        this.callback = callback;
    }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public void setActive(boolean active) {
        this.listening = active;
    }

    public void setTrackingEnabled(boolean enabled) {
        this.listening = enabled;
    }

    public void startLocationUpdates() {
        requestLocationUpdates();
    }

    /**
     * Location callbacks are delivered on the main looper, so handleLocation runs on the main
     * thread.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        // Does nothing without both permissions or without a request, and gives no error.
        if (hasLocationPermission(context) && locationRequest != null) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }
}

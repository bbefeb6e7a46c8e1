/*
 * Keeps one FusedLocationProviderService in a static field and forwards location status text to
 * the LocationFragment currently on screen.
 */
package com.lanleria.trawler.forms2;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.fragments.LocationFragment;
import com.lanleria.trawler.services.location.onboard.FusedLocationProviderService;

public class LocationServiceHolder {

    private static FusedLocationProviderService service;

    public static FusedLocationProviderService getService() {
        return service;
    }

    /**
     * Checks R.id.container first and the login container only when the main one is empty, so a
     * non-LocationFragment in the main container yields null even if the login container holds
     * one.
     */
    private static LocationFragment findActiveFormFragment(androidx.fragment.app.FragmentManager fragmentManager) {
        Fragment formFragment = fragmentManager.findFragmentById(R.id.container);
        if (formFragment == null) {
            formFragment = fragmentManager.findFragmentById(R.id.login_container);
        }

        if (formFragment != null && formFragment instanceof LocationFragment) {
            return (LocationFragment) formFragment;
        }
        return null;
    }

    public static FusedLocationProviderService getOrCreateService(Activity activity) {
        if (service == null) {
            // Built with the first caller's activity; later calls only pass their activity to
            // startTracking, which runs on every call.
            service = new FusedLocationProviderService(activity);
        }
        service.startTracking(activity);
        return service;
    }

    public static void sendToFormFragment(androidx.fragment.app.FragmentManager fragmentManager, String s) {
        LocationFragment formFragment = findActiveFormFragment(fragmentManager);
        if (formFragment == null) return;
        formFragment.updateLocationStatus(s);
    }
}

/*
 * Shared UI helpers: one sets four action-bar properties on an AppCompatActivity, and the others
 * show, update or dismiss Material Snackbars. Each Snackbar shown or updated here gets a "dismiss"
 * action whose label comes from a string resource looked up through the application context.
 * setTitle delegates to setActionBarState with the same arguments.
 */
package com.lanleria.core.helpers;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lanleria.core.App;
import com.lanleria.core.ErrorMessages;

public class SnackbarHelper {
    /**
     * Returns early for a null or finishing activity, and skips all four updates when getSupportActionBar() returns
     * null.
     */
    public static void setActionBarState(String title, boolean isHomeEnabled, boolean setDisplayHomeAsUpEnabled, boolean setDisplayShowTitleEnabled, AppCompatActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
            // Parameter order differs from the setter order: setDisplayHomeAsUpEnabled goes here
            // and isHomeEnabled goes to setDisplayShowHomeEnabled on the next line.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(isHomeEnabled);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(setDisplayShowTitleEnabled);
        }
    }

    /**
     * Despite the name, sets all four action-bar properties, not only the title.
     */
    public static void setTitle(String title, boolean isHomeEnabled, boolean setDisplayHomeAsUpEnabled, boolean setDisplayShowTitleEnabled, AppCompatActivity activity) {
        setActionBarState(title, isHomeEnabled, setDisplayHomeAsUpEnabled, setDisplayShowTitleEnabled, activity);
    }

    /**
     * The snackbar must be non-null.
     */
    public static void dismissSnackbar(Snackbar snackbar) {
        snackbar.dismiss();
    }

    /**
     * The action's click listener calls dismiss() on this same snackbar instance, which is why the
     * instance is final and captured.
     */
    public static void showSnackbar(String message, View view, int duration) {
        // duration is passed straight to Snackbar.make, for example Snackbar.LENGTH_LONG or
        // LENGTH_INDEFINITE.
        final Snackbar snackbar = Snackbar.make(view, message, duration);
        // The label comes from ErrorMessages.dismiss, resolved through the application context
        // rather than the view's context.
        snackbar.setAction(App.getAppContext().getString(ErrorMessages.dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Reuses an existing snackbar: replaces its text and attaches a new dismiss action, then shows
     * it; the parameter is final so the listener can capture it.
     */
    public static void updateSnackbar(String message, final Snackbar snackbar) {
        snackbar.setText(message);
        snackbar.setAction(App.getAppContext().getString(ErrorMessages.dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

}

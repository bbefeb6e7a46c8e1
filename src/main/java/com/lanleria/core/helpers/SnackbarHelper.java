package com.lanleria.core.helpers;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lanleria.core.App;
import com.lanleria.core.ErrorMessages;

public class SnackbarHelper {
    /**
     * Returns early for a null or finishing activity, and skips all four updates when F() returns
     * null.
     */
    public static void setActionBarState(String title, boolean isHomeEnabled, boolean setDisplayHomeAsUpEnabled, boolean setDisplayShowTitleEnabled, AppCompatActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.F() != null) {
            activity.F().A(title);
            activity.F().s(isHomeEnabled);
            activity.F().t(setDisplayHomeAsUpEnabled);
            activity.F().u(setDisplayShowTitleEnabled);
        }
    }

    public static void dismissSnackbar(Snackbar snackbar) {
        snackbar.t();
    }

    /**
     * The action's click listener calls t() on this same snackbar instance, which is why the
     * instance is final and captured.
     */
    public static void showSnackbar(String message, View view, int duration) {
        final Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.setAction(App.getAppContext().getString(ErrorMessages.dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.t();
            }
        });
        snackbar.N();
    }

    /**
     * Reuses an existing snackbar: its text and action are replaced, so the earlier click listener
     * no longer applies.
     */
    public static void updateSnackbar(String message, final Snackbar snackbar) {
        snackbar.setText(message);
        snackbar.setAction(App.getAppContext().getString(ErrorMessages.dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.t();
            }
        });
        snackbar.N();
    }

}

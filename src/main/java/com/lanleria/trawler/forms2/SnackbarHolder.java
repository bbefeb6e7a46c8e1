package com.lanleria.trawler.forms2;

import com.google.android.material.snackbar.Snackbar;

/**
 * Keeps the one status snackbar MainActivity shows, so the form screens can dismiss it when they
 * are paused.
 */
public class SnackbarHolder {
    public static Snackbar snackbar;
}

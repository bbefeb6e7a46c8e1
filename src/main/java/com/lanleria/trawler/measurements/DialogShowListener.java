/*
 * Installs the add-series dialog's own handling for its Add button once the dialog is shown. It
 * holds the fragment and the dialog's three input widgets so that the click handler can validate
 * them.
 */
package com.lanleria.trawler.measurements;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {

    final LengthFrequencyMeasurementsFragment fragment;
    final EditText minLengthEditText;
    final EditText maxLengthEditText;
    final Spinner sexTypeSpinner;
    DialogShowListener(LengthFrequencyMeasurementsFragment fragment, EditText minLengthEditText, EditText maxLengthEditText, Spinner sexTypeSpinner) {
        this.fragment = fragment;
        this.minLengthEditText = minLengthEditText;
        this.maxLengthEditText = maxLengthEditText;
        this.sexTypeSpinner = sexTypeSpinner;
    }

    @Override
    public void onShow(final DialogInterface dialog) {

        // AlertDialog creates its buttons only when it is shown, so the button is fetched here.
        // Replacing its click listener stops the automatic dismiss, so the dialog stays open when
        // input is invalid.
        Button yesButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        yesButton.setOnClickListener(new ShowDialogButtonClickListener(this, dialog));
    }
}

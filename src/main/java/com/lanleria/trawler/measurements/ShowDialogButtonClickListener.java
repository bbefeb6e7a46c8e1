/*
 * Runs the fragment's validation on the widgets held by DialogShowListener when Add is pressed.
 * The dialog is dismissed only when a series was added and otherwise stays open showing field
 * errors.
 */
package com.lanleria.trawler.measurements;

import android.content.DialogInterface;
import android.view.View;

class ShowDialogButtonClickListener implements View.OnClickListener {
    final DialogShowListener listener;
    final DialogInterface dialog;

    ShowDialogButtonClickListener(final DialogShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (listener.fragment.validateAndAddSeries(listener.minLengthEditText,listener.maxLengthEditText,listener.sexTypeSpinner)) {
            dialog.dismiss();
        }
    }


}

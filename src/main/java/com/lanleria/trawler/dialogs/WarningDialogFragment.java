/*
 * Shows a Yes/No warning with a caller-supplied message and forwards the user's choice to a
 * WarningListener. The message and listener exist only in fields set by the two-argument
 * constructor. When the fragment is restored, onCreate dismisses it instead of showing a dialog
 * without them.
 */
package com.lanleria.trawler.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class WarningDialogFragment extends androidx.fragment.app.DialogFragment {

    public interface WarningListener {
        void onYes();

        void onNo();
    }

    private WarningListener listener = null;
    private String message = null;

    // The system recreates the dialog through this constructor, without its listener, so the
    // recreated dialog closes at once.
    public WarningDialogFragment() {
    }

    public WarningDialogFragment(String message, WarningListener listener) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setTitle("Warning!");

        // A null message leaves the dialog with only its title and the two buttons.
        if (this.message != null) {
            builder.setMessage(this.message);
            builder.setTitle("Warning!");
        }

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The null check covers a fragment built with the no-argument constructor; after
                // either callback, the button press also closes the dialog.
                if (listener != null) {
                    listener.onYes();
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onNo();
                }
            }
        });
        return builder.create();
    }
}

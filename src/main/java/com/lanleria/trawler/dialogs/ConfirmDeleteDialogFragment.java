package com.lanleria.trawler.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanleria.trawler.R;
import com.lanleria.trawler.formlist.FormListFragment;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.measurements.FormFragment;

/**
 * Delete confirmation. The mode picks the message and, on confirm, which action runs on the object
 * getTargetFragment() returns.
 */
public class ConfirmDeleteDialogFragment extends androidx.fragment.app.DialogFragment {


    // 100: delete a single form, 200: delete all forms
    private int mode;

    // The system recreates the dialog through this constructor, without its mode, and its target
    // no longer holds the selection to delete, so the recreated dialog closes at once.
    public ConfirmDeleteDialogFragment() {
    }

    public ConfirmDeleteDialogFragment(int mode){

        this.mode = mode;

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
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Any mode other than 100 or 200 leaves the dialog with no message.
        if (mode == 100) {

            builder.setMessage(getResources().getString(R.string.confirm_delete_form_message));
        }
        else if (mode == 200){

            builder.setMessage(getResources().getString(R.string.confirm_delete_all_forms_message));
        }



        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Dispatch is on the runtime type of getTargetFragment(). FormFragment is reset whatever
                        // the mode, FormListFragment handles both modes, and TripListFragment acts
                        // only on mode 100. Any other type does nothing.
                        if(getTargetFragment() instanceof FormFragment) {

                            ((FormFragment) getTargetFragment()).resetForm();
                        }
                        else if(getTargetFragment() instanceof FormListFragment){

                            if (mode == 100) {
                                ((FormListFragment) getTargetFragment()).addFormToList();
                            }
                            else if (mode == 200) {
                                ((FormListFragment) getTargetFragment()).clearAllForms();
                            }
                        }
                        else if(getTargetFragment() instanceof TripListFragment){

                            if (mode == 100) {
                                ((TripListFragment) getTargetFragment()).deleteSelectedTrip();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Nothing to undo here; pressing the button already closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }


}

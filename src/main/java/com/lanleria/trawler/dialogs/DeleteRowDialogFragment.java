/*
 * Asks the user to confirm deleting a row. On Remove it calls the public listener and then the
 * static saveAndValidate on ObserverCatchFragment, while Cancel only closes the dialog.
 */
package com.lanleria.trawler.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanleria.trawler.measurements.ObserverCatchFragment;

public class DeleteRowDialogFragment extends androidx.fragment.app.DialogFragment {

    public static interface DeleteRowListener {
        public void onDeleteCatchRowDialogResponse(int position);
    }

    /**
     * Assigned by the caller before the dialog is shown; Remove calls it directly, so it must be
     * non-null by then.
     */
    public DeleteRowListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position passed is always -1, so the listener must already know which row to
                // delete.
                listener.onDeleteCatchRowDialogResponse(-1);
                ObserverCatchFragment.saveAndValidate();
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("Delete row");
        builder.setMessage("Are you sure you want to delete this row?  This action cannot be undone.");
        builder.setPositiveButton("Remove", yesListener);
        builder.setNegativeButton("Cancel", noListener);

        return builder.create();
    }
}

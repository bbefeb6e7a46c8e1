/*
 * Builds the submit and hail controls for a trip or set form and runs its submit, cancel and edit
 * flow, locking or unlocking the fields to match the form's status. The constructor and setupView
 * both read the activity's current form handle to get a FormStatusStore, and attach the handle to
 * it as its store. The flag fields are set first, then initialize() derives readOnly and
 * wasSubmitted, then setupView adds the buttons and reads the validator keys from jsonData. The
 * views errorView, messageView, scrollView, tripIdView, categorySpinner and yesNoGroup must be
 * assigned before setupView or onClick touch them. On submit, onClick runs the tow overlap check
 * from TrawlerActivity.towOverlapChecks, then FormValidator, then the date range check, and only
 * then saves and marks the form pending.
 */
package com.lanleria.trawler.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.data.TripDataManager;
import com.lanleria.trawler.data.VesselDataManager;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.FormValidator;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.FieldEnabler;
import com.lanleria.trawler.validation.DateRangeValidator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FormScreen class implements the form view shown when filling in a trip or set form.
 * It adds the hail and submit buttons and tracks the submission state of the form.
 */
public class FormScreen extends PreferenceGroup implements View.OnClickListener {
    /**
     * A callback interface notified when a set form is submitted while the tow overlap
     * check for it has not passed, so the check runs again.
     */
    public interface FormCallback {
        void checkTowOverlap();
    }

    /**
     * When true, setupView runs the date range validator once more at the end of setup.
     */
    private boolean resetValidation;

    /**
     * Static, so one callback serves every FormScreen; onClick calls it only when it is set and a
     * set form's overlap check has not passed cleanly.
     */
    public static FormCallback submitCallback;

    /**
     * Copied from isEditable by initialize(); when true, a SUBMITTED form keeps an enabled
     * Resubmit button, and clicking it opens the edit dialog.
     */
    public boolean wasSubmitted;
    public boolean suppressMessage;
    public boolean autoSubmit;
    /**
     * JSON text whose "keys" object names the start_date, start_time, end_date and end_time fields
     * for the date range validator; when null, the validator keys are not set and onClick never
     * shows or hides errorView.
     */
    public String jsonData;

    /**
     * Works like wasSubmitted: it keeps Resubmit enabled and lets a read-only form still get a
     * submit button.
     */
    public boolean uploaded;

    /**
     * Only read when suppressMessage is true; setupView then re-runs the validator if this field
     * has already validated, so it must be non-null in that case.
     */
    public FormFieldBase primaryField;

    public String formName = "";
    /**
     * Joined to userId without a separator to key towOverlapChecks; for example "r12" and "u7"
     * give "r12u7".
     */
    public String recordKey = "";
    String userId = "";

    /**
     * Used by both the hail button, which only acts when validate() passes, and the submit flow.
     */
    private DateRangeValidator timeValidator;
    private Button submitButton;
    public boolean hasRecord;
    public boolean showHailIn;
    public boolean readOnly;

    public Spinner categorySpinner;
    public RadioGroup yesNoGroup;
    public TextView tripIdView;
    /**
     * Null when the activity has no current form handle or the handle returns none; setupView then
     * adds no submit button. Its store is cast to FormFileStore on submit.
     */
    private FormStatusStore submitter;
    /**
     * Filled by other code; refreshButtons and setupView disable all of them once the status rank
     * reaches PENDING.
     */
    public ArrayList<FieldEnabler> fieldEnablers;

    public TextView errorView;
    public TextView messageView;
    public ScrollView scrollView;

    // Set by FormFragment from its arguments, then applied by initialize()
    public boolean isSingleton;
    public boolean isSubmittableSingleton;
    public boolean isSubForm;
    public boolean isFormDownloaded;
    public boolean isEditable;

    /**
     * The context must be a MainActivity, and TrawlerActivity.currentUser must already be set,
     * because both are dereferenced here. onAttachedToHierarchy ties the group to the given
     * manager before any children are added.
     */
    public FormScreen(Context context, PreferenceManager manager, String formName, String subKey) {
        super(context, null);
        onAttachedToHierarchy(manager);
        recordKey = subKey;
        FormDataStore data = ((MainActivity)getContext()).getCurrentFormHandle();
        if (data != null) {
            submitter = data.getSubmitter();
                    if (submitter != null) {
                        submitter.store = data;
                    }
        }
        timeValidator = new DateRangeValidator();
        fieldEnablers = new ArrayList<FieldEnabler>();
        this.formName = formName;
        userId = TrawlerActivity.currentUser.getUserId();
    }

    /**
     * Sub-forms (table rows) and plain singletons are not submitted themselves. A form that is
     * editable after submission can be resubmitted or edited once submitted.
     */
    public void initialize() {
        // For example, a sub-form is always read-only; a singleton is read-only unless
        // isSubmittableSingleton is set; any other form is editable.
        readOnly = isSubForm || (isSingleton && !isSubmittableSingleton);
        wasSubmitted = isEditable;
    }

    /**
     * Called when the status rank is PENDING or higher; enableFields is the reverse, called by
     * refreshButtons for lower ranks.
     */
    private void disableFields() {
        for (FieldEnabler f : fieldEnablers) {
            f.disableField();
        }
    }

    private void enableFields() {
        for (FieldEnabler f : fieldEnablers) {
            f.enableField();
        }
    }

    /**
     * The user sync manager holding trip records; the hail button adds or replaces trips through
     * it.
     */
    private TripDataManager getRecordStore() {
        return TrawlerServer.getInstance().userSync;
    }
    private UserInfo.UserType getUserType(MainActivity act) {
        return act.getUserInfo().getUserTypeAsEnum();
    }


    /**
     * The button label depends on the user type: DSM gets the hail-in strings, Skipper and ASO get
     * the hail-out strings, and any other type leaves the button without text. Within each,
     * hasRecord chooses the save wording over the add wording.
     */
    private void addHailButton(LinearLayout l) {
        Button hail = new Button(getContext());
        hail.setId(R.id.add_hail_in);
        UserInfo.UserType user = getUserType((MainActivity) getContext());

        if (user == UserInfo.UserType.DSM) {
            if (hasRecord) {
                hail.setText(getContext().getResources().getString(R.string.save_hail_in));
            }
            else {
                hail.setText(getContext().getResources().getString(R.string.add_hail_in));
            }
        }

        if (user == UserInfo.UserType.Skipper || user == UserInfo.UserType.ASO) {
            if (hasRecord) {
                hail.setText(getContext().getResources().getString(R.string.save_hail_out));
            }
            else {
                hail.setText(getContext().getResources().getString(R.string.add_hail_out));
            }
        }

        hail.setTextColor(ResourceHelper.getColor(R.color.primary_text_color));
        hail.setBackgroundResource(R.drawable.trawler_blue_button);
        hail.setPadding(100, 0, 100, 0);
        // This later white colour replaces the resource colour set above, so the text ends up
        // white.
        hail.setTextColor(Color.WHITE);
        hail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the date range check passes and tripIdView exists. The
                // vessel comes from the id of the spinner's selected ListEntry, and the flag is
                // true only when radioButtonTrue is the checked button.
                if (getValidator().validate()) {
                    if (tripIdView == null) return;
                    MainActivity ma = (MainActivity) getContext();
                    ListData.ListEntry e = (ListData.ListEntry) categorySpinner.getSelectedItem();
                    VesselDataManager vdm = TrawlerServer.getInstance().locationSync;
                    VesselDataManager.Vessel v1 = vdm.getVessel(e.id);

                    String tripId = tripIdView.getText().toString();
                    int id = yesNoGroup.getCheckedRadioButtonId();
                    boolean result = (id == R.id.radioButtonTrue);
                    // With an existing record, the trip id saved under
                    // pref_selectedTopLevelRecord/key_selectedTripId is the one whose vessel gets
                    // replaced; without one, a new trip is added under the typed trip id.
                    if (hasRecord) {
                        String r = (String) Helpers.readFromSharedPreferences((Activity) getContext(), "pref_selectedTopLevelRecord", "key_selectedTripId", String.class);

                        getRecordStore().replaceTripVessel(r, tripId, v1, result, (Activity) getContext());
                    }
                    else {
                        // find out if we have at least one trip entry
                        getRecordStore().addNewTrip(tripId, v1, result);
                        if (TripListFragment.getTripListCount() == 0) {
                            ma.onTripListEmpty();
                        }
                    }
                    // Runs after either branch, but only once validation has passed.
                    ma.finishHail();
                }
            }
        });

        // A full-width horizontal row centres the button, whatever the width of the parent layout.
        LinearLayout ll = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ll.addView(hail);
        l.addView(ll);
    }

    /**
     * Confirming returns the form to draft, and refreshButtons then relabels the button and
     * re-enables the fields; the negative button only closes the dialog.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Cancel Form Submission")
                .setMessage("Are you sure you want to cancel submitting this form?")
                .setPositiveButton("Cancel Submission", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        submitter.markDraft();
                        refreshButtons();
                    }})
        .setNegativeButton("Back To Form", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }});
        builder.show();
    }

    /**
     * Same flow as the cancel dialog, but reached for a SUBMITTED form that is resubmittable;
     * confirming puts it back to draft so it can be edited.
     */
    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Edit Form")
                .setMessage("Are you sure you want to edit this previously submitted form?")
                .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        submitter.markDraft();
                        refreshButtons();
                    }})
                .setNegativeButton("Back To Form", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }});
        builder.show();
    }

    /**
     * Maps the status to the button label. PENDING shows Submitted. SUBMITTED shows Uploaded and
     * is disabled when neither wasSubmitted nor uploaded is set, otherwise it shows Resubmit. Any
     * other status shows Submit. submitButton must already exist.
     */
    private void updateSubmitButton() {
        FormStatus status = submitter.getStatus();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        int buttonText;
        boolean enabled = true;
        switch (status) {
            case PENDING:
                buttonText = R.string.submitted;

                // The label is assigned before this break, so suppressMessage skips only the
                // message change, never the label.
                if (suppressMessage) break;
                // show message saying form has been submitted
                messageView.setText(getContext().getString(R.string.form_submitted_message));
                messageView.setLayoutParams(lp);
                messageView.setVisibility(View.VISIBLE);
                break;
            case SUBMITTED:
                if (!wasSubmitted && !uploaded) {
                    buttonText = R.string.uploaded;
                    enabled = false;
                } else {
                    buttonText = R.string.resubmit;
                }

                if (suppressMessage) break;
                // show message saying form was uploaded
                messageView.setText(getContext().getString(R.string.form_uploaded_message));
                messageView.setLayoutParams(lp);
                messageView.setVisibility(View.VISIBLE);
                break;
            default:
                buttonText = R.string.action_submit;

                if (suppressMessage) break;
                // hide any message
                LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,0);
                messageView.setLayoutParams(lp4);
                messageView.setVisibility(View.INVISIBLE);
        }

        submitButton.setText(buttonText);
        submitButton.setEnabled(enabled);
    }

    /**
     * Compares by rank, so PENDING and every status ranked above it lock the fields, and lower
     * ranks unlock them.
     */
    private void refreshButtons() {
        updateSubmitButton();

        if (submitter.getStatus().rank >= FormStatus.PENDING.rank) {
            disableFields();
        } else {
            enableFields();
        }
    }

    // adds the hail and submit buttons to the layout supplied

    public void setupView(MainActivity act, LinearLayout l) {
        // Re-reads the handle from the given activity, so the submitter matches the form that is
        // current at setup time, not at construction.
        FormDataStore data = act.getCurrentFormHandle();
        if (data != null) {
            submitter = data.getSubmitter();
            if (submitter != null) {
                submitter.store = data;
            }
        }
        // The error view starts hidden and collapsed to zero height; onClick shows it only when
        // the time check fails.
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,0);
        errorView.setLayoutParams(lp3);
        errorView.setVisibility(View.INVISIBLE);

        if (jsonData != null) {
            Log.d("FormScreen", jsonData);
            // A missing key throws JSONException, which is printed and then ignored; any validator
            // keys set before the missing one stay set.
            try {
                JSONObject fullJson = new JSONObject(jsonData);
                JSONObject jsonKeys = fullJson.getJSONObject("keys");

                timeValidator.setStartDateKey(jsonKeys.getString("start_date"));
                timeValidator.setStartTimeKey(jsonKeys.getString("start_time"));
                timeValidator.setEndDateKey(jsonKeys.getString("end_date"));
                timeValidator.setEndTimeKey(jsonKeys.getString("end_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (showHailIn) {
            addHailButton(l);

            // Restores the hail views from the stored trip: its id, the yes/no choice from
            // isMandateSsrCatch, and the spinner entry whose id equals the stored vessel id parsed
            // as an int. If no entry matches, the selection is left unchanged.
            if (hasRecord) {
                // we have a record... set views to reflect its content
                String r = (String) Helpers.readFromSharedPreferences((Activity) getContext(), "pref_selectedTopLevelRecord", "key_selectedTripId", String.class);
                tripIdView.setText(r);
                TripDataManager store = getRecordStore();
                boolean isConfirmed = store.isMandateSsrCatch(r);

                int selectedId = (isConfirmed) ? R.id.radioButtonTrue : R.id.radioButtonFalse;
                yesNoGroup.check(selectedId);

                String knownVesselId = store.getVesselId(r);
                for (int i = 0; i < categorySpinner.getAdapter().getCount(); i++) {
                    ListData.ListEntry e = (ListData.ListEntry) categorySpinner.getAdapter().getItem(i);
                    int thisVesselId = e.id;
                    if (thisVesselId == Integer.parseInt(knownVesselId)) {
                        categorySpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        // && binds tighter than ||, so this reads (submitter set and not readOnly) or (submitter
        // set and wasSubmitted or uploaded). For example, a read-only sub-form with uploaded true
        // still gets a button.
        if (submitter != null && !readOnly || (submitter != null && (wasSubmitted || uploaded))) {
                submitButton = new Button(getContext(), null, R.attr.submitButtonStyle);
                submitButton.setTextColor(ResourceHelper.getColor(R.color.primary_text_color));
                // Must run after submitButton is assigned, because updateSubmitButton sets its
                // text and enabled state.
                updateSubmitButton(); // ensures it has the right views arranged
                submitButton.setTextColor(Color.WHITE);
                submitButton.setOnClickListener(this);
                l.addView(submitButton);

                // submit automatically as soon as the form is set up
                if (autoSubmit) {
                    // Marks the form submitted without running any validation, then refreshes the
                    // label and the field locks.
                    this.submitter.markSubmitted();
                    refreshButtons();
                }

                // A status already ranked at SUBMITTED or higher is marked submitted again through
                // the store.
                if (this.submitter.getStatus().rank >= FormStatus.SUBMITTED.rank) {
                    this.submitter.markSubmitted();
                }

                // Only locks fields here; a draft's fields are left as they are rather than
                // explicitly enabled.
                if (this.submitter.getStatus().rank >= FormStatus.PENDING.rank) { // if pending or later, lock the fields
                    disableFields();
                }
            }

            if (resetValidation) {
                timeValidator.validate();
            }

            // With suppressMessage set, primaryField must be non-null here.
            if (suppressMessage) {
                if (primaryField.hasValidated) {
                    getValidator().validate();
                }
            }

        // Reuses the zero-height lp3, so the message stays collapsed for suppressed and read-only
        // forms whatever updateSubmitButton set.
        if (suppressMessage || readOnly) {
            messageView.setLayoutParams(lp3);
            messageView.setVisibility(View.INVISIBLE);
        }
        }

    public DateRangeValidator getValidator() {
        return timeValidator;
    }

    /**
     * Unlike setupView, this checks both views for null, so it can be called before they are
     * assigned.
     */
    public void hideMessages() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        if (errorView != null) {
            errorView.setLayoutParams(lp);
            errorView.setVisibility(View.INVISIBLE);
        }

        if (messageView != null) {
            messageView.setLayoutParams(lp);
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == submitButton) {
            // clicked submit; save the data, then sync to server & display message
            MainActivity act = (MainActivity) getContext();
            UserInfo.UserType utype = getUserType(act);

            FormDataFile file = act.getCurrentForm();
            boolean issueWarnings = false;

            // Only the two set forms are checked. A warning is issued when there are no checks at
            // all, no entry for recordKey+userId, an entry with any overlaps, or an entry whose
            // passed value is null. An entry with no overlaps and a non-null passed value does not
            // warn.
            if (formName.equals("ObserverSet") || formName.equals("FishermanSet")) {
                // set forms: warn unless the tow overlap check for this record passed without overlaps
                if (TrawlerActivity.towOverlapChecks.size() == 0 || !TrawlerActivity.towOverlapChecks.containsKey(recordKey + userId) || TrawlerActivity.towOverlapChecks.get(recordKey + userId).getOverlaps().size() > 0 || TrawlerActivity.towOverlapChecks.get(recordKey + userId).getPassed() == null) {
                    if (submitCallback != null) {
                        submitCallback.checkTowOverlap();
                    }

                    issueWarnings = true;
                }
            }

            // A failed form validation returns at once, before the status checks, and the keyboard
            // stays open.
            if (!FormValidator.validateForm(file, formName, utype)) {
                return;
            }

            // Saving needs both a valid date range and a status ranked at or below DRAFT;
            // everything else goes to the else branch.
            if (timeValidator.validate() && submitter.getStatus().rank <= FormStatus.DRAFT.rank) { // if valid and still a draft
                if (jsonData != null) {
                    // getResult() may be null, so it is compared to true explicitly before hiding
                    // the error.
                    if (timeValidator.getResult() != null && timeValidator.getResult() == true) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                        errorView.setLayoutParams(lp);
                        errorView.setVisibility(View.INVISIBLE);
                    }
                }

                // A warning stops the submission after validation. The toast appears only when the
                // entry's passed value is FALSE; in the other warning cases the return is silent,
                // and the callback has already been asked to re-run the check.
                if (issueWarnings) {
                    if (TrawlerActivity.towOverlapChecks.get(recordKey + userId) != null && Boolean.FALSE.equals(TrawlerActivity.towOverlapChecks.get(recordKey + userId).getPassed())) {
                        Toast.makeText(act, "Overlapping tow Start and End Date/Times were found which prevent any tows from being submitted; see the top of this screen or the tows list for more details", Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // save data & sync
                FormFileStore ffs = (FormFileStore)submitter.store;
                FormDataFile data = ffs.getFormData();

                new FormStorage(userId).saveFormFile(data);
                submitter.markPendingAndSync();
                refreshButtons();

                // Posted so the scroll to the top runs after this click handler returns, once the
                // button and message changes have been applied.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            } else {
                // PENDING opens the cancel dialog, and a resubmittable SUBMITTED form opens the
                // edit dialog. Any other case, including a failed time check on a draft, shows the
                // invalid-entries toast.
                if (this.submitter.getStatus() == FormStatus.PENDING) {
                    showCancelDialog();
                } else if (this.submitter.getStatus() == FormStatus.SUBMITTED && (wasSubmitted || uploaded)) {
                    showEditDialog();
                } else {
                    Toast.makeText(getContext(), "Cannot submit due to invalid entries in some fields.", Toast.LENGTH_LONG).show();

                    if (jsonData != null) {
                        // The error view is shown only when the result is explicitly false; a null
                        // or true result hides and collapses it.
                        if (timeValidator.getResult() != null && timeValidator.getResult() == false) {
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.CENTER;
                            errorView.setLayoutParams(lp);
                            errorView.setVisibility(View.VISIBLE);
                        } else {
                            // hide it!
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                            errorView.setLayoutParams(lp);
                            errorView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Reached after the save, the dialogs and the toast, but not after the early returns
            // for form validation and overlap warnings.
            Helpers.hideKeyboard(v);
        }
    }
}

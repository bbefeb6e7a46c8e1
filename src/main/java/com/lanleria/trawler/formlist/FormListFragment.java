/*
 * Lists the saved instances of one form type for one trip in a ListView that carries two header
 * rows, a trip summary and an overlap error summary. onCreate reads the trip and form ids and
 * looks the form definition up in the shared TrawlerServer, onCreateView builds both headers, and
 * onActivityCreated attaches a FormInstanceDatabase whose getMetadata result is the list adapter.
 * Item clicks and the options menu open new or existing forms through Helpers.startFormFragment,
 * while the context and options menus start delete and resubmit dialogs. For the "ObserverSet" and
 * "FishermanSet" types the fragment recomputes the retained weight and reruns OverlapCheckTask,
 * and its OverlapListener methods add or remove the error header.
 */
package com.lanleria.trawler.formlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.catchsummary.TripSummaryFragment;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.fragments.CatchSummaryFragment;
import com.lanleria.trawler.dialogs.ConfirmDeleteDialogFragment;
import com.lanleria.trawler.dialogs.WarningDialogFragment;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms.FormInstance;
import com.lanleria.trawler.forms.FormInstanceDatabase;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.forms2.OverlapCheckTask;
import com.lanleria.trawler.forms2.ProgressRecord;
import com.lanleria.trawler.forms2.SessionLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the form instances of one form type for a trip. A trip summary header shows the hail number, date,
 * vessel, status and total weight, and an error header shows the overlap errors found for the trip.
 * <br>
 * Clicking an item opens that form; the context menu allows deleting or resubmitting a form.
 */
public class FormListFragment extends Fragment implements AdapterView.OnItemClickListener, OverlapCheckTask.OverlapListener {
    /**
     * These header TextViews, and totalWeightView below, are found inside tripSummaryHeader in
     * onCreateView and stay null before that.
     */
    TextView hailNumberView;
    TextView tripDateView;
    TextView tripStatusView;
    /**
     * Comes from the arguments; it picks the definition from deviceSync, and only the values
     * "ObserverSet" and "FishermanSet" turn on weight summing and overlap checks.
     */
    private String formId;
    /**
     * Looked up in onCreate; it supplies the action bar title, the formId handed to opened forms
     * and the limit checked before adding.
     */
    private FormDefinitionSync.FormDefinition formDefinition;
    TextView vesselNameView;
    String tripDate;
    TextView totalWeightView;
    String vesselName;
    private ListView formListView;
    /**
     * Holds the trip's instances of this form type; its getMetadata() result is what the list
     * shows and its metadataRows feed the overlap check. formStatusReceiver replaces it.
     */
    private FormInstanceDatabase formAdapter;
    private String tripId;
    private String tripStatus = "";
    private View tripSummaryHeader;
    private Button addFormButton;
    /**
     * Groups thousands with no decimals, so 12345 becomes "12,345" in an English locale.
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    private View emptyView;
    /**
     * Filled from the same "tripId" argument as tripId and used only for the hail number text.
     */
    String tripNumber;
    private View errorSummaryHeader;
    RelativeLayout errorSummaryLayout;
    TextView errorTitleView;
    TextView errorDescriptionView;
    /**
     * Set in onActivityCreated; calculateTotalRetainedWeight reads the user type from it, so
     * weight totals need that call to have run first.
     */
    MainActivity mainActivity;
    /**
     * Static, so every instance shares it; this class only clears it in onResume.
     */
    public static Integer pendingSelection;

    /**
     * The form from the most recent context menu; the delete and resubmit paths act on it, and
     * addFormToList does nothing while it is null.
     */
    private FormInstance selectedForm;
    /**
     * Null until the first onResume; it keys FormStorage, forms part of the towOverlapChecks key
     * and is passed to displayEntries.
     */
    private String userId;

    /**
     * Rebuilds the adapter from scratch whenever an "updateFormStatusIntent" broadcast arrives. It
     * is registered in onResume and unregistered in onPause, so it only fires between those two calls.
     */
    private BroadcastReceiver formStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity activity = (MainActivity) getActivity();
            // A new adapter makes the list reread the instances; the header views stay attached
            // because ListView keeps them across setAdapter.
            formAdapter = new FormInstanceDatabase(activity, tripId, formDefinition);
            formListView.setAdapter(formAdapter.getMetadata());
        }
    };

    /**
     * Passes request code 200 both to the constructor and to setTargetFragment. The single-form delete in onContextItemSelected
     * passes 100 in the same two places, so keep the two codes distinct.
     */
    private void showDeleteFormDialog() {
        // Create a fragment and show it as a dialog
        ConfirmDeleteDialogFragment deleteDialog = new ConfirmDeleteDialogFragment(200);
        deleteDialog.setTargetFragment(FormListFragment.this, 200);
        deleteDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DeleteFormDialogFragment");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object and its fields through activity re-creation on configuration
        // changes, so onCreate does not run again then; only the view callbacks do.
        setRetainInstance(true);
        Bundle args = getArguments();
        // Arguments are required here; a null bundle throws before anything else is set up.
        tripId = args.getString("tripId");
        formId = args.getString("formId");

        // Restore the form definitions from the saved state if they were lost
        final TrawlerServer server = TrawlerServer.getInstance();
        // The definitions are taken from the saved bundle only when the singleton has lost them;
        // if neither source has them, the getForm call below throws.
        if (server.deviceSync == null) {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("FORM_DEFINITION")) {
                    server.deviceSync = Helpers.getSerializableCompat(savedInstanceState, "FORM_DEFINITION", FormDefinitionSync.class);
                }
            }
        }
        formDefinition = server.deviceSync.getForm(formId);
        // Restore the trip summary from the saved state
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TRIP_SUMMARY_INFO")) {
                // Puts the saved ProgressRecord back into Helpers, where updateWeightTotal and
                // calculateTotalRetainedWeight read and store the total weight.
                Helpers.setCallback(Helpers.getSerializableCompat(savedInstanceState, "TRIP_SUMMARY_INFO", ProgressRecord.class));
            }
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        // Runs after onCreateView, so formListView and the headers already exist when the adapter
        // is attached.
        formAdapter = new FormInstanceDatabase(mainActivity, tripId, formDefinition);

        formListView.setAdapter(formAdapter.getMetadata());
        emptyView = getView().findViewById(R.id.emptyView);
        addFormButton = (Button) emptyView.findViewById(R.id.addFormBtn);

        if (formAdapter.getMetadata().getCount() == 0 && formListView.getHeaderViewsCount() == 0) {
            formListView.addHeaderView(tripSummaryHeader);
        }

        // While the adapter has no rows the ListView shows emptyView instead, whose button starts
        // the first form.
        formListView.setEmptyView(emptyView);
        // Long presses on the list then reach onCreateContextMenu.
        registerForContextMenu(formListView);

        addFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewForm();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the form list gets a menu; other views registered on this fragment get none.
        if (v.getId() == formListView.getId()) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // With both headers attached a long press at position 2 maps to adapter index 0, and
            // positions 0 and 1 return with no menu.
            if (acmi.position < formListView.getHeaderViewsCount())
                return;
            // List positions include the header rows, so the header count is subtracted to get the
            // adapter index. The chosen form is kept for onContextItemSelected, the resubmit dialog and
            // addFormToList.
            selectedForm = formAdapter.getFormInstance(acmi.position - formListView.getHeaderViewsCount());
            // Instances flagged isNew get their form number added to the menu title.
            if (selectedForm.isNew) {
                menu.setHeaderTitle(selectedForm.getTitle() + " " + selectedForm.getFormNumber());
            } else {
                menu.setHeaderTitle(selectedForm.getTitle());
            }
            // Item ids 0 and 1 are the cases handled in onContextItemSelected. Resubmit is offered only when the
            // status is not exactly "Draft".
            menu.add(Menu.NONE, 0, Menu.NONE, "Delete form");
            if (!selectedForm.getStatus().equals("Draft")) {
                menu.add(Menu.NONE, 1, 1, "Resubmit form");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        MainActivity activity = (MainActivity) getActivity();

        // Both headers are inflated without a parent so the ListView can own them as header rows.
        tripSummaryHeader = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trip_info_summary_field, null, false);
        errorSummaryHeader = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error_summary_view, null, false);
        formListView = (ListView) view.findViewById(R.id.listView);
        formListView.setOnItemClickListener(this);
        // Added before any adapter and in this order, so the header count starts at 2 and a count
        // of 2 means the error header is still attached.
        formListView.addHeaderView(tripSummaryHeader);
        formListView.addHeaderView(errorSummaryHeader);


        hailNumberView = (TextView) tripSummaryHeader.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);
        tripStatusView = (TextView) tripSummaryHeader.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);
        tripDateView = (TextView) tripSummaryHeader.findViewById(R.id.tripDate);
        vesselNameView = (TextView) tripSummaryHeader.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);
        totalWeightView = (TextView) tripSummaryHeader.findViewById(R.id.totalRetainedWeight);
        totalWeightView.setVisibility(View.VISIBLE);
        errorSummaryLayout = (RelativeLayout) errorSummaryHeader.findViewById(R.id.errorSummaryView);

        errorTitleView = (TextView) errorSummaryHeader.findViewById(R.id.errorTitle);
        errorDescriptionView = (TextView) errorSummaryHeader.findViewById(R.id.errorDescription);

        // DSM users see "Hail In", all others "Hail Out"; trip number "123" gives "Hail Out #123".
        String inOutStatus = "";
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM) {
            inOutStatus = "Hail In #%s";
        } else {
            inOutStatus = "Hail Out #%s";
        }

        // This overrides the VISIBLE set above: only Skipper and ASO users see the weight total.
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper
                || activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
            totalWeightView.setVisibility(View.VISIBLE);
        } else {
            totalWeightView.setVisibility(View.GONE);
        }
        // tripStatus keeps its "" default only when there are no arguments; the vessel name is
        // also written to shared preferences under these keys.
        if (getArguments() != null) {
            tripNumber = getArguments().getString("tripId");
            tripDate = getArguments().getString("date");
            vesselName = getArguments().getString("vessel");
            tripStatus = getArguments().getString("status");
            Helpers.saveToSharedPreferences(getActivity(), "pref_selectedTopLevelRecord", "key_selectedVesselName", vesselName);
        }

        hailNumberView.setText(String.format(inOutStatus, tripNumber));
        tripDateView.setText(tripDate);
        vesselNameView.setText(vesselName);
        tripStatusView.setText(tripStatus);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(formDefinition.title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return view;
    }

    @Override
    public void hideErrorSummary() {
        try {
            // A count of 2 means the error header is still attached behind the trip summary;
            // exceptions from the removal are ignored.
            if (formListView.getHeaderViewsCount() == 2) {
                formListView.removeHeaderView(errorSummaryHeader);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void showErrorSummary() {
        // Removing before adding keeps a single copy, always placed after the trip summary.
        if (formListView.getHeaderViewsCount() == 2) {
            formListView.removeHeaderView(errorSummaryHeader);
        }
        formListView.addHeaderView(errorSummaryHeader);
        // Fills the error title and description for this trip and user; userId must already be set
        // by onResume.
        Helpers.displayEntries(tripId, userId, errorTitleView, errorDescriptionView);
        formAdapter.getMetadata().notifyDataSetChanged();
    }


    /**
     * These keys must match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Save state when activity destroyed.
        out.putSerializable("FORM_DEFINITION", TrawlerServer.getInstance().deviceSync);
        out.putSerializable("TRIP_SUMMARY_INFO", Helpers.getCallback());
    }

    private void openForm(FormInstance formInstance, boolean readOnly) {
        final FormDataFile formDataFile = formInstance.getFile();
        final String formTitle = formInstance.getTitle();
        final String formNumber = formInstance.getFormNumber();
        final boolean newRecord = formInstance.isNew;
        final boolean isNew = formInstance.isNew;
        // True when the trip has no "trip_reference_number" value in userSync.
        final boolean invalidRecord = TrawlerServer.getInstance().userSync.getTripValue(tripId, "trip_reference_number") == null;
        final String formConfigurationId = formDefinition.formId;

        // newRecord and the local isNew both come from the instance's isNew (number shown in the
        // title); readOnly, the data file's new-file flag, is passed in the isNew slot.
        Helpers.startFormFragment(formDataFile, formTitle, formNumber, isNew, tripId, formDefinition, newRecord, invalidRecord, (MainActivity) getActivity(), readOnly, formConfigurationId, formAdapter);
    }


    private void addNewForm() {
        // A random UUID gives each call a distinct instance id, so repeated taps create separate
        // forms.
        final UUID uuid = UUID.randomUUID();
        final String instanceId = uuid.toString();
        FormInstance formInstance = formAdapter.openForm(instanceId, true);
        // The file's finished flag becomes readOnly, so a finished file opens read-only.
        openForm(formInstance, formInstance.getFile().finished);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position includes the header rows, so skip them
        if (position < formListView.getHeaderViewsCount())
            return;
        FormInstance formInstance = formAdapter.getFormInstance(position - formListView.getHeaderViewsCount());
        // Same mapping as the context menu: position minus the header count is the adapter index.
        openForm(formInstance, formInstance.getFile().finished);
    }

    /**
     * Deletes selectedForm from the adapter, reattaches the adapter, refreshes the weight total
     * and, for the two set types, reruns the overlap check on the remaining rows; it does nothing
     * when no form was selected.
     */
    public void addFormToList() {
        if (selectedForm != null) {
            formAdapter.deleteFormInstance(selectedForm);
            formListView.setAdapter(formAdapter.getMetadata());
            if (formAdapter.getMetadata().getCount() == 0 && formListView.getHeaderViewsCount() == 0) {
                formListView.addHeaderView(tripSummaryHeader);
            }
            updateWeightTotal();
            if (formAdapter.metadataRows != null && (formId.equals("ObserverSet") || formId.equals("FishermanSet"))) {
                // The task gets its own list holding the same row maps, not the adapter's list
                // object.
                ArrayList<Map<String, Object>> forms = new ArrayList<>();
                for (int i = 0; i < formAdapter.metadataRows.size(); i++) {
                    forms.add(formAdapter.metadataRows.get(i));
                }
                // Set before execute so the result reaches this fragment's hideErrorSummary or
                // showErrorSummary.
                OverlapCheckTask.secondListener = this;
                OverlapCheckTask task = new OverlapCheckTask(getActivity(), forms, tripId);
                task.execute();
            }
        }
    }

    /**
     * Deletes every instance, reattaches the adapter and clears the stored form statuses; commit
     * writes synchronously, so the preferences are empty before the weight and overlap steps run.
     */
    public void clearAllForms() {
        formAdapter.deleteAllFormInstances();
        formListView.setAdapter(formAdapter.getMetadata());
        Helpers.getFormStatusPreferences(getActivity()).edit().clear().commit();
        if (formAdapter.getMetadata().getCount() == 0) {
            ((ViewGroup) (formListView.getParent())).addView(tripSummaryHeader);
        }
        updateWeightTotal();
        // With no rows left, the overlap check runs on an empty list for the set types.
        if (formAdapter.metadataRows != null && (formId.equals("ObserverSet") || formId.equals("FishermanSet"))) {
            ArrayList<Map<String, Object>> forms = new ArrayList<>();
            for (int i = 0; i < formAdapter.metadataRows.size(); i++) {
                forms.add(formAdapter.metadataRows.get(i));
            }
            OverlapCheckTask.secondListener = this;
            OverlapCheckTask task = new OverlapCheckTask(getActivity(), forms, tripId);
            task.execute();
        }
    }

    /**
     * Sums weights across every instance's "catch" array by user type; for example a Skipper with
     * catches of retained_weight 1200 and 850 gets 2050, shown as "2,050 lbs". Other user types
     * match neither branch and get 0. The result is also stored in the Helpers callback.
     */
    private int calculateTotalRetainedWeight() {
        int aseCatchWeight = 0;
        int observerCatchWeight = 0;
        final UserInfo onlineUserInfo = mainActivity.getUserInfo();
        // Observers only count catch whose utilization type is this option
        int terminalId = -1;
        // Stays -1 unless the user is ASO; then it is the id Helpers.findIdByUuid returns for that
        // fixed key in the utilization options list.
        if (onlineUserInfo.getUserTypeAsEnum() == UserInfo.UserType.ASO)
            terminalId = Helpers.findIdByUuid("a11fc33f-ed78-4f3b-bf20-2f2342e3a5a2", "options_observer_set_species_catch_utilization_types");
        for (int i = 0; i < formAdapter.getCount(); i++) {
            JSONArray catchesForForm = null;
            // A JSONException stops only the current form: weights already added from it remain,
            // and later forms are still summed.
            try {
                FormInstance myFormInstance = formAdapter.getFormInstance(i);
                if (myFormInstance != null) {
                    JSONObject jsonObj = myFormInstance.getFile().getJson();
                    // Forms with no data, no "catch" key or an empty catch array add nothing.
                    if (jsonObj != null && jsonObj.has("catch") && jsonObj.getJSONArray("catch").length() > 0) {
                        catchesForForm = jsonObj.getJSONArray("catch");
                        for (int j = 0; j < catchesForForm.length(); j++) {
                            JSONObject aCatch = catchesForForm.getJSONObject(j);
                            if (onlineUserInfo.getUserTypeAsEnum() == UserInfo.UserType.Skipper) {
                                if (aCatch != null && aCatch.has("retained_weight")) {
                                    // optInt coerces numeric strings and yields 0 for values it
                                    // cannot read as a number.
                                    int retainedWeight = aCatch.optInt("retained_weight");
                                    aseCatchWeight += retainedWeight;
                                }
                            } else if (onlineUserInfo.getUserTypeAsEnum() == UserInfo.UserType.ASO) {
                                if (aCatch.has("catch_utilization_type")) {
                                    // The utilization type is stored as a JSON string and parsed
                                    // again here; a malformed string throws and ends this form's
                                    // loop.
                                    JSONObject terminalCode = new JSONObject(aCatch.getString("catch_utilization_type"));
                                    // Only catches whose parsed mainId equals terminalId count,
                                    // and they add "weight" rather than "retained_weight".
                                    if (terminalCode.has("mainId") && terminalId == terminalCode.getInt("mainId") && aCatch.has("weight")) {
                                        int retainedWeight = aCatch.optInt("weight");
                                        observerCatchWeight += retainedWeight;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Storing the total lets other form types' lists show it through updateWeightTotal without
        // recomputing.
        if (onlineUserInfo.getUserTypeAsEnum() == UserInfo.UserType.Skipper) {
            if (Helpers.getCallback() != null)
                Helpers.getCallback().setTotalRetainedWeight(aseCatchWeight);
            return aseCatchWeight;
        } else {
            if (Helpers.getCallback() != null)
                Helpers.getCallback().setTotalRetainedWeight(observerCatchWeight);
            return observerCatchWeight;
        }

    }

    public void updateWeightTotal() {
        // Set forms recompute from their own catches; other forms show the last stored total, and
        // the text is left unchanged when no callback exists.
        if (formId.equals("ObserverSet") || formId.equals("FishermanSet")) {
            totalWeightView.setText(weightFormat.format(calculateTotalRetainedWeight()) + " lbs");
        } else {
            if (Helpers.getCallback() != null)
                totalWeightView.setText(weightFormat.format(Helpers.getCallback().getTotalRetainedWeight()) + " lbs");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MainActivity activity = (MainActivity) getActivity();
        UserInfo.UserType userType = activity.getUserInfo().getUserTypeAsEnum();
        // The summary button appears only for Skipper users on "FishermanSet" or ASO users on
        // "ObserverSet".
        if ((userType == UserInfo.UserType.Skipper && formId.equals("FishermanSet")) ||
                (userType == UserInfo.UserType.ASO && formId.equals("ObserverSet")))
            getActivity().getMenuInflater().inflate(R.menu.summarybutton, menu);
        getActivity().getMenuInflater().inflate(R.menu.form_list, menu);
        // formAdapter can still be null if the menu is built before onActivityCreated; delete
        // starts disabled for an empty list.
        if (formAdapter != null && formAdapter.getMetadata() != null) {
            if (formAdapter.getMetadata().getCount() == 0)
                menu.findItem(R.id.action_delete).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            // An empty list gets a toast and the item is disabled instead of the bulk delete
            // dialog.
            if (formAdapter != null && formAdapter.getMetadata() != null && formAdapter.getMetadata().getCount() == 0) {
                item.setEnabled(false);
                CharSequence text = "No form instances found !";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getActivity(), text, duration);
                toast.show();
            } else
                showDeleteFormDialog();
            return true;
        } else if (itemId == R.id.action_new_form) {
            // A limit of 0 or less means no cap; with limit 1 and one instance, no form is added
            // and a toast is shown.
            if (formDefinition.limit > 0) {
                if (formAdapter.getMetadata().getCount() >= formDefinition.limit) {
                    Toast.makeText(getActivity(), "This form type only allows 1 copy.", Toast.LENGTH_LONG).show();
                } else
                    addNewForm();
            } else {
                addNewForm();
            }
            return true;
        } else if (itemId == R.id.action_summary_button) {
            final MainActivity activity = (MainActivity) getActivity();
            Bundle args = new Bundle();
            args.putString("tripId", tripId);
            args.putString("formId", formId);

            // ASO users get TripSummaryFragment and everyone else CatchSummaryFragment, both with
            // the same tripId and formId.
            if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
                Fragment newSummaryFragment = new TripSummaryFragment();
                newSummaryFragment.setArguments(args);
                activity.showFragment(newSummaryFragment);
            } else {
                Fragment newSummaryFragment = new CatchSummaryFragment();
                newSummaryFragment.setArguments(args);
                activity.showFragment(newSummaryFragment);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Targets selectedForm from onCreateContextMenu.
                ConfirmDeleteDialogFragment deleteDialog = new ConfirmDeleteDialogFragment(100);
                deleteDialog.setTargetFragment(FormListFragment.this, 100);
                deleteDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DeleteFormDialogFragment");
                break;
            case 1:
                new WarningDialogFragment("Are you sure you want to resubmit this form?", new WarningDialogFragment.WarningListener() {
                    @Override
                    public void onYes() {
                        // The file is saved under userId before it is submitted. userId is only
                        // filled in by onResume.
                        FormDataFile formDataFile = selectedForm.getFile();
                        // The resubmit acts on selectedForm as it was when the dialog was
                        // answered.
                        FormStorage formStorage = new FormStorage(userId);
                        formStorage.saveFormFile(formDataFile);
                        FormFileStore fileStore = new FormFileStore(selectedForm.getFile(), getActivity());
                        // The file is marked pending and synced through a new FormFileStore that
                        // wraps the same file with the current activity.
                        fileStore.getSubmitter().markPendingAndSync();
                    }

                    @Override
                    public void onNo() {
                    }
                }).show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "ConfirmDialogFragment");
                break;
        }
        // Every context item counts as handled, including ids other than 0 and 1.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentUser must be non-null after this, because userId is read from it on the next
        // step.
        if (TrawlerActivity.currentUser == null) {
            SessionLoader.restoreSession((TrawlerActivity) getActivity());
        }
        // Read once and then kept; with retained instances it stays for the fragment's whole life.
        if (userId == null) {
            userId = TrawlerActivity.currentUser.getUserId();
        }
        // From Android 13 the flag overload exists, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(formStatusReceiver, new IntentFilter("updateFormStatusIntent"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(formStatusReceiver, new IntentFilter("updateFormStatusIntent"));
        }

        updateWeightTotal();
        if (formId.equals("ObserverSet") || formId.equals("FishermanSet")) {
            // Stored results are keyed by tripId followed by userId, for example "T7" and "u3"
            // give "T7u3"; the error header stays only when that entry has overlaps.
            if (TrawlerActivity.towOverlapChecks.containsKey(tripId + userId) && TrawlerActivity.towOverlapChecks.get(tripId + userId).getOverlaps().size() != 0) {
                OverlapCheckTask.secondListener = FormListFragment.this;
                Helpers.displayEntries(tripId, userId, errorTitleView, errorDescriptionView);
            } else {
                formListView.removeHeaderView(errorSummaryHeader);
            }
        } else {
            formListView.removeHeaderView(errorSummaryHeader);
        }
        if (pendingSelection != null) {
            pendingSelection = null;
        }
        // Overlap check
        if (formAdapter.metadataRows != null && (formId.equals("ObserverSet") || formId.equals("FishermanSet"))) {
            ArrayList<Map<String, Object>> forms = new ArrayList<>();
            for (int i = 0; i < formAdapter.metadataRows.size(); i++) {
                forms.add(formAdapter.metadataRows.get(i));
            }
            OverlapCheckTask.secondListener = FormListFragment.this;
            OverlapCheckTask task = new OverlapCheckTask(getActivity(), forms, tripId);
            task.execute();
        }
        // Location tracking is turned off whenever this list is showing.
        if (LocationServiceHolder.getService() != null) {
            LocationServiceHolder.getService().setTrackingEnabled(false);
        }
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws, so this depends on onResume
        // having registered it.
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(formStatusReceiver);
    }

}

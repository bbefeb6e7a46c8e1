/*
 * Builds a data-entry form screen from a JSON array of field descriptors. Each descriptor becomes
 * a field object created by reflection, and its view is added to one vertical container. onCreate
 * copies the fragment arguments into fields and, for ObserverSet and FishermanSet forms, installs
 * this fragment as a shared static callback. onCreateView inflates the layout only once, shows the
 * trip summary, builds and configures the FormScreen, and then posts a task that loads the rest of
 * a large form and autosaves pending values for a new form. setMaps holds a trimmed copy of the
 * trip's tow rows; date and tow-number callbacks edit it and start an overlap check. The lifecycle
 * callbacks relay pause, resume, stop and destroy to position fields, pair the broadcast receiver
 * registration, and clear the static callbacks this fragment owns.
 */
package com.lanleria.trawler.measurements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.dialogs.ConfirmDeleteDialogFragment;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms.FormInstanceDatabase;
import com.lanleria.trawler.forms.FormScreen;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.forms2.OverlapCheckTask;
import com.lanleria.trawler.forms2.ProgressRecord;
import com.lanleria.trawler.forms2.SessionLoader;
import com.lanleria.trawler.forms2.SnackbarHolder;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.formlist.FormListFragment;
import com.lanleria.trawler.listeners.LocationListener2;
import com.lanleria.trawler.preferences.fields.BiologySampleMeasurementField;
import com.lanleria.trawler.preferences.fields.DateField;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;
import com.lanleria.trawler.preferences.fields.EditTextField;
import com.lanleria.trawler.preferences.fields.FishermanCatchField;
import com.lanleria.trawler.preferences.fields.LengthFrequencyBiologySampleMeasurementField;
import com.lanleria.trawler.preferences.fields.NauticalPositionField;
import com.lanleria.trawler.preferences.fields.ObserverCatchField;
import com.lanleria.trawler.preferences.fields.SalmonBiologySampleMeasurementField;
import com.lanleria.trawler.preferences.fields.SharkBiologySampleLengthMeasurementField;
import com.lanleria.trawler.preferences.fields.SharkBiologySampleStomachContentField;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.services.location.LocationServiceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four interfaces only deliver calls here after onCreate assigns this fragment to the static
 * delegate fields. That happens only for ObserverSet and FishermanSet forms outside the top-level
 * prompt.
 */
public class FormFragment extends androidx.preference.PreferenceFragmentCompat
        implements DateField.validateTows, EditTextField.validateTows, FormScreen.FormCallback, OverlapCheckTask.OverlapListener {

    /**
     * onCreate sets this to the most recently created instance, and nothing in this class resets
     * it.
     */
    public static FormFragment instance = null;

    // Number of top-level fields; forms with more than 30 are loaded in two halves.
    private int fieldCount = 0;
    /**
     * Obtained from MainActivity in onCreateView. The posted autosave task writes the new form's
     * JSON through it.
     */
    private FormFileStore formSaver;
    /**
     * Holds either the explicit "formTitle" argument or formInstanceTitle plus a space plus
     * formNumber. For example, "Set" and "4" give "Set 4". onCreateView uses it as the action bar
     * title when shouldShowFormNumber is true.
     */
    private String formTitle;
    private boolean shouldShowFormNumber;
    /**
     * Stays null when a "formTitle" argument was given.
     */
    private String formInstanceTitle;

    /**
     * Static and shared by every instance. The autosave task calls it after writing the new form's
     * values, and skips the call if it is null.
     */
    public static FormFragment.UnitOfMeasureListener unitOfMeasureListener;

    /**
     * Finds the first entry in setMaps that is either the unsaved new form (marked "isNew") or has
     * this fragment's formNumber. For "start_date" it writes the tow start date and time, and for
     * "end_date" the tow end date and time. Any other key leaves the entry unchanged, but the
     * entry is still moved. An overlap check over the whole list then starts, even if no entry
     * matched.
     */
    @Override
    public void updateDateTime(String date, String time, String key) {
        if (!mapsLoaded) {
            loadSetMaps();
        }

        for (Iterator<Map<String, Object>> it = setMaps.iterator(); it.hasNext(); ) {
            Map<String, Object> map = it.next();
            // An "isNew" entry matches before any formNumber comparison, so it is chosen no matter
            // which form number this fragment holds.
            if (map.containsKey("isNew") || (map.containsKey("formNumber") && map.get("formNumber").equals(formNumber))) {
                if (key.equals("start_date")) {
                    map.put("towStartDate", date);
                    map.put("towStartTime", time);
                } else if (key.equals("end_date")) {
                    map.put("towEndDate", date);
                    map.put("towEndTime", time);
                }

                // The entry is moved to the end of the list. The break that follows is required:
                // setMaps.add changes the list outside the iterator, so another it.next() would
                // throw ConcurrentModificationException.
                it.remove();
                setMaps.add(map);

                break;
            }
        }

        // Each call creates a new OverlapCheckTask over the current setMaps and tripId.
        new OverlapCheckTask(getActivity(), setMaps, tripId).execute();
    }

    /**
     * Renames a tow in setMaps. A stored entry matches only when both its formNumber and its
     * set_number equal the current values, so old "3" and new "5" change only the row numbered "3"
     * for this form. An "isNew" entry matches without those checks. The matched entry moves to the
     * end, and an overlap check follows.
     */
    @Override
    public void updateFormInstanceTowNumber(String oldTowNumber, String newTowNumber) {
        if (!mapsLoaded) {
            loadSetMaps();
        }

        for (Iterator<Map<String, Object>> it = setMaps.iterator(); it.hasNext(); ) {
            Map<String, Object> map = it.next();
            if (map.containsKey("isNew") || (map.containsKey("formNumber") && map.get("formNumber").equals(formNumber) && map.get("set_number").equals(oldTowNumber))) {
                map.put("set_number", newTowNumber);
                it.remove();
                setMaps.add(map);

                break;
            }
        }

        new OverlapCheckTask(getActivity(), setMaps, tripId).execute();
    }

    /**
     * These are argument keys that onCreate reads: the form file, its path, the form definition
     * JSON, and the new-form flag.
     */
    public static String fileKey = "file";
    public static String filePathKey = "filePath";
    String formJson;
    public static String jsonKey = "json";
    public static String newKey = "new";
    private static String TAG = "StandardFormFragment";

    String userId;
    // Prettifies weight display for total catch.
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    /**
     * Kept after parsing so that the posted task in onCreateView can add the second half of a
     * large form.
     */
    JSONArray formFields;

    /**
     * Static, and cleared in both onPause and onDetach.
     */
    public static LocationListener2 locationListener = null;
    /**
     * Static, so each onCreate overwrites it. isNewForm keeps this instance's own value for the
     * menu and the autosave task.
     */
    public static boolean isNew;
    private boolean isNewForm;
    /**
     * These four fields are scratch state that every createField call overwrites.
     */
    Class fieldClass;
    Class[] constructorParamTypes;
    Object[] constructorArgs;
    String fieldClassName;

    /**
     * Set only when loadSetMaps completes with formData present, so a call without formData will
     * retry on the next use.
     */
    boolean mapsLoaded = false;

    /**
     * Compared against the "formNumber" of stored rows. It is also prefilled into auto-increment
     * fields.
     */
    private String formNumber;
    private String tripId;
    private String formFile;
    /**
     * Defaults to "" when the argument is absent.
     */
    private String formId;

    /**
     * When true, this screen is the trip's top-level prompt. It hides the trip summary, captures
     * specific field views, and skips both autosave and the overlap error summary.
     */
    private boolean isTopLevelPrompt;
    private boolean isEditMode;
    private boolean isSingleton;
    private boolean isSubmittableSingleton;
    private boolean isSubForm;
    private boolean isFormDownloaded;
    private boolean isEditable;
    /**
     * Present only when the argument was given. It is handed to formScreen.jsonData.
     */
    private String startEndDateTimeValidation;
    private ScrollView scrollView;

    /**
     * Each entry has towStartDate, towStartTime, towEndDate, towEndTime, set_number and either
     * formNumber or an "isNew" flag. Stored rows are appended by loadSetMaps, and the new form's
     * row is appended by the autosave task.
     */
    ArrayList<Map<String, Object>> setMaps = new ArrayList<>();

    /**
     * onDestroy disposes it, which cancels the pending GPS icon timers.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Saved in onDestroyView and reapplied by the posted task in onCreateView when either value is
     * positive.
     */
    private int scrollY;
    private int scrollX;

    /**
     * Created by buildForm. Most lifecycle helpers dereference it, so they rely on onCreateView
     * having run.
     */
    private FormScreen formScreen;
    /**
     * This class only reads it, handing it to formScreen.primaryField before initialize.
     */
    public FormFieldBase currentField;
    /**
     * Implemented elsewhere. The autosave task notifies the static instance so that
     * unit-of-measure displays can update.
     */
    public interface UnitOfMeasureListener {
        void updateUnitOfMeasure();
    }

    // Local instance variables.
    com.lanleria.trawler.forms.FormInstanceDatabase formData;

    // UI instance variables.
    LinearLayout fieldContainer;
    /**
     * onPause requests focus on it, which moves focus off any field that is being edited.
     */
    LinearLayout hiddenFocusLayout;
    /**
     * Shown or hidden by onResume, showErrorSummary and hideErrorSummary according to tow overlap
     * results.
     */
    RelativeLayout errorSummaryView;
    /**
     * Built once and then returned unchanged by later onCreateView calls, because the fragment is
     * retained and the build block only runs while this is null.
     */
    View rootView;
    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalRetainedWeightView;
    TextView tripStatusView;
    TextView errorTitleView;
    TextView errorDescriptionView;

    /**
     * Retitles the screen when a "set_number_changed" broadcast arrives. It is registered in onResume
     * and unregistered in onPause.
     */
    private BroadcastReceiver setNumberReceiver = new BroadcastReceiver() {

        // Appends the new set number only when shouldShowFormNumber is set. Otherwise the title
        // becomes formInstanceTitle alone.
        @Override
        public void onReceive(Context context, Intent intent) {
            String newSetNumber = intent.getStringExtra("new_set_number");

            if (shouldShowFormNumber) {
                ((AppCompatActivity) getActivity()).setTitle(formInstanceTitle + " " + newSetNumber);
            } else {
                ((AppCompatActivity) getActivity()).setTitle(formInstanceTitle);
            }
        }
    };

    // Empty constructor required by the Android fragment manager when hydrating fragment from state.
    public FormFragment() {
        // formData stays null here, so loadSetMaps returns without loading and checks only see the
        // rows added on this screen.
        this.formData = null;
    }

    // Constructor that receives the stored set data.
    public FormFragment(com.lanleria.trawler.forms.FormInstanceDatabase dataProvider) {
        // The stored rows in dataProvider.metadataRows are the source that loadSetMaps copies into
        // setMaps.
        this.formData = dataProvider;
    }

    /**
     * The descriptor's "class" value is qualified into the fields package and instantiated through
     * its (Context, JSONObject) constructor. For example, "DateField" becomes
     * com.lanleria.trawler.preferences.fields.DateField. Any exception returns null, and
     * addFieldsRange then skips the field: a missing "class", an unknown class, an absent
     * constructor, or a failure during prefill.
     */
    private FormFieldBase createField(JSONObject object, boolean isNew) {
        FormFieldBase field;
        try {
            fieldClassName = qualifyFieldClassName(object.getString("class"));
            fieldClass = Class.forName(fieldClassName);
            constructorParamTypes = new Class[]{Context.class, JSONObject.class};
            constructorArgs = new Object[]{getActivity(), object};
            field = (FormFieldBase) fieldClass.getConstructor(constructorParamTypes).newInstance(constructorArgs);

            // Prefills fields that declare a default key.
            String defaultPreferenceKey = object.optString("defaultKey", "");
            // The default comes from the trip's synced fields under that key. A null result leaves
            // the field empty.
            if (!defaultPreferenceKey.isEmpty()) {
                String defaultValue = TrawlerServer.getInstance().userSync.getTripField(tripId, defaultPreferenceKey);
                if (defaultValue != null) {
                    field.prePopulate(defaultValue);
                }
            }

            // Prefills auto-incrementing fields with the unique form instance number.
            if (object.optBoolean("autoIncrement")) {
                // A new form with no formNumber argument leaves the auto-increment field unfilled.
                if (formNumber != null) {
                    field.prePopulate(formNumber);
                }
            }

            if (object.optBoolean("autoFillCurrentDateTime")) {
                field.loadCurrentDateTime = true;
            }
        } catch (Exception e) {
            return null;
        }

        // Only fields that were created successfully reach this point. Each one is added to the
        // validator and to the list of fields with enabling logic.
        formScreen.getValidator().addField(field);
        formScreen.fieldEnablers.add(field);

        if (formInstanceTitle != null) {
            field.formInstanceTitle = formInstanceTitle;
        }

        return field;
    }

    /**
     * Example: "EditTextField" becomes "com.lanleria.trawler.preferences.fields.EditTextField".
     */
    private String qualifyFieldClassName(String className) {
        return "com.lanleria.trawler.preferences.fields." + className;
    }

    /**
     * Left empty because the fields are created from JSON in onCreateView rather than from a
     * preference resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    private void showError(Exception e) {
        // Assumes the host activity is a MainActivity.
        Helpers.showInvalidFormError(e, ((MainActivity) getActivity()));
    }

    /**
     * Only direct children of formScreen are checked, so a NauticalPositionField nested inside a
     * group field does not receive this call. The three helpers below follow the same rule.
     */
    private void notifyFieldsDestroyed() {
        for (int i = 0; i < formScreen.getPreferenceCount(); i++) {
            Preference preference = formScreen.getPreference(i);
            if (preference instanceof NauticalPositionField) {
                ((NauticalPositionField) preference).onParentDestroyed();
            }
        }
    }

    private void notifyFieldsStopped() {
        for (int i = 0; i < formScreen.getPreferenceCount(); i++) {
            Preference preference = formScreen.getPreference(i);
            if (preference instanceof NauticalPositionField) {
                ((NauticalPositionField) preference).onParentStopped();
            }
        }
    }

    private void notifyFieldsPaused() {
        for (int i = 0; i < formScreen.getPreferenceCount(); i++) {
            Preference preference = formScreen.getPreference(i);
            if (preference instanceof NauticalPositionField) {
                ((NauticalPositionField) preference).onParentPaused();
            }
        }
    }

    private void notifyFieldsResumed() {
        for (int i = 0; i < formScreen.getPreferenceCount(); i++) {
            Preference preference = formScreen.getPreference(i);
            if (preference instanceof NauticalPositionField) {
                ((NauticalPositionField) preference).onParentResumed();
            }
        }
    }

    // Loads only the first half of a form with more than 30 fields; the rest is loaded after layout.
    private void loadFields(JSONArray array, boolean isNew, View rootView) {
        // For example, 41 fields give 41 / 2 = 20. Indices 0 to 19 load now, and indices 20 to 40
        // load in the task posted by onCreateView. With 30 or fewer fields, everything loads here.
        fieldCount = array.length();
        if (fieldCount > 30) {
            addFieldsRange(0, array.length() / 2, array, formScreen, isNew, rootView);
        } else {
            addFieldsRange(0, array.length(), array, formScreen, isNew, rootView);
        }
    }

    /**
     * The dialog is given this fragment as its target with request code 100.
     */
    private void showDeleteDialog() {
        ConfirmDeleteDialogFragment deleteDialogFragment =
                new ConfirmDeleteDialogFragment(100);
        deleteDialogFragment.setTargetFragment(this, 100);
        deleteDialogFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DeleteFormDialogFragment");
    }

    /**
     * Parses the formFile argument string into a data-file object on each call.
     */
    public FormDataFile getFormData() {
        return FormStorage.fromJson(formFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the trip summary saved by onSaveInstanceState only when no summary is currently
        // set.
        if (Helpers.getCallback() == null && savedInstanceState != null) {
            if (savedInstanceState.containsKey("TRIP_SUMMARY_INFO")) {
                Helpers.setCallback(Helpers.getSerializableCompat(savedInstanceState, "TRIP_SUMMARY_INFO", ProgressRecord.class));
            }
        }

        FormFragment.instance = this;
        // The flag stays true until the posted task in onCreateView has finished loading fields.
        TrawlerActivity.isLoadingForm = true;
        // Retaining the instance keeps rootView, formScreen and setMaps across configuration
        // changes, which is why onCreateView reuses rootView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The code assumes the arguments exist; a fragment created without them fails on the next
        // line.
        Bundle args = getArguments();
        formJson = args.getString(FormFragment.jsonKey);
        isNew = args.getBoolean(FormFragment.newKey);
        isNewForm = isNew;
        formFile = args.getString(FormFragment.fileKey);
        formNumber = args.getString("formNumber");
        shouldShowFormNumber = args.getBoolean("shouldShowFormNumber");
        tripId = args.getString("tripId");
        formId = args.getString("formId", "");
        // With an explicit "formTitle", formInstanceTitle stays null. The title code in onCreateView and
        // createField then skips it.
        if (args.containsKey("formTitle")) {
            formTitle = args.getString("formTitle");
        } else {
            formTitle = args.getString("formInstanceTitle") + " " + formNumber;
            formInstanceTitle = args.getString("formInstanceTitle");
        }

        isTopLevelPrompt = args.getBoolean("isTopLevelPrompt", false);
        isEditMode = args.getBoolean("isEditMode", false);
        isSingleton = args.getBoolean("isSingleton", false);
        isSubmittableSingleton = args.getBoolean("isSubmittableSingleton", false);
        // isSubForm and isEditable have no explicit default, so they are false when absent.
        isSubForm = args.getBoolean("isSubForm");
        isFormDownloaded = args.getBoolean("isFormDownloaded", false);
        isEditable = args.getBoolean("isEditable");
        if (args.containsKey("startEndDateTimeValidation")) {
            startEndDateTimeValidation = args.getString("startEndDateTimeValidation");
        }

        // A table row's sub-form has no "formId" (read as ""). Only set forms outside the top-level prompt register
        // this fragment as the shared static delegate for tow validation, submit and overlap
        // callbacks.
        if (!isTopLevelPrompt && (formId.equals("ObserverSet") || formId.equals("FishermanSet"))) {
            DateField.validateTowsDelegate = this;
            EditTextField.validateTowsDelegate = this;
            FormScreen.submitCallback = this;
            OverlapCheckTask.listener = this;
        }

        // Sets the shared preferences file name used by preference fields created through this
        // fragment's manager.
        getPreferenceManager().setSharedPreferencesName("_invalid");

        // Restores the session if no user is loaded.
        if (TrawlerActivity.currentUser == null) {
            // Called only when no user is loaded. If the restore still leaves currentUser null,
            // userId stays null.
            SessionLoader.restoreSession((TrawlerActivity) getActivity());
        }

        if (TrawlerActivity.currentUser != null) {
            // userId is concatenated with tripId to form the key into
            // TrawlerActivity.towOverlapChecks.
            userId = TrawlerActivity.currentUser.getUserId();
        }
    }

    /**
     * Returns false before buildForm has created formScreen. Like the notify helpers, it checks
     * top-level fields only.
     */
    public boolean hasNauticalPositionField() {
        if (formScreen == null) {
            return false;
        }
        for (int i = 0; i < formScreen.getPreferenceCount(); i++) {
            Preference preference = formScreen.getPreference(i);
            if (preference instanceof NauticalPositionField) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hail-in item is kept only for DSM users and the hail-out item only for Skipper users.
     * When user info is missing, both stay. New forms have nothing to delete, so the delete item
     * is removed for them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.form, menu);
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null && mainActivity.getUserInfo() != null) {
            if (mainActivity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.DSM) {
                menu.removeItem(R.id.action_add_hail_in);
            }

            if (mainActivity.getUserInfo().getUserTypeAsEnum() != UserInfo.UserType.Skipper) {
                menu.removeItem(R.id.action_add_hail_out);
            }
        }
        if (isNewForm) {
            menu.removeItem(R.id.action_delete_current_form);
        }

        // We only add this as a menu item if there is a nautical position field in this form and location services are enabled.
        if (hasNauticalPositionField() && AppConfigProvider.getInstance().isLocationEnabled()) {
            // The icon starts in its connecting state. The timer below decides whether its
            // animation runs.
            MenuItem gpsIcon = menu.add(0, R.id.connecting_id, 0, R.string.location_status_connecting);
            gpsIcon.setIcon(R.drawable.gps_animating);
            gpsIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            gpsIcon.setEnabled(true);
            // This cast assumes the gps_animating drawable is an animation list.
            final AnimationDrawable connectingGPSAnimation = (AnimationDrawable) gpsIcon.getIcon();
            io.reactivex.disposables.Disposable startGPSAnimation;

            // After half a second, stops or starts the GPS animation depending on the location status.
            if (LocationServiceManager.isLocationAvailable()) {
                // Stops the GPS animation.
                startGPSAnimation = io.reactivex.Observable.timer(500, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), false, 100).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(new io.reactivex.functions.Consumer<Long>() {
                            @Override
                            public void accept(Long l) {
                                connectingGPSAnimation.stop();
                            }
                        });
            } else {
                // When no location is available yet, the icon keeps animating to show that it is
                // still connecting.
                startGPSAnimation = io.reactivex.Observable.timer(500, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), false, 100).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(new io.reactivex.functions.Consumer<Long>() {
                            @Override
                            public void accept(Long l) {
                                connectingGPSAnimation.start();
                            }
                        });
            }

            // Collected so that onDestroy disposes the pending animation task together with the others.
            disposables.add(startGPSAnimation);
        } else {
            // Without a position field, or with location disabled, any connecting item already in
            // the menu is disabled rather than removed.
            MenuItem connectingIcon = menu.findItem(R.id.connecting_id);
            if (connectingIcon != null) {
                connectingIcon.setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // May be null when no trip summary has been set. In that case the summary views keep their
        // layout text.
        final ProgressRecord progressRecordFromParent = Helpers.getCallback();

        // The title is set here only when formInstanceTitle exists. A form opened with an explicit
        // "formTitle" keeps whatever title the activity already shows.
        if (formInstanceTitle != null) {
            if (shouldShowFormNumber) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(formTitle);
            } else {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(formInstanceTitle);
            }
        }

        // The whole build runs once per retained fragment. Later calls return the same rootView
        // with its fields intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_form, container, false);
            fieldContainer = rootView.findViewById(R.id.container);
            hiddenFocusLayout = rootView.findViewById(R.id.hiddenFocusableLinearLayout);
            LinearLayout summaryLayout = rootView.findViewById(R.id.tripSummaryContainer);

            // Conceals trip summary actionbar in form view if topLevelPrompt is true.
            if (!isTopLevelPrompt) {
                summaryLayout.setVisibility(View.VISIBLE);
            } else {
                summaryLayout.setVisibility(View.GONE);
            }
            scrollView = rootView.findViewById(R.id.form_scroll_view);

            hailNumberView = rootView.findViewById(R.id.hailNumber);
            hailNumberView.setVisibility(View.VISIBLE);
            tripStatusView = rootView.findViewById(R.id.tripStatus);
            tripStatusView.setVisibility(View.VISIBLE);
            tripDateView = rootView.findViewById(R.id.tripDate);
            vesselNameView = rootView.findViewById(R.id.vesselName);
            vesselNameView.setVisibility(View.VISIBLE);
            totalRetainedWeightView = rootView.findViewById(R.id.totalRetainedWeight);
            // This visibility is overridden just below according to the user type.
            totalRetainedWeightView.setVisibility(View.VISIBLE);

            errorSummaryView = rootView.findViewById(R.id.errorSummaryView);
            errorSummaryView.setVisibility(View.GONE);
            errorTitleView = rootView.findViewById(R.id.errorTitle);
            errorDescriptionView = rootView.findViewById(R.id.errorDescription);

            // Unlike onCreateOptionsMenu, this block calls getUserInfo without a null check.
            MainActivity activity = ((MainActivity) getActivity());
            formSaver = (FormFileStore) activity.getFormSaver();

            // Shows retained catch for Skipper and ASO users.
            if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper || activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
                totalRetainedWeightView.setVisibility(View.VISIBLE);
            } else {
                totalRetainedWeightView.setVisibility(View.GONE);
            }

            // A hail number of 12 gives "Hail Out #12" for most users and "Hail In #12" for DSM
            // users.
            String hailStringFormat = "Hail Out #%s";
            if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM) {
                hailStringFormat = "Hail In #%s";
            }

            // Import and display trip information if the trip summary exists.
            if (progressRecordFromParent != null) {
                if (progressRecordFromParent.getHailNumber() != null) {
                    hailNumberView.setText(String.format(hailStringFormat, progressRecordFromParent.getHailNumber()));
                }
                if (progressRecordFromParent.getTripDate() != null) {
                    tripDateView.setText(progressRecordFromParent.getTripDate());
                }
                if (progressRecordFromParent.getVesselName() != null) {
                    vesselNameView.setText(progressRecordFromParent.getVesselName());
                }
                if (progressRecordFromParent.getTripStatus() != null) {
                    tripStatusView.setText(progressRecordFromParent.getTripStatus());
                } else {
                    // A missing status clears the text, whereas the other summary values keep
                    // their previous text.
                    tripStatusView.setText("");
                }
                // For example, 2500 shows as "2,500 lbs".
                totalRetainedWeightView.setText(weightFormat.format(progressRecordFromParent.getTotalRetainedWeight()) + " lbs");
            }

            // Remove all existing views from container.
            fieldContainer.removeAllViews();

            // Initialize top level form.
            buildForm(formJson, isNew, rootView);

            // buildForm has just created formScreen. Every property below must be set before
            // initialize reads them.
            formScreen.scrollView = scrollView;
            formScreen.messageView = rootView.findViewById(R.id.form_status_header_view);
            formScreen.errorView = rootView.findViewById(R.id.custom_validation_header_text_view);
            formScreen.showHailIn = isTopLevelPrompt;
            formScreen.hasRecord = isEditMode;
            formScreen.isSingleton = isSingleton;
            formScreen.isSubmittableSingleton = isSubmittableSingleton;
            formScreen.isSubForm = isSubForm;
            formScreen.isFormDownloaded = isFormDownloaded;
            formScreen.isEditable = isEditable;
            formScreen.jsonData = startEndDateTimeValidation;
            formScreen.primaryField = currentField;

            // Runs after the first half of the fields has been added and configured.
            formScreen.initialize();

            // Posting defers this block until after onCreateView returns and the view is attached,
            // so the scroll view and field views exist.
            scrollView.post(new Runnable() {
                @Override
                public void run() {

                    // Values of 0 and 0 mean nothing was saved, or the saved position was the top.
                    if (scrollX > 0 || scrollY > 0) {
                        scrollView.scrollTo(scrollX, scrollY);
                    }

                    // Loads the second half of a large form.
                    if (formFields != null && fieldCount > 30) {
                        // Uses isNewForm, not the static isNew, because another instance may have
                        // overwritten isNew in the meantime.
                        addFieldsRange(fieldCount / 2, formFields.length(), formFields, formScreen, isNewForm, rootView);
                    }

                    // Updates conditional logic.
                    formScreen.setupView(((MainActivity) getActivity()), fieldContainer);

                    // Cleared only after every field is present and conditional logic has been
                    // applied.
                    TrawlerActivity.isLoadingForm = false;

                    // Stores the pending values into the new form.
                    if (isNewForm && !isTopLevelPrompt) {
                        // The saved JSON is used as the base when present, and a missing one
                        // starts from an empty object.
                        FormDataFile formDataFile = getFormData();
                        JSONObject formJson = formDataFile.getJson();
                        if (formJson == null) {
                            formJson = new JSONObject();
                        }
                        // A static map of values collected before this form existed. It is cleared
                        // at the end so that the values are applied once.
                        Iterator mapIterator = TrawlerActivity.fieldValues.entrySet().iterator();
                        Map<String, Object> tempSetMap = new HashMap<>();
                        try {
                            while (mapIterator.hasNext()) {
                                Map.Entry item = (Map.Entry) mapIterator.next();
                                Log.d(TAG, "Saving new method" + item.getKey());
                                if (item.getValue() != null) {
                                    Log.d(TAG, "Value new method " + item.getValue());
                                }
                                try {
                                    // Tow keys are renamed for setMaps: set_number stays
                                    // set_number, start_date becomes towStartDate, start_time
                                    // becomes towStartTime, end_date becomes towEndDate and
                                    // end_time becomes towEndTime. A null value is stored as "".
                                    if (item.getKey().toString().equals("set_number")) {
                                        // Stores an empty value when the field has none.
                                        if (item.getValue() != null && item.getValue().toString() != null) {
                                            tempSetMap.put(item.getKey().toString(), item.getValue().toString());
                                        } else {
                                            tempSetMap.put(item.getKey().toString(), "");
                                        }
                                    }
                                    if (item.getKey().toString().equals("start_date")) {
                                        if (item.getValue() != null && item.getValue().toString() != null) {
                                            tempSetMap.put("towStartDate", item.getValue().toString());
                                        } else {
                                            tempSetMap.put("towStartDate", "");
                                        }

                                    }
                                    if (item.getKey().toString().equals("start_time")) {
                                        if (item.getValue() != null && item.getValue().toString() != null) {
                                            tempSetMap.put("towStartTime", item.getValue().toString());
                                        } else {
                                            tempSetMap.put("towStartTime", "");
                                        }

                                    }
                                    if (item.getKey().toString().equals("end_date")) {
                                        if (item.getValue() != null && item.getValue().toString() != null) {
                                            tempSetMap.put("towEndDate", item.getValue().toString());
                                        } else {
                                            tempSetMap.put("towEndDate", "");
                                        }
                                    }
                                    if (item.getKey().toString().equals("end_time")) {
                                        if (item.getValue() != null && item.getValue().toString() != null) {
                                            tempSetMap.put("towEndTime", item.getValue().toString());
                                        } else {
                                            tempSetMap.put("towEndTime", "");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Every pending key is copied, including non-tow keys. With
                                    // org.json, a null value removes that key from formJson
                                    // instead of storing it.
                                    formJson.put((String) item.getKey(), item.getValue());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            // A row is added only if at least one tow key was pending. The "isNew"
                            // flag lets updateDateTime and updateFormInstanceTowNumber find it.
                            if (tempSetMap.size() > 0) {
                                tempSetMap.put("isNew", true);
                                setMaps.add(tempSetMap);
                            }
                            formSaver.setJson(formJson);
                            Helpers.scanMediaFile(getActivity(), formDataFile);
                            if (unitOfMeasureListener != null) {
                                unitOfMeasureListener.updateUnitOfMeasure();
                            }
                            // Refreshes the biology sample summary through its static delegate, if
                            // one is set.
                            if (BiologySampleMeasurementField.delegate != null) {
                                BiologySampleMeasurementField.delegate.updateSummary();
                            }
                            TrawlerActivity.fieldValues.clear();
                        } catch (Exception e) {
                            // Abandons the autosave on unexpected errors.
                        }
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relays destruction to the top-level position fields before the disposables are released.
        notifyFieldsDestroyed();
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        // Each static callback is cleared only if it still points at this fragment, so a newer
        // fragment's registration stays in place.
        if (DateField.validateTowsDelegate == this) {
            DateField.validateTowsDelegate = null;
        }
        if (EditTextField.validateTowsDelegate == this) {
            EditTextField.validateTowsDelegate = null;
        }
        if (FormScreen.submitCallback == this) {
            FormScreen.submitCallback = null;
        }
        if (OverlapCheckTask.listener == this) {
            OverlapCheckTask.listener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Saves the scroll position.
        scrollX = scrollView.getScrollX();
        scrollY = scrollView.getScrollY();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        locationListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rebuilds the menu on every selection. Only the delete item is handled here; every other
        // item goes to the superclass.
        getActivity().invalidateOptionsMenu();
        if (item.getItemId() != R.id.action_delete_current_form) {
            return super.onOptionsItemSelected(item);
        }
        showDeleteDialog();
        return true;
    }

    /**
     * Copies only the tow fields of each stored row. A time is copied only when its date is
     * present, a missing set_number becomes "", and formNumber is copied as stored. Because rows
     * are appended, the mapsLoaded guard in the callers keeps repeat calls from adding duplicates.
     */
    void loadSetMaps() {
        if (formData == null) {
            // Returns before mapsLoaded is set, so each later check calls this again.
            return;
        }
        if (formData.metadataRows != null ) {
            for (Map<String, Object> setMap : formData.metadataRows) {
                Map<String, Object> tempMap = new HashMap<>();
                if (setMap.containsKey("towStartDate")) {
                    tempMap.put("towStartDate", setMap.get("towStartDate"));
                    if (setMap.containsKey("towStartTime")) {
                        tempMap.put("towStartTime", setMap.get("towStartTime"));
                    }
                }
                if (setMap.containsKey("towEndDate")) {
                    tempMap.put("towEndDate", setMap.get("towEndDate"));
                    if (setMap.containsKey("towEndTime")) {
                        tempMap.put("towEndTime", setMap.get("towEndTime"));
                    }
                }
                if (setMap.containsKey("set_number")) {
                    tempMap.put("set_number", setMap.get("set_number"));
                } else {
                    tempMap.put("set_number", "");
                }
                tempMap.put("formNumber", setMap.get("formNumber"));
                setMaps.add(tempMap);
            }
        }

        mapsLoaded = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (hiddenFocusLayout != null) {
            // Moves focus to the hidden layout before the fragment pauses, which takes it away
            // from the field being edited.
            hiddenFocusLayout.requestFocus();
        }
        // Must stay paired with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(setNumberReceiver);

        // A snackbar that is still showing is dismissed so it does not outlive the screen.
        if (SnackbarHolder.snackbar != null) {
            SnackbarHelper.dismissSnackbar(SnackbarHolder.snackbar);
        }

        FormFragment.locationListener = null;
        notifyFieldsPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relays resume to top-level position fields before the location service is reactivated.
        notifyFieldsResumed();

        if (AppConfigProvider.getInstance().isLocationEnabled() && LocationServiceHolder.getService() != null) {
            LocationServiceHolder.getService().setActive(true);
        }

        if (Helpers.getCallback() != null) {
            // Refreshes the retained weight, which may have changed while another screen was open.
            totalRetainedWeightView.setText(weightFormat.format(Helpers.getCallback().getTotalRetainedWeight()) + " lbs");
        }

        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
        // this receiver. Older versions register without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(setNumberReceiver, new IntentFilter("set_number_changed"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(setNumberReceiver, new IntentFilter("set_number_changed"));
        }

        final MainActivity mainActivity = (MainActivity) getActivity();
        // Set by the activity when a child screen returns. Each catch and sample field re-reads
        // its data, and then the flag is reset so the refresh runs once.
        if (mainActivity.childActivityReturned) {
            for (int i = 0; i < formScreen.getPreferenceCount(); i++) {
                Preference preference = formScreen.getPreference(i);
                if (preference instanceof ObserverCatchField) {
                    ((ObserverCatchField) preference).refresh();
                } else if (preference instanceof DocksideOffloadCatchField) {
                    ((DocksideOffloadCatchField) preference).refresh();
                } else if (preference instanceof FishermanCatchField) {
                    ((FishermanCatchField) preference).refresh();
                } else if (preference instanceof BiologySampleMeasurementField) {
                    ((BiologySampleMeasurementField) preference).refreshSummaryView();
                } else if (preference instanceof LengthFrequencyBiologySampleMeasurementField) {
                    ((LengthFrequencyBiologySampleMeasurementField) preference).refreshSummaryView();
                } else if (preference instanceof SharkBiologySampleLengthMeasurementField) {
                    ((SharkBiologySampleLengthMeasurementField) preference).refreshSummaryView();
                } else if (preference instanceof SharkBiologySampleStomachContentField) {
                    ((SharkBiologySampleStomachContentField) preference).refreshSummaryView();
                } else if (preference instanceof SalmonBiologySampleMeasurementField) {
                    ((SalmonBiologySampleMeasurementField) preference).refreshSummaryView();
                }
            }
            mainActivity.childActivityReturned = false;
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // For set forms, the summary is shown when towOverlapChecks has a result under tripId
        // concatenated with userId that lists at least one overlap. For example, trip "T7" and
        // user "u2" give the key "T7u2". Top-level prompts leave the summary's visibility
        // unchanged.
        if (!isTopLevelPrompt) {
            if (formId.equals("ObserverSet") || formId.equals("FishermanSet")) {
                if (TrawlerActivity.towOverlapChecks.containsKey(tripId + userId)) {
                    if (TrawlerActivity.towOverlapChecks.get(tripId + userId).getOverlaps().size() != 0) {
                        errorSummaryView.setVisibility(View.VISIBLE);

                        // Builds the error summary header and description for the error summary.
                        Helpers.displayEntries(tripId, userId, errorTitleView, errorDescriptionView);
                    } else {
                        errorSummaryView.setVisibility(View.GONE);
                    }
                } else {
                    errorSummaryView.setVisibility(View.GONE);
                }
            } else {
                errorSummaryView.setVisibility(View.GONE);
            }
        }
    }

    // Saving instance state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the trip summary after recreation.
        outState.putSerializable("TRIP_SUMMARY_INFO", Helpers.getCallback());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Relays the stop to top-level position fields.
        notifyFieldsStopped();
    }

    // Shows the error summary for the trip.
    @Override
    public void showErrorSummary() {
        errorSummaryView.setVisibility(View.VISIBLE);
        Helpers.displayEntries(tripId, userId, errorTitleView, errorDescriptionView);
    }

    // Checks the stored sets for overlapping tows.
    @Override
    public void checkTowOverlap() {
        if (!mapsLoaded) {
            loadSetMaps();
        }
        new OverlapCheckTask(getActivity(), setMaps, tripId).execute();
    }

    @Override
    public void hideErrorSummary() {
        errorSummaryView.setVisibility(View.GONE);
    }

    /**
     * Adds the descriptors from fromIndex up to, but not including, toIndex under
     * parentFieldContainer. Group fields recurse into their "items" array. A descriptor that
     * cannot be read stops the remaining fields at that level after showing an error, while a
     * field that createField cannot build is skipped.
     */
    public void addFieldsRange(int fromIndex, int toIndex, JSONArray formJson, PreferenceGroup parentFieldContainer, boolean isNew, View rootView) {
        JSONObject fieldJson;
        FormFieldBase field;
        for (int i = fromIndex; i < toIndex; i++) {
            try {
                fieldJson = formJson.getJSONObject(i);
            } catch (JSONException e) {
                showError(e);
                return;
            }

            field = createField(fieldJson, isNew);
            if (field == null) {
                continue;
            }
            parentFieldContainer.addPreference(field);
            View view = field.getView();
            // Every field view, nested children included, goes into the same flat container.
            // Nesting exists only in the preference hierarchy.
            fieldContainer.addView(view);
            if (isTopLevelPrompt) {
                // On the top-level prompt, certain views are handed to formScreen by
                // case-insensitive title or key: the trip number edit text, the vessel spinner,
                // and the mandate radio group.
                if (field.getTitle().toString().equalsIgnoreCase("Hail In #") || field.getTitle().toString().equalsIgnoreCase("File #") || field.getTitle().toString().equalsIgnoreCase("Hail Out #")) {
                    LinearLayout view1 = (LinearLayout) view;
                    formScreen.tripIdView = view1.findViewById(R.id.editText);
                }
                if (field.getTitle().toString().equalsIgnoreCase("Vessel")) {
                    LinearLayout view1 = (LinearLayout) view;
                    formScreen.categorySpinner = view1.findViewById(R.id.spinner);
                }
                if (field.getKey().equalsIgnoreCase("mandate_ssr_catch")) {
                    LinearLayout view1 = (LinearLayout) view;
                    formScreen.yesNoGroup = view1.findViewById(R.id.radioButtons);
                }
            }
            // The cast through Object allows the instanceof test, since FormFieldBase is not
            // declared as a PreferenceGroup.
            if ((Object) field instanceof PreferenceGroup) {
                JSONArray childFields = null;
                try {
                    childFields = fieldJson.getJSONArray("items");
                } catch (JSONException e) {
                    showError(e);
                    return;
                }
                // Adds the child fields of a group field.
                addFieldsRange(0, childFields.length(), childFields, (PreferenceGroup) (Object) field, isNew, rootView);
            }
        }
    }

    // Builds the form screen and loads its fields.
    public void buildForm(String formJson, boolean isNew, View rootView) {
        // Each call creates a new FormScreen, which replaces the previous one and its validator
        // registrations.
        formScreen = new FormScreen(((AppCompatActivity) getActivity()), getPreferenceManager(), formId, tripId);

        // 'formJson' is the string that represents the form for the user
        try {
            // An unparsable definition shows the invalid-form error and leaves formScreen without
            // any fields.
            formFields = new JSONArray(formJson);
            loadFields(formFields, isNew, rootView);
        } catch (JSONException e) {
            showError(e);
        }
    }

    /**
     * Deletes the form's data file and leaves the screen, then sets
     * FormListFragment.pendingSelection to 1.
     */
    public void resetForm() {
        FormDataFile formDataFile = getFormData();
        formDataFile.delete();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportFragmentManager().popBackStack();
        FormListFragment.pendingSelection = 1;
    }

}

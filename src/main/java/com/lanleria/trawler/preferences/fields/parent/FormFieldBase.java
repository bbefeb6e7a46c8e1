/*
 * Common base for form fields built from a JSON field definition. The constructor reads the key,
 * title, summary, default, required flag, length and numeric bounds, regex and helper text, and
 * takes the current form's FormDataStore from MainActivity. When the field is attached to the
 * preference hierarchy, its stored value or default goes to the subclass through loadJson. Saves
 * flow back through saveState to the store, gated by TrawlerActivity.isLoadingForm so that loading
 * a form does not write it back. Non-persistent fields carry their JSON across instance-state
 * saves in a parcel.
 */
package com.lanleria.trawler.preferences.fields.parent;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms.FormDataStore;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.FormFragment;
import com.lanleria.trawler.preferences.fields.support.FieldEnabler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormFieldBase extends PreferenceBase implements View.OnClickListener, FieldEnabler {
    private static String TAG  = "FormFieldBase";
    protected TextView summaryView;
    protected TextView titleView;
    public String formInstanceTitle;

    public boolean loadCurrentDateTime;
    public boolean prePopulate = false;

    protected boolean enabled = true;
    protected boolean isRequired;
    private Object defaultValue;
    protected int minLength;
    protected int maxLength;
    protected boolean numbersOnly;
    protected boolean useNumericKeyboard;
    protected boolean allowDecimalKeyboard;

    /**
     * Numeric bounds. Each applies only when its evaluate flag is set, which the constructor does
     * when the matching key is present.
     */
    protected double minNumberInclusive;
    protected boolean evaluateMinInclusive;
    protected double minNumberExclusive;
    protected boolean evaluateMinExclusive;
    protected double maxNumberInclusive;
    protected boolean evaluateMaxInclusive;
    protected double maxNumberExclusive;
    protected boolean evaluateMaxExclusive;


    String helperText  = "";
    protected String  regex;
    protected String  regexMessage;
    private FormDataStore saver;
    protected TextView helperTextView;
    /**
     * Scratch flag, reset at the start of each save method and read only within that call.
     */
    boolean needsSave;
    LinearLayout headerContainer;
    String fieldClass;
    String timeKey = ""; // key of the field storing the time
    public boolean hasValidated;
    protected boolean hasErrors;

    public FormFieldBase(final Context context, final JSONObject fieldJson) throws JSONException {
        super(context, null, 0);
        setLayoutResource(R.layout.pref_default);

        setKey(fieldJson.optString("key"));
        setTitle(fieldJson.optString("title"));
        setSummary(fieldJson.optString("summary"));
        // opt keeps null when the key is absent, so loadSavedValue only has a real fallback when a
        // default is defined.
        this.defaultValue  = fieldJson.opt("default");
        this.isRequired    = fieldJson.optBoolean("required");
        this.minLength     = fieldJson.optInt("minLength");
        this.maxLength     = fieldJson.optInt("maxLength");
        this.numbersOnly   = fieldJson.optBoolean("numbersOnly");

        if (fieldJson.has("helperText")) {
            helperText   = fieldJson.getString("helperText");
        }

        // optDouble gives NaN for a non-numeric value, while the evaluate flag is still set.
        if (fieldJson.has("greaterThanOrEqualTo")) {
            this.minNumberInclusive   = fieldJson.optDouble("greaterThanOrEqualTo");
            this.evaluateMinInclusive = true;
        }

        if (fieldJson.has("greaterThan")) {
            this.minNumberExclusive   = fieldJson.optDouble("greaterThan");
            this.evaluateMinExclusive = true;
        }


        if (fieldJson.has("lessThanOrEqualTo")) {
            this.maxNumberInclusive   = fieldJson.optDouble("lessThanOrEqualTo");
            this.evaluateMaxInclusive = true;
        }

        if (fieldJson.has("lessThan")) {
            this.maxNumberExclusive   = fieldJson.optDouble("lessThan");
            this.evaluateMaxExclusive = true;
        }

        if (fieldJson.has("class")) {
            this.fieldClass = fieldJson.getString("class");
        }

        // The definition must have a "class" entry, since fieldClass is dereferenced here and in
        // loadSavedValue.
        if (fieldClass.equals("DateField")) {
            if (fieldJson.has("timeKey")) {
                timeKey = fieldJson.getString("timeKey");
            }
        }

        this.useNumericKeyboard   = fieldJson.optBoolean("useNumericKeyboard");
        this.allowDecimalKeyboard = fieldJson.optBoolean("allowDecimal");

        this.regex        = fieldJson.optString("regex");
        this.regexMessage = fieldJson.optString("regexMessage");

        // The context must be a MainActivity. A null form handle turns every save and load into a
        // no-op.
        this.saver    = ((MainActivity)context).getCurrentFormHandle();
    }

    /**
     * The store is written only while no form is loading. While one is loading, a new form
     * that is pre-populating or defaulting to the current date-time queues the value in
     * fieldValues instead, and otherwise nothing is written.
     */
    private void internalSave(Object value) {
        needsSave = false;

        if (!TrawlerActivity.isLoadingForm) {
            needsSave = true;
        }
        else {
            if (prePopulate && FormFragment.isNew) {
                TrawlerActivity.fieldValues.put(getKey(), value);
            }
            else {
                if (loadCurrentDateTime && FormFragment.isNew) {
                    TrawlerActivity.fieldValues.put(getKey(), value);
                }
            }
        }

        if (needsSave) {
            if (this.saver != null) {
                prePopulate = false; // only allow pre-populate on first save, then behaves normally
                this.saver.save(getKey(), value);
            }
        }
    }

    /**
     * Called from onAttachedToHierarchy. A stored null falls back to the definition's default.
     * Date fields also receive the value saved under timeKey, or "" when there is none, through
     * the two-argument loadJson.
     */
    private void loadSavedValue() {
        if (this.saver != null) {
            Object value = this.saver.load(getKey());
            if (value == null) {
                value = defaultValue;
            }
            if (fieldClass.equals("DateField")) {
                Object timeValue = this.saver.load(timeKey);
                if (timeValue == null) {
                    timeValue = "";
                }
                loadJson(value, timeValue);
            }
            else {
                loadJson(value);
            }
        }
    }

    /**
     * A click listener is wired only if the field is enabled at bind time. Without usable helper
     * text, either because the layout has no helper view or because the text is empty or the
     * string "null", the header gets a 30-pixel bottom margin instead.
     */
    @Override
    public void bindView(View view) {
        super.bindView(view);

        if (enabled) {
            view.setOnClickListener(this);
        }

        this.titleView = (TextView) view.findViewById(R.id.title);
        helperTextView = (TextView)view.findViewById(R.id.helperTextView);
        headerContainer = view.findViewById(R.id.headerContainer);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 30);
        if (helperTextView != null) {
            if (helperText.length() <= 0 || helperText.equals("null")) {
                helperTextView.setVisibility(View.GONE);

                if (headerContainer != null) {
                    headerContainer.setLayoutParams(layoutParams);
                }
            } else {
                helperTextView.setText(helperText);
            }
        } else {
            if (headerContainer != null) {
                headerContainer.setLayoutParams(layoutParams);
            }
        }

        if (this.titleView != null) {
            this.titleView.setText(this.getTitle());
            this.titleView.setEnabled(enabled);
        }

        this.summaryView = (TextView) view.findViewById(R.id.summary);
        if (this.summaryView != null) {
            this.summaryView.setText(this.getSummary());
        }
    }

    public abstract void clearFocusFromField();

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        loadSavedValue();
    }

    /**
     * Only a SavedState made by onSaveInstanceState carries field data; any other state goes
     * straight to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        loadJson(myState.savedData);
    }

    /**
     * Non-persistent fields wrap the superclass state together with toJson(), which
     * onRestoreInstanceState later passes to loadJson.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            return superState; // no need to save instance state
        }

        SavedState myState = new SavedState(superState);
        myState.savedData = toJson();
        return myState;
    }

    /**
     * The flag is set before saving, so that while a new form loads, internalSave queues the value
     * in fieldValues. The first real save clears it.
     */
    public void prePopulate(Object value) {
        prePopulate = true;
        loadJson(value);
        internalSave(value);
    }

    /**
     * Saves toJson() unless Helpers.hasZeroValue() is true. There is no loading-form check here;
     * internalSave applies its own.
     */
    public void saveState(boolean includeDateValue) {
        if (!Helpers.hasZeroValue()) {
            internalSave(toJson());
        }
    }

    @Override
    public void setSummary(CharSequence newValue) {
        super.setSummary(newValue);
        if (this.summaryView != null) {
            this.summaryView.setText(this.getSummary());
        }
    }

    /**
     * Saves only while no form is loading or while pre-populating a new form. In the latter case
     * internalSave queues the value rather than storing it.
     */
    public void saveState() {
        needsSave = false;

        if (!TrawlerActivity.isLoadingForm) {
            needsSave = true;
        }
        else {
            if (prePopulate && FormFragment.isNew) {
                needsSave = true;
            }
        }

        if (needsSave) {
            internalSave(toJson());
        }
    }

    /**
     * Follows the same rules as internalSave(Object), but stores and queues under the given key
     * instead of the field's own key.
     */
    private void internalSave(Object value, String key) {
        needsSave = false;

        if (!TrawlerActivity.isLoadingForm) {
            needsSave = true;
        }
        else {
            if (prePopulate && FormFragment.isNew) {
                TrawlerActivity.fieldValues.put(key, value);
            }
            else {
                if (loadCurrentDateTime && FormFragment.isNew) {
                    TrawlerActivity.fieldValues.put(key, value);
                }
            }
        }

        if (needsSave) {
            if (this.saver != null) {
                prePopulate = false;
                this.saver.save(key, value);
            }
        }
    }

    /**
     * Unlike saveState(), a loading new form passes here when loadCurrentDateTime is set, not
     * prePopulate. The value comes from toJson(key), and a null key is treated as empty.
     */
    public void saveState(String key) {
        needsSave = false;

        if (!TrawlerActivity.isLoadingForm) {
            needsSave = true;
        }
        else {
            if (loadCurrentDateTime && FormFragment.isNew) {
                needsSave = true;
            }
        }

        if (needsSave) {
            Object value = toJson(key);
            if (key == null) {
                key = "";
            }
            // an empty key saves under this field's own key
            if (key.isEmpty()) {
                internalSave(value);
            }
            else {
                internalSave(value, key);
            }
        }
    }

    /**
     * Parcels savedData wrapped as {"data": value} in a JSON string, and reading unwraps the same
     * key, so a string or JSONObject value survives the round trip.
     */
    private static class SavedState extends Preference.BaseSavedState {
        Object savedData;

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            JSONObject json = new JSONObject();
            try {
                json.put("data", savedData);
                dest.writeString(json.toString());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * If the parcel's string fails to parse, savedData is null and the restored field loads
         * null.
         */
        public SavedState(Parcel in) {
            super(in);
            try {
                JSONObject json = new JSONObject(in.readString());
                savedData = json.get("data");
            }
            catch (JSONException e) {
                e.printStackTrace();
                savedData = null;
            }
        }
    }

    // Loads the field with the given object
    public abstract void loadJson(Object jsonObj);
    /**
     * Used for date fields, with the separate time value supplied by loadSavedValue.
     */
    public abstract void loadJson(Object jsonObj, Object time);

    @Override
    public abstract void onClick(View view);

    // Converts data into a JSON object that can be saved
    public abstract Object toJson();

    /**
     * Value for one key, requested by saveState(String).
     */
    public abstract Object toJson(String key);

    public abstract boolean validateFormField();

    @Override
    public void disableField() {

    }

    @Override
    public void enableField() {

    }
}

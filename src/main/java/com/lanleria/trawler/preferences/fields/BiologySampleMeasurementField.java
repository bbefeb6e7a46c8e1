/*
 * Shows a read-only summary of the biology sample measurement records: how many samples there are,
 * and the first and last fish identifiers. Tapping the button opens
 * BiologySampleMeasurementFragment to view or edit them. The data lives in a separate form file,
 * not in this field's own JSON. parseFormFile fills formJSONObject and the "measurements" array
 * that refreshSummaryView reads. Binding and the click handler both re-read that file first, so
 * the summary and the fragment's arguments reflect its latest contents. A static delegate lets
 * other code ask the most recently built instance to refresh through updateSummary.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.BiologySampleMeasurementFragment;
import com.lanleria.trawler.preferences.fields.parent.ChildRecordFormFieldBase;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiologySampleMeasurementField extends ChildRecordFormFieldBase implements DateField.UpdateBiologyField {
    private final static String TAG = BiologySampleMeasurementField.class.getSimpleName();
    /**
     * Every constructor overwrites this, so only the last BiologySampleMeasurementField built
     * receives updateSummary calls made through it.
     */
    public static DateField.UpdateBiologyField delegate;
    private TextView totalSamplesCount;
    private TextView startingFishNumber;
    private TextView endingFishNumber;
    private Button editCatchButton;
    private LinearLayout hiddenFocusableLinearLayout;
    private Context _ctx;

    public BiologySampleMeasurementField(Context context, JSONObject jsonObject) throws JSONException {
        super(context, jsonObject);
        delegate = this;
        _ctx = context;
        setLayoutResource(R.layout.biology_sample_measurement_field);
        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        bindView(view);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        // The file is read before the views are looked up because the sample count set below needs
        // formJSONArray.
        this.readFormFile();

        this.editCatchButton = (Button) view.findViewById(R.id.catch_edit_button);
        this.totalSamplesCount = (TextView) view.findViewById(R.id.totalSamplesCount);
        this.startingFishNumber = (TextView) view.findViewById(R.id.startingFishNumber);
        this.endingFishNumber = (TextView) view.findViewById(R.id.endingFishNumber);
        this.hiddenFocusableLinearLayout = (LinearLayout) view.findViewById(R.id.hiddenFocusableLinearLayout);

        // Falls back to an empty array when there is no file or no measurements, so length() shows
        // 0 rather than throwing.
        if (this.formJSONArray == null) {
            this.formJSONArray = new JSONArray();
        }

        this.totalSamplesCount.setText(String.valueOf(this.formJSONArray.length()));
        this.refreshSummaryView();

        // set listener
        editCatchButton.setOnClickListener(this);
    }

    // -------------------------------------------------------------

    @Override
    public void disableField() {
        super.disableField();
        // The button stays clickable in both states; onClick never checks enabled, so only its
        // label changes between the view and edit wording.
        this.enabled = false;
        editCatchButton.setText(this.getContext().getResources().getString(R.string.view_catch));
    }

    @Override
    public void enableField() {
        super.enableField();
        this.enabled = true;
        editCatchButton.setText(this.getContext().getResources().getString(R.string.edit_catch));
    }

    @Override
    public boolean validateFormField() { return true; }

    @Override
    public void clearFocusFromField() {
        //nothing to do
    }

    @Override
    public Object toJson() { return null; }

    @Override
    public void loadJson(Object json) { }

    @Override
    public void loadJson(Object json, Object picFilePathsJSON) { }

    @Override
    public Object toJson(String directoryName) { return null; }

    // -------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Moves focus onto the hidden layout, taking it off whatever view held it before the
        // fragment replaces the screen.
        hiddenFocusableLinearLayout.requestFocus();

        // Re-read here so the bundle carries any changes written to the file since binding.
        this.readFormFile();

        this.userId = this.getUserId();

        Bundle b = this.buildBundleFormData();

        Fragment frag = new BiologySampleMeasurementFragment();
        frag.setArguments(b);

        // hand the fragment over to the main activity
        ((MainActivity) this._ctx).showFragment(frag);
    }

    @Override
    protected void parseFormFile(FormDataFile fdfile) {
        // When the file has no JSON, the early return leaves formJSONArray as it was from any
        // earlier read.
        formJSONObject = fdfile.getJson();
        if (formJSONObject == null) {
            return;
        }

        // Reset first so an array from an earlier read does not survive. A missing or non-array
        // "measurements" value then ends as an empty array.
        this.formJSONArray = null;
        if (formJSONObject != null && formJSONObject.has("measurements")) {
            try {
                this.formJSONArray = formJSONObject.getJSONArray("measurements");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.formJSONArray == null) {
            this.formJSONArray = new JSONArray();
        }
    }

    @Override
    public String keyFormJsonArray() {
        // Names handed back to the base class for this record's measurements array, form object
        // and file path.
        return "measurementsJSONArray";
    }
    @Override
    public String keyFormJsonObject() {
        return "measurementsFormJSONObject";
    }
    @Override
    public String keyFormFilePath() {
        return "measurementsFormFilePath";
    }

    public void refreshSummaryView() {
        // -1 marks "no fish number seen yet" for both bounds.
        int startingValue = -1;
        int endingValue = -1;

        this.readFormFile();

        if (formJSONArray == null) {
            formJSONArray = new JSONArray();
        }

        // Starts as the current date, and that is the year used if reading sample_date throws.
        Calendar trip_date = new GregorianCalendar();

        if (formJSONArray.length() > 0) {
            try {
                // The first entry with a fish number seeds both bounds and later entries only widen them. A JSONException
                // stops the loop but keeps the bounds found so far.
                for (int i = 0; i < formJSONArray.length(); i++) {
                    JSONObject j = (JSONObject)formJSONArray.getJSONObject(i);
                    if (j != null && j.has("fish_number")) {
                        // For fish numbers 12, 7, 30: the first entry sets both bounds to 12, then
                        // 7 lowers the start and 30 raises the end, giving 7 and 30.
                        if (startingValue == -1) {
                            startingValue = j.getInt("fish_number");
                            endingValue = startingValue;
                        }
                        if (j.getInt("fish_number") < startingValue) {
                            startingValue = j.getInt("fish_number");
                        }
                        if (j.getInt("fish_number") > endingValue) {
                            endingValue = j.getInt("fish_number");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The views can be null when this runs through the delegate before bindView has found
        // them.
        if (this.totalSamplesCount != null) {
            this.totalSamplesCount.setText(String.valueOf(this.formJSONArray.length()));
        }

        String startingValString = "";
        String endingValString = "";

        if (this.formJSONObject != null && this.formJSONObject.has("sample_date")) {
            try {
                trip_date.setTime(Helpers.parseDate(this.formJSONObject.getString("sample_date"), "MM/dd/yyyy"));
                // samples taken up to Feb 20 count toward the previous year
                if (trip_date.get(Calendar.MONTH) < Calendar.FEBRUARY
                        || (trip_date.get(Calendar.MONTH) == Calendar.FEBRUARY && trip_date.get(Calendar.DAY_OF_MONTH) <= 20)) {
                    trip_date.set(Calendar.YEAR, trip_date.get(Calendar.YEAR) - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // %tY prints the four-digit season year, so both strings begin with the same year
            // prefix.
            startingValString = String.format("%tY", trip_date);
            endingValString = String.format("%tY", trip_date);
            String tripSerialID = null;
            if (Helpers.getCallback() != null) {
                tripSerialID = Helpers.getCallback().getTripSerialId();
            }
            if (tripSerialID != null) {
                // Appends the last four characters of the trip serial ID; an ID shorter than four
                // characters makes substring throw.
                startingValString += tripSerialID.substring(tripSerialID.length() - 4);
                endingValString += tripSerialID.substring(tripSerialID.length() - 4);
            }
        }

        if (startingValue != -1) {
            // %1$04d zero-pads to four digits: fish 7 becomes "0007" and 12345 stays "12345". For
            // example, a year prefix, a serial ending "0815" and fish 7 give the year followed by
            // "08150007".
            startingValString = startingValString + String.format("%1$04d", startingValue);
        }
        if (endingValue != -1) {
            endingValString = endingValString + String.format("%1$04d", endingValue);
        }

        if (this.startingFishNumber != null) {
            // Shows "-" only when there is neither a sample date nor a fish number. A date with no
            // fish numbers shows just the year and serial part.
            this.startingFishNumber.setText(startingValString.isEmpty() ? "-" : startingValString);
        }

        if (this.endingFishNumber != null) {
            this.endingFishNumber.setText(endingValString.isEmpty() ? "-" : endingValString);
        }
    }

    // ----------------------------- UpdateBiologyField callback

    @Override
    public void updateSummary() {
        // Reached through the static delegate, so another screen can refresh this summary after
        // the measurements change.
        this.refreshSummaryView();
    }
}

/*
 * Summarises a list of length-frequency measurements kept in a separate form data file, showing
 * how many entries it holds and opening an editor for them. parseFormFile reads the "measurements"
 * array from the file's JSON, and bindView and refreshSummaryView display its length. onClick
 * re-reads the file and hands a bundle from buildBundleFormData to
 * LengthFrequencyMeasurementsFragment. The field stores no value itself: validation always passes
 * and both toJson forms return null.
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
import com.lanleria.trawler.measurements.LengthFrequencyMeasurementsFragment;
import com.lanleria.trawler.preferences.fields.parent.ChildRecordFormFieldBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LengthFrequencyBiologySampleMeasurementField extends ChildRecordFormFieldBase  {
    private static final String TAG = "BiologySampleMeasurementField";

    private Context _ctx;
    private TextView totalSamplesCount;
    private Button editCatchButton;
    private LinearLayout hiddenFocusableLinearLayout;

    public LengthFrequencyBiologySampleMeasurementField(Context context, JSONObject field) throws JSONException {
        super(context, field);

        _ctx = context;

        setLayoutResource(R.layout.length_frequency_biology_sample_measurement_field);

        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);

        bindView(view);
    }


    @Override
    public void bindView(View view) {
        super.bindView(view);

        readFormFile(); // Load up the formJSONObject and formJSONArray

        this.editCatchButton = view.findViewById(R.id.catch_edit_button);
        this.totalSamplesCount = view.findViewById(R.id.totalSamplesCount);
        this.hiddenFocusableLinearLayout = view.findViewById(R.id.hiddenFocusableLinearLayout);

        // An empty array stands in for missing data, so the count shows 0.
        if(formJSONArray==null) {
            this.formJSONArray = new JSONArray();
        }
        this.totalSamplesCount.setText(String.valueOf(formJSONArray.length()));

        this.editCatchButton.setOnClickListener(this);
    }

    @Override
    public boolean validateFormField() {
        return true;
    }

    @Override
    public Object toJson() {
        return null;
    }

    @Override
    public Object toJson(String sessionTimeUUID) {
        return null;
    }

    @Override
    public void loadJson(Object value) {

    }

    @Override
    public void loadJson(Object value1, Object value2) {

    }

    @Override
    public void clearFocusFromField() {

    }

    /**
     * Disabling and enabling change only the enabled flag and the button label; the button stays
     * wired to onClick in both states.
     */
    @Override
    public void disableField() {
        super.disableField();
        this.enabled = false;
        this.editCatchButton.setText(getContext().getResources().getString(R.string.view_catch));
    }

    @Override
    public void enableField() {
        super.enableField();
        this.enabled = true;
        this.editCatchButton.setText(getContext().getResources().getString(R.string.edit_catch));
    }

    /**
     * Returns early when the file has no JSON, leaving formJSONArray as it was. Otherwise a
     * missing or unreadable "measurements" entry becomes an empty array, so the count never reads
     * a null; for example, {"measurements":[a,b,c]} gives a count of 3.
     */
    @Override
    protected void parseFormFile(FormDataFile formDataFile) {
        formJSONObject = formDataFile.getJson();
        if(formJSONObject==null) {
            return;
        }

        formJSONArray = null;
        if(formJSONObject!=null && formJSONObject.has("measurements")) {
            try {
                formJSONArray = formJSONObject.getJSONArray("measurements");
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        if(formJSONArray == null) {
            formJSONArray = new JSONArray();
        }
    }


    /**
     * These keys name the measurements array, form object and form file path for the base class.
     */
    @Override
    public String keyFormJsonArray() {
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

    /**
     * Re-reads the file and updates the count, skipping the label if it was never bound.
     */
    public void refreshSummaryView() {
        readFormFile(); // Load up the formJSONObject and formJSONArray
        if(formJSONArray == null) {
            formJSONArray = new JSONArray();
        }
        if(totalSamplesCount !=null) {
            totalSamplesCount.setText(String.valueOf(formJSONArray.length()));
        }
    }

    @Override
    public void onClick(View view) {
        // Moves focus onto the hidden layout, away from any field being edited; re-reading the
        // file just before building the bundle gives the editor the latest stored measurements.
        hiddenFocusableLinearLayout.requestFocus();
        readFormFile();
        userId = getUserId();


		Bundle detailsBundle = buildBundleFormData();

		// The fragment receives the bundle as its arguments; the context given to the constructor
		// must be a MainActivity, which shows it.
		Fragment fragment = new LengthFrequencyMeasurementsFragment();
		fragment.setArguments(detailsBundle);

		((MainActivity) _ctx).showFragment(fragment);
    }
}

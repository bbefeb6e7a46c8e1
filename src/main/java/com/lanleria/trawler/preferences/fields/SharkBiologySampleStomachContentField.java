/*
 * Shows how many stomach-content records a child form file holds, and opens
 * StomachContentsFragment to edit them. Unlike the sibling sample fields, parseFormFile sets an
 * empty array even when the file's JSON is null. bindView and refreshSummaryView read
 * formJSONArray.length() directly after readFormFile. The field adds nothing to the parent form's
 * JSON, and its three key methods return the same strings as SalmonBiologySampleMeasurementField.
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
import com.lanleria.trawler.measurements.StomachContentsFragment;
import com.lanleria.trawler.preferences.fields.parent.ChildRecordFormFieldBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharkBiologySampleStomachContentField extends ChildRecordFormFieldBase {

    private static final String TAG = SharkBiologySampleStomachContentField.class.getSimpleName();

    private Button editMeasurementSamplesButton;
    private TextView totalSamplesCount;
    /**
     * onClick casts this to MainActivity, so construction needs a MainActivity context.
     */
    private Context _ctx;
    /**
     * Focus target used in onClick to take focus off other fields before the fragment opens.
     */
    private LinearLayout hiddenFocusableLinearLayout;

    /**
     * Inflates the stomach-contents layout and binds it straight away, reading the form file.
     */
    public SharkBiologySampleStomachContentField(final Context ctx, JSONObject jsonObject) throws JSONException {
        super(ctx, jsonObject);

        _ctx = ctx;

        setLayoutResource(R.layout.shark_biology_sample_stomach_contents_field);

        view = LayoutInflater.from(ctx).inflate(getLayoutResource(), null);
        bindView(view);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        readFormFile();

        editMeasurementSamplesButton =  view.findViewById(R.id.measurement_edit_button);
        totalSamplesCount =  view.findViewById(R.id.totalSamplesCount);
        hiddenFocusableLinearLayout = view.findViewById(R.id.hiddenFocusableLinearLayout);

        // No null check here: formJSONArray must be non-null once readFormFile has run, and
        // parseFormFile always leaves it so.
        totalSamplesCount.setText(String.valueOf(formJSONArray.length()));

        editMeasurementSamplesButton.setOnClickListener(this);
    }

    @Override
    protected void parseFormFile(FormDataFile formFileData) {
        formJSONObject = formFileData.getJson();

        // With no JSON object, this returns early with an empty array.
        if(formJSONObject == null) {
            formJSONArray = new JSONArray();
            return;
        }

        formJSONArray = null;

        if(formJSONObject != null && formJSONObject.has("stomach_content_measurements")) {
            try {
                formJSONArray = formJSONObject.getJSONArray("stomach_content_measurements");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(formJSONArray == null)
            formJSONArray = new JSONArray();
    }

    @Override
    public void loadJson(Object object) {

    }

    @Override
    public void loadJson(Object object, Object optionalObject) {

    }

    @Override
    public void clearFocusFromField() {

    }

    @Override
    public Object toJson() { return null; }

    @Override
    public boolean validateFormField() {
        return true;
    }

    @Override
    public Object toJson(String replacementString) {
        return null;
    }

    @Override
    public void disableField() {
        super.disableField();
        enabled = false;
        editMeasurementSamplesButton.setText(getContext().getResources().getString(R.string.view_catch));
    }

    @Override
    public void enableField() {
        super.enableField();
        enabled = true;
        editMeasurementSamplesButton.setText(getContext().getResources().getString(R.string.edit_catch));
    }

    @Override
    public void onClick(View v) {
        // Pull focus away from the other fields.
        hiddenFocusableLinearLayout.requestFocus();

        // Loads the latest records so that the bundle reflects the file as it is now.
        readFormFile();

        userId = getUserId();

        // Built after userId is refreshed; it becomes StomachContentsFragment's arguments.
        Bundle formBundle = buildBundleFormData();

        Fragment fragment = new StomachContentsFragment();
        fragment.setArguments(formBundle);

        ((MainActivity)_ctx).showFragment(fragment);
    }

    @Override
    public String keyFormFilePath() {
        return "measurementsFormFilePath";
    }

    @Override
    public String keyFormJsonObject() {
        return "measurementsFormJSONObject";
    }

    @Override
    public String keyFormJsonArray() {
        return "measurementsJSONArray";
    }

    /**
     * Re-reads the file and updates the count; like bindView, it relies on formJSONArray being
     * non-null after readFormFile.
     */
    public void refreshSummaryView() {
        readFormFile();

        if(totalSamplesCount != null)
            totalSamplesCount.setText(String.valueOf(formJSONArray.length()));
    }
}

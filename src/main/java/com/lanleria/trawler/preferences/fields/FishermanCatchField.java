/*
 * Shows a summary of a catch sub-form kept in a form file: one row per species with retained and
 * released weight and pieces, grand totals, and an error banner. The constructor loads the species
 * list and itemsKey before bindView, which reads the form file (parseFormFile picks the "catch"
 * array out of it) and then draws the summary. summarize sets hasErrors, which is the only thing
 * validateFormField reports. Clicking the button re-reads the file and opens
 * FishermanCatchFormFragment with the form data, and refresh re-reads and redraws afterwards.
 * toJson returns null, so the catch data is read only from the form file.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormValidator;
import com.lanleria.trawler.measurements.FishermanCatchFormFragment;
import com.lanleria.trawler.preferences.fields.parent.ChildRecordFormFieldBase;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fisherman Catch form field.
 *
 */
public class FishermanCatchField extends ChildRecordFormFieldBase {
    private static final String TAG = "FishermanCatchField";
    private Button editCatchButton;

    private LinearLayout catchSummaryContainer;
    private LinearLayout catchSummaryRowsContainer;
    private LinearLayout hiddenFocusableLinearLayout;
    private TextView noRetainedSpeciesTextView;

    private LinearLayout validationErrorMessageContainer;
    private TextView validationErrorMessageIcon;
    /**
     * Fetched once in the constructor and used only to turn species ids into display names.
     */
    private ArrayList<ListData.ListEntry> species;
    private String itemsKey;

    /**
     * species must be loaded before bindView, because bindView ends in summarize, which looks up
     * species names. getString throws if "itemsKey" is missing.
     */
    public FishermanCatchField(Context context, JSONObject attributes) throws JSONException {
        super(context, attributes);
        setLayoutResource(R.layout.pref_fisherman_set_catch);
        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        species = TrawlerServer.getInstance().vesselSync.getList("fisherman_species");
        itemsKey = attributes.getString("itemsKey");
        bindView(view);
    }

    /**
     * This is a linear search of the fisherman species list, then of the offload species list. If
     * the fisherman list is null, it returns null straight away without trying the offload list;
     * it also returns null when neither list has the id.
     */
    private String getSpeciesName(int id) {
        if (species == null)
            return null;
        for (ListData.ListEntry e : species){
            if (e.id == id)
                return e.name;
        }

        //Try offload species
        for (ListData.ListEntry e : TrawlerServer.getInstance().vesselSync.getList("offload_species")){
            if (e.id == id)
                return e.name;
        }

        return null;
    }

    private void refreshSummaryView() {
        // Does nothing until bindView has found the views, which guards calls made before binding.
        if (noRetainedSpeciesTextView == null)
            return;
        if(formJSONArray != null && formJSONArray.length() > 0) {
            // With at least one catch entry, the "no retained species" message is collapsed to
            // 0x0. Otherwise it fills the width with weight 17.
            noRetainedSpeciesTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }else{
            noRetainedSpeciesTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));
        }
        summarize();
    }

    private void summarize() {

        // Rows and the error flag are rebuilt from scratch on each pass, so a call after an edit
        // never keeps stale rows.
        catchSummaryRowsContainer.removeAllViews();
        hasErrors = false;
        TextView totalRetainedWeightSummary = (TextView) catchSummaryContainer.findViewById(R.id.catch_summary_total_retained_weight_textview);
        TextView totalReleasedWeightSummary = (TextView) catchSummaryContainer.findViewById(R.id.catch_summary_total_released_weight_textview);
        TextView totalRetainedPiecesSummary = (TextView) catchSummaryContainer.findViewById(R.id.catch_summary_total_retained_pieces_textview);
        TextView totalReleasedPiecesSummary = (TextView) catchSummaryContainer.findViewById(R.id.catch_summary_total_released_pieces_textview);
        // With no catch array, all totals show 0 and the error area is hidden before the method
        // returns.
        if (formJSONArray == null){
            totalRetainedWeightSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(0));
            totalReleasedWeightSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(0));
            totalRetainedPiecesSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(0));
            totalReleasedPiecesSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(0));
            validationErrorMessageContainer.setVisibility(View.GONE);
            validationErrorMessageIcon.setError(null);
            return;
        }

        int totalRetainedWeight = 0;
        int totalReleasedWeight = 0;
        int totalRetainedPieces = 0;
        int totalReleasedPieces = 0;

        // A JSONException from a bad entry or a missing "fisherman_species" object skips that
        // entry completely, including its totals. optInt gives 0 for missing numbers.
        for (int i = 0; i < formJSONArray.length(); i++) {
            try{
                JSONObject f = formJSONArray.getJSONObject(i);
                int species_id = f.getJSONObject("fisherman_species").getInt("mainId");
                int retainedWeight = f.optInt("retained_weight");
                int releasedWeight = f.optInt("released_weight");
                int retainedPieces = f.optInt("retained_pieces");
                int releasedPieces = f.optInt("released_pieces");
                int unitOfMeasure = f.optInt("primary_unit_of_measure_type");

                //Add a species row if any weight or catches
                if (retainedWeight > 0 || releasedWeight > 0 || retainedPieces > 0 || releasedPieces > 0){
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.pref_catch_summary_row, catchSummaryRowsContainer, false);
                    TextView speciesComponent = (TextView) v.findViewById(R.id.catch_summary_row_species_name);
                    TextView retainedWeightComponent = (TextView) v.findViewById(R.id.catch_summary_row_species_retained_weight);
                    TextView releasedWeightComponent = (TextView) v.findViewById(R.id.catch_summary_row_species_released_weight);
                    TextView retainedPiecesComponent = (TextView) v.findViewById(R.id.catch_summary_row_species_retained_pieces);
                    TextView releasedPiecesComponent = (TextView) v.findViewById(R.id.catch_summary_row_species_released_pieces);

                    speciesComponent.setText(getSpeciesName(species_id));

                    retainedWeightComponent.setText(NumberFormat.getInstance(Locale.CANADA).format(retainedWeight));
                    releasedWeightComponent.setText(NumberFormat.getInstance(Locale.CANADA).format(releasedWeight));
                    retainedPiecesComponent.setText(NumberFormat.getInstance(Locale.CANADA).format(retainedPieces));
                    releasedPiecesComponent.setText(NumberFormat.getInstance(Locale.CANADA).format(releasedPieces));

                    catchSummaryRowsContainer.addView(v);

                    // An entry counts as an error when it has no unit type (optInt gives 0) and
                    // both weights are zero. Example: retained_pieces 5 with no weight and no unit
                    // sets hasErrors.
                    if(unitOfMeasure == 0 && retainedWeight == 0 && releasedWeight == 0){
                        hasErrors = true;
                    }
                }
                //for each species we need to do a validation service check to ensure the catch is valid.
                if(!FormValidator.validateForm(formFile, currentFormTypeId, getUserType())){
                    hasErrors = true;
                }
                //sum species catches
                totalRetainedWeight += retainedWeight;
                totalReleasedWeight += releasedWeight;
                totalRetainedPieces += retainedPieces;
                totalReleasedPieces += releasedPieces;


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Grand total catch panel data

        totalRetainedWeightSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(totalRetainedWeight));
        totalReleasedWeightSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(totalReleasedWeight));
        totalRetainedPiecesSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(totalRetainedPieces));
        totalReleasedPiecesSummary.setText(NumberFormat.getInstance(Locale.CANADA).format(totalReleasedPieces));
        if(hasErrors){
            //show invalid message area and red highlight of catch button
            validationErrorMessageContainer.setVisibility(View.VISIBLE);
            // A non-null error on the icon view marks it with the error indicator, and null clears
            // it.
            validationErrorMessageIcon.setError("");
        }else{
            //hide the error message container area
            validationErrorMessageContainer.setVisibility(View.GONE);
            validationErrorMessageIcon.setError(null);
        }
        // This assumes the context is a MainActivity; any other context would make the cast throw.
        if (enabled)
            ((MainActivity)getContext()).childActivityReturned = true;
    }

    @Override
    public void bindView(View v) {
        super.bindView(v);

        // The file is read before the views are looked up, and refreshSummaryView runs last, once
        // every view it touches has been found.
        readFormFile();
        
        editCatchButton = (Button)v.findViewById(R.id.catch_edit_button);
        editCatchButton.setText(getContext().getResources().getString(R.string.edit_catch));
        editCatchButton.setOnClickListener(this);

        catchSummaryContainer = (LinearLayout)v.findViewById(R.id.catch_summary_container);
        catchSummaryRowsContainer = (LinearLayout)v.findViewById(R.id.catch_summary_row_container);
        hiddenFocusableLinearLayout = (LinearLayout) v.findViewById(R.id.hiddenFocusableLinearLayout);
        noRetainedSpeciesTextView = (TextView) v.findViewById(R.id.catch_summary_no_retained_species_text_view);

        validationErrorMessageContainer = (LinearLayout)v.findViewById(R.id.catch_summary_validation_error_message_container);
        validationErrorMessageIcon = (TextView)v.findViewById(R.id.catch_summary_validation_error_message_text_view_icon);


        refreshSummaryView();
    }

    @Override
    public void enableField() {
        super.enableField();
        // The button text moves between edit and view labels, but the click still opens the
        // sub-form in both states.
        enabled = true;
        editCatchButton.setText(getContext().getResources().getString(R.string.edit_catch));
        editCatchButton.setText(getContext().getResources().getString(R.string.edit_catch));
    }

    @Override
    public void disableField(){

        super.disableField();
        enabled = false;
        editCatchButton.setText(getContext().getResources().getString(R.string.view_catch));
    }

    @Override
    public void loadJson(Object data1, Object data2){}

    @Override
    public void loadJson(Object data){}

    @Override
    public Object toJson(String key){return null;}

    @Override
    protected void parseFormFile(FormDataFile fileData){
        // A null JSON returns early and leaves the previous formJSONArray in place. Otherwise the
        // array is reset and set again only if "catch" is an array.
        formJSONObject = fileData.getJson();

        if (formJSONObject == null) return;

        formJSONArray = null;
        if (formJSONObject.has("catch")) {
            try {
                formJSONArray = formJSONObject.getJSONArray("catch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String keyFormFilePath(){
        // Fixed key names handed to the parent class through its key methods for the form-file
        // path, the entry array and the form object.
        return "catchFormFilePath";
    }

    @Override
    public String keyFormJsonArray(){
        return "catchSpeciesJSONArray";
    }

    @Override
    public String keyFormJsonObject(){
        return "catchFormJSONObject";
    }

    @Override
    public Object toJson() {

        return null;
    }
    @Override
    public void clearFocusFromField(){}


    @Override
    public void  onClick(View view){

        // Moving focus to the hidden layout takes it off any input field before the fragment
        // opens.
        hiddenFocusableLinearLayout.requestFocus();

        // Re-reading the file and refreshing userId make sure the bundle carries the latest saved
        // catch and user.
        readFormFile();

        userId = getUserId();

        //passing data to initialize the sub form
        Bundle formData = buildBundleFormData();
        formData.putString("itemsKey", itemsKey);

        Fragment df = new FishermanCatchFormFragment();
        df.setArguments(formData);

        ((MainActivity)getContext()).showFragment(df);
    }


    public void refresh() {
        // The file is re-read before redrawing, so the summary and hasErrors match what the
        // sub-form last saved.
        readFormFile();
        refreshSummaryView();
    }

    @Override
    public boolean validateFormField() {
        // This reflects only the last summarize pass; edits show up here only after refresh or a
        // new bind.
        if(!hasErrors ){
            return true;
        }else{
            return false;
        }
    }
}

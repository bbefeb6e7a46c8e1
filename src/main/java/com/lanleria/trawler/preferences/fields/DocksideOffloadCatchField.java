/*
 * Shows a summary of catch entries read from a form file and opens the screens that edit or
 * summarise them. bindView finds the unit radio buttons, reads the form file, then draws one row
 * per entry and a rounded total. The unit code is kept in the public static UoM, which every
 * instance shares: 0 goes with the lbs button and 1 with the kgs button. Changing the radio
 * selection stores the new code in the form file and redraws. The edit button opens
 * OffloadRecordCatchFragment and the summary button starts OffloadRecordSummaryActivity, and both
 * re-read the form file first so they pass current data.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.OffloadRecordSummaryActivity;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.measurements.FormFragment;
import com.lanleria.trawler.measurements.OffloadRecordCatchFragment;
import com.lanleria.trawler.preferences.fields.parent.ChildRecordFormFieldBase;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocksideOffloadCatchField extends ChildRecordFormFieldBase implements FormFragment.UnitOfMeasureListener {
    private static final String TAG = "DocksideCatchField";

    /**
     * Key from the field's JSON that selects the species list; it is also passed on to the edit
     * fragment and to the summary activity.
     */
    private String itemsKey;

    private ArrayList<ListData.ListEntry> species;
    private ArrayList<ListData.ListEntry> categories;
    private LinearLayout hiddenFocusableLinearLayout;
    private Button editCatchButton;

    private LinearLayout catchSummaryContainer;

    /**
     * Unit code: 0 goes with the lbs button and 1 with the kgs button. It is static, so every
     * instance, and any other class, reads and writes the same value.
     */
    public static int UoM;
    private LinearLayout catchSummaryRowsContainer;
    private Button catchSummaryButton;
    private TextView noSpeciesTextView;
    /**
     * Reacts only when the newly checked button disagrees with UoM. parseFormFile sets UoM before
     * its setChecked calls, so those calls do not trigger onUoMChanged again.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(UoM == 0 && checkedId == R.id.kgsRationButton){
                onUoMChanged(1);
            }
            if(UoM == 1 && checkedId == R.id.lbsRatioButton){
                onUoMChanged(0);
            }
        }
    };

    private RadioGroup uomRadioGroup = null;
    private RadioButton uomLBSRadioButton = null;
    private RadioButton uomKGSRadioButton = null;


    /**
     * The species and category lists are fetched before bindView, because bindView ends by drawing
     * summary rows that look names up in them. A missing itemsKey throws JSONException out of the
     * constructor.
     */
    public DocksideOffloadCatchField(Context context, JSONObject objJSON) throws JSONException {
        super(context, objJSON);

        setLayoutResource(R.layout.pref_offload_record_catch);

        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        // determine the correct list
        this.itemsKey = objJSON.getString("itemsKey");
        this.species = TrawlerServer.getInstance().vesselSync.getList(itemsKey);
        this.categories = TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_categories");

        bindView(view);
    }

    @Override
    protected void parseFormFile(FormDataFile formFile) {
        // With no JSON, the method stops here without attaching the radio listener on this call.
        // formJSONArray and UoM are left as they were.
        formJSONObject = formFile.getJson();
        if(formJSONObject == null)
        {
            return;
        }

        // A missing or non-array "catch" value becomes an empty array, so after a successful parse
        // the summary code can rely on a non-null array.
        formJSONArray = null;
        if(formJSONObject.has("catch"))
        {
            try {
                formJSONArray = formJSONObject.getJSONArray("catch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(formJSONArray == null)
        {
            formJSONArray = new JSONArray();
        }
        // uomRadioGroup must already be bound, so bindView's findViewById calls have to run before
        // this method.
        uomRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);

        if(formJSONObject.has("u_of_m") && uomLBSRadioButton !=null && uomKGSRadioButton != null ){
            try {
                // A stored code other than 0 or 1 is still kept in UoM, but it leaves both buttons
                // as they are.
                UoM = formJSONObject.getInt("u_of_m");
                if (UoM == 0){
                    uomLBSRadioButton.setChecked(true);
                    uomKGSRadioButton.setChecked(false);
                }else if (UoM == 1){
                    uomLBSRadioButton.setChecked(false);
                    uomKGSRadioButton.setChecked(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else {
            // When no unit is stored, the code comes from the layout's current button state (lbs
            // checked gives 0, anything else gives 1). It is then written back, so the file
            // carries it from now on.
            if (uomLBSRadioButton != null){
                if(uomLBSRadioButton.isChecked()){
                    UoM = 0;
                }else{
                    UoM = 1;
                }
                saveUnitOfMeasure();
            }
        }
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        //UoM Radio Group
        uomRadioGroup = view.findViewById(R.id.UoMRadioGroup);
        uomLBSRadioButton = view.findViewById(R.id.lbsRatioButton);
        uomKGSRadioButton = view.findViewById(R.id.kgsRationButton);

        uomLBSRadioButton.setPadding(3,0,15,0);
        uomKGSRadioButton.setPadding(3,0,15,0);

        // Called after the radio buttons are found, so the unit state can be applied to them.
        // refreshSummaryView at the end of bindView draws the rows.
        readFormFile();

        editCatchButton = view.findViewById(R.id.catch_edit_button);
        editCatchButton.setOnClickListener(this);

        catchSummaryButton = view.findViewById(R.id.catch_summary_button);
        catchSummaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus moves to the hidden layout and the form file is re-read, so the extras
                // carry the latest catch JSON.
                hiddenFocusableLinearLayout.requestFocus();
                MainActivity context = (MainActivity) getContext();
                readFormFile();

                String vesselId = TrawlerServer.getInstance().userSync.getTripField(currentTripId, "vessel_id");
                Intent intent = new Intent(context, OffloadRecordSummaryActivity.class);
                intent.putExtra("itemsKey", itemsKey);
                intent.putExtra("vesselId", vesselId);
                // The tripId extra carries currentFormId, while the vessel id above is looked up
                // by currentTripId. Request code 400 identifies this launch in the activity's
                // result callback.
                intent.putExtra("tripId", currentFormId);
                intent.putExtra("catchFormJSONObject", formJSONObject.toString());
                intent.putExtra("catchSpeciesJSONArray", formJSONArray.toString());
                context.startActivityForResult(intent, 400);
            }
        });

        catchSummaryContainer = view.findViewById(R.id.catch_summary_container);
        catchSummaryRowsContainer = view.findViewById(R.id.catch_summary_row_container);

        //Uses a hidden Layout to grab the focus.
        hiddenFocusableLinearLayout = view.findViewById(R.id.hiddenFocusableLinearLayout);

        this.noSpeciesTextView = view.findViewById(R.id.catch_summary_no_species_text_view);

        refreshSummaryView();
        // FormFragment holds a single static listener, so the most recently bound field is the one
        // whose updateUnitOfMeasure gets called.
        FormFragment.unitOfMeasureListener = this;
    }

    @Override
    public void disableField() {
        super.disableField();

        enabled = false;

        // The edit button's label tracks the enabled flag: view text when the field is disabled,
        // edit text when it is enabled.
        editCatchButton.setText(getContext().getResources().getString(R.string.view_catch));
    }

    @Override
    public void enableField() {
        super.enableField();

        enabled = true;

        editCatchButton.setText(getContext().getResources().getString(R.string.edit_catch));
    }

    @Override
    public void onClick(View v) {
        hiddenFocusableLinearLayout.requestFocus();
        readFormFile();

        MainActivity context = (MainActivity) getContext();

        String vesselId = TrawlerServer.getInstance().userSync.getTripField(currentTripId, "vessel_id");
        userId = getUserId();

        Bundle bundle = buildBundleFormData();
        bundle.putString("vesselId", vesselId);
        bundle.putString("itemsKey", itemsKey);
        bundle.putInt("u_of_m", UoM);

        Fragment fragment = new OffloadRecordCatchFragment();
        fragment.setArguments(bundle);
        context.showFragmentWithTag(fragment, "OFFLOAD_RECORD_CATCH_DETAILS_FRAGMENT");
    }

    @Override
    public boolean validateFormField() {
        return true;
    }

    @Override
    public void loadJson(Object rowJSON, Object parent) {
    }

    @Override
    public Object toJson() {
        return null;
    }

    @Override
    public void loadJson(Object rowJSON) {
    }

    @Override
    public Object toJson(String key) {
        return null;
    }

    @Override
    public void clearFocusFromField() {

    }

    /**
     * Re-reads the form file and redraws the summary; onUoMChanged calls it after the unit
     * changes.
     */
    public void refresh() {
        readFormFile();

        refreshSummaryView();
    }

    /**
     * These key names match the extras that the summary button puts on its intent.
     */
    @Override
    public String keyFormJsonArray() { return "catchSpeciesJSONArray"; }

    @Override
    public String keyFormJsonObject() { return "catchFormJSONObject"; }

    @Override
    public String keyFormFilePath() { return "catchFormFilePath"; }

    /**
     * When entries exist, the no-species text collapses to a 0x0 box. With no entries it gets full
     * width and layout weight 17. summarize then re-adds it as the last child.
     */
    private void refreshSummaryView() {
        if (this.noSpeciesTextView == null) {
            return;
        }

        if (formJSONArray != null && formJSONArray.length() > 0) {
            this.noSpeciesTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        } else {
            this.noSpeciesTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17.0F));
        }

        summarize();
    }
    private void summarize() {
        // The container starts empty on every call, which is why noSpeciesTextView is added back
        // at the end of both paths.
        catchSummaryRowsContainer.removeAllViews();

        double round_weight_total = 0.0;

        TextView totalWeightTextView = catchSummaryContainer.findViewById(R.id.catch_summary_total_weight_textview);

        // Reached only when no form JSON has been parsed. Pattern "#,###.0" formats zero as ".0",
        // which is patched to "0.0"; with UoM 0 the total shows "0".
        if (formJSONArray == null) {
            String patt = null;
            if (UoM == 0){
                patt = "#,###";
            }else if (UoM == 1){
                patt = "#,###.0";
            }
            totalWeightTextView.setText(new DecimalFormat(patt).format(round_weight_total));
            if(totalWeightTextView.getText().equals(".0")){
                totalWeightTextView.setText("0.0");
            }
            catchSummaryRowsContainer.addView(noSpeciesTextView);
            return;
        }
        // While any entry exists, the unchecked unit button is disabled, so the unit stays locked.
        // With no entries both buttons are usable.
        if(formJSONArray.length() >0){
            if(uomLBSRadioButton.isChecked()){ uomLBSRadioButton.setEnabled(true); uomKGSRadioButton.setEnabled(false);}
            if(uomKGSRadioButton.isChecked()){ uomKGSRadioButton.setEnabled(true); uomLBSRadioButton.setEnabled(false);}
        }else{
            uomKGSRadioButton.setEnabled(true); uomLBSRadioButton.setEnabled(true);
        }

        for (int i = 0; i < formJSONArray.length(); i++) {
            try {
                JSONObject speciesJSON = formJSONArray.getJSONObject(i);

                // A missing species or mainId gives id 0, and a missing category gives -1. Either
                // one finds no name unless some list entry has that id.
                int speciesId = speciesJSON.has("species") ? speciesJSON.getJSONObject("species").has("mainId") ? speciesJSON.getJSONObject("species").getInt("mainId") : 0 : 0;
                int categoryId = -1;
                if (speciesJSON.has("category") && speciesJSON.getJSONObject("category").has("mainId")) {
                    categoryId = speciesJSON.getJSONObject("category").getInt("mainId");
                }
                double productWeight = speciesJSON.optDouble("weight", 0.0);
                // Example: weight 100 with conversion_factor 1.2 gives a round weight of 120.
                // Without a factor, the round weight equals the product weight.
                double round_weight = speciesJSON.optDouble("conversion_factor", 1.0) * productWeight;

                // A negative round weight gets no row, but it still adds to the total below.
                if (round_weight >= 0) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View view = inflater.inflate(R.layout.trawler_dsm_catch_summary_row, catchSummaryRowsContainer, false);

                    TextView speciesNameTextView = view.findViewById(R.id.catch_summary_row_species_name);
                    TextView speciesCategoryTextView = view.findViewById(R.id.catch_summary_row_species_category);
                    TextView productWeightTextView = view.findViewById(R.id.catch_summary_row_species_product_weight);
                    TextView roundWeightTextView = view.findViewById(R.id.catch_summary_row_species_round_weight);
                    speciesNameTextView.setText(getSpeciesName(speciesId));
                    speciesCategoryTextView.setText(getCategoryName(categoryId));
                    String patt = null;
                    if (UoM == 0){
                        patt = "#,###";
                    }else if (UoM == 1){
                        // For UoM 1 only the round weight is multiplied by 2.20462; the product
                        // weight is shown as stored. Example: a round weight of 15 becomes about
                        // 33.07.
                        round_weight = convertFromKGSToLBS(round_weight);
                        patt = "#,###.0";
                    }
                    productWeightTextView.setText(new DecimalFormat(patt).format(productWeight));
                    if(productWeightTextView.getText().equals(".0")){
                        productWeightTextView.setText("0.0");
                    }
                    // Round weights always show without decimals, whatever the unit, so 33.07
                    // displays as "33".
                    roundWeightTextView.setText(new DecimalFormat("#,###").format(round_weight));
                    catchSummaryRowsContainer.addView(view);

                }
                // Each round weight is rounded before it is added: 33.07 and 10.6 add 33 + 11 =
                // 44. An entry whose JSON throws is skipped before this line and adds nothing.
                round_weight_total += Math.round(round_weight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        totalWeightTextView.setText(new DecimalFormat("#,###").format(round_weight_total));

        catchSummaryRowsContainer.addView(noSpeciesTextView);
    }
    private double convertFromKGSToLBS(double KGS){
        double lbs = 0.0;
        // The factor is a float literal widened to double, so the result differs slightly from
        // multiplying by the exact decimal 2.20462.
        lbs = KGS * 2.20462f;
        return lbs;
    }
    private double convertFromLBSToKGS (double LBS){
        double kgs = 0.0;

        kgs = LBS / 2.20462f;

        return kgs;
    }
    /**
     * fromType 0 multiplies by the factor and 1 divides by it; any other value returns the input
     * unchanged.
     */
    private double convertWeight (int fromType, double value){
        double convertedWeight = value;
        if(fromType == 0){
            convertedWeight = convertFromKGSToLBS(value);
        }else if (fromType == 1){
            convertedWeight = convertFromLBSToKGS(value);
        }

        return convertedWeight;
    }
    /**
     * Scans the list and returns the name of the first entry with a matching id. Returns null when
     * the list is missing or no entry matches.
     */
    private String getSpeciesName(int id) {
        if (species == null) {
            return null;
        }

        for (ListData.ListEntry e : species) {
            if (e.id == id) {
                return e.name;
            }
        }

        return null;
    }

    /**
     * Same lookup as getSpeciesName, run against the category list.
     */
    private String getCategoryName(int id) {
        if (categories == null) {
            return null;
        }

        for (ListData.ListEntry e : categories) {
            if (e.id == id) {
                return e.name;
            }
        }

        return  null;
    }

    /**
     * UoM is set before checkUnitsChanging compares it with the stored code. refresh then re-reads
     * the file and redraws with the new unit.
     */
    private void onUoMChanged(int uom) {UoM = uom; checkUnitsChanging();refresh();}

    @Override
    public void updateUnitOfMeasure() {readFormFile();}

    /**
     * Writes UoM into the form file's JSON and saves; used by parseFormFile when the file had no
     * stored unit.
     */
    private void saveUnitOfMeasure(){
        try {
            formFile.getJson().put("u_of_m", UoM );
            formFile.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the unit only when one is already present in the file and it differs from UoM, so
     * an unchanged unit causes no save. A file without u_of_m is left untouched here.
     */
    private void checkUnitsChanging() {
        try {
            JSONObject catchDetails =  formFile.getJson();
            if(catchDetails.has("u_of_m")) {
                int unitMeasure = catchDetails.getInt("u_of_m");
                if (unitMeasure != UoM) {
                    catchDetails.put("u_of_m", UoM);
                    formFile.save();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Shows a read-only summary of catch entries stored in a form data file, and opens a catch details
 * screen to view or edit them. The constructor inflates the layout, loads the "extended_species"
 * list and calls bindView. bindView reads the form file, looks up the widgets and draws the
 * summary. parseFormFile fills formJSONObject and formJSONArray from the file's "catch" array.
 * onClick passes the current file, JSON and enabled state to the details activity, and refresh
 * redraws the summary from the file.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.CatchDetailsActivity;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.preferences.fields.parent.ChildRecordFormFieldBase;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObserverCatchField extends ChildRecordFormFieldBase  {
	private static final String TAG = "ObserverCatchField";
	// catch
	private ArrayList<ListEntry> species;
	private Button editCatchButton;
	private LinearLayout catchSummaryContainer;
	private LinearLayout catchSummaryRowsContainer;
	private LinearLayout hiddenFocusableLinearLayout;
	private  TextView noSpeciesTextView;

	/**
	 * Read from the field's "itemsKey" config entry and passed unchanged to the details activity.
	 */
	private String itemsKey;



	public ObserverCatchField(Context context, JSONObject jsonPref) throws JSONException {
		super(context,jsonPref);

		setLayoutResource(R.layout.pref_observer_set_catch);
		// The view must exist before bindView, which looks up its child widgets.
		view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
		// May be null, which getSpeciesName allows for.
		species = TrawlerServer.getInstance().vesselSync.getList("extended_species");
		itemsKey = jsonPref.getString("itemsKey");
		bindView(view);
	}
	/**
	 * Linear search by id; gives null when the list is missing or no entry has that id.
	 */
	private String getSpeciesName(int key) {
		if (species == null) {
			return null;
		}
		for(ListEntry entry : species) {
			if (entry.id == key) {
				return entry.name;
			}
		}
		return null;

	}
	private void refreshSummaryView() {
		// Stops until bindView has looked up the placeholder text view.
		if(null==noSpeciesTextView){
			return;
		}
		if(null!=formJSONArray && formJSONArray.length()>0){
			// Zero-size layout params hide the "no species" placeholder without removing it; with
			// no entries it fills the width with weight 17.
			noSpeciesTextView.setLayoutParams(new LinearLayout.LayoutParams(0,0));

		}else{
			noSpeciesTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,17));
		}

		summarize();
	}
	private void summarize() {
		// Clearing first keeps repeat calls from stacking rows, and detaches the placeholder so it
		// can be added again as the last child.
		catchSummaryRowsContainer.removeAllViews();
		TextView catchSummaryTotalWeightTextView = (TextView)(catchSummaryContainer).findViewById(R.id.catch_summary_total_weight_textview);
		// With no array at all, the total shows 0 and only the placeholder is added.
		if (formJSONArray == null) {
			// just print a zero
			catchSummaryTotalWeightTextView.setText(NumberFormat.getInstance(Locale.CANADA).format(0));
			catchSummaryRowsContainer.addView(noSpeciesTextView);
			return;
		}
		// For entries weighing 12, 0 and 30, two rows are added and the total shows 42; a negative
		// weight gets no row but still lowers the total.
		int  summaryTotalWeight = 0;
		for(int i=0;i<formJSONArray.length(); i++) {
			try {
				JSONObject jo = formJSONArray.getJSONObject(i);
				int mainId = jo.getJSONObject("species").getInt("mainId");
				int weight = jo.getInt("weight");
				if (weight >0) {
					View row = LayoutInflater.from(getContext()).inflate(R.layout.pref_catch_summary_row, catchSummaryRowsContainer , false);
					TextView speciesname = (TextView) row.findViewById(R.id.catch_summary_row_species_name);
					TextView speciesreleasedweight = (TextView) row.findViewById(R.id.catch_summary_row_species_released_weight);
					speciesname.setText(getSpeciesName(mainId));
					// Locale.CANADA formatting groups thousands with commas, so 1234 shows as
					// "1,234".
					speciesreleasedweight.setText(NumberFormat.getInstance(Locale.CANADA).format(weight));

					catchSummaryRowsContainer.addView(row);
				}
				summaryTotalWeight += weight;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		catchSummaryTotalWeightTextView.setText(NumberFormat.getInstance(Locale.CANADA).format((summaryTotalWeight)));
		catchSummaryRowsContainer.addView(noSpeciesTextView);
	}


	/**
	 * These keys name the intent extras that carry the form data to the details activity.
	 */
	@Override
	public String keyFormJsonArray(){ return "catchSpeciesJSONArray";}
	@Override
	public String keyFormJsonObject(){ return "catchFormJSONObject";}
	@Override
	public String keyFormFile(){ return "catchFormFile";}
	@Override
	public String keyFormFilePath(){ return "catchFormFilePath";}
	@Override
	public void clearFocusFromField() {

	}
	@Override
	public Object toJson() {
		return null;
	}

	@Override
	public Object toJson(String tableName) {
		return null;
	}


	@Override
	public void loadJson(Object input){}
	@Override
	public void loadJson(Object input, Object input2){}



	@Override
	public void bindView(View view) {
		super.bindView(view);
		readFormFile();

		editCatchButton = (Button)view.findViewById(R.id.catch_edit_button);
		editCatchButton.setOnClickListener(this);
		catchSummaryContainer = (LinearLayout)view.findViewById(R.id.catch_summary_container);
		catchSummaryRowsContainer = (LinearLayout)view.findViewById(R.id.catch_summary_row_container);
		hiddenFocusableLinearLayout = (LinearLayout)view.findViewById(R.id.hiddenFocusableLinearLayout);
		noSpeciesTextView = (TextView)view.findViewById(R.id.catch_summary_no_species_text_view);
		refreshSummaryView();

	}
	@Override
	public boolean validateFormField() {


		return true;


	}
	@Override
	public void disableField() {
		super.disableField();
		// The enabled flag goes to the details activity, and the button label switches between
		// viewing and editing.
		enabled = false;
		editCatchButton.setText(getContext().getResources().getString(R.string.view_catch));
	}
	@Override
	public void enableField() {
		super.enableField();
		enabled = true;
		editCatchButton.setText(getContext().getResources().getString(R.string.edit_catch));
	}
	@Override
	public void onClick(View view) {
		// Moves focus to the hidden layout before the file is read and the activity starts.
		hiddenFocusableLinearLayout.requestFocus();
		// Re-reading means the intent carries the file's current contents, not those loaded at
		// bind time.
		readFormFile();

		MainActivity context = (MainActivity) getContext();
		Intent intent = new Intent(context, CatchDetailsActivity.class);

		intent.putExtra(keyFormFile(), FormStorage.formToJson(getUserId(), formFile));
		intent.putExtra(keyFormFilePath(),formFile.getPath());
		// An empty object keeps toString from failing when the file had no JSON.
		if(formJSONObject==null){
			formJSONObject = new JSONObject();
		}
		intent.putExtra(keyFormJsonObject(), formJSONObject.toString());
		intent.putExtra(keyFormJsonArray(),formJSONArray.toString());
		intent.putExtra("itemsKey",itemsKey);
		intent.putExtra(keyFormEnabled(),enabled);
		// The same code 200 goes in the extras and to startActivityForResult.
		intent.putExtra("requestCode", 200);

		context.startActivityForResult(intent, 200);
	}



	@Override
	protected void parseFormFile(FormDataFile formDataFile) {
		formJSONObject = formDataFile.getJson();
		if(formJSONObject == null)return;

		formJSONArray = null;
		if(formJSONObject.has("catch")){
			try{
				formJSONArray  = formJSONObject.getJSONArray("catch");
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
		if(formJSONArray==null){
			formJSONArray = new JSONArray();
		}


	}
	/**
	 * Re-reads the file and rebuilds the summary so edits saved elsewhere appear in the rows and
	 * total.
	 */
	public void refresh(){
		readFormFile();
		refreshSummaryView();
	}


}

/*
 * Shows the totes recorded for one catch entry, lets the user add totes and enter an ice weight,
 * and writes the resulting tote list and weights back into a JSON catch form and an offload catch
 * object. onCreate reads the catch details, the form file and the tote list from saved state or
 * from the fragment arguments, and onSaveInstanceState writes the same keys back. initViews binds
 * those values to the views and builds a ToteListAdapter over the same totes list, so adapter
 * inserts show up in the count this fragment displays. Ice weight edits go through setIceWeight to
 * the adapter's total-weight update, while setProductWeight and updateRoundWeight derive the
 * displayed weights from ice weight, cf and the unit flag DocksideOffloadCatchField.UoM (0 for
 * pounds, 1 for kilograms). updateCatchRecord stores the result in the catch form file, updates
 * the offload catch and passes it to the catch details fragment.
 */
package com.lanleria.trawler.dsm.tote;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.UiHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.ToteListAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.SessionLoader;
import com.lanleria.trawler.model.Tote;
import com.lanleria.trawler.models.offloadrecord.OffloadRecordCatch;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an UpdateListener, onUpdate saves the totes when editing is enabled and hands control back to
 * the offload record screen.
 */
public class AddToteFragment extends Fragment implements com.lanleria.trawler.listeners.UpdateListener
{
	private static final String TAG = AddToteFragment.class.getSimpleName();

    /**
     * Looked up by tag on each onStart and given the updated offload catch at the end of
     * updateCatchRecord; it stays null when no fragment carries that tag.
     */
    public com.lanleria.trawler.forms2.FormCallback offloadCatchListener;

    private RecyclerView recyclerView;
    private ToteListAdapter toteAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private TextView toteIndexHeader;
    private TextView speciesNameView;
    private TextView totesCountView;
    private TextView buyerProcessorView;
    private TextView categoryView;
    private TextView stateView;
    private TextView formView;
    private TextView productWeightView;
    private TextView cfView;
    private TextView roundWeightView;
    private TextView piecesView;
    private TextView productWeightTitleView;
    private TextView roundWeightTitleView;
    private EditText iceWeightEdit;
    FloatingActionButton addToteButton;

    /**
     * Filled by setupHoldLocations from the vessel sync list "options_vessel_hold_location_types";
     * stays null when that list is missing.
     */
    public ArrayList<ListData.ListEntry> holdLocationTypes;
    /**
     * Holds a prompt entry first, followed by the hold location types when they are available.
     */
    public DropdownAdapter<ListData.ListEntry> holdLocationAdapter;

    private FormDataFile catchFormFile;
    private OffloadRecordCatch offloadCatch;

    boolean editMode;
    protected boolean enabled = true;
    /**
     * Reset in onStart and set after the first save in onResume or onPause, so those two hooks
     * call saveTotes at most once per start.
     */
    boolean toteListLoaded;

	/**
	 * Passed to ToteListAdapter as the same list instance; the tote counts shown on screen read
	 * totes.size() after the adapter has changed it.
	 */
	private List<Tote> totes = new ArrayList<>();

    private String speciesName = null;
    private String buyerProcessor = null;
    private String category = null;
    private String state = null;
    private String form = null;

    private String uuid = null;
    /**
     * Bundle.getDouble and getInt return 0 for a missing key, so after onCreate these weights hold
     * numbers rather than null.
     */
    private Double iceWeight = null;
    private Double productWeight = null;
    private Double cf = null;
    private Double roundWeight = null;
    private Integer pieces = null;

    /**
     * Cleared on every onStart, so no tote stays selected after the fragment returns to the
     * foreground.
     */
    public ToteListAdapter.ToteViewHolder toteSelection;


    // CREATE
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args;
        // Saved state wins over the arguments; it carries the same keys, so a recreated fragment
        // resumes with its edited values instead of the values it was opened with.
        if(savedInstanceState != null)
        {
            args = savedInstanceState;
        }
        else
        {
            args = this.getArguments();
        }

        // Checking the keys first keeps the defaults (editMode false, enabled true) when a caller
        // leaves them out.
        if (args.containsKey("isEditMode"))
        {
            editMode = args.getBoolean("isEditMode");
        }

        if (args.containsKey("enabled"))
        {
            enabled = args.getBoolean("enabled");
        }

        // The form file travels as a JSON string, produced by FormStorage.formToJson in
        // onSaveInstanceState.
        catchFormFile = FormStorage.fromJson(args.getString("catchFormFile"));

        uuid = args.getString("uuid");

        speciesName = args.getString("speciesname");
        buyerProcessor = args.getString("buyer_processor");
        category = args.getString("category");
        state = args.getString("state");
        form = args.getString("form");

        productWeight =args.getDouble("product_weight");
        cf = args.getDouble("cf");
        roundWeight = args.getDouble("round_weight");
        pieces = args.getInt("pieces");
        iceWeight = args.getDouble("ice_weight");

        // From API 33 the typed Parcelable getters are used; older versions fall back to the
        // untyped getters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            totes = args.getParcelableArrayList("tote_list", Tote.class);
            offloadCatch = args.getParcelable("offload_catch", OffloadRecordCatch.class);
        }
        else
        {
            totes = args.getParcelableArrayList("tote_list");
            offloadCatch = args.getParcelable("offload_catch");
        }

        // A missing tote list becomes an empty list, so initViews can add the first blank tote to
        // it.
        if(totes == null)
        {
            totes = new ArrayList<>();
        }

        setupHoldLocations();

        // Registers this fragment as the activity's back handler; onUpdate clears it again.
        MainActivity.backHandler = this;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        getActivity().getMenuInflater().inflate(R.menu.summarybutton, menu);

        // Reuses the summary button menu under a different title and drops the settings item.
        menu.findItem(R.id.action_summary_button).setTitle("Plant Tally Summary");
        menu.removeItem(R.id.action_settings);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_add_tote_screen, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Totes");

        // initViews binds all the views and creates the adapter, so the adapter exists before
        // onResume uses it.
        return initViews(v);
	}
    
	@Override
	public void onResume()
    {
        super.onResume();

        // On an enabled screen the adapter saves the tote list once when the fragment becomes
        // visible; onPause then skips its own save because the flag is already set.
        if(enabled && !toteListLoaded)
        {
            toteAdapter.saveTotes();
            toteListLoaded = true;
        }

        // Overrides the "Totes" title set in onCreateView; UoM 1 means kilograms, and any other
        // value shows pounds.
        if (DocksideOffloadCatchField.UoM == 1)
        {

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Catch (KGS)");

        }
        else
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Catch (LBS)");
        }

        if (iceWeightEdit != null)
        {
            UiHelper.hideKeyboard(iceWeightEdit);
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // Opens the plant tally summary with the current tote list and the species text as
        // displayed, which may be the "not specified" message.
        case R.id.action_summary_button:
            PlantTallySummaryFragment plantTallySummaryFragment = new PlantTallySummaryFragment();

            Bundle args = new Bundle();

            // The cast holds because totes is always created as an ArrayList or read back with
            // getParcelableArrayList.
            args.putParcelableArrayList("tote_list", (ArrayList<Tote>) totes);

            args.putString("speciesname", speciesNameView.getText().toString().trim());

            plantTallySummaryFragment.setArguments(args);

            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(plantTallySummaryFragment);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(enabled && !toteListLoaded)
        {
            toteAdapter.saveTotes();
            toteListLoaded = true;
        }

        if (iceWeightEdit != null)
        {
            UiHelper.hideKeyboard(iceWeightEdit);
        }
    }

	/**
	 * A null tote is replaced by a blank Tote, which is inserted at the top of the list.
	 */
	public void addTote(Tote tote)
	{
		if(tote == null)
		{
			tote = new Tote();
		}

        toteAdapter.insertTote(0, tote);

        // Scrolls only when the list already shows rows, so the first tote on an empty list is not
        // scrolled to.
        if(recyclerView.getChildCount() > 0)
        {
            recyclerView.smoothScrollToPosition(0);
        }

        totesCountView.setText(String.valueOf(totes.size()));
	}

    @Override
    public void onStart()
    {
        super.onStart();

        toteSelection = null;
        toteListLoaded = false;

        // Locks the screen to portrait orientation, using the sensor to pick the upright way.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        FragmentManager fm = getParentFragmentManager();
        // The cast requires the fragment under this tag to be an OffloadRecordCatchFragment; a
        // missing fragment leaves the listener null.
        offloadCatchListener = (com.lanleria.trawler.measurements.OffloadRecordCatchFragment)fm.findFragmentByTag("OFFLOAD_RECORD_CATCH_DETAILS_FRAGMENT");
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("isEditMode", editMode);
        savedInstanceState.putBoolean("enabled", enabled);

        // Serializing the form needs TrawlerActivity.currentUser to be set, because its user id is
        // written with the form.
        savedInstanceState.putString("catchFormFile", FormStorage.formToJson(TrawlerActivity.currentUser.getUserId(), catchFormFile));
        savedInstanceState.putString("catchFormFilePath", catchFormFile.getPath());

        savedInstanceState.putString("uuid", uuid);

        // These keys match the ones onCreate reads, so a restore gives back the same catch
        // details.
        savedInstanceState. putString("speciesname", speciesName);
        savedInstanceState.putString("buyer_processor", buyerProcessor);
        savedInstanceState.putString("category", category);
        savedInstanceState.putString("state", state);
        savedInstanceState.putString("form", form);

        savedInstanceState.putDouble("product_weight", productWeight);
        savedInstanceState.putDouble("cf", cf);
        savedInstanceState.putDouble("round_weight", roundWeight);
        savedInstanceState.putInt("pieces", pieces);
        savedInstanceState.putDouble("ice_weight", iceWeight);

        // The tote list and the offload catch are saved as Parcelables, just as onCreate reads
        // them.
        savedInstanceState.putParcelableArrayList("tote_list", (ArrayList<Tote>) totes);
        savedInstanceState.putParcelable("offload_catch", offloadCatch);

        return;
    }

    /**
     * Builds a fresh dropdown adapter on each call, so the count checks below always find it empty
     * and add exactly one prompt entry.
     */
    public void setupHoldLocations()
    {
        holdLocationAdapter = new DropdownAdapter<>(getActivity(), R.layout.trawler_offal_tote_spinner_item);

        // Without vessel sync data, the session is restored and the server reconnected with the
        // current user's token before the list is read.
        if (TrawlerServer.getInstance().vesselSync == null)
        {
            SessionLoader.restoreSession((TrawlerActivity)getActivity());
            TrawlerServer.attach((MainActivity) getActivity()).reconnect(TrawlerActivity.currentUser.getAuthToken());
        }

        holdLocationTypes = TrawlerServer.getInstance().vesselSync.getList("options_vessel_hold_location_types");

        // With no synced list, the dropdown shows only a "sync required" prompt; otherwise a hold
        // prompt comes first and the synced entries follow it.
        if (holdLocationTypes == null)
        {
            if(holdLocationAdapter.getCount() == 0)
            {
                holdLocationAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select_spinner_sync_required)));
            }
        }
        else
        {
            if(holdLocationAdapter.getCount() == 0)
            {
                holdLocationAdapter.add(new ListData.ListEntry(getActivity().getString(R.string.select_spinner_hold)));
            }
            holdLocationAdapter.addAll(holdLocationTypes);
        }
    }

    /**
     * Reads the round weight back from its text view, so it returns whatever updateRoundWeight
     * last displayed; empty text gives 0.
     */
    public double getRoundWeight() {
	    double weight;

	    if(roundWeightView.getText().length() > 0)
        {
            // Commas from the "#,###" display format are stripped before parsing; "1,234" gives
            // 1234 and "12.0" gives 12.
            weight = Double.parseDouble(roundWeightView.getText().toString().replace(",",""));
        }
        else
        {
            weight = 0d;
        }

	    return weight;
    }

    @Override
    public void onUpdate()
    {
        // Saves only when editing is enabled, shows the offload record for this catch, and clears
        // the back handler before the back press.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (enabled) toteAdapter.saveTotes();
        mainActivity.showOffloadRecord(offloadCatch);
        MainActivity.backHandler = null;
        mainActivity.onBackPressed();
    }

    public View initViews(View v)
    {
        // Every view is looked up first, because the adapter setup and addTote below write to
        // them.
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        toteIndexHeader = (TextView) v.findViewById(R.id.toteIndexHeaderTextView);
        speciesNameView = (TextView) v.findViewById(R.id.fragment_add_tote_species_name);
        buyerProcessorView = (TextView) v.findViewById(R.id.fragment_add_tote_buyer_processor);
        categoryView = (TextView) v.findViewById(R.id.fragment_add_tote_category);
        stateView = (TextView) v.findViewById(R.id.fragment_add_tote_state);
        formView = (TextView) v.findViewById(R.id.fragment_add_tote_form);
        totesCountView = (TextView) v.findViewById(R.id.fragment_add_tote_totes_count);
        productWeightView = (TextView) v.findViewById(R.id.fragment_add_tote_product_weight);
        productWeightTitleView = (TextView) v.findViewById(R.id.fragment_add_tote_product_weight_title);
        cfView = (TextView) v.findViewById(R.id.fragment_add_tote_cf);
        roundWeightView = (TextView) v.findViewById(R.id.fragment_add_tote_round_weight);
        roundWeightTitleView = (TextView) v.findViewById(R.id.fragment_add_tote_round_weight_title);
        piecesView = (TextView) v.findViewById(R.id.fragment_add_tote_pieces);
        iceWeightEdit = (EditText) v.findViewById(R.id.fragment_add_tote_ice_weight);
        addToteButton = (FloatingActionButton) v.findViewById(R.id.fab_add_tote);

        addToteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addTote(null);
            }
        });

        // Focusing the index header hides the soft keyboard.
        toteIndexHeader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created before the addTote call below, because addTote inserts through
        // toteAdapter.
        toteAdapter = new ToteListAdapter(totes, this, enabled, offloadCatch);
        recyclerView.setAdapter(toteAdapter);


        // An editable screen with no totes starts with one blank tote; a read-only screen stays
        // empty.
        if (totes.size() == 0 && enabled)
        {
            addTote(null);
        }

        // Each missing catch detail shows the "not specified" message in red.
        if (speciesName == null || speciesName.isEmpty()) {
            speciesNameView.setText(ResourceHelper.getString(R.string.message_not_specified));
            speciesNameView.setTextColor(ResourceHelper.getColor(R.color.error_red));
        } else {
            speciesNameView.setText(speciesName);
        }

        if (buyerProcessor == null || buyerProcessor.isEmpty()) {
            buyerProcessorView.setText(ResourceHelper.getString(R.string.message_not_specified));
            buyerProcessorView.setTextColor(ResourceHelper.getColor(R.color.error_red));
        } else {
            buyerProcessorView.setText(buyerProcessor);
        }

        if (category == null || category.isEmpty()) {
            categoryView.setText(ResourceHelper.getString(R.string.message_not_specified));
            categoryView.setTextColor(ResourceHelper.getColor(R.color.error_red));
        } else {
            categoryView.setText(category);
        }

        if (state == null || state.isEmpty()) {
            stateView.setText(ResourceHelper.getString(R.string.message_not_specified));
            stateView.setTextColor(ResourceHelper.getColor(R.color.error_red));
        } else {
            stateView.setText(state);
        }

        if (form == null || form.isEmpty()) {
            formView.setText(ResourceHelper.getString(R.string.message_not_specified));
            formView.setTextColor(ResourceHelper.getColor(R.color.error_red));
        } else {
            formView.setText(form);
        }


        // String.valueOf on the Double fields shows values such as "1.2" or "0.0".
        cfView.setText(String.valueOf(cf));
        roundWeightView.setText(String.valueOf(roundWeight));

        // A piece count of zero, which is also the result when the key was absent, shows as an
        // empty field.
        if (pieces == 0) {
            piecesView.setText("");
        } else {
            piecesView.setText(String.valueOf(pieces));
        }

        totesCountView.setText(String.valueOf(totes.size()));


        // In pounds the ice weight is a whole number with no decimal filter, and a zero or unset
        // weight shows "0".
        if (DocksideOffloadCatchField.UoM == 0) //LBS
        {
            productWeightTitleView.setText("Product Weight (lbs)");
            roundWeightTitleView.setText("Round Weight (lbs)");
            iceWeightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            iceWeightEdit.setFilters(new InputFilter[]{}); //clear decimal filter
            if (iceWeight == null || iceWeight == 0.0) {
                iceWeightEdit.setText("0");
            }
        }
        else
        {
            productWeightTitleView.setText("Product Weight (kgs)");
            // updateRoundWeight converts the round weight to pounds.
            roundWeightTitleView.setText("Round Weight (lbs)");
            // In kilograms decimals are allowed, limited by DecimalInputFilter(5, 1), and a zero
            // or unset weight shows "0.0".
            iceWeightEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); //set to allow decimal input
            iceWeightEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1)});
            if (iceWeight == null || iceWeight == 0.0) {
                iceWeightEdit.setText("0.0");
            }
        }

        // A positive ice weight replaces the default text; in pounds the text is cut at the
        // decimal point, so 12.7 shows "12" (truncated, not rounded).
        if (iceWeight != null && iceWeight > 0.0)
        {
            iceWeightEdit.setText(String.valueOf(iceWeight.toString()));
            if (DocksideOffloadCatchField.UoM == 0) {//lbs
                iceWeightEdit.setText(iceWeight.toString().substring(0, iceWeight.toString().indexOf(".")));
            }
        }

        // The watcher is attached after the initial text is set, so setting that text does not
        // call setIceWeight.
        iceWeightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removing ".0" matters only for the positivity check; "12.0" becomes "12",
                // passes, and 12.0 is stored from the full text, while "0" or "." leave the weight
                // unchanged.
                String newVal = editable.toString().replace(".0","");
                if (newVal.equals(".")) newVal = ""; //user cleared it
                if (!newVal.isEmpty() && Double.valueOf(newVal) > 0)
                {
                    setIceWeight(Double.valueOf(editable.toString()));
                }
                else if (editable.toString().isEmpty())
                {
                    setIceWeight(0.0); //assume cleared it
                }
            }
        });


        productWeightView.setText(String.valueOf(productWeight));

        // A read-only screen locks the ice weight field and hides the add button.
        if(!enabled) { // disable ice weight input and hide add button
            iceWeightEdit.setEnabled(false);
            addToteButton.setVisibility(View.GONE);
        }


        // hide keyboard
        Helpers.hideKeyboard(iceWeightEdit);

        return v;
    }

    /**
     * Finds the catch whose uuid matches, stores the totes, the net weight (weight minus ice), the
     * displayed round weight and the ice weight, then saves the form file; for example, a weight
     * of 1200 with 50 ice is stored as 1150.
     */
    public void updateCatchRecord(JSONArray totes, double weight)
    {
        if(enabled) {
            try
            {
                JSONObject formRoot = catchFormFile.getJson();
                JSONArray catches = null;

                if (formRoot.has("catch"))
                {
                    catches = formRoot.getJSONArray("catch");
                }

                // A form without a "catch" array returns here, inside the enabled branch, which
                // also skips the offload catch update below.
                if (catches == null)
                {
                    return;
                }

                for (int i = 0; i < catches.length(); i++)
                {
                    try
                    {
                        // A catch entry that fails to parse is logged and skipped, and the search
                        // goes on with the next entry.
                        JSONObject catchObj = catches.getJSONObject(i);

                        if (catchObj.getString("uuid").equals(uuid))
                        {
                            catchObj.put("totes", totes);
                            catchObj.put("weight", weight - iceWeight);
                            catchObj.put("round_weight", getRoundWeight());
                            catchObj.put("ice_weight", iceWeight);


                            // Writing the changed object back at the same index and stopping at
                            // the first match means only one catch per uuid is updated.
                            catches.put(i, catchObj);
                            break;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                formRoot.put("catch", catches);

                catchFormFile.save();

                totesCountView.setText(String.valueOf(this.totes.size()));

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // The offload catch is updated even on a read-only screen; the tote JSON array is
        // converted to a Tote list through Gson.
        if (offloadCatch != null)
        {
            Gson gson = new GsonBuilder().create();
            Type totesType = new TypeToken<Collection<Tote>>(){}.getType();

            ArrayList<Tote> toteArrayList = gson.fromJson(totes.toString(), totesType);

            offloadCatch.setTotes(toteArrayList);
            offloadCatch.setProductWeight(weight - iceWeight);
            offloadCatch.setIceWeight(iceWeight);
            // The round weight comes from the "#,###" display, so it is already whole and the int
            // cast does not drop a fraction.
            offloadCatch.setRoundWeight((int) getRoundWeight());

            if (offloadCatchListener != null)
            {
                offloadCatchListener.onOffloadRecord(offloadCatch);
            }
        }
	}

	/**
	 * A tote counts as incomplete only when its weight, number and truck number are all null; one
	 * such tote disables the add button.
	 */
	public void updateFabState()
    {  
    	if(addToteButton != null)
    	{
            boolean incompleteToteExists = false;
    		
    		// check all totes for incomplete data
    		for(Tote tote : totes)
    		{
    			// A tote with any one of these three fields filled counts as complete here.
    			if(tote.getWeight() == null && tote.getNumber() == null && tote.getTruckNumber() == null)
                {
    				incompleteToteExists = true;
    				break;
    			}
    		}

    		// disable button if so, otherwise enable
    		if(incompleteToteExists)
            {
    			addToteButton.setEnabled(false);
    		}
    		else
            {
    			addToteButton.setEnabled(true);
    		}
    	}
    }

    /**
     * Stores the new ice weight and has the adapter recompute the total, which drives the product
     * weight shown.
     */
    public void setIceWeight(Double iceWeight)
    {
        this.iceWeight = iceWeight;
        toteAdapter.updateTotalWeight();
    }

    /**
     * Shows the product weight minus ice weight; in pounds 1200 - 50 shows "1,150", in kilograms
     * 500.5 - 10 shows "490.5", and a null weight shows "0" or "0.0".
     */
    public void setProductWeight(Double weight)
    {
        this.productWeight = weight;
        // UoM values other than 0 or 1 leave the product weight text as it was, though the round
        // weight is still recomputed.
        if (DocksideOffloadCatchField.UoM == 0)
        {
            productWeightView.setText(weight != null ? new DecimalFormat("#,###").format(this.productWeight - this.iceWeight) : "0");

        }  
        else if (DocksideOffloadCatchField.UoM == 1) 
        {
            productWeightView.setText(weight != null ? new DecimalFormat("#,###.0").format(this.productWeight - this.iceWeight) : "0.0");
        }  

        updateRoundWeight();
    }

    /**
     * Derives the round weight from the displayed product weight, not the field; "1,150" with cf
     * 1.2 gives 1380, shown as "1,380".
     */
    private void updateRoundWeight()
    {
        Double lbsWeight = 0.0;
        Double roundedWeight = 0.0;

        if (productWeightView.getText().length() > 0)
        {
            try 
            {
                // Commas and ".0" are removed before parsing; unparsable text leaves both weights
                // at 0, so the round weight shows "0".
                lbsWeight = Double.parseDouble(productWeightView.getText().toString().replace(",","").replace(".0", ""));

                roundedWeight = lbsWeight * cf;

            }
            catch (NumberFormatException ignored) {}
        }

        // For kilograms the product is converted to pounds: "490.5" × 1.2 = 588.6 kg, about 1297.6
        // lbs, shown as "1,298".
        if (DocksideOffloadCatchField.UoM == 1) //KGS
        {
            // convert kgs to lbs
            Double kgSWeight;

            kgSWeight = convertKgToLbs(roundedWeight);

            roundedWeight = kgSWeight;
        }
         

        DecimalFormat df = new DecimalFormat("#,###");
        roundWeightView.setText(df.format(roundedWeight));
    }

    /**
     * Multiplies by 2.20462 pounds per kilogram; the factor is a float literal widened to double.
     */
    private double convertKgToLbs(double changeValue)
    {
        return (changeValue * 2.20462F);
    }

}

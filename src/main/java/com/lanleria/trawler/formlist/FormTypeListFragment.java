/*
 * Shows the forms available for one trip: a header row with the trip's hail number, date, vessel,
 * status and total retained weight, followed by one row per form definition with its saved-form
 * count. The trip id comes from the saved ProgressRecord callback or from the fragment arguments.
 * That callback, held in Helpers, is shared with the trip list: its count supplies the weight
 * shown, and onResume recomputes and stores that weight. Tapping a row opens the form directly for
 * singleton definitions, or opens a FormListFragment of that type's saved forms.
 */
package com.lanleria.trawler.formlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.FormsListAdapter;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.forms.FormInstanceDatabase;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.ProgressRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Position 0 of the list is the header view, so list positions are offset by one from the form
 * rows.
 */
public class FormTypeListFragment extends Fragment implements
        AdapterView.OnItemClickListener
{
    String tripNumber;
    String tripDate;
    String vesselName;
    String tripId;
    String tripStatus = "";
    TextView hailNumberView;
    TextView tripDateView;
    TextView vesselNameView;
    TextView totalWeightView;
    TextView tripStatusView;
    DecimalFormat weightFormat = new DecimalFormat("#,###");

    private ListView formListView;
    /**
     * Holds form definition ids in the same order as the adapter rows, so that row N (after the
     * header) maps to formTypeKeys.get(N - 1).
     */
    ArrayList<String> formTypeKeys;

    /**
     * Counts saved forms of this definition for the current trip by listing the files that
     * FormStorage holds under tripId and the definition's formId; the count is 0 when none exist.
     */
    private int countFormsOfType(FormDefinitionSync.FormDefinition formDefinition)
    {
        int result = 0;
        MainActivity activity = (MainActivity)getActivity();
        FormStorage storage = new FormStorage(activity.getUserId2());
        List<FormDataFile> formIds = storage.listForms(tripId, formDefinition.formId);
        result = formIds.size();
        return result;
    }

    /**
     * Opens the single form file that FormStorage resolves for this trip and definition; the
     * file's finished flag becomes formCount 1 or 0, and startFormFragment receives it as the
     * boolean formCount == 1.
     */
    private void openForm(FormDefinitionSync.FormDefinition formDefinition)
    {
        int formCount = 0;
        String formId = formDefinition.formId;
        MainActivity activity = (MainActivity)getActivity();
        FormStorage storage = new FormStorage(activity.getUserId2());
        FormDataFile formData = storage.resolveFormFile(tripId, formDefinition);
        formCount = formData.finished ? 1 : 0;
        Helpers.startFormFragment(formData, formDefinition.title, "", false, tripId, formDefinition, false, false, (MainActivity)getActivity(), formCount == 1, formId, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // After a recreation, the trip id is taken from the saved ProgressRecord's key, and that
        // record is put back as the shared Helpers callback so the weight and later saves still
        // see it.
        if (savedInstanceState != null && savedInstanceState.containsKey("TRIP_SUMMARY_INFO")) {
            ProgressRecord callback = Helpers.getSerializableCompat(savedInstanceState, "TRIP_SUMMARY_INFO", ProgressRecord.class);
            if (callback != null) {
                tripId = callback.getKey();
                Helpers.setCallback(callback);
            }
        }
        // Arguments are read only when saved state did not supply a trip id.
        if (tripId == null) {
            Bundle args = getArguments();
            tripId = args.getString("tripId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate a fragment view
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // The header comes from its own layout and is added to the ListView with addHeaderView,
        // which is why onItemClick ignores position 0.
        LayoutInflater tripInfoSummaryInflater = (LayoutInflater)(getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View headerView = tripInfoSummaryInflater.inflate(R.layout.trip_info_summary_field, null, false);

        formListView = (ListView) rootView.findViewById(R.id.listView);
        formListView.setOnItemClickListener(this);
        formListView.addHeaderView(headerView);

        hailNumberView = (TextView)headerView.findViewById(R.id.hailNumber);
        hailNumberView.setVisibility(View.VISIBLE);

        tripStatusView = (TextView)headerView.findViewById(R.id.tripStatus);
        tripStatusView.setVisibility(View.VISIBLE);

        tripDateView = (TextView)headerView.findViewById(R.id.tripDate);
        vesselNameView = (TextView)headerView.findViewById(R.id.vesselName);
        vesselNameView.setVisibility(View.VISIBLE);

        totalWeightView = (TextView)headerView.findViewById(R.id.totalRetainedWeight);
        totalWeightView.setVisibility(View.VISIBLE);

        // DSM users see the trip labelled as a hail in and every other user type as a hail out;
        // for example, trip number "42" becomes "Hail In #42" for a DSM.
        String recordType = "Hail In #%s";
        MainActivity activity = ((MainActivity)getActivity());
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
        {
            recordType = "Hail In #%s";
        }
        else
        {
            recordType = "Hail Out #%s";
        }

        // Only Skipper and ASO users see the total retained weight; for all other user types the
        // view is removed from layout.
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper ||
                activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO)
        {
            totalWeightView.setVisibility(View.VISIBLE);
        }
        else
        {
            totalWeightView.setVisibility(View.GONE);
        }

        if (Helpers.getCallback() != null)
        {
            // Shows the cached count from the shared callback until onResume recomputes it; with
            // the "#,###" pattern, 12345 is shown as "12,345 lbs".
            totalWeightView.setText(String.format("%s lbs", weightFormat.format(Helpers.getCallback().getCount())));
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.available_forms);

        if (getArguments() != null)
        {
            // tripNumber is read from the same "tripId" argument as tripId and fills the hail
            // number label.
            tripNumber = getArguments().getString("tripId");
            tripDate = getArguments().getString("date");
            vesselName = getArguments().getString("vessel");
            tripStatus = getArguments().getString("status");
        }

        hailNumberView.setText(String.format(recordType, tripNumber));
        tripDateView.setText(tripDate);
        vesselNameView.setText(vesselName);
        tripStatusView.setText(tripStatus);

        // Remembers this trip's date as the landing date of the selected top-level record.
        Helpers.saveToSharedPreferences(getActivity(), "pref_selectedTopLevelRecord", "key_landingdate", tripDate);

        return rootView;
    }

    /**
     * Singleton and submittable-singleton definitions have a single form per trip and open
     * straight away; any other definition shows the list of its saved forms.
     */
    public void openFormType(String formTypeId)
    {
        FormDefinitionSync.FormDefinition formDefinition = TrawlerServer.getInstance().deviceSync.getForm(formTypeId);
        if (formDefinition.singleton ||
                formDefinition.submittableSingleton) {
            openForm(formDefinition);
        }
        else {
            showFormEntry(formTypeId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FormInstanceDatabase callbackFormInstanceDatabase = null;
        MainActivity activity = ((MainActivity) getActivity());

        // Skipper trips total their catch from "FishermanSet" forms and ASO trips from
        // "ObserverSet" forms; other user types have no set form, so the total stays 0.
        String formId = null;
        if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper) {
            formId = "FishermanSet";
        }
        else if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
            formId = "ObserverSet";
        }
        FormDefinitionSync.FormDefinition callbackFormDefinition = null;
        if (formId != null) {
            callbackFormDefinition = TrawlerServer.getInstance().deviceSync.getForm(formId);
        }
        if (callbackFormDefinition != null &&
                Helpers.getCallback() != null) {
            callbackFormInstanceDatabase =
                    new FormInstanceDatabase((MainActivity) getActivity(), String.valueOf(Helpers.getCallback().getKey()), callbackFormDefinition);
        }

        int totalCount = 0;
        if (callbackFormInstanceDatabase != null)
        {
            totalCount = Helpers.countCatchWeight((MainActivity)getActivity(), callbackFormInstanceDatabase);
        }

        // Whenever a callback exists its count is overwritten, so user types without a set form
        // have the count set to 0.
        if (Helpers.getCallback() != null)
        {
            Helpers.getCallback().setCount(totalCount);
            totalWeightView.setText(weightFormat.format(Helpers.getCallback().getCount()) + " lbs");
        }
    }

    public void showFormEntry(String formTypeId)
    {
        // Passes the trip details on so the next list can keep showing the same trip header.
        Fragment fragment = new FormListFragment();

        Bundle args = new Bundle();
        args.putString("formId", formTypeId);
        args.putString("tripId", tripId);
        args.putString("date", tripDate);
        args.putString("vessel", vesselName);
        args.putString("status", tripStatus);

        fragment.setArguments(args);
        ((MainActivity)getActivity()).showFragment(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the shared callback so onCreate can recover the trip id and weight after
        // recreation.
        savedInstanceState.putSerializable("TRIP_SUMMARY_INFO", Helpers.getCallback());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0)
        {
            return;
        }

        // Subtracts one to skip the header row; tapping the header itself returns before this
        // point.
        String formTypeId = formTypeKeys.get(position-1);
        openFormType(formTypeId);

        Helpers.saveToSharedPreferences(getActivity(), "pref_selectedFormType", "key_selectedFormTypeId", formTypeId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = ((MainActivity)getActivity());

        // Row order follows the iteration order of this map, and formTypeKeys and forms are both
        // filled from it in the same pass.
        Map<String, FormDefinitionSync.FormDefinition> formTypeMap = TrawlerServer.getInstance().deviceSync.getForms();

        formTypeKeys = new ArrayList<String>();

        Helpers.getFormStatusPreferences(getActivity());

        List<Map<String, Object>> forms = new ArrayList<Map<String, Object>>();
        Iterator<Map.Entry<String, FormDefinitionSync.FormDefinition>> iterator =
                formTypeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FormDefinitionSync.FormDefinition> entry = iterator.next();
            formTypeKeys.add(entry.getKey());
            FormDefinitionSync.FormDefinition formDefinition = entry.getValue();
            Map<String, Object> tripItem = new HashMap<String, Object>();
            tripItem.put("title", formDefinition.title);
            int count = countFormsOfType(formDefinition);
            // numOfForms is left out of the row when no forms of that type have been saved yet.
            if (count > 0) {
                tripItem.put("numOfForms", count);
            }
            forms.add(tripItem);
        }

        FormsListAdapter adapter = new FormsListAdapter(getActivity(),
                forms);
        formListView.setAdapter(adapter);
    }
}

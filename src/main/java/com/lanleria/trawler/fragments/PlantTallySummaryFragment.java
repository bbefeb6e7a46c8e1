/*
 * Builds a plant tally summary from the catch form JSON held by the host activity. loadCatches
 * turns each catch object into a CatchEntry with its totes, drops entries whose species the
 * activity cannot name, and orders them by species and then buyer. The spinner lists these
 * entries, and picking one sets selectedGroupIndex and refreshes the list adapter. The list shows
 * that entry's totes in blocks of ten, with each block's weight and a running total. The host must
 * be an OffloadRecordSummaryActivity, because both the JSON and every name lookup are reached by
 * casting to it.
 */
package com.lanleria.trawler.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.OffloadRecordSummaryActivity;
import com.lanleria.trawler.model.Tote;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantTallySummaryFragment extends Fragment {

    /**
     * Set once in onCreate; every name lookup in CatchEntry and the JSON load cast this to
     * OffloadRecordSummaryActivity.
     */
    private Activity activity;

    /**
     * Parses the text back to a double and picks a pattern from DocksideOffloadCatchField.UoM.
     * With 0 the result is whole, grouped numbers, so 1234.6 gives "1,235". Any other value gives
     * one decimal, so 1234.56 gives "1,234.6". The one-decimal pattern has no leading zero digit
     * and would print zero as ".0", which is why getView writes "0.0" itself.
     */
    private String formatWeight(String weight) {
        double amount = Double.parseDouble(weight);
        DecimalFormat formatter = null;
        if (DocksideOffloadCatchField.UoM == 0) {
            formatter = new DecimalFormat("#,###");
        } else {
            formatter = new DecimalFormat("#,###.0");
        }
        return formatter.format(amount);
    }

    /**
     * One catch line from the form, with the ids it was parsed with. Each name method asks the
     * activity again on every call, so toString and both sort comparators look names up repeatedly
     * rather than caching them.
     */
    private class CatchEntry {

        public String offloadId;
        public Integer stateId;
        public Integer formId;
        public Integer categoryId;
        public Integer speciesId;
        public Integer buyerId;
        public Integer weight;
        public Double conversionFactor;
        public Integer iceWeight;
        public ArrayList<Tote> totes = new ArrayList<>();

        public String buyerName() {
            return ((OffloadRecordSummaryActivity)activity).getBuyerProcessorName(buyerId);
        }

        public String categoryName() {
            return ((OffloadRecordSummaryActivity)activity).getSpeciesCategoryName(categoryId);
        }

        public String formName() {
            return ((OffloadRecordSummaryActivity)activity).getSpeciesFormName(formId);
        }

        public String speciesName() {
            return ((OffloadRecordSummaryActivity)activity).getItemName(speciesId);
        }

        public String stateName() {
            return ((OffloadRecordSummaryActivity)activity).getSpeciesStateName(stateId);
        }

        @Override
        public String toString() {
            // ArrayAdapter uses this as the spinner label. A name the activity cannot resolve
            // shows up as the text "null" through string concatenation.
            return speciesName() + " | " + buyerName() + " | " + stateName() + " | " + formName() + " | " + categoryName();
        }

    }

    private Spinner groupSpinner = null;
    private ListView listView = null;

    /**
     * Index into catches of the entry whose totes the list shows; it follows the spinner position
     * because both read the same list.
     */
    private int selectedGroupIndex = 0;
    private ArrayList<CatchEntry> catches = new ArrayList<CatchEntry>();
    /**
     * Caches a row's four TextViews in the view's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class RowViewHolder
    {
        TextView indexView;
        TextView weightView;
        TextView rangeView;
        TextView totalView;
    }
    private BaseAdapter adapter = new BaseAdapter() {

        // One row per block of ten totes of the selected group
        @Override
        public int getCount() {
            // Rounds up so a partial block still gets a row: 23 totes give ceil(2.3) = 3 rows.
            // With no catches the count is 0, so getView never reads
            // catches.get(selectedGroupIndex) on an empty list.
            return (int)Math.ceil((catches.size() > 0 ? catches.get(selectedGroupIndex).totes.size() : 0) / 10.0);
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object; getView works everything out from the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.offload_record_plant_tally_summary_list_item, parent, false);
                holder = new RowViewHolder();
                holder.indexView = (TextView)convertView.findViewById(R.id.index);
                holder.weightView = (TextView)convertView.findViewById(R.id.weight);
                holder.rangeView = (TextView)convertView.findViewById(R.id.range);
                holder.totalView = (TextView)convertView.findViewById(R.id.total);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder)convertView.getTag();
            }
            // Block bounds are 1-based, and the end is capped at the tote count: with 23 totes,
            // position 2 gives from 21 and to 23.
            int from = (position * 10) + 1;
            int to = Math.min((position + 1) * 10,catches.get(selectedGroupIndex).totes.size());
            float weight = 0;
            float total = 0;
            // Scans every tote by its own index rather than its place in the list. Totes with
            // index up to `to` add to the running total, and those also at or above `from` add to
            // the block weight. With 12 totes, row 1 gets totes 11 and 12 as its weight and all
            // twelve as its total.
            for (int j = 0; j < catches.get(selectedGroupIndex).totes.size(); j++) {
                int index = catches.get(selectedGroupIndex).totes.get(j).getIndex();
                Double amount = catches.get(selectedGroupIndex).totes.get(j).getWeight();
                // A tote with no weight counts as zero in both sums.
                if (amount == null) {
                    amount = 0.0;
                }
                if (index <= to) {
                    total += amount;
                    if (index >= from) {
                        weight += amount;
                    }
                }
            }
            holder.indexView.setText(String.valueOf(position + 1));
            // Zero in one-decimal mode is written directly, because the formatter would give ".0".
            if (DocksideOffloadCatchField.UoM == 1 && weight == 0) {
                holder.weightView.setText("0.0");
            } else {
                holder.weightView.setText(formatWeight(String.valueOf(weight)));
            }
            holder.rangeView.setText(String.valueOf(from) + " - " + String.valueOf(to));
            if (DocksideOffloadCatchField.UoM == 1 && total == 0) {
                holder.totalView.setText("0.0");
            } else {
                holder.totalView.setText(formatWeight(String.valueOf(total)));
            }
            return convertView;
        }
    };

    /**
     * Rebuilds catches from the activity's JSON. It clears the list first so that repeated calls,
     * one per onCreateView, do not stack duplicates. A JSONException stops the parse and is only
     * printed, leaving any entries added before it in the list and unsorted.
     */
    private void loadCatches() {
        catches.clear();
        JSONObject catchForm = ((OffloadRecordSummaryActivity) activity).getCatchFormJson();
        String offloadId;
        try {
            // The selected vessel name becomes the offloadId of every entry.
            offloadId = ((OffloadRecordSummaryActivity) activity).getSelectedVesselName();
            if (catchForm.has("catch")) {
                JSONArray catchArray = catchForm.getJSONArray("catch");
                for (int i = 0; i < catchArray.length(); i++) {
                    JSONObject catchObject = catchArray.getJSONObject(i);
                    CatchEntry entry = new CatchEntry();

                    entry.offloadId = offloadId;
                    // Defaults used when the JSON lacks a key: 0 for species and buyer, and -1 for
                    // state, form and category.
                    entry.speciesId = 0;
                    entry.stateId  = -1;
                    entry.formId = -1;
                    entry.categoryId = -1;
                    entry.buyerId = 0;
                    // The opt calls fall back to 0 weight, 1.0 conversion factor and 0 ice weight
                    // when a key is missing or its value cannot be converted.
                    entry.weight = catchObject.optInt("weight", 0);
                    entry.conversionFactor = catchObject.optDouble("conversion_factor",1.0);
                    entry.iceWeight = catchObject.optInt("ice_weight",0);
                    // Only the key is checked. If the value is not an object, getJSONObject throws
                    // a JSONException, and the catch block at the end handles it.
                    if (catchObject.has("species")) {
                        JSONObject value = catchObject.getJSONObject("species");
                        if (value.has("mainId")) {
                            entry.speciesId = catchObject.getJSONObject("species").getInt("mainId");
                        }
                    }
                    if (catchObject.has("buyer_processor")) {
                        JSONObject value = catchObject.getJSONObject("buyer_processor");
                        if (value.has("mainId")) {
                            entry.buyerId = catchObject.getJSONObject("buyer_processor").getInt("mainId");
                        }
                    }
                    if (catchObject.has("state")) {
                        JSONObject value = catchObject.getJSONObject("state");
                        if (value.has("mainId")) {
                            entry.stateId = catchObject.getJSONObject("state").getInt("mainId");
                        }
                    }
                    if (catchObject.has("form")) {
                        JSONObject value = catchObject.getJSONObject("form");
                        if (value.has("mainId")) {
                            entry.formId = catchObject.getJSONObject("form").getInt("mainId");
                        }
                    }
                    if (catchObject.has("category")) {
                        JSONObject value = catchObject.getJSONObject("category");
                        if (value.has("mainId")) {
                            entry.categoryId = catchObject.getJSONObject("category").getInt("mainId");
                        }
                    }
                    if (catchObject.has("totes")) {
                        if (catchObject.getJSONArray("totes").length() > 0) {
                            for (int j = 0; j < catchObject.getJSONArray("totes").length(); j++) {
                                Integer index = 0;
                                JSONObject totesObject = catchObject.getJSONArray("totes").getJSONObject(j);
                                // Tote fields arrive as strings and are parsed. An index, number,
                                // truck_number or weight that is not numeric throws
                                // NumberFormatException, which only holdId catches below. A tote
                                // without an index gets index 0 and so falls into every row's
                                // running total.
                                if (totesObject.has("index") && totesObject.getString("index") != null) {
                                    index = Integer.parseInt(totesObject.getString("index"));
                                }
                                Integer number = null;
                                if (totesObject.has("number") && totesObject.getString("number") != null) {
                                    number = Integer.parseInt(totesObject.getString("number"));
                                }
                                Integer truck = null;
                                if (totesObject.has("truck_number") && totesObject.getString("truck_number") != null) {
                                    truck = Integer.parseInt(totesObject.getString("truck_number"));
                                }
                                Double weight = null;
                                if (totesObject.has("weight") && totesObject.getString("weight") != null) {
                                    weight = Double.parseDouble(totesObject.getString("weight"));
                                }
                                // holdId stays -1 when it is absent or not a number.
                                Integer holdId = -1;
                                try {
                                    if (totesObject.has("holdId") && totesObject.getString("holdId") != null) {
                                        holdId = Integer.parseInt(totesObject.getString("holdId"));
                                    }
                                } catch (NumberFormatException e) {
                                    holdId = -1;
                                }
                                Tote tote = new Tote(weight,number,truck,holdId,index,true);
                                entry.totes.add(tote);
                            }
                        }
                    }
                    // Drops entries whose species id the activity cannot turn into a name.
                    if (entry.speciesName() != null) {
                        catches.add(entry);
                    }
                }
                // Sorts by buyer name without regard to case, with entries lacking a buyer placed
                // after all others.
                Collections.sort(catches, new Comparator<CatchEntry>() {
                    @Override
                    public int compare(CatchEntry catch1, CatchEntry catch2) {
                        // An entry with no buyer name sorts after every entry that has one.
                        if (catch1.buyerName() != null && catch2.buyerName() != null) {
                            return catch1.buyerName().compareToIgnoreCase(catch2.buyerName());
                        }
                        if (catch1.buyerName() == null && catch2.buyerName() == null) {
                            return 0;
                        }
                        return catch1.buyerName() == null ? 1 : -1;
                    }
                });
                // Collections.sort is stable, so this second pass by species keeps the buyer order
                // inside each species. The final order is species first and buyer second.
                Collections.sort(catches, new Comparator<CatchEntry>() {
                    @Override
                    public int compare(CatchEntry catch1, CatchEntry catch2) {
                        if (catch1.speciesName() != null && catch2.speciesName() != null) {
                            return catch1.speciesName().compareToIgnoreCase(catch2.speciesName());
                        }
                        return 0;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance across configuration changes. onCreate is not run again
        // then, so activity keeps its first value.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offload_record_plant_tally_summary, container, false);
        groupSpinner = (Spinner)view.findViewById(R.id.fragment_offload_tote_tally_summary_spinnerGroup);
        listView = (ListView)view.findViewById(R.id.fragment_offload_tote_tally_summary_listView);
        // The spinner's ArrayAdapter wraps catches itself, so the list has to be filled before it
        // is shown.
        loadCatches();
        groupSpinner.setAdapter(new ArrayAdapter<CatchEntry>(activity,R.layout.trawler_spinner_dropdown_item,catches));
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions line up with catches indexes, because the spinner adapter
                // shares that list.
                selectedGroupIndex = position;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first entry; getCount guards the case where there are no
                // entries at all.
                selectedGroupIndex = 0;
                adapter.notifyDataSetChanged();
            }
        });
        // The list adapter reads selectedGroupIndex on every row it draws, so notifyDataSetChanged
        // is all a group change needs.
        listView.setAdapter(adapter);
        return view;
    }

}

/*
 * Builds a per-truck summary of an offload record's catch from the host activity's catch JSON and
 * shows it as a list with a truck filter spinner and two total fields. loadOffloadContents turns
 * each catch entry and each of its totes into OffloadRecordTruckContent rows in contents, one row
 * per truck plus species, buyer/processor, state, form and category ids, and fills the spinner
 * with "All", the truck numbers and "None". Picking a spinner entry rebuilds visibleContents,
 * which holds the deduplicated rows the list shows, recomputes the product and round weight totals
 * and refreshes the adapter. When drawing, the adapter sums every contents row that matches each
 * visible row. Header clicks re-sort visibleContents by one column, and
 * DocksideOffloadCatchField.UoM picks the number format and whether round weights are converted
 * from kilograms to pounds.
 */
package com.lanleria.trawler.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.model.OffloadRecordTruckContent;
import com.lanleria.trawler.model.Tote;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an OffloadRecordSummaryActivity, because onCreate and loading cast it to that
 * type to read the JSON and look up names. The instance is retained across configuration changes,
 * so its lists and the current selection outlive each view hierarchy.
 */
public class OffloadRecordTruckSummaryFragment extends Fragment {
    /**
     * Set in onAttach, before onCreate and loadOffloadContents use it.
     */
    private Activity activity;
    /**
     * Truck number given to catch entries with no totes and to totes that carry no truck or
     * number. MAX_VALUE keeps it apart from real truck numbers and from -1, and the spinner's
     * "None" entry maps to it.
     */
    private final Integer noTruckNumber = Integer.MAX_VALUE;
    /**
     * Every row parsed from the JSON, unique per truck and five ids for toted catch. Counts, drawn
     * values and totals are summed over this list, while the list itself shows visibleContents.
     */
    List<OffloadRecordTruckContent> contents = new ArrayList<>();
    /**
     * -1 means "All", where rows are merged across trucks; noTruckNumber means "None"; any other
     * value is a truck picked in the spinner. Checks use < 0 for All, so "None" follows the
     * per-truck code paths.
     */
    private Integer selectedTruckNumber = -1;
    /**
     * Read once in onCreate; when it is null the list stays empty.
     */
    private JSONObject offloadJson;
    private ListView listView;
    /**
     * List adapter whose items are visible rows; each drawn row totals every contents row that
     * shares its key, so several trucks or totes collapse into one line.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // In All mode each visible row is exactly one list item.
            if (selectedTruckNumber < 0){
                return visibleContents.size();
            } else {
                // For one truck, the count is the number of pairs of a contents row on that truck
                // and a visible row with the same truck and five ids. visibleContents also keeps
                // rows of other trucks, and these never pair here. Example: truck 2 has rows A and
                // B, each kept once, so the count is 2.
                int count = 0;
                for (int i = 0; i < contents.size(); i++) {
                    OffloadRecordTruckContent content = contents.get(i);
                    if (content.getTruckNumber().equals(selectedTruckNumber)) {
                        for (int j = 0; j < visibleContents.size(); j++) {
                            OffloadRecordTruckContent visibleContent = visibleContents.get(j);
                            if (Objects.equals(content.getTruckNumber(), visibleContent.getTruckNumber()) && Objects.equals(content.getSpeciesId(), visibleContent.getSpeciesId()) && Objects.equals(content.getBuyerProcessorId(), visibleContent.getBuyerProcessorId()) && Objects.equals(content.getStateId(), visibleContent.getStateId()) && Objects.equals(content.getFormId(), visibleContent.getFormId()) && Objects.equals(content.getCategoryId(), visibleContent.getCategoryId())) {
                                count += 1;
                            }
                        }
                    }
                }
                return count;
            }
        }

        @Override
        public OffloadRecordTruckContent getItem(int position) {
            // Indexes contents directly by position.
            return contents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView through its ViewHolder when possible, then finds the visible row
            // for this position and accumulates every matching contents row into the values shown.
            View v = convertView;

            ViewHolder holder;
            // productWeight is summed over all matches, and totes is summed unless reset;
            // conversionFactor, pieces, iceWeight and the five names take the value of the last
            // matching row.
            Double productWeight = 0.0;
            Double conversionFactor = 0.0;
            Double iceWeight = 0.0;
            Integer totes = 0;
            Integer pieces = 0;
            Double roundWeight;
            String speciesName = null;
            String buyerProcessorName = null;
            String stateName = null;
            String formName = null;
            String categoryName = null;

            // A fresh view is inflated and its ten TextViews are cached in the tag, so recycled
            // views skip the findViewById calls.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getActivity());
                v = vi.inflate(R.layout.offload_record_catch_summary_list_item, parent, false);

                holder = new ViewHolder();

                holder.speciesName = (TextView) v.findViewById(R.id.offload_record_truck_summary_species_name);
                holder.buyerProcessorName = (TextView) v.findViewById(R.id.offload_record_truck_summary_buyer_processor);
                holder.stateName = (TextView) v.findViewById(R.id.offload_record_truck_summary_state);
                holder.formName = (TextView) v.findViewById(R.id.offload_record_truck_summary_form);
                holder.categoryName = (TextView) v.findViewById(R.id.offload_record_truck_summary_category);
                holder.totesText = v.findViewById(R.id.offload_record_truck_summary_totes);
                holder.productWeightText = v.findViewById(R.id.offload_record_truck_summary_product_weight);
                holder.conversionFactorText = v.findViewById(R.id.offload_record_truck_summary_cf);
                holder.roundWeightText = v.findViewById(R.id.offload_record_truck_summary_round_weight);
                holder.piecesText = v.findViewById(R.id.offload_record_truck_summary_pieces);

                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) v.getTag();
            }

            if (selectedTruckNumber < 0){
                // In All mode the position indexes visibleContents directly, and matching ignores
                // the truck so rows from every truck add up.
                OffloadRecordTruckContent visibleContent = visibleContents.get(position);
                for (int i = 0; i < contents.size(); i++) {
                    OffloadRecordTruckContent content = contents.get(i);
                    if (Objects.equals(visibleContent.getSpeciesId(), content.getSpeciesId()) && Objects.equals(visibleContent.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(visibleContent.getStateId(), content.getStateId()) && Objects.equals(visibleContent.getFormId(), content.getFormId()) && Objects.equals(visibleContent.getCategoryId(), content.getCategoryId())) {
                        speciesName = content.getSpeciesName();
                        buyerProcessorName = content.getBuyerProcessorName();
                        stateName = content.getStateName();
                        formName = content.getFormName();
                        categoryName = content.getCategoryName();
                        // Parsed as (no-truck row with zero totes) OR (row without totes): either
                        // case sets totes to 0, otherwise the row's tote count is added. Example:
                        // matches with 3 and then 2 totes give 5; 3 followed by a row without
                        // totes gives 0, which is shown as "n/a".
                        totes = Objects.equals(content.getTruckNumber(), noTruckNumber) && content.getToteCount() == 0 || !content.hasTotes() ? 0 : totes + content.getToteCount();
                        productWeight += content.getProductWeight();
                        conversionFactor = content.getConversionFactor();
                        pieces = content.getPieces();
                        iceWeight = content.getIceWeight();
                    }
                }
                // Ice weight is taken off the summed product weight before the conversion factor
                // applies. Example: product weights 100 and 50, last match ice 10, factor 1.2 give
                // (150 − 10) × 1.2 = 168; with UoM 1 that becomes about 370.4 lb, shown as "370".
                roundWeight = (productWeight - iceWeight) * conversionFactor;
                if (DocksideOffloadCatchField.UoM == 1){
                    roundWeight = kgToLbs(roundWeight);
                }
            } else {
                // Walks visibleContents counting only rows on the selected truck; the row whose
                // running count equals position is the one drawn, and matching then also requires
                // the same truck. Example: visible [truck 1 A, truck 2 B, truck 1 C] with truck 1
                // selected draws C at position 1.
                int count = 0;
                for (int i = 0; i < visibleContents.size(); i++) {
                    if (visibleContents.get(i).getTruckNumber().equals(selectedTruckNumber)) {
                        if (count == position) {
                            OffloadRecordTruckContent visibleContent = visibleContents.get(i);
                            for (int j = 0; j < contents.size(); j++) {
                                OffloadRecordTruckContent content = contents.get(j);
                                if (Objects.equals(visibleContent.getTruckNumber(), content.getTruckNumber()) && Objects.equals(visibleContent.getSpeciesId(), content.getSpeciesId()) && Objects.equals(visibleContent.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(visibleContent.getStateId(), content.getStateId()) && Objects.equals(visibleContent.getFormId(), content.getFormId()) && Objects.equals(visibleContent.getCategoryId(), content.getCategoryId())) {
                                    speciesName = content.getSpeciesName();
                                    buyerProcessorName = content.getBuyerProcessorName();
                                    stateName = content.getStateName();
                                    formName = content.getFormName();
                                    categoryName = content.getCategoryName();
                                    totes = Objects.equals(content.getTruckNumber(), noTruckNumber) && content.getToteCount() == 0 || !content.hasTotes() ? 0 : totes + content.getToteCount();
                                    productWeight += content.getProductWeight();
                                    conversionFactor = content.getConversionFactor();
                                    pieces = content.getPieces();
                                    iceWeight = content.getIceWeight();
                                }
                            }
                        }
                        count += 1;
                    }
                }
                // In per-truck mode the round weight uses the product weight without taking off
                // ice.
                roundWeight = productWeight * conversionFactor;
                if (DocksideOffloadCatchField.UoM == 1){
                    roundWeight = kgToLbs(roundWeight);
                }
            }
            holder.speciesName.setText(speciesName);
            holder.buyerProcessorName.setText(buyerProcessorName);
            holder.stateName.setText(stateName);
            holder.formName.setText(formName);
            holder.categoryName.setText(categoryName);
            if (totes == 0) {
                // Zero totes, including the reset case above, is shown as "n/a" rather than 0.
                holder.totesText.setText("n/a");
            } else {
                holder.totesText.setText(totes.toString());
            }
            if (selectedTruckNumber == -1){
                // Only exactly -1 (All) subtracts ice here; "None" is MAX_VALUE and shows the raw
                // sum, matching the round weight of its branch.
                holder.productWeightText.setText(formatWeight(String.valueOf(productWeight - iceWeight)));
            } else {
                holder.productWeightText.setText(formatWeight(String.valueOf(productWeight)));
            }
            // With pattern "#,###.0" a zero weight formats as ".0", so it is rewritten to "0.0".
            if (holder.productWeightText.getText().equals(".0")) holder.productWeightText.setText("0.0");
            holder.conversionFactorText.setText(conversionFactor.toString());
            // Round weight is always shown as a grouped whole number; DecimalFormat rounds
            // half-even, so 370.4 shows "370" and 1234.5 shows "1,234".
            DecimalFormat formatter = new DecimalFormat("#,###");
            holder.roundWeightText.setText(formatter.format(roundWeight));
            if (pieces == 0) {
                // Zero pieces leave the cell blank.
                holder.piecesText.setText("");
            } else {
                holder.piecesText.setText(pieces.toString());
            }

            return v;
        }
    };

    /**
     * Both totals are recomputed on each spinner selection and zeroed by onNothingSelected.
     */
    private Double totalProductWeight = 0.0;
    private Double totalRoundWeight = 0.0;
    /**
     * Turns the spinner choice into selectedTruckNumber, rebuilds visibleContents, recomputes the
     * totals, then refreshes the list and the two total TextViews.
     */
    private final AdapterView.OnItemSelectedListener truckSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The "None" label is checked before the position, so it maps to noTruckNumber
            // wherever the sort placed it.
            if (view != null && ((TextView) view).getText().equals("None")){
                selectedTruckNumber = noTruckNumber;
            } else {
                // Position 0 is "All" because the spinner list is sorted with "All" first; any
                // other label is parsed as a truck number, and a missing view or text falls back
                // to noTruckNumber.
                if (pos > 0) {
                    TextView textView = (TextView) view;
                    if (textView == null) {
                        selectedTruckNumber = noTruckNumber;
                    }else if (textView.getText() == null) {
                        selectedTruckNumber = noTruckNumber;
                    } else {
                        selectedTruckNumber = Integer.parseInt(textView.getText().toString());
                    }
                } else {
                    selectedTruckNumber = -1;
                }
            }
            // Rebuilt from scratch: each contents row is added unless an earlier added row already
            // counts as its duplicate.
            visibleContents.clear();
            for (int i = 0; i < contents.size(); i++) {
                OffloadRecordTruckContent content = contents.get(i);
                boolean skip = false;
                for (int j = 0; j < visibleContents.size(); j++) {
                    OffloadRecordTruckContent visibleContent = visibleContents.get(j);
                    if (selectedTruckNumber < 0){
                        // All mode keeps one visible row per combination of the five ids,
                        // whichever truck it came from.
                        if (Objects.equals(content.getSpeciesId(), visibleContent.getSpeciesId()) && Objects.equals(content.getBuyerProcessorId(), visibleContent.getBuyerProcessorId()) && Objects.equals(content.getStateId(), visibleContent.getStateId()) && Objects.equals(content.getFormId(), visibleContent.getFormId()) && Objects.equals(content.getCategoryId(), visibleContent.getCategoryId())) {
                            skip = true;
                            break;
                        }
                    }else{
                        // A row is a duplicate only if both rows sit on the selected truck with
                        // the same five ids, so rows of other trucks are all kept and are then
                        // passed over by getCount, getView and the totals.
                        if (Objects.equals(content.getSpeciesId(), visibleContent.getSpeciesId()) && Objects.equals(content.getBuyerProcessorId(), visibleContent.getBuyerProcessorId()) && Objects.equals(content.getStateId(), visibleContent.getStateId()) && Objects.equals(content.getFormId(), visibleContent.getFormId()) && Objects.equals(content.getCategoryId(), visibleContent.getCategoryId()) && Objects.equals(content.getTruckNumber(), visibleContent.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                            skip = true;
                            break;
                        }
                    }
                }
                // Rows whose species name did not resolve are never shown or counted in the
                // totals.
                if (!skip && content.getSpeciesName() != null){
                    String stripText = String.valueOf(content.getWeight() - content.getIceWeight());
                    if (stripText.length() > 0 && content.getRoundWeight().toString().length() > 0) {
                        visibleContents.add(content);
                    }
                }
            }

            // Reset before summing so a new selection never adds onto the previous totals.
            totalProductWeight = 0.0;
            totalRoundWeight = 0.0;
            if (selectedTruckNumber < 0){
                // For each visible row, the product weights of all matching rows are summed, the
                // visible row's own ice weight is taken off, and its conversion factor gives the
                // round weight. Each round weight is rounded to a whole number before it is added.
                // Example: sums 150 and 80, ice 10 and 0, factors 1.2 and 1.0 give product 220 and
                // round 168 + 80 = 248.
                for (int j = 0; j < visibleContents.size(); j++) {
                    Double totalWeight = 0.0;
                    OffloadRecordTruckContent visibleContent = visibleContents.get(j);
                    boolean foundWeight = false;
                    for (int i = 0; i < contents.size(); i++) {
                        OffloadRecordTruckContent content = contents.get(i);
                        if (Objects.equals(visibleContent.getSpeciesId(), content.getSpeciesId()) && Objects.equals(visibleContent.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(visibleContent.getStateId(), content.getStateId()) && Objects.equals(visibleContent.getFormId(), content.getFormId()) && Objects.equals(visibleContent.getCategoryId(), content.getCategoryId())) {
                            totalWeight += content.getProductWeight();
                            foundWeight = true;
                        }
                    }
                    if (foundWeight) {
                        totalProductWeight += (totalWeight - visibleContent.getIceWeight());
                        if (DocksideOffloadCatchField.UoM == 1) {
                            // With UoM 1 only the round weight is converted to pounds before
                            // rounding; the product total stays in the unit of the data.
                            totalRoundWeight += Math.round(kgToLbs((totalWeight - visibleContent.getIceWeight()) * visibleContent.getConversionFactor()));
                        } else {
                            totalRoundWeight += Math.round((totalWeight - visibleContent.getIceWeight()) * visibleContent.getConversionFactor());
                        }
                    }
                }
            } else{
                // Matching requires the selected truck, so visible rows of other trucks find no
                // match and add nothing; no ice weight is taken off in this branch.
                for (int j = 0; j < visibleContents.size(); j++) {
                    OffloadRecordTruckContent visibleContent = visibleContents.get(j);
                    Double totalWeight = 0.0;
                    boolean foundWeight = false;
                    for (int i = 0; i < contents.size(); i++) {
                        OffloadRecordTruckContent content = contents.get(i);
                        if (Objects.equals(visibleContent.getSpeciesId(), content.getSpeciesId()) && Objects.equals(visibleContent.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(visibleContent.getStateId(), content.getStateId()) && Objects.equals(visibleContent.getFormId(), content.getFormId()) && Objects.equals(visibleContent.getCategoryId(), content.getCategoryId()) && Objects.equals(visibleContent.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                            totalWeight += content.getProductWeight();
                            foundWeight = true;
                        }
                    }
                    if (foundWeight) {
                        totalProductWeight += totalWeight;
                        if (DocksideOffloadCatchField.UoM == 1) {
                            totalRoundWeight += Math.round(kgToLbs(totalWeight * visibleContent.getConversionFactor()));
                        } else {
                            totalRoundWeight += Math.round(totalWeight * visibleContent.getConversionFactor());
                        }
                    }
                }
            }

            // The list is refreshed after visibleContents changes, and the totals are formatted
            // the same way as the row values, including the ".0" rewrite.
            adapter.notifyDataSetChanged();
            productWeightView.setText(formatWeight(totalProductWeight.toString()));
            if (productWeightView.getText().toString().equals(".0")) productWeightView.setText("0.0");
            DecimalFormat df = new DecimalFormat("#,###");
            roundWeightView.setText(df.format(totalRoundWeight));
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // Resets the mode and the total fields, but leaves visibleContents and the total
            // TextViews as they were.
            selectedTruckNumber = -1;
            totalProductWeight = totalRoundWeight = 0.0;
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Both are found in loadOffloadContents before the spinner listener that writes them is
     * attached.
     */
    private TextView productWeightView = null;
    private TextView roundWeightView = null;

    /**
     * Parses the string back to a number and formats it with grouping: whole numbers when UoM is
     * 0, otherwise one decimal. Example: "1234.56" becomes "1,235" or "1,234.6". Callers pass
     * String.valueOf or toString of a double, so the input always parses.
     */
    private String formatWeight(String weight) {
        double weightNum = Double.parseDouble(weight);
        DecimalFormat decimalFormat;
        if (DocksideOffloadCatchField.UoM == 0){
            decimalFormat = new DecimalFormat("#,###");
        } else {
            decimalFormat = new DecimalFormat("#,###.0");
        }
        return decimalFormat.format(weightNum);
    }

    /**
     * Caches the ten TextViews of one list row in the row view's tag.
     */
    static class ViewHolder {
        TextView speciesName;
        TextView buyerProcessorName;
        TextView categoryName;
        TextView stateName;
        TextView formName;
        TextView totesText;
        TextView productWeightText;
        TextView conversionFactorText;
        TextView roundWeightText;
        TextView piecesText;
    }

    /**
     * Reads the "catch" array into contents and the spinner entries, sorts the entries, attaches
     * the spinner adapter and listener, and finally sorts contents by species name. It needs
     * activity and offloadJson set, which onAttach and onCreate do first.
     */
    private void loadOffloadContents(View view) {
        final Spinner truckSpinner = view.findViewById(R.id.truck_number_spinner);
        productWeightView = view.findViewById(R.id.tvProductWeight);
        roundWeightView = view.findViewById(R.id.tvRoundWeight);

        // truckNumbers backs spinnerAdapter, so spinnerAdapter.add appends to this same list and
        // the later sort also orders the spinner.
        final ArrayList<ListData.ListEntry> truckNumbers = new ArrayList<>();
        final ArrayAdapter<ListData.ListEntry> spinnerAdapter = new ArrayAdapter<>(view.getContext(),
                R.layout.trawler_spinner_dropdown_item,
                truckNumbers);

        // "All" goes in first so that position 0 means All in the listener.
        truckNumbers.add(new ListData.ListEntry("All"));
        try {
            // With no JSON the spinner gets no adapter or listener, visibleContents stays empty,
            // the list shows nothing and the name sort is skipped.
            if (offloadJson == null) return;

            // getJSONArray throws when "catch" is missing; the catch below logs it, and rows
            // parsed before any later failure stay in contents.
            JSONArray jsonContents = offloadJson.getJSONArray("catch");
            // The last tote index read is also used for catch entries without totes
            Integer index = 0;
            for (int i = 0; i < jsonContents.length(); i++) {
                JSONObject jsonContent = jsonContents.getJSONObject(i);
                JSONArray jsonTotes = jsonContent.optJSONArray("totes");
                String fullUUIDWithPrefix = jsonContent.optString("uuid", null);

                // Defaults for missing ids: 0 for species and buyer, -1 for state, form and
                // category, so entries lacking the same id group together.
                Integer speciesId = 0;
                Integer buyerId = 0;
                Integer stateId = -1;
                Integer formId = -1;
                Integer categoryId = -1;

                // Each id comes from the nested object's "mainId"; a key present but not holding
                // an object makes getJSONObject throw.
                if (jsonContent.has("species") && jsonContent.getJSONObject("species").has("mainId")) {
                    speciesId = jsonContent.getJSONObject("species").getInt("mainId");
                }

                if (jsonContent.has("buyer_processor") && jsonContent.getJSONObject("buyer_processor").has("mainId")) {
                    buyerId = jsonContent.getJSONObject("buyer_processor").getInt("mainId");
                }

                if (jsonContent.has("state") && jsonContent.getJSONObject("state").has("mainId")) {
                    stateId = jsonContent.getJSONObject("state").getInt("mainId");
                }

                if (jsonContent.has("form") && jsonContent.getJSONObject("form").has("mainId")) {
                    formId = jsonContent.getJSONObject("form").getInt("mainId");
                }

                if (jsonContent.has("category") && jsonContent.getJSONObject("category").has("mainId")) {
                    categoryId = jsonContent.getJSONObject("category").getInt("mainId");
                }

                // Catch-level values with defaults; conversion_factor defaults to 1, which leaves
                // a weight unchanged when the round weight is computed.
                Integer pieces = jsonContent.optInt("pieces", 0);
                Double originalWeight = jsonContent.optDouble("weight", 0);
                Double conversionFactor = jsonContent.optDouble("conversion_factor", 1);
                Double roundWeight = jsonContent.optDouble("round_weight", 0);
                Double iceWeight = jsonContent.optDouble("ice_weight", 0);

                // Names are resolved through the host activity; state and form names are not set
                // here.
                String speciesName = ((OffloadRecordSummaryActivity)activity).getItemName(speciesId);
                String buyerName = ((OffloadRecordSummaryActivity)activity).getBuyerProcessorName(buyerId);
                String categoryName = ((OffloadRecordSummaryActivity)activity).getSpeciesCategoryName(categoryId);

                Tote tote;
                // A catch entry without totes becomes one Tote holding the catch weight, with
                // noTruckNumber as both number and truck and the last index read.
                if (jsonTotes == null || jsonTotes.length() == 0) {
                    tote = new Tote(originalWeight, noTruckNumber, noTruckNumber, -1, index, false);
                    boolean changed = false;
                    // The search matches the five ids but not the truck, so the tote joins the
                    // first row with that combination, whatever truck it is on; only without such
                    // a row is a new noTruckNumber row made.
                    ListIterator<OffloadRecordTruckContent> iter = contents.listIterator();
                    while (iter.hasNext()) {
                        OffloadRecordTruckContent content = iter.next();
                        if (content.getSpeciesId().equals(speciesId) && Objects.equals(content.getBuyerProcessorId(), buyerId) && Objects.equals(content.getStateId(), stateId) && Objects.equals(content.getFormId(), formId) && Objects.equals(content.getCategoryId(), categoryId)) {
                            content.addTote(tote);
                            iter.set(content);
                            changed = true;
                            break;
                        }
                    }
                    if (!changed) {
                        OffloadRecordTruckContent content = new OffloadRecordTruckContent(noTruckNumber, fullUUIDWithPrefix, speciesId, buyerId, stateId, formId, categoryId, pieces, originalWeight, conversionFactor, roundWeight, iceWeight);
                        content.setSpeciesName(speciesName);
                        content.setBuyerProcessorName(buyerName);
                        content.setCategoryName(categoryName);
                        content.addTote(tote);
                        contents.add(content);
                        int exists = 0;
                        for (int j = 0; j < truckNumbers.size(); j++) {
                            if (noTruckNumber == Integer.MAX_VALUE) {
                                if (truckNumbers.get(j).name.equals("None"))
                                    exists += 1;
                            } else {
                                if (truckNumbers.get(j).name.equals(noTruckNumber.toString()))
                                    exists += 1;
                            }
                        }
                        if (exists == 0 && noTruckNumber != Integer.MAX_VALUE) {
                            truckNumbers.add(new ListData.ListEntry(noTruckNumber.toString()));
                        }
                    }
                } else {
                    // Each tote of the entry becomes its own Tote and is filed under the row for
                    // its truck and the entry's five ids.
                    for (int j = 0; j < jsonTotes.length(); j++) {
                        JSONObject jsonTote = jsonTotes.getJSONObject(j);

                        // Reset per tote so a tote without "index" gets 0 rather than the previous
                        // tote's index.
                        index = 0;
                        // getString coerces numbers to text, so both 3 and "3" parse; non-numeric
                        // text raises NumberFormatException, which is not a JSONException and so
                        // propagates out of this method.
                        if (jsonTote.has("index") && jsonTote.getString("index") != null) {
                            index = Integer.parseInt(jsonTote.getString("index"));
                        }

                        Integer number = null;
                        if (jsonTote.has("number") && jsonTote.getString("number") != null) {
                            number = Integer.parseInt(jsonTote.getString("number"));
                        }

                        Integer truck = null;
                        if (jsonTote.has("truck_number") && jsonTote.getString("truck_number") != null) {
                            truck = Integer.parseInt(jsonTote.getString("truck_number"));
                        }

                        Double toteWeight = null;
                        if (jsonTote.has("weight") && jsonTote.getString("weight") != null) {
                            toteWeight = Double.parseDouble(jsonTote.getString("weight"));
                        }

                        // Totes lacking a truck or number fall under noTruckNumber and so show
                        // under "None".
                        if (truck == null) truck = noTruckNumber;
                        if (number == null) number = noTruckNumber;

                        tote = new Tote(toteWeight, number, truck, -1, index, true);

                        // The lookup includes the truck, so one catch entry spread over two trucks
                        // gives two rows, while totes on the same truck from different entries
                        // with equal ids share one row.
                        boolean changed = false;
                        ListIterator<OffloadRecordTruckContent> iter = contents.listIterator();
                        while (iter.hasNext()) {
                            OffloadRecordTruckContent content = iter.next();
                            if (content.getTruckNumber().equals(truck) && content.getSpeciesId().equals(speciesId) && Objects.equals(content.getBuyerProcessorId(), buyerId) && Objects.equals(content.getStateId(), stateId) && Objects.equals(content.getFormId(), formId) && Objects.equals(content.getCategoryId(), categoryId)) {
                                content.addTote(tote);
                                iter.set(content);
                                changed = true;
                                break;
                            }
                        }

                        if (!changed) {
                            // A new row takes pieces, weight, conversion factor, round and ice
                            // weight from the catch entry that first created it; later totes for
                            // the same key only add totes.
                            OffloadRecordTruckContent content = new OffloadRecordTruckContent(truck, fullUUIDWithPrefix, speciesId, buyerId, stateId, formId, categoryId, pieces, originalWeight, conversionFactor, roundWeight, iceWeight);
                            content.setSpeciesName(speciesName);
                            content.setBuyerProcessorName(buyerName);
                            content.setCategoryName(categoryName);
                            content.addTote(tote);
                            contents.add(content);
                            int exists = 0;
                            // Each truck number is added to the spinner once. Example: totes on
                            // trucks 3, 1, 3 add "3" and then "1".
                            for (int k = 0; k < spinnerAdapter.getCount(); k++) {
                                if (truck == noTruckNumber) {
                                    if (spinnerAdapter.getItem(k).name.equals("None"))
                                        exists += 1;
                                } else {
                                    if (spinnerAdapter.getItem(k).name.equals(truck.toString()))
                                        exists += 1;
                                }
                            }

                            if (exists == 0 && truck != noTruckNumber) {
                                spinnerAdapter.add(new ListData.ListEntry(truck.toString()));
                            }
                        }
                    }
                }
            }
            // "None" is appended once after parsing, whether or not any rows have no truck.
            truckNumbers.add(new ListData.ListEntry("None"));
            // Orders "All" first, "None" last and truck numbers ascending in between. Example:
            // [All, 3, 1, None] becomes [All, 1, 3, None]. Every other label must be an integer
            // string or parseInt throws.
            Collections.sort(truckNumbers, new Comparator<ListData.ListEntry>() {
                public int compare(ListData.ListEntry entry1, ListData.ListEntry entry2) {
                    if (entry1.name.equals("All") || entry2.name.equals("None")) {
                        return -1;
                    }
                    if (entry1.name.equals("None") || entry2.name.equals("All")) {
                        return 1;
                    }
                    return Integer.parseInt(entry1.name) - Integer.parseInt(entry2.name);
                }
            });

            // The adapter is attached only after the list is complete and sorted, and the listener
            // after the adapter.
            spinnerAdapter.notifyDataSetChanged();
            truckSpinner.setAdapter(spinnerAdapter);
            truckSpinner.setOnItemSelectedListener(truckSelectedListener);

            for (OffloadRecordTruckContent content : contents) {
                content.getProductWeight().doubleValue();
            }
        } catch (JSONException e) {
            // JSON errors are logged only; the spinner may then be left without an adapter.
            Log.e("OffloadRecordTruckSummaryFragment", "Error loading Offload Record from JSON: " + e.toString());
        }

        try {
            // Orders contents by species name ignoring case, treating a null name as equal to
            // anything. An IllegalArgumentException from the sort is caught and ignored, and
            // loading still completes.
            Collections.sort(contents, new Comparator<OffloadRecordTruckContent>() {
                public int compare(OffloadRecordTruckContent content1, OffloadRecordTruckContent content2) {
                    if (content1.getSpeciesName() == null || content2.getSpeciesName() == null) {
                        return 0;
                    }
                    return content1.getSpeciesName().compareToIgnoreCase(content2.getSpeciesName());
                }
            });
        } catch (IllegalArgumentException e){

        }
    }

    /**
     * One direction is shared by every header, and each click flips it, so consecutive clicks
     * alternate order even across columns. Example: a species click sorts ascending, then a buyer
     * click sorts descending.
     */
    private int sortDirection = 1;
    /**
     * The rows the list shows; rebuilt by the truck listener and reordered in place by header
     * clicks.
     */
    private List<OffloadRecordTruckContent> visibleContents = new ArrayList<>();
    private double kgToLbs(double kilograms) {
        // Pounds per kilogram, so 10 kg gives about 22.05 lb.
        return kilograms * 2.204619884490967;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreate, which reads the catch JSON through this reference.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so its fields survive configuration changes; onCreateView
        // therefore clears contents before reloading.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Read once per instance; view recreation reuses this JSON without asking the activity
        // again.
        offloadJson = ((OffloadRecordSummaryActivity)activity).getCatchFormJson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offload_record_catch_summary, container, false);

        // Titles follow the unit setting: both pounds for UoM 0; otherwise product weight in
        // kilograms and round weight in pounds, since kgToLbs applies only to round weights.
        if (DocksideOffloadCatchField.UoM == 0) {
            TextView productWeightTitle = (TextView) v.findViewById(R.id.tvTotalProductWeightTitle);
            productWeightTitle.setText("Product Weight (lbs)");
            TextView roundWeightTitle = (TextView) v.findViewById(R.id.tvTotalRoundWeightTitle);
            roundWeightTitle.setText("Round Weight (lbs)");
        } else {
            TextView productWeightTitle = (TextView) v.findViewById(R.id.tvTotalProductWeightTitle);
            productWeightTitle.setText("Product Weight (kgs)");
            TextView roundWeightTitle = (TextView) v.findViewById(R.id.tvTotalRoundWeightTitle);
            roundWeightTitle.setText("Round Weight (lbs)");
        }

        // Without the clear, a recreated view would reload into the retained list and add every
        // tote to the existing rows a second time.
        contents.clear();
        loadOffloadContents(v);

        // The list adapter is attached after loading; the spinner's initial selection callback
        // fills visibleContents and the totals.
        listView = v.findViewById(R.id.lvOffloadRecordTruckSummary);
        listView.setAdapter(adapter);

        v.findViewById(R.id.offload_truck_summary_header_species).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        // visibleContents only holds rows with a species name, so the name here is
                        // non-null.
                        return sortDirection * o1.getSpeciesName().compareToIgnoreCase(o2.getSpeciesName());
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_buyer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        return sortDirection * o1.getBuyerProcessorName().compareToIgnoreCase(o2.getBuyerProcessorName());
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_state).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        return sortDirection * o1.getStateName().compareToIgnoreCase(o2.getStateName());
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_form).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        return sortDirection * o1.getFormName().compareToIgnoreCase(o2.getFormName());
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_category).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        return sortDirection * o1.getCategoryName().compareToIgnoreCase(o2.getCategoryName());
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_totes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        // Tote totals per visible row are summed over matching rows with the same
                        // rules as getCount and getView, then compared by difference.
                        Integer o1Total = 0;
                        Integer o2Total = 0;
                        if (selectedTruckNumber < 0){
                            for (int i = 0; i < contents.size(); i++) {
                                OffloadRecordTruckContent content = contents.get(i);
                                if (Objects.equals(o1.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o1.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o1.getStateId(), content.getStateId()) && Objects.equals(o1.getFormId(), content.getFormId()) && Objects.equals(o1.getCategoryId(), content.getCategoryId())) {
                                    o1Total += content.getToteCount();
                                }
                                if (Objects.equals(o2.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o2.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o2.getStateId(), content.getStateId()) && Objects.equals(o2.getFormId(), content.getFormId()) && Objects.equals(o2.getCategoryId(), content.getCategoryId())) {
                                    o2Total += content.getToteCount();
                                }
                            }
                        }else {
                            for (int i = 0; i < contents.size(); i++) {
                                OffloadRecordTruckContent content = contents.get(i);
                                if (Objects.equals(o1.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o1.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o1.getStateId(), content.getStateId()) && Objects.equals(o1.getFormId(), content.getFormId()) && Objects.equals(o1.getCategoryId(), content.getCategoryId()) && Objects.equals(o1.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                                    o1Total += content.getToteCount();
                                }
                                if (Objects.equals(o2.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o2.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o2.getStateId(), content.getStateId()) && Objects.equals(o2.getFormId(), content.getFormId()) && Objects.equals(o2.getCategoryId(), content.getCategoryId()) && Objects.equals(o2.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                                    o2Total += content.getToteCount();
                                }
                            }
                        }
                        return sortDirection * (o1Total - o2Total);
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_product_weight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        // Product weights of matching rows are summed per visible row, across
                        // trucks in All mode or on the selected truck otherwise.
                        Double o1Weight = 0.0;
                        Double o2Weight = 0.0;
                        Double o1RoundWeight = 0.0;
                        Double o2RoundWeight = 0.0;
                        if (selectedTruckNumber < 0){
                            for (int i = 0; i < contents.size(); i++) {
                                OffloadRecordTruckContent content = contents.get(i);
                                if (Objects.equals(o1.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o1.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o1.getStateId(), content.getStateId()) && Objects.equals(o1.getFormId(), content.getFormId()) && Objects.equals(o1.getCategoryId(), content.getCategoryId())) {
                                    o1Weight += content.getProductWeight();
                                    o1RoundWeight += (int)(o1Weight * content.getConversionFactor());
                                }
                                if (Objects.equals(o2.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o2.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o2.getStateId(), content.getStateId()) && Objects.equals(o2.getFormId(), content.getFormId()) && Objects.equals(o2.getCategoryId(), content.getCategoryId())) {
                                    o2Weight += content.getProductWeight();
                                    o2RoundWeight += (int)(o2Weight * content.getConversionFactor());
                                }
                            }
                        }else{
                            for (int i = 0; i < contents.size(); i++) {
                                OffloadRecordTruckContent content = contents.get(i);
                                if (Objects.equals(o1.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o1.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o1.getStateId(), content.getStateId()) && Objects.equals(o1.getFormId(), content.getFormId()) && Objects.equals(o1.getCategoryId(), content.getCategoryId()) && Objects.equals(o1.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                                    o1Weight += content.getProductWeight();
                                    o1RoundWeight += (int)(o1Weight * content.getConversionFactor());
                                }
                                if (Objects.equals(o2.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o2.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o2.getStateId(), content.getStateId()) && Objects.equals(o2.getFormId(), content.getFormId()) && Objects.equals(o2.getCategoryId(), content.getCategoryId()) && Objects.equals(o2.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                                    o2Weight += content.getProductWeight();
                                    o2RoundWeight += (int)(o2Weight * content.getConversionFactor());
                                }
                            }
                        }
                        // Summed product weights are compared as doubles, so 10.4 sorts before
                        // 10.9.
                        return sortDirection * Double.compare(o1Weight, o2Weight);
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_conversion_factor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        // The factor difference is scaled by 100 and truncated to int. Example:
                        // 1.25 against 1.2 gives 5 and sorts after; 1.204 against 1.2 gives 0.4,
                        // truncated to 0, so the rows count as equal.
                        return (int)(sortDirection * (o1.getConversionFactor() - o2.getConversionFactor()) * 100);
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_round_weight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        // In All mode each matching row adds its own product weight times its
                        // factor, truncated. Example: 10.7 × 1.0 and 5.5 × 2 give 10 + 11 = 21. In
                        // truck mode the running product total is multiplied by each row's factor:
                        // rows of 10 and 5 at factor 1 give 10 + 15 = 25.
                        Double o1Weight = 0.0;
                        Double o2Weight = 0.0;
                        Double o1ProductWeight = 0.0;
                        Double o2ProductWeight = 0.0;
                        if (selectedTruckNumber < 0){
                            for (int i = 0; i < contents.size(); i++) {
                                OffloadRecordTruckContent content = contents.get(i);
                                if (Objects.equals(o1.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o1.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o1.getStateId(), content.getStateId()) && Objects.equals(o1.getFormId(), content.getFormId()) && Objects.equals(o1.getCategoryId(), content.getCategoryId())) {
                                    o1ProductWeight += content.getProductWeight();
                                    o1Weight += (int)(content.getProductWeight() * content.getConversionFactor());
                                }
                                if (Objects.equals(o2.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o2.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o2.getStateId(), content.getStateId()) && Objects.equals(o2.getFormId(), content.getFormId()) && Objects.equals(o2.getCategoryId(), content.getCategoryId())) {
                                    o2ProductWeight += content.getProductWeight();
                                    o2Weight += (int)(content.getProductWeight() * content.getConversionFactor());
                                }
                            }
                        }else{
                            for (int i = 0; i < contents.size(); i++) {
                                OffloadRecordTruckContent content = contents.get(i);
                                if (Objects.equals(o1.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o1.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o1.getStateId(), content.getStateId()) && Objects.equals(o1.getFormId(), content.getFormId()) && Objects.equals(o1.getCategoryId(), content.getCategoryId()) && Objects.equals(o1.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                                    o1ProductWeight += content.getProductWeight();
                                    o1Weight += (int)(o1ProductWeight * content.getConversionFactor());
                                }
                                if (Objects.equals(o2.getSpeciesId(), content.getSpeciesId()) && Objects.equals(o2.getBuyerProcessorId(), content.getBuyerProcessorId()) && Objects.equals(o2.getStateId(), content.getStateId()) && Objects.equals(o2.getFormId(), content.getFormId()) && Objects.equals(o2.getCategoryId(), content.getCategoryId()) && Objects.equals(o2.getTruckNumber(), content.getTruckNumber()) && Objects.equals(content.getTruckNumber(), selectedTruckNumber)) {
                                    o2ProductWeight += content.getProductWeight();
                                    o2Weight += (int)(o2ProductWeight * content.getConversionFactor());
                                }
                            }
                        }
                        return (int)(sortDirection * (o1Weight - o2Weight));
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.offload_truck_summary_header_pieces).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Collections.sort(visibleContents, new Comparator<OffloadRecordTruckContent>() {
                    @Override
                    public int compare(OffloadRecordTruckContent o1, OffloadRecordTruckContent o2) {
                        // Pieces are compared by integer difference, flipped by the shared
                        // direction.
                        return sortDirection * (o1.getPieces() - o2.getPieces());
                    }
                });
                sortDirection = sortDirection * -1;
                adapter.notifyDataSetChanged();
            }
        });
        return v;
    }
}

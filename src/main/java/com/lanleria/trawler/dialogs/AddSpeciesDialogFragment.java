/*
 * Shows a dialog for picking a species and entering retained and released weights and piece
 * counts, then hands the result to an AddSpeciesListener when it closes. The spinner lists the
 * user's recently used species, read from shared preferences, above the full species JSON array.
 * The selection listener maps the chosen row back to a species object and stores its id, name,
 * average piece weight and unit type in fields. Text watchers on the four numeric fields keep
 * matching Integer fields current and, for unit type 1, compute weights from piece counts.
 * onDismiss reads all these fields, so any dismissal other than Cancel reports the current values.
 */
package com.lanleria.trawler.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.TrawlerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSpeciesDialogFragment  extends androidx.fragment.app.DialogFragment {


    /**
     * Set only by the two-argument constructor; Cancel nulls it, which is how onDismiss tells a
     * cancel apart from any other dismissal.
     */
    private AddSpeciesListener listener = null;

    /**
     * Filled from the selected species object; these stay null until a species row is picked, and
     * onDismiss replaces any null with a default.
     */
    private Integer speciesId = null;
    private String speciesName = null;
    private String averagePieceWeight = null;
    private Integer unitOfMeasureType = null;
    /**
     * Written by the text watchers from the matching fields; null whenever the text is empty or
     * not a whole int, for example "" or "4.5".
     */
    private Integer retainedWeight  = null;
    private Integer releasedWeight = null;
    private Integer retainedPieces = null;
    private Integer releasedPieces = null;


    /**
     * Each element needs name, id, average_piece_weight and primary_unit_of_measure_type, since
     * the lookups use getString and getInt, which throw JSONException when a key is absent;
     * element order fixes the spinner's full-list order.
     */
    private JSONArray species = null;
    private Spinner speciesSpinner = null;
    private EditText retainedWeightField = null;
    private EditText releasedWeightField = null;
    private EditText retainedPiecesField = null;
    private EditText releasedPiecesField = null;

    /**
     * Linear scan that returns the first element whose name equals the given one exactly, or null
     * if none does; an element without a name makes getString throw, and the spinner listener
     * catches that.
     */
    private JSONObject findSpeciesByName(JSONArray jsonArray, String name) throws JSONException {
        JSONObject foundObject = null;

        outerloop:
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            if (object.getString("name").equals(name)) {
                foundObject = object;
                break outerloop;
            }
        }
        return foundObject;
    }

    /**
     * Called on every dismissal except Cancel; nulls arrive already replaced, so an id of -1 means
     * no species was chosen.
     */
    public interface AddSpeciesListener {
        public void onSpeciesAdded(Integer id, String name, Integer retainedWeight, Integer releasedWeight, Integer retainedPieces, Integer releasedPieces, String averagePieceWeight, Integer unitOfMeasureType) throws JSONException;
    }

    // The system recreates the dialog through this constructor, without its species and
    // listener, so the recreated dialog closes at once.
    public AddSpeciesDialogFragment() {
    }

    public AddSpeciesDialogFragment(JSONArray species, AddSpeciesListener listener) {
        this.listener = listener;
        this.species = species;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
            // After recreation, species and listener are null. Turning off showsDialog keeps the
            // fragment from building its dialog, whose setup reads species, and the null listener
            // means onDismiss reports nothing.
            if (savedInstanceState != null) {
                setShowsDialog(false);
                dismiss();
            }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                this.getActivity());

        builder.setTitle("Add Species");
        // OK only closes the dialog; the values reach the listener through onDismiss.
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the listener before dismissing makes onDismiss skip the
                        // callback, so nothing is added.
                        listener = null;
                        dismiss();
                    }
                });

        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_fisherman_catch_details_add_species_dialog, null);

        speciesSpinner = (Spinner) view.findViewById(R.id.species_spinner);
        retainedWeightField = (EditText) view.findViewById(R.id.retainedWeight);
        releasedWeightField = (EditText) view.findViewById(R.id.releasedWeight);
        retainedPiecesField = (EditText) view.findViewById(R.id.retainedPieces);
        releasedPiecesField = (EditText) view.findViewById(R.id.releasedPieces);

        final ArrayList<String> speciesList = new ArrayList<String>(this.species.length());


        Context context = getContext();
        // Recent species are kept as a string set per user id; a missing set becomes an empty list
        // below.
        SharedPreferences sharedPref = context.getSharedPreferences("pref_stored_user_species",Context.MODE_PRIVATE);
        Set<String> storedRecentSpeciesList = sharedPref.getStringSet(TrawlerActivity.currentUser.getUserId(), null);

        List<String> storedList = null;

        if (storedRecentSpeciesList == null){

            storedList = new ArrayList<String>();
        }
        else{

            storedList = new ArrayList<String>(storedRecentSpeciesList);

        }

        // Sort stored entries by their first 11 characters
        Collections.sort(storedList, new Comparator<String>(){

            @Override
            public int compare(String s1, String s2) {

                // Prefixes are compared only when both strings are longer than 11 characters;
                // otherwise the whole strings are compared.
                if ((s1.length() > 11) && (s2.length() > 11)) {

                    return (s1.substring(0, 11).compareTo(s2.substring(0, 11)));
                }
                else{

                    return (s1.compareTo(s2));
                }
            }
        });

        List<String> fixedList = new ArrayList<String>();

        for (String str : storedList){


            // Entries of 11 characters or fewer are dropped; longer ones keep everything from
            // index 10 on, so a 14-character entry shows its last 4 characters.
            if (str.length() > 11) {

                fixedList.add(str.substring(10));
            }
        }

        speciesList.add(0, "Select...");
        speciesList.add(1,"Recently used");

        // Reversing the ascending sort puts the entry with the greatest prefix first under
        // "Recently used".
        Collections.reverse(fixedList);


        speciesList.addAll(fixedList);
        speciesList.add("-----");

        // Index of the divider row. With k recent entries, Select... is at 0, Recently used at 1,
        // the recent names at 2 to k+1 and the divider at k+2.
        int endStoredRange = speciesList.size()-1;



        for (int i = 0; i < this.species.length(); ++i) {

                try {
                    // While every name reads without error, the insert index equals the list size,
                    // so this appends in JSON order and keeps row = divider + 1 + species index.
                    // With no recent entries the divider is at 2 and species 0 sits at 3.
                    speciesList.add(endStoredRange+1+i, this.species.getJSONObject(i).getString("name"));
                }
                catch (JSONException e) {
                e.printStackTrace();
            }

        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.trawler_spinner_dropdown_item_large, speciesList);
        speciesSpinner.setAdapter(spinnerArrayAdapter);

        // Copied into a final local so the anonymous listener can read it.
        final int finalEndStoredRange = endStoredRange;
        speciesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                try {

                        // Recent entries are matched by name; one that is not in species clears
                        // only speciesId, as the placeholder rows do. Full-list rows map back by
                        // position: with the divider at 5, position 8 is species 2.
                        if ((position > 1) && (position < finalEndStoredRange)) {
                            JSONObject selectedSpecies = findSpeciesByName(species, speciesList.get(position));
                            if (selectedSpecies != null) {
                                speciesId = selectedSpecies.getInt("id");
                                speciesName = selectedSpecies.getString("name");
                                averagePieceWeight = selectedSpecies.getString("average_piece_weight");
                                unitOfMeasureType = selectedSpecies.getInt("primary_unit_of_measure_type");
                            } else {
                                speciesId = null;
                            }
                        }
                        else if (position > finalEndStoredRange){

                            // The full-list index is position minus divider minus one; each of
                            // these four lines fetches that same object again.
                            speciesId = species.getJSONObject(position-1-finalEndStoredRange).getInt("id");
                            speciesName = species.getJSONObject(position-1-finalEndStoredRange).getString("name");
                            averagePieceWeight = species.getJSONObject(position-1-finalEndStoredRange).getString("average_piece_weight");
                            unitOfMeasureType = species.getJSONObject(position-1-finalEndStoredRange).getInt("primary_unit_of_measure_type");


                        }
                        else {

                            speciesId = null;
                        }



                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // For unit type 1 the weight fields are computed from the piece counts
                if (retainedWeightField != null) {
                    if (releasedWeightField != null) {
                        if (unitOfMeasureType != null) {
                            if (unitOfMeasureType == 1) {

                                // For unit type 1 the weights are derived, so both fields are
                                // locked and cleared; clearing also sets retainedWeight and
                                // releasedWeight to null through the fields' own watchers.
                                releasedWeightField.setEnabled(false);
                                retainedWeightField.setEnabled(false);
                                releasedWeightField.setText(null);
                                retainedWeightField.setText(null);
                                // Setting each pieces field to its own text fires its watcher,
                                // which recomputes the matching weight from the newly selected
                                // average piece weight.
                                retainedPiecesField.setText(retainedPiecesField.getText().toString());
                                releasedPiecesField.setText(releasedPiecesField.getText().toString());
                            }
                            else {

                                // Any other unit type, or no type yet, lets the user type weights
                                // directly.
                                releasedWeightField.setEnabled(true);
                                retainedWeightField.setEnabled(true);
                            }
                        }
                        else {

                            releasedWeightField.setEnabled(true);
                            retainedWeightField.setEnabled(true);
                        }
                    }
                }

            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // Only speciesId is cleared; the other selection fields keep their last values.
                speciesId = null;
            }
        });



        // All three callbacks parse the field. beforeTextChanged sees the old text, but the two
        // later callbacks see the new text, so the field ends on the current value. A parse
        // failure, such as empty text or 3000000000, which overflows int, gives null.
        retainedWeightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                try {
                    retainedWeight = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    retainedWeight = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                try {
                    retainedWeight = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    retainedWeight = null;
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    retainedWeight = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    retainedWeight = null;
                }
            }
        });

        // Same parsing as the retained weight watcher, writing releasedWeight.
        releasedWeightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                try {
                    releasedWeight = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    releasedWeight = null;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                try {
                    releasedWeight = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    releasedWeight = null;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    releasedWeight = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    releasedWeight = null;
                }

            }
        });

        retainedPiecesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    retainedPieces = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    retainedPieces = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                try {
                    retainedPieces = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    retainedPieces = null;
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    retainedPieces = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    retainedPieces = null;
                }

                // Runs after the new count is parsed. With average piece weight "2.5" and 3
                // pieces, the product 7.5 is cut to 7. A zero or negative product, or a count that
                // does not parse, clears the weight field, and that field's own watcher then
                // updates retainedWeight.
                if (averagePieceWeight != null) {

                    if (unitOfMeasureType == 1) {

                        if (retainedPieces != null) {

                            double calculatedWeight = Double.parseDouble(averagePieceWeight) * retainedPieces;

                            if (calculatedWeight > 0) {

                                retainedWeightField.setText(String.valueOf((int) calculatedWeight));
                            }
                            else{

                                retainedWeightField.setText(null);
                            }
                        }
                        else{

                            retainedWeightField.setText(null);
                        }
                    }
                }
            }
        });

        releasedPiecesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                try {
                    releasedPieces = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    releasedPieces = null;
                }

                // Same computation as for retained pieces, done here in afterTextChanged after
                // parsing; this branch tests unitOfMeasureType instead of averagePieceWeight.
                if (unitOfMeasureType != null) {

                    if (unitOfMeasureType == 1) {

                        if (releasedPieces != null) {

                            double calculatedWeight = Double.parseDouble(averagePieceWeight) * releasedPieces;

                            if (calculatedWeight > 0) {

                                releasedWeightField.setText(String.valueOf((int) calculatedWeight));
                            }
                            else{

                                releasedWeightField.setText(null);
                            }
                        }
                        else{

                            releasedWeightField.setText(null);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                try {
                    releasedPieces = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    releasedPieces = null;
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    releasedPieces = Integer.parseInt(s.toString());
                } catch(Exception e) {
                    releasedPieces = null;
                }
            }
        });


        builder.setView(view);
        return builder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // OK, back and any other dismissal land here; listener is null only after Cancel or
        // recreation, and then nothing is reported.
        if (listener != null) {

            try {

                // Nulls become defaults before the callback: -1 for no species, an empty name, 0
                // for counts, weights and unit type, and "0" for the average piece weight.
                Integer speciesId  = (this.speciesId == null) ? -1 : this.speciesId;
                String speciesName  = (this.speciesName == null) ? "" : this.speciesName;
                Integer retainedWeight  = (this.retainedWeight == null) ? 0 : this.retainedWeight;
                Integer releasedWeight  = (this.releasedWeight == null) ? 0 : this.releasedWeight;
                Integer retainedPieces  = (this.retainedPieces == null) ? 0 : this.retainedPieces;
                Integer releasedPieces  = (this.releasedPieces == null) ? 0 : this.releasedPieces;
                String averagePieceWeight  = (this.averagePieceWeight == null) ? "0" : this.averagePieceWeight;
                Integer unitOfMeasureType  = (this.unitOfMeasureType == null) ? 0 : this.unitOfMeasureType;

                listener.onSpeciesAdded(speciesId, speciesName, retainedWeight, releasedWeight, retainedPieces, releasedPieces, averagePieceWeight, unitOfMeasureType);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onDismiss(dialog);
    }
}

/*
 * Builds one catch row inside a parent LinearLayout. The row has a species autocomplete, pieces
 * and weight inputs, utilization and composition spinners, and delete and samples buttons. The
 * constructor inflates the row and bindView wires every widget. Each listener updates the chosen
 * species, utilization or composition id, runs the matching validator and then calls
 * ObserverCatchFragment.isFormValid so the owning form rechecks itself. Validators always clear
 * errors on success but only show error text after showErrors has been set by user interaction.
 * Species and utilization changes go through checkForHalibutSpecies, which toggles the samples
 * button and locks the numeric fields.
 */
package com.lanleria.trawler.preferences.fields;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.CatchDetailsActivity;
import com.lanleria.trawler.adapters.ItemAdapter;
import com.lanleria.trawler.catchsummary.HalibutSamplesFragment;
import com.lanleria.trawler.data.ListData.ListEntry;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.dialogs.DeleteRowDialogFragment;
import com.lanleria.trawler.measurements.ObserverCatchFragment;
import com.lanleria.trawler.preferences.FormFieldPreferenceGroup;
import com.lanleria.trawler.preferences.fields.parent.PreferenceBase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own DeleteRowListener, so the confirmation dialog calls straight back into this
 * row.
 */
public class ObserverCatchRowField extends PreferenceBase implements DeleteRowDialogFragment.DeleteRowListener {

  private static final String TAG = ObserverCatchRowField.class.getSimpleName();

  /**
   * Holds the chosen composition entry's id, written by the spinner listener and by
   * setCompositionId, and 0 until either runs.
   */
  private int compositionId;
  private Spinner compositionSpinner;
  private EditText piecesEditText;
  private View rowView;
  private ItemAdapter speciesArrayAdapter;
  private AutoCompleteTextView speciesNameAutoCompleteTextView;
  private int utilizationId;
  private Spinner utilizationSpinner;
  private EditText weightEditText;
  /**
   * Copied from the selected utilization entry each time the spinner fires and passed to
   * checkForHalibutSpecies alongside speciesId.
   */
  private String utilizationUUID = "";
  private boolean utilizationSpinnerSelected = true;
  private boolean compositionSpinnerSelected = true;
  /**
   * Set only by the delete dialog callback, just before the row's view is detached, and exposed
   * through getMarkedForDeletion.
   */
  private boolean markedForDeletion = false;
  /**
   * Stays false until the user touches a field. Until then validators still return their result
   * but put no error text on the widgets.
   */
  private boolean showErrors = false;
  /**
   * Both weights are -1 until their setters run; this class only stores and returns them.
   */
  private double totalLiveWeight = -1;
  private double totalDeadWeight = -1;

  /**
   * A speciesId of 0 means no species has matched. validateSpecies fails on 0, and each name
   * lookup falls back to 0 when no list entry matches.
   */
  private int speciesId;
  private String speciesName;
  private ArrayList<ListEntry> species;
  private FormFieldPreferenceGroup formFieldPreferenceGroup;
  private LinearLayout parentView;

  Button samplesButton;
  private boolean isEnabled;
  /**
   * Set by the constructor or setHalibutSamples and serialised into the fragment arguments when
   * the samples form opens.
   */
  private JSONObject halibutSamples;
  private int rowNum;


  /**
   * Builds the row view eagerly by inflating the layout and binding it at once, so every widget
   * field is set before the constructor returns. A null species list leaves the autocomplete
   * without an adapter.
   */
  public ObserverCatchRowField(Context context,
                               ArrayList<ListEntry> species,
                               FormFieldPreferenceGroup formFieldPreferenceGroup,
                               LinearLayout parentView,
                               boolean isEnabled,
                               JSONObject halibutSamples,
                               int rowNum
  ) throws JSONException {
    super(context, null);

    setLayoutResource(R.layout.pref_observer_set_catch_row);

    // The layout is inflated without a parent, and removeView assumes it has since been added to
    // parentView.
    this.view = LayoutInflater.from(context).inflate(getLayoutResource(), null);

    // These defaults mean no species. Id 0 fails validateSpecies, and "-" is the same placeholder
    // name the lookups fall back to.
    speciesId = 0;
    speciesName = "-";

    this.species = species;
    this.formFieldPreferenceGroup = formFieldPreferenceGroup;
    this.parentView = parentView;
    this.halibutSamples = halibutSamples;
    this.rowNum = rowNum;

    this.isEnabled = isEnabled;

    // Runs after the assignments above because the setup methods read species and isEnabled.
    bindView(view);
  }

  /**
   * Pieces are required only when all three checks pass. For example, with mandatory mode on and a
   * species in ssr_species but a utilization outside ssr_variables, this returns false and an
   * empty pieces box is accepted.
   */
  private boolean isFieldMandatory() {
    // Only when mandatory fields are turned on
    if (!Helpers.getCallback().areFieldsMandatory()) {
      return false;
    }

    // Only for species listed in ssr_species
    if (!Helpers.containsId(speciesId, "ssr_species")) {
      return false;
    }

    // Only for utilizations listed in ssr_variables
    if (!Helpers.containsId(utilizationId, "ssr_variables")) {
      return false;
    }

    return true;
  }

  private void removeView() {
    parentView.removeView(rowView);
  }

  private void setupCompositionSpinner(View view) {
    compositionSpinner = view.findViewById(R.id.species_composition_spinner);

    // The "select" placeholder goes in first, so position 0 always means nothing is chosen.
    // validateComposition tests that position, not an id.
    ArrayAdapter<ListEntry> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.trawler_spinner_dropdown_item);
    ListEntry select = new ListEntry(getContext().getString(R.string.select));
    spinnerArrayAdapter.add(select);
    spinnerArrayAdapter.addAll(TrawlerServer.getInstance().vesselSync.getList("options_observer_set_species_species_composition_method_types"));
    compositionSpinner.setAdapter(spinnerArrayAdapter);
    compositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        ListEntry item = (ListEntry) compositionSpinner.getSelectedItem();

        validateComposition();

        if (compositionSpinnerSelected && (item.id == -2) && (view instanceof CheckedTextView)) {
          ((CheckedTextView) view).setError(null);
        }

        compositionId = item.id;
        compositionSpinnerSelected = true;
        ObserverCatchFragment.isFormValid();

        // Only a real entry turns on error display. The spinner's first automatic report of
        // position 0 leaves errors hidden.
        if (compositionSpinner.getSelectedItemPosition() != 0) {
          showErrors = true;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        validateComposition();
        ObserverCatchFragment.isFormValid();
      }
    });
  }

  private void setupDeleteButton(View view) {
    Button deleteButton = view.findViewById(R.id.delete_species_button);
    if (isEnabled) {
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The cast requires the host to be a CatchDetailsActivity and fails with
          // ClassCastException for any other context.
          FragmentActivity activity = (CatchDetailsActivity) getContext();
          DeleteRowDialogFragment deleteRowDialogFragment = new DeleteRowDialogFragment();
          // The dialog answers through onDeleteCatchRowDialogResponse on this row, which flags the
          // row and removes it.
          deleteRowDialogFragment.listener = ObserverCatchRowField.this;
          deleteRowDialogFragment.show(activity.getSupportFragmentManager(), "DeleteCatchRowDialogFragment");
        }
      });
    } else {
      // Read-only rows hide the button entirely (GONE), so it takes no layout space.
      deleteButton.setEnabled(false);
      deleteButton.setVisibility(View.GONE);
    }
  }

  private void setupPiecesEditText(View view) {
    piecesEditText = view.findViewById(R.id.species_pieces_edittext);
    piecesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focused) {
        // Validation runs only when focus leaves the field. showErrors is set on focus gain as
        // well, so just tapping the field turns on error display for later checks.
        if (!focused) {
          validatePieces();
          ObserverCatchFragment.isFormValid();
        }

        showErrors = true;
      }
    });
  }

  private void setupSamplesButton(View view) {
    samplesButton = view.findViewById(R.id.samples_species_button);
    samplesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // lookup to see if user selected a correct constraint
        String typed = speciesNameAutoCompleteTextView.getText().toString().trim();
        // Blank text skips the lookup and keeps the previous speciesId and speciesName.
        if (typed.length() > 0) {
          String name = speciesNameAutoCompleteTextView.getText().toString();
          // This is a case-insensitive linear scan. Each non-matching entry resets the fields to 0
          // and "-", and the first match breaks out, so the fields end up holding the match or the
          // placeholder. Example: typing "cod" against an entry named "Cod" takes that entry's id.
          // An empty list leaves the old values in place.
          for (int i = 0; i < species.size(); i++) {
            ListEntry listEntry = species.get(i);
            if (listEntry.name.equalsIgnoreCase(name)) {
              speciesId = listEntry.id;
              speciesName = listEntry.name;
              break;
            } else {
              speciesId = 0;
              speciesName = "-";
            }
          }
        }

        validateSpecies();
        // Passing true is what lets checkForHalibutSpecies open the samples form; every other
        // caller passes false.
        checkForHalibutSpecies(speciesId, utilizationUUID, true);
      }
    });
  }

  private void setupSpeciesAutoCompleteTextView(View view) {
    speciesNameAutoCompleteTextView = view.findViewById(R.id.species_name_autocompletetextview);

    if (species != null) {
      speciesArrayAdapter = new ItemAdapter(getContext(), R.layout.widget_autocomplete_spinner_dropdown_item, species);
      speciesNameAutoCompleteTextView.setAdapter(speciesArrayAdapter);
    }

    speciesNameAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        TextView item = (TextView) view.findViewById(android.R.id.text1);
        String selectedName = item.getText().toString();

        // The "-----" entry counts as no selection. The text is cleared and the ids are left
        // unchanged.
        if (selectedName.equals("-----")) {
          speciesNameAutoCompleteTextView.setText("");
          return;
        }

        validateSpecies();
        ObserverCatchFragment.isFormValid();

        for (int i = 0; i < species.size(); i++) {
          ListEntry listEntry = species.get(i);
          if (listEntry.name.equalsIgnoreCase(selectedName)) {
            speciesId = listEntry.id;
            speciesName = listEntry.name;
            break;
          } else {
            speciesId = 0;
            speciesName = "-";
          }
        }

        showErrors = true;

        // Moving focus to a layout in the activity can take focus off this field, which makes the
        // focus listener below run its lookup on the text now in the box.
        LinearLayout focusableLayout = ((Activity) getContext()).findViewById(R.id.focusable_layout);
        focusableLayout.requestFocus();
        checkForHalibutSpecies(speciesId, utilizationUUID, false);
      }
    });

    speciesNameAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      // Runs on both focus gain and loss. Validation here sees the speciesId from before the
      // lookup; the lookup, the halibut check and showErrors happen only on loss.
      @Override
      public void onFocusChange(View view, boolean focused) {
        // Try and update the selection after the user leaves the field.
        validateSpecies();
        ObserverCatchFragment.isFormValid();

        if (!view.hasFocus()) {
          // lookup to see if user selected a correct constraint
          String name = speciesNameAutoCompleteTextView.getText().toString();
          for (int i = 0; i < species.size(); i++) {
            ListEntry listEntry = species.get(i);
            if (listEntry.name.equalsIgnoreCase(name)) {
              speciesId = listEntry.id;
              speciesName = listEntry.name;
              break;
            } else {
              speciesId = 0;
              speciesName = "-";
            }
          }

          checkForHalibutSpecies(speciesId, utilizationUUID, false);

          showErrors = true;
        }
      }
    });

    speciesNameAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A plain tap opens the full suggestion list without any typing.
        speciesNameAutoCompleteTextView.showDropDown();
      }
    });
  }

  private void setupUtilizationSpinner(View view) {
    utilizationSpinner = view.findViewById(R.id.species_utilization_spinner);

    ArrayAdapter<ListEntry> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.trawler_spinner_dropdown_item);
    ListEntry select = new ListEntry(getContext().getString(R.string.select));
    // As with composition, the placeholder at position 0 stands for no utilization;
    // validateUtilization checks that position.
    spinnerArrayAdapter.add(select);
    spinnerArrayAdapter.addAll(TrawlerServer.getInstance().vesselSync.getList("options_observer_set_species_catch_utilization_types"));
    utilizationSpinner.setAdapter(spinnerArrayAdapter);

    utilizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        ListEntry item = (ListEntry) utilizationSpinner.getSelectedItem();

        validateUtilization();

        if (utilizationSpinnerSelected && (item.id == -2) && (view instanceof CheckedTextView)) {
          ((CheckedTextView) view).setError(null);
        }

        utilizationId = item.id;
        // checkForHalibutSpecies compares this uuid, not the id.
        utilizationUUID = item.uuid;
        utilizationSpinnerSelected = true;

        if (utilizationSpinner.getSelectedItemPosition() != 0) {
          showErrors = true;
        }

        ObserverCatchFragment.isFormValid();
        // Rechecked with the current species, so changing only the utilization can still show or
        // hide the samples button.
        checkForHalibutSpecies(speciesId, utilizationUUID, false);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        validateUtilization();
        ObserverCatchFragment.isFormValid();
      }
    });
  }

  private void setupWeightEditText(View view) {
    weightEditText = view.findViewById(R.id.species_weight_edittext);
    // Same focus pattern as pieces: validate on loss, and turn on error display on any focus
    // change.
    weightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focused) {
        if (!focused) {
          validateWeight();
          ObserverCatchFragment.isFormValid();
        }

        showErrors = true;
      }
    });
  }

  @Override
  public void bindView(View view) {
    super.bindView(view);

    rowView = view;

    // The read-only block below needs every widget field these setup calls assign, so it must stay
    // after them.
    setupSpeciesAutoCompleteTextView(view);
    setupPiecesEditText(view);
    setupWeightEditText(view);
    setupDeleteButton(view);
    setupSamplesButton(view);
    setupUtilizationSpinner(view);
    setupCompositionSpinner(view);

    // If form field is read only styles
    if (!isEnabled) {
      // The text colour is set before the inputs are disabled, and setTextColor with one colour
      // applies to every state, so read-only values are drawn in the primary colour.
      int color = ResourceHelper.getColor(R.color.primary_text_color);
      speciesNameAutoCompleteTextView.setTextColor(color);
      piecesEditText.setTextColor(color);
      weightEditText.setTextColor(color);

      speciesNameAutoCompleteTextView.setEnabled(false);
      piecesEditText.setEnabled(false);
      weightEditText.setEnabled(false);
      utilizationSpinner.setEnabled(false);
      compositionSpinner.setEnabled(false);
    }
  }


  /**
   * The species and utilization passed in are checked, not the fields. For species code "614" with
   * either listed utilization UUID, the button is shown and pieces, weight and composition are
   * locked. Any other pair hides the button and unlocks those three fields on an editable row.
   */
  public void checkForHalibutSpecies(final int speciesId, String utilizationUUID, boolean showSamplesScreen) {
    // The species id is looked up in extended_species, and the result must be non-null because
    // equals is called on it directly.
    final String speciesCode = Helpers.getDescriptionById(speciesId, "extended_species");

    if (speciesCode.equals("614")) {
      // Either utilization keeps the row in samples mode. Which one matched decides the
      // isDiscardedHalibut flag passed below.
      if (utilizationUUID.equals("2433c082-9891-4eb2-8523-68e09c878470") || utilizationUUID.equals("721b9676-ea98-4776-b13a-9bfeb86946d1")) {
        samplesButton.setVisibility(View.VISIBLE);

        // turn off numbers interaction and composition
        compositionSpinner.setEnabled(false);
        piecesEditText.setEnabled(false);
        weightEditText.setEnabled(false);

        // open the samples form only on a button press
        if (showSamplesScreen) {
          // Uses the row's stored number, which setRowNum keeps current, not a value from the
          // caller.
          int rowNum = this.getRowNum();

          if (utilizationUUID.equals("2433c082-9891-4eb2-8523-68e09c878470")) {
            navigateToHalibutDataForm(rowNum, true);
          } else if (utilizationUUID.equals("721b9676-ea98-4776-b13a-9bfeb86946d1")) {
            navigateToHalibutDataForm(rowNum, false);
          }
        }
      } else {
        // INVISIBLE keeps the button's layout space, unlike the GONE used for the delete button.
        samplesButton.setVisibility(View.INVISIBLE);
        // turn on numbers interaction and composition
        piecesEditText.setEnabled(isEnabled);
        weightEditText.setEnabled(isEnabled);
        compositionSpinner.setEnabled(isEnabled);
      }
    } else {
      samplesButton.setVisibility(View.INVISIBLE);
      // turn on numbers interaction and composition
      piecesEditText.setEnabled(isEnabled);
      weightEditText.setEnabled(isEnabled);
      compositionSpinner.setEnabled(isEnabled);
    }
  }

  public int getCompositionId() {
    return compositionId;
  }

  public Spinner getCompositionSpinner() {
    return compositionSpinner;
  }

  public JSONObject getHalibutSamples() {
    return halibutSamples;
  }

  public boolean getMarkedForDeletion() {
    return markedForDeletion;
  }

  public View getParentView() {
    return rowView;
  }

  public int getPieces() {
    // Empty text gives 0. Non-numeric text, or a number outside int range, throws
    // NumberFormatException from parseInt.
    if (piecesEditText.getText().length() > 0) {
      return Integer.parseInt(piecesEditText.getText().toString());
    } else {
      return 0;
    }
  }

  public EditText getPiecesEditText() {
    return piecesEditText;
  }

  public int getRowNum() {
    return rowNum;
  }

  public Button getSamplesButton() {
    return samplesButton;
  }

  public int getSpeciesId() {
    return speciesId;
  }

  public String getSpeciesName() {
    return speciesName;
  }

  public double getTotalDeadWeight() {
    return totalDeadWeight;
  }

  public double getTotalLiveWeight() {
    return totalLiveWeight;
  }

  public AutoCompleteTextView getSpeciesNameAutoCompleteTextView() {
    return speciesNameAutoCompleteTextView;
  }

  public int getUtilizationId() {
    return utilizationId;
  }

  public Spinner getUtilizationSpinner() {
    return utilizationSpinner;
  }

  public int getWeight() {
    // Same parsing rules as getPieces: empty gives 0 and non-numeric text throws.
    if (weightEditText.getText().length() > 0) {
      return Integer.parseInt(weightEditText.getText().toString());
    } else {
      return 0;
    }
  }

  public EditText getWeightEditText() {
    return weightEditText;
  }

  public boolean isEmptyRow() {
    // Every validator runs; the row counts as empty when none of them passes.
    boolean invalid = false;
    // Every validator also sets or clears its widget's error text. Pieces is not checked, so a row
    // with only pieces filled still counts as empty. Example: species set, the rest blank, gives
    // validateSpecies true, so invalid is true and the row is not empty.
    invalid |= validateSpecies();
    invalid |= validateComposition();
    invalid |= validateUtilization();
    invalid |= validateWeight();

    return !invalid;
  }

  public void navigateToHalibutDataForm(int rowNum, boolean isDiscardedHalibut) {
    // Needs a CatchDetailsActivity host, like the delete button.
    FragmentActivity activity = (CatchDetailsActivity) getContext();

    Bundle bundle = new Bundle();
    bundle.putInt("rowNum", rowNum);

    // Pass samples if exists
    if (getHalibutSamples() != null) {
      // Samples travel as JSON text, and pieces are only included when samples exist.
      bundle.putString("halibut_samples", getHalibutSamples().toString());
      bundle.putInt("pieces", getPieces());
    }

    bundle.putInt("rowNum", rowNum);
    bundle.putBoolean("isDiscardedHalibut", isDiscardedHalibut);
    bundle.putBoolean("isEditMode", isEnabled);

    // Remove ObserverCatchFragment and add Halibut Samples Fragment.
    activity.getSupportFragmentManager().
        beginTransaction()
        .hide(ObserverCatchFragment.getInstance())
        .addToBackStack(null)
        .commit();

    Fragment fragment = new HalibutSamplesFragment();
    fragment.setArguments(bundle);

    activity.getSupportFragmentManager().beginTransaction()
        .add(R.id.container, fragment, "")
        .commit();
  }

  @Override
  public void onDeleteCatchRowDialogResponse(int dialogId) {
    // dialogId is not read, so any response from the dialog deletes the row.
    markedForDeletion = true;
    removeView();
  }

  public void setCompositionId(int id) {
    // compositionId takes the new id even if no entry matches; the spinner then keeps its current
    // selection.
    compositionId = id;

    if (compositionSpinner != null) {
      // Select composition in the spinner
      for (int i = 0; i < compositionSpinner.getAdapter().getCount(); i++) {
        ListEntry entry = (ListEntry) compositionSpinner.getAdapter().getItem(i);
        if (entry.id == compositionId) {
          // setSelection later triggers the item listener, which validates and stores the selected
          // entry's id again.
          compositionSpinner.setSelection(i);
          break;
        }
      }
    }
  }

  public void setHalibutSamples(JSONObject halibutSamples) {
    this.halibutSamples = halibutSamples;
  }

  public void setPieces(int num) {
    // Only writes the text. Validation waits for focus to leave the field or for a validator call.
    piecesEditText.setText(Integer.toString(num));
  }

  public void setRowNum(int rowNum) {
    this.rowNum = rowNum;
  }

  public void setSamplesButton(Button samplesButton) {
    this.samplesButton = samplesButton;
  }

  public void setSpeciesId(int id) {
    // Only the id changes. The text is set through setSpeciesName, and the halibut check is not
    // rerun.
    speciesId = id;
  }

  public void setSpeciesName(String name) {
    speciesName = name;

    speciesNameAutoCompleteTextView.setText(speciesName);
    // Re-attaches speciesArrayAdapter after the text is set. The adapter is null when the row was
    // built without a species list.
    speciesNameAutoCompleteTextView.setAdapter(speciesArrayAdapter);
  }

  public void setTotalDeadWeight(double totalDeadWeight) {
    this.totalDeadWeight = totalDeadWeight;
  }

  public void setTotalLiveWeight(double totalLiveWeight) {
    this.totalLiveWeight = totalLiveWeight;
  }

  public void setUtilizationId(int id) {
    // utilizationUUID changes only when the selection event from setSelection reaches the
    // listener.
    utilizationId = id;

    if (utilizationSpinner != null) {
      // Select utilization in the spinner
      for (int i = 0; i < utilizationSpinner.getAdapter().getCount(); i++) {
        ListEntry entry = (ListEntry) utilizationSpinner.getAdapter().getItem(i);
        if (entry.id == utilizationId) {
          utilizationSpinner.setSelection(i);
          break;
        }
      }
    }
  }

  public void setWeight(int num) {
    weightEditText.setText(Integer.toString(num));
  }

  public boolean validateComposition() {
    boolean result = true;
    String error = null;

    // Only the placeholder position fails composition.
    if (compositionSpinner.getSelectedItemPosition() == 0) {
      error = "Must specify a Composition";
      result = false;
    }

    if (!result) {
      if (showErrors) {
        // The selected view is null before the spinner has laid out, so both branches guard
        // against it.
        if (compositionSpinner.getSelectedView() != null) {
          ((TextView) compositionSpinner.getSelectedView()).setError(error);
        }
      }
    } else {
      if (compositionSpinner.getSelectedView() != null) {
        ((TextView) compositionSpinner.getSelectedView()).setError(null);
      }
    }

    return result;
  }

  /**
   * Starts from the "greater than zero" message and clears it only for a passing value. Examples:
   * "" passes unless mandatory; "0" fails only when mandatory; "100000" gives the under-100,000
   * message; "-3" gives "Cannot be less than zero".
   */
  public boolean validatePieces() {
    String value = piecesEditText.getText().toString();

    boolean isMandatory = isFieldMandatory();
    String message = "Must be greater than zero";

    if (!value.isEmpty()) {
      // parseInt throws on non-numeric or out-of-range text, and nothing here catches it.
      int nValue = Integer.parseInt(value);
      int min = 0;
      int max = 99999;

      if (nValue > max) {
        message = "Must be less than 100,000";
      } else if (nValue < min) {
        message = "Cannot be less than zero";
      } else if ((nValue != 0) || !isMandatory) {
        message = "";
      }
    } else if (!isMandatory) {
      message = "";
    }

    boolean result = message.isEmpty();

    if (!result) {
      if (showErrors) {
        piecesEditText.setError(message);
      }
    } else {
      piecesEditText.setError(null);
    }

    return result;
  }

  public boolean validateSpecies() {
    boolean result = true;
    String error = null;

    // Only the id is checked, not the text in the box. Typed text fails until a lookup sets a
    // non-zero id.
    if (speciesId == 0) {
      error = "Must specify a Species";
      result = false;
    }

    if (!result) {
      if (showErrors) {
        speciesNameAutoCompleteTextView.setError(error);
      }
    } else {
      speciesNameAutoCompleteTextView.setError(null);
    }

    return result;
  }

  /**
   * Fails in two cases: the placeholder is selected, or an ssr_species species has a utilization
   * outside ssr_variables. When both hold, the second message wins.
   */
  public boolean validateUtilization() {
    boolean result = true;
    String error = "";

    if (utilizationSpinner.getSelectedItemPosition() == 0) {
      error = "Must specify a Utilization";
      result = false;
    }

    // Species listed in ssr_species need a utilization listed in ssr_variables
    if (Helpers.containsId(speciesId, "ssr_species") && !Helpers.containsId(utilizationId, "ssr_variables")) {
      error = "Invalid Utilization for this species";
      result = false;
    }

    // The cast assumes the dropdown item layout's selected view is a TextView.
    TextView selectedView = (TextView) utilizationSpinner.getSelectedView();

    if (!result) {
      if (showErrors) {
        if (selectedView != null) {
          selectedView.setError(error);
        }
      }
    } else {
      if (selectedView != null) {
        selectedView.setError(null);
      }
    }

    return result;
  }

  /**
   * Unlike pieces, weight is always required. Empty, 0 and negative values keep "Must be greater
   * than zero", 1 through 999999 pass, and 1000000 or more gets the under-1,000,000 message.
   */
  public boolean validateWeight() {
    String value = weightEditText.getText().toString();

    String message = "Must be greater than zero";

    if (!value.isEmpty()) {
      int nValue = Integer.parseInt(value);
      int max = 999999;

      if (nValue > max) {
        message = "Must be less than 1,000,000";
      } else if (nValue > 0) {
        message = "";
      }
    }

    boolean result = message.isEmpty();

    if (!result) {
      if (showErrors) {
        weightEditText.setError(message);
      }
    } else {
      weightEditText.setError(null);
    }

    return result;
  }
}

/*
 * Shows the totes of one offload catch as editable rows of weight, tote number, truck number and
 * hold, over a list shared with the owning AddToteFragment. Each row's watchers write parsed input
 * straight into its Tote and refresh the fragment's total weight and button state. On losing focus
 * after a change they call saveTotes, which filters the totes and hands them to the fragment as
 * JSON with their weight sum. Rows are numbered in reverse, so position 0 shows the highest index,
 * and insertTote sets a flag that makes the next bind of position 0 focus its weight field.
 */
package com.lanleria.trawler.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.UiHelper;
import com.lanleria.core.helpers.HtmlHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.dsm.tote.AddToteFragment;
import com.lanleria.trawler.forms2.DecimalInputFilter;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.model.Tote;
import com.lanleria.trawler.models.offloadrecord.OffloadRecordCatch;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ToteListAdapter extends RecyclerView.Adapter<ToteListAdapter.ToteViewHolder> {
	private static final String TAG = "m";
	private List<Tote> totes;
	private AddToteFragment callback;
	/**
	 * Row count as of the last refreshCount call, which every bind makes.
	 */
	public int count = 0;
	/**
	 * When false, rows are bound read-only and the delete icon is hidden.
	 */
	boolean editable;
	Context context;
	OffloadRecordCatch offloadCatch;
	/**
	 * Set by insertTote and cleared by the bind of position 0, so the focus jump happens once per
	 * insertion.
	 */
	boolean pendingFocus;
	Drawable errorIcon;

	public ToteListAdapter(List<Tote> totes, AddToteFragment callback, boolean isEditMode, OffloadRecordCatch catchItem) {
		this.totes = totes;
		this.callback = callback;
		this.context = callback.getContext();
		this.editable = isEditMode;
		this.offloadCatch = catchItem;
		// Bounds are set once here because the two-argument setError in the weight watcher draws
		// the icon at its existing bounds.
		errorIcon = ResourceHelper.getDrawable(2131230875);
		errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
	}

	/**
	 * Linear search of the fragment's hold types for a matching id; returns null when the list is
	 * absent or no entry matches, which the delete dialog then shows as not specified.
	 */
	private String findHoldName(int id) {
		if (callback.holdLocationTypes == null) {
			return null;
		}
		for (ListData.ListEntry entry : callback.holdLocationTypes) {
			if (entry.id == id) {
				return entry.name;
			}
		}
		return null;
	}

	/**
	 * A new tote with no truck number (null or -1) takes the one from the tote at index 0 if that
	 * is above 0, and a tote with no hold takes index 0's hold if that is 0 or more. For example,
	 * inserting a tote with truck -1 when index 0 has truck 3 gives the new tote truck 3. The list
	 * is the caller's, so the insertion is visible to the fragment too.
	 */
	public void insertTote(int index, Tote tote) {
		if ((tote.getTruckNumber() == null || tote.getTruckNumber() == -1) && totes.size() > 0) {
			if (totes.get(0).getTruckNumber() != null && totes.get(0).getTruckNumber() > 0) {
				tote.setTruckNumber(totes.get(0).getTruckNumber());
			}
		}
		if ((tote.getHoldId() == null || tote.getHoldId() == -1) && totes.size() > 0) {
			if (totes.get(0).getHoldId() != null && totes.get(0).getHoldId() >= 0) {
				tote.setHold(totes.get(0).getHoldId());
			}
		}
		totes.add(index, tote);
		pendingFocus = true;
		notifyItemInserted(index);
	}

	/**
	 * Sums only positive weights; null, zero and negative ones are skipped, so weights 120, null
	 * and 80.5 give 200.5.
	 */
	public void updateTotalWeight() {
		double sum = 0d;
		for (Tote tote : totes) {
			if (tote.getWeight() != null && tote.getWeight() > 0) { // null if erroneous, ignore
				sum += tote.getWeight();
			}
		}
		callback.setProductWeight(sum);
	}

	/**
	 * Runs after the read-only branch of onBindViewHolder, so non-editable rows end with black
	 * text rather than the dark theme color, and without a delete icon.
	 */
	public void disableRow(ToteViewHolder holder) {
		holder.weightEdit.setEnabled(false);
		holder.numberEdit.setEnabled(false);
		holder.truckEdit.setEnabled(false);
		holder.weightEdit.setTextColor(Color.BLACK);
		holder.numberEdit.setTextColor(Color.BLACK);
		holder.truckEdit.setTextColor(Color.BLACK);
		holder.removeImage.setVisibility(View.GONE);
	}

	/**
	 * Also used by onBindViewHolder to derive each row's displayed index; a null list counts as 0.
	 */
	public int refreshCount() {
		count = totes != null ? totes.size() : 0;
		return count;
	}

	@Override
	public void onBindViewHolder(final ToteViewHolder holder, int position) {
		// The holder's tote is set before any setText below, because setText fires the row's text
		// watchers, which write the parsed text back into holder.tote.
		final Tote tote = totes.get(position);
		holder.tote = tote;
		if (tote.getIndex() != null) {
			holder.getIndexText().setText(tote.getIndex() + "");
		}
		else {
			holder.getIndexText().setText("");
		}
		// With UoM 0 the weight is shown cut at the decimal point, so 12.0 appears as 12.
		if (DocksideOffloadCatchField.UoM == 0) {
			holder.weightEdit.setText(tote.getWeight() != null ? tote.getWeight().toString().substring(0, tote.getWeight().toString().indexOf(".")) : "");
		}
		else {
			holder.weightEdit.setText(tote.getWeight() != null ? tote.getWeight().toString() : "");
		}
		if (tote.getNumber() != null) {
			holder.numberEdit.setText(tote.getNumber() + "");
		}
		else {
			holder.numberEdit.setText("");
		}
		if (tote.getTruckNumber() != null) {
			holder.truckEdit.setText(tote.getTruckNumber() + "");
		}
		else {
			holder.truckEdit.setText("");
		}
		// Looks up the spinner position for the stored hold id through the holder's holdPositions
		// map; rows without a hold select position 0.
		if (tote.getHoldId() != null && tote.getHoldId() != -1) {
			holder.holdSpinner.setSelection(holder.holdPositions.get(tote.getHoldId()));
		}
		else {
			holder.holdSpinner.setSelection(0);
		}
		// Overwrites the index text set above with the reverse number: with 5 totes, position 0
		// shows 5 and position 4 shows 1. In edit mode this number is also written back to the
		// tote.
		holder.indexText.setText(refreshCount() - position + "");
		if (editable) {
			tote.setIndex(Integer.parseInt(holder.indexText.getText().toString()));
		}
		else {
			int darkColor = ResourceHelper.getColor(R.color.primary_text_color);
			holder.weightEdit.setTextColor(darkColor);
			holder.numberEdit.setTextColor(darkColor);
			holder.truckEdit.setTextColor(darkColor);
			holder.weightEdit.setEnabled(false);
			holder.numberEdit.setEnabled(false);
			holder.truckEdit.setEnabled(false);
			holder.holdSpinner.setEnabled(false);
		}
		if (!editable) {
			disableRow(holder);
		}

		// The listener is replaced on every bind so the dialog always refers to the tote now in
		// this row.
		holder.removeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDeleteDialog(tote, v, holder.getIndexText());
			}
		});

		// Binding the last row moves focus to its index text and hides the keyboard; the
		// pending-focus step below runs afterwards, so with one tote after an insertion the weight
		// field still ends up focused.
		if (position == totes.size() - 1) {
			holder.getIndexText().requestFocus();
			UiHelper.hideKeyboard(holder.weightEdit);
		}
		if (position == 0 && pendingFocus) {
			holder.weightEdit.requestFocus();
			Helpers.showKeyboard(holder.weightEdit);
			pendingFocus = false;
		}
	}

	@Override
	public ToteViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pref_offload_record_add_totes_row, parent, false);
		return new ToteViewHolder(itemView);
	}

	/**
	 * Finds the tote by indexOf and refreshes every row, since the reverse numbering of all
	 * remaining rows depends on the list size.
	 */
	public void removeTote(Tote toDelete) {
		int index = totes.indexOf(toDelete);
		totes.remove(index);
		notifyDataSetChanged();
	}

	/**
	 * Builds a confirmation dialog describing the tote; each missing value is shown as the
	 * not-specified string, and with UoM 0 a weight such as 150.0 is shown as 150.
	 */
	public void showDeleteDialog(final Tote tote, final View view, View indexTxt) {
		String indexString = (tote != null && tote.getIndex() != null) ? String.valueOf(tote.getIndex()) : "";
		String weightString = (tote != null && tote.getWeight() != null) ? String.valueOf(tote.getWeight()) : "";
		String numberString = (tote != null && tote.getNumber() != null) ? String.valueOf(tote.getNumber()) : "";
		String truckPositionString = (tote != null && tote.getTruckNumber() != null) ? String.valueOf(tote.getTruckNumber()) : "";
		String holdName = (tote != null && tote.getHoldId() != null && tote.getHoldId() >= 0) ? findHoldName(tote.getHoldId()) : null;
		holdName = (holdName == null) ? ResourceHelper.getString(R.string.message_not_specified) : holdName;
		weightString = (weightString.isEmpty()) ? ResourceHelper.getString(R.string.message_not_specified) : (DocksideOffloadCatchField.UoM==0) ? weightString.replace(".0", "") : weightString;
		numberString = (numberString.isEmpty()) ? ResourceHelper.getString(R.string.message_not_specified) : numberString;
		truckPositionString = (truckPositionString.isEmpty()) ? ResourceHelper.getString(R.string.message_not_specified) : truckPositionString;
		String message = String.format(ResourceHelper.getString(R.string.delete_tote_dialog_message_format), weightString, numberString, truckPositionString, holdName);
		String title = String.format(ResourceHelper.getString(R.string.delete_tote_dialog_title_format), indexString);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(message)
				.setTitle(title)
				.setCancelable(true)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tote is removed before saving so the saved JSON and weight total no
						// longer include it.
						removeTote(tote);
						saveTotes();
						if (callback != null)
							callback.updateFabState();
						Helpers.hideKeyboard(view);
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Keeps totes with a positive weight or a positive number and sums only the positive weights:
	 * totes (weight 100), (no weight, number 2) and (weight 0, number 0) save the first two with
	 * total 100. The kept list goes through Gson to a JSON string, then into a JSONArray for the
	 * fragment. Returns false only when that parse throws; with no fragment nothing is sent but
	 * true is still returned.
	 */
	public boolean saveTotes() {
		List<Tote> saveTotes = new org.apache.commons.collections4.list.TreeList<>();
		double totalProductWeight = 0.0d;
		for (Tote tote : totes) {
			boolean isValid = false;
			if (tote.getWeight() != null) {
				if (tote.getWeight() > 0) {
					totalProductWeight += tote.getWeight();
					isValid = true;
				}
			}
			// Totes with neither a weight nor a number are not saved
			if (!isValid && (tote.getNumber() == null || tote.getNumber() <= 0)) {
				continue;
			}
			saveTotes.add(tote);
		}

		Gson gson = new GsonBuilder().create();
		String savedJSONStr = gson.toJson(saveTotes);

		try {
			if (callback != null) {
				callback.setProductWeight(totalProductWeight);
				JSONArray totes = new JSONArray(savedJSONStr);
				callback.updateCatchRecord(totes, totalProductWeight);
			}
			return true;
		}
		catch (JSONException e) {
			Log.e(TAG, "save: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int getItemCount() {
		return totes.size();
	}

	/**
	 * Holds one row's views and tote; the watchers and listeners are attached once here and act on
	 * whatever tote the latest bind assigned.
	 */
	public class ToteViewHolder extends RecyclerView.ViewHolder {
		public Tote tote;
		private TextView indexText;
		private EditText weightEdit;
		private EditText numberEdit;
		private EditText truckEdit;
		private Spinner holdSpinner;
		private ImageView removeImage;
		/**
		 * Set when a watcher parses a value that differs from the tote's, reset when any of the
		 * three fields gains focus, and read on focus loss to decide whether to save.
		 */
		private boolean changed;
		/**
		 * Separates user picks from the setSelection calls made while binding, which would
		 * otherwise be handled by onItemSelected too.
		 */
		private boolean spinnerTouched;

		private SparseIntArray holdPositions;

		public ToteViewHolder(View itemView) {
			super(itemView);
			this.indexText = (TextView) itemView.findViewById(R.id.add_totes_index);
			weightEdit = (EditText) itemView.findViewById(R.id.add_totes_weight_edit_text);
			numberEdit = (EditText) itemView.findViewById(R.id.add_totes_number_edit_text);
			truckEdit = (EditText) itemView.findViewById(R.id.add_totes_truck_number_edit_text);
			holdSpinner = (Spinner) itemView.findViewById(R.id.add_totes_hold_spinner);
			removeImage = (ImageView) itemView.findViewById(R.id.remove_tote_image_view);

			// UoM 0 allows whole numbers of up to 7 characters; otherwise decimal input is allowed
			// through DecimalInputFilter.
			if (DocksideOffloadCatchField.UoM == 0) {
				weightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				weightEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
			}
			else {
				weightEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				weightEdit.setFilters(new InputFilter[]{new DecimalInputFilter(6, 1)});
			}

			// Tote numbers are limited to 5 characters and truck numbers to 2.
			numberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
			truckEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

			// Saving runs only on losing focus in edit mode and only if a value changed while
			// focused, so moving through fields without edits saves nothing.
			weightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						changed = false;
					}
					if (!hasFocus) {
						if (getOuter().editable) {
							if (changed) {
								saveTotes();
							}
						}
					}
				}
			});

			numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						changed = false;
					}
					if (!hasFocus) {
						if (getOuter().editable) {
							if (changed) {
								saveTotes();
							}
						}
					}
				}
			});

			truckEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						changed = false;
					}
					if (!hasFocus) {
						if (getOuter().editable) {
							if (changed) {
								saveTotes();
							}
						}
					}
				}
			});

			weightEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					try {
						// Text that does not parse, such as an empty field, clears the tote's
						// weight in the catch block.
						double tmpWeight = Double.parseDouble(editable.toString());
						// Above 2,500 in edit mode the field shows an error with the icon, but the
						// value is still stored in the tote.
						if (tmpWeight > 2500d && getOuter().editable) {
							weightEdit.setError(HtmlHelper.fromHtml("Weight is greater<br /> than 2,500"), errorIcon);
						}
						else {
							weightEdit.setError(null);
						}

						if (tote != null && tote.getWeight() == null) {
							changed = true;
						}
						else if (tote != null && tote.getWeight() != null && tote.getWeight() != tmpWeight) {
							changed = true;
						}
						if (tote != null) {
							tote.setWeight(tmpWeight);
						}
					}
					catch (NumberFormatException e) {
						if (tote != null) {
							tote.setWeight(null);
						}
					}
					// Runs after both parsed and unparsed input, so the total follows the field's
					// current content.
					updateTotalWeight();
					if (callback != null)
						callback.updateFabState();
				}
			});

			numberEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					try {
						// As with weight, unparsable text stores null, and changed marks a value
						// that differs from the tote's.
						int tmpNumber = Integer.parseInt(editable.toString());
						if (tote != null && tote.getNumber() == null) {
							changed = true;
						}
						else if (tote != null && tote.getNumber() != null && tote.getNumber() != tmpNumber) {
							changed = true;
						}
						if (tote != null) {
							tote.setNumber(tmpNumber);
						}
					}
					catch (NumberFormatException e) {
						if (tote != null) {
							tote.setNumber(null);
						}
					}
					if (callback != null)
						callback.updateFabState();
				}
			});

			truckEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					try {
						// Same parsing as the number field; truck numbers feed the value copied
						// onto new totes by insertTote.
						int tmpTruckPosition = Integer.parseInt(editable.toString());
						if (tote != null && tote.getTruckNumber() == null) {
							changed = true;
						}
						else if (tote != null && tote.getTruckNumber() != null && tote.getTruckNumber() != tmpTruckPosition) {
							changed = true;
						}
						if (tote != null) {
							tote.setTruckNumber(tmpTruckPosition);
						}
					}
					catch (NumberFormatException e) {
						if (tote != null) {
							tote.setTruckNumber(null);
						}
					}
					if (callback != null)
						callback.updateFabState();
				}
			});

			// All rows share the fragment's hold adapter, and holdPositions is rebuilt from it for
			// each new holder.
			if (holdSpinner.getAdapter() == null) {
				holdSpinner.setAdapter(callback.holdLocationAdapter);
			}

			// Map hold ids to adapter indices since they are different
			holdPositions = new SparseIntArray();
			// For example, an entry with id 7 at adapter position 2 is stored as 7 mapped to 2.
			for (int i = 0; i < callback.holdLocationAdapter.getCount(); i++) {
				ListData.ListEntry item = callback.holdLocationAdapter.getItem(i);
				if (item != null) {
					holdPositions.put(item.id, callback.holdLocationAdapter.getPosition(item));
				}
			}

			// Returning false lets the spinner handle the touch as usual while recording that the
			// user touched it.
			holdSpinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					spinnerTouched = true;
					return false;
				}
			});

			holdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Only a touch-initiated pick updates the tote: the selected name is trimmed
					// and looked up in the fragment's hold types to get the id stored as the hold.
					if (spinnerTouched) {
						String holdName = holdSpinner.getSelectedItem().toString().trim();
						int holdPosition = Helpers.findIdByTrimmedName(holdName, callback.holdLocationTypes);
						try {
							if (tote != null && tote.getHoldId() == -1) {
								changed = true;
							}
							else if (tote != null && tote.getHoldId() != -1 && tote.getHoldId() != holdPosition) {
								changed = true;
							}
							if (tote != null) {
								tote.setHold(holdPosition);
							}
						}
						catch (NumberFormatException e) {
							if (tote != null) {
								tote.setTruckNumber(null);
							}
						}
						if (callback != null)
							callback.updateFabState();
						// Cleared so later programmatic selections during binding are ignored.
						spinnerTouched = false;
						if (callback != null)
							callback.updateFabState();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					spinnerTouched = false;
				}
			});
		}

		private TextView getIndexText() {
			return indexText;
		}

		/**
		 * Gives the anonymous listeners access to the adapter's editable flag.
		 */
		final ToteListAdapter getOuter() {
			return ToteListAdapter.this;
		}
	}
}

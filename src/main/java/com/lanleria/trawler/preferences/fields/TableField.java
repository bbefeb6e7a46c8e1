/*
 * Edits a repeating group of rows, each row a JSONObject whose fields are described by the
 * "columns" array, and shows each row as a summary view inside a container. rowData,
 * rowDetailViews and deleteButtons are parallel lists indexed by row position, and a row's child
 * index in the container is firstInsertIndex plus that position. Clicks on the add button, on a
 * row or on its delete button all go through onClick. Editing opens a FormFragment over the
 * columns that writes back through a RowSaver, and each change to rowData is followed by
 * saveState.
 */
package com.lanleria.trawler.preferences.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms.FormDataStore;
import com.lanleria.trawler.forms.FormStatusStore;
import com.lanleria.trawler.forms.FormSummarizer;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.measurements.FormFragment;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.validation.RowValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableField extends FormFieldBase {
    /**
     * Column definitions for a row; reused as the sub-form JSON when a row is edited and as the
     * basis for row summaries.
     */
    private final JSONArray columns;
    /**
     * Container index of the add button at bind time, where rows start. With the button at index
     * 1, the first row goes to 1 and pushes the button to 2, so the next row goes to 2.
     */
    private int firstInsertIndex;
    private Button addButton;
    private LinearLayout container;
    private FormSummarizer summarizer;
    private ArrayList<JSONObject> rowData;
    private ArrayList<JSONObject> columnData;
    private ArrayList<View> rowDetailViews;
    private ArrayList<View> deleteButtons;
    private String title;

    private static String TAG = "TableField";

    public TableField(Context context, JSONObject items) throws JSONException {
        super(context, items);
        this.setLayoutResource(R.layout.pref_table);
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(this.getLayoutResource(), null);
        this.rowData = new ArrayList<>();
        this.columns = items.getJSONArray("columns");
        this.columnData = Helpers.toJsonObjectList(this.columns);
        this.summarizer = new FormSummarizer(this.columns, null, context);
        this.title = items.optString("title");
        this.bindView(this.view);

    }

    private void addRow() {
        // Inserting at firstInsertIndex plus the row count places the new view just before the add
        // button; the empty object is then opened in the editor at once.
        int index = this.firstInsertIndex + this.rowData.size();
        this.rowData.add(new JSONObject());
        this.rowDetailViews.add(this.createRowView(index));
        this.saveState();
        this.editRow(index);
    }

    private void confirmDeleteRow(final int index) {
        // Converts the container child index into a position in rowData.
        final int row = index - this.firstInsertIndex;
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
        alert.setTitle(R.string.deleteRowTitle);
        alert.setMessage(formatRow(row));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                // Passes the container index, not the row position; deleteRow does its own
                // conversion.
                deleteRow(index);
                }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.show();
    }

    private View createRowView(final int index) {
        final View rowView = LayoutInflater.from(this.getContext())
                .inflate(R.layout.pref_table_row, this.container, false);

        // The view is inserted at the given container index, but its delete button is appended to
        // deleteButtons, so rows must be created in position order for the lists to stay aligned.
        this.container.addView(rowView, index);
        // The row uses this field as its listener; onClick treats any click not from the add or
        // delete button as a row click.
        rowView.setOnClickListener(this);

        View deleteButton = rowView.findViewById(R.id.row_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(this.enabled);
        this.deleteButtons.add(deleteButton);

        return rowView;
    }

    private void deleteRow(final int index) {
        final int row = index - this.firstInsertIndex;

        // The three parallel lists and the container are trimmed together so that later positions
        // still match their views.
        this.rowData.remove(row);
        this.rowDetailViews.remove(row);
        this.deleteButtons.remove(row);
        this.container.removeViewAt(index);
        this.saveState();
    }

    private void editRow(final int index) {
        final int row = index - this.firstInsertIndex;
        Log.e(TAG, String.format("edit row %d / %d", index, row));
        FormFragment formFragment = new FormFragment();
        Bundle args = new Bundle();
        args.putString(FormFragment.jsonKey, this.columns.toString());
        args.putString("formTitle", this.title);
        args.putBoolean("isSubForm", true);
        formFragment.setArguments(args);
        // RowSaver captures the row position now, so the sub-form's saves land in that slot of
        // rowData.
        formFragment.currentField = this;

        ((MainActivity) this.getContext()).showFormFragment(formFragment, new RowSaver(row));
    }

    private String formatRow(final int position) {
        final JSONObject row = this.rowData.get(position);
        return this.summarizer.summarizeWithTitles(row);
    }

    private void initRowViews() {
        List<Integer> toDelete = new ArrayList<>();

        for (int i = 0; i < this.rowData.size(); i++) {
            final JSONObject details = this.rowData.get(i);

            if (this.rowDetailsIsEmpty(details)) {
                toDelete.add(i);
            } else {
                // Subtracting the number of skipped rows closes the gaps. With rows [A, empty, B]
                // and firstInsertIndex 0, A goes to 0 and B to 2 - 1 + 0 = 1.
                View view = this.createRowView(i - toDelete.size() + this.firstInsertIndex);

                TextView summaryView = view.findViewById(R.id.row_summary);
                // The original index i is still valid here because empty rows are removed from
                // rowData only after this loop.
                summaryView.setText(this.formatRow(i));
                summaryView.setTextColor(ResourceHelper.getColor(R.color.primary_text_color));
                this.rowDetailViews.add(view);
            }
        }

        // Remove from the end so the remaining indices stay valid.
        for (int i = toDelete.size() - 1; i >= 0; i--) {
            this.rowData.remove(toDelete.get(i).intValue());
        }
        // Persists the list without the discarded empty rows.
        this.saveState();
    }

    /**
     * A row counts as empty when it has no keys or every value prints as an empty string; a JSON
     * null prints as "null" and so makes the row non-empty.
     */
    private boolean rowDetailsIsEmpty(final JSONObject details) {
        Log.d(TAG, details.toString());

        Iterator<String> keys = details.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object val = details.get(key);
                if (!val.toString().isEmpty()) return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        view.setClickable(false);

        this.addButton = view.findViewById(R.id.add_row);
        this.addButton.setOnClickListener(this);
        this.addButton.setEnabled(this.enabled);

        this.container = view.findViewById(R.id.container);
        this.firstInsertIndex = this.container.indexOfChild(this.addButton);

        this.rowDetailViews = new ArrayList<>();
        this.deleteButtons = new ArrayList<>();
        // Builds views from whatever rowData holds. During construction it is still empty, so row
        // views appear only once loadJson supplies data.
        this.initRowViews();
    }

    @Override
    public void clearFocusFromField() {

    }

    @Override
    public void disableField() {
        if (!this.enabled) {
            return;
        }
        super.disableField();

        // Covers every container child, including the add button and the row views, so rows stop
        // responding to clicks.
        for (int i = 0; i < this.container.getChildCount(); i++) {
            this.container.getChildAt(i).setClickable(false);
        }

        // Delete buttons sit inside the rows, so they are disabled through their own list.
        for (int i = 0; i < this.deleteButtons.size(); i++) {
            View deleteButton = this.deleteButtons.get(i);
            if (deleteButton != null) {
                deleteButton.setEnabled(false);
            }
        }
        this.addButton.setEnabled(false);
    }

    @Override
    public void enableField() {
        if (!this.enabled) {
            return;
        }
        super.enableField();

        for (int i = 0; i < this.container.getChildCount(); i++) {
            this.container.getChildAt(i).setClickable(true);
        }

        for (int i = 0; i < this.deleteButtons.size(); i++) {
            View deleteButton = this.deleteButtons.get(i);
            if (deleteButton != null) {
                deleteButton.setEnabled(true);
            }
        }
        this.addButton.setEnabled(true);
    }

    @Override
    public void loadJson(Object items) {
        // Anything other than a JSONArray is ignored, and the current rows stay.
        if (items != null && items instanceof JSONArray) {
            JSONArray list = (JSONArray) items;
            try {
                this.rowData = Helpers.toJsonObjectList(list);

                // Before bindView has run there is no container, so only the data is replaced.
                if (this.container != null) {
                    this.initRowViews();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "bad json; ignoring");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_row) {
            this.addRow();
        } else if (view.getId() == R.id.row_delete) {
            // The delete button is nested in its row view, so the row's index is found through its
            // parent.
            View parent = (View) view.getParent();
            final int index = this.container.indexOfChild(parent);
            this.confirmDeleteRow(index);
        } else {
            final int index = this.container.indexOfChild(view);
            this.editRow(index);
        }
    }

    @Override
    public Object toJson() {
        // Serialises the rows in order, including rows that were added but not yet filled in.
        JSONArray output = new JSONArray(this.rowData);
        return output;
    }

    @Override
    public boolean validateFormField() {
        this.hasValidated = true;
        // Column rules, row data and row views are handed over together, so all three must stay
        // aligned by position.
        boolean valid =
                RowValidator.validateRows(this.columnData, this.rowData, this.rowDetailViews);

        return valid;
    }

    @Override
    public void loadJson(Object items, Object extra) {}

    @Override
    public Object toJson(String key) {
        return null;
    }

    /**
     * Stores a position, not the row object, so load and save act on whichever row sits at that
     * position when they run.
     */
    private class RowSaver implements FormDataStore {
        private final int row;

        public RowSaver(final int row) {
            this.row = row;
        }

        @Override
        public Object load(final String key) {
            JSONObject items = TableField.this.rowData.get(this.row);
            Object val;

            try {
                // JSONObject.get throws for a missing key, so a column the row has no value for
                // loads as null.
                val = items.get(key);
            } catch (JSONException e) {
                val = null;
            }
            return val;
        }

        @Override
        public void save(final String key, final Object val) {
            JSONObject items = TableField.this.rowData.get(this.row);
            try {
                items.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Puts the same object back in its slot, then persists the whole table through
            // saveState.
            TableField.this.rowData.set(this.row, items);
            TableField.this.saveState();
        }

        @Override
        public FormStatusStore getSubmitter() {
            return null;
        }
    }
}

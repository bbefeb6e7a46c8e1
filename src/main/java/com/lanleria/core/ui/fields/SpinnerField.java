/*
 * Labelled dropdown field. refresh inflates the spinner layout, binds the label, spinner and value
 * views, and routes selection events to setSelectedItem. BaseField.refresh then applies the label
 * and tag. setAdapter and setPosition pass straight through to the Spinner.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleria.core.Ids;
import com.lanleria.core.Layouts;
import com.lanleria.core.adapters.ArrayFieldAdapter;

public class SpinnerField<T extends Object> extends BaseArrayField {

    Spinner spinner;

    public SpinnerField(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.refresh();
    }

    public SpinnerField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.refresh();
    }

    @Override
    public void refresh() {
        // Each refresh appends another inflated copy of the spinner layout to this view.
        LinearLayout.inflate(getContext(), Layouts.spinnerField, this);

        labelView = (TextView)findViewById(Ids.label);
        spinner = (Spinner)findViewById(Ids.spinner);
        valueView = (TextView)findViewById(Ids.value);

        // Each refresh installs a fresh listener, replacing the previous one.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerField.this.setSelectedItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        super.refresh();
    }

    public void setAdapter(ArrayFieldAdapter adapter) {
        // Only the Spinner receives this adapter; the inherited adapter field is not assigned, so
        // getSelectedItemId does not see it.
        spinner.setAdapter(adapter);
    }

    public void setPosition(int position) {
        // Spinner reports a changed selection through the listener installed in refresh.
        spinner.setSelection(position);
    }

    public void setPositionByItem(T item) {
        throw null;
    }
}

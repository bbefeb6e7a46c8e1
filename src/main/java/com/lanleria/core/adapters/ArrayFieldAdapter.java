package com.lanleria.core.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter of a SpinnerField: one row per item, showing the item's toString().
 */
public class ArrayFieldAdapter<T> extends ArrayAdapter<T> {

    public ArrayFieldAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

/*
 * Backs spinner dropdowns with ListData.ListEntry items and lets a caller mark a row's built-in
 * text1 view with an error message.
 */
package com.lanleria.trawler.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanleria.trawler.data.ListData;

import java.util.List;

public class DropdownAdapter<T> extends ArrayAdapter<ListData.ListEntry> implements SpinnerAdapter {
	public DropdownAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * The list is passed through an unchecked cast to the ListData.ListEntry element type, with no
	 * conversion of its items.
	 */
	public DropdownAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, (List<ListData.ListEntry>) objects);
	}

	/**
	 * Does nothing when the view is null or has no android.R.id.text1 child.
	 */
	public void showError(View view, CharSequence error) {
		if (view != null) {
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			if (textView != null) {
				textView.setError(error);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
}

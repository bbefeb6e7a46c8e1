/*
 * Backs a list view of ListEntry rows and filters them by name, with the same row binding and
 * matching as FilterableItemAdapter. getFilter builds a new Filter on every call. Each one still
 * backs up into, and searches, the adapter's allItems field, so all of them filter the same full
 * list captured on the first pass.
 */
package com.lanleria.trawler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanleria.trawler.data.ListData.ListEntry;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemAdapter extends ArrayAdapter<ListEntry> implements Filterable {
	
	/**
	 * Reassigned to each filter result, so getItem, getCount and getPosition follow the current
	 * query rather than the constructor list.
	 */
	private ArrayList<ListEntry> shownItems;
	private ArrayList<ListEntry> allItems;
	private final LayoutInflater inflater;
	int layoutResId;

	public ItemAdapter(Context context, int layoutResId, ArrayList<ListEntry> items) {
		super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.shownItems = items;
	} 
	
	@Override
	public ListEntry getItem(int position) {
		return shownItems.get(position);
	}

	@Override
	public int getPosition(ListEntry item) {
		return shownItems.indexOf(item);
	}
	
	@Override
	public int getCount() {
		return shownItems.size();
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				shownItems = (ArrayList<ListEntry>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<ListEntry> filteredResults = new ArrayList<ListEntry>();
				
				if (allItems == null) {
					// Backup the original items, if we need later
					allItems = shownItems;
				}
				
				// If there is no filter, use the original items
				if (constraint == null) {
					// A null constraint clears the filter by restoring the saved list. An empty
					// string instead goes through matching and keeps every entry.
					results.count = allItems.size();
					results.values = allItems;
				} else {
					// Otherwise, filter the items
					if (allItems != null && allItems.size() > 0) {
						// Matching is a literal, case-insensitive substring search: the query
						// "net" keeps "Gillnet" and "NET BAG".
						for (ListEntry entry : allItems) {
							// Return results, where entry name contains the constraint
							Pattern pattern = Pattern.compile(Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            Matcher matcher = pattern.matcher(entry.name);
							if (matcher.find())
								filteredResults.add(entry);
						}
					}
					
					results.count = filteredResults.size();
					results.values = filteredResults;
				}
				return results;
			}
		};
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
            holder = new ItemViewHolder();
            // Requires a CheckedTextView with id android.R.id.text1 in the row layout. The holder
            // is kept as the view tag for recycled rows.
            holder.label = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        ListEntry item = getItem(position);
        
        if (item != null) {
        	holder.label.setText(item.name);
        }

        return convertView;
    }
	
	@Override
	public long getItemId(int position) {
		// Ids follow the filtered positions, so they change whenever the shown list changes.
		return position;
	}
	
	private class ItemViewHolder {
        CheckedTextView label;
    }
}

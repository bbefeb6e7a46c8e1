/*
 * Backs a list view of ListEntry rows that can be narrowed by name. shownItems is what the list
 * displays, and the ItemFilter swaps it for the entries whose name contains the typed text. On the
 * first filtering pass the constructor's list is kept in allItems, and every later pass searches
 * that saved list, so both narrowing and widening a query start from the full set. getView
 * recycles rows through a holder stored in the view tag.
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

public class FilterableItemAdapter extends ArrayAdapter<ListEntry> implements Filterable {

    /**
     * Starts as the constructor's list and is replaced by each filter result; getItem, getPosition
     * and getCount all read it.
     */
    private ArrayList<ListEntry> shownItems;
    private ArrayList<ListEntry> allItems;
    private final LayoutInflater inflater;
    private ItemFilter filter = new ItemFilter();
    int layoutResId;

    public FilterableItemAdapter(Context context, int layoutResId, ArrayList<ListEntry> items) {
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
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
            holder = new ItemViewHolder();
            // The row layout must contain a CheckedTextView with id android.R.id.text1, or this
            // cast fails. The holder is kept as the view's tag so recycled rows skip the lookup.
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
        // Ids are positions in the current shownItems, so an entry's id changes whenever a filter
        // changes the list.
        return position;
    }

    private class ItemViewHolder {
        CheckedTextView label;
    }

    private class ItemFilter extends Filter {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // notifyDataSetChanged makes the list re-read getCount and getView against the newly
            // assigned list.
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
                // A null constraint restores the saved full list itself rather than a filtered
                // copy.
                results.count = allItems.size();
                results.values = allItems;
            } else {
                // Otherwise, filter the items
                if (allItems != null && allItems.size() > 0) {
                    // The constraint is quoted so it matches as literal text, ignoring case across
                    // Unicode letters. For example, "a.b" keeps "A.B gear" but not "axb", and
                    // "cab" keeps "Cabin".
                    for (ListEntry entry : allItems) {
                        // Return results, where entry name contains the constraint
                        Pattern pattern = Pattern.compile(Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        Matcher matcher = pattern.matcher(entry.name);
                        if (matcher.find())
                            filteredResults.add(entry);
                    }
                }

                // An empty constraint string matches every name, and an empty saved list gives
                // zero results.
                results.count = filteredResults.size();
                results.values = filteredResults;
            }
            return results;
        }
    }
}

/*
 * Shows a mixed list of location-source rows and section headers, choosing each row's type from
 * the item's priority. getItemViewType returns the priority, onCreateViewHolder turns it into a
 * layout and holder, and onBindViewHolder casts back to that holder by the same value, so both
 * switches must list the same priorities. Source rows receive the shared DataListener on each
 * bind.
 */
package com.lanleria.trawler.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.data.GpsTitleItem;
import com.lanleria.trawler.data.SelectableItem;
import com.lanleria.trawler.listeners.DataListener;

import java.util.List;

public class PreferenceListAdapter extends
        ListAdapter<SelectableItem, RecyclerView.ViewHolder> {

    /**
     * Holds the last list passed to submitList, which getItems returns. ListAdapter may still be
     * diffing toward it while getItem reads the previous list.
     */
    private List<SelectableItem> items;
    private DataListener listener;

    public PreferenceListAdapter(DiffUtil.ItemCallback<SelectableItem> diffCallback) {
        super(diffCallback);
    }

    @Override
    public void submitList(List<SelectableItem> list) {
        super.submitList(list);
        items = list;
    }

    public void setItems(List<SelectableItem> list) {
        submitList(list);
    }

    public List<SelectableItem> getItems() {
        return items;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getPriority();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectableItem item = getItem(position);

        switch (item.getPriority()) {
            // GPS source rows
            case 10:
            case 30:
            case 40: {
                GpsSourceViewHolder placeHolder =
                        (GpsSourceViewHolder) holder;
                placeHolder.bind(item);
                placeHolder.setListener(listener);
                break;
            }

            // section header
            case 20: {
                HeaderViewHolder titleHolder =
                        (HeaderViewHolder) holder;
                // Items with this priority must be GpsTitleItem instances, or the cast fails.
                titleHolder.bind((GpsTitleItem) item);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // GPS source rows
            case 10:
            case 30:
            case 40: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_gps_item, parent, false);
                return new GpsSourceViewHolder(view);
            }

            // section header
            case 20: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pref_header, parent, false);
                return new HeaderViewHolder(view);
            }

            // A priority outside the listed values has no layout and ends here with this
            // exception.
            default:
                throw new IllegalArgumentException("ViewHolder not found");
        }
    }
}

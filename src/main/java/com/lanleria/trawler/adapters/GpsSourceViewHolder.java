/*
 * Shows one selectable location-source row. bind copies the item's icon, name and selection state
 * into the views and installs a click handler that passes the item to the DataListener. Selection
 * decides both the status text and the color scheme.
 */
package com.lanleria.trawler.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.data.SelectableItem;
import com.lanleria.trawler.listeners.DataListener;

@SuppressWarnings("WeakerAccess")
class GpsSourceViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;
    private final TextView statusView;
    private final ImageView iconView;
    private DataListener listener;

    GpsSourceViewHolder(View view) {
        super(view);
        nameView = view.findViewById(R.id.gps_source_name);
        statusView = view.findViewById(R.id.gps_source_status);
        iconView = view.findViewById(R.id.gps_source_icon);
    }

    private View.OnClickListener createClickListener(final SelectableItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so setListener can run after bind, as
                // PreferenceListAdapter does. A null listener simply ignores clicks.
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        };
    }

    private void setIcon(int drawable) {
        iconView.setImageResource(drawable);
    }

    private void setName(String deviceName) {
        nameView.setText(deviceName);
    }

    /**
     * isConnected receives the item's isFlagged value. A selected row reads connected or
     * connecting depending on it, and an unselected row always gets R.string.nothing.
     */
    private void setStatusText(boolean isSelected, boolean isConnected) {

        int offStringId = R.string.nothing;

        if (isConnected) {
            statusView.setText(isSelected ?
                    R.string.location_status_connected : offStringId);
        } else {
            statusView.setText(isSelected ?
                    R.string.location_status_connecting : offStringId);
        }
    }

    /**
     * Selected rows paint the icon, name and status blue. Unselected rows use black for the icon
     * and name and grey for the status.
     */
    void applyColors(boolean isSelected) {
        int statusColor = isSelected ?
                ResourceHelper.getColor(R.color.trawler_actionBar_blue) :
                ResourceHelper.getColor(R.color.gps_disabled_status_grey);
        int color = isSelected ?
                ResourceHelper.getColor(R.color.trawler_actionBar_blue) :
                ResourceHelper.getColor(R.color.status_solid_black);
        iconView.setColorFilter(color);
        nameView.setTextColor(color);
        statusView.setTextColor(statusColor);
    }

    void setListener(DataListener listener) {
        this.listener = listener;
    }

    public void bind(final SelectableItem selectableItem) {
        setIcon(selectableItem.getIconRes());
        setName(selectableItem.getName());
        setStatusText(selectableItem.isSelected(), selectableItem.isFlagged());
        applyColors(selectableItem.isSelected());
        // A fresh click listener is made on each bind, so a recycled holder reports the item it
        // shows now rather than an earlier one.
        itemView.setOnClickListener(createClickListener(selectableItem));
    }
}

/*
 * Binds a section title row for the location-source list and hides the layout's helper text.
 */
package com.lanleria.trawler.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.data.GpsTitleItem;

@SuppressWarnings("WeakerAccess")
class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    HeaderViewHolder(View view) {
        super(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Replaces the layout params so every header is full width with a 20 pixel top margin.
        params.setMargins(0, 20, 0, 0);
        view.setLayoutParams(params);
        titleView = view.findViewById(R.id.title);
        view.findViewById(R.id.helperTextView).setVisibility(View.GONE);
    }

    public void bind(GpsTitleItem titleItem) {
        titleView.setText(titleItem.getName());
    }
}

/*
 * Binds each form map to a list row, copying its title, extraInfo, numOfForms and formStatus
 * values into four text views in that order. getView then pads the form count view only when it
 * has text, and setViewText colors the status view by comparing its text with four localized
 * status strings.
 */
package com.lanleria.trawler.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;

import java.util.List;
import java.util.Map;

/**
 * Forms list adapter.
 */
public class FormsListAdapter extends SimpleAdapter {

    /**
     * Kept to read the status strings in setViewText.
     */
    private Context context;

    public FormsListAdapter(Context context, List<? extends Map<String, ?>> data) {
        super(context, data, R.layout.trawler_forms_list_item, new String[] {
                    "title", "extraInfo", "numOfForms", "formStatus"
            }, new int[] {
                    R.id.textView, R.id.textView2, R.id.numberOfForms, R.id.formStatus
            });

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rv = super.getView(position, convertView, parent);

        // Apply padding to the form count text view only when it has text
        TextView tv = (TextView)rv.findViewById(R.id.numberOfForms);
        // Padding is set in both branches because row views are reused and may still carry padding
        // from an earlier item.
        if (tv != null) {
            if (tv.getText().toString().isEmpty()) {
                tv.setPadding(0, 0, 0, 0);
            }
            else {
                // Converts 5dp to pixels with rounding: at density 2.0, 5 * 2.0 + 0.5 = 10.5,
                // which truncates to 10 px on each side.
                float scale = rv.getContext().getResources().getDisplayMetrics().density;
                int padding = (int)(5 * scale + (float)0.5);
                tv.setPadding(padding, 0, padding, 0);
            }
        }

        return rv;
    }

    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);

        // Only the status view is recolored; text matching none of the four status strings keeps
        // whatever color the view already had.
        if (v.getId() == R.id.formStatus) {
            if (text.equals(context.getResources().getString(R.string.form_status_draft))) {
                v.setTextColor(ResourceHelper.getColor(R.color.status_gray));
            }
            else if (text.equals(context.getResources().getString(R.string.form_status_pending))) {
                v.setTextColor(ResourceHelper.getColor(R.color.status_yellow));
            }
            else if (text.equals(context.getResources().getString(R.string.form_status_submitted))) {
                v.setTextColor(ResourceHelper.getColor(R.color.status_green));
            }
            else if (text.equals(context.getResources().getString(R.string.form_status_error))) {
                v.setTextColor(ResourceHelper.getColor(R.color.status_red));
            }
        }
    }
}

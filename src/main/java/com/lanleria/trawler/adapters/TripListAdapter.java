/*
 * Shows trips as list rows, each trip a map read under the keys title, vesselInfo, date,
 * total_retained_weight and status. getView reuses recycled rows through a holder stored as the
 * view's tag, and the user role given at construction decides both the hail label and whether the
 * weight is shown.
 */
package com.lanleria.trawler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.authentication.UserInfo;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Trips list adapter.
 */
public class TripListAdapter extends BaseAdapter {

    /**
     * Groups thousands with commas, so 12345 is shown as 12,345.
     */
    DecimalFormat weightFormat = new DecimalFormat("#,###");
    List<Map<String, Object>> trips;
    private Context context;
    UserInfo.UserType role;

    static class TripViewHolder {
        TextView hailView;
        TextView vesselView;
        TextView dateView;
        TextView weightView;
        TextView statusView;
    }

    public TripListAdapter(Context context, List<Map<String, Object>> data, UserInfo.UserType userType) {
        trips = data;
        this.context = context;
        role = userType;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int i) {
        return trips.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        Map<String, Object> trip = trips.get(i);

        TripViewHolder viewHolder;

        // A new row is inflated and its text views cached in a holder set as its tag; a recycled
        // row gets its holder back from the tag, so the lookups run once per inflated row.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.trawler_trips_list_item, viewGroup, false);

            viewHolder = new TripViewHolder();
            viewHolder.hailView = (TextView)rowView.findViewById(R.id.hailNumber);
            viewHolder.vesselView = (TextView)rowView.findViewById(R.id.vesselName);
            viewHolder.dateView = (TextView)rowView.findViewById(R.id.tripDate);
            viewHolder.weightView = (TextView)rowView.findViewById(R.id.totalRetainedWeight);
            viewHolder.statusView = (TextView)rowView.findViewById(R.id.tripStatus);

            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (TripViewHolder)rowView.getTag();
        }

        // ASO and Skipper see the weight and DSM does not; any other role leaves the row's current
        // visibility unchanged.
        if (role == UserInfo.UserType.ASO || role == UserInfo.UserType.Skipper) {
            viewHolder.weightView.setVisibility(View.VISIBLE);
        }
        else if (role == UserInfo.UserType.DSM) {
            viewHolder.weightView.setVisibility(View.GONE);
        }

        // Other roles keep the empty label, and formatting an empty pattern yields an empty hail
        // text.
        String hailInOutLabel = "";
        if (role == UserInfo.UserType.ASO || role == UserInfo.UserType.Skipper) {
            hailInOutLabel = "Hail Out #%s";
        }
        else if (role == UserInfo.UserType.DSM) {
            hailInOutLabel = "Hail In #%s";
        }

        viewHolder.hailView.setText(String.format(hailInOutLabel, trip.get("title").toString()));
        viewHolder.vesselView.setText(trip.get("vesselInfo").toString());
        viewHolder.dateView.setText(trip.get("date").toString());
        // The stored weight's text must be a whole number; for example "1500" is shown as 1,500
        // lbs.
        viewHolder.weightView.setText(weightFormat.format(Integer.parseInt(trip.get("total_retained_weight").toString())) + " lbs");
        viewHolder.statusView.setText(trip.get("status").toString());

        return rowView;
    }
}

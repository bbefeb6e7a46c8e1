/*
 * Shows the weights of one species' totes as a list in which each row sums ten totes. onCreate
 * reads the tote list and species name from the fragment arguments. onCreateView inflates the
 * layout on the first call only, sets the action bar title and hands the view to bindViews, which
 * sets the unit labels and attaches the adapter. For each row the adapter scans every tote by its
 * own index to get that row's weight and a running total, then formats both according to
 * DocksideOffloadCatchField.UoM.
 */
package com.lanleria.trawler.dsm.tote;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.model.Tote;
import com.lanleria.trawler.preferences.fields.DocksideOffloadCatchField;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Displays the plant tally summary of a species' totes, ten totes per row
 * 
 */
public class PlantTallySummaryFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so the layout is inflated only the first time and the same
     * view is returned afterwards.
     */
    View rootView;
    private List<Tote> totes;
    String speciesName;
    DecimalFormat wholeNumberFormat = new DecimalFormat("#,###");
    DecimalFormat decimalFormat = new DecimalFormat("#,###.0");
    TextView productWeightTitleView;
    TextView totalWeightTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment needs an arguments bundle;
        // without the "tote_list" key totes stays null and getCount reports zero rows.
        if (args.containsKey("tote_list")) {
            // API 33 and later use the typed overload; older versions only have the untyped call,
            // which is deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                totes = args.getParcelableArrayList("tote_list", Tote.class);
            } else {
                @SuppressWarnings("deprecation")
                List<Tote> list = args.getParcelableArrayList("tote_list");
                totes = list;
            }
        }
        if (args.containsKey("speciesname")) {
            speciesName = args.getString("speciesname");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
    	// Removes the settings action from the options menu while this screen is shown.
    	menu.removeItem(R.id.action_settings);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_totes_plant_tally_summary, container, false);
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is set here and again in onResume, so it is restored when the user returns to
        // this fragment.
        activity.getSupportActionBar().setTitle("Plant Tally Summary - " + speciesName);
        return bindViews(rootView);
    }
    
    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
    	super.onResume();

    	AppCompatActivity activity = (AppCompatActivity) getActivity();
    	
    	activity.getSupportActionBar().setTitle("Plant Tally Summary - " + speciesName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
    	super.onPause();

    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Locks the screen to portrait; the sensor variant still allows either upright direction.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Initializes view
     * @param view rootView
     * @return View
     */
    public View bindViews(View view) {
        ListView listView = view.findViewById(R.id.fragment_offload_tote_tally_summary_listView);
        productWeightTitleView = view.findViewById(R.id.productWeightTitleTextView);
        totalWeightTitleView = view.findViewById(R.id.totalProductWeightTitleTextView);

        // A UoM of 1 gives kilogram labels; any other value gives pound labels.
        if (DocksideOffloadCatchField.UoM == 1) {
            productWeightTitleView.setText("Product Weight (kgs)");
            totalWeightTitleView.setText("Total Product Weight (kgs)");
        } else {
            productWeightTitleView.setText("Product Weight (lbs)");
            totalWeightTitleView.setText("Total Product Weight (lbs)");
        }
        listView.setAdapter(adapter);
        listView.requestFocus();
        return view;
    }

    /**
     * Takes the weight as text and parses it back to a double: 1234.56 becomes "1,235" when UoM is
     * 0 and "1,234.6" otherwise.
     */
    private String formatWeight(String weight) {
        double value = Double.parseDouble(weight);
        if (DocksideOffloadCatchField.UoM == 0) {
            return wholeNumberFormat.format(value);
        } else {
            return decimalFormat.format(value);
        }
    }
    
    private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
            int pages = 0;
            double totesPerPage = 10.0;
            // The row count rounds up, so 23 totes make ceil(2.3) = 3 rows and the last row holds
            // only three totes.
            pages = totes == null ? 0 : (int)Math.ceil(totes.size() / totesPerPage);
			return pages;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TallyRowHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.fragment_totes_plant_tally_summary_list_item, parent, false);

				TextView index = (TextView) convertView.findViewById(R.id.index);
				TextView weight = (TextView) convertView.findViewById(R.id.weight);
				TextView range = (TextView) convertView.findViewById(R.id.range);
				TextView total = (TextView) convertView.findViewById(R.id.total);

				holder = new TallyRowHolder();
				holder.indexText = index;
				holder.weightText = weight;
				holder.rangeText = range;
				holder.totalText = total;

				convertView.setTag(holder);
			} else {
				holder = (TallyRowHolder) convertView.getTag();
			}

			// Each row covers ten totes; the total runs over all totes up to the row's end
			int start = 10 * position + 1;
			int index = position + 1;
			// For row position 2 with 23 totes, start is 21, index is 3 and end is min(30, 23) =
			// 23.
			int end = index * 10 < totes.size() ? index * 10 : totes.size();
			float total = 0;
			float weight = 0;

			// Totes are matched on getIndex(), not on their place in the list, so the ranges are
			// correct only when the tote indexes are 1-based and line up with the rows; a null
			// weight counts as 0.
			for (int i1 = 0; i1 < totes.size(); i1++) {
				int toteIndex = totes.get(i1).getIndex();
				Double totalWeight = totes.get(i1).getWeight();
				if (totalWeight == null)
					totalWeight = 0.0;
				// Every tote up to the row's end adds to the running total; only those from start
				// onward add to the row's own weight.
				if (toteIndex <= end) {
					total += totalWeight;
					if (toteIndex >= start) {
						weight += totalWeight;
					}
				}
			}

			holder.indexText.setText(String.valueOf(index));
			// The one-decimal pattern "#,###.0" would print zero as ".0", so zero is written out
			// as "0.0" for kilograms.
			if (DocksideOffloadCatchField.UoM == 1 && weight == 0f) {
				holder.weightText.setText("0.0");
			} else {
				holder.weightText.setText(formatWeight(String.valueOf(weight)));
			}

			holder.rangeText.setText(String.valueOf(start) + " - " + String.valueOf(end));
			if (DocksideOffloadCatchField.UoM == 1 && total == 0f) {
				holder.totalText.setText("0.0");
			} else {
				holder.totalText.setText(formatWeight(String.valueOf(total)));
			}

			return convertView;
		}
	};

    /**
     * Caches the four text views of a row on its tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class TallyRowHolder {
        TextView indexText;
        TextView weightText;
        TextView rangeText;
        TextView totalText;
    }
}

/*
 * Shows the screen for when no DSM trip is available, offering a hail-in button and a trips
 * options menu whose hail entries are filtered by the signed-in user's type.
 */
package com.lanleria.trawler.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;

public class NoDsmTripFragment extends Fragment
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		MainActivity activity = (MainActivity) getActivity();

		activity.getMenuInflater().inflate(R.menu.trips, menu);

		// The trips menu is already inflated at this point, so when user info is missing both hail
		// entries stay in the menu.
		if (activity.getUserInfo() == null) return;

		// dont show add hail in for Skipper type users
		if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper || activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO)
		{
			// Skipper and ASO users lose hail-in, DSM users lose hail-out in the next check, and
			// any other type keeps both entries.
			menu.removeItem(R.id.action_add_hail_in);
		}

		// dont show add hail out for DSM type users
		if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
		{
			menu.removeItem(R.id.action_add_hail_out);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_no_dsm_trip_available, container, false);

		// view components
		Button hailIn = view.findViewById(R.id.hailInBtn);

		hailIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The host must be MainActivity, since this cast is unchecked; up navigation is
				// enabled only after the hail-in is shown.
				MainActivity main = (MainActivity) getActivity();

				// start the hail-in
				main.showHailIn();

				// set up the action bar for the hail in
				main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		});
		return view;
	}
}

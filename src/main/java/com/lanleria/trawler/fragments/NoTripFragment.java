package com.lanleria.trawler.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.authentication.UserInfo;

public class NoTripFragment extends Fragment
{

	@Override
	public void E0(Bundle savedInstanceState)
	{
		super.E0(savedInstanceState);
		L1(true);
	}

	@Override
	public void H0(Menu menu, MenuInflater inflater)
	{
		super.H0(menu, inflater);
		MainActivity activity = (MainActivity) E();

		if (activity.getUserInfo() == null) return;

		activity.getMenuInflater().inflate(R.menu.trips, menu);

		// dont show add hail in for Skipper type users
		if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper || activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO)
		{
			menu.removeItem(R.id.action_add_hail_in);
		}

		// dont show add hail out for DSM type users
		if (activity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.DSM)
		{
			menu.removeItem(R.id.action_add_hail_out);
		}
	}

	@Override
	public View I0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_no_trip_available, container, false);

		Button syncBtn = view.findViewById(R.id.syncBtn);
		syncBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) E()).startSync();
			}
		});

		return view;
	}

	@Override
	public void Z0()
	{
		super.Z0();


		AppCompatActivity activity = (AppCompatActivity) E();
		if (activity == null) return;

		ActionBar ab = activity.F();

		if (ab == null) return;

		ab.A(a0().getString(R.string.skipper_title));
		activity.F().s(false);
	}
}

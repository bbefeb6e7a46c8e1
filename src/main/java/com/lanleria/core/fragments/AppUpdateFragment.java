package com.lanleria.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanleria.core.Ids;
import com.lanleria.core.Layouts;
import com.lanleria.core.helpers.UiHelper;
import com.lanleria.core.models.GCMNotification;

/**
 * Shows the details of a new app version: the argument "data" holds them as the JSON of a
 * GCMNotification.AppUpdate. Without data only the heading is shown.
 */
public class AppUpdateFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.appUpdate, container, false);

        String data = getArguments() != null ? getArguments().getString("data") : null;
        if (data != null && !data.isEmpty()) {
            GCMNotification.AppUpdate appUpdate = UiHelper.config.fromJson(data, GCMNotification.AppUpdate.class);
            ((TextView) view.findViewById(Ids.appUpdateVersionName)).setText(appUpdate.getVersionName());
            ((TextView) view.findViewById(Ids.appUpdateMessage)).setText(appUpdate.getMessage());
        }
        return view;
    }
}

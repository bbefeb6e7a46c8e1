/*
 * Shows application settings: the app version with an optional new-version notice, the current
 * server, location status, and an action that wipes stored offline logins. onCreate reads pending
 * update details from app preferences, and onViewCreated binds the items and wires their click
 * handlers. The update notice and the location item each open another fragment. When
 * NavigationUtils reports no container, this goes through MainActivity.showFragment; otherwise the
 * fragment replaces that container and the change is added to the back stack.
 */
package com.lanleria.trawler.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.fragments.AppUpdateFragment;
import com.lanleria.core.fragments.BaseFragment;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.core.models.GCMNotification;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.core.ui.fields.SettingsItemField;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.LoginActivity;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms2.NavigationUtils;

/**
 * Fragment to show Application Settings
 */
public class SettingsFragment extends BaseFragment
{
    SettingsItemField serverItem;
    SettingsItemField deleteOfflineAccountsItem;
    SettingsItemField locationItem;
    SettingsItemField appVersionItem;
    String appUpdateDetails;
    GCMNotification.AppUpdate appUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The title is set here and again in onResume, so it is restored when the user comes back
        // through the back stack.
        SnackbarHelper.setTitle(ResourceHelper.getString(R.string.fragment_settings_title), true, true, true, (AppCompatActivity)getActivity());

        if (AppPreferences.getPreferences() != null)
        {
            // The raw JSON is kept as a string as well as parsed, because it is passed on
            // unchanged to AppUpdateFragment.
            appUpdateDetails = AppPreferences.getPreferences().getString("app_update_details", null);

            // Gson fills an AppUpdate from the stored JSON; a malformed string makes fromJson
            // throw JsonSyntaxException.
            if (appUpdateDetails != null)
                appUpdate = new com.google.gson.Gson().fromJson(appUpdateDetails, GCMNotification.AppUpdate.class);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        appVersionItem = (SettingsItemField) view.findViewById(R.id.settings_fragment_app_version_item);
        serverItem = (SettingsItemField) view.findViewById(R.id.settings_fragment_server_item);
        deleteOfflineAccountsItem = (SettingsItemField) view.findViewById(R.id.settings_fragment_delete_offline_accounts);
        locationItem = (SettingsItemField) view.findViewById(R.id.settings_fragment_location);
        // The displayed version is a fixed string and is not read from the package.
        appVersionItem.setSubTitleText("2.0.0.202503061101");

        // The server row is hidden on the login screen; elsewhere a null server name shows as
        // "Demo".
        if (TrawlerActivity.currentActivity.getClass() == LoginActivity.class)
            serverItem.setVisibility(View.GONE);
        else
        {
            String serverName = ((TrawlerServer.getInstance().getServerName() != null) ? TrawlerServer.getInstance().getServerName() : "Demo");
            serverItem.setSubTitleText(serverName);
            
        }

        // The notice appears only for a stored update whose version code is above 14, with its
        // version name in parentheses.
        if (appUpdate != null && appUpdate.getVersionName() != null && appUpdate.getVersionCode() != null && appUpdate.getVersionCode() > 14L)
        {
            appVersionItem.setAdditionalSubTitleVisibility(View.VISIBLE);
            appVersionItem.setAdditionalSubTitleText(ResourceHelper.getString(R.string.fragment_settings_new_version_available_title) + " (" + appUpdate.getVersionName() + ")");
        }

        // Opens AppUpdateFragment with the raw update JSON under "data", which is null when no
        // details were stored.
        appVersionItem.getAdditionalSubTitleControl().setOnClickListener(new View.OnClickListener()
        {
            /**
             * @return the bundle.
             */
            private Bundle buildArguments()
            {
                Bundle bundle = new Bundle();
                bundle.putString("data", appUpdateDetails);
                return bundle;
            }

            @Override
            public void onClick(View view)
            {
                int currentRequestedBackstackTag = NavigationUtils.currentContainerId();

                Bundle bundle = buildArguments();
                AppUpdateFragment fragment = new AppUpdateFragment();
                fragment.setArguments(bundle);

                // A negative container id routes through MainActivity, so the current activity
                // must then be a MainActivity. Otherwise the new fragment replaces that container
                // and Back returns here.
                if (currentRequestedBackstackTag < 0)
                    ((MainActivity)TrawlerActivity.currentActivity).showFragment(fragment);
                else
                    getActivity().getSupportFragmentManager().beginTransaction().replace(currentRequestedBackstackTag, fragment).addToBackStack(null).commit();

            }
        });

        deleteOfflineAccountsItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Offline Accounts");
                builder.setMessage("Are you sure you want to delete all offline accounts?");

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    // Cancel does nothing beyond the dialog's own dismissal.
                    public void onClick(DialogInterface dialog, int which){}
                });

                builder.setPositiveButton("Delete all", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clears every key in the "pref_stored_login" file; commit writes
                        // synchronously before returning.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref_stored_login", Context.MODE_PRIVATE).edit();
                        editor.clear().commit();
                    }
                });

                builder.show();
            }
        });

        // Read once when the view is created, so a change made elsewhere shows only after the view
        // is rebuilt.
        locationItem.setSubTitleText(getLocationStatusText());
        locationItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns without navigating when getActivity() gives null.
                if (getActivity() == null)
                    return;

                int currentRequestedBackstackTag = NavigationUtils.currentContainerId();
                LocationFragment fragment = new LocationFragment();

                if (currentRequestedBackstackTag < 0)
                    ((MainActivity)TrawlerActivity.currentActivity).showFragment(fragment);
                else
                    getActivity().getSupportFragmentManager().beginTransaction().replace(currentRequestedBackstackTag, fragment).addToBackStack(null).commit();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item, including any added by the activity, so this screen shows no menu
        // actions.
        menu.clear();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SnackbarHelper.setTitle(ResourceHelper.getString(R.string.fragment_settings_title), true, true, true, (AppCompatActivity)getActivity());
    }

    /**
     * Gets the status of location service.
     *
     * @return Location status text.
     */
    private String getLocationStatusText()
    {
        // Picks the enabled or disabled string from the current AppConfigProvider flag.
        return getString((AppConfigProvider.getInstance().isLocationEnabled()) ? R.string.fragment_location_enabled : R.string.fragment_location_disabled);
    }
}

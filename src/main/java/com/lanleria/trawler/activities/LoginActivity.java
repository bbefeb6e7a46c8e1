/*
 * Shows the login screen in one container and swaps settings, app-update and login fragments into
 * it. On creation it may show a notice asking the user to sign in again, adds the login fragment
 * only when none was restored under its tag, and for an application update intent pushes the
 * update fragment on the back stack above it. Event bus handlers return to login on cancel, show
 * errors in an indefinite snackbar and forward location fixes to the form fragment. Location
 * tracking runs only between onResume and onPause.
 */
package com.lanleria.trawler.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.otto.Subscribe;

import com.google.android.material.snackbar.Snackbar;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.events.CancelEvent;
import com.lanleria.core.events.ErrorEvent;
import com.lanleria.core.events.LocationEvent;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.core.fragments.AppUpdateFragment;
import com.lanleria.trawler.R;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.fragments.LoginFragment;
import com.lanleria.trawler.fragments.SettingsFragment;
import com.lanleria.trawler.measurements.FormFragment;
import com.lanleria.trawler.listeners.LocationListener2;

public class LoginActivity extends TrawlerActivity {

    Fragment loginFragment;

    /**
     * Reuses the existing fragment object when there is one; replace swaps out whatever the
     * container shows, such as settings or the update screen.
     */
    public void showLoginFragment(){
        if(loginFragment == null){
            loginFragment = new LoginFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_container, loginFragment)
                .commit();
    }


    @Subscribe
    public void onCancelClicked(CancelEvent event) {
        showLoginFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        if (intent.hasExtra("force_re_login")) {
            // The dialog cannot be cancelled, so it closes only through its single button, which
            // just dismisses it.
            if (intent.getBooleanExtra("force_re_login", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(ResourceHelper.getString(R.string.force_re_login_dialog_message))
                        .setTitle(ResourceHelper.getString(R.string.force_re_login_dialog_title))
                        .setCancelable(false)
                        .setPositiveButton(ResourceHelper.getString(R.string.force_re_login_dialog_button_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        FragmentManager fm = getSupportFragmentManager();

        String tag = "LOGIN_FRAGMENT";
        // After recreation the fragment manager restores the tagged fragment, so looking it up
        // first avoids adding a second login fragment.
        loginFragment = fm.findFragmentByTag(tag);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            fm.beginTransaction()
                    .add(R.id.login_container, loginFragment, tag)
                    .commit();

            // The update fragment is shown only on first creation, receives all intent extras, and
            // sits on the back stack so back returns to the login fragment.
            if (intent.hasExtra("type") && intent.getStringExtra("type").equals("application_update")) {
                Fragment fragment = new AppUpdateFragment();
                fragment.setArguments(getIntent().getExtras());
                fm.beginTransaction()
                        .addToBackStack("AppUpdateFragment")
                        .replace(R.id.login_container, fragment)
                        .commit();
            }
        }

        // A missing extra counts as success; only an explicit false shows the failure toast.
        if (!intent.getBooleanExtra("isOfflineLoginSuccess", true)) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed_bad_login_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.login, menu);
        // The server URL entry stays only when the dev resource flag is set; logout and force
        // update are always removed on this screen.
        if (!(getResources().getBoolean(R.bool.dev))) {
            menu.removeItem(R.id.action_enter_server_url);
        }
        menu.removeItem(R.id.action_logout);

        menu.removeItem(R.id.action_force_update);

        return true;
    }


    @Subscribe
    public void onErrorOccurred(ErrorEvent ev) {
        String message = ev.getMessage();
        View viewControl = this.findViewById(R.id.widget_snackbar_message_control);
        int length = Snackbar.LENGTH_INDEFINITE;
        SnackbarHelper.showSnackbar(message, viewControl, length);
    }


    @Subscribe
    public void onLocationChanged(LocationEvent evt) {
        invalidateOptionsMenu();

        // The form fragment's static listener gets the raw location only when the app config
        // enables the location API, while the accuracy message below is sent either way.
        if (AppConfigProvider.getInstance().isLocationApiEnabled()) {

            LocationListener2 listener = FormFragment.locationListener;
            if (listener != null) {
                listener.onLocationChange(evt.getLocation());
            }
        }

        LocationServiceHolder.sendToFormFragment(getSupportFragmentManager(),
                String.format(ResourceHelper.getString(R.string.nautical_field_location_acquisition_service_location_found_message),
                        evt.getLocation().getAccuracy()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_settings:
                // Settings open only when the inherited fragmentLevel is 0; the item is reported
                // as handled either way.
                if (fragmentLevel == 0) {
                    pushFragment(R.id.login_container, new SettingsFragment(), null);
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Tracking stops before the superclass pause and starts after the superclass resume, so it
        // runs only while the activity is in front.
        ServiceHelper.stopTracking(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceHelper.startTracking(this);
    }
}

/*
 * Helpers that switch fragments in the current AppCompat activity and keep the action bar's Up
 * arrow in step with the back stack. replaceFragment pushes a fragment and shows Up, popBackStack
 * pops one entry and shows Up only while earlier fragments remain, and popFragmentsAndClear
 * empties the stack. Every activity passed in is cast to AppCompatActivity.
 */
package com.lanleria.trawler.forms2;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.CatchDetailsActivity;
import com.lanleria.trawler.activities.LoginActivity;
import com.lanleria.trawler.activities.OffloadRecordSummaryActivity;
import com.lanleria.trawler.activities.TrawlerActivity;

public class NavigationUtils {

    // Pops the whole back stack and removes the top-level fragment
    public static void popFragmentsAndClear(Activity act){
        AppCompatActivity trawlerActivity = ((AppCompatActivity)act);
        FragmentManager fm = trawlerActivity.getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = fm.findFragmentByTag("key_topLevelTag");
        fm.beginTransaction().remove(f).commit();
        trawlerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }



    public static int currentContainerId() {
        int containerId;
        // Classes are compared exactly, so a subclass of these activities falls through to -1,
        // which callers must check before using it as a container ID.
        if (TrawlerActivity.currentActivity.getClass() == OffloadRecordSummaryActivity.class){
            containerId = R.id.offload_record_summary_container;
        }else if (TrawlerActivity.currentActivity.getClass() == LoginActivity.class){
            containerId = R.id.login_container;
        }else if (TrawlerActivity.currentActivity.getClass() == CatchDetailsActivity.class) {
            containerId = R.id.container;
        } else {
            containerId = -1;
        }
        return containerId;
    }

    private static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Nothing is done when no view has focus.
        if (view != null) {
            Helpers.hideKeyboard(view);
        }

    }

    public static void popBackStack(int currentFragmentIndex, Activity activity){
        hideKeyboard(activity);
        if (!activity.isFinishing()) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity)activity);
            appCompatActivity.getSupportFragmentManager().popBackStackImmediate();
            // Up stays visible while fragments remain: index 2 gives 1 > 0 and shows it, index 1
            // gives 0 and hides it.
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(currentFragmentIndex-1>0);
        }
    }

    public static void replaceFragment(int containerId, Fragment fragment, Activity activity, String tag){
        hideKeyboard(activity);
        FragmentTransaction fragmentTransaction = ((AppCompatActivity)activity).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerId,fragment,tag);
        // The back-stack entry lets popBackStack return to the previous fragment; commit schedules
        // the change rather than running it at once.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        if (!activity.isFinishing()) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity)activity);
            // Up is enabled only when the activity isn't finishing and has an action bar.
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}

/*
 * Hosts one catch-detail fragment chosen by the "requestCode" extra, copying the caller's intent
 * extras into a bundle that becomes that fragment's arguments. Code 200 shows the observer catch
 * fragment, 300 the offload record catch fragment, and any other value leaves the container empty.
 * Back presses and up navigation go to a static listener whenever one is set, so a fragment can
 * take over back handling.
 */
package com.lanleria.trawler.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.lanleria.trawler.R;
import com.lanleria.trawler.measurements.ObserverCatchFragment;
import com.lanleria.trawler.measurements.OffloadRecordCatchFragment;

public class CatchDetailsActivity extends TrawlerActivity {

    private Integer mode;

    public interface BackListener {
        void onBack();
    }

    /**
     * Static, so it outlives this activity instance; while it is non-null, default back handling
     * never runs here.
     */
    public static CatchDetailsActivity.BackListener backListener;

    private ObserverCatchFragment catchFragment;
    private OffloadRecordCatchFragment offloadFragment;

    @Override
    public void onBackPressed(){
        if(backListener != null){
            backListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch_details_activity);

        ActionBar actionBar = getSupportActionBar();

        Intent intent = getIntent();
        // Absent string extras are stored as null; "enabled" defaults to true and "u_of_m" to 0.
        Bundle args = new Bundle();

        args.putString("vesselId", intent.getStringExtra("vesselId"));
        args.putString("catchFormFile", intent.getStringExtra("catchFormFile"));
        args.putString("catchFormFilePath", intent.getStringExtra("catchFormFilePath"));
        args.putString("catchFormJSONObject", intent.getStringExtra("catchFormJSONObject"));
        args.putString("catchSpeciesJSONArray", intent.getStringExtra("catchSpeciesJSONArray"));
        args.putString("itemsKey", intent.getStringExtra("itemsKey"));
        args.putBoolean("enabled", intent.getBooleanExtra("enabled", true));
        args.putInt("u_of_m", intent.getIntExtra("u_of_m", 0));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A missing request code reads as 0 and falls to the default case, leaving no fragment and
        // the title unchanged.
        int requestedMode = intent.getIntExtra("requestCode", 0);
        switch (requestedMode) {
            case 200: {
                mode = 200;
                actionBar.setTitle("Catch");

                catchFragment = new ObserverCatchFragment();
                catchFragment.setArguments(args);
                // On first creation the fragment is added with a tag; after recreation a new
                // fragment replaces whatever the system restored in the container, so the current
                // intent's arguments are used. commitAllowingStateLoss lets the commit go through
                // even after state has been saved.
                if (savedInstanceState == null) {
                    fragmentManager.beginTransaction()
                            .add(R.id.container, catchFragment, "OBSERVERSETCATCHDETAILSFRAGMENT")
                            .commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.container, catchFragment).commitAllowingStateLoss();
                }
                break;
            }
            case 300: {
                mode = 300;
                actionBar.setTitle("Offload Record Catch Details");

                offloadFragment = new OffloadRecordCatchFragment();
                offloadFragment.setArguments(args);
                if (savedInstanceState == null) {
                    fragmentManager.beginTransaction()
                            .add(R.id.container, offloadFragment, "OFFLOAD_RECORD_CATCH_DETAILS_FRAGMENT")
                            .commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.container, offloadFragment).commitAllowingStateLoss();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Routes up navigation through the same back handling so the static listener sees it as well.
     */
    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }
}

/*
 * Shows a loading screen with a progress bar that can switch to an error message with a retry
 * button. setLoadError may be called before or after the views exist. The showError flag keeps the
 * request, and showErrorState applies it once onActivityCreated has looked up the views. Retry,
 * when the network is available, restarts the server sync and replaces this fragment with a fresh
 * LoadingFragment. That new fragment is put into the error state up front if the server state is
 * Invalid.
 */
package com.lanleria.trawler.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms2.Helpers;

public class LoadingFragment extends Fragment {

    private boolean showError;
    private View rootView;
    private TextView errorText;
    private Button retryButton;
    private ProgressBar progressBar;

    private void showErrorState() {
        Log.e("LoadingFragment", String.format("error: %b textview: %b", showError, errorText != null));
        // setLoadError may run before the views are looked up. showError is kept and applied again
        // from onActivityCreated, so the error shows in either order.
        if (showError && errorText != null) {
            Log.e("LoadingFragment", "showing error");

            errorText.setText(R.string.loadError_message);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();
                }
            });
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the hail in and hail out actions while loading.
        menu.removeItem(R.id.action_add_hail_in);
        menu.removeItem(R.id.action_add_hail_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept so retryLoad can get the activity from its context. The action bar
        // title is blanked only while the activity is not finishing.
        rootView = inflater.inflate(R.layout.trawler_loading, container, false);

        MainActivity m = (MainActivity) getActivity();
        if (m != null && !m.isFinishing()) {
            m.getSupportActionBar().setTitle("");
        }

        return rootView;
    }

    /**
     * Records the error first, so it still applies if the views are not yet looked up.
     */
    public void setLoadError() {
        showError = true;
        showErrorState();
    }

    /**
     * Does nothing when no network is available. Otherwise the replacement is added to the back
     * stack under the tag "key_topLevelTag" in R.id.container.
     */
    public void retryLoad() {
        Activity parentActivity = (Activity)rootView.getContext();
        if (Helpers.isNetworkAvailable(parentActivity, true)) {
            TrawlerServer.getInstance().restartSync();

            LoadingFragment fragment = new LoadingFragment();
            if (TrawlerServer.getInstance().getState() == TrawlerServer.ServerState.Invalid)
                fragment.setLoadError();

            // replace this loading fragment with a new one
            AppCompatActivity compatActivity = (AppCompatActivity)getActivity();
            FragmentTransaction ft = compatActivity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "key_topLevelTag");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These lookups fill the view fields that showErrorState checks, so any error set earlier
        // is shown here.
        errorText = (TextView)getView().findViewById(R.id.textView);
        progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
        retryButton = (Button)getView().findViewById(R.id.syncBtnError);

        showErrorState();
    }
}

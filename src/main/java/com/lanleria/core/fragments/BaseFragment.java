package com.lanleria.core.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base class of the app's screens.
 */
public class BaseFragment extends Fragment {
}

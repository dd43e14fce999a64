/*
 * Displays the fragment_no_network layout with no state, listeners or arguments, so the activity
 * can recreate it freely.
 */
package com.raltatia.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

/**
 * Shown by WelcomeActivity when the network has not come back within the wait. The welcome
 * screen replaces it once the device is connected again.
 */
public class NoNetworkFragment extends Fragment {

    private static final String TAG = NoNetworkFragment.class.getName();

    public NoNetworkFragment() {
        // Required empty public constructor
    }

    public static NoNetworkFragment newInstance() {
        return new NoNetworkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager places it in its container.
        return inflater.inflate(R.layout.fragment_no_network, container, false);
    }
}

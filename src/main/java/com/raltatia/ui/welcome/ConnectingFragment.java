/*
 * Displays the fragment_connecting layout and nothing else: it reads no fields and sets no
 * listeners, so it can be recreated at any time without saved state.
 */
package com.raltatia.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

/**
 * Shown by WelcomeActivity while the network is lost and the device waits for it to return.
 */
public class ConnectingFragment extends Fragment {

    private static final String TAG = ConnectingFragment.class.getName();

    public ConnectingFragment() {
        // Required empty public constructor
    }

    public static ConnectingFragment newInstance() {
        return new ConnectingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager places it in the container.
        return inflater.inflate(R.layout.fragment_connecting, container, false);
    }
}

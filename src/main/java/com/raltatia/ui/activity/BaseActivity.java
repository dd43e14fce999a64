/*
 * Gives each screen one R.id.container slot for a loading or error fragment that stands in for a
 * content view. showFragment hides the content and swaps the fragment in; removeFragment takes it
 * out and hides the slot, after which the caller makes its content visible again.
 */
package com.raltatia.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.raltatia.ui.R;
import com.raltatia.ui.fragment.ErrorFragment;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shows the fragment in the screen's R.id.container, in place of its content.
     */
    protected void showFragment(View content, Fragment fragment) {
        content.setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets a network reply commit even after the activity state has
        // been saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    protected void removeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Hides the slot even when it held no fragment; the content view stays hidden until the
        // caller shows it.
        findViewById(R.id.container).setVisibility(View.GONE);
    }

    protected void showErrorFragment(View content, String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        showFragment(content, errorFragment);
        // Runs the replace now, so the fragment is attached before setButtonDefaultAction.
        getSupportFragmentManager().executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }
}

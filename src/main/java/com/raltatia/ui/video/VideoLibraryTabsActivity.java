/*
 * Provides a shared tab bar for video library screens. onCreate inflates one layout and wires five
 * tabs; each tab sets the breadcrumb text and starts its own activity without a transition
 * animation. It also decides whether the Networks and Search tabs are shown: Networks from a
 * stored preference, Search from application settings delivered through a callback. Subclasses use
 * the protected helpers to swap the content of the container view between a reused loading
 * fragment and a fresh error fragment.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.model.Video;

import java.util.List;

public abstract class VideoLibraryTabsActivity extends BaseActivity {

    /**
     * Created on the first showLoadingFragment call and reused on later calls, so one instance
     * always holds the current message.
     */
    private LoadingFragment mLoadingFragment;
    private TextView mBreadcrumbsTitle;
    protected TextView mTabCategories;
    protected TextView mTabNetworks;
    protected TextView mTabPopular;
    protected TextView mTabLatestEpisodes;
    protected FrameLayout mTabSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library_tabs);

        mBreadcrumbsTitle = (TextView) findViewById(R.id.breadcrumbs);

        mTabCategories = (TextView) findViewById(R.id.tab_categories);
        mTabCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The breadcrumb is updated before the new activity starts. Passing 0 and 0 to
                // overridePendingTransition suppresses the enter and exit animations, and every
                // tab below repeats this pattern.
                setBreadcrumbsTitle(getString(R.string.tab_categories));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, TopLevelCategoriesActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        mTabNetworks = (TextView) findViewById(R.id.tab_networks);
        mTabNetworks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setBreadcrumbsTitle(getString(R.string.tab_networks));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, NetworksActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        // The Networks tab is only ever made visible here, never hidden; when the stored flag is
        // false or absent, the tab keeps whatever visibility the layout gives it.
        SharedPreferences pref = getSharedPreferences("VideoLibraryNetworksPreferences", MODE_PRIVATE);
        boolean previous_status = pref.getBoolean("networks_previous_status", false);
        if (previous_status) {
            mTabNetworks.setVisibility(View.VISIBLE);
        }
        mTabPopular = (TextView) findViewById(R.id.tab_popular);
        mTabPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setBreadcrumbsTitle(getString(R.string.tab_popular));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, PopularContentActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        mTabLatestEpisodes = (TextView) findViewById(R.id.tab_latest_episodes);
        mTabLatestEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, LatestEpisodesActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabSearch = (FrameLayout) findViewById(R.id.tab_search);
        mTabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setBreadcrumbsTitle(getString(R.string.tab_search));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // Search visibility is settled inside the settings callback, which may run after onCreate
        // returns. If the application object is not a MyApplication, the cast throws and the tab
        // is hidden at once.
        try {
            MyApplication application = (MyApplication) getApplication();
            application.processSettings(new OnApplicationSettingsRetrieved() {
                @Override
                public void onApplicationSettingsRetrieved(MyApplication application) {
                    if (application.hasPermissionUseSearch()) {
                        mTabSearch.setVisibility(View.VISIBLE);
                    } else {
                        mTabSearch.setVisibility(View.GONE);
                    }
                }
            });
        } catch (ClassCastException e) {
            mTabSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Prefixes a slash separator, so a title of "Popular" is shown as " / Popular".
     */
    protected void setBreadcrumbsTitle(String title) {
        mBreadcrumbsTitle.setText(" / " + title);
    }

    /**
     * Each call reapplies the message and display flags to the single cached fragment, and inserts
     * it into the container only when it is not yet added, so repeated calls just update the text.
     * commitAllowingStateLoss lets the swap happen even after state is saved, and
     * executePendingTransactions makes it take effect before the method returns.
     */
    protected void showLoadingFragment(String message) {
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(message);
        }
        mLoadingFragment.setMessage(message);
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);
        if (!mLoadingFragment.isAdded()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.container, mLoadingFragment).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    protected void showLoadingFragment(int messageId) {
        showLoadingFragment(getString(messageId));
    }

    protected void showErrorFragment(String title, CharSequence text) {
        // A new error fragment replaces whatever is in the container, including the loading
        // fragment; setButtonDefaultAction runs only after executePendingTransactions has added
        // it.
        ErrorFragment fragment = ErrorFragment.newInstance(title, text);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
        fragment.setButtonDefaultAction();
    }

    /**
     * Callback through which code that loads videos hands back the resulting list.
     */
    public interface OnLoadedVideosListener {
        void onLoaded(List<Video> videos);
    }
}

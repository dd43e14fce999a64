/*
 * Builds a home screen with a horizontal menu of tiles, a rotating recommendation banner over a
 * cover image, and a location label. Menu items come either from items the application supplies or
 * from a built-in default list. Each item gets a click listener that, in touch mode, animates the
 * tile before starting an activity. Recommendations come from the application's Recommendations
 * object on every resume, are drawn with Glide, and advance on a Timer or on horizontal swipes;
 * onPause stops the Timer and cancels image loads. The location is read from a cache when the
 * cached IP matches the current one and is otherwise requested from the Api, whose reply can also
 * raise a timezone dialog.
 */
package com.raltatia.ui.welcome;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.account.AccountActivity;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Recommendation;
import com.raltatia.ui.speedtest.SpeedTestActivity;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.NetworksActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends Fragment {

    private static final String TAG = WelcomeFragment.class.getName();

    private static final int COL_LOCATION_CITY_NAME     = 2;
    private static final int COL_LOCATION_COUNTRY_CODE  = 3;

    private FrameLayout         mArrowLeft;
    private FrameLayout         mArrowRight;
    /**
     * Created empty by initMainMenu and filled later by setupMainMenu once the application has
     * processed its settings, so the menu can be blank for a moment after start.
     */
    private MainMenuAdapter     mAdapter;
    private Api                 mApi;
    private ImageView           mCoverImage;
    private LinearLayout        mRecommendation;
    private TextView            mRecommendationTextLarge;
    private TextView            mRecommendationTextSmall;
    private ImageView           mRecommendationTextIcon;
    private LinearLayout        mRecommendationButton;
    /**
     * Glide request manager bound to this fragment, recreated by initRecommendations on each
     * resume; renderRecommendation loads both the cover image and the text icon through it.
     */
    private RequestManager      mGlide;
    private MainMenuSnapHelper  mMainMenuSnapHelper;
    private RecyclerView        mMainMenu;
    /**
     * The tile that the last touch-mode click selected; the next touch-mode click shrinks it back
     * to its normal look before selecting the new one.
     */
    private View                mPreviousMenuItem;
    private TextView            mLocationView;
    /**
     * Set in onAttach and cleared in onDetach; timer ticks, network replies and dialog buttons
     * test it for null so that work arriving after detach stops.
     */
    private WelcomeActivity     mWelcomeActivity;
    /**
     * Non-null only between initRecommendations and onPause; onPause sets it to null, and a
     * refresh callback that sees null starts no rotation.
     */
    private Timer               mRecommendationsTimer;

    /**
     * Click handler for menu tiles whose subclasses supply the real action in onAnimationEnd.
     * Outside touch mode the action runs at once; in touch mode the old tile is restored and the
     * new tile grows in, and the action runs only when that animation ends.
     */
    abstract class MainMenuItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {

            // With a remote or D-pad the focus highlight already marks the tile, so the action
            // fires with no animation.
            if (!view.isInTouchMode()) {
                onAnimationEnd();
            } else {
                if (mPreviousMenuItem != null) {
                    // Held in a final local so the end action still reaches this view after
                    // mPreviousMenuItem is reassigned at the end of onClick.
                    final View previousMenuItem = mPreviousMenuItem;
                    mPreviousMenuItem.setSelected(false);
                    mPreviousMenuItem.requestLayout();
                    // The old tile starts transparent and larger than normal, then animates back
                    // to full opacity and a scale of 1 over 300 ms.
                    mPreviousMenuItem.setAlpha(0f);
                    mPreviousMenuItem.setScaleX(1.5163934f);
                    mPreviousMenuItem.setScaleY(1.5163934f);
                    mPreviousMenuItem.animate().withLayer().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).withEndAction(new Runnable() {

                        @Override
                        public void run() {

                            // The animation can end after the fragment has been detached, and
                            // getResources needs an attached fragment, so the end action does
                            // nothing then.
                            if (getActivity() == null) {
                                return;
                            }

                            // The title TextView is stored in the view's tag after the first
                            // lookup, so later clicks on the same tile skip findViewById.
                            TextView titleView = (TextView) previousMenuItem.getTag();

                            if (titleView == null) {
                                titleView = (TextView) previousMenuItem.findViewById(R.id.title);
                                previousMenuItem.setTag(titleView);
                            }

                            // Puts the old tile's title back to the normal, unfocused text size.
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_item_text_size));

                        }

                    }).start();
                }

                // The new tile is marked selected, then starts transparent and smaller than normal
                // and grows to full size over 300 ms.
                view.setSelected(true);
                view.requestLayout();
                view.setAlpha(0f);
                view.setScaleX(0.5163934f);
                view.setScaleY(0.5163934f);
                view.animate().withLayer().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).withEndAction(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() == null) {
                            return;
                        }

                        TextView titleView = (TextView) view.getTag();

                        if (titleView == null) {
                            titleView = (TextView) view.findViewById(R.id.title);
                            view.setTag(titleView);
                        }

                        // Only once the grow animation has finished does the title switch to the
                        // larger focused text size.
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_item_text_size_focused));

                        // The item's action, usually an activity start, runs after the visual
                        // feedback; if the fragment was detached meanwhile, the early return above
                        // skips it.
                        onAnimationEnd();

                    }

                }).start();

                // Set right away rather than in the end action, so a second click during the
                // animation already treats this tile as the previous one.
                mPreviousMenuItem = view;
            }

        }

        /**
         * The item's real action, such as starting an activity; subclasses in setupMainMenu supply
         * it.
         */
        abstract void onAnimationEnd();

    }

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Every callback below casts this activity's application to MyApplication and starts
        // activities from it, so any other host is refused at once.
        if (context instanceof WelcomeActivity) {
            mWelcomeActivity = (WelcomeActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must be an instance of WelcomeActivity");
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Horizontal swipes anywhere on the root view step through the recommendations: left shows
        // the next one, right the previous one.
        view.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {

            @Override
            public boolean onSwipeLeft() {

                Recommendation recommendation = ((MyApplication) mWelcomeActivity.getApplication()).getRecommendations().getNext(true);

                if (recommendation != null) {
                    renderRecommendation(recommendation);
                    return true;
                }

                // When Recommendations returns nothing, the swipe is left to the base listener's
                // result instead of being claimed here.
                return super.onSwipeLeft();

            }

            @Override
            public boolean onSwipeRight() {

                Recommendation recommendation = ((MyApplication) mWelcomeActivity.getApplication()).getRecommendations().getPrevious(true);

                if (recommendation != null) {
                    renderRecommendation(recommendation);
                    return true;
                }

                return super.onSwipeRight();

            }

        });

        mCoverImage                 = (ImageView)       view.findViewById(R.id.cover_image);
        mArrowLeft                  = (FrameLayout)     view.findViewById(R.id.arrow_left);
        mArrowRight                 = (FrameLayout)     view.findViewById(R.id.arrow_right);
        mMainMenu                   = (RecyclerView)    view.findViewById(R.id.main_menu);
        mMainMenu.setHasFixedSize(false);
        // The menu does not keep its own scroll state; the first visible tile is instead selected
        // by the layout listener that setupMainMenu adds.
        mMainMenu.setSaveEnabled(false);
        // Spacing between tiles comes from a dimension resource; the cast to int truncates a
        // fractional pixel size.
        mMainMenu.addItemDecoration(new MainMenuItemDecoration((int) getResources().getDimension(R.dimen.main_menu_item_padding)));
        mRecommendation             = (LinearLayout)    view.findViewById(R.id.recommendation);
        mRecommendationTextLarge    = (TextView)        view.findViewById(R.id.recommendation_text_large);
        mRecommendationTextSmall    = (TextView)        view.findViewById(R.id.recommendation_text_small);
        mRecommendationTextIcon     = (ImageView)       view.findViewById(R.id.recommendation_text_icon);
        mRecommendationButton       = (LinearLayout)    view.findViewById(R.id.recommendation_button);
        mLocationView               = (TextView)        view.findViewById(R.id.location);

    }

    @Override
    public void onStart() {

        super.onStart();

        // All of the setup below runs again on every onStart, and the recommendations on every
        // onResume. onPause and onStop release the timer, image loads and snap helper that this
        // creates.
        mApi = Api.getInstance(mWelcomeActivity.getApplicationContext());

        // Builds a new snap helper, scroll listener, layout manager and adapter for the menu; the
        // snap helper is detached again in onStop.
        initMainMenu();
        // Shows the cached location or asks the Api for a new one; see initLocation.
        initLocation();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Pairs with onPause: each resume creates a new Glide manager and Timer and asks for
        // recommendations again.
        initRecommendations();

    }

    @Override
    public void onPause() {

        super.onPause();

        // Stops rotation while hidden; initRecommendations creates a new Timer on the next
        // onResume.
        if (mRecommendationsTimer != null) {
            mRecommendationsTimer.cancel();
            mRecommendationsTimer = null;
        }

        // Cancels pending image loads on both views so that a load finishing after pause does not
        // draw into them.
        Glide.clear(mCoverImage);
        Glide.clear(mRecommendationTextIcon);

    }

    @Override
    public void onStop() {

        super.onStop();

        if (mMainMenuSnapHelper != null) {
            // Detaching lets the next onStart attach a new snap helper created by initMainMenu.
            mMainMenuSnapHelper.attachToRecyclerView(null);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that timer ticks, location replies and dialog buttons that run after detach
        // see null and stop.
        mWelcomeActivity = null;
    }

    private void initMainMenu() {

        // The snap callback is empty; the helper is used only for its snapping of the menu while
        // scrolling.
        mMainMenuSnapHelper = new MainMenuSnapHelper(false, new MainMenuSnapHelper.SnapListener() {

            @Override
            public void onSnap(int snapPosition) {
                // Nothing to do
            }

        });

        mMainMenuSnapHelper.attachToRecyclerView(mMainMenu);

        // Keeps the arrow hints in step with scrolling: the left arrow hides when tile 0 is fully
        // visible and the right arrow hides when the last tile is fully visible. For example, with
        // 5 tiles and tiles 1 to 4 fully visible, the left arrow shows and the right arrow hides.
        mMainMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The layout manager has a single span, and these methods fill one array slot per
                // span, so a one-element array is enough.
                int[] firstVisibleItem = new int[]{-1};
                ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPositions(firstVisibleItem);

                if (firstVisibleItem[0] == 0) {
                    mArrowLeft.setVisibility(View.INVISIBLE);
                } else {
                    mArrowLeft.setVisibility(View.VISIBLE);
                }

                int[] lastVisibleItem = new int[]{-1};
                ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPositions(lastVisibleItem);

                // The last index is item count minus one; with 5 tiles the right arrow hides only
                // when position 4 is fully visible.
                int numberOfItems = recyclerView.getAdapter().getItemCount();

                if (lastVisibleItem[0] == (numberOfItems - 1)) {
                    mArrowRight.setVisibility(View.INVISIBLE);
                } else {
                    mArrowRight.setVisibility(View.VISIBLE);
                }

            }

        });

        // A staggered grid with one span and horizontal orientation acts as a single scrolling
        // row. Its focus search is overridden so the D-pad moves between tiles by adapter
        // position.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL) {

            @Override
            public View onInterceptFocusSearch(View focused, int direction) {

                // Some manual handling of horizontal and vertical keyup/keydown events is required

                int currentPos = getPosition(focused);

                switch(direction) {

                    // Up moves to the recommendation button only while it is shown; returning null
                    // hands the search back to the default focus handling.
                    case View.FOCUS_UP:

                        if (mRecommendationButton.isShown()) {
                            return mRecommendationButton;
                        } else {
                            return null;
                        }

                    case View.FOCUS_LEFT:

                        // At the first tile, Left returns the focused view itself, so focus stays
                        // on the menu instead of leaving it.
                        if (currentPos == 0) {
                            return focused;
                        }

                        currentPos -= 1;

                        // findViewByPosition only finds views that are laid out; when the
                        // neighbour is off screen it returns null, and so does this branch, which
                        // falls back to the default search.
                        View prevChild = findViewByPosition(currentPos);

                        if (prevChild != null) {
                            return prevChild;
                        }

                        return null;

                    case View.FOCUS_DOWN:

                        // Down gets no special handling and falls through to the default focus
                        // search.
                        break;

                    case View.FOCUS_RIGHT:

                        currentPos += 1;

                        // Right past the last tile keeps focus where it is. For example, with 5
                        // tiles and focus on position 4, currentPos becomes 5, which is not below
                        // 5, so the focused view is returned.
                        if (currentPos >= getItemCount()) {
                            return focused;
                        }

                        View nextChild = findViewByPosition(currentPos);

                        if (nextChild != null) {
                            return nextChild;
                        }

                        return null;

                }

                return super.onInterceptFocusSearch(focused, direction);

            }

        };

        mMainMenu.setLayoutManager(layoutManager);

        List<MainMenuItem> menuItems = new ArrayList<>();
        // The list starts empty; setupMainMenu replaces it once processSettings calls back, which
        // may happen later and on another pass through onStart.
        mAdapter = new MainMenuAdapter(mWelcomeActivity, menuItems);

        mMainMenu.setAdapter(mAdapter);

        ((MyApplication) mWelcomeActivity.getApplication()).processSettings(new OnApplicationSettingsRetrieved() {

            @Override
            public void onApplicationSettingsRetrieved(MyApplication application) {
                // setupMainMenu checks for a detached fragment itself, since this callback may
                // arrive at any time.
                setupMainMenu();
            }

        });

    }

    private void setupMainMenu() {

        // The settings callback can arrive after the fragment has left its activity;
        // getApplication is needed below, so it stops here.
        if (getActivity() == null)  {
            return;
        }

        // A one-time listener: after the next layout it selects the first visible tile. In touch
        // mode it runs the click animation and then scrolls to that tile; otherwise it gives the
        // tile focus for D-pad use. The listener removes itself so later layouts do not select a
        // tile again.
        mMainMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                final int[] firstVisiblePositions = new int[]{-1};
                ((StaggeredGridLayoutManager) mMainMenu.getLayoutManager()).findFirstVisibleItemPositions(firstVisiblePositions);

                // If no view is bound at that position, for example when the list came out empty,
                // nothing is selected but the listener is still removed below.
                final RecyclerView.ViewHolder holder = mMainMenu.findViewHolderForAdapterPosition(firstVisiblePositions[0]);

                if (holder != null) {

                    if (holder.itemView.isInTouchMode()) {

                        new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                // Scrolling to the tile after its grow animation keeps it in view;
                                // unlike the menu actions, this end action starts no activity.
                                mMainMenu.scrollToPosition(firstVisiblePositions[0]);
                            }

                        }.onClick(holder.itemView);

                    } else {

                        holder.itemView.requestFocus();

                    }

                }

                // Removal happens on every run, even when no holder was found, so the listener
                // fires once per setupMainMenu call.
                mMainMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }

        });

        final List<MainMenuItem> menuItems  = new ArrayList<>();
        final List<MainMenuItem> settings   = ((MyApplication) getActivity().getApplication()).getMainMenuItems();

        // With no items from the application, a fixed list is built in this order: account or
        // login, channel guide, video library, live channels, speed test.
        if (settings.size() == 0) {

            // Exactly one of My Account and Login is shown, depending on whether the Api reports a
            // signed-in session.
            if (mApi.isLoggedIn()) {

                final MainMenuItem item = new MainMenuItem(getString(R.string.title_my_account));
                item.setIcon("main_menu_account");
                item.setOnClickListener(new MainMenuItemOnClickListener() {

                    @Override
                    void onAnimationEnd() {

                        Intent intent = new Intent(mWelcomeActivity, AccountActivity.class);
                        startActivity(intent);

                    }

                });

                menuItems.add(item);

            } else {

                final MainMenuItem item = new MainMenuItem(getString(R.string.title_login));
                item.setIcon("main_menu_login");
                item.setOnClickListener(new MainMenuItemOnClickListener() {

                    @Override
                    void onAnimationEnd() {

                        Intent intent = new Intent(mWelcomeActivity, LoginActivity.class);
                        startActivity(intent);
                    }

                });

                menuItems.add(item);

            }

            final MainMenuItem guideItem = new MainMenuItem(getString(R.string.title_channel_guide));
            guideItem.setIcon("main_menu_guide");
            guideItem.setOnClickListener(new MainMenuItemOnClickListener() {

                @Override
                void onAnimationEnd() {

                    Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                    // The guide and live-channel items both open ChannelActivity; only the
                    // INITIAL_FRAGMENT extra decides which screen it shows first.
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    startActivity(intent);

                }

            });

            menuItems.add(guideItem);

            final MainMenuItem libraryItem = new MainMenuItem(getString(R.string.title_video_library));
            libraryItem.setIcon("main_menu_ondemand");
            libraryItem.setOnClickListener(new MainMenuItemOnClickListener() {

                @Override
                void onAnimationEnd() {

                    Intent intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
                    startActivity(intent);

                }

            });

            menuItems.add(libraryItem);

            final MainMenuItem channelsItem = new MainMenuItem(getString(R.string.title_live_channels));
            channelsItem.setIcon("main_menu_channels");
            channelsItem.setOnClickListener(new MainMenuItemOnClickListener() {

                @Override
                void onAnimationEnd() {

                    Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    startActivity(intent);

                }

            });

            menuItems.add(channelsItem);

            final MainMenuItem speedTestItem = new MainMenuItem(getString(R.string.title_activity_speed_test));
            speedTestItem.setIcon("main_menu_speedtest");
            speedTestItem.setOnClickListener(new MainMenuItemOnClickListener() {

                @Override
                void onAnimationEnd() {

                    Intent intent = new Intent(mWelcomeActivity, SpeedTestActivity.class);
                    startActivity(intent);

                }

            });

            menuItems.add(speedTestItem);

        } else {

            // Items from the application keep their own titles and icons in their given order;
            // only the click listener is set here, chosen by the target string. Items whose target
            // matches no case are left out of the menu, login items appear only when signed out,
            // and account items only when signed in.
            for (final MainMenuItem item : settings) {

                switch (item.getTarget()) {

                    case "login":

                        if (!mApi.isLoggedIn()) {

                            item.setOnClickListener(new MainMenuItemOnClickListener() {

                                @Override
                                void onAnimationEnd() {
                                    Intent intent = new Intent(mWelcomeActivity, LoginActivity.class);
                                    startActivity(intent);
                                }

                            });

                            menuItems.add(item);

                        }

                        break;

                    case "account":

                        if (mApi.isLoggedIn()) {

                            item.setOnClickListener(new MainMenuItemOnClickListener() {

                                @Override
                                void onAnimationEnd() {
                                    Intent intent = new Intent(mWelcomeActivity, AccountActivity.class);
                                    startActivity(intent);
                                }

                            });

                            menuItems.add(item);

                        }

                        break;

                    case "speed_test":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, SpeedTestActivity.class);
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "video_library":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "video_library_category":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                                // The item's target id is sent as the category id; the loop
                                // variable is final so the anonymous listener can use it when
                                // clicked later.
                                intent.putExtra("category_id", item.getTargetId());
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "video_library_player":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                                // The target id is sent as the video id for the playback screen.
                                intent.putExtra("video_id", item.getTargetId());
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "video_library_networks":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), NetworksActivity.class);
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "video_library_network":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                                // A network listing also takes its id under the category_id key,
                                // the same key as a library category.
                                intent.putExtra("category_id", item.getTargetId());
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "channel":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                                // The channel id extra is added only when the target id is
                                // positive, so zero or a negative id opens the player with no
                                // particular channel.
                                if (item.getTargetId() > 0) {
                                    intent.putExtra("channel_id", item.getTargetId());
                                }
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "channels":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                                // As with the player item, a positive target id selects a channel
                                // in the list and any other value opens the list without one.
                                if (item.getTargetId() > 0) {
                                    intent.putExtra("channel_id", item.getTargetId());
                                }
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                    case "guide":

                        item.setOnClickListener(new MainMenuItemOnClickListener() {

                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                                // The guide item follows the same rule: the channel id is sent
                                // only when it is positive.
                                if (item.getTargetId() > 0) {
                                    intent.putExtra("channel_id", item.getTargetId());
                                }
                                startActivity(intent);
                            }

                        });

                        menuItems.add(item);

                        break;

                }

            }

        }

        // Replaces the adapter contents; the one-time layout listener added above then selects the
        // first visible tile on the layout that follows.
        mAdapter.setItems(menuItems);

    }

    private void initRecommendations() {

        // Kept in a final local so the timer's tasks and nested callbacks can reach the shared
        // Recommendations object.
        final MyApplication app = (MyApplication) mWelcomeActivity.getApplication();

        mGlide = Glide.with(this);
        // Set before the refresh starts, so the onRefresh check below can tell whether onPause has
        // run in the meantime.
        mRecommendationsTimer = new Timer();

        app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {

            @Override
            public void onRefresh(final Recommendations recommendations) {

                // The first recommendation appears as soon as the refresh reports back, without
                // waiting for the first timer tick.
                Recommendation recommendation = recommendations.getNext(true);

                if (recommendation != null) {
                    renderRecommendation(recommendation);
                }

                // A cancelled Timer refuses new tasks with IllegalStateException, so a fresh one
                // is created before scheduling. Cancelling first also keeps a second refresh from
                // leaving two rotations running at once. A refresh that comes back after onPause
                // starts none.
                if (mRecommendationsTimer == null) {
                    return;
                }
                mRecommendationsTimer.cancel();
                mRecommendationsTimer = new Timer();

                // Both the first delay and the period are the rotation interval times 1000, so the
                // interval is in seconds: an interval of 10 gives the first switch 10,000 ms after
                // the refresh and one every 10,000 ms after that. The interval must be positive,
                // since Timer rejects a period of zero or less.
                mRecommendationsTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // The task runs on the Timer's own thread; it stops once the fragment is
                        // detached and otherwise moves to the UI thread, because rendering touches
                        // views.
                        if (mWelcomeActivity == null) {
                            return;
                        }

                        mWelcomeActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Each tick refreshes if needed and then shows the next
                                // recommendation using the no-argument getNext, while the first
                                // render and swipes pass true.
                                app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {

                                    @Override
                                    public void onRefresh(Recommendations recommendations) {

                                        Recommendation recommendation = recommendations.getNext();

                                        if (recommendation != null) {
                                            renderRecommendation(recommendation);
                                        }

                                    }

                                });

                            }

                        });

                    }

                }, recommendations.getRotationInterval() * 1000, recommendations.getRotationInterval() * 1000);

            }

        });

    }

    /**
     * Fades the cover image to the new picture at once, while the text panel shrinks and fades out
     * over 300 ms. Its texts, icon and button are swapped while it is invisible, and then it grows
     * back over 500 ms.
     */
    private void renderRecommendation(final Recommendation recommendation) {

        // Neither the cover image nor the icon is written to Glide's disk cache; the cover
        // cross-fades over 500 ms from the image it replaces.
        mGlide.load(recommendation.getCoverImage())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .crossFade(500)
                .into(mCoverImage);

        mRecommendation.setVisibility(View.VISIBLE);
        // Reset to fully visible so the fade-out always starts from full opacity, even if an
        // earlier animation was interrupted part way.
        mRecommendation.setAlpha(1f);
        mRecommendation.animate()
                .withLayer()
                .alpha(0f)
                .scaleX(0)
                .scaleY(0)
                .setDuration(300)
                .withEndAction(new Runnable() {

                    @Override
                    public void run() {

                        mRecommendationTextLarge.setText(Html.fromHtml(recommendation.getTextLarge()));

                        final String iconURL = recommendation.getTextIcon();

                        // With an icon the texts get fewer lines, 2 for the large text and 1 for
                        // the small one, to make room; without an icon they get 4 and 2.
                        if ((iconURL != null) && !iconURL.isEmpty()) {

                            mRecommendationTextIcon.layout(0, 0, 0, 0);

                            mGlide.load(iconURL)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate()
                                    .into(mRecommendationTextIcon);

                            mRecommendationTextIcon.setVisibility(View.VISIBLE);

                            mRecommendationTextLarge.setMaxLines(2);
                            mRecommendationTextSmall.setMaxLines(1);

                        } else {

                            // GONE rather than INVISIBLE, so the icon takes no space and the text
                            // can use the full width.
                            mRecommendationTextIcon.setVisibility(View.GONE);

                            mRecommendationTextLarge.setMaxLines(4);
                            mRecommendationTextSmall.setMaxLines(2);

                        }

                        final String smallText = recommendation.getTextSmall();

                        // Small text that is null or empty hides its view entirely rather than
                        // showing a blank line.
                        if ((smallText != null) && !smallText.isEmpty()) {
                            mRecommendationTextSmall.setText(Html.fromHtml(smallText));
                            mRecommendationTextSmall.setVisibility(View.VISIBLE);
                        } else {
                            mRecommendationTextSmall.setVisibility(View.GONE);
                        }

                        final String target = recommendation.getActionTarget();

                        // The button shows only for a non-empty action target; its listener is
                        // replaced on every render, so it always acts on the recommendation now on
                        // screen.
                        if ((target != null) && !target.isEmpty()) {

                            mRecommendationButton.setVisibility(View.VISIBLE);
                            mRecommendationButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    // Maps the action target to a screen. Channel and radio both
                                    // open the player with the action id as the channel; guide and
                                    // any unknown target open the guide and send the channel id
                                    // only when it is positive. For example, an unmatched target
                                    // string opens the guide with no channel when the action id is
                                    // 0.
                                    switch (target) {

                                        case "video_library":

                                            Intent intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
                                            startActivity(intent);

                                            break;

                                        case "video_library_category":

                                            intent = new Intent(mWelcomeActivity, CategoryListingActivity.class);
                                            intent.putExtra("category_id", recommendation.getActionId());
                                            startActivity(intent);

                                            break;

                                        case "video_library_player":

                                            intent = new Intent(mWelcomeActivity, VideoPlaybackActivity.class);
                                            intent.putExtra("video_id", recommendation.getActionId());
                                            startActivity(intent);

                                            break;

                                        case "video_library_network":

                                            intent = new Intent(mWelcomeActivity, NetworkListingActivity.class);
                                            intent.putExtra("category_id", recommendation.getActionId());
                                            startActivity(intent);

                                            break;

                                        case "channels":

                                            intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                                            startActivity(intent);

                                            break;

                                        case "channel":

                                        case "radio":

                                            intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);

                                            intent.putExtra("channel_id", recommendation.getActionId());
                                            startActivity(intent);

                                            break;

                                        case "guide":

                                        default:

                                            intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                                            if (recommendation.getActionId() > 0) {
                                                intent.putExtra("channel_id", recommendation.getActionId());
                                            }
                                            startActivity(intent);

                                            break;

                                    }

                                }

                            });

                        } else {
                            mRecommendationButton.setVisibility(View.GONE);
                        }

                        // Grows the panel back only after its contents have been set, so the old
                        // text is never seen at full size with the new image.
                        mRecommendation.animate()
                                .withLayer()
                                .alpha(1f)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(500)
                                .start();

                    }

                })
                .start();

    }

    private void initLocation() {

        // A cached location is reused only when the IP cached with it is non-empty and equals the
        // current IP; a missing location or a changed address leads to a new lookup.
        String location = Utils.getCachedLocation(mWelcomeActivity);

        if ((location != null) && !location.isEmpty()) {

            String cachedIP = Utils.getCachedLocationIp(mWelcomeActivity);
            String currentIP = Utils.getIPAddress(true);

            if ((cachedIP != null) && !cachedIP.isEmpty() && (cachedIP.compareTo(currentIP) == 0)) {

                mLocationView.setText(location);
                mLocationView.setVisibility(View.VISIBLE);

            } else {

                // Ask the API to determine our location again
                updateLocation();

            }

        } else {

            // Ask the API to determine our location
            updateLocation();

        }

    }

    private void updateLocation() {

        // Asks the Api for the device's location; the reply carries a status field in its body,
        // and anything other than 200 is ignored without changing the label or the cache.
        mApi.getLocation(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                // The reply can arrive after detach; the caching calls below need the activity as
                // their context, so it stops here.
                if (mWelcomeActivity == null) {
                    return;
                }

                try {

                    final int status = response.getInt("status");

                    if (status == HttpURLConnection.HTTP_OK) {

                        JSONObject location = response.getJSONObject("location");
                        JSONObject country = location.getJSONObject("country");

                        final String countryCode = country.getString("code");
                        // The label is the city and the country code joined by a comma with no
                        // space; for example, city Paris and code FR give "Paris,FR".
                        final String name = location.getString("city") + "," + countryCode;

                        String timezone = response.getString("timezone");
                        String cachedTimezone = Utils.getCachedTimezone(mWelcomeActivity);

                        // The timezone check runs only when the server's timezone differs from the
                        // cached one, so a timezone that was already handled does not prompt again
                        // on later lookups.
                        if ((cachedTimezone == null) || cachedTimezone.isEmpty() || (!cachedTimezone.equals(timezone))) {
                            ensureTimezone(timezone);
                        }

                        // Location, current IP and timezone are cached together for initLocation
                        // to use next time; the timezone is cached whatever the user chooses in
                        // the dialog.
                        Utils.setLocation(mWelcomeActivity, name);
                        Utils.setLocationIp(mWelcomeActivity, Utils.getIPAddress(true));
                        Utils.setTimezone(mWelcomeActivity, timezone);

                        mLocationView.setText(name);
                        mLocationView.setVisibility(View.VISIBLE);

                    }

                } catch (JSONException error) {
                    // A missing key makes the JSON getters throw before anything is cached, so the
                    // label and the cache stay as they were and only a log line is written.
                    Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }

        });

    }

    /**
     * Does nothing for an empty timezone id or an activity that is gone or going, because the
     * dialog needs a live window.
     */
    private void ensureTimezone(final String timezone) {

        if ((timezone == null) || timezone.isEmpty() || (mWelcomeActivity == null) || mWelcomeActivity.isFinishing() || mWelcomeActivity.isDestroyed()) {
            return;
        }

        // TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown server id is
        // compared as GMT.
        final TimeZone serverTimezone = TimeZone.getTimeZone(timezone);
        final TimeZone localTimezone = TimeZone.getDefault();

        // Rules are compared rather than ids, so a different id with the same offset and
        // daylight-saving rules raises no dialog.
        if (!localTimezone.hasSameRules(serverTimezone)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.incorrect_timezone_title);
            builder.setMessage(getString(R.string.incorrect_timezone_message, localTimezone.getDisplayName(), serverTimezone.getDisplayName()));
            builder.setPositiveButton(R.string.incorrect_timezone_positive_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    AlarmManager alarm = (AlarmManager) mWelcomeActivity.getSystemService(Context.ALARM_SERVICE);

                    if (alarm != null) {

                        try {

                            // Changing the system timezone needs the SET_TIME_ZONE permission;
                            // without it AlarmManager throws SecurityException, and a failure
                            // toast is shown instead.
                            alarm.setTimeZone(serverTimezone.getID());

                            Toast.makeText(mWelcomeActivity, getString(R.string.incorrect_timezone_success, serverTimezone.getDisplayName()), Toast.LENGTH_SHORT).show();

                        } catch (SecurityException e) {

                            Toast.makeText(mWelcomeActivity, R.string.update_timezone_failed, Toast.LENGTH_SHORT).show();

                        }

                    }

                }

            });
            builder.setNegativeButton(R.string.incorrect_timezone_negative_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }

            });
            builder.setNeutralButton(R.string.incorrect_timezone_neutral_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Opening the system date settings is skipped if the activity has already
                    // gone, since startActivity needs an attached fragment.
                    if ((mWelcomeActivity != null) && !mWelcomeActivity.isFinishing() && !mWelcomeActivity.isDestroyed()) {

                        // User wishes to go to the date/time settings on the device
                        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                        startActivity(intent);

                    }

                }

            });
            AlertDialog dialog  = builder.show();
            Button      button  = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Moves focus to the positive button right after showing the dialog, so a remote or
            // D-pad user starts on the option that fixes the timezone.
            button.requestFocus();

        }

    }

}

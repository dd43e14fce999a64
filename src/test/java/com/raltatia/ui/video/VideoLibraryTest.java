/*
 * Drives the video library screens against the test backend and checks them through their visible
 * text. open builds any activity with the given extras. screen gathers the visible TextView texts
 * depth first, one a line, so assertions can match runs of neighbouring texts. grid waits until
 * the library RecyclerView's adapter holds an exact count, and nextStarted checks which activity
 * was started next. The tests cover categories with paging, networks, popular and latest, search,
 * the search permission, details and the player, and a details request cancelled by leaving.
 */
package com.raltatia.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VideoLibraryTest extends AppTestCase {

    private <T extends Activity> T open(Class<T> type, Intent extras) {
        // Copies the given intent and sets the component, so callers can pass a plain new Intent()
        // holding only extras.
        return Robolectric.buildActivity(type, new Intent(extras).setClass(app, type)).setup().get();
    }

    /** The shown texts of the screen, one a line. */
    private static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // A hidden view is skipped along with its whole subtree, so hidden text never reaches the
        // assertions.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons extend TextView, so their labels appear too, as Play does below.
            sb.append(((TextView) view).getText()).append('\n');
        }
        // Only a ViewGroup's children are walked, in their layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private static RecyclerView grid(Activity activity, int items) {
        // Waits for an exact count, so a call with a higher count waits for the next page to load.
        waitFor(items + " cards", () -> {
            RecyclerView grid = activity.findViewById(R.id.recyclerview_video_library);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() == items;
        });
        // Pumps so the visible rows are bound before their text is read.
        pump(100);
        return activity.findViewById(R.id.recyclerview_video_library);
    }

    private Intent nextStarted(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void categoriesOpenTheirItemsAndLoadMoreVideos() {
        TopLevelCategoriesActivity top = open(TopLevelCategoriesActivity.class, new Intent());
        grid(top, 4);
        assertTrue(screen(top).contains("All categories\nCategory 1 of 4\nMovies\nSeries\nDocumentaries\nKids\n"));
        // Enter on the focused first card, Movies, starts its listing with category id 10.
        press(top, KeyEvent.KEYCODE_ENTER);
        assertEquals(10, nextStarted(CategoryListingActivity.class).getIntExtra("category_id", 0));

        // Series holds 26 episodes: 20 come first, the rest when the grid's end comes near.
        CategoryListingActivity series = open(CategoryListingActivity.class, new Intent().putExtra("category_id", 20));
        grid(series, 20);
        assertTrue(screen(series).contains(" / Categories / Series\n"));
        // Five Down presses move focus toward the end of the first 20 cards, which loads the
        // remaining 6.
        for (int row = 0; row < 5; row++) {
            press(series, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        grid(series, 26);
    }

    @Test
    public void networksShowTheirGridsWithCountsAndBreadcrumbs() {
        NetworksActivity networks = open(NetworksActivity.class, new Intent());
        grid(networks, 3);
        assertTrue(screen(networks).contains(" / Networks\n"));
        assertTrue(screen(networks).contains("All networks\nNetwork 1 of 3\nNews One\nCulture Channel\nKids Club\n"));

        // Culture Channel: one sub-network, then its 27 videos.
        NetworkListingActivity culture = open(NetworkListingActivity.class, new Intent().putExtra("category_id", 60));
        // The first page holds 20 of the 28 items, which are one sub-network and 27 videos.
        grid(culture, 20);
        String shown = screen(culture);
        assertTrue(shown.contains(" / Networks / Culture Channel\n"));
        assertTrue(shown.contains("All Culture Channel\nItem 1 of 28\nCulture Classics\nMuseum Walk\n"));
    }

    @Test
    public void popularAndLatestListTheirVideos() {
        PopularContentActivity popular = open(PopularContentActivity.class, new Intent());
        grid(popular, 20);
        assertTrue(screen(popular).contains("Popular videos\nVideo 1 of 48\nPremiere Night\n1:40:00\nThe Long Road\n"));

        LatestEpisodesActivity latest = open(LatestEpisodesActivity.class, new Intent());
        grid(latest, 20);
        assertTrue(screen(latest).contains("Latest episodes\nVideo 1 of 48\nGarden Diaries ep. 26\n25:00\nPremiere Night\n"));
    }

    @Test
    public void searchListsMatchesAndIgnoresAnEmptyQuery() {
        SearchActivity search = open(SearchActivity.class, new Intent());
        waitFor("the search tab", () -> search.findViewById(R.id.tab_search).getVisibility() == View.VISIBLE);
        TextView query = search.findViewById(R.id.search_query);
        // A blank query sends nothing: the grid stays hidden and no communication error appears.
        query.setText("  ");
        press(search, KeyEvent.KEYCODE_ENTER);
        pump(300);
        assertFalse(search.findViewById(R.id.recyclerview_video_library).isShown());
        assertFalse(screen(search).contains(app.getString(R.string.communication_error_title)));

        // The field is new: the screen is rebuilt for each query.
        ((TextView) search.findViewById(R.id.search_query)).setText("diaries");
        press(search, KeyEvent.KEYCODE_ENTER);
        grid(search, 20);
        assertTrue(screen(search).contains("Results for \"diaries\"\nVideo 1 of 26\nGarden Diaries ep. 1\n"));
    }

    @Test
    public void searchTabHidesWhenSettingsDoNotAllowIt() throws Exception {
        // With use_search off in the settings permissions, the search tab is GONE rather than
        // merely invisible.
        backend.data().getJSONObject("settings").getJSONObject("permissions").put("use_search", false);
        PopularContentActivity popular = open(PopularContentActivity.class, new Intent());
        grid(popular, 20);
        assertEquals(View.GONE, popular.findViewById(R.id.tab_search).getVisibility());
    }

    @Test
    public void detailsOpenThePlayer() {
        VideoDetailsActivity details = open(VideoDetailsActivity.class, new Intent().putExtra("video_id", 102).putExtra("category_id", 11));
        // getVideo turns non-null once the details have loaded.
        waitFor("the details", () -> details.getVideo() != null);
        pump(100);
        assertTrue(screen(details).contains(" / Categories / Night Train\n"));
        assertTrue(screen(details).contains("Night Train\nDuration: 1:30:00\nA thriller on the last train home.\nPlay\n"));
        press(details, KeyEvent.KEYCODE_ENTER);
        assertEquals(102, nextStarted(VideoPlaybackActivity.class).getIntExtra("video_id", 0));

        // A pay-per-view video without a ticket shows its price and no Play button.
        VideoDetailsActivity ppv = open(VideoDetailsActivity.class, new Intent().putExtra("video_id", 104).putExtra("popular_episodes", true));
        waitFor("the details", () -> ppv.getVideo() != null);
        pump(100);
        // Without a ticket, Play is hidden and only the price is offered.
        assertFalse(ppv.findViewById(R.id.video_details_play).isShown());
        assertTrue(screen(ppv).contains("Pay-per-view ($4.99)"));
    }

    @Test
    public void detailsCancelledByLeavingAreAskedForAgainOnReturn() {
        holdRequests();
        ActivityController<VideoDetailsActivity> controller = Robolectric.buildActivity(VideoDetailsActivity.class,
                new Intent(app, VideoDetailsActivity.class).putExtra("video_id", 102).putExtra("category_id", 11)).setup();
        // The details request held while away is asked for again on return, and the video loads.
        leaveWhileHeldAndComeBack(controller);
        waitFor("the details", () -> controller.get().getVideo() != null);
    }
}

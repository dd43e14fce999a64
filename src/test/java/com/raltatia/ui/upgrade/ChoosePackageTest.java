/*
 * Drives ChoosePackageActivity and PackageDetailsActivity against the test backend's plans. open
 * builds the package list with the channel extras the live player's purchase button sends.
 * waitForList waits until the list has laid out rows, and logIn stores a session in the API
 * preferences. The tests cover listing the packages of one channel under a thumbnail limit,
 * opening details with OK, a request cancelled by leaving, the error screens, and subscription
 * marks that follow the logged-in user.
 */
package com.raltatia.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChoosePackageTest extends AppTestCase {

    /** The intent the live player's Purchase button sends. */
    private ChoosePackageActivity open(int channelId, String channelName) {
        // Both extras narrow the list to packages containing the channel. Without them, as in the
        // last test, every package is listed.
        Intent intent = new Intent(app, ChoosePackageActivity.class)
                .putExtra("selected_channel_id", channelId)
                .putExtra("selected_channel_name", channelName);
        return Robolectric.buildActivity(ChoosePackageActivity.class, intent).setup().get();
    }

    private static RecyclerView waitForList(ChoosePackageActivity activity) {
        // Waits for laid-out child rows, not just an adapter count, because the tests read the row
        // views themselves. It then pumps so those rows are bound.
        waitFor("the packages", () -> activity.findViewById(R.id.packages) != null
                && ((RecyclerView) activity.findViewById(R.id.packages)).getChildCount() > 0);
        pump(100);
        return activity.findViewById(R.id.packages);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void logIn(String username) {
        app.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("token", backend.openSession(username)).commit();
    }

    @Test
    public void purchaseListsThePackagesOfTheChannelWithThumbnails() throws Exception {
        // Two radio channels more make Premium's channels exceed the thumbnail limit.
        backend.data().getJSONArray("plans").getJSONObject(1).put("radio", new JSONArray("[9, 10]"));

        ChoosePackageActivity activity = open(3, "Movie Max");
        RecyclerView list = waitForList(activity);

        assertEquals("Packages for Movie Max", ((TextView) activity.findViewById(R.id.breadcrumbs_more)).getText().toString());
        // Only two packages contain channel 3.
        assertEquals(2, list.getAdapter().getItemCount());
        View premium = list.getChildAt(0);
        View movies = list.getChildAt(1);
        assertEquals("Premium", text(premium, R.id.package_name));
        assertEquals("Price: 19.99", text(premium, R.id.package_price));
        assertEquals("Movies Only", text(movies, R.id.package_name));
        // The limit is read from resources, so the test follows whatever value the app uses.
        int limit = app.getResources().getInteger(R.integer.package_channels_thumbs_limit);
        // Premium shows exactly limit thumbnails, not all its channels.
        assertEquals(limit, ((ViewGroup) premium.findViewById(R.id.package_channels)).getChildCount());
        // Live first (Movie Max, Old Times), then catch-up (Movie Max again).
        ViewGroup thumbs = movies.findViewById(R.id.package_channels);
        assertEquals(3, thumbs.getChildCount());
        // Each thumbnail carries its channel's name as content description.
        assertEquals("Old Times", thumbs.getChildAt(1).getContentDescription());
        assertEquals("Movie Max", thumbs.getChildAt(2).getContentDescription());
        // With nobody logged in there is no subscribed mark. The first row holds focus, so key
        // presses start from it.
        assertFalse(premium.findViewById(R.id.package_subscribed).isShown());
        assertTrue(premium.hasFocus());
    }

    @Test
    public void okOnAPackageOpensItsDetails() {
        ChoosePackageActivity activity = open(3, "Movie Max");
        waitForList(activity);

        // Down moves focus from Premium to Movies Only, and center opens it.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Movies Only has package id 3, and the selected channel id is passed on to the details
        // screen.
        assertEquals(3, next.getIntExtra("package_id", 0));
        assertEquals(3, next.getIntExtra("selected_channel_id", 0));

        PackageDetailsActivity details = Robolectric.buildActivity(PackageDetailsActivity.class, next).setup().get();
        waitFor("the details", () -> details.findViewById(R.id.package_details).isShown());
        pump(100);
        assertEquals("Movies Only", ((TextView) details.findViewById(R.id.package_name)).getText().toString());
        assertEquals("This package includes Movie Max.", ((TextView) details.findViewById(R.id.package_selected_channel)).getText().toString());
        // A user without the package gets subscription text that points to the offers page.
        assertTrue(((TextView) details.findViewById(R.id.package_subscribe)).getText().toString().contains("https://www.streaming-portal.example/offers"));
        // Headers and channels: live (2), catch-up (1), no radio.
        assertEquals(5, ((RecyclerView) details.findViewById(R.id.package_channels)).getAdapter().getItemCount());
    }

    @Test
    public void packagesCancelledByLeavingAreAskedForAgainOnReturn() {
        holdRequests();
        ActivityController<ChoosePackageActivity> controller = Robolectric.buildActivity(ChoosePackageActivity.class,
                new Intent(app, ChoosePackageActivity.class).putExtra("selected_channel_id", 3).putExtra("selected_channel_name", "Movie Max")).setup();
        // Leaving while the request is held cancels it. After returning, the list still loads with
        // both packages.
        leaveWhileHeldAndComeBack(controller);
        assertEquals(2, waitForList(controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void noPackageOrAServerErrorShowsTheErrorScreenThatGoesHome() {
        // Channel 6 is in no package, which gives the not-for-purchase screen. Channel 99 is
        // unknown to the server, which gives 404.
        ChoosePackageActivity activity = open(6, "Fight Night");
        waitFor("the error", () -> activity.findViewById(R.id.error_message) != null);
        assertEquals("Content not available for purchase", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        ChoosePackageActivity unknown = open(99, "Gone");
        waitFor("the error", () -> unknown.findViewById(R.id.error_message) != null);
        assertEquals("404. Not Found", ((TextView) unknown.findViewById(R.id.title)).getText().toString());
        // Clears earlier starts, so the next read sees only the error button's intent.
        shadowOf(app).clearNextStartedActivities();
        unknown.findViewById(R.id.button).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriptionsFollowTheLoggedInUser() {
        logIn("bob");
        // Opened without channel extras, the screen lists all three packages under the Available
        // packages breadcrumb.
        ChoosePackageActivity activity = Robolectric.buildActivity(ChoosePackageActivity.class, new Intent(app, ChoosePackageActivity.class)).setup().get();
        RecyclerView list = waitForList(activity);

        assertEquals("Available packages", ((TextView) activity.findViewById(R.id.breadcrumbs_start)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        // The logged-in user holds the first package but not the second.
        assertTrue(list.getChildAt(0).findViewById(R.id.package_subscribed).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.package_subscribed).isShown());

        // Center on the focused first row opens details that say the package is already held.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent next = shadowOf(app).getNextStartedActivity();
        PackageDetailsActivity details = Robolectric.buildActivity(PackageDetailsActivity.class, next).setup().get();
        waitFor("the details", () -> details.findViewById(R.id.package_details).isShown());
        assertEquals("You already have this package.", ((TextView) details.findViewById(R.id.package_subscribe)).getText().toString());
    }
}

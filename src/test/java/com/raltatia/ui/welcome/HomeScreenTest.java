/*
 * Robolectric tests of WelcomeActivity, the home screen, run against the test backend's data,
 * which tests edit before starting it. startHome() builds each screen and records its controller,
 * and closeHomes() destroys those still alive after each test and restores the JVM-wide default
 * time zone. Views are read through menu() and text(), which give an empty list or "" for absent
 * or hidden views, so waitFor conditions can poll before the layout exists. Network state is set
 * through ShadowConnectivityManager plus the connectivity broadcast, and elapsed time through
 * pump() and ShadowSystemClock.
 */
package com.raltatia.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.video.CategoryListingActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs: start, main menu, recommendations, location, offline, heartbeat. */
public class HomeScreenTest extends AppTestCase {

    /**
     * Read when the class loads, before any test changes it. The default zone is shared by the
     * whole JVM, so it must be restored after tests that set Europe/Berlin or accept the
     * America/Chicago change.
     */
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();

    /** A TV has no touch screen. */
    @Before
    public void leaveTouchMode() {
        // Out of touch mode, focusable views take focus as they would with a D-pad; the focus wait
        // in the menu test depends on this.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /**
     * Holds every controller that startHome() creates, including ones a test destroys itself,
     * which is why closeHomes() checks isDestroyed() first.
     */
    private final List<ActivityController<WelcomeActivity>> mHomes = new ArrayList<>();

    /** Stops the rotation and network timers, whose threads would reach into the next test. */
    @After
    public void closeHomes() {
        for (ActivityController<WelcomeActivity> home : mHomes) {
            if (!home.get().isDestroyed()) {
                home.pause().stop().destroy();
            }
        }
        TimeZone.setDefault(DEVICE_ZONE);
    }

    private ActivityController<WelcomeActivity> startHome() {
        // setup() runs create through resume and visible, so the returned screen is already in the
        // foreground.
        ActivityController<WelcomeActivity> home = Robolectric.buildActivity(WelcomeActivity.class).setup();
        mHomes.add(home);
        return home;
    }

    private static List<String> menu(WelcomeActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        // A missing menu gives an empty list. Only laid-out children are counted, so a menu longer
        // than the screen would report fewer titles.
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(WelcomeActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Absent or hidden views read as "", so a card without small text can be checked by
        // comparing with "".
        return view == null || !view.isShown() ? "" : view.getText().toString();
    }

    @Test
    public void startShowsCoverCardDefaultMenuAndLocation() {
        WelcomeActivity activity = startHome().get();
        // These parts fill in separately, so the wait requires all four at once before the exact
        // checks below.
        waitFor("the home screen", () -> menu(activity).size() == 5 && text(activity, R.id.location).equals("Springfield,US")
                && ((ImageView) activity.findViewById(R.id.cover_image)).getDrawable() != null
                && text(activity, R.id.recommendation_text_large).equals("Live now: the evening news"));

        assertEquals(Arrays.asList("Login", "Channel guide", "Video library", "Live channels", "Speed test"), menu(activity));
        assertEquals("Catch the headlines on channel 1", text(activity, R.id.recommendation_text_small));
    }

    @Test
    public void aDictionaryWithoutPlayerTimeoutTextsIsStillStored() throws Exception {
        // The key is removed from the served dictionary before the screen asks for it; the entry
        // checked afterwards must still have been stored in the dictionary preferences.
        backend.data().getJSONObject("settings").getJSONObject("dictionary").remove("playerTimeout");
        WelcomeActivity activity = startHome().get();
        waitFor("the menu", () -> menu(activity).size() == 5);
        assertEquals("This video cannot be played right now.", app.getSharedPreferences(MyApplication.DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString("video_playback_error", null));
    }

    @Test
    public void menuComesFromTheSettingsAndOkStartsTheFocusedItem() throws Exception {
        // Of these five items the account and apps entries must not show. The remaining order, Log
        // in here, Documentaries, Sports, is what the key presses below walk through.
        JSONArray items = new JSONArray()
                .put(item("Log in here", "login", 0))
                .put(item("My account", "account", 0))
                .put(item("Apps", "apps", 0))
                .put(item("Documentaries", "video_library_category", 7))
                .put(item("Sports", "channel", 2));
        // Replaces the items under settings.main_menu before the screen loads its settings.
        backend.data().getJSONObject("settings").getJSONObject("main_menu").put("items", items);

        WelcomeActivity activity = startHome().get();
        // A guest gets the login item only; an unknown target is dropped.
        waitFor("the settings' menu", () -> menu(activity).equals(Arrays.asList("Log in here", "Documentaries", "Sports")));
        // Focus arrives only after the list is laid out, so it is awaited rather than asserted.
        waitFor("the first item's focus", () -> ((RecyclerView) activity.findViewById(R.id.main_menu)).getChildAt(0).hasFocus());

        // From the first item, RIGHT twice reaches Sports, and ENTER opens ChannelActivity on the
        // player fragment with channel_id 2. The later LEFT steps back to Documentaries, whose
        // ENTER opens category 7.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        // getNextStartedActivity consumes the intent, so the read after the second ENTER sees only
        // that later start.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER, started.getIntExtra("INITIAL_FRAGMENT", 0));
        assertEquals(2, started.getIntExtra("channel_id", 0));

        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(CategoryListingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("category_id", 0));
    }

    private static JSONObject item(String name, String target, int id) throws Exception {
        // The icon path is built from the target, so "channel" gives "/media/img/channel.png".
        return new JSONObject().put("name", name).put("icon", "/media/img/" + target + ".png").put("action_target", target).put("action_id", id);
    }

    @Test
    public void recommendationsRotateSwipeAndOpenTheirTarget() throws Exception {
        // The interval has to be changed in the backend before startHome(), while the
        // recommendations have not yet been served.
        backend.data().getJSONObject("recommendations").put("rotation_interval", 2);
        WelcomeActivity activity = startHome().get();
        waitFor("the first card", () -> text(activity, R.id.recommendation_text_large).equals("Live now: the evening news"));
        waitFor("the rotation", () -> text(activity, R.id.recommendation_text_large).equals("New in the video library"));
        // The second card has no small text.
        assertEquals("", text(activity, R.id.recommendation_text_small));

        // swipe(300, 1200) moves rightward and must step back to the previous card; swipe(1200,
        // 300) at the end moves leftward to the next one.
        swipe(activity, 300, 1200);
        waitFor("the previous card", () -> text(activity, R.id.recommendation_text_large).equals("Live now: the evening news"));
        activity.findViewById(R.id.recommendation_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER, started.getIntExtra("INITIAL_FRAGMENT", 0));
        assertEquals(1, started.getIntExtra("channel_id", 0));

        swipe(activity, 1200, 300);
        waitFor("the next card", () -> text(activity, R.id.recommendation_text_large).equals("New in the video library"));
    }

    @Test
    public void theRotationWaitsWhilePausedAndGoesOnAfterResume() throws Exception {
        backend.data().getJSONObject("recommendations").put("rotation_interval", 1);
        // With the settings known, the home screen shows at once and asks for recommendations.
        loadSettings();
        holdRequests();
        ActivityController<WelcomeActivity> home = startHome();
        WelcomeActivity activity = home.get();
        // The recommendations come back only once the screen has paused.
        home.pause();
        answerRequests();
        waitFor("the first card", () -> text(activity, R.id.recommendation_text_large).equals("Live now: the evening news"));
        // While paused, the first card must survive pump(2500) unchanged although the interval is
        // 1; after resume() the rotation must move on.
        pump(2500);
        assertEquals("Live now: the evening news", text(activity, R.id.recommendation_text_large));

        home.resume();
        waitFor("the rotation", () -> text(activity, R.id.recommendation_text_large).equals("What's on tonight"));
    }

    /** A quick horizontal fling across the home screen, from x1 to x2. */
    private static void swipe(WelcomeActivity activity, float x1, float x2) {
        // The events go to the root view of the fragment in R.id.container, so that fragment's
        // gesture handling must catch them.
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        long start = SystemClock.uptimeMillis();
        // Five events 20 ms apart, all at y 500: DOWN at x1, three MOVEs, then UP at x2. For
        // swipe(300, 1200) the x values are 300, 525, 750, 975 and 1200, so the gesture covers 900
        // px in 80 ms.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 20, action, x1 + (x2 - x1) * i / 4, 500, 0);
            root.dispatchTouchEvent(event);
            // Each event goes back to MotionEvent's pool after dispatch, so none may be kept.
            event.recycle();
        }
    }

    @Test
    public void locationIsCachedAndADifferentTimeZoneIsOfferedTheFix() throws Exception {
        // A zone other than the America/Chicago one that the positive button sets, so the screen
        // must offer the dialog.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        ActivityController<WelcomeActivity> controller = startHome();
        waitFor("the time-zone dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's handlers run so that the zone change and the toast are in place.
        pump(50);
        assertEquals("America/Chicago", TimeZone.getDefault().getID());
        // The toast must carry the new zone's display name in the incorrect_timezone_success text.
        assertEquals(app.getString(R.string.incorrect_timezone_success, TimeZone.getTimeZone("America/Chicago").getDisplayName()), ShadowToast.getTextOfLatestToast());
        assertEquals("Springfield,US", text(controller.get(), R.id.location));
        // The first screen is destroyed here so the second start gets a fresh activity;
        // closeHomes() later skips it.
        controller.pause().stop().destroy();

        // The next start shows the cached place, without asking the server, and asks nothing.
        backend.data().getJSONArray("locations").getJSONObject(0).put("city", "Shelbyville");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The latest dialog is remembered; if the same one is still latest at the end, no new
        // dialog was shown even though the zone is Berlin again.
        Dialog previous = ShadowDialog.getLatestDialog();
        WelcomeActivity activity = startHome().get();
        waitFor("the menu", () -> menu(activity).size() == 5);
        // pump(300) gives any dialog or fresh location time to appear before the two checks.
        pump(300);
        assertEquals("Springfield,US", text(activity, R.id.location));
        assertEquals(previous, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineShowsConnectingThenNoNetworkAndHomeComesBack() {
        WelcomeActivity activity = startHome().get();
        waitFor("the menu", () -> menu(activity).size() == 5);

        setNetwork(false);
        // The connecting screen replaces the home screen at once and must stay through
        // pump(29000); only after that may the no-network screen follow.
        assertTrue(shown(activity) instanceof ConnectingFragment);
        pump(29000);
        assertTrue(shown(activity) instanceof ConnectingFragment);
        waitFor("the no-network screen", () -> shown(activity) instanceof NoNetworkFragment);

        setNetwork(true);
        // On reconnect the home fragment is shown at once, and the menu is built again.
        assertTrue(shown(activity) instanceof WelcomeFragment);
        waitFor("the menu again", () -> menu(activity).size() == 5);
    }

    private static Fragment shown(WelcomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Disconnected means there is no active network at all; the broadcast's
        // EXTRA_NO_CONNECTIVITY says the same, and pump(50) lets the receivers run.
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        pump(50);
    }

    @Test
    public void everyResumeReportsTheDeviceAndItsPlaybackSeconds() throws Exception {
        // The timer is the app's shared instance, and its notifier gives the device id under which
        // the backend records playback seconds.
        PlaybackTimer timer = PlaybackTimer.getInstance(app);
        String deviceId = timer.getDeviceNotifier().getDeviceId();
        // 90 s are played before the first start, so the first heartbeat must record 90; after 30
        // s more, the value after resume must reach 120, which is 90 plus 30.
        play(timer, 90);
        ActivityController<WelcomeActivity> controller = startHome();
        waitFor("the first heartbeat", () -> played(deviceId) == 90);

        play(timer, 30);
        controller.pause().stop().restart().start().resume();
        waitFor("the second heartbeat", () -> played(deviceId) == 120);
        // The heartbeat on resume must not start any other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void play(PlaybackTimer timer, int seconds) {
        timer.start();
        // Robolectric's system clock moves by the given seconds between start() and stop(), with
        // no real wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        timer.stop();
    }

    private long played(String deviceId) {
        JSONObject playback = backend.data().optJSONObject("device_playback");
        // -1 means no report yet, whether the device_playback object or the device's entry is
        // missing, so it can never match the awaited 90 or 120.
        return playback == null ? -1 : playback.optLong(deviceId, -1);
    }
}

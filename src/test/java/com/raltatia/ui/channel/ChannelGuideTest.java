/*
 * Tests the programme guide that ChannelActivity shows when opened with the INITIAL_FRAGMENT
 * extra, backed by the events content provider that ChannelGuideUpdaterService fills. The helpers
 * keep at most one activity alive, destroying the older one as the system would. They only record
 * the updater start the guide asks for and run that service by hand, so each test decides when
 * data arrives. Row and cell helpers reach into the guide RecyclerView and each row's events
 * LinearLayout, whose child weights the tests compare to programme lengths in seconds. Tear-down
 * restores the default time zone, which one test replaces, and destroys any activity still open.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.fcm.RadioSongUpdaterService;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdaterService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The programme guide, opened as the home menu opens it, filled by its updater. */
public class ChannelGuideTest extends AppTestCase {

    /**
     * Captured when the test instance is built, before any test changes the default zone, so
     * close() can put it back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    /**
     * Holds at most one controller, because open() destroys the previous one before adding;
     * close() destroys whatever is left.
     */
    private final List<ActivityController<ChannelActivity>> mOpened = new ArrayList<>();

    /** A TV starts out of touch mode, so focus goes where the guide puts it. */
    @Before
    public void leaveTouchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Closes the screens, so that no player or request of this test outlives it. */
    @After
    public void close() {
        // Restored first, so the next test starts in the real zone even if a destroy below throws.
        TimeZone.setDefault(mTimeZone);
        for (ActivityController<ChannelActivity> controller : mOpened) {
            // Same order the system uses when a screen goes away: pause, stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    private Intent guideIntent() {
        // The tabs test expects this same extra value to reappear in the intent a tab starts.
        return new Intent(app, ChannelActivity.class).putExtra("INITIAL_FRAGMENT", 258);
    }

    /** Opens the guide and waits for its grid; the updater it starts is only recorded. */
    private ChannelActivity open(Intent intent) {
        if (!mOpened.isEmpty()) {
            // The system stops the screen that another one covers.
            mOpened.remove(0).pause().stop().destroy();
        }
        // setup() runs create, start, resume and makes the window visible, which the grid needs
        // before it can be shown and focused.
        mOpened.add(Robolectric.buildActivity(ChannelActivity.class, intent).setup());
        // Index 0 is the only entry, since the list was emptied or was empty above.
        ChannelActivity activity = mOpened.get(0).get();
        // Requires at least one bound row but not loaded programmes; cells may still show the
        // no-information text.
        waitFor("the grid", () -> activity.findViewById(R.id.grid) != null && activity.findViewById(R.id.grid).isShown()
                && ((RecyclerView) activity.findViewById(R.id.guide_container)).getChildCount() > 0);
        return activity;
    }

    /** Runs the updater service that the guide asked the system to start. */
    private void runUpdater() {
        Intent sync = startedUpdater();
        assertNotNull(sync);
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1 on the test thread,
        // so the updater's work begins here instead of in a real service.
        Robolectric.buildService(ChannelGuideUpdaterService.class, sync).create().startCommand(0, 1);
    }

    /** The next start of the updater service the app asked for, or null; other starts are skipped. */
    private Intent startedUpdater() {
        // getNextStartedService consumes each start, so a found updater start is not returned
        // twice, and starts of other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Implicit intents have no component, so that is checked before reading the class
            // name.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ChannelGuideUpdaterService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens the guide and waits until the updater has filled it. */
    private ChannelActivity openFilled() {
        ChannelActivity activity = open(guideIntent());
        runUpdater();
        // The first cell of the first row leaves the placeholder once the updated events have been
        // reloaded.
        waitFor("the programmes", () -> !cell(activity, 0, 0).getText().toString().equals(noInformation()));
        // The guide is expected to focus the on-air cell, shown by the focused text matching the
        // selected-programme panel.
        waitFor("the programme on air selected", () -> focus(activity) instanceof TextView
                && ((TextView) focus(activity)).getText().toString().equals(text(activity, R.id.selected_event_title)));
        return activity;
    }

    private int count(String selection) {
        // The selection is passed as given with no arguments; "1 = 1" counts every stored event.
        // The cursor is closed by try-with-resources.
        try (Cursor c = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new String[]{"id"}, selection, null, null)) {
            return c.getCount();
        }
    }

    private String noInformation() {
        return app.getString(R.string.no_information_available);
    }

    private static View row(ChannelActivity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.guide_container);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // this helper passes that null on.
        RecyclerView.ViewHolder holder = rows == null ? null : rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static LinearLayout cells(ChannelActivity activity, int position) {
        return row(activity, position).findViewById(R.id.events);
    }

    private static TextView cell(ChannelActivity activity, int position, int index) {
        // Each child of the events layout is a container whose first child is the TextView holding
        // the programme name.
        return (TextView) ((ViewGroup) cells(activity, position).getChildAt(index)).getChildAt(0);
    }

    private static View focus(ChannelActivity activity) {
        // findFocus on the decor view gives the focused view anywhere in the window, or null.
        return activity.getWindow().getDecorView().findFocus();
    }

    private static String text(ChannelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String time(ChannelActivity activity, long seconds) {
        // Seconds become milliseconds, and the result uses the activity's time format, so expected
        // strings match the guide's labels whatever the 12 or 24 hour setting.
        return android.text.format.DateFormat.getTimeFormat(activity).format(new Date(seconds * 1000));
    }

    /** The start of the half hour that holds now, in Unix seconds. */
    private static int halfHour() {
        Calendar calendar = Calendar.getInstance();
        // Rounds the minute down to a multiple of 30 in the default zone. For 14:47:23, 47 / 30 *
        // 30 = 30, and zeroing seconds gives 14:30:00; the leftover milliseconds fall away in the
        // division by 1000.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 30 * 30);
        calendar.set(Calendar.SECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    private static void awaitFocus(ChannelActivity activity, String programme) {
        // Waits for both the panel title and the focused cell, since either can change before the
        // other after a key press.
        waitFor(programme + " selected", () -> text(activity, R.id.selected_event_title).equals(programme)
                && focus(activity) instanceof TextView && ((TextView) focus(activity)).getText().toString().equals(programme));
    }

    @Test
    public void gridShowsEachChannelsProgrammesOfTheNextTwoHoursWithGapsAndTheTimeMarker() {
        // Runs the updater directly, before any guide opens, so the store is full when the guide
        // loads it the first time.
        Robolectric.buildService(ChannelGuideUpdaterService.class, new Intent(app, ChannelGuideUpdaterService.class)).create().startCommand(0, 1);
        waitFor("the stored guide", () -> count("1 = 1") > 0);
        int from = halfHour();
        // The window is two hours, 7200 seconds, from the start of the current half hour.
        int to = from + 7200;
        int now = (int) (System.currentTimeMillis() / 1000);
        // Channel 1's programme on air is gone from the store, which leaves a gap.
        assertEquals(1, app.getContentResolver().delete(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                "channel_id = ? AND start <= ? AND end > ?", new String[]{"1", String.valueOf(now), String.valueOf(now)}));

        ChannelActivity activity = open(guideIntent());

        // The header date uses the day name, the month number and the day of the month, of the
        // window start.
        assertEquals(new SimpleDateFormat("EEE L/d").format(new Date(from * 1000L)), text(activity, R.id.guide_header_date));
        assertEquals(time(activity, from), text(activity, R.id.guide_header_time1));
        // The fourth header label is expected 5400 seconds, 90 minutes, after the first.
        assertEquals(time(activity, from + 5400), text(activity, R.id.guide_header_time4));
        RecyclerView rows = activity.findViewById(R.id.guide_container);
        // The default list is expected to hold eight channel rows.
        assertEquals(8, rows.getAdapter().getItemCount());
        assertEquals("1", ((TextView) row(activity, 0).findViewById(R.id.channel_number)).getText().toString());
        assertEquals("News One", ((TextView) row(activity, 0).findViewById(R.id.channel_name)).getText().toString());

        // Channel 1's stored programmes in the window, clipped to it, with the gaps between them.
        List<String> expected = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        // next tracks the end of the span covered so far, and starts at the window start.
        int next = from;
        try (Cursor c = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new String[]{"name", "start", "end"},
                "channel_id = 1 AND end > ? AND start < ?", new String[]{String.valueOf(from), String.valueOf(to)}, "start ASC")) {
            while (c.moveToNext()) {
                // Programmes that began before the window are clipped to its start. With the
                // window at 14:30 and a programme from 14:40 to 15:10, the 600 second gap becomes
                // a placeholder cell of weight 600, followed by the programme with weight 1800.
                int start = Math.max(from, c.getInt(1));
                // Gaps of 60 seconds or less get no placeholder cell.
                if (start - next > 60) {
                    expected.add(noInformation());
                    weights.add(start - next);
                }
                expected.add(c.getString(0));
                // The end is clipped to the window as well, so a programme running past it is
                // weighted only up to the window end.
                weights.add(Math.min(to, c.getInt(2)) - start);
                next = Math.min(to, c.getInt(2));
            }
        }
        // Whatever is left after the last programme up to the window end becomes a trailing
        // placeholder.
        if (to - next > 60) {
            expected.add(noInformation());
            weights.add(to - next);
        }
        // Guards that the deletion above really produced a gap, so the gap handling is exercised.
        assertTrue(expected.contains(noInformation()));
        LinearLayout cells = cells(activity, 0);
        assertEquals(expected.size(), cells.getChildCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), cell(activity, 0, i).getText().toString());
            // Weights must match exactly (delta 0), since they are whole seconds.
            assertEquals(weights.get(i).floatValue(), ((LinearLayout.LayoutParams) cells.getChildAt(i).getLayoutParams()).weight, 0);
        }
        // Channel 2 airs back to back over the whole window.
        float total = 0;
        // Channel 2's cell weights must add up to the whole 7200 seconds with no placeholder among
        // them.
        for (int i = 0; i < cells(activity, 1).getChildCount(); i++) {
            total += ((LinearLayout.LayoutParams) cells(activity, 1).getChildAt(i).getLayoutParams()).weight;
            assertNotEquals(noInformation(), cell(activity, 1, i).getText().toString());
        }
        assertEquals(7200, total, 0);

        View marker = activity.findViewById(R.id.current_time_marker);
        LinearLayout grid = activity.findViewById(R.id.grid);
        // The first child of the grid's first child is taken as the channel column, whose width
        // the time area starts after.
        int header = ((ViewGroup) grid.getChildAt(0)).getChildAt(0).getWidth();
        assertTrue(marker.isShown());
        // The marker sits past the channel column by the share of the window already elapsed. For
        // a grid 1000 wide, a column of 200 and now 2700 seconds into the window: 200 + 800 × 2700
        // / 7200 = 500, within 3 pixels.
        assertEquals(header + (grid.getWidth() - header) * (now - from) / 7200f, marker.getTranslationX(), 3);
    }

    @Test
    public void aSongChangeBeforeTheFirstLoadLeavesTheGuideToLoad() {
        // Built but not set up, so the callback can be registered before the guide fragment
        // exists.
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, guideIntent());
        mOpened.add(controller);
        ChannelActivity activity = controller.get();
        // The song-change broadcast is delivered synchronously the moment the guide fragment
        // resumes, before its first load can finish. false limits the callback to this manager's
        // own fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                if (fragment instanceof ChannelGuideFragment) {
                    LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED).putExtra("channel_id", 1));
                }
            }
        }, false);
        controller.setup();
        // Passing needs only the grid to be shown after the early broadcast; unlike open(), no
        // rows are required.
        waitFor("the grid", () -> activity.findViewById(R.id.grid) != null && activity.findViewById(R.id.grid).isShown());
    }

    @Test
    public void focusOnACellFillsTheSelectedProgrammePanel() {
        ChannelActivity activity = openFilled();
        TextView onAir = (TextView) focus(activity);
        ProgressBar progress = activity.findViewById(R.id.selected_event_progress);
        assertEquals(onAir.getText().toString(), text(activity, R.id.selected_event_title));
        assertEquals("1 News One", text(activity, R.id.selected_event_channel_title));
        // The progress bar is shown for the on-air programme and must be hidden for the later one
        // below.
        assertTrue(progress.isShown());

        String next = cell(activity, 0, 1).getText().toString();
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        awaitFocus(activity, next);
        // Looks up the first stored channel 1 event with that name starting after now, to check
        // the panel's start time, end time and description.
        try (Cursor c = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new String[]{"start", "end", "description"},
                "channel_id = 1 AND name = ? AND start > ?", new String[]{next, String.valueOf(System.currentTimeMillis() / 1000)}, "start ASC")) {
            assertTrue(c.moveToFirst());
            assertEquals(time(activity, c.getInt(0)), text(activity, R.id.selected_event_timeline_start));
            assertEquals(time(activity, c.getInt(1)), text(activity, R.id.selected_event_timeline_end));
            assertEquals(c.getString(2), text(activity, R.id.selected_event_description));
        }
        assertFalse(progress.isShown());
    }

    @Test
    public void pagingMovesTheWindowByTwoHoursAndTheFocusByRows() {
        ChannelActivity activity = openFilled();
        int from = halfHour();
        LinearLayout cells = cells(activity, 0);
        // One press per remaining cell reaches the last cell of the window; the extra press after
        // the loop goes past its end.
        for (int i = 1; i < cells.getChildCount(); i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor("the next two hours", () -> text(activity, R.id.guide_header_time1).equals(time(activity, from + 7200)));

        // LEFT on the first cell of the later window goes back two hours.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor("the previous two hours", () -> text(activity, R.id.guide_header_time1).equals(time(activity, from)));
        // Not before now: left on the first cell leaves the window where it is.
        for (int i = 1; i < cells(activity, 0).getChildCount(); i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // The pump gives any window change time to happen; the header must still start at the
        // current half hour.
        pump(100);
        assertEquals(time(activity, from), text(activity, R.id.guide_header_time1));

        press(activity, KeyEvent.KEYCODE_PAGE_DOWN);
        // Page down is expected to land on the row of channel number 15, and page up to return to
        // channel 1.
        waitFor("five rows down", () -> text(activity, R.id.selected_event_channel_title).equals("15 Fight Night"));
        press(activity, KeyEvent.KEYCODE_PAGE_UP);
        waitFor("five rows up", () -> text(activity, R.id.selected_event_channel_title).equals("1 News One"));
        // Entering the digits 0, 0, 2, 0 moves the focus to the row of channel number 20.
        press(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0);
        waitFor("channel 20's row", () -> text(activity, R.id.selected_event_channel_title).equals("20 Weather Now"));
    }

    @Test
    public void okOnALaterProgrammeOpensThePopupAndOkOnAirOrLaunchPlaysTheChannel() {
        ChannelActivity activity = openFilled();
        View popup = activity.findViewById(R.id.popup_event_container);
        // Down selects row 1's on-air programme; right then selects that channel's next, later
        // programme.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        awaitFocus(activity, cell(activity, 1, 0).getText().toString());
        String later = cell(activity, 1, 1).getText().toString();
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        awaitFocus(activity, later);

        // ENTER on a later programme opens the popup with the close button focused instead of
        // playing.
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(popup.isShown());
        assertEquals(R.id.popup_event_close_button, focus(activity).getId());
        assertEquals(later, text(activity, R.id.popup_event_title));
        // BACK closes the popup and the focus must return to the same cell.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(popup.isShown());
        assertEquals(later, ((TextView) focus(activity)).getText().toString());

        // ENTER reopens the popup and DPAD_LEFT moves from the close button to the launch button.
        press(activity, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.id.popup_event_launch_button, focus(activity).getId());
        press(activity, KeyEvent.KEYCODE_ENTER);
        // Launching swaps the container's fragment for the full-screen player on Sports Arena.
        waitFor("the player", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChannelFullscreenFragment);
        waitFor("Sports Arena", () -> text(activity, R.id.channel_name).equals("Sports Arena"));

        // In a new guide, OK on the programme on air plays at once.
        ChannelActivity again = open(guideIntent());
        waitFor("the selected programme", () -> again.findViewById(R.id.selected_event_container).isShown());
        assertEquals("2 Sports Arena", text(again, R.id.selected_event_channel_title));
        press(again, KeyEvent.KEYCODE_ENTER);
        waitFor("the player", () -> again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChannelFullscreenFragment);
    }

    @Test
    public void previewPlaysTheCurrentChannelOrShowsItsSubscriptionBoxWithTheFreePreviewOrItsError() {
        ChannelActivity activity = open(guideIntent());
        SimpleExoPlayer player = activity.getSimpleExoPlayer();
        // Polls the player's current item until its URI carries channel 1's live path.
        waitFor("channel 1 in the preview", () -> player.getCurrentMediaItem() != null
                && player.getCurrentMediaItem().playbackProperties.uri.toString().contains("/media/live/1/"));
        assertEquals("News One", text(activity, R.id.preview_player_channel_title));
        assertFalse(activity.findViewById(R.id.subscription_required).isShown());

        // A guest on a premium channel: the box, and the channel's free preview stream.
        ChannelActivity premium = open(guideIntent().putExtra("channel_id", 3));
        waitFor("the subscription box", () -> premium.findViewById(R.id.subscription_required).isShown());
        assertEquals("Movie Max is part of the Premium package.", text(premium, R.id.subscription_required_title));
        SimpleExoPlayer preview = premium.getSimpleExoPlayer();
        waitFor("the free preview", () -> preview.getCurrentMediaItem() != null
                && preview.getCurrentMediaItem().playbackProperties.uri.toString().contains("/media/live/3/"));

        // An offline channel: its error in place of the preview.
        ChannelActivity offline = open(guideIntent().putExtra("channel_id", 7));
        waitFor("the error", () -> offline.findViewById(R.id.playback_error).isShown());
        // The error text must equal the app's offline string resource.
        assertEquals(app.getString(R.string.playback_channel_offline), text(offline, R.id.playback_error));
    }

    @Test
    public void tabsReopenTheGuideForTheOtherList() {
        ChannelActivity activity = open(guideIntent());
        // The first tab is expected to be selected in a guide opened without a channel type.
        assertTrue(activity.findViewById(R.id.tab_ott_channels).isSelected());
        activity.findViewById(R.id.tab_social_broadcasts).performClick();
        // Clicking the other tab starts a new guide intent instead of switching in place, and both
        // extras must carry the value checked below.
        Intent social = shadowOf(app).getNextStartedActivity();
        assertEquals(258, social.getIntExtra("INITIAL_FRAGMENT", 0));
        assertEquals(258, social.getIntExtra("channel_type", 0));

        // Opening the social guide destroys the first one, as a covering screen would.
        ChannelActivity socialGuide = open(social);
        assertTrue(socialGuide.findViewById(R.id.tab_social_broadcasts).isSelected());
        assertEquals(3, ((RecyclerView) socialGuide.findViewById(R.id.guide_container)).getAdapter().getItemCount());
        assertEquals("Town Hall Live", ((TextView) row(socialGuide, 0).findViewById(R.id.channel_name)).getText().toString());
        socialGuide.findViewById(R.id.tab_ott_channels).performClick();
        // The other tab asks for channel type 257.
        assertEquals(257, shadowOf(app).getNextStartedActivity().getIntExtra("channel_type", 0));
    }

    @Test
    public void updaterRunsAtMostHourlyTheGridReloadsWhenItEndsAndTheTickShiftsTheWindow() {
        ChannelActivity activity = open(guideIntent());
        // Before the updater has run, the first cell shows the placeholder; the grid reloads once
        // the service ends.
        assertEquals(noInformation(), cell(activity, 0, 0).getText().toString());
        runUpdater();
        waitFor("the reload", () -> !cell(activity, 0, 0).getText().toString().equals(noInformation()));

        // The clock turns to a new half hour (a time zone a little past the next one, but not as
        // far as now is past this one): the next tick starts the window there.
        shadowOf(Looper.getMainLooper()).idle();
        long nowMs = System.currentTimeMillis();
        int offset = mTimeZone.getOffset(nowMs);
        long local = nowMs + offset;
        // boundary is the next half-hour boundary in local wall-clock milliseconds.
        long boundary = (local / 1800000 + 1) * 1800000;
        // The new offset moves local time to boundary plus k seconds, where k is half the seconds
        // already elapsed in this half hour, capped at 60. At 14:10:00 local, 600 seconds have
        // passed, so k = 60 and the new local time is 14:31:00. At 14:00:40, k = 20, giving
        // 14:30:20.
        int shifted = (int) (offset + boundary + Math.min(60, local % 1800000 / 2000) * 1000 - local / 1000 * 1000);
        TimeZone.setDefault(new SimpleTimeZone(shifted, "Test"));
        String first = text(activity, R.id.guide_header_time1);
        // Fifteen seconds of looper time is expected to include the guide's next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Made after the zone change, so it formats in the new zone. boundary - shifted is the
        // instant that reads as the new half hour there.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(activity);
        waitFor("the shifted window", () -> text(activity, R.id.guide_header_time1).equals(format.format(new Date(boundary - shifted))));
        assertNotEquals(first, text(activity, R.id.guide_header_time1));

        // Within the hour a new guide does not sync again; after it, it does.
        open(guideIntent());
        assertNull(startedUpdater());
        // Sixty-one minutes of looper time puts the last sync more than an hour back, and the next
        // open must request the updater again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        open(guideIntent());
        assertNotNull(startedUpdater());
    }
}

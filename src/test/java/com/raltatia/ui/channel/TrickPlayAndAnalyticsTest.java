/*
 * Tests the live-DVR trick play of ChannelActivity's full-screen player and its analytics overlay.
 * Each test opens the player through play, which keeps the controller so that @After can pause,
 * stop and destroy it. The tests then press keys and read the trick-play position label, the focus
 * and the player's positions. The label is parsed into seconds behind live and compared with the
 * player's duration minus its position, to check that a seek lands where the selection said.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.model.ChannelProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The full-screen player's live-DVR trick play and its playback-analytics overlay. */
public class TrickPlayAndAnalyticsTest extends AppTestCase {

    /**
     * Captures minutes and two-digit seconds, so a label of 1:05 behind live becomes 65 in
     * behind().
     */
    private static final Pattern BEHIND = Pattern.compile("(\\d+):(\\d\\d) behind live");

    /**
     * Kept so close() can tear the activity down after each test; it stays null when a test opened
     * nothing.
     */
    private ActivityController<ChannelActivity> mController;

    @Before
    public void leaveTouchMode() {
        // Leaves touch mode so that D-pad keys move focus as they do without a touchscreen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void close() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** Plays the channel full screen, as a channel target of the home screen opens it. */
    private ChannelActivity play(int channelId) {
        // Gives the extras by raw key name and sets no channel type.
        Intent intent = new Intent(app, ChannelActivity.class).putExtra("INITIAL_FRAGMENT", 259).putExtra("channel_id", channelId);
        mController = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        ChannelActivity activity = mController.get();
        // Waits for both the ready state and playWhenReady, so every test starts from running
        // playback.
        waitFor("playback", () -> activity.getSimpleExoPlayer().getPlaybackState() == Player.STATE_READY && activity.getSimpleExoPlayer().getPlayWhenReady());
        return activity;
    }

    /** Plays the channel and waits until its channel info has gone, as trick play keys need. */
    private ChannelActivity playWithoutInfo(int channelId) {
        ChannelActivity activity = play(channelId);
        waitFor("the channel info to hide", () -> !activity.findViewById(R.id.channel_info).isShown());
        return activity;
    }

    private static String text(ChannelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How far the trick-play position label says the selection is behind live, in seconds. */
    private static int behind(ChannelActivity activity) {
        Matcher m = BEHIND.matcher(text(activity, R.id.trick_play_position));
        // The label is the assert message, so a failure shows what was read instead, such as the
        // live text.
        assertTrue(text(activity, R.id.trick_play_position), m.matches());
        // For example, 2:07 gives 2 * 60 + 7 = 127 seconds.
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    private static long behindLive(SimpleExoPlayer player) {
        // Milliseconds from the current position to the end of the live window, which is 0 at the
        // live edge.
        return player.getDuration() - player.getCurrentPosition();
    }

    private static View focus(ChannelActivity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    private static void openTrickPlay(ChannelActivity activity) {
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // Trick play counts as open once focus reaches the third thumbnail controller.
        waitFor("the thumbnails", () -> focus(activity) != null && focus(activity).getId() == R.id.trick_play_controller_3);
    }

    @Test
    public void leftOrTheRewindTriggerOnALiveDvrChannelPausesAndOpensTrickPlay() {
        ChannelActivity activity = play(1);
        View trigger = activity.findViewById(R.id.trick_play_trigger_rewind);
        assertEquals(View.VISIBLE, trigger.getVisibility());
        // Clicking the on-screen rewind trigger goes straight to rewinding at x1 with focus on the
        // rewind button, unlike the left key used below.
        trigger.performClick();
        TextView speed = activity.findViewById(R.id.trick_play_speed);
        waitFor("rewinding", () -> speed.isShown() && speed.getText().toString().equals("x1"));
        assertEquals(R.id.trick_play_rewind, focus(activity).getId());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.findViewById(R.id.trick_play_container).isShown());
        // Waits again for the channel info to hide before trick play is opened by key.
        waitFor("the channel info to hide", () -> !activity.findViewById(R.id.channel_info).isShown());

        openTrickPlay(activity);
        // Opening trick play pauses the player.
        assertFalse(activity.getSimpleExoPlayer().getPlayWhenReady());
        assertTrue(activity.findViewById(R.id.trick_play_container).isShown());
        assertTrue(activity.findViewById(R.id.trick_play_progress).isShown());
        for (int id : new int[]{R.id.trick_play_frame_1, R.id.trick_play_frame_2, R.id.trick_play_frame_3}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The selection starts at live.
        assertEquals(app.getString(R.string.trick_play_live), text(activity, R.id.trick_play_position));
    }

    @Test
    public void stepsAndSpeedsMoveTheSelectionOkSeeksThereAndBackResumesWhereItWas() {
        ChannelActivity activity = playWithoutInfo(1);
        SimpleExoPlayer player = activity.getSimpleExoPlayer();
        openTrickPlay(activity);
        // From live, one thumbnail back per left, and forward per right.
        String live = app.getString(R.string.trick_play_live);
        assertEquals(live, text(activity, R.id.trick_play_position));
        // The first lefts may stay on live; at most four are allowed before the label must show a
        // time behind live.
        for (int lefts = 1; text(activity, R.id.trick_play_position).equals(live); lefts++) {
            assertTrue(lefts <= 4);
            press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        int first = behind(activity);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        int next = behind(activity);
        // One more left moves back about 10 seconds, and the upper bound allows for the live
        // window moving meanwhile; with first at 30, next must be 40, 41 or 42.
        assertTrue(next + " after " + first, next >= first + 10 && next < first + 13);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        int two = behind(activity);
        // Right moves forward about 10 seconds; with next at 40, two must be 30, 31 or 32.
        assertTrue(two + " after " + next, two >= next - 10 && two < next - 7);

        // Rewind: x1, x2, x3, then stop; while it runs the selection moves back.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.id.trick_play_rewind, focus(activity).getId());
        TextView speed = activity.findViewById(R.id.trick_play_speed);
        // Each Enter raises the rewind speed, and the label shows the current speed.
        for (String label : new String[]{"x1", "x2", "x3"}) {
            press(activity, KeyEvent.KEYCODE_ENTER);
            assertTrue(speed.isShown());
            assertEquals(label, speed.getText().toString());
        }
        // Rewinds at x3 for 300 ms before a fourth Enter stops it and hides the speed.
        pump(300);
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertFalse(speed.isShown());
        int rewound = behind(activity);
        // Rewinding must have moved the selection more than 20 seconds further back than two.
        assertTrue(rewound + " after " + two, rewound > two + 20);

        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.trick_play_play, focus(activity).getId());
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertFalse(activity.findViewById(R.id.trick_play_container).isShown());
        assertTrue(player.getPlayWhenReady());
        waitFor("playback at the selection", () -> player.getPlaybackState() == Player.STATE_READY);
        // rewound is in seconds and behindLive in milliseconds; playback must start within 8
        // seconds of the position the label showed.
        assertTrue(behindLive(player) + " ms behind", Math.abs(behindLive(player) - rewound * 1000L) < 8000);

        // Back closes without seeking: playback goes on from where it paused.
        long before = behindLive(player);
        openTrickPlay(activity);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        // Back resumes from the paused point without seeking, so the allowed drift is 5 seconds
        // plus the time elapsed since this moment.
        long paused = SystemClock.elapsedRealtime();
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.findViewById(R.id.trick_play_container).isShown());
        // Back closes only trick play, not the activity.
        assertFalse(activity.isFinishing());
        assertTrue(player.getPlayWhenReady());
        assertTrue(Math.abs(behindLive(player) - before) < 5000 + SystemClock.elapsedRealtime() - paused);
    }

    @Test
    public void aChannelWithoutLiveDvrDoesNotOpenTrickPlay() {
        // Zapped to from a live-DVR channel, whose player listener stays on the player.
        ChannelActivity activity = play(1);
        // Channel up moves to id 2, which has no live DVR.
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        waitFor("channel 2 to play", () -> ChannelProvider.getInstance().getCurrent().getId() == 2
                && activity.getSimpleExoPlayer().getPlaybackState() == Player.STATE_READY);
        waitFor("the channel info to hide", () -> !activity.findViewById(R.id.channel_info).isShown());
        // For a channel without live DVR, the rewind trigger is gone, and left, rewind and
        // fast-forward neither open trick play nor pause the player.
        assertEquals(View.GONE, activity.findViewById(R.id.trick_play_trigger_rewind).getVisibility());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertFalse(activity.findViewById(R.id.trick_play_container).isShown());
        assertTrue(activity.getSimpleExoPlayer().getPlayWhenReady());
    }

    @Test
    public void eightRightsOrALongOkShowTheAnalyticsOverlayAndBackHidesIt() {
        ChannelActivity activity = play(2);
        View overlay = activity.findViewById(R.id.analytics);
        // Seven rights change nothing visible; the eighth opens the overlay.
        for (int i = 0; i < 7; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertFalse(overlay.isShown());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(overlay.isShown());

        assertTrue(((RecyclerView) activity.findViewById(R.id.analyticsConsole)).getAdapter().getItemCount() > 0);
        RecyclerView network = activity.findViewById(R.id.analyticsNetwork);
        assertTrue(network.getAdapter().getItemCount() > 0);
        // Lets the network list lay out its rows, so getChildAt(0) returns a view.
        pump(200);
        TextView status = network.getChildAt(0).findViewById(R.id.analytics_network_status);
        assertEquals(app.getString(R.string.analytics_network_completed), status.getText().toString());
        assertTrue(((TextView) network.getChildAt(0).findViewById(R.id.analytics_network_uri)).getText().toString().contains("/media/live/2/"));
        // The size is a number, an optional space and an optional k or K before B, such as 512 kB
        // or 1.2KB.
        assertTrue(((TextView) network.getChildAt(0).findViewById(R.id.analytics_network_size)).getText().toString().matches("[\\d.]+ ?[kK]?B"));
        assertEquals("STATE: PLAYING", text(activity, R.id.analyticsPlayerStatus));
        // The estimated-bandwidth chart plots only video tracks that a decoder handles.
        for (int id : new int[]{R.id.bufferHealthChart, R.id.windowSizeChart, R.id.networkActivityChart}) {
            Chart<?> chart = activity.findViewById(id);
            // Each chart must already have plotted entries.
            assertTrue(chart.getData() != null && chart.getData().getEntryCount() > 0);
        }
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(overlay.isShown());
        // Back hides only the overlay, not the activity.
        assertFalse(activity.isFinishing());

        // Holding OK opens it too.
        View root = activity.getWindow().getDecorView();
        // One down time for the whole press, since a held key's repeats share it.
        long down = SystemClock.uptimeMillis();
        // Sends the first down and 66 repeats without an up, as a held OK key would; the single up
        // follows.
        for (int repeat = 0; repeat <= 66; repeat++) {
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
        }
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // Lets delayed handling run before checking the overlay.
        pump(50);
        assertTrue(overlay.isShown());
    }
}

/*
 * Exercises ChannelActivity's channel player against the fake backend: stream start and info bar,
 * zapping by keys and digits, retries and error reports, the inactivity timeout, per-channel
 * subtitle choice and recovery after network loss. Tests open the player through play(), then poll
 * player state and view texts with waitFor. They advance the main looper's clock with pump or
 * idleFor so that delayed handlers run. Several tests change backend data or settings before
 * opening the player, because the activity reads them when it starts.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.raltatia.ui.R;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.notify.PlaybackTimer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChannelPlayerTest extends ChannelTestCase {

    @Test
    public void playsTheChannelWithItsInfoBar() {
        ChannelActivity activity = play(5);
        waitForPlaying(activity, 5);
        // Checks the decoded video format, not only the player state, before reading its width.
        waitFor("the video", () -> activity.getSimpleExoPlayer().getVideoFormat() != null);
        assertEquals(320, activity.getSimpleExoPlayer().getVideoFormat().width);

        // play(5) shows channel number 12, so the id passed in the intent and the displayed
        // channel number differ.
        assertEquals("12", shown(activity, R.id.channel_number));
        assertEquals("Culture Channel", shown(activity, R.id.channel_name));
        // Either event can be current depending on the clock when the test runs, so both names are
        // accepted.
        assertTrue(Arrays.asList("Museum Walk", "Concert Hall").contains(shown(activity, R.id.event_name)));
        Event event = ChannelProvider.getInstance().getCurrent().getCurrentEvent();
        // Event start is in seconds, hence the multiplication by 1000 for Date; the end is
        // expected exactly 3600 seconds after the start.
        assertEquals(DateFormat.getTimeFormat(activity).format(new Date(event.getStart() * 1000L)), shown(activity, R.id.event_start));
        assertEquals(DateFormat.getTimeFormat(activity).format(new Date((event.getStart() + 3600) * 1000L)), shown(activity, R.id.event_end));
        assertEquals("This channel is brought to Raltatia TV by a third-party distributor under its own terms.", shown(activity, R.id.omniverse_notice));
        // shown returns null for a hidden view, so this checks that the buffering indicator is not
        // visible once playback runs.
        assertNull(shown(activity, R.id.buffering));
    }

    @Test
    public void zapsWithChannelKeysAndDigits() {
        ChannelActivity activity = play(1);
        waitForPlaying(activity, 1);

        // Up and CHANNEL_DOWN move to the next and previous channel ids, here 1 to 2 and back.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        waitForPlaying(activity, 2);
        assertEquals("Sports Arena", shown(activity, R.id.channel_name));
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitForPlaying(activity, 1);
        // Advances the clock so handlers left from the last zap have run before any digits are
        // typed.
        pump(1000);

        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        // The typed digits are padded with dashes to four places while the number is being
        // entered.
        assertEquals("--12", shown(activity, R.id.requested_channel));
        waitForPlaying(activity, 5);
        // Each showing of the info bar hides the typed number 300 ms later.
        pump(1000);

        // 0099 matches no channel number, so the label reads not found and both the current
        // channel and the stream URL stay on id 5.
        press(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        waitFor("not found", () -> "not found".equals(shown(activity, R.id.requested_channel)));
        assertEquals(5, ChannelProvider.getInstance().getCurrent().getId());
        assertTrue(activity.getPreviousPlaybackUrl().contains("/media/live/5/"));
    }

    @Test
    public void retriesAFailingStreamAndReportsTheThirdFailure() throws Exception {
        // A logged-in user, so the error report can carry a username.
        login("bob");
        // Opens channel 11 from the social list; the test expects its stream to fail.
        ChannelActivity activity = play(11, true);
        waitFor("first failure", () -> activity.getVideoPlaybackErrorCounter() == 1);
        // No toast after the first failure; only the third failure is reported to the user.
        assertNull(ShadowToast.getLatestToast());
        for (int failures = 2; failures <= 3; failures++) {
            // Advancing the clock five seconds lets the pending retry run, and each failed retry
            // adds one to the error counter.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Copied to an effectively final local so the lambda can read it.
            int expected = failures;
            waitFor("failure " + failures, () -> activity.getVideoPlaybackErrorCounter() == expected);
        }

        assertEquals(app.getString(R.string.channel_playback_error), ShadowToast.getTextOfLatestToast());
        // The report upload is asynchronous; exactly one report, with error_counter 3, is
        // expected.
        waitFor("the report", () -> backend.data().optJSONArray("playback_errors") != null);
        JSONArray reports = backend.data().getJSONArray("playback_errors");
        assertEquals(1, reports.length());
        JSONObject report = reports.getJSONObject(0);
        assertEquals(PlaybackTimer.getInstance(activity).getDeviceNotifier().getDeviceId(), report.getString("device_id"));
        assertEquals("bob", report.getString("username"));
        assertEquals(11, report.getInt("id"));
        assertEquals(3, report.getInt("error_counter"));
    }

    @Test
    public void asksWhetherAnyoneIsWatchingThenPausesUntilAKey() throws Exception {
        // With playerTimeout at 1, the steps below show no prompt after 50 seconds, the prompt by
        // 60 seconds, and a pause after a further 30 seconds.
        backend.data().getJSONObject("settings").put("playerTimeout", 1);
        // The settings change only takes effect once loaded again, so it is reloaded before the
        // player opens.
        loadSettings();
        ChannelActivity activity = play(2);
        waitForPlaying(activity, 2);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(shown(activity, R.id.player_timeout_message));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Are you still watching?", shown(activity, R.id.player_timeout_message));
        // Playback continues while the question is shown.
        assertTrue(activity.getSimpleExoPlayer().getPlayWhenReady());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shown(activity, R.id.player_timeout_message));
        assertEquals("Playback was paused because nobody was watching.", shown(activity, R.id.player_paused_message));
        assertFalse(activity.getSimpleExoPlayer().getPlayWhenReady());

        // Any key, here left, clears the paused message and resumes playback.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertNull(shown(activity, R.id.player_paused_message));
        assertTrue(activity.getSimpleExoPlayer().getPlayWhenReady());
    }

    @Test
    public void listsTheSubtitlesAndRemembersTheChoicePerChannel() {
        ChannelActivity activity = play(1);
        waitForPlaying(activity, 1);
        TextTracksHelper textTracks = activity.getTextTracksHelper();
        waitFor("the subtitle button", () -> activity.findViewById(R.id.subtitles_button).isShown());

        // The list holds an entry at index 0 plus the two subtitle languages, so there are three
        // children, with English at 1 and Spanish at 2.
        activity.findViewById(R.id.subtitles_button).performClick();
        LinearLayout list = activity.findViewById(R.id.pick_subtitles_list);
        assertEquals(3, list.getChildCount());
        assertEquals("English", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Spanish", ((TextView) list.getChildAt(2)).getText().toString());
        // Choosing Spanish enables text tracks in the helper at once, while the player's track
        // selection follows asynchronously.
        list.getChildAt(2).performClick();
        assertTrue(textTracks.textTracksEnabled());
        // Once the player has the new selection, the analytics' bandwidth chart still plots the
        // video track once, then the current bitrate and the estimate.
        SimpleExoPlayer player = activity.getSimpleExoPlayer();
        // True once some text renderer has a selected track.
        waitFor("the Spanish track", () -> IntStream.range(0, player.getRendererCount())
                .anyMatch(i -> player.getRendererType(i) == C.TRACK_TYPE_TEXT && player.getCurrentTrackSelections().get(i) != null));
        assertEquals(3, ((Chart<?>) activity.findViewById(R.id.estimatedBandwidthChart)).getData().getDataSetCount());
        // Back closes the picker without leaving the player.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.findViewById(R.id.pick_subtitles).isShown());

        // Another channel with subtitles starts without them; back on this one, Spanish returns.
        press(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        waitForPlaying(activity, 5);
        // Polls until the helper has rebuilt its pair list for channel 5, which has one subtitle
        // language, at index 1.
        waitFor("the subtitles of channel 5", () -> textTracks.getPairTrackList().size() == 2 && "French".equals(textTracks.getTrackName(textTracks.getPairTrackList().get(1))));
        assertFalse(textTracks.textTracksEnabled());
        press(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
        waitForPlaying(activity, 1);
        // Returning to channel 1 restores the stored choice, the track at index 1, which is
        // Spanish.
        waitFor("Spanish again", () -> textTracks.textTracksEnabled() && textTracks.isTextTrackEnabled(textTracks.getPairTrackList().get(1)));
    }

    @Test
    public void restartsPlaybackWhenTheNetworkReturns() throws Exception {
        // While stream_down is set, channel 2's playback fails, giving one error while offline.
        channelData(2).put("stream_down", true);
        ChannelActivity activity = play(2);
        setNetwork(false);
        waitFor("the failure", () -> activity.getVideoPlaybackErrorCounter() == 1);
        assertEquals("Network disconnected", snackbar(activity));

        // Cleared before reconnecting, so the restart triggered by the connectivity broadcast
        // succeeds and the error counter returns to 0.
        channelData(2).remove("stream_down");
        setNetwork(true);
        assertEquals("Network connected", snackbar(activity));
        waitForPlaying(activity, 2);
        assertEquals(0, activity.getVideoPlaybackErrorCounter());
    }

    /**
     * Reads the design library's snackbar text and fails the test if no snackbar view exists.
     */
    private String snackbar(ChannelActivity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull(text);
        return text.getText().toString();
    }
}

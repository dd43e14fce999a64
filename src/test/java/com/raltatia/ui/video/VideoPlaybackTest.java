/*
 * Robolectric tests of VideoPlaybackActivity: each test starts it with a video id extra and waits
 * until the PlayerView holds an ExoPlayer in STATE_READY. It then drives the activity with keys,
 * clicks, broadcasts and lifecycle steps, and checks the player, the activities it starts and what
 * the test backend recorded. The helpers look the player up in the view on every call instead of
 * keeping it, because the activity can build a new one, as the failing-stream test shows.
 * Controller timeouts and retry delays pass by advancing the main looper's clock with idleFor, not
 * by waiting in real time.
 */
package com.raltatia.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.player.VideoCastControllerActivity;
import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class VideoPlaybackTest extends AppTestCase {

    /**
     * Builds the activity with the id in ARG_VIDEO_ID and takes it through setup(), which is
     * create, start, postCreate, resume and visible. It returns at once, so the player may not
     * exist yet; tests that must drive the lifecycle later keep an ActivityController instead.
     */
    private VideoPlaybackActivity open(int videoId) {
        Intent intent = new Intent(app, VideoPlaybackActivity.class).putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, videoId);
        return Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
    }

    private static SimpleExoPlayer player(VideoPlaybackActivity activity) {
        // Null until the activity has handed the view a player; the cast assumes the activity
        // builds a SimpleExoPlayer.
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.simple_exoplayer_view)).getPlayer();
    }

    private static SimpleExoPlayer ready(VideoPlaybackActivity activity) {
        // Both parts are checked on each poll, so a null player never reaches getPlaybackState;
        // after the wait the player is fetched from the view again.
        waitFor("a ready player", () -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY);
        return player(activity);
    }

    /**
     * Lets the controller hide, as it does after its timeout. A rebuffering player shows it again
     * at once, so this waits until it stays hidden.
     */
    private static void hideController(VideoPlaybackActivity activity) {
        PlayerView view = activity.findViewById(R.id.simple_exoplayer_view);
        waitFor("the controller to hide", () -> {
            // Each poll advances the main looper's clock by 5100 ms and runs whatever falls due,
            // so the controller's hide timer can fire between checks; the STATE_READY part keeps
            // the wait going while the player rebuffers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            return !view.isControllerVisible() && view.getPlayer().getPlaybackState() == Player.STATE_READY;
        });
    }

    @Test
    public void playsPausesStopsAndListsSubtitles() {
        // Stop while the details still load finds no player to stop.
        holdRequests();
        // Requests are held before the activity opens, so the video's details are still pending
        // when STOP arrives; reaching the next lines without a crash is what this part checks.
        VideoPlaybackActivity activity = open(106);
        press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
        answerRequests();
        SimpleExoPlayer player = ready(activity);
        // The title can only be read once the answered details have been applied, hence after
        // ready().
        assertEquals("Night Train: trailer", ((TextView) activity.findViewById(R.id.selected_video_name)).getText().toString());
        assertTrue(player.getPlayWhenReady());

        // OK pauses, through the key handler once the controller has hidden, then OK on the
        // controller's play button resumes.
        hideController(activity);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.getPlayWhenReady());
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(player.getPlayWhenReady());

        // A position above zero first proves that playback moved, so the 0 after STOP shows a
        // rewind and not a pause that never left the start.
        assertTrue(player.getCurrentPosition() > 0);
        press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player.getPlayWhenReady());
        assertEquals(0, player.getCurrentPosition());

        View subtitles = activity.findViewById(R.id.exo_subtitles_button);
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        subtitles.performClick();
        LinearLayout list = activity.findViewById(R.id.exo_pick_subtitles_list);
        // Two rows, with English in the second; the first row's text is not checked.
        assertEquals(2, list.getChildCount());
        assertEquals("English", ((TextView) list.getChildAt(1)).getText().toString());
        press(activity, KeyEvent.KEYCODE_BACK);
        // isPickSubstitlesOpen is the activity's own name for the picker state, and it must be
        // false once BACK has been handled.
        assertFalse(activity.isPickSubstitlesOpen());

        // At the end the video is left paused at its start.
        player.seekTo(9000);
        // Seeking 9000 ms in and resuming lets the video run out; the wait ends when playWhenReady
        // drops, and position 0 then shows the activity also rewound.
        player.setPlayWhenReady(true);
        waitFor("the end", () -> !player.getPlayWhenReady());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void unpluggingHeadphonesPausesAlsoAfterTheScreenComesBack() {
        // The controller is kept, unlike in open(), so the test can take the activity through
        // screen off and on below.
        ActivityController<VideoPlaybackActivity> controller = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent(app, VideoPlaybackActivity.class).putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, 101)).setup();
        ready(controller.get());
        controller.pause().stop().restart().resume();
        // The player is read again because the activity may release and rebuild it across stop and
        // restart; the noisy broadcast then proves the receiver is still registered.
        SimpleExoPlayer player = ready(controller.get());
        assertTrue(player.getPlayWhenReady());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast's receiver runs on the main looper, so idle() must run before the pause
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void unplayableVideosGoBackToTheLibrary() {
        // Both ids must end the same way: TopLevelCategoriesActivity started with
        // FLAG_ACTIVITY_CLEAR_TASK, and no player ever built.
        for (int videoId : new int[]{104, 9999}) {
            // 104 is pay-per-view and a guest has no ticket; 9999 does not exist.
            VideoPlaybackActivity activity = open(videoId);
            // peekNextStartedActivity leaves the intent queued, so polling does not consume the
            // one read on the next line.
            waitFor("a redirect", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(TopLevelCategoriesActivity.class.getName(), next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertNull(player(activity));
        }
    }

    @Test
    public void payPerViewPlaysWithATicket() {
        // Stores a user name and a session token from the backend in ApiPreferences; commit()
        // writes synchronously, so both are stored before open() runs.
        app.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("token", backend.openSession("alice")).commit();
        // With the session in place, this pay-per-view id must reach STATE_READY with
        // playWhenReady set.
        assertTrue(ready(open(105)).getPlayWhenReady());
    }

    @Test
    public void trickPlayOpensWithArrowsAndMediaKeys() {
        VideoPlaybackActivity activity = open(101);
        SimpleExoPlayer player = ready(activity);
        hideController(activity);
        // With the controller hidden, LEFT reaches the activity's key handler. Trick play may
        // start after the key, hence the wait, and it pauses playback until BACK closes it and
        // resumes.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor("trick play", activity::isTrickPlayStarted);
        assertFalse(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trick_play_container).getVisibility());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isTrickPlayStarted());
        assertTrue(player.getPlayWhenReady());

        hideController(activity);
        press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        waitFor("trick play", activity::isTrickPlayStarted);
        // FAST_FORWARD opens the same mode, starting at speed x1.
        assertEquals("x1", ((TextView) activity.findViewById(R.id.trick_play_speed)).getText().toString());
    }

    @Test
    public void failingStreamIsRetriedReportedAndReloaded() {
        // 109's stream is not a playlist, so every attempt fails at once.
        VideoPlaybackActivity activity = open(109);
        // Only the player's existence is awaited, since this stream never reaches STATE_READY.
        waitFor("a player", () -> player(activity) != null);
        SimpleExoPlayer player = player(activity);
        // Trace: failure 1 gives no report, then 5 s pass and a retry runs; failure 2 gives no
        // report, then 5 s more pass; failure 3 leaves the loop, and only then is a single report
        // with error_counter 3 expected.
        for (int failure = 1; failure <= 3; failure++) {
            waitFor("failure " + failure, () -> player.getPlayerError() != null);
            if (failure < 3) {
                assertNull(backend.data().optJSONArray("playback_errors"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
        }
        waitFor("a report", () -> backend.data().optJSONArray("playback_errors") != null);
        JSONArray reports = backend.data().optJSONArray("playback_errors");
        JSONObject report = reports.optJSONObject(0);
        assertEquals(1, reports.length());
        assertEquals(3, report.optInt("error_counter"));
        assertEquals("video", report.optString("type"));
        assertEquals(109, report.optInt("id"));
        // The toast must show the app's video_playback_error string resource.
        assertEquals(app.getString(R.string.video_playback_error), ShadowToast.getTextOfLatestToast());

        // After 10 s the details are loaded again and a new player is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The identity check keeps the wait from passing on the old player, which the view may
        // still hold.
        waitFor("a new player", () -> player(activity) != null && player(activity) != player);
        assertNotSame(player, player(activity));
    }

    @Test
    public void castsTheVideoForTheCastSessionAndPausesLocally() throws Exception {
        ActivityController<VideoPlaybackActivity> controller = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent(app, VideoPlaybackActivity.class).putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, 101)).setup();
        SimpleExoPlayer player = ready(controller.get());
        // One-element arrays act as mutable holders, because the lambda and the anonymous consumer
        // can only capture effectively final locals.
        String[] session = new String[1];
        // The consumer keeps the session id that the cast manager reports when the receiver app
        // connects; the content id check below needs it.
        VideoCastManager.getInstance().addVideoCastConsumer(new VideoCastConsumerImpl() {
            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                session[0] = sessionId;
            }
        });

        controller.get().findViewById(R.id.media_route_button).performClick();
        // Clicking the route button must pause the local player at once, before the controller
        // screen opens.
        assertFalse(player.getPlayWhenReady());
        Intent[] started = new Intent[1];
        // Each poll consumes the next started intent, if any, into started[0], so the wait ends at
        // the first one.
        waitFor("the controller screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VideoCastControllerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("The Long Road", started[0].getStringExtra(VideoCastControllerActivity.EXTRA_TITLE));
        MediaInfo remote = VideoCastManager.getInstance().getRemoteMediaInformation();
        assertTrue(remote.getContentId().contains("/media/vod/101/"));
        // The stream address must carry the video's path and end with castSessId equal to the
        // connected session, so session[0] must already be set here.
        assertTrue(remote.getContentId().endsWith("castSessId=" + session[0]));

        // Back from the controller screen, the receiver holds this video already.
        controller.pause().stop().restart().start().resume();
        ready(controller.get());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(remote, VideoCastManager.getInstance().getRemoteMediaInformation());
    }
}

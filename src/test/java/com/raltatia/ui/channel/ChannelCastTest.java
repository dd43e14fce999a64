/*
 * Checks casting from the player screen. Clicking the route button is expected to load the
 * channel's live stream on the receiver. Opening the same channel again while connected must not
 * load it again. Switching to another channel must load that one at once, and a members-only
 * channel must hide the button. castControllerTitle drains every activity start the shadow
 * application has recorded, so each call reads and clears that record, and the test calls it at
 * set points to discard starts it does not care about.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.player.VideoCastControllerActivity;
import com.raltatia.ui.R;

import org.junit.Test;

public class ChannelCastTest extends ChannelTestCase {

    /** The title of the cast controller screen the app opened last, or null when it opened none. */
    private String castControllerTitle() {
        String title = null;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // a later title overwrites an earlier one, leaving the last controller start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (VideoCastControllerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                title = intent.getStringExtra(VideoCastControllerActivity.EXTRA_TITLE);
            }
        }
        return title;
    }

    private static MediaInfo remoteMedia() throws Exception {
        return VideoCastManager.getInstance().getRemoteMediaInformation();
    }

    @Test
    public void castsTheChannelAndResendsOnlyAnotherChannelWhileConnected() throws Exception {
        ChannelActivity activity = play(2);
        waitForPlaying(activity, 2);
        View castButton = activity.findViewById(R.id.media_route_button);
        assertEquals(View.VISIBLE, castButton.getVisibility());
        // Called only to clear the starts recorded while the channel opened, so the wait below
        // sees only starts caused by the click.
        castControllerTitle();

        // The button connects; the channel's details are fetched again and its stream is sent.
        castButton.performClick();
        // The controller title is polled first; the remote media information is read only after
        // the receiver screen has started.
        waitFor("the channel on the receiver", () -> "Sports Arena".equals(castControllerTitle()));
        MediaInfo remote = remoteMedia();
        // The channel id in the stream path ties the loaded URL to channel 2.
        assertTrue(remote.getContentId().contains("/media/live/2/"));
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, remote.getStreamType());
        assertEquals(2, remote.getCustomData().getInt("channel_id"));
        assertEquals("Sports Arena", remote.getMetadata().getString(MediaMetadata.KEY_TITLE));

        // Opened again while connected: the receiver holds this channel already.
        waitForPlaying(play(2), 2);
        // The pause gives any repeated load time to happen; null then means no controller start
        // since the last drain inside the previous wait.
        pump(500);
        assertNull(castControllerTitle());

        // Another channel is sent at once.
        waitForPlaying(play(1), 1);
        waitFor("the new channel on the receiver", () -> "News One".equals(castControllerTitle()));
        // The custom data, not only the title, must name the new channel.
        assertEquals(1, remoteMedia().getCustomData().getInt("channel_id"));

        // A channel that needs membership offers no cast button.
        ChannelActivity members = play(4);
        waitForPlaying(members, 4);
        assertEquals(View.GONE, members.findViewById(R.id.media_route_button).getVisibility());
    }
}

/*
 * Checks how access rules shape playback. The rules covered are a premium channel's one-time
 * preview, the link from the subscription screen to the package chooser, the prompt a guest gets
 * after a time limit, entitlements that follow the logged-in user, a pay-per-view event without a
 * ticket, and the errors for offline and source-less channels. Time limits are crossed by
 * advancing the main looper's virtual clock with idleFor, so no test waits in real time.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.exoplayer2.Player;
import com.raltatia.ui.R;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.time.Duration;

import org.junit.Test;

public class ChannelEntitlementsTest extends ChannelTestCase {

    @Test
    public void aPremiumChannelOffersItsPreviewOncePerRun() {
        ChannelActivity activity = play(3);
        waitForPlaying(activity, 3);
        assertEquals("Movie Max is part of the Premium package.", shown(activity, R.id.subscription_required_title));

        // Twenty seconds of looper time is expected to end the preview; an idle player afterwards
        // shows the stream was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Player.STATE_IDLE, activity.getSimpleExoPlayer().getPlaybackState());

        // Zapping down to channel 2 and back up returns to Movie Max, which must now show the
        // subscription screen at once.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        waitForPlaying(activity, 2);
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        waitFor("the subscription screen", () -> "Movie Max".equals(shown(activity, R.id.channel_name)) && shown(activity, R.id.subscription_required_title) != null);
        // The short pump gives the player a chance to start; still idle means the preview is not
        // offered a second time in this run.
        pump(500);
        assertEquals(Player.STATE_IDLE, activity.getSimpleExoPlayer().getPlaybackState());
    }

    @Test
    public void theSubscriptionScreenLinksToThePackages() {
        ChannelActivity activity = play(3);
        waitFor("the purchase button", () -> shown(activity, R.id.subscription_required_actions_purchase) != null);

        // ENTER is pressed only after the purchase button is shown, and the next started activity
        // must be the package chooser.
        press(activity, KeyEvent.KEYCODE_ENTER);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing extra fail instead of passing by accident.
        assertEquals(3, intent.getIntExtra("selected_channel_id", 0));
        assertEquals("Movie Max", intent.getStringExtra("selected_channel_name"));
    }

    @Test
    public void aGuestGetsTheMembershipPromptAfterItsTimeout() {
        ChannelActivity activity = play(4);
        waitForPlaying(activity, 4);
        // Fifteen seconds without the prompt and then five more with it place the guest timeout
        // after 15 and at most 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shown(activity, R.id.subscription_required_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Free members watch more", shown(activity, R.id.subscription_required_title));
        assertEquals("Log in or register for free to keep watching Kids Club.", shown(activity, R.id.subscription_required_line_1));
    }

    @Test
    public void entitlementsFollowTheLoggedInUser() {
        login("alice");
        ChannelActivity activity = play(3);
        waitForPlaying(activity, 3);
        assertNull(shown(activity, R.id.subscription_required_title));

        // Logged in as alice, the channel above (4) stays free of any prompt even past the guest
        // limit.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        waitForPlaying(activity, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shown(activity, R.id.subscription_required_title));

        // The digits 0, 0, 1, 5 enter channel number 15, which is expected to play as channel id 6
        // with no error, unlike the ticketless case below.
        press(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5);
        waitForPlaying(activity, 6);
        assertNull(shown(activity, R.id.playback_error));
    }

    @Test
    public void aPayPerViewEventWithoutATicketIsNotPlayed() {
        login("bob");
        ChannelActivity activity = play(6);
        waitFor("the message", () -> "This pay-per-view programme needs a ticket.".equals(shown(activity, R.id.playback_error)));
        // Neither loading nor past idle: the player was never given the pay-per-view stream.
        assertFalse(activity.getSimpleExoPlayer().isLoading());
        assertEquals(Player.STATE_IDLE, activity.getSimpleExoPlayer().getPlaybackState());
    }

    @Test
    public void anOfflineChannelAndOneWithoutSourcesShowTheirErrors() {
        // Channel 7 is offline, and the channel above it has no sources. After both errors the
        // activity must report no previous playback URL.
        ChannelActivity activity = play(7);
        waitFor("offline", () -> "This channel is offline right now.".equals(shown(activity, R.id.playback_error)));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        waitFor("no sources", () -> "This channel has no stream to play.".equals(shown(activity, R.id.playback_error)));
        assertTrue(activity.getPreviousPlaybackUrl() == null);
    }
}

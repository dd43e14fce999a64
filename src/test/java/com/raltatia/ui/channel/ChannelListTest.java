/*
 * Drives ChannelActivity's channel-list screen under Robolectric against the fake backend from the
 * base classes, checking the grid, key navigation to the social list, and the empty and error
 * states. Each test opens the activity with an intent that carries the list fragment and a channel
 * type. Because loading is asynchronous, each test then polls with waitFor until the adapter count
 * or a shown text reaches the expected value.
 */
package com.raltatia.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.raltatia.ui.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChannelListTest extends ChannelTestCase {

    /**
     * Builds the activity and runs setup (create, start, resume), so the list fragment starts its
     * request at once; callers must still wait for the data to arrive.
     */
    private ChannelActivity open(int channelType) {
        Intent intent = new Intent(app, ChannelActivity.class)
                .putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST)
                .putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, channelType);
        return Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
    }

    /**
     * Returns -1 when the grid or its adapter does not exist yet, so a waitFor that compares
     * against a count keeps polling instead of failing on null.
     */
    private static int cards(ChannelActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerview_all_channels_library);
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    @Test
    public void showsTheGridAndSwitchesToTheSocialBroadcasts() {
        ChannelActivity ott = open(ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
        waitFor("the OTT grid", () -> cards(ott) == 8);
        waitFor("the first card's position", () -> "Channel 1 of 8".equals(shown(ott, R.id.all_channels_counter)));

        // The key path from the first card to the social switch. Enter starts another activity
        // rather than changing this one, which is why the test reads the next started intent.
        press(ott, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        Intent social = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS, social.getIntExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, 0));
        // Robolectric only records the started intent, so the test builds the social list from it
        // itself.
        ChannelActivity socialList = Robolectric.buildActivity(ChannelActivity.class, social).setup().get();
        waitFor("the social grid", () -> cards(socialList) == 3);
        assertEquals("All social broadcasts", shown(socialList, R.id.all_channels_title));
    }

    @Test
    public void aListCancelledByLeavingIsAskedForAgainOnReturn() {
        holdRequests();
        // Carries no channel type extra, so this shows the activity's default is the OTT list of 8
        // cards.
        Intent intent = new Intent(app, ChannelActivity.class).putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        // Requests are held, so the first list request never completes before the screen is left;
        // the grid filling afterwards shows a fresh request was sent on return.
        leaveWhileHeldAndComeBack(controller);
        waitFor("the OTT grid", () -> cards(controller.get()) == 8);
    }

    @Test
    public void anEmptyListShowsItsMessage() throws Exception {
        // Edits the backend's live data before the activity opens, so the very first request
        // already finds no social channels.
        JSONArray channels = backend.data().getJSONArray("channels");
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        for (int i = channels.length() - 1; i >= 0; i--) {
            if (channels.getJSONObject(i).getString("list").equals("social")) {
                channels.remove(i);
            }
        }
        ChannelActivity activity = open(ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
        waitFor("the message", () -> "No social broadcasts are available right now.".equals(shown(activity, R.id.title)));
    }

    @Test
    public void aFailingServerShowsTheCommunicationError() {
        // Removing the whole channels key makes the request fail, and the screen reports this in
        // the same title view it uses for the empty message.
        backend.data().remove("channels");
        ChannelActivity activity = open(ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
        waitFor("the error", () -> "Communication error".equals(shown(activity, R.id.title)));
    }
}

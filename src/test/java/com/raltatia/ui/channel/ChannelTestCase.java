/*
 * Builds the intents the channel screens expect and reads back what they show, on top of
 * AppTestCase's app, fake backend, waitFor and key helpers. play opens the player; waitForPlaying
 * and shown read the resulting state. login, setNetwork and channelData change what the app or the
 * backend sees before or during a test.
 */
package com.raltatia.ui.channel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.backend.Api;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Opens the channel screens with the intents the app sends, and reads what they show.
 */
abstract class ChannelTestCase extends AppTestCase {

    /** Opens the player on a channel, as History and the home screen do (INITIAL_FRAGMENT 259). */
    ChannelActivity play(int channelId, boolean social) {
        // The type extra chooses whether the channel comes from the social or the OTT list.
        Intent intent = new Intent(app, ChannelActivity.class)
                .putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER)
                .putExtra(ChannelActivity.EXTRA_CHANNEL_ID, channelId)
                .putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, social ? ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS : ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
        return Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
    }

    ChannelActivity play(int channelId) {
        return play(channelId, false);
    }

    /** Waits until the player plays the channel's stream from the server. */
    static void waitForPlaying(ChannelActivity activity, int channelId) {
        waitFor("channel " + channelId + " playing", () -> {
            SimpleExoPlayer player = activity.getSimpleExoPlayer();
            // All three conditions must hold. After a zap, the ready state alone may still belong
            // to the previous stream, so the last playback URL is also checked for the channel id.
            return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()
                    && activity.getPreviousPlaybackUrl().contains("/media/live/" + channelId + "/");
        });
    }

    /** The text of a view, or null when the view is not shown. */
    static String shown(ChannelActivity activity, int id) {
        View view = activity.findViewById(id);
        // Casts to TextView, so any id passed here must name a text view whenever that view is
        // shown.
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /** Logs the user in on this device, as the login screen leaves it. */
    void login(String username) {
        // commit writes synchronously, so an activity opened next reads the session at once.
        app.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("token", backend.openSession(username)).commit();
    }

    /** Loses or regains the network, as the system tells the app. */
    void setNetwork(boolean connected) {
        // A null active network means offline, and a connected Wi-Fi network means online.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is what the app's receivers react to, and idling the main looper delivers
        // it before this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the backend's live JSON object, so edits change what the server answers. If no
     * channel has the id, getJSONObject throws once the index passes the end of the array.
     */
    JSONObject channelData(int id) throws Exception {
        for (int i = 0; ; i++) {
            JSONObject channel = backend.data().getJSONArray("channels").getJSONObject(i);
            if (channel.getInt("id") == id) {
                return channel;
            }
        }
    }
}

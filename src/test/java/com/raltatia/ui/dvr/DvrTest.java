/*
 * Tests the recordings library and recording playback against the fake backend, with a signed-in
 * user. The library is opened with the extras History uses to restore a screen, and its tabs list
 * recordings by status. Choosing a recording saves the screen type and item id into the history
 * preferences. The tests read those values back and reuse them to reopen the library or to start
 * playback.
 */
package com.raltatia.ui.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.DvrStatus;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DvrTest extends AppTestCase {

    @Before
    public void logIn() {
        // Stores a session token from the backend in the ApiPreferences file before any activity
        // opens.
        app.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("token", backend.openSession("alice")).commit();
    }

    private DvrLibraryActivity library(Intent intent) {
        // setClass keeps the caller's extras and points the intent at the library.
        DvrLibraryActivity library = Robolectric.buildActivity(DvrLibraryActivity.class, intent.setClass(app, DvrLibraryActivity.class)).setup().get();
        // The content becomes visible only after the recordings have loaded.
        waitFor("the recordings", () -> library.findViewById(R.id.dvr_content).getVisibility() == View.VISIBLE);
        return library;
    }

    private int history(String key) {
        // Returns 0 when the key has not been written.
        return app.getSharedPreferences(History.HISTORY_PREFERENCES_FILE, Context.MODE_PRIVATE).getInt(key, 0);
    }

    @Test
    public void recordingsOpenOnTheStoredTabListByStatusAndPlay() {
        // As History sends it: the tab the user left.
        DvrLibraryActivity library = library(new Intent().putExtra("selected_tab", DvrStatus.RECORDING));
        ListView list = library.findViewById(R.id.dvr_list);
        assertTrue(library.findViewById(R.id.dvr_tab_recording).isSelected());
        // The backend data holds one recording in progress, two ready, one pending and one failed,
        // as the counts below show.
        assertEquals(1, list.getCount());
        int[] tabs = {R.id.dvr_tab_ready, R.id.dvr_tab_pending, R.id.dvr_tab_failed};
        int[] counts = {2, 1, 1};
        for (int i = 0; i < tabs.length; i++) {
            library.findViewById(tabs[i]).performClick();
            assertEquals(counts[i], list.getCount());
        }

        library.findViewById(R.id.dvr_tab_ready).performClick();
        // Down selects the first ready recording, and Enter opens its details.
        press(library, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, library.findViewById(R.id.dvr_details).getVisibility());
        assertEquals(app.getString(R.string.dvr_status_ready), ((TextView) library.findViewById(R.id.dvr_details_status)).getText().toString());
        // Enter on a ready recording's details starts DvrPlaybackActivity, which the test builds
        // from the recorded intent.
        press(library, KeyEvent.KEYCODE_ENTER);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(DvrPlaybackActivity.class.getName(), play.getComponent().getClassName());

        DvrPlaybackActivity player = Robolectric.buildActivity(DvrPlaybackActivity.class, play).setup().get();
        PlayerView view = player.findViewById(R.id.dvr_player_view);
        waitFor("playback", () -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        // Playback records itself in History with the same item id the intent carried.
        assertEquals(History.HISTORY_TYPE_DVR_ITEM_PLAYER, history(History.HISTORY_PREFERENCES_TYPE));
        assertEquals(play.getIntExtra("dvr_item_id", 0), history(History.HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID));
    }

    @Test
    public void storedRecordingOpensWithItsDetailsAndOneNotReadyDoesNotPlay() {
        DvrLibraryActivity pending = library(new Intent().putExtra("selected_tab", DvrStatus.PENDING));
        // Opening a pending recording's details stores its id and the details type in History.
        press(pending, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        int itemId = history(History.HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID);
        assertEquals(History.HISTORY_TYPE_DVR_ITEM_DETAILS, history(History.HISTORY_PREFERENCES_TYPE));

        // As History sends it: the recording the user left; it opens on its own tab.
        DvrLibraryActivity library = library(new Intent().putExtra("selected_dvr_item_id", itemId));
        assertTrue(library.findViewById(R.id.dvr_tab_pending).isSelected());
        assertEquals(View.VISIBLE, library.findViewById(R.id.dvr_details).getVisibility());
        // The play button is hidden for a recording that is not ready.
        assertEquals(View.GONE, library.findViewById(R.id.dvr_details_play).getVisibility());

        // Opened directly with the pending id, playback shows the not-ready error and never
        // attaches a player.
        Intent play = new Intent(app, DvrPlaybackActivity.class).putExtra("dvr_item_id", itemId);
        DvrPlaybackActivity player = Robolectric.buildActivity(DvrPlaybackActivity.class, play).setup().get();
        waitFor("the error", () -> shown(player, app.getString(R.string.dvr_not_ready_title)));
        assertNull(((PlayerView) player.findViewById(R.id.dvr_player_view)).getPlayer());
    }

    private static boolean shown(Activity activity, String text) {
        // Searches the activity's view tree for any view with this text, so the check needs no
        // view id.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void recordingsCancelledByLeavingAreAskedForAgainOnReturn() {
        holdRequests();
        ActivityController<DvrLibraryActivity> controller = Robolectric.buildActivity(DvrLibraryActivity.class, new Intent(app, DvrLibraryActivity.class)).setup();
        // The held request is left unfinished, so content showing after the return proves the
        // recordings were requested again.
        leaveWhileHeldAndComeBack(controller);
        waitFor("the recordings", () -> controller.get().findViewById(R.id.dvr_content).getVisibility() == View.VISIBLE);
    }
}

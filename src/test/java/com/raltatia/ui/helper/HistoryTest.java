/*
 * Checks that History remembers the last screen the app was left on, and that WelcomeActivity
 * reopens it once on the next start. leaveOn shows a screen and stops it, as when the user leaves
 * it. startAgain clears the History singleton by reflection to act as a fresh process, then
 * reports where WelcomeActivity redirects. The test walks the guide and four other screens in
 * turn, then expects the home screen once the entry is used up.
 */
package com.raltatia.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoDetailsActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;
import com.raltatia.ui.welcome.WelcomeActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HistoryTest extends AppTestCase {

    /** Leaves the app on the screen the intent opens: it is shown, then stopped. */
    private void leaveOn(Intent intent) {
        // setup carries the screen through create, start and resume, so it is fully shown before
        // the pause.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
        pump(500);
        // Pause and stop follow, as when the user leaves the screen.
        screen.pause().stop();
        // Drains every intent the screen started itself, so the read in startAgain sees only
        // WelcomeActivity's redirect.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the screen itself started
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class is named by the intent's component. An unknown name fails the test with an
            // AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts WelcomeActivity as a new process would, and returns what it redirects to, or null. */
    private Intent startAgain() throws Exception {
        // Clearing the static mInstance makes the next getInstance build a new History, so nothing
        // held in memory carries over between starts.
        Field instance = History.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Either outcome ends the wait: an activity was started, or the home fragment is in
        // R.id.container.
        waitFor("the redirect or the home screen", () -> shadowOf(app).peekNextStartedActivity() != null
                || welcome.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        // Null when WelcomeActivity showed its home screen instead of redirecting.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void welcomeReopensTheScreenLeftOnce() throws Exception {
        // The guide records itself so when it resumes (ChannelGuideFragment).
        History.getInstance(app).setHistoryChannelGuide();
        // The redirect carries INITIAL_FRAGMENT 258, the value recorded by setHistoryChannelGuide.
        assertEquals(258, startAgain().getIntExtra("INITIAL_FRAGMENT", 0));

        Intent[] screens = {
                new Intent(app, ChannelActivity.class).putExtra("INITIAL_FRAGMENT", 257),
                new Intent(app, TopLevelCategoriesActivity.class),
                new Intent(app, VideoDetailsActivity.class).putExtra("video_id", 102).putExtra("latest_episodes", true),
                new Intent(app, VideoPlaybackActivity.class).putExtra("video_id", 106),
        };
        for (Intent screen : screens) {
            // Extras are compared by their text form, captured before leaving, because Bundle does
            // not override equals.
            String extras = String.valueOf(screen.getExtras());
            leaveOn(screen);
            Intent reopened = startAgain();
            // The reopened intent must name the same activity and carry the same extras.
            assertEquals(screen.getComponent(), reopened.getComponent());
            assertEquals(extras, String.valueOf(reopened.getExtras()));
        }
        // The entry is used up: the next start shows the home screen.
        assertNull(startAgain());
    }
}

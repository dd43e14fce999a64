/*
 * Sets up every Robolectric test of the app. Before each test the backend is started at the app's
 * API base URL and reset, and the TV decoders are registered; after each test the app's singletons
 * are dropped. Subclasses drive screens with press, pump and waitFor, which turn the main looper
 * while real time passes so that answers from other threads can arrive. They can also hold and
 * release the app's request queue to act out a slow network.
 */
package com.raltatia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.raltatia.stubs.device.Device;
import com.raltatia.stubs.device.PlayServices;
import com.raltatia.stubs.device.TvResources;
import com.raltatia.stubs.server.Backend;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Base of the app's tests: each test gets the backend stand-in with fresh data, and the app's
 * process-wide singletons anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = {TvResources.class, PlayServices.class})
public abstract class AppTestCase {

    protected Application app;
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Takes the URL from the app's own resources, so the app's requests reach this backend
        // without other setup.
        backend = Backend.start(app.getString(R.string.api_base_url));
        // Each test starts from the backend's initial data, whatever the previous test changed.
        backend.reset();
    }

    /** The TV's decoders, which Robolectric forgets after each test. */
    @Before
    public void addDecoders() {
        Device.addDecoders();
    }

    /**
     * Drops the app's singletons after each test, as a new process would start without them. Not
     * before: the next test's application is made before any @Before runs, and keeps the Api and
     * the cast manager it makes.
     */
    @After
    public void resetSingletons() throws Exception {
        Device.endProcess();
    }

    /**
     * Presses remote keys on the activity's window, through its input pipeline as a device
     * delivers them, so focus moves with the D-pad and OK clicks the focused view.
     */
    protected static void press(Activity activity, int... keyCodes) {
        View root = activity.getWindow().getDecorView();
        // The window is given focus first when it lacks it, so the keys reach the focused view as
        // they do on a device.
        if (!root.hasWindowFocus()) {
            root.getViewRootImpl().windowFocusChanged(true);
        }
        for (int keyCode : keyCodes) {
            long now = SystemClock.uptimeMillis();
            // Each key is sent as a down and an up with the same time stamp; a click on OK happens
            // on the up.
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
            // Idles after each key, so focus moves and posted clicks run before the next key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper in step with the wall clock for the given time. */
    protected static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances 10 ms of looper time for every 10 ms of real sleep, so delayed messages and
            // other threads move forward together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Leaves the app's server requests unanswered, as a slow network does, until answerRequests(). */
    protected void holdRequests() {
        // Requests stay queued while the queue is stopped; answerRequests starts it again.
        Api.getInstance(app).getRequestQueue().stop();
    }

    protected void answerRequests() {
        Api.getInstance(app).getRequestQueue().start();
    }

    /** The user leaves the screen while its requests are held, they are answered, and the user comes back. */
    protected void leaveWhileHeldAndComeBack(ActivityController<?> controller) {
        controller.pause().stop();
        answerRequests();
        controller.restart().resume();
    }

    /** Lets the app fetch its settings, as an earlier home screen would have. */
    protected void loadSettings() {
        // An array, so that the lambda can set the flag.
        boolean[] settings = new boolean[1];
        ((MyApplication) app).processSettings(application -> settings[0] = true);
        waitFor("the settings", () -> settings[0]);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Checks, then pumps 20 ms; a condition met after 1.5 s takes about 75 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            pump(20);
        }
    }
}

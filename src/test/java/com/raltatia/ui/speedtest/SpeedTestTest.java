/*
 * Drives SpeedTestActivity against the test backend. open builds the screen and waits for Start,
 * which appears once the speed test settings (provider, expected download size and grade
 * thresholds) have loaded. runToResults clicks Start and waits for the grade. The tests cover
 * grading against the thresholds, reloading settings on Test again, stopping, a settings request
 * cancelled by a pause, sending results only when logged in, and the error screen when the
 * settings are missing. mController and mActivity hold the screen under test and are replaced
 * whenever a test rebuilds it.
 */
package com.raltatia.ui.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SpeedTestTest extends AppTestCase {

    /**
     * Set by open or directly by a test. After recreate, mActivity must be refreshed from it.
     */
    private ActivityController<SpeedTestActivity> mController;
    private SpeedTestActivity mActivity;

    /** Opens the speed test as the home menu does, and waits for Start. */
    private void open() {
        mController = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        mActivity = mController.get();
        waitForStart();
    }

    private void waitForStart() {
        waitFor("Start", () -> shown(R.id.start));
    }

    /**
     * False when the view is absent, as before the result layout exists.
     */
    private boolean shown(int id) {
        View view = mActivity.findViewById(id);
        return view != null && view.isShown();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** A shorter download at the same line speed of 10 Mbit/s. */
    private JSONObject shortDownload() throws Exception {
        // Changes the backend's speedtest settings in place, so it must run before open for the
        // settings fetch to see 500000 bytes.
        return backend.data().getJSONObject("speedtest").put("expected_byte_size", 500000);
    }

    /**
     * Waiting for the grade view means the whole download finished and was graded.
     */
    private void runToResults() {
        mActivity.findViewById(R.id.start).performClick();
        waitFor("the results", () -> shown(R.id.speedtest_result_grade));
    }

    @Test
    public void startDownloadsGradesAndStoresTheResult() throws Exception {
        shortDownload();
        open();
        assertEquals("Provider: Springfield Cable", text(R.id.speedometer_isp));

        mActivity.findViewById(R.id.start).performClick();
        // Stop replaces Start as soon as the test begins, before any progress arrives.
        assertTrue(shown(R.id.stop));
        waitFor("the speedometer to move", () -> text(R.id.speedometer_progress).startsWith("Downloaded"));
        waitFor("the results", () -> shown(R.id.speedtest_result_grade));

        // About 10 Mbit/s lies between slow (5) and fast_1 (15): grade C.
        assertEquals("C", text(R.id.speedtest_result_grade));
        assertEquals("Your connection is average.", text(R.id.speedtest_result));
        assertEquals("Springfield Cable", text(R.id.speedtest_result_isp));
        // Latency is shown in whole milliseconds.
        assertTrue(text(R.id.speedtest_result_latency).matches("\\d+ ms"));
        String download = text(R.id.speedtest_result_download);
        assertTrue(download, download.matches("\\d+\\.\\d+ Mbps"));
        // The result is stored without any user action.
        waitFor("the stored result", () -> backend.data().has("speedtest_results"));
        JSONObject stored = backend.data().getJSONArray("speedtest_results").getJSONObject(0);
        // The stored download is in bits per second. Dividing by 1e6 gives the shown text, for
        // example 10234000 becomes 10.234 Mbps.
        assertEquals(download, stored.getLong("download") / 1e6 + " Mbps");
        assertTrue(stored.getString("device_name").contains(" Android "));
        // Storing is not sending: speedtest_sent only appears after Send results.
        assertFalse(backend.data().has("speedtest_sent"));

        // Turned, the screen grades the same result alike.
        mActivity = mController.recreate().get();
        assertEquals("C", text(R.id.speedtest_result_grade));
    }

    @Test
    public void settingsCancelledByAPauseAreAskedForAgain() {
        // Holds the settings request unanswered. The pause cancels it, so answering afterwards is
        // lost, and only a new request on resume can bring Start back.
        holdRequests();
        mController = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        mActivity = mController.get();
        mController.pause();
        answerRequests();
        mController.resume();
        waitForStart();
    }

    @Test
    public void stopCancelsTheTest() throws Exception {
        open();
        mActivity.findViewById(R.id.start).performClick();
        waitFor("the download", () -> text(R.id.speedometer_progress).startsWith("Downloaded"));

        mActivity.findViewById(R.id.stop).performClick();
        // Gives the cancellation time to reach the screen before it is checked.
        pump(300);

        assertTrue(shown(R.id.start));
        assertFalse(shown(R.id.stop));
        assertEquals("Test stopped", text(R.id.speedometer_progress));
        // No result layout was added and nothing was stored, so the stopped run left no result
        // behind.
        assertNull(mActivity.findViewById(R.id.speedtest_result_grade));
        assertFalse(backend.data().has("speedtest_results"));
    }

    @Test
    public void testAgainReloadsTheSettings() throws Exception {
        shortDownload();
        open();
        runToResults();
        assertEquals("C", text(R.id.speedtest_result_grade));

        // The server raises its thresholds: the same line now grades D, the slowest.
        backend.data().getJSONObject("speedtest").put("grades", new JSONObject("{slow: 50000000, fast_1: 60000000, fast_2: 70000000}"))
                .put("isp", "Shelbyville Fibre");
        // Test again fetches the settings anew, as the new provider name on the speedometer shows.
        mActivity.findViewById(R.id.test_again).performClick();
        waitForStart();
        assertEquals("Provider: Shelbyville Fibre", text(R.id.speedometer_isp));
        runToResults();
        assertEquals("D", text(R.id.speedtest_result_grade));

        // Lower ones: the same line grades A, the fastest.
        backend.data().getJSONObject("speedtest").put("grades", new JSONObject("{slow: 1000, fast_1: 2000, fast_2: 3000}"));
        mActivity.findViewById(R.id.test_again).performClick();
        waitForStart();
        runToResults();
        assertEquals("A", text(R.id.speedtest_result_grade));
        // Each of the three completed runs stored its own result.
        waitFor("three stored results", () -> backend.data().optJSONArray("speedtest_results").length() == 3);
    }

    @Test
    public void sendingResultsNeedsALoggedInUser() throws Exception {
        shortDownload();
        open();
        runToResults();

        mActivity.findViewById(R.id.send_results).performClick();
        // Without a stored user, the click only shows a toast.
        assertEquals("Please log in to send your results.", ShadowToast.getTextOfLatestToast());

        // A username and session token in the API preferences count as logged in, and the same
        // click then posts the result.
        app.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("token", backend.openSession("alice")).commit();
        mActivity.findViewById(R.id.send_results).performClick();
        waitFor("the confirmation", () -> "Your results were sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray sent = backend.data().getJSONArray("speedtest_sent");
        assertEquals(1, sent.length());
        assertEquals("alice", sent.getJSONObject(0).getString("username"));
    }

    @Test
    public void aSettingsErrorShowsTheErrorScreen() {
        // Without speedtest settings in the backend, the settings fetch fails and the 503 error
        // screen appears.
        backend.data().remove("speedtest");
        mActivity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        waitFor("the error", () -> shown(R.id.error_message));

        assertEquals("503. Service Unavailable", text(R.id.title));
        assertEquals("The speed test is not available right now.", text(R.id.error_message));
        // The error screen's button leads back to WelcomeActivity.
        mActivity.findViewById(R.id.button).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

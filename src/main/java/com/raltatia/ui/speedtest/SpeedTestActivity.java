/*
 * Runs a download speed test screen. On first creation the activity shows a loading fragment and
 * asks the backend for test settings. A good reply stores the grade thresholds, starts a
 * background socket connect to the download host and swaps in SpeedTestFragment, while failures
 * show ErrorFragment. SpeedTestFragment runs DownloadFilesTask, which measures connect latency and
 * throughput, feeds the speedometer, stores the result through the backend and swaps in
 * SpeedTestResultsFragment. That fragment grades the speed against the activity's thresholds,
 * offers a rerun and can submit the result for a logged-in user; every swap targets the one
 * R.id.fragment container.
 */
package com.raltatia.ui.speedtest;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity {

    private static final String TAG = SpeedTestActivity.class.getName();

    private Api mApi;
    /**
     * The three grade thresholds are compared directly with the measured speed, so they are in the
     * unit calculate returns, bits per second. They rise from slow to fast_2, and
     * SpeedTestResultsFragment reads them through the getters below.
     */
    private long mGradeSlow;
    private long mGradeFast1;
    private long mGradeFast2;
    /**
     * True from the moment a settings request is sent until onPause cancels it. onResume uses it
     * so it does not send a second request while one is still outstanding.
     */
    private boolean mSettingsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        mApi = Api.getInstance(getApplicationContext());
        // After recreation, the fragment manager restores the current fragment and the grades
        // come back from the saved state, so the settings are only fetched on a first create.
        if (savedInstanceState == null) {
            loadSpeedTest();
        } else {
            // onSaveInstanceState always writes this array with three entries, so the indexes here
            // match its order: slow, fast 1, fast 2.
            long[] grades = savedInstanceState.getLongArray("grades");
            mGradeSlow = grades[0];
            mGradeFast1 = grades[1];
            mGradeFast2 = grades[2];
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A settings request that onPause cancelled, or that a recreation dropped, is sent again
        // while the loading screen still shows.
        if (!mSettingsRequested && getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoadingFragment) {
            loadSpeedTestSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tag is the one the Api uses for the settings request. A reply that arrives after the
        // activity pauses is dropped, and the flag is cleared so onResume sends the request again.
        mApi.cancelAll("Api:getSpeedTestSettings");
        mSettingsRequested = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The grades come only from the settings reply or its defaults and are not refetched after
        // recreation. They must survive here, or a restored results fragment would grade against
        // zero thresholds.
        outState.putLongArray("grades", new long[]{mGradeSlow, mGradeFast1, mGradeFast2});
    }

    public long getGradeSlow() {
        return mGradeSlow;
    }

    public long getGradeFast1() {
        return mGradeFast1;
    }

    public long getGradeFast2() {
        return mGradeFast2;
    }

    /**
     * Used on first create and by the results screen's test-again button. It puts the loading
     * screen back first, because onResume re-requests settings only while a LoadingFragment is in
     * the container. State loss is allowed because the swap can run from a network callback after
     * state is saved.
     */
    private void loadSpeedTest() {
        Fragment fragment = LoadingFragment.newInstance(getString(R.string.speedtest_loading_settings));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.commitAllowingStateLoss();

        loadSpeedTestSettings();
    }

    private void loadSpeedTestSettings() {
        // Set before the request goes out, so an onResume that runs while the request is pending
        // does not send a duplicate.
        mSettingsRequested = true;
        mApi.getSpeedTestSettings(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with status 200 must carry download_url, expected_byte_size and
                    // location. If any of them is missing, the JSONException branch shows the JSON
                    // error screen instead of the test.
                    int status = response.getInt("status");
                    if (status == 200) {
                        String downloadUrl = response.getString("download_url");
                        int expectedSizeInBytes = response.getInt("expected_byte_size");
                        String isp;
                        JSONObject location = response.getJSONObject("location");
                        // The ISP name is optional in location and falls back to a string
                        // resource, so the speedometer and results always have text to show.
                        if (location.has("isp")) {
                            isp = location.getString("isp");
                        } else {
                            isp = getString(R.string.speedometer_default_isp);
                        }
                        // With no grades object the defaults apply. For example, a measured
                        // 12,000,000 bits per second is above 5,000,000 and at most 15,000,000, so
                        // it gets grade C.
                        if (response.has("grades")) {
                            JSONObject grades = response.getJSONObject("grades");
                            mGradeSlow = grades.getLong("slow");
                            mGradeFast1 = grades.getLong("fast_1");
                            mGradeFast2 = grades.getLong("fast_2");
                        } else {
                            mGradeSlow = 5000000;
                            mGradeFast1 = 15000000;
                            mGradeFast2 = 20000000;
                        }
                        // A connect to port 80 of the download host is started in the background
                        // and its outcome is ignored. It does not block showing the test fragment.
                        // If the URL is malformed the connect is skipped, but the fragment is
                        // still shown, and its start button then reports the init error.
                        try {
                            URL url = new URL(downloadUrl);
                            new InitialiseNetworkTask().execute(url);
                        } catch (MalformedURLException e) {
                            // ignore
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment, SpeedTestFragment.newInstance(downloadUrl, expectedSizeInBytes, isp));
                        transaction.commitAllowingStateLoss();
                    } else {
                        // Non-200 replies are expected to carry title and reason. The heading
                        // reads, for example, "404. Title", and a missing field falls into the
                        // JSON error branch.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String reason = response.getString("reason");
                        showErrorFragment(title, reason);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(getResources().getString(R.string.json_error_title),
                            getResources().getString(R.string.json_error_message));
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP-level failures in Volley land here instead of in onResponse, and
                // they get the communication error screen.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(getResources().getString(R.string.communication_error_title),
                        getResources().getString(R.string.communication_error_details));
            }
        });
    }

    /**
     * Opens and closes one TCP connection to port 80 of the host, waiting at most 15 seconds. Any
     * IOException, including a timeout, is swallowed, so the task never reports an outcome.
     */
    private class InitialiseNetworkTask extends AsyncTask<URL, Void, Void> {
        @Override
        protected Void doInBackground(URL... params) {
            try {
                Socket socket = new Socket();
                socket.setKeepAlive(false);
                socket.connect(new InetSocketAddress(params[0].getHost(), 80), 15 * 1000);
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
            return null;
        }
    }

    /**
     * This is public so both fragments can call it through their activity reference.
     */
    public void showErrorFragment(String title, CharSequence message) {
        ErrorFragment fragment = ErrorFragment.newInstance(title, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
        // Running the pending transaction at once attaches the new fragment before
        // setButtonDefaultAction is called on it. A plain commit would leave the fragment
        // unattached at that point.
        fragmentManager.executePendingTransactions();
        fragment.setButtonDefaultAction();
    }

    /**
     * Shows the speedometer with start and stop buttons and runs one DownloadFilesTask per start
     * press. All its settings come from the arguments bundle that newInstance fills, so they
     * survive recreation.
     */
    public static class SpeedTestFragment extends Fragment {

        private static final String ARG_DOWNLOAD_URL = "arg_download_url";
        private static final String ARG_EXPECTED_SIZE_IN_BYTES = "arg_expected_size_in_bytes";
        private static final String ARG_ISP = "arg_isp";

        private String mDownloadUrl;
        private int mExpectedSizeInBytes;
        private String mIsp;
        /**
         * This is set in onAttach and used to show errors, send results and swap fragments from
         * the task's callbacks on the main thread.
         */
        private SpeedTestActivity mSpeedTestActivity;

        private Speedometer mSpeedometer;
        private Button mStartTestButton;
        private Button mStopTestButton;

        /**
         * Holds the most recent task, or null before the first start. A new press replaces it, so
         * only the latest task can be cancelled.
         */
        private DownloadFilesTask mDownloadFilesTask;

        public static SpeedTestFragment newInstance(String downloadUrl, int expectedSizeInBytes, String isp) {
            SpeedTestFragment fragment = new SpeedTestFragment();
            Bundle args = new Bundle();
            args.putString(ARG_DOWNLOAD_URL, downloadUrl);
            args.putInt(ARG_EXPECTED_SIZE_IN_BYTES, expectedSizeInBytes);
            args.putString(ARG_ISP, isp);
            fragment.setArguments(args);
            return fragment;
        }

        public SpeedTestFragment() {
            // Required empty public constructor
        }

        /**
         * Both onAttach overloads exist because older platform versions call only the Activity
         * form and newer ones the Context form. Either one stores the host, and a host that is not
         * a SpeedTestActivity fails with a ClassCastException carrying the host's description.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mSpeedTestActivity = (SpeedTestActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mSpeedTestActivity = (SpeedTestActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // If no arguments are present, the URL and ISP stay null and the expected size stays
            // zero. A start press then fails with MalformedURLException and shows the init error.
            if (getArguments() != null) {
                mDownloadUrl = getArguments().getString(ARG_DOWNLOAD_URL);
                mExpectedSizeInBytes = getArguments().getInt(ARG_EXPECTED_SIZE_IN_BYTES);
                mIsp = getArguments().getString(ARG_ISP);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_speed_test, container, false);

            mSpeedometer = (Speedometer) view.findViewById(R.id.speedometer);
            mSpeedometer.setIsp(mIsp);

            mStartTestButton = (Button) view.findViewById(R.id.start);
            mStopTestButton = (Button) view.findViewById(R.id.stop);

            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is parsed on each press, and the buttons only switch after the task
                    // has started. A malformed URL therefore leaves the start button showing and
                    // replaces the whole screen with the error fragment.
                    try {
                        URL url = new URL(mDownloadUrl);
                        mDownloadFilesTask = new DownloadFilesTask(mExpectedSizeInBytes);
                        mDownloadFilesTask.execute(url);
                        mStartTestButton.setVisibility(View.GONE);
                        mStopTestButton.setVisibility(View.VISIBLE);
                        mStopTestButton.requestFocus();
                    } catch (MalformedURLException e) {
                        String title = getString(R.string.speedtest_error_title);
                        String message = getString(R.string.speedtest_init_error_message);
                        mSpeedTestActivity.showErrorFragment(title, message);
                    }
                }
            });
            mStartTestButton.requestFocus();

            mStopTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling does not reset the speedometer here; onCancelled on the task
                    // stops it once the background work returns.
                    cancelDownload();
                    mStartTestButton.setVisibility(View.VISIBLE);
                    mStartTestButton.requestFocus();
                    mStopTestButton.setVisibility(View.GONE);
                }
            });

            return view;
        }

        @Override
        public void onStop() {
            super.onStop();
            // Leaving the screen cancels any running download, so the transfer does not go on in
            // the background after the fragment stops.
            cancelDownload();
        }

        private void cancelDownload() {
            if (mDownloadFilesTask != null) {
                // Passing true interrupts the worker thread. The read loop also checks isCancelled
                // between reads and then returns the speed measured so far, which is discarded
                // because onPostExecute does not run after a cancel.
                mDownloadFilesTask.cancel(true);
            }
        }

        /**
         * Runs on a background thread: it measures TCP connect latency, then downloads the file
         * while timing it. Progress values are pairs of percent done and current speed, and the
         * result is the final speed in bits per second. A result of 0 together with
         * mExceptionThrown marks a failed download.
         */
        private class DownloadFilesTask extends AsyncTask<URL, Long, Long> {

            /**
             * The minimum time, in milliseconds, between two progress updates to the speedometer.
             */
            private static final int UPDATE_THRESHOLD = 100;
            private long mStartTime;
            /**
             * Written on the background thread and read in onPostExecute. It separates a failure
             * from a genuine zero result.
             */
            private Exception mExceptionThrown;
            private long mConnectionLatency;
            private int mExpectedSizeInBytes;

            public DownloadFilesTask(int expectedSizeInBytes) {
                mExpectedSizeInBytes = expectedSizeInBytes;
            }

            @Override
            protected Long doInBackground(URL... urls) {
                // Latency check
                mConnectionLatency = getLatency(urls[0].getHost());

                InputStream input = null;
                HttpURLConnection connection = null;
                int count;
                try {
                    connection = (HttpURLConnection) urls[0].openConnection();
                    // Caches are off and the connection is closed after use, so each run transfers
                    // the whole file over the network.
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "close");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    input = connection.getInputStream();
                    // The clock starts only once the response stream is open, so connect and
                    // request time are left out of the throughput.
                    mStartTime = System.currentTimeMillis();
                    long updateTime = System.currentTimeMillis();
                    long timeSinceUpdate = 0;
                    byte data[] = new byte[2048];
                    int totalBytesRead = 0;
                    // read returns -1 at end of stream. The loop re-checks the clock after each
                    // read, so a new progress update goes out once at least 100 ms have passed
                    // since the last one.
                    while ((count = input.read(data, 0, data.length)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return calculate(totalBytesRead);
                        }
                        totalBytesRead += count;
                        if (timeSinceUpdate >= UPDATE_THRESHOLD) {
                            // Percent done is based on the size the server announced. For example,
                            // 2,500,000 of an expected 10,000,000 bytes gives 25. It can pass 100
                            // if the file is larger than announced.
                            int progress = (int) ((double) totalBytesRead / (double) mExpectedSizeInBytes * 100d);
                            publishProgress((long)progress, calculate(totalBytesRead));
                            updateTime = System.currentTimeMillis();
                        }
                        timeSinceUpdate = System.currentTimeMillis() - updateTime;
                    }
                    return calculate(totalBytesRead);
                } catch (IOException e) {
                    mExceptionThrown = e;
                    // The zero is a placeholder; onPostExecute sees the stored exception and shows
                    // an error instead of this value.
                    return Long.valueOf(0);
                } finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        // Ignore
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            protected void onProgressUpdate(Long... progress) {
                // progress[0] is the percent and progress[1] the speed in bits per second, in the
                // order publishProgress sends them.
                mSpeedometer.update(progress[0].intValue(), progress[1]);
            }

            protected void onPostExecute(Long result) {
                // A failed download replaces the test screen with the error fragment and stores
                // nothing.
                if (mExceptionThrown != null) {
                    Log.e(TAG, !TextUtils.isEmpty(mExceptionThrown.getMessage()) ?
                            mExceptionThrown.getMessage() : mExceptionThrown.toString());
                    String title = getString(R.string.speedtest_error_title);
                    String message = getString(R.string.speedtest_error_message_exception);
                    mSpeedTestActivity.showErrorFragment(title, message);
                } else {
                    // The dial is set to 100 percent with the final speed. The result is then
                    // stored through the backend, and the screen moves to the results fragment,
                    // which carries its own copy of speed, latency and ISP.
                    mSpeedometer.update(100, result);
                    mSpeedTestActivity.sendResults(result, mConnectionLatency);
                    mStartTestButton.setVisibility(View.VISIBLE);
                    mStartTestButton.requestFocus();
                    mStopTestButton.setVisibility(View.GONE);
                    FragmentTransaction transaction = mSpeedTestActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment, SpeedTestResultsFragment.newInstance(result, mConnectionLatency, mIsp));
                    transaction.commitAllowingStateLoss();
                }
            }

            /**
             * This runs instead of onPostExecute after cancel, so a stopped test shows no results
             * and sends nothing.
             */
            protected void onCancelled(Long result) {
                mSpeedometer.stop();
            }

            /**
             * Measures the time of one TCP connect to port 80 of the host. A failed connect still
             * returns the time elapsed, up to about 15000 ms on timeout, and this value is
             * reported as latency.
             */
            private long getLatency(String host) {
                long startTime = System.currentTimeMillis();
                try {
                    Socket socket = new Socket();
                    socket.setKeepAlive(false);
                    socket.connect(new InetSocketAddress(host, 80), 15 * 1000);
                    socket.close();
                } catch (IOException e) {
                    // Ignore
                }
                long endTime = System.currentTimeMillis();
                return endTime - startTime;
            }

            /**
             * Converts bytes read since mStartTime into bits per second. For example, 1,250,000
             * bytes in 2000 ms gives 10,000,000 bits, divided by 2000 gives 5000, and times 1000
             * gives 5,000,000. The integer division before the multiply makes results whole
             * thousands, and zero elapsed time is treated as 1 ms to avoid dividing by zero.
             */
            private long calculate(long bytesRead) {
                long timeTaken = System.currentTimeMillis() - mStartTime;
                if (timeTaken == 0) {
                    timeTaken = 1;
                }
                return ((bytesRead * 8) / timeTaken) * 1000;
            }

        }

    }

    /**
     * Shows the graded outcome of one completed test. It reads the thresholds from the host
     * activity at view creation, so the activity's grades must already be set, either from the
     * settings reply or from restored state.
     */
    public static class SpeedTestResultsFragment extends Fragment {

        private static final String ARG_DOWNLOAD_SPEED = "arg_download_speed";
        private static final String ARG_LATENCY = "arg_latency";
        private static final String ARG_ISP = "arg_isp";

        private SpeedTestActivity mSpeedTestActivity;

        private long mDownloadSpeed;
        private long mLatency;
        private String mIsp;

        private TextView mResultView;
        private TextView mResultActionView;
        private TextView mResultGradeView;
        private TextView mIspView;
        private TextView mLatencyView;
        private TextView mDownloadView;
        private TextView mIconView;
        private Button mTestAgainButton;
        private Button mSendResultsButton;

        public static SpeedTestResultsFragment newInstance(long downloadSpeed, long latency, String isp) {
            SpeedTestResultsFragment fragment = new SpeedTestResultsFragment();
            Bundle args = new Bundle();
            args.putLong(ARG_DOWNLOAD_SPEED, downloadSpeed);
            args.putLong(ARG_LATENCY, latency);
            args.putString(ARG_ISP, isp);
            fragment.setArguments(args);
            return fragment;
        }

        public SpeedTestResultsFragment() {
            // Required empty public constructor
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mSpeedTestActivity = (SpeedTestActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mSpeedTestActivity = (SpeedTestActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mDownloadSpeed = getArguments().getLong(ARG_DOWNLOAD_SPEED);
                mLatency = getArguments().getLong(ARG_LATENCY);
                mIsp = getArguments().getString(ARG_ISP);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_speed_test_results, container, false);

            mIconView = (TextView) view.findViewById(R.id.speedtest_result_icon);
            mResultView = (TextView) view.findViewById(R.id.speedtest_result);
            mResultActionView = (TextView) view.findViewById(R.id.speedtest_result_action);
            mResultGradeView = (TextView) view.findViewById(R.id.speedtest_result_grade);
            // The bounds are inclusive and checked from lowest to highest. A speed of exactly
            // 5,000,000 with the default grades is still D, and anything above fast_2 is A.
            if (mDownloadSpeed <= mSpeedTestActivity.getGradeSlow()) {
                // Slow
                mIconView.setBackgroundResource(R.drawable.speedtest_face_slow);
                mResultView.setText(R.string.speedtest_result_slow);
                mResultActionView.setText(R.string.speedtest_result_action_slow);
                mResultGradeView.setText(R.string.speedtest_grade_d);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_slow));
            } else if (mDownloadSpeed <= mSpeedTestActivity.getGradeFast1()) {
                // Average
                mIconView.setBackgroundResource(R.drawable.speedtest_face_average);
                mResultView.setText(R.string.speedtest_result_fast_1);
                mResultActionView.setText(R.string.speedtest_result_action_average);
                mResultGradeView.setText(R.string.speedtest_grade_c);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_average));
            } else if (mDownloadSpeed <= mSpeedTestActivity.getGradeFast2()) {
                // Average
                mIconView.setBackgroundResource(R.drawable.speedtest_face_average);
                mResultView.setText(R.string.speedtest_result_fast_2);
                mResultActionView.setText(R.string.speedtest_result_action_average);
                mResultGradeView.setText(R.string.speedtest_grade_b);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_average));
            } else {
                // Fast
                mIconView.setBackgroundResource(R.drawable.speedtest_face_fast);
                mResultView.setText(R.string.speedtest_result_fast);
                // Only the fast result's action text takes a format argument, which is the app
                // name.
                mResultActionView.setText(getString(R.string.speedtest_result_action_fast, getString(R.string.app_name)));
                mResultGradeView.setText(R.string.speedtest_grade_a);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_fast));
            }
            mIspView = (TextView) view.findViewById(R.id.speedtest_result_isp);
            mIspView.setText(getString(R.string.speedtest_result_isp, mIsp));
            mLatencyView = (TextView) view.findViewById(R.id.speedtest_result_latency);
            // Latency is shown as the raw millisecond count that getLatency measured.
            mLatencyView.setText(getString(R.string.speedtest_result_latency_value, mLatency));
            mDownloadView = (TextView) view.findViewById(R.id.speedtest_result_download);
            mDownloadView.setText(format(mDownloadSpeed));
            mTestAgainButton = (Button) view.findViewById(R.id.test_again);
            mSendResultsButton = (Button) view.findViewById(R.id.send_results);

            mTestAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes back to the loading screen and fetches fresh settings and grades before
                    // another test can start.
                    mSpeedTestActivity.loadSpeedTest();
                }
            });
            mTestAgainButton.requestFocus();

            mSendResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Api api = Api.getInstance(mSpeedTestActivity);
                    // Only logged-in users can submit a result. Others get a toast and no request
                    // is made.
                    if (!api.isLoggedIn()) {
                        Toast.makeText(mSpeedTestActivity, R.string.speedtest_login, Toast.LENGTH_LONG).show();
                    } else {
                        // Unlike sendResults in the activity, this submission reports success or
                        // failure to the user with a toast.
                        api.sendSpeedTestResult(mDownloadSpeed, mLatency, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int status = response.getInt("status");
                                    if (status == 200) {
                                        Toast.makeText(mSpeedTestActivity, R.string.speedtest_results_sent, Toast.LENGTH_LONG).show();
                                    } else {
                                        String title = response.getString("status") + ". " + response.getString("title");
                                        String reason = response.getString("reason");
                                        Toast.makeText(mSpeedTestActivity, title + ":" + reason, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                                    Toast.makeText(mSpeedTestActivity,
                                        getResources().getString(R.string.json_error_message), Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                                Toast.makeText(mSpeedTestActivity,
                                    getResources().getString(R.string.communication_error_details), Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                }
            });

            return view;
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        /**
         * Formats bits per second with a decimal prefix. For example, 5,000,000 gives
         * log(5e6)/log(1000), about 2.23, so exp is 2, the prefix is M and the value is 5.0. Zero
         * is shown as 0 with an M prefix, values under 1000 show no prefix, and a long reaches at
         * most exp 6, which is E.
         */
        private String format(long number) {
            if (number == 0) {
                return getString(R.string.speedtest_result_format_speed, 0, "M");
            }
            if (number < 1000) {
                return getString(R.string.speedtest_result_format_speed, number, "");
            }
            int exp = (int) (Math.log(number) / Math.log(1000));
            String prefix = "" + "KMGTPE".charAt(exp - 1);
            return getString(R.string.speedtest_result_format_speed,
                    (double) number / Math.pow(1000, exp),
                    prefix);
        }

    }

    /**
     * Called automatically after each completed test with the device description. Any failure is
     * only logged and never shown to the user, which keeps it separate from the optional send
     * button on the results screen.
     */
    private void sendResults(long downloadSpeed, long latency) {
        mApi.storeSpeedTestResult(downloadSpeed, latency, getDeviceName(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        if (status != 200) {
                            String title = response.getString("status") + ". " + response.getString("title");
                            String reason = response.getString("reason");
                            Log.e(TAG, title + ":" + reason);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                }
            });
    }

    /**
     * Builds a line such as manufacturer, model, then "Android" and the release string, separated
     * by spaces.
     */
    private String getDeviceName() {
        return Build.MANUFACTURER
                + " " + Build.MODEL
                + " Android " + Build.VERSION.RELEASE;
    }

}

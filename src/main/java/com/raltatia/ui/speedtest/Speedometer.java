/*
 * Shows the provider, speed and progress of a speed test in three text views and a bar inflated
 * from one layout. Every constructor runs init, which finds the child views and sets the idle
 * state, so update, stop and setIsp may be called at any time after construction. formatSpeed
 * scales speeds into decimal units before they reach the format string.
 */
package com.raltatia.ui.speedtest;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatia.ui.R;

/**
 * The speed test's gauge: the internet provider, the current download speed, and how much of the
 * test file has arrived. update() is called while the download runs, stop() when it is cancelled.
 */
public class Speedometer extends LinearLayout {

    private static final String TAG = Speedometer.class.getName();
    private static final String PREFIXES = "KMGTPE";

    private TextView mIspView;
    private TextView mSpeedView;
    private ProgressBar mProgressBar;
    private TextView mProgressView;

    public Speedometer(Context context) {
        super(context);
        init(context);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.speedometer, this, true);

        mIspView = (TextView) findViewById(R.id.speedometer_isp);
        mSpeedView = (TextView) findViewById(R.id.speedometer_speed);
        mProgressBar = (ProgressBar) findViewById(R.id.speedometer_bar);
        mProgressView = (TextView) findViewById(R.id.speedometer_progress);

        // A maximum of 100 lets update pass its percent straight to the bar.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mSpeedView.setText(formatSpeed(0));
        mProgressView.setText(R.string.speedometer_ready);
    }

    public void setIsp(String isp) {
        // Null and empty both hide the line entirely rather than showing an empty provider.
        if (TextUtils.isEmpty(isp)) {
            mIspView.setVisibility(View.GONE);
        } else {
            mIspView.setVisibility(View.VISIBLE);
            mIspView.setText(getContext().getString(R.string.speedometer_isp, isp));
        }
    }

    /**
     * @param percent       share of the expected size downloaded so far; shown within 0..100
     * @param bitsPerSecond the current download speed
     */
    public void update(int percent, long bitsPerSecond) {
        // Out-of-range values are clamped before display, so 120 shows as 100 and -5 as 0.
        int shown = Math.max(0, Math.min(100, percent));
        mProgressBar.setProgress(shown);
        mProgressView.setText(getContext().getString(R.string.speedometer_progress, shown));
        mSpeedView.setText(formatSpeed(bitsPerSecond));
    }

    /**
     * The test was cancelled: the gauge goes back to zero.
     */
    public void stop() {
        mProgressBar.setProgress(0);
        mProgressView.setText(R.string.speedometer_stopped);
        mSpeedView.setText(formatSpeed(0));
    }

    private String formatSpeed(long bitsPerSecond) {
        if (bitsPerSecond < 1000) {
            // Below 1000 the raw value is shown with no prefix, and a negative speed shows as 0.
            return getContext().getString(R.string.speedometer_speed, (double) Math.max(0, bitsPerSecond), "");
        }
        // exp is the power of 1000 in the value, capped at the last prefix. For example, 2500000
        // bps gives about 2.13 and so exp 2, shown as 2.5 with prefix M.
        int exp = Math.min(PREFIXES.length(), (int) (Math.log((double) bitsPerSecond) / Math.log(1000d)));
        return getContext().getString(R.string.speedometer_speed,
                (double) bitsPerSecond / Math.pow(1000d, exp),
                String.valueOf(PREFIXES.charAt(exp - 1)));
    }
}

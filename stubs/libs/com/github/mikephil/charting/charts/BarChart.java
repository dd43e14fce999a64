/*
 * Stand-in for MPAndroidChart (not served by any registry): a bar chart view that keeps its
 * BarData and groups bars on request.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {

    private boolean mFitBars = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BarData getBarData() {
        return getData();
    }

    /**
     * With true, the x range is padded by half a bar on each side so that edge bars show whole.
     */
    public void setFitBars(boolean enabled) {
        // Only stored here and never read; the library widens the x range by half a bar width at
        // each end on its next data calculation.
        mFitBars = enabled;
    }

    /**
     * Groups the bars of the chart's data. See BarData.groupBars.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        BarData data = getBarData();
        if (data == null) {
            throw new IllegalStateException("There is no bar data to group");
        }
        data.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }
}

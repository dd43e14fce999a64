/*
 * Stand-in for MPAndroidChart (not served by any registry): one bar, either a single value or a
 * stack of values whose sum is the bar's height.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] mYVals;

    public BarEntry(float x, float y) {
        super(x, y);
        mYVals = null;
    }

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        // The library also derives stack ranges and positive/negative sums here.
        mYVals = yVals;
    }

    private static float sum(float[] values) {
        float sum = 0f;
        if (values != null) {
            for (float value : values) {
                sum += value;
            }
        }
        return sum;
    }
}

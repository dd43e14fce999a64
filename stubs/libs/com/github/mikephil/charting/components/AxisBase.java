/*
 * Stand-in for MPAndroidChart (not served by any registry): the axis settings the playback
 * analytics overlay uses. It only keeps them.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private float mAxisMinimum = Float.NaN;

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    /**
     * NaN until a minimum is set.
     */
    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        // Only stored; the library also stops the data from overriding this minimum.
        mAxisMinimum = min;
    }
}

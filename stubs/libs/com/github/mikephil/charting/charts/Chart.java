/*
 * Stand-in for MPAndroidChart (not served by any registry): a plain view that keeps the data and
 * the settings it is given (axes, legend, description, visible range and view position). It does
 * not draw the data.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewX;
    private float mViewY;
    private YAxis.AxisDependency mViewAxis = YAxis.AxisDependency.LEFT;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null until data is set, and again after setData(null).
     */
    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // Only schedules a redraw; the library's version also recalculates axis ranges and the
        // legend from the data.
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    /**
     * The widest x range shown at once, in x units.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * Scrolls so that xValue is the left edge of the view, with yValue read against the axis.
     */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        // Only stored for later reading, with no scrolling, unlike the library, which moves its
        // viewport to these values.
        mViewX = xValue;
        mViewY = yValue;
        mViewAxis = axis;
        invalidate();
    }
}

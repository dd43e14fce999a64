/*
 * Stand-in for MPAndroidChart (not served by any registry): a chart's left or right value axis.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /**
     * The axis a data set's values are read against.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }
}

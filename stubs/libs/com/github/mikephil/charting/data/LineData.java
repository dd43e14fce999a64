/*
 * Stand-in for MPAndroidChart (not served by any registry): the data sets of a line chart.
 */
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {

    public LineData() {
    }
}

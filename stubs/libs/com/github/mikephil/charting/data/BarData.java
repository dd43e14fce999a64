/*
 * Stand-in for MPAndroidChart (not served by any registry): the data sets of a bar chart, the
 * bar width in x units, and the grouping of bars that share an index.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarData extends ChartData<IBarDataSet> {

    private float mBarWidth = 0.85f;

    public BarData() {
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    /**
     * Puts the i-th bar of every data set side by side in group i. A group is
     * sets * (barWidth + barSpace) + groupSpace wide, group 0 starts at fromX, and each bar's x is
     * its centre.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int sets = getDataSetCount();
        if (sets < 2) {
            // IllegalStateException here, where the library throws a plain RuntimeException; the
            // library also calls notifyDataChanged after placing bars.
            throw new IllegalStateException("Grouping bars needs at least two data sets");
        }

        int groups = 0;
        for (int k = 0; k < sets; k++) {
            groups = Math.max(groups, getDataSetByIndex(k).getEntryCount());
        }

        float groupWidth = sets * (mBarWidth + barSpace) + groupSpace;
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (int k = 0; k < sets; k++) {
                IBarDataSet dataSet = getDataSetByIndex(k);
                if (i < dataSet.getEntryCount()) {
                    dataSet.getEntryForIndex(i).setX(x + barSpace / 2f + mBarWidth / 2f);
                }
                x += mBarWidth + barSpace;
            }
        }
    }
}

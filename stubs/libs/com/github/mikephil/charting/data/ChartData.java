/*
 * Stand-in for MPAndroidChart (not served by any registry): the data sets of one chart, in the
 * order they were added, so that index lookups and counts are those of the data given.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<T> mDataSets = new ArrayList<>();

    public void addDataSet(T dataSet) {
        if (dataSet != null) {
            mDataSets.add(dataSet);
        }
    }

    /**
     * Null when there is no data set at that index.
     */
    public T getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /**
     * Adds the entry to the data set at that index. Nothing happens when there is none.
     */
    @SuppressWarnings("unchecked")
    public void addEntry(Entry entry, int dataSetIndex) {
        T dataSet = getDataSetByIndex(dataSetIndex);
        if (dataSet != null) {
            ((IDataSet<Entry>) dataSet).addEntry(entry);
        }
    }

    /**
     * The entries of all data sets together.
     */
    public int getEntryCount() {
        int count = 0;
        for (T dataSet : mDataSets) {
            count += dataSet.getEntryCount();
        }
        return count;
    }

    /**
     * Tells the data that entries changed. This stand-in keeps nothing derived from them.
     */
    public void notifyDataChanged() {
    }
}

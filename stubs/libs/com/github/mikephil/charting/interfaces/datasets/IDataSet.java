/*
 * Stand-in for MPAndroidChart (not served by any registry): the data-set calls the playback
 * analytics overlay makes through the interface type.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    boolean addEntry(T entry);

    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    void setLabel(String label);
}

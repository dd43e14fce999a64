/*
 * Stand-in for MPAndroidChart (not served by any registry): a labelled list of entries with the
 * look settings the playback analytics overlay gives it. The entries are kept in the order added.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private final List<T> mEntries = new ArrayList<>();
    private String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private List<Integer> mValueTextColors = new ArrayList<>();
    private float mValueTextSize = 17f;
    private boolean mDrawValues = true;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    /**
     * A null list starts the set empty.
     */
    public DataSet(List<T> entries, String label) {
        if (entries != null) {
            mEntries.addAll(entries);
        }
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        mValueTextColors.add(Color.BLACK);
    }

    @Override
    public boolean addEntry(T entry) {
        if (entry == null) {
            return false;
        }
        // Only appended; the library also widens the set's min and max for the new entry.
        return mEntries.add(entry);
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * The first colour, which is the only one unless a list was set.
     */
    public int getColor() {
        return mColors.get(0);
    }

    public void setColor(int color) {
        mColors = new ArrayList<>();
        mColors.add(color);
    }

    public List<Integer> getColors() {
        return mColors;
    }

    public void setColors(List<Integer> colors) {
        mColors = new ArrayList<>(colors);
    }

    public void setValueTextColors(List<Integer> colors) {
        mValueTextColors = new ArrayList<>(colors);
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTextSize(float size) {
        // Stored as given, where the library converts the size from dp to pixels.
        mValueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }
}

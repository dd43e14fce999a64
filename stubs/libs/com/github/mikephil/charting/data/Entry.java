/*
 * Stand-in for MPAndroidChart (not served by any registry): one chart point.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private float mX;
    private float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setX(float x) {
        mX = x;
    }
}

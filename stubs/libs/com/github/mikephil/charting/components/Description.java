/*
 * Stand-in for MPAndroidChart (not served by any registry): a chart's description label
 * settings.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

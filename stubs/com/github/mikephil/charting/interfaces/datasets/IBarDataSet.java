/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which no registry
 * serves; not the real library. It keeps what it is given; the chart draws one plain bar per
 * entry, scaled to the largest, with its label.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    String[] getStackLabels();

    int getColor(int index);
}

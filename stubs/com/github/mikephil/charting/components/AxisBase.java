/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which no registry
 * serves; not the real library. It keeps what it is given; the chart draws one plain bar per
 * entry, scaled to the largest, with its label.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter mAxisValueFormatter;
    protected int mLabelCount = 6;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled;
    protected float mSpaceMin;
    protected float mAxisMinimum;
    protected boolean mCustomAxisMin;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return mAxisValueFormatter;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setSpaceMin(float space) {
        mSpaceMin = space;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void resetAxisMinimum() {
        mCustomAxisMin = false;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }
}

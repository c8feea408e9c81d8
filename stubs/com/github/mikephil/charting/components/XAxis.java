/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which no registry
 * serves; not the real library. It keeps what it is given; the chart draws one plain bar per
 * entry, scaled to the largest, with its label.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private XAxisPosition mPosition = XAxisPosition.TOP;

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}

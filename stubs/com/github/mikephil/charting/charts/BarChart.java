/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which no registry
 * serves; not the real library. It keeps what it is given; the chart draws one plain bar per
 * entry, scaled to the largest, with its label, the largest figure of the left axis and the legend.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view that holds the chart settings and its data and draws the data's entries as bars.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private BarData data;
    private boolean pinchZoom = true;
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean highlightFullBar;
    private int animationDurationX;
    private int animationDurationY;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return pinchZoom;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public boolean isDrawValueAboveBarEnabled() {
        return drawValueAboveBar;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBar = enabled;
    }

    public void animateX(int durationMillis) {
        animationDurationX = durationMillis;
    }

    public void animateY(int durationMillis) {
        animationDurationY = durationMillis;
    }

    /**
     * One bar per entry of the data sets, side by side in the set's first colour, drawn from the
     * zero line and scaled between the left axis' minimum (a fixed one, else the smallest entry or
     * 0) and the largest entry (parts below a fixed minimum are cut off), its x axis label under
     * it; above them the left axis' largest figure and, on the right, the legend (the sets' stack
     * labels), each in its text colour.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        List<BarEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float max = 0f;
        float min = 0f;
        for (IBarDataSet set : data == null ? new ArrayList<IBarDataSet>() : data.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                entries.add(set.getEntryForIndex(i));
                colors.add(set.getColor(0));
                max = Math.max(max, set.getEntryForIndex(i).getY());
                min = Math.min(min, set.getEntryForIndex(i).getY());
            }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        float bottom = getHeight() - paint.getTextSize() * 1.5f;
        float top = paint.getTextSize() * 1.5f;
        float width = entries.isEmpty() ? 0 : getWidth() / (float) entries.size();
        if (axisLeft.isAxisMinCustom()) min = Math.min(axisLeft.getAxisMinimum(), max);
        float zero = max <= min ? bottom : bottom - (bottom - top) * Math.max(0f, -min) / (max - min);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            paint.setColor(colors.get(i));
            float y = max <= min ? zero : bottom - (bottom - top) * (Math.max(min, entry.getY()) - min) / (max - min);
            canvas.drawRect(i * width + width / 8, Math.min(y, zero), (i + 1) * width - width / 8, Math.max(y, zero), paint);
            paint.setColor(xAxis.getTextColor());
            String label = xAxis.getValueFormatter() == null ? "" : xAxis.getValueFormatter().getFormattedValue(entry.getX(), xAxis);
            canvas.drawText(label, i * width + width / 8, getHeight() - paint.descent(), paint);
        }
        paint.setColor(axisLeft.getTextColor());
        if (axisLeft.isEnabled()) canvas.drawText(String.valueOf(Math.round(max)), 0, paint.getTextSize(), paint);
        paint.setColor(legend.getTextColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        List<String> names = new ArrayList<>();
        for (IBarDataSet set : data == null ? new ArrayList<IBarDataSet>() : data.getDataSets())
            names.add(TextUtils.join(", ", set.getStackLabels()));
        if (legend.isEnabled()) canvas.drawText(TextUtils.join(", ", names), getWidth(), paint.getTextSize(), paint);
    }
}

/*
 * Builds a bar chart of money totals from a list of rows, each holding a timestamp, an income and
 * an outcome. settingChats styles the axes and legend, turns each row into one bar entry at x =
 * row position, and labels the x axis through the shared months list. The annualReports argument
 * picks the series: stacked outcome and income, income only, outcome only, or profit. The report
 * argument picks the date format of the labels. Bar colours come from MATERIAL_COLORS or
 * getColors, and labels from getDateText.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import guru.gnom_dev.R;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class Charts {
    /**
     * Static label buffer shared by every call: filled in the row loop, passed to the axis
     * formatter, then cleared. Because it is static, two settingChats calls running at once would
     * mix their labels.
     */
    static List<String> months = new ArrayList<>();
    /**
     * These three legend strings are read once, at class load, from the DBTools context. That
     * context must exist before Charts is first touched, and the strings keep the language in
     * force at that moment.
     */
    static String income = DBTools.getContext().getResources().getString(R.string.event_income_text);
    static String outcome = DBTools.getContext(). getResources().getString(R.string.event_outcome_text);
    static String profit = DBTools.getContext().getResources().getString(R.string.profit);

    /**
     * listGraphics rows are {timestamp, income, outcome}. annualReports selects the series: 0 is
     * stacked outcome and income, 1 is income, 2 is outcome, 3 is income minus outcome. Any other
     * value adds no entries. report selects the label format that getDateText uses. Returns the
     * same chart it was given.
     */
    public static BarChart settingChats(BarChart barChart,int annualReports, List<double []> listGraphics,int report){
        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(false);
        barChart.setHighlightFullBarEnabled(false);
        YAxis left = barChart.getAxisLeft();
        // Bars start from zero by default. Only profit mode can lift this floor, once a value
        // falls below zero.
        left.setAxisMinimum(0f);
        Context context = DBTools.getContext();
        left.setTextColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context,R.attr.fore_color_descr_def)));
        barChart.getAxisRight().setEnabled(false);
        barChart.animateX(2000);
        barChart.animateY(2000);
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // With granularity 1, at most one label is drawn per whole x index, so up to twelve period
        // labels show.
        xAxis.setLabelCount(12);
        xAxis.setSpaceMin(0.5f);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setTextColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context,R.attr.fore_color_descr_def)));
        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
        l.setTextColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context,R.attr.fore_color_descr_def)));

        ArrayList<BarEntry> values = new ArrayList<>();
        String[] legend = {};
        int countStack = 0;

        // The loop stops one short of the list size, so the last row is never charted. Row i is
        // placed at x = i.
        for (int i = 0; i < listGraphics.size() - 1; i++) {
            double[] incomeOutcomeArr = listGraphics.get(i);
            float incomeAmount = (float) incomeOutcomeArr[1];
            float outcomeAmount = (float) incomeOutcomeArr[2];
            float profileAmount = incomeAmount - outcomeAmount;
            // String.valueOf keeps only the text of the SpannableString, so the label added here
            // is plain text.
            months.add(String.valueOf(getDateText((long) incomeOutcomeArr[0], report)));
            if (annualReports == 0) {
                // Outcome comes first in the stack. This order lines up with getColorsArr(2),
                // which returns MATERIAL_COLORS[0] then [1].
                float [] array = {outcomeAmount, incomeAmount};
                BarEntry barEntry = new BarEntry(i, array, null);
                legend = new String[] {outcome, income};
                countStack = 2;
                values.add(barEntry);
            }
            else if (annualReports == 1) {
                float [] array = {incomeAmount};
                BarEntry barEntry = new BarEntry(i, array, null);
                legend = new String[]{income};
                values.add(barEntry);
            }
            else if (annualReports == 2) {
                float [] array = {outcomeAmount};
                BarEntry barEntry = new BarEntry(i, array, null);
                legend = new String[]{outcome};
                values.add(barEntry);
            }
            else if(annualReports == 3){
                // For a negative profit, the zero floor is cleared so that bars below zero stay
                // visible. For example, income 100 and outcome 250 give -150, and the axis then
                // scales automatically to include it.
                if (profileAmount < 0) left.resetAxisMinimum();
                float [] array = {profileAmount};
                BarEntry barEntry = new BarEntry(i, array, null);
                legend = new String[]{profit};
                values.add(barEntry);
            }
        }
        // IndexAxisValueFormatter maps x index i to months.get(i), which matches the i used for
        // each entry.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(months));
        BarDataSet set1;
        // The existing data set is reused only when the chart already holds more than one set. In
        // every other case a fresh BarData with a single set is built.
        if (barChart.getData() != null &&
                barChart.getData().getDataSetCount() > 1) {
            set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.setStackLabels(legend);
            // countStack is 2 only in mode 0, so only the stacked chart gets a two-colour array.
            // The other modes get a single colour.
            if (countStack == 2) {
                set1.setColors(getColorsArr(countStack));
            }else
                set1.setColors(new int[]{getColors(annualReports)});
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(values, "");
            set1.setStackLabels(legend);
            set1.setBarBorderWidth(.5f);
            if (countStack == 2) {
                set1.setColors(getColorsArr(countStack));
            }else
                set1.setColors(new int[]{getColors(annualReports)});
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            // Values drawn on the bars go through ChartsValueFormatter, which shows whole numbers
            // with grouping.
            data.setValueFormatter(new ChartsValueFormatter());
            data.setValueTextColor(Color.WHITE);
            barChart.notifyDataSetChanged();
            barChart.setData(data);
        }
        barChart.invalidate();
        // Clearing the buffer lets the next call start from an empty label list.
        months.clear();
        return barChart;
    }
    /**
     * The order matters: index 0 colours outcome and index 1 colours income in a stack. getColors
     * returns these same values for modes 2, 1 and the rest.
     */
    private static final int[] MATERIAL_COLORS = {
            ColorTemplate.rgb("#ce381d"),
            ColorTemplate.rgb("#02c662"),
            ColorTemplate.rgb("#1454b9")
    };
    /**
     * Copies the first count colours. A count above 3 makes System.arraycopy throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] getColorsArr(int count) {
        int[] colors = new int[count];
        System.arraycopy(MATERIAL_COLORS, 0, colors, 0, count);
        return colors;
    }
    /**
     * Mode 1 gets the income colour and mode 2 the outcome colour, matching the stacked chart.
     * Mode 3 and any other value get the third colour.
     */
    private static int getColors(int selectedReport){
        int color;
        if(selectedReport == 1)
            color = ColorTemplate.rgb("#02c662");
        else if(selectedReport == 2)
            color = ColorTemplate.rgb("#ce381d");
        else
            color = ColorTemplate.rgb("#1454b9");
        return color;
    }
    /**
     * report 3 labels by year, 2 by abbreviated month and two-digit year, and 1 by the system
     * short date. All three are underlined.
     */
    private static SpannableString getDateText(long date,int report){
        switch (report) {
            case 3: {
                return GUIUtils.getUnderlinedString(DateUtils.format(date, "yyyy"));
            }
            case 2: {
                return GUIUtils.getUnderlinedString(DateUtils.format(date,"MMM yy"));
            }
            case 1: {
                return GUIUtils.getUnderlinedString(DateUtils.toShortDateSystemString(date));
            }
        }

        // Any other report value gives an empty label, so the axis shows no text for that bar.
        return new SpannableString("");
    }
}

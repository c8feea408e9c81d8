/*
 * Formats bar values as whole numbers with digit grouping, for BarData.setValueFormatter.
 */
package guru.gnom_dev.ui.controls;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class ChartsValueFormatter implements IValueFormatter{
    private final DecimalFormat mFormat;

    public ChartsValueFormatter() {
        // The pattern has no fraction digits, so DecimalFormat rounds (half-even by default) and
        // groups by locale. For example, 1234567.6 becomes "1,234,568" in an English locale.
        mFormat = new DecimalFormat("###,###,###,###");
    }
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }
}

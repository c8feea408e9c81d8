/*
 * Builds recycled month pages for a pager, inflating one widget_calendar_month layout per position
 * out of 2000. The position is handed to the CalendarMonthWidget as its month index.
 * getPositionForToday maps today's date id to that same index so the pager can open on the current
 * month. setCurrentItem stores the chosen date and asks for a refresh.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.controls.CalendarClickListener;
import guru.gnom_dev.ui.controls.CalendarMonthWidget;

public class CalendarMonthsPagerAdapter extends RecyclingPagerAdapter {
    private final Context context;
    private final CalendarClickListener listener;
    private Long selected;

    public CalendarMonthsPagerAdapter(Context context, CalendarClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void setCurrentItem(Long currentDate) {
        selected = currentDate;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 2000;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled page view is reused as it is, and only a null convertView is inflated, so
        // each bind must reset the widget's month and listener.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.widget_calendar_month, parent, false);

        CalendarMonthWidget calendar = (CalendarMonthWidget) convertView.findViewById(R.id.calendar);
        calendar.notifyDataSetChanged(position);
        calendar.setOnCalendarClickListener(listener);
        return convertView;
    }

    @Override
    protected int getPositionForToday() {
        int todayId = DatesServices.getDate(DateUtils.getTodayId()).id;
        return DateUtils.getMonthIdx(todayId);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void dispose()
    {

    }
}

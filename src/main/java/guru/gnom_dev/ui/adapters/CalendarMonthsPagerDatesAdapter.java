/*
 * Builds 60 recycled month pages for picking dates, starting at the month that contains the
 * current time. Each page gets a month id of year * 100 + month. It also gets a list of dates from
 * a factory set with setDataSourceFactory, or an empty list when no factory is set. The mode given
 * to the constructor is applied to every page, and dispose drops the factory.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.controls.CalendarDatesClickAdapter;
import guru.gnom_dev.ui.controls.CalendarMonthForDatesWidget;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public class CalendarMonthsPagerDatesAdapter extends RecyclingPagerAdapter {
    private final Context context;
    private final CalendarDatesClickAdapter listener;
    private Long selected;
    private int _mode;

    private Func1<Integer, List<DateSynchEntity>> sourceFactory;

    public CalendarMonthsPagerDatesAdapter(Context context, CalendarDatesClickAdapter listener, int mode) {
        this.listener = listener;
        this.context = context;
        _mode = mode;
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
        return 60;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.widget_calendar_month_for_date, parent, false);

        if(position > 60)
            position = 0;

        CalendarMonthForDatesWidget calendar = (CalendarMonthForDatesWidget) convertView.findViewById(R.id.calendar);

        calendar.setMode(_mode);
        // Page n shows the month n months after the current month's start; for example, position 2
        // is two months ahead.
        long dateStart = DateUtils.getMonthStart(System.currentTimeMillis());
        long dateN = DateUtils.addMonth(dateStart, position);

        int year = DateUtils.getYear(dateN);
        int month = DateUtils.getMonth(dateN);
        // Month 3 of a year Y yields Y * 100 + 3. The value is kept in a field and overwritten by
        // each bind, so it holds the last page bound.
        currentMonthId = year * 100 + month;
        calendar.setDataSource(currentMonthId, getDates(position));
        calendar.setOnCalendarClickListener(listener);
        // The tag carries the page position, for example pageNo4 for position 4.
        convertView.setTag("pageNo"+position);
        return convertView;
    }

    private int currentMonthId;

    /**
     * Calls the factory with the page position, so the factory decides which dates each month page
     * marks.
     */
    private List<DateSynchEntity> getDates(int position) {
        if(sourceFactory != null)
        {
            return sourceFactory.call(position);
        }

        return new ArrayList<>();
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
        sourceFactory = null;
    }

    public void setDataSourceFactory(Func1<Integer, List<DateSynchEntity>> fact)
    {
        sourceFactory = fact;
    }
}

/*
 * Holds one day's working periods in two forms, a "start-stop;start-stop" formula of longs and a
 * list of [start, stop] pairs, plus display text such as "9-13, 14:30-18". A formula is parsed
 * into periods, while a period list is first shifted to day offsets and then written out as a
 * formula. The static instances carry only a label, with no formula or periods.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.R;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DayWorkTime {
    /**
     * These are created when the class loads and read strings through DBTools.getContext, so that
     * call has to return a context by then.
     */
    public static DayWorkTime byScheduleInstance = new DayWorkTime(null, DBTools.getContext().getString(R.string.regular_schedule));
    public static DayWorkTime workingDayInstance = new DayWorkTime(null, DBTools.getContext().getString(R.string.working_day_text));
    public static DayWorkTime nonWorkingDayInstance = new DayWorkTime(null, DBTools.getContext().getString(R.string.non_working_day_text));
    public static DayWorkTime otherInstance = new DayWorkTime(null, DBTools.getContext().getString(R.string.other_text));
    private String formula;
    private String text;
    private List<long[]> periods;

    /**
     * A null formula leaves formula, periods and text all null.
     */
    public DayWorkTime(String formula) {
        if (formula != null) {
            this.formula = formula;
            buildPeriods();
        }
    }

    public DayWorkTime(String formula, String text) {
        if (formula != null) {
            this.formula = formula;
            buildPeriods();
        }
        this.text = text;
    }

    public DayWorkTime(List<long[]> periods) {
        this.periods = correctPeriods(periods);
        buildFormula();
    }

    /**
     * If the first start is under one day in milliseconds, the values are taken as offsets
     * already. Otherwise each value after the first period's day start is reduced by it, for
     * example dayStart + 32400000 becomes 32400000. The arrays passed in are changed in place.
     */
    private List<long[]> correctPeriods(List<long[]> periods) {
        if (periods.size() == 0 || periods.get(0)[0] < 86400000L)
            return periods;
        //Поправка на начало дня, если время переданное в таймштампе начинается со вчера
        long dayStart = DateUtils.getDayStart(periods.get(0)[0]);
        for (long[] p : periods) {
            p[0] = p[0] > dayStart ? p[0] - dayStart : p[0];
            p[1] = p[1] > dayStart ? p[1] - dayStart : p[1];
        }
        return periods;
    }

    /**
     * Splits on ";" and then on "-", so a part without "-" or with a non-number makes this throw.
     * The trailing ", " is cut from the text.
     */
    private void buildPeriods() {
        if (formula == null)
            return;
        String[] pp = formula.split(";");
        periods = new ArrayList<>(pp.length);
        StringBuilder sb = new StringBuilder();
        for (String interval : pp) {
            String[] ii = interval.split("-");
            long start = Long.parseLong(ii[0]);
            long stop = Long.parseLong(ii[1]);
            periods.add(new long[]{start, stop});
            sb.append(getTime(start)).append("-").append(getTime(stop)).append(", ");
        }
        sb.setLength(sb.length() - 2);
        this.text = sb.toString();
    }

    /**
     * An empty or null list gives a null formula and empty text.
     */
    private void buildFormula() {
        if (periods == null || periods.size() == 0) {
            formula = null;
            text = "";
            return;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder textBuilder = new StringBuilder();
        for (long[] period : periods) {
            sb.append(period[0]).append("-").append(period[1]).append(";");
            textBuilder.append(getTime(period[0])).append("-").append(getTime(period[1])).append(", ");
        }
        sb.setLength(sb.length() - 1);
        textBuilder.setLength(textBuilder.length() - 2);
        this.formula = sb.toString();
        this.text = textBuilder.toString();
    }

    /**
     * Minutes are left out when they are zero, for example 9:00 shows as "9" and 9:05 as "9:05".
     */
    private String getTime(long value) {
        int[] hm = DateUtils.getHourAndMinuteFromUTC(value);
        return "" + hm[0] + (hm[1] != 0 ? String.format(Locale.getDefault(), ":%02d", hm[1]) : "");
    }

    @Override
    public String toString() {
        return text;
    }


    public String getFormula() {
        return formula;
    }

    public List<long[]> getWorkingPeriods() {
        return periods;
    }
}

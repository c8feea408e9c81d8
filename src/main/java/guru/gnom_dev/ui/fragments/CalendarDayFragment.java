/*
 * Shows one calendar day: on resume it loads the day's bookings for the selected employees, or for
 * the current account, into the day widget. It then builds a finance summary panel with income,
 * outcome, net total and optional per-employee salaries. The panel has a short and a full form,
 * chosen by the extended preference "CALENDAR_INFO_PANEL_STATE"; a click on the panel flips that
 * preference and a preference listener applies it. An "update_gui" change reruns the resume logic,
 * and the listener lives from onViewCreated to onDestroyView. Static helpers open the event editor
 * for a time range.
 */
package guru.gnom_dev.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.SalaryStatisticsEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;
import guru.gnom_dev.ui.controls.CalendarDayWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CalendarDayFragment extends GnomFragment {

    /**
     * Argument key under which newInstance stores the day id and onHandleArguments reads it back.
     */
    private static final String BUNDLE_CALENDAR = "BUNDLE_CALENDAR";

    /**
     * Evaluated once per instance when the fragment is constructed; setupSumLayout uses it as one
     * of the conditions for computing salaries.
     */
    private boolean canUseSalary = ChildAccountEntity.canUseSalary();

    @BindView(R.id.calendar)
    CalendarDayWidget widget;
    @BindView(R.id.sumLayout)
    View sumLayout;
    @BindView(R.id.pastDayOverlayLayout)
    View pastDayOverlayLayout;
    @BindView(R.id.expandImage)
    ImageView expandImage;
    @BindView(R.id.shortInfoPanel)
    View shortInfoPanel;
    @BindView(R.id.fullInfoPanel)
    View fullInfoPanel;
    @BindView(R.id.incomeTextView)
    TextView incomeTextView;
    @BindView(R.id.outcomeTextView)
    TextView outcomeTextView;
    @BindView(R.id.totalTextView)
    TextView totalTextView;
    @BindView(R.id.total2TextView)
    TextView total2TextView;
    @BindView(R.id.salaryLayout)
    View salaryLayout;
    @BindView(R.id.employeeSalaryTextView)
    TextView employeeSalaryTextView;
    /**
     * Created in onViewCreated with the hosting MainActivity and disposed in onDestroyView.
     */
    private CalendarClickAdapter calendarClickListener;
    /**
     * Day identifier from the arguments; converted to ticks through DateUtils when a timestamp is
     * needed, and compared with DateUtils.getTodayId() to mark past days.
     */
    private int dayId;

    public CalendarDayFragment() {
    }

    /**
     * Static, so all instances share it: it holds the ticks of the day of whichever fragment
     * handled its arguments last.
     */
    public static long lastUsedCalendar;

    public static CalendarDayFragment newInstance(int dateId) {
        CalendarDayFragment fragment = new CalendarDayFragment();
        Bundle bundle = new Bundle();

        bundle.putInt(BUNDLE_CALENDAR, dateId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onHandleArguments(Bundle bundle) {
        // A missing key falls back to day id 0.
        dayId = bundle.getInt(BUNDLE_CALENDAR, 0);

        long ticks = DateUtils.convertDayIdToTicks(dayId);
        lastUsedCalendar = ticks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_week_day, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays null when the layout has no calendar widget; setupSumLayout then finds no
        // bookings, sums nothing and hides the panel.
        HashMap<Integer, List<BookingSynchEntity>> daySchedule = null;
        if (widget != null) {
            long ticks = DateUtils.convertDayIdToTicks(dayId);

            int[] others = ChildAccountEntity.getSelectedAsArray();
            // With no employees selected, fall back to the current account alone; a current
            // account id of 0 leaves the array null.
            if (others == null || others.length == 0) {
                others = ChildAccountEntity.getCurrentAccountId() != 0 ? new int[]{ChildAccountEntity.getCurrentAccountId()} : null;
            }

            // The result is keyed by account id, each entry holding that account's bookings; the
            // same map feeds both the widget and the summary.
            daySchedule = ScheduleSettings.getDaySchedule(others, DatesServices.getDates(dayId, others), true, true);

            widget.notifyDataSetChanged(ticks, daySchedule);
        }

        // Runs even without a widget, so the panel's visibility is still reset.
        setupSumLayout(daySchedule);
    }

    /**
     * Fills and shows the summary only when finance is usable, at least one day-sum setting is on,
     * the views exist and the current account may read its own stats; otherwise the panel ends up
     * hidden. Any exception hides the panel, reapplies the expanded state and is rethrown.
     */
    private void setupSumLayout(HashMap<Integer, List<BookingSynchEntity>> daySchedule) {
        boolean visible = false;
        try {
            if (PaymentLogic.canUseFinance(null)) {
                // show covers bookings that start before tomorrow's start; showF covers bookings
                // that start after it (see the active test below).
                boolean show = SettingsServices.getBool("show_day_sum", true);
                boolean showF = SettingsServices.getBool("show_day_sum_f", false);

                if (show || showF) {
                    if (widget != null && sumLayout != null && ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_READ_OWN_STATS)) {


                        int[] others = ChildAccountEntity.getSelectedAsArray();
                        // Kept only when more than one employee is selected and the admin show-all
                        // preference is off; a nonzero count pushes the panel down by the
                        // employees panel height.
                        int othersCount = others != null && others.length > 1 && !ExtendedPreferences.getBool("admin_show_all_events", false) ? others.length : 0;
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) sumLayout.getLayoutParams();
                        lp.setMargins(0, othersCount > 0 ? (int) getResources().getDimension(R.dimen.calendar_employees_panel_height) : 0, 0, 0);
                        sumLayout.setLayoutParams(lp);

                        int[] totalCounts = ChildAccountEntity.getTotalCounts();
                        // Salaries are computed only when this account may use salary and the
                        // first total count is positive.
                        boolean shouldCalcSalary = totalCounts != null && canUseSalary && totalCounts[0] > 0;

                        List<SalaryStatisticsEntity> summs = new ArrayList<>();
                        List<ChildAccountEntity> accounts = ChildAccountEntity.getAll();

                        // Non-admins are summed over their own account only; admins also get the
                        // salary total added to outcome.
                        boolean admin = ChildAccountEntity.getCurrent().isAdmin();

                        long startDate = DateUtils.getDayStart(DateUtils.convertDayIdToTicks(dayId));
                        // Tomorrow is measured from the current time, not from the viewed day, so
                        // for a past day every booking starts before nextDate.
                        long nextDate = DateUtils.getTomorrowStart();

                        double income = 0, outcome = 0;
                        if (daySchedule != null) {
                            // a booking shared by several employees is summed only once
                            Set<Object> ids = new HashSet<>();
                            for (Integer key : daySchedule.keySet()) {
                                // Non-admins skip every other account's bookings.
                                if (!admin && !ChildAccountEntity.isCurrentAccount(key)) {
                                    continue;
                                }

                                // One salary entry per account that passes the filter, even if
                                // none of its bookings is active.
                                SalaryStatisticsEntity summ = new SalaryStatisticsEntity(key);
                                summs.add(summ);

                                for (BookingSynchEntity item : daySchedule.get(key)) {
                                    // Bookings without an id are ignored entirely.
                                    if (item.id != null) {
                                        // Counts when not canceled, ending on this day (endDt - 1
                                        // keeps a booking that ends exactly at the next day's
                                        // start on this day), and either starting before tomorrow
                                        // and done (with show) or starting after tomorrow's start
                                        // (with showF). Example: today with only show on, a done
                                        // 10:00–11:00 booking counts, an undone one does not; a
                                        // booking starting exactly at nextDate never counts.
                                        boolean active = !item.isCanceled() && startDate == DateUtils.getDayStart(item.endDt - 1)
                                                && ((show && item.startDt < nextDate) || (showF && item.startDt > nextDate))
                                                && (item.isDone() || item.startDt > nextDate);

                                        // Applied per account, so a booking shared by several
                                        // employees adds to each one's salary, unlike income and
                                        // outcome.
                                        if (active && shouldCalcSalary) {
                                            summ.applyEventForSalary(item, ChildAccountEntity.getById(key, accounts));
                                        }

                                        // The id is recorded even for inactive bookings; activity
                                        // depends only on the booking, so whichever account sees
                                        // it first gives the same result.
                                        if (!ids.contains(item.id)) {
                                            ids.add(item.id);

                                            if (active) {
                                                income += item.getIncome();
                                                outcome += item.getOutcome();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        StringBuilder sb = new StringBuilder();
                        double salarySum = 0;
                        if (shouldCalcSalary) {
                            for (SalaryStatisticsEntity sum : summs) {
                                salarySum += sum.salary;
                                // Name prefixes appear only when there is more than one employee.
                                // With several employees, an entry with zero salary also gets its
                                // amount and line break.
                                if (summs.size() > 1) {
                                    sb.append(sum.getChildAccount().getShortcut()).append(": ");
                                }
                                if (summs.size() > 1 || sum.salary > 0) {
                                    sb.append(MathUtils.toMoney(sum.salary));
                                    // Compared by reference; the last entry gets no trailing line
                                    // break. Example: two employees with 100 and 0 yield two
                                    // "shortcut: amount" lines; a single employee with 0 yields an
                                    // empty text.
                                    if (sum != summs.get(summs.size() - 1)) {
                                        sb.append("\n");
                                    }
                                }
                            }
                        }

                        // Admins see employee salaries as an outgoing cost of the day.
                        if (admin) {
                            outcome += salarySum;
                        }

                        salaryLayout.setVisibility(salarySum > 0 ? View.VISIBLE : View.GONE);

                        // With no income and no outcome the panel stays hidden, and the salary
                        // text is left unchanged.
                        if (income != 0 || outcome != 0) {
                            incomeTextView.setText("+" + String.format("%1$,.2f", income));
                            outcomeTextView.setText("-" + String.format("%1$,.2f", outcome));
                            // Both total views get the same net value, coloured positive when
                            // income covers outcome, zero included.
                            totalTextView.setText(String.format("%1$,.2f", income - outcome));
                            total2TextView.setText(String.format("%1$,.2f", income - outcome));

                            totalTextView.setTextColor(ContextCompat.getColor(getContext(), income - outcome >= 0 ? R.color.positive : R.color.negative));
                            total2TextView.setTextColor(ContextCompat.getColor(getContext(), income - outcome >= 0 ? R.color.positive : R.color.negative));

                            if (salarySum > 0) {
                                employeeSalaryTextView.setText(sb);
                            }

                            visible = true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Hidden before rethrowing, so a failed calculation leaves no figures from an earlier
            // pass showing.
            if (sumLayout != null) {
                sumLayout.setVisibility(View.GONE);
                updateSumLayoutExpandedState(ExtendedPreferences.getBool("CALENDAR_INFO_PANEL_STATE", false));
            }
            throw e;
        }

        if (sumLayout != null) {
            sumLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            updateSumLayoutExpandedState(ExtendedPreferences.getBool("CALENDAR_INFO_PANEL_STATE", false));

            if (visible) {
                // The past-day overlay is updated only when the panel is shown.
                pastDayOverlayLayout.setVisibility(dayId < DateUtils.getTodayId() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Switches between the short and full panels; returns early when the full panel already
     * matches, so the arrow only rotates on a real change. The arrow turns 0 to 180 degrees on
     * expand and back on collapse, around its centre over 500 ms, and fill-after keeps the final
     * angle.
     */
    private void updateSumLayoutExpandedState(boolean visible) {
        if ((fullInfoPanel.getVisibility() == View.VISIBLE) == visible) {
            return;
        }

        shortInfoPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
        fullInfoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);

        RotateAnimation animation;

        animation = new RotateAnimation(visible ? 0 : 180, visible ? 180 : 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(500);

        expandImage.startAnimation(animation);
    }

    /**
     * Swallowing IllegalStateException covers Fragment calls such as getResources made while the
     * fragment is detached, since the listener can fire after the view is gone.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onExtendedPrefsChangedListener = (sharedPreferences, key) -> {
        try {
            switch (key) {
                case "CALENDAR_INFO_PANEL_STATE":
                    updateSumLayoutExpandedState(ExtendedPreferences.getBool("CALENDAR_INFO_PANEL_STATE", false));
                    break;
                case "update_gui":
                    onResume();
                    break;
            }
        } catch (IllegalStateException ex) {
            // ignored
        }
    };

    @OnClick(R.id.sumLayout)
    public void onExpandFinancePanelClick() {
        // Only flips the stored preference; each registered listener then applies it to its panel.
        boolean needExpand = !ExtendedPreferences.getBool("CALENDAR_INFO_PANEL_STATE", false);
        ExtendedPreferences.setBool("CALENDAR_INFO_PANEL_STATE", needExpand);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with the unregister call in onDestroyView.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);

        // The cast requires the host activity to be a MainActivity.
        calendarClickListener = new CalendarClickAdapter((MainActivity) getActivity());

        widget.setOnCalendarClickListener(calendarClickListener);
        // The process duration comes from the "duration" setting, 60 minutes by default.
        widget.setProcessDuration(SettingsServices.getInt("duration", 60, 10), TimeUnit.MINUTES);
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, so preference changes cannot reach views that are being torn down.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);

        if (widget != null) {
            if (calendarClickListener != null) {
                calendarClickListener.dispose();
                calendarClickListener = null;
            }

            widget.setOnCalendarClickListener(null);
            widget.setOnClickListener(null);
            // A null widget makes onResume skip loading and leaves the summary hidden.
            widget = null;
        }

        if (expandImage != null) {
            // Fill-after keeps the arrow's rotation, so it is cleared explicitly.
            expandImage.clearAnimation();
        }

        super.onDestroyView();
    }

    public static void onOpenManageBooking(MainActivity activity, long startDt, long endDt, String notes) {
        int eventType = SettingsServices.getInt("def_event_type", 0);
        // Stored event types below 3 collapse to 0: for example 2 becomes 0 while 5 passes
        // through.
        if (eventType < 3) {
            eventType = 0;
        }

        onOpenManageBooking(activity, startDt, endDt, eventType, notes);
    }

    public static void onOpenManageBooking(MainActivity activity, long startDt, long endDt, int eventType, String notes) {
        // Every booking opened through these helpers passes true as the third argument to
        // EventActivity.openForEvent.
        EventActivity.openForEvent(activity, startDt, endDt, true, eventType, notes);
    }
}

/*
 * Lets the user edit the schedule of individual dates on a month calendar. A date header click
 * toggles the day between working and non-working. A body click opens a menu of day work time
 * options, and a long click opens a badges dialog that can also start copying the schedule. Every
 * edit recomputes the date's working periods, records the date in changedDates under its id and
 * redraws the view. Custom hours are edited in PreferenceWorkingHoursActivity:
 * currentProcessingDate holds the date until onActivityResult applies the returned periods to it.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayWorkTime;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.showview.ShowcaseHelperBase;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

import rx.exceptions.OnErrorNotImplementedException;

public class PreferenceScheduleDetailsActivity extends PreferenceScheduleDetailsActivityBase {

    /**
     * Request code for the working-hours screen; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int WORKING_HOURS_ACTIVITY = 15;

    @Override
    protected ShowcaseHelperBase getShowcaseHelper() {
        return new PreferenceScheduleDetailsActivityShowcaseHelper();
    }

    @Override
    protected void onDateHeaderClick(DateSynchEntity date) {
        setWorkingDay(date, !date.isWorking);
    }

    @Override
    protected void onDateBodyClick(DateSynchEntity date) {
        showChooseTimeMenu(date);
    }

    @Override
    protected void onDateLongClick(DateSynchEntity date) {
        showChooseDateImage(date);
    }

    @Override
    protected void copyDateData(DateSynchEntity targetDate, DateSynchEntity sourceDate) {
        targetDate.copyAllFrom(sourceDate);
    }

    @Override
    protected int getCalendarDisplayMode() {
        return 0;
    }

    /**
     * Forces the day to working or non-working whatever the employee's rule says, and records it
     * in changedDates; a later edit of the same id replaces the earlier entry.
     */
    protected void setWorkingDay(DateSynchEntity date, boolean isWorking) {
        date.isWorking = isWorking;
        date.setScheduleSpecialWorking(isWorking);
        date.setWorkingPeriods();
        changedDates.put(date.id, date);
        updateView();
    }

    private void setRegularDay(DateSynchEntity date) {
        // Clearing the special schedule returns the date to its employee's rule, so isWorking is
        // recomputed from that rule for the date's ticks.
        date.setSchedule(null);
        date.isWorking = ScheduleSettings.getInstance(date.employeeId).isWorkingDayAccordingToRule(date.getTicks());
        date.setWorkingPeriods();
        changedDates.put(date.id, date);
        updateView();
    }

    private void showChooseTimeMenu(DateSynchEntity date) {
        CustomAlertDialog<DayWorkTime> dlg = new CustomAlertDialog<>();
        dlg.setUp(this, DatesServices.getDayWorkTimeList(), response -> {
            // A cancelled or empty choice leaves the date unchanged, and only the first selected
            // item is used.
            if (response == null || response.size() <= 0) return;
            DayWorkTime time = response.get(0);
            // Options are matched by identity against the shared instances; any other item is
            // treated as a preset, whose working periods the last branch applies directly.
            if (time == DayWorkTime.byScheduleInstance) {
                setRegularDay(date);
            } else if (time == DayWorkTime.workingDayInstance) {
                setWorkingDay(date, true);
            } else if (time == DayWorkTime.nonWorkingDayInstance) {
                setWorkingDay(date, false);
            } else if (time == DayWorkTime.otherInstance) {
                // onActivityResult applies the returned periods to this field and does not read a
                // date back from the result.
                currentProcessingDate = date;
                Intent intent = new Intent(this, PreferenceWorkingHoursActivity.class);
                intent.putExtra("date", date.getTicks());
                // The week day is sent one higher than getWeekDay returns, so 0 is sent as 1.
                intent.putExtra("specialWeekDay", date.getWeekDay()+1);
                // Each period's start and end are flattened into one integer list: periods {a,b}
                // and {c,d} become [a,b,c,d], and onActivityResult pairs them up again.
                List<long[]> periods = date.setWorkingPeriods();
                ArrayList<Integer> periodsList = new ArrayList<>();
                for(long[] period : periods){
                    periodsList.add((int)period[0]);
                    periodsList.add((int)period[1]);
                }
                intent.putIntegerArrayListExtra("periods", periodsList);
                startActivityForResult(intent, WORKING_HOURS_ACTIVITY);
            } else {
                DatesServices.setSpecialSchedule(date, time.getWorkingPeriods(), false);
                date.setWorkingPeriods();
                changedDates.put(date.id, date);
                updateView();
            }
        });
        dlg.show();
    }

    private void showChooseDateImage(DateSynchEntity date) {
        // Badges and schedule copying are available only when PaymentLogic allows business use;
        // otherwise a long click does nothing.
        if(!PaymentLogic.canUseBusiness(null)) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A one-element array lets the badge view's callback, which is created before the dialog
        // exists, close the dialog once builder.show() has stored it.
        final AlertDialog[] alertDialog = new AlertDialog[1];
        builder.setTitle(DateUtils.toDateString(date.getTicks()))
                .setCancelable(true)
                .setView(DatesServices.getDateBadgesView(this, date, () -> {
                    if (alertDialog[0] != null) alertDialog[0].cancel();
                    alertDialog[0] = null;
                }))
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        // The copy option is offered only outside copy mode; choosing it enters copy mode with
        // this date as the source that copyDateData later copies from.
        if(!isCopyMode()) {
            builder.setNeutralButton(getString(R.string.copy_schedule), (dialog, which) -> {
                setCopyMode(true, false);
                setSourceDateToCopy(date);
            });
        }
        alertDialog[0] = builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result for the working-hours request is handled, so a cancelled edit
        // leaves the date as it was.
        if (resultCode == RESULT_OK && requestCode == WORKING_HOURS_ACTIVITY && intent != null) {
            try {
                if (intent.getExtras() != null) {
                    ArrayList<Integer> periods = intent.getExtras().getIntegerArrayList("periods");
                    // With no periods or no pending date there is nothing to apply.
                    if (periods == null || currentProcessingDate == null) return;
                    List<long[]> intervals = new ArrayList<>();
                    // The integers are read back as start/end pairs, so the list must have even
                    // length; [a,b,c,d] gives the intervals {a,b} and {c,d}.
                    for (int i = 0; i < periods.size(); i += 2) {
                        intervals.add(new long[]{periods.get(i),periods.get(i+1)});
                    }
                    // An empty list means no hours were left, so the date becomes a non-working
                    // day rather than a special schedule with no intervals.
                    if (intervals.size() == 0){
                        DatesServices.setWorkingDay(currentProcessingDate, false);
                    } else {
                        DatesServices.setSpecialSchedule(currentProcessingDate, intervals, false);
                    }
                    currentProcessingDate.setWorkingPeriods();
                    changedDates.put(currentProcessingDate.id, currentProcessingDate);
                    updateView();
                    // The month pager's adapter is notified as well, so its pages redraw with the
                    // new periods.
                    pagerMonths.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }
    }

    @Override
    public View getShowcaseViewByKey(String section) {
        switch (section){
            case "general":
                return pagerMonths;
        }
        // Only the "general" key is known; any other key throws instead of returning null.
        throw new OnErrorNotImplementedException("Unknown showcase key " + section, new Throwable());
    }
}

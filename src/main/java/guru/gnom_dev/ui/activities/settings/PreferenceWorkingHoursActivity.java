/*
 * Opens a single-day hours editor, either for the employee's stored schedule or for a custom day
 * described by intent extras. A schedule JSON extra or a special weekday switches it into custom
 * mode, and a periods extra seeds that day's start, finish and breaks. The shared editor is then
 * built for one day slot. On back or home, saveAData stores the breaks and either saves the
 * schedule or returns the day's working periods and the schedule JSON to the caller.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.entities_pack.DayWorkTime;
import guru.gnom_dev.misc.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PreferenceWorkingHoursActivity extends PreferenceSetTimeBaseActivity {
    /**
     * The day slot being edited; it stays 7 unless a special weekday is passed in.
     */
    private int specialWeekDayIndex = 7;

    protected void onCreate(Bundle state) {
        ScheduleSettings.reset();
        int weekDay = getIntent().getIntExtra("specialWeekDay", -1);
        String scheduleSettings = getIntent().getStringExtra("scheduleJson");
        if (!TextUtils.isEmpty(scheduleSettings)) {
            try {
                // A custom-schedule instance is filled from the JSON. If parsing fails, no
                // schedule is set, and custom mode below falls back to a fresh id -1 instance.
                ScheduleSettings schedule = ScheduleSettings.getInstance(-1);
                schedule.loadSettings(scheduleSettings);
                setSchedule(schedule);
            }catch (JSONException exc){
                // nothing to do
            }
        }
        // Custom mode is turned on after setSchedule, so a loaded schedule is kept rather than
        // replaced.
        if (!TextUtils.isEmpty(scheduleSettings) || weekDay != -1) {
            setInCustomScheduleChangingMode(true);
        }
        if (weekDay != -1) {
            specialWeekDayIndex = ScheduleSettings.weekDayToIndex(weekDay);
        }
        if (weekDay != -1) {
            // The periods list is the start, then break start and finish pairs, then the finish:
            // [s, b1, f1, e] gives hours s to e and one break b1 to f1. Start and finish also set
            // the schedule's time frame.
            ArrayList<Integer> array = getIntent().getIntegerArrayListExtra("periods");
            if (array != null) {
                if (array.size() > 0) {
                    getSchedule().setStartTimeFrame(array.get(0));
                    getSchedule().setWorkingDayStartTime(specialWeekDayIndex, array.get(0));
                    getSchedule().setFinishTimeFrame(array.get(array.size() - 1));
                    getSchedule().setWorkingDayFinishTime(specialWeekDayIndex, array.get(array.size() - 1));
                    ArrayList<int[]> breaks = new ArrayList<>();
                    for (int i = 1; i < array.size() - 1; i += 2) {
                        int[] periods = new int[]{array.get(i), array.get(i + 1)};
                        breaks.add(periods);
                    }
                    getSchedule().setWorkingDayBreaks(specialWeekDayIndex, breaks);
                }
            }
        } else {
            specialWeekDayIndex = 7;
        }
        // The schedule and slot are ready before super.onCreate runs; the title set by the base
        // class is then replaced, by the date when a date extra is given.
        super.onCreate(state);
        String title = getString(R.string.activity_settings_working_time_text);
        long date = getIntent().getLongExtra("date", -1);
        setTitle(date > -1
                ? DateUtils.toLongNoYearDateString(this, date, false)
                : title);
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        String label = getString(R.string.frame_pref3_default_working_time);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds only the one slot chosen in onCreate.
        defineWeekDayTimeSettings(inflater, specialWeekDayIndex, label);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In custom mode, home saves and finishes when validation passes and consumes the event;
        // otherwise the base handling runs.
        if (inCustomScheduleChangingMode() && (item.getItemId() == android.R.id.home)) {
            if (validateData()) {
                saveAData();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        // Back saves only valid data, then always continues with the default handling.
        if (validateData()) {
            saveAData();
        }
        super.onBackPressed();
    }

    public void saveAData() {
        // Breaks are clipped and stored before either branch reads the schedule.
        saveWeekDayBreaks(specialWeekDayIndex);
        if (!inCustomScheduleChangingMode()) {
            getSchedule().save();
        } else {
            // The working periods are flattened into a list of start and finish values cast to
            // int.
            List<long[]> periods = getSchedule().getDayWorkingPeriodsBySchedule(specialWeekDayIndex);
            ArrayList<Integer> periodsShort = new ArrayList<>();
            for (long[] period : periods) {
                periodsShort.add((int) period[0]);
                periodsShort.add((int) period[1]);
            }
            // An empty day is not added to the work-time list, but an empty periods extra is still
            // returned.
            if (periodsShort.size() > 0) {
                DatesServices.putDayWorkTimeToList(new DayWorkTime(periods));
            }
            getIntent().putIntegerArrayListExtra("periods", periodsShort);
            getIntent().putExtra("scheduleJson", getSchedule().toString());
            // The caller gets the periods and the schedule JSON in the same intent it sent.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

}

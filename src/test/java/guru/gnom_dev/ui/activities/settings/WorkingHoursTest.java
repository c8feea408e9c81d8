/*
 * Robolectric tests of the schedule settings screens. They cover the schedule screen opened for an
 * account, the working-hours editor it launches for a result, the day-details screen and the
 * time-zone chooser. setUp starts each test from fresh process state and a signed-in account, with
 * all showcases dismissed. Edits go through a fixed chain of dialogs: edit icon, confirmation,
 * first-day picker, the changes themselves, then a save confirmation. Stored values are checked on
 * a ScheduleSettings instance fetched after ScheduleSettings.reset(). One test follows the saved
 * hours into the time-slots screen, running its background query by hand and polling the editor
 * for its HTML.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import androidx.core.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.TimeSlotsActivity;

/**
 * Schedule settings → "default working time": the working-hours screen edits the schedule passed
 * to it, the schedule screen saves it for the days from today on, and the free time slots follow.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkingHoursTest {

    /**
     * One hour in milliseconds, 3,600,000. Day offsets are built as shift × 24 × HOUR.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() throws Exception {
        // Fresh process state comes first, then sign-in, so the new account's defaults are what
        // each test sees.
        SignedInTestData.freshProcess();
        SignedInTestData.signIn();
        ShowcaseDA.getInstance().dismissAll();
    }

    @After
    public void tearDown() {
        // Runs whatever the test left queued on the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newDefaultWorkingHoursAreSavedAndCutTheFreeSlots() throws Exception {
        Intent open = new Intent(SignedInTestData.context(), PreferenceScheduleActivity.class);
        // The schedule is opened for the current account's id, passed as the employeeId extra.
        open.putExtra("employeeId", ChildAccountEntity.getCurrentAccountId());
        PreferenceScheduleActivity schedule = Robolectric.buildActivity(PreferenceScheduleActivity.class, open).setup().get();
        String label = schedule.getString(R.string.frame_pref3_default_working_time) + ": ";
        // A new account starts with default hours from 8 to 18. time() formats them as the screen
        // shows them.
        assertNotNull(ShownTexts.find(schedule.getWindow().getDecorView(), label + time(8) + " - " + time(18)));

        // the group's edit icon: confirm, take today as the first day, and the schedule is editable
        startEditing(schedule, DialogInterface.BUTTON_POSITIVE);

        // Only the label, without the times, is passed to find. The same TextView is read again
        // after the result comes back.
        TextView defaultTime = ShownTexts.find(schedule.getWindow().getDecorView(), label);
        clickableParent(defaultTime).performClick();
        idle();
        // The hours editor is started for a result. Building it from this intent gives it the
        // schedule the schedule screen passed.
        Intent hoursIntent = shadowOf(schedule).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceWorkingHoursActivity.class.getName(), hoursIntent.getComponent().getClassName());
        PreferenceWorkingHoursActivity hours = Robolectric.buildActivity(PreferenceWorkingHoursActivity.class, hoursIntent).setup().get();
        pickTime(hours.findViewById(R.id.buttonTimeFrom), 10);
        pickTime(hours.findViewById(R.id.buttonTimeTo), 15);
        assertEquals(time(10), ((TextView) hours.findViewById(R.id.buttonFrom)).getText().toString());
        // Back finishes the editor and sets its result.
        hours.onBackPressed();
        idle();
        assertTrue(hours.isFinishing());
        // Robolectric does not deliver results between separately built activities, so the
        // editor's result code and intent are handed to the schedule screen by hand.
        shadowOf(schedule).receiveResult(hoursIntent, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());
        // The row shows 10 to 15 before anything is saved.
        assertEquals(label + time(10) + " - " + time(15), defaultTime.getText().toString());

        // save: confirm that the days from the first day on take the new schedule
        save(schedule);

        // The stored hours are read from an instance fetched after reset(). Start and finish are
        // both read for day index 7.
        ScheduleSettings.reset();
        ScheduleSettings stored = ScheduleSettings.getInstance(0);
        assertEquals(time(10), DateUtils.toTimeString(stored.getWorkingWeekDayStart(7)));
        assertEquals(time(15), DateUtils.toTimeString(stored.getWorkingWeekDayFinish(7)));

        // the next working day's (Mon-Fri) free one-hour slots lie within 10:00-15:00
        int shift = 1;
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a value of % 7 < 2 means
        // Saturday (0) or Sunday (1). If today is Friday: shift 1 is Saturday, shift 2 is Sunday,
        // shift 3 is Monday, where the loop stops. The extra HOUR keeps the timestamp inside the
        // target date when a day is 23 or 25 hours long.
        while (DateUtils.mkCalendar(DateUtils.getTodayStart() + shift * 24 * HOUR + HOUR).get(Calendar.DAY_OF_WEEK) % 7 < 2)
            shift++;
        // These keys set the slots screen to one day, the one shift days ahead, with 60-minute
        // slots, which is what the expected list below assumes.
        ExtendedPreferences.setInt("TIME_SLOTS_START_SHIFT", shift);
        ExtendedPreferences.setInt("TIME_SLOTS_DAY_COUNT", 1);
        ExtendedPreferences.setInt("TIME_SLOTS_DURATION", 60);
        // The slot hours are computed from the target day's midnight.
        long day = DateUtils.getDayStart(DateUtils.getTodayStart() + shift * 24 * HOUR + HOUR);
        // as TimeSlotsActivityTest opens it: the slot grid is sized before the query returns
        List<Runnable> queued = new ArrayList<>();
        // Async tasks are collected instead of run, so the activity can lay out for 100 ms first
        // and the queued tasks can run after that.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        TimeSlotsActivity slots;
        try {
            slots = Robolectric.buildActivity(TimeSlotsActivity.class, new Intent()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Runnable r : queued) r.run();
        } finally {
            // The executor is reset even on failure, so later tests run async tasks normally.
            ShadowPausedAsyncTask.reset();
        }
        String html = waitForHtml(slots);
        StringBuilder expected = new StringBuilder();
        // Builds the start times of hours 10 to 14 joined by ", ". The 14 o'clock slot is the last
        // one that ends by 15:00.
        for (int hour = 10; hour < 15; hour++)
            expected.append(hour == 10 ? "" : ", ").append(DateUtils.toTimeString(day + hour * HOUR));
        // The "<br>" after 14:00 means no later slot follows on that line. The check on 9 o'clock
        // below rules out an earlier start.
        assertTrue(html, html.contains(expected + "<br>"));
        assertFalse(html, html.contains(DateUtils.toTimeString(day + 9 * HOUR)));
    }

    @Test
    public void breakWhoseFinishIsSetBeforeItsStartIsNotSavedInverted() {
        PreferenceWorkingHoursActivity hours = Robolectric.buildActivity(PreferenceWorkingHoursActivity.class).setup().get();
        // a new break (13:00-14:00), then its finish set to 12:00
        hours.findViewById(R.id.addBreakView).performClick();
        idle();
        ViewGroup breaks = hours.findViewById(R.id.breaksPanel);
        View added = breaks.getChildAt(breaks.getChildCount() - 1);
        pickTime(added.findViewById(R.id.buttonTimeTo), 12);
        // Back leaves the editor, which saves the breaks checked below.
        hours.onBackPressed();
        idle();

        ScheduleSettings.reset();
        // The breaks for day index 7 are read from a new instance; there must be at least one.
        List<int[]> stored = ScheduleSettings.getInstance(0).getWorkingDayBreaks(7);
        assertFalse(stored.isEmpty());
        // Every stored break must have its start at or before its finish.
        for (int[] gap : stored)
            assertTrue(gap[0] + " > " + gap[1], gap[0] <= gap[1]);
    }

    @Test
    public void copyModeOnTheDaysScheduleShowsItsCopyPanel() {
        PreferenceScheduleDetailsActivity details = Robolectric.buildActivity(PreferenceScheduleDetailsActivity.class).setup().get();
        idle();
        // Choosing the copy menu item must show copyLayout1.
        shadowOf(details).clickMenuItem(R.id.action_copy);
        idle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.copyLayout1).getVisibility());
    }

    private static String time(int hour) {
        // Formats an hour of today the way the screens do, so expected and shown texts match.
        return DateUtils.toTimeString(DateUtils.getTodayStart() + hour * HOUR);
    }

    private static View clickableParent(View view) {
        // Returns the first clickable view, starting with the given one and going up.
        while (!view.isClickable())
            view = (View) view.getParent();
        return view;
    }

    /** Taps a from/to control and sets the hour in the time picker it opens. */
    private static void pickTime(View control, int hour) {
        // The control opens an android.app.TimePickerDialog, which is taken as the latest dialog.
        control.performClick();
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // out of touch mode the clock's hour field holds the focus, and losing it puts back the
        // hour it had when it got it: a finger on the clock leaves no field focused
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        // Only the hour is chosen; the minute is always 0.
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String waitForHtml(TimeSlotsActivity activity) throws InterruptedException {
        jp.wasabeef.richeditor.RichEditor editor = activity.findViewById(R.id.editor);
        // Polls up to 200 times at 50 ms, about ten seconds, idling between polls, because getHtml
        // stays null until the editor's content arrives.
        for (int i = 0; i < 200 && editor.getHtml() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails here if no HTML arrived within the polling limit.
        assertNotNull(editor.getHtml());
        return editor.getHtml();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The group's edit icon, confirmed, and the first-day picker closed with the given button. */
    private static void startEditing(PreferenceScheduleActivity schedule, int pickerButton) {
        // The confirmation dialog has custom positiveButton and negativeButton views, not
        // AlertDialog buttons. The first-day picker after it is an AlertDialog closed with
        // pickerButton, and BUTTON_NEGATIVE closes it without a pick.
        schedule.findViewById(R.id.actionButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(pickerButton).performClick();
        idle();
    }

    /** Save, confirming that the days from the first day on take the schedule. */
    private static void save(PreferenceScheduleActivity schedule) {
        // The save button asks for confirmation, and positiveButton accepts it.
        schedule.findViewById(R.id.saveButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
    }

    @Test
    public void employeeWithoutScheduleRightsChangesTheWeekStart() {
        // an employee who may not change her own schedule, signed in on this (main) device
        List<ChildAccountEntity> accounts = ChildAccountEntity.getAll();
        // Account id 1 is stored alongside the existing accounts, with the change-own-schedule
        // permission off.
        ChildAccountEntity masha = new ChildAccountEntity(1, "Masha");
        masha.setPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE, false);
        accounts.add(masha);
        ChildAccountEntity.saveAll(accounts);
        // With uid set to the user GUID plus "_1" and the account cache reset, the current account
        // must be id 1.
        ExtendedPreferences.set("uid", AccountUtils.getUserGUID() + "_1");
        ChildAccountEntity.reset();
        assertEquals(1, ChildAccountEntity.getCurrentAccountId());

        Intent open = new Intent(SignedInTestData.context(), PreferenceScheduleActivity.class);
        open.putExtra("employeeId", 1);
        PreferenceScheduleActivity schedule = Robolectric.buildActivity(PreferenceScheduleActivity.class, open).setup().get();
        idle();
        // Index 6 is taken as Sunday and index 0 as Monday.
        String sunday = DateUtils.getWeekDayName(6);
        String monday = DateUtils.getWeekDayName(0);
        // The tap goes to the day that is not the current first day. The stored values are 1 with
        // Sunday first and 2 with Monday first. For example, if firstDay is 1, Monday is tapped
        // and 2 is expected.
        int firstDay = ScheduleSettings.getInstance(1).getFirstDayOfWeek();
        TextView other = ShownTexts.findExact(schedule.getWindow().getDecorView(), firstDay == 1 ? monday : sunday);
        assertNotNull(other);
        other.performClick();
        idle();

        ScheduleSettings.reset();
        assertEquals(firstDay == 1 ? 2 : 1, ScheduleSettings.getInstance(1).getFirstDayOfWeek());
    }

    @Test
    public void daySwitchedInEditModeIsSaved() {
        PreferenceScheduleActivity schedule = Robolectric.buildActivity(PreferenceScheduleActivity.class).setup().get();
        // The weekday string holds '0' or '1' per day; it is read before any edit.
        String weekDays = ScheduleSettings.getInstance(0).getWeekDays();
        startEditing(schedule, DialogInterface.BUTTON_POSITIVE);

        View day = schedule.findViewById(R.id.button1);
        // The tag R.id.button2 on the first day button holds that day's index into the weekday
        // string.
        int index = (Integer) day.getTag(R.id.button2);
        day.performClick();
        idle();
        save(schedule);

        ScheduleSettings.reset();
        // After the save, the stored character at that index must be flipped.
        assertEquals(weekDays.charAt(index) == '0' ? '1' : '0', ScheduleSettings.getInstance(0).getWeekDays().charAt(index));
    }

    @Test
    public void discardedDaysAndPeriodicityAreNotShownAfterBack() {
        PreferenceScheduleActivity schedule = Robolectric.buildActivity(PreferenceScheduleActivity.class).setup().get();
        ScheduleSettings stored = ScheduleSettings.getInstance(0);
        String weekDays = stored.getWeekDays();
        // The original periodicity text is used to find its row and to check it is shown again
        // later.
        String periodicity = stored.getPeriodicityString(schedule);
        startEditing(schedule, DialogInterface.BUTTON_POSITIVE);

        // the first day button switched, "two days on, two days off" chosen
        schedule.findViewById(R.id.button1).performClick();
        idle();
        // The item at position 2 of the periodicity list is picked.
        clickableParent(ShownTexts.findExact(schedule.getWindow().getDecorView(), periodicity)).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        // stored is the same instance the screen edits. Its periodicity string changes before any
        // save, and the screen shows the new text.
        assertNotNull(ShownTexts.findExact(schedule.getWindow().getDecorView(), stored.getPeriodicityString(schedule)));
        assertFalse(periodicity.equals(stored.getPeriodicityString(schedule)));

        // back, and the changes are not saved
        schedule.onBackPressed();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        idle();
        View day = schedule.findViewById(R.id.button1);
        int index = (Integer) day.getTag(R.id.button2);
        // The tag R.id.button1 on the day button holds its on/off state as a Boolean. It must
        // match the original weekday string again.
        assertEquals(weekDays.charAt(index) != '0', day.getTag(R.id.button1));
        assertNotNull(ShownTexts.findExact(schedule.getWindow().getDecorView(), periodicity));
    }

    @Test
    public void scheduleStartedInThePastIsAppliedFromTodayWhenNoDayIsPicked() {
        // The schedule's start is stored as ten days before today.
        ScheduleSettings old = ScheduleSettings.getInstance(0);
        old.setStartTimeFrame(DateUtils.getTodayStart() - 10 * 24 * HOUR);
        old.save();
        PreferenceScheduleActivity schedule = Robolectric.buildActivity(PreferenceScheduleActivity.class).setup().get();
        // the picker shows today; it is closed without a pick
        startEditing(schedule, DialogInterface.BUTTON_NEGATIVE);
        // A day is switched so the save has an edit to store.
        schedule.findViewById(R.id.button1).performClick();
        idle();
        save(schedule);

        ScheduleSettings.reset();
        // Dates are compared as date strings, so the time of day does not matter.
        assertEquals(DateUtils.toDateString(DateUtils.getTodayStart()),
                DateUtils.toDateString(ScheduleSettings.getInstance(0).getStartTimeFrame()));
    }

    @Test
    public void regionalZoneInDaylightSavingTimeIsOfferedAndStored() {
        // the device in Arizona, which keeps no daylight saving time; the Americas have zones
        // that keep it in either half of the year (the north in summer, Chile in winter)
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Phoenix"));
        try {
            DateUtils.reset();
            // USE_SPECIAL_TIMEZONE is switched on before the screen is built, so its time zone row
            // is tapped with the option enabled.
            SettingsServices.setBool(SettingsServices.USE_SPECIAL_TIMEZONE, true);
            PreferenceScheduleActivity schedule = Robolectric.buildActivity(PreferenceScheduleActivity.class).setup().get();
            clickableParent(ShownTexts.findExact(schedule.getWindow().getDecorView(), schedule.getString(R.string.time_zone))).performClick();
            idle();
            // The first dialog lists pairs of an Integer and a TimeZone. The first zone that is in
            // daylight time right now is picked.
            ListView offsets = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            int position = -1;
            for (int i = 0; i < offsets.getAdapter().getCount() && position < 0; i++)
                if (((Pair<Integer, TimeZone>) offsets.getAdapter().getItem(i)).second.inDaylightTime(new Date()))
                    position = i;
            assertTrue(position >= 0);
            // The id of that zone is kept to find it in the second dialog.
            String chosen = ((Pair<Integer, TimeZone>) offsets.getAdapter().getItem(position)).second.getID();
            offsets.performItemClick(null, position, position);
            idle();

            // The second dialog lists zone ids; the position holding the chosen id is clicked.
            ListView ids = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            position = -1;
            for (int i = 0; i < ids.getAdapter().getCount(); i++)
                if (chosen.equals(ids.getAdapter().getItem(i)))
                    position = i;
            assertTrue(chosen, position >= 0);
            ids.performItemClick(null, position, position);
            idle();
            // The id picked in the second dialog must be stored as TIME_ZONE_ID.
            assertEquals(chosen, SettingsServices.get(SettingsServices.TIME_ZONE_ID, null));
        } finally {
            TimeZone.setDefault(device);
            DateUtils.reset();
        }
    }
}

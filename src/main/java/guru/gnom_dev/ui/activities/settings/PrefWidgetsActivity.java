/*
 * Builds a settings screen for the today-events widget out of grouped rows assembled by
 * SettingsBuilder into mainLayout. onCreate reads the settings type from the "type" intent extra
 * and falls back to the today-widget action; fillWithContent then picks rows by that type. Most
 * rows read their start state from TodayEventsWidget.getSettings(), and their handlers write the
 * new value back and call saveSettings at once. The Google Calendar row is bound to a preference
 * key instead. Widgets are refreshed in onStop, in saveData on a background thread, and right
 * after a font size is picked.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.widgets.TodayEventsWidget;

public class PrefWidgetsActivity extends PreferenceBaseActivity {
    private String prefType;
    /**
     * Assigned in fillWithContent and used by every define method, so it has to be set before any
     * row is built.
     */
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_settings);
        prefType = getIntent().getStringExtra("type");
        // A missing extra is treated as the today-widget settings, so the days-count row still
        // appears.
        if (prefType == null)
            prefType = TodayEventsWidget.ACTION_WIDGET_TODAY_SETTINGS;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Refreshes widgets whenever the screen stops, so changes already saved by the row
        // handlers show up on the home screen.
        GUIUtils.updateWidgets();
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();

        // Must come before the define calls below, which all pass this inflater to the row
        // helpers.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SettingsBuilder settingsBuilder = new SettingsBuilder(this);

        // The days-count group is added only for the today-widget type; other types start directly
        // with the calendar group.
        if (TodayEventsWidget.ACTION_WIDGET_TODAY_SETTINGS.equals(prefType))
            settingsBuilder
                    .addGroup("")
                    .add(defineDaysCount());

        settingsBuilder
                .addGroup("")
                .add(defineShowGoogleCalendarEvents())
        ;
        settingsBuilder
                .addGroup("")
                .add(defineShowDoneEvents())
                .add(defineShowNonScheduledEvents());

        settingsBuilder
                .addGroup("")
                .add(defineWidgetTextSize())
        ;

        settingsBuilder
                .setContainer(mainLayout)
                .build()
        ;
    }

    private ViewGroup defineShowGoogleCalendarEvents() {
        // Yields a row only when calendar permission is granted and the global
        // "show_google_calendar_events" setting is on; otherwise it returns null. The checkbox is
        // tied to the "google_cal_in_widget" key with a default of true.
        if (GoogleCalSetupHelper.isGoogleCalendarPermissionGranted(this)
                && SettingsServices.getBool("show_google_calendar_events", false))
            return addCheckBoxPreference(inflater, "Google Calendar, " + getString(R.string.show), "google_cal_in_widget", true);
        return null;
    }


    private ViewGroup defineShowDoneEvents() {
        // With no preference key, the state lives only in the widget settings object: the handler
        // stores the new state there and saves it on every toggle.
        return addCheckBoxPreference(inflater,
                getString(R.string.finished_events),
                null,
                TodayEventsWidget.getSettings().isShowDone(),
                0,
                (button,
                 isChecked) -> {
                    TodayEventsWidget.getSettings().setShowDone(isChecked);
                    TodayEventsWidget.saveSettings();
                    return true;
                });
    }

    private ViewGroup defineShowNonScheduledEvents() {
        // Same pattern as the finished-events row, but for the flag that shows unscheduled
        // "someday" events.
        return addCheckBoxPreference(inflater,
                getString(R.string.show) + "\"" + getString(R.string.someday) + "\"",
                null,
                TodayEventsWidget.getSettings().isShowNonScheduled(),
                0,
                (button,
                 isChecked) -> {
                    TodayEventsWidget.getSettings().setShowNonScheduled(isChecked);
                    TodayEventsWidget.saveSettings();
                    return true;
                });
    }


    private ViewGroup defineDaysCount() {
        // A one-element array lets the dialog callback change the count and have the next click
        // prefill the updated value.
        final int currentDaysAmount[] = {TodayEventsWidget.getSettings().getDaysCount()};
        final ViewGroup container = addButtonPreference(inflater, getDaysPeriodTitle(currentDaysAmount[0]));
        final TextView titleTextView = container.findViewById(R.id.titleTextView);
        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                getString(R.string.days_amount_hint),
                InputType.TYPE_CLASS_NUMBER,
                "" + currentDaysAmount[0],
                "1",

                newValue -> {
                    // The input is parsed with 1 as the safeParse fallback and then clamped to
                    // 1..100. For example, "0" becomes 1 and "250" becomes 100.
                    currentDaysAmount[0] = GUIUtils.safeParse(newValue, 1);
                    if (currentDaysAmount[0] < 1) currentDaysAmount[0] = 1;
                    if (currentDaysAmount[0] > 100) currentDaysAmount[0] = 100;

                    TodayEventsWidget.getSettings().setDaysCount(currentDaysAmount[0]);
                    TodayEventsWidget.saveSettings();
                    // Makes sure a date record exists for the day count plus one days after today.
                    // With a count of 7, the id is today's id plus 8 × 86,400,000 ms, which is
                    // eight days ahead.
                    DatesServices.ensureDateCreated(DateUtils.getDayId(DateUtils.getTodayId() + (currentDaysAmount[0] + 1) * 86400000L));
                    // The row's title holds the count, so it is rebuilt here rather than a
                    // subtitle being set.
                    titleTextView.setText(getDaysPeriodTitle(currentDaysAmount[0]));
                },
                null, null));
        return container;
    }


    private String getDaysPeriodTitle(int daysCount) {
        return getString(R.string.frame_pref3_days_amount) + " "
                + DateUtils.getDaysWithSuffix(this, daysCount, false, false);
    }

    /**
     * A field-level holder for the selected font index, shared by row construction and the dialog
     * lambda. It keeps its previous value, initially 0, when the stored size matches no entry.
     */
    private int[] textSizeCurrentIndex = new int[]{0};

    private ViewGroup defineWidgetTextSize() {
        final String[] values_text = getResources().getStringArray(R.array.text_size_text);
        final String[] values_value = getResources().getStringArray(R.array.text_size_value);

        final String currentValue = "" + TodayEventsWidget.getSettings().getFontSize();

        // The text and value arrays are parallel. This finds the position of the stored font size
        // among the value strings so the matching label is shown and preselected.
        for (int i = 0; i < values_value.length; i++) {
            if (values_value[i].equals(currentValue)) {
                textSizeCurrentIndex[0] = i;
                break;
            }
        }

        final ViewGroup container = addButtonPreference(inflater,
                getString(R.string.activity_pref_fastbooking_widget_tsize),
                values_text[textSizeCurrentIndex[0]],
                0);
        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.activity_pref_fastbooking_widget_tsize);
            builder.setCancelable(true);

            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            // A choice updates the subtitle and the remembered index, parses and saves the numeric
            // size from the parallel value array, closes the dialog and refreshes widgets
            // immediately.
            builder.setSingleChoiceItems(values_text, textSizeCurrentIndex[0], (dialog, which) -> {
                subtitleTextView.setText(values_text[which]);
                textSizeCurrentIndex[0] = which;
                TodayEventsWidget.getSettings().setFontSize(Integer.parseInt(values_value[which]));
                TodayEventsWidget.saveSettings();
                dialog.cancel();
                GUIUtils.updateWidgets();
            });

            builder.show();
        });

        return container;
    }


    @Override
    public void saveData() {
        // The widget refresh runs on a new thread started before the parent's saveData, so the
        // caller does not wait for it.
        new Thread(GUIUtils::updateWidgets).start();
        super.saveData();
    }
}

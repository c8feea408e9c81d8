/*
 * Builds a non-cancelable dialog that edits the recurrence rule of a RecurringEntity: frequency,
 * interval, weekdays, a last-day-of-month option and an end limit by date or by count. show stores
 * the event start time, inflates the panel and fills it from the entity's rule fields; on OK it
 * reads the widgets back into the entity before notifying the listener. Weekday toggles keep their
 * on/off state as a Boolean tag on their image, which onClick and the read-back share. For
 * entities with id 0, the chosen frequency, limit type and count are saved to preferences and
 * become the defaults next time.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.InputFilterMinMax;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialRepeatsDialog implements View.OnClickListener {
    /**
     * Preference keys for defaults remembered from new entities; setupFrequencyType,
     * setupLimitSpinner and setupCountField read them back.
     */
    private static final String LAST_USED_LIMIT_TYPE = "SpecialRepeatsDialog.LAST_USED_LIMIT_TYPE";
    private static final String LAST_USED_FREQ_TYPE = "SpecialRepeatsDialog.LAST_USED_FREQ_TYPE";
    private static final String LAST_USED_COUNT = "SpecialRepeatsDialog.LAST_USED_COUNT";

    /**
     * Start of the event being repeated; it picks the default weekday, decides whether the month
     * panel shows, and turns an earlier until date the danger colour.
     */
    private long eventStartDt;

    public void show(Activity activity, RecurringEntity entity, long eventDt, LayoutInflater inflater, final DialogListener dialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        // Must be set before the panel is built, because setupWeekDays and setupMonthPanel read
        // it.
        eventStartDt = eventDt;
        final LinearLayout specialRecurringLayout = getSpecialRecurringPanel(activity, entity, inflater);
        builder.setView(specialRecurringLayout);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            disposeDialog(specialRecurringLayout);
        });

        // Closes only on success: a non-positive result, which the read-back returns for weekly
        // repeats with no day selected, keeps the dialog open and shows a warning.
        final DialogInterface.OnClickListener okListener = (dialog, which) -> {
            long begin = setSelectedRecurringData(activity, specialRecurringLayout, entity);
            if (begin > 0) {
                entity.begin=begin;
                dialogListener.onPositiveClick(null);
                dialog.cancel();
                disposeDialog(specialRecurringLayout);
            } else {
                Toast.makeText(activity, activity.getString(R.string.weekday_not_set_warning_text), Toast.LENGTH_LONG).show();
            }
        };
        // Passing null here and replacing the button's click listener after show() stops
        // AlertDialog from dismissing on its own, so a failed check leaves the dialog open;
        // getButton only returns the button once the dialog is shown.
        builder.setPositiveButton(R.string.ok, null);

        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> okListener.onClick(alert, AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Called after either button closes the dialog: hides the keyboard, detaches listeners and
     * empties the spinner adapters before removing all child views.
     */
    private void disposeDialog(LinearLayout view) {
        GUIUtils.hideKeyboard(view.findViewById(R.id.intervalEditText));
        Spinner spinner = view.findViewById(R.id.recurringTypeSpinner);
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter != null) {
            adapter.clear();
            spinner.setAdapter(null);
        }

        view.findViewById(R.id.intervalEditText).setOnFocusChangeListener(null);
        view.findViewById(R.id.limitEditTextNumber).setOnFocusChangeListener(null);
        view.findViewById(R.id.limitEditTextDate).setOnClickListener(null);

        spinner = view.findViewById(R.id.limitSpinner);
        adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter != null) {
            adapter.clear();
            spinner.setAdapter(null);
        }

        view.removeAllViews();
    }

    /**
     * Copies the widget state into the entity and returns entity.begin, or returns -1 without
     * touching the entity when weekly repeats have no day selected.
     */
    private long setSelectedRecurringData(Activity activity, LinearLayout specialRecurringLayout, RecurringEntity entity) {
        Spinner spinner = specialRecurringLayout.findViewById(R.id.recurringTypeSpinner);
        int freqSpinnerItemIndex = spinner.getSelectedItemPosition();

        spinner = specialRecurringLayout.findViewById(R.id.limitSpinner);
        int limitSpinnerItemIndex = spinner.getSelectedItemPosition();

        EditText editText = specialRecurringLayout.findViewById(R.id.intervalEditText);
        int interval = GUIUtils.safeParse(editText.getText().toString(), 0);

        int count = 0;
        Calendar until = null;

        String byDays = null;
        // Frequency index 1 is weekly; the names of the days switched on are joined, so two
        // selected days build "X,Y," and the trailing comma is cut to give "X,Y".
        if (freqSpinnerItemIndex == 1) { //weekdays
            ArrayList<View> viewList = GUIUtils.getViewsByTag(specialRecurringLayout, "WD");
            StringBuilder builder = new StringBuilder();
            for (View view : viewList) {
                ImageView imageView = view.findViewById(R.id.imageView);
                if ((boolean) imageView.getTag()) {
                    builder.append(view.getTag(R.id.data));
                    builder.append(",");
                }
            }
            if (builder.length() > 0) {
                builder.setLength(builder.length()-1);
                byDays = builder.toString();
            } else {
                return -1;
            }
        }

        // Limit index 0 leaves count 0 and until null; 1 takes the Calendar that setupUntilField
        // keeps in the date field's tag; 2 parses the count with 5 as fallback.
        if (limitSpinnerItemIndex == 1) {
            TextView button = specialRecurringLayout.findViewById(R.id.limitEditTextDate);
            until = (Calendar)button.getTag();
        } else if (limitSpinnerItemIndex == 2) {
            editText = specialRecurringLayout.findViewById(R.id.limitEditTextNumber);
            count = GUIUtils.safeParse(editText.getText().toString(), 5);

            // Only new entities (id 0) remember the count as the next default.
            if (entity.id == 0) ExtendedPreferences.set(LAST_USED_COUNT, "" + count);
        }

        // The value array is offset by two from the spinner, so spinner indices 0 to 4 read
        // entries 2 to 6; the spinner order in setupFrequencyType must stay aligned with it.
        String freq = activity.getResources().getStringArray(R.array.repeat_event_types_vals)[2 + freqSpinnerItemIndex];
        entity.setRecurringData(freq, interval, count, until == null ? null : until.getTimeInMillis(), byDays);

        Spinner monthDataSpinner = specialRecurringLayout.findViewById(R.id.monthDataSpinner);
        // The month option applies only to monthly (index 2); every other frequency resets it to
        // 0.
        entity.setLastMonthDay(freqSpinnerItemIndex==2?monthDataSpinner.getSelectedItemPosition():0);
        entity.checkWeekDay();

        if (entity.id == 0L) {
            ExtendedPreferences.setInt(LAST_USED_LIMIT_TYPE, limitSpinnerItemIndex);
            ExtendedPreferences.setInt(LAST_USED_FREQ_TYPE, freqSpinnerItemIndex);
        }

        return entity.begin;
    }

    /**
     * Reads the rule fields once and hands them to the setup helpers; each helper treats a null
     * field as unset and supplies its own default.
     */
    private LinearLayout getSpecialRecurringPanel(Context context, RecurringEntity entity, LayoutInflater layoutInflater) {
        LinearLayout baseLayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_recurring_special, null);
        String freq = entity.get("FREQ");
        String count = entity.get("COUNT");
        String untilDt = entity.get("UNTIL");
        String interval = entity.get("INTERVAL");
        String byDay = entity.get("BYDAY");
        String weekStart = entity.get("WKST");
        String monthLastDay = entity.get("MNLAST");

        // Shared by the interval and count fields: when focus changes on an empty field it is
        // refilled with "1", so a field left blank does not reach the parse on OK empty.
        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
            TextView textView = (TextView) v;
            if (textView.getText().toString().equals("")) {
                textView.setText("1");
            }
        };

        setupFrequencyType(context, baseLayout, freq, entity);
        setupIntervalEdit(baseLayout, interval, onFocusChangeListener);
        setupWeekDays(baseLayout, byDay, weekStart, eventStartDt);
        // A present MNLAST selects month option position 1, otherwise 0; calls from the frequency
        // spinner's listener pass -1, which changes only visibility and keeps this selection.
        setupMonthPanel(baseLayout, "MONTHLY".equals(freq), monthLastDay==null?0:1);
        setupCountField(baseLayout, count, onFocusChangeListener);
        setupUntilField(context, baseLayout, entity, weekStart);
        setupLimitSpinner(context, baseLayout, count, untilDt, entity);

        return baseLayout;
    }

    /**
     * Labels the day toggle views found by the "WD" tag and switches on the days listed in byDay,
     * or, when byDay is null, only the weekday of the event start.
     */
    private void setupWeekDays(LinearLayout layout, String byDay, String weekStart, long startDt) {
        ArrayList<View> views = GUIUtils.getViewsByTag(layout, "WD");
        String[] weekDayNames = RecurringEntity.WEEK_DAY_NAMES;
        Map<String, String> days = new HashMap<>();
        if (byDay != null) {
            // Splits on commas with any spaces around them, so "A , B" yields A and B.
            String[] arr = byDay.split(" *, *");
            for (String s : arr) {
                days.put(s, "");
            }
        } else {
            days.put(weekDayNames[DateUtils.getDayOfWeek(startDt)], "");
        }
        // start is 1 when weekStart is "MO", or when no weekStart is set and
        // DateUtils.getWeekStartSunday() is false; it shifts every view to the following day.
        boolean weekFromSunday = weekStart == null ? !DateUtils.getWeekStartSunday() : "MO".equals(weekStart);
        int start = weekFromSunday ? 1 : 0;

        for (int i = 0; i < views.size(); i++) {
            int k = i + start;
            String shortWeekDayName = DateUtils.getWeekDayShortName(k+1);
            FrameLayout view = (FrameLayout) views.get(i);
            TextView text = view.findViewById(R.id.textView);
            text.setText(shortWeekDayName);
            // Wraps the name index: with start 1, the seventh view (i 6) gives k 7, reset to 0, so
            // it takes weekDayNames[1] while the others take 2 to 7; with start 0 the views take 1
            // to 7.
            if (k > 6) k=0;
            String dayName = weekDayNames[k+1];
            // The day name goes into the keyed R.id.data tag, so the plain "WD" tag that
            // getViewsByTag and onClick rely on stays in place.
            view.setTag(R.id.data, dayName);
            view.setOnClickListener(this);
            setDayValue(view, days.containsKey(dayName));
        }
    }

    /**
     * The Boolean image tag is the toggle state read by onClick and setSelectedRecurringData; the
     * colour only mirrors it.
     */
    private void setDayValue(FrameLayout view, boolean isOn) {
        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setColorFilter(ContextCompat.getColor(view.getContext(), isOn?R.color.apptheme_color:R.color.dprimary_light));
        imageView.setTag(isOn);
    }

    private EditText setupCountField(LinearLayout baseLayout, String count, View.OnFocusChangeListener onFocusChangeListener) {
        EditText limitEditText = baseLayout.findViewById(R.id.limitEditTextNumber);
        // The count field gets an InputFilterMinMax with bounds "1" and "99".
        limitEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
        String countLastUsed = ExtendedPreferences.get(LAST_USED_COUNT, null);
        // Count default order: the entity's COUNT, then the last used count from preferences, then
        // "5".
        if (TextUtils.isEmpty(count)) count = TextUtils.isEmpty(countLastUsed)? "5" : countLastUsed;
        limitEditText.setText(count);
        limitEditText.setOnFocusChangeListener(onFocusChangeListener);
        return limitEditText;
    }

    private void setupUntilField(Context context, LinearLayout baseLayout, RecurringEntity entity, String weekStart) {
        // Without an UNTIL date the picker starts one month after the calendar
        // DateUtils.mkCalendar() returns.
        Calendar until = entity.getRecurringUntil();
        if (until == null) {
            until = DateUtils.mkCalendar();
            until.add(Calendar.MONTH, 1);
        }
        TextView textView = baseLayout.findViewById(R.id.limitEditTextDate);
        textView.setText(DateUtils.toShortDateString(until.getTimeInMillis()));

        // The tag holds the chosen Calendar; setSelectedRecurringData reads it back, and each
        // opening of the picker starts from it.
        textView.setTag(until);
        textView.setOnClickListener(view -> {
            Calendar calendar = (Calendar) view.getTag();
            Context dpLayer = GUIUtils.getContextForDatePicker(context);
            DatePickerDialog datePickerDialog = new DatePickerDialog(dpLayer, (view1, year, monthOfYear, dayOfMonth) -> {
                // DatePickerDialog reports monthOfYear zero-based, so one is added before it is
                // passed on; the week start follows WKST.
                Calendar selected = DateUtils.mkCalendar("MO".equals(weekStart) ? Calendar.MONDAY : Calendar.SUNDAY, year, monthOfYear + 1, dayOfMonth);
                textView.setText(DateUtils.toShortDateString(selected.getTimeInMillis()));

                // A date before the event start shows in the danger colour but is still accepted.
                int color = ContextCompat.getColor(context, selected.getTimeInMillis() < eventStartDt ? R.color.ddanger : R.color.fore_color );
                textView.setTextColor(color);

                textView.setTag(selected);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        });
    }

    /**
     * Shows the input that matches the limit type (placeholder, date or count) whenever the
     * selection changes, and chooses the initial limit type.
     */
    private void setupLimitSpinner(Context context, LinearLayout baseLayout, String count, String until, RecurringEntity entity) {
        Spinner spinner = baseLayout.findViewById(R.id.limitSpinner);
        List<String> names = new ArrayList<>();
        Collections.addAll(names, context.getResources().getStringArray(R.array.rdata_limit));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                View tmpView = baseLayout.findViewById(R.id.limitEditTextDummy);
                tmpView.setVisibility(i==0 ? View.VISIBLE : View.GONE);
                tmpView = baseLayout.findViewById(R.id.limitEditTextDate);
                tmpView.setVisibility(i==1 ? View.VISIBLE : View.GONE);
                tmpView = baseLayout.findViewById(R.id.limitEditTextNumber);
                tmpView.setVisibility(i==2 ? View.VISIBLE : View.GONE);

                // For date and count, the text of the item shown in the spinner is replaced with a
                // label; simple_spinner_item is a TextView, which makes the cast hold.
                if (i > 0) {
                    TextView textView = (TextView) view;
                    textView.setText(context.getString(i==1 ? R.string.time_to_textU : R.string.repeats2_textU));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // New entities reuse the last limit type from preferences; existing ones pick date if
        // UNTIL is set, else count if COUNT is set, else no limit.
        int spinnerItem = 0;
        if (entity.id == 0L) spinnerItem = ExtendedPreferences.getInt(LAST_USED_LIMIT_TYPE, 0);
        else if (until != null) spinnerItem = 1;
        else if (count != null) spinnerItem = 2;
        spinner.setSelection(spinnerItem);
    }

    private void setupIntervalEdit(LinearLayout baseLayout, String interval, View.OnFocusChangeListener onFocusChangeListener) {
        EditText intervalEditText = baseLayout.findViewById(R.id.intervalEditText);
        // The interval gets the same 1 to 99 filter as the count and shows 1 when the rule has no
        // INTERVAL.
        intervalEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
        intervalEditText.setText(interval == null ? "1" : interval);
        intervalEditText.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Fills the frequency spinner with upper-cased names; each selection updates the interval
     * label, the weekday row and the month panel, and the method then selects the initial
     * frequency.
     */
    private void setupFrequencyType(Context context, LinearLayout baseLayout, String freqName, RecurringEntity entity) {
        Spinner spinner = baseLayout.findViewById(R.id.recurringTypeSpinner);
        List<String> names = new ArrayList<>();
        String[] values = context.getResources().getStringArray(R.array.rdata_freq2);
        String[] intervalTypeLabels = context.getResources().getStringArray(R.array.rdata_freq3);
        for (String value : values) {
            names.add(value.toUpperCase());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tmpView = baseLayout.findViewById(R.id.intervalTypeLabel);
                tmpView.setText(intervalTypeLabels[i]);
                baseLayout.findViewById(R.id.weekDayDataLayout).setVisibility(i==1 ? View.VISIBLE : View.GONE);
                // -1 tells setupMonthPanel to update visibility only and leave the month option
                // selection alone.
                setupMonthPanel(baseLayout, i==2, -1);
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        int spinnerItem;
        // With no FREQ the last used index from preferences is taken, or 1 (weekly) if none is
        // stored.
        if (freqName == null) {
            spinnerItem = ExtendedPreferences.getInt(LAST_USED_FREQ_TYPE, 1);
        } else {
            // These indices must match the order of rdata_freq2 and the offset in
            // setSelectedRecurringData; unknown names fall to index 0, the same as DAILY.
            switch (freqName) {
                case "WORKDAYS":
                    spinnerItem = 4;
                    break;
                case "WEEKLY":
                    spinnerItem = 1;
                    break;
                case "YEARLY":
                    spinnerItem = 3;
                    break;
                case "MONTHLY":
                    spinnerItem = 2;
                    break;
                case "DAILY":
                default:
                    spinnerItem = 0;
                    break;
            }
        }
        spinner.setSelection(spinnerItem);
    }

    /**
     * Creates the month spinner's adapter on the first call only, since both the initial setup and
     * the frequency listener call this method.
     */
    private void setupMonthPanel(LinearLayout layout, boolean isMonthly, int lastMonthDayOn) {
        Spinner spinner = layout.findViewById(R.id.monthDataSpinner);
        if (spinner.getAdapter() == null) {
            String[] names = layout.getContext().getResources().getStringArray(R.array.rdata_freq_m);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(layout.getContext(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        // The month panel shows only for monthly repeats whose event starts on the last day of its
        // month, for example the 30th of a 30-day month.
        boolean isLastDayOfMonth = isMonthly && DateUtils.isLastDayOfMonth(eventStartDt);
        LinearLayout monthPanel = layout.findViewById(R.id.monthDataLayout);
        monthPanel.setVisibility(isLastDayOfMonth ? View.VISIBLE : View.GONE);
        if (isLastDayOfMonth && lastMonthDayOn>-1) spinner.setSelection(lastMonthDayOn);
    }

    @Override
    public void onClick(View view) {
        // Reacts only to views whose plain tag is "WD", the weekday toggles, and flips their
        // stored Boolean state.
        if ("WD".equals(view.getTag())) { //weekday
            ImageView imageView = view.findViewById(R.id.imageView);
            boolean isOn = (boolean)imageView.getTag();
            setDayValue((FrameLayout) view, !isOn);
        }
    }
}

/*
 * A LinearLayout of up to three NumberPicker columns (hour, minute, AM/PM), inflated from a
 * layout, that holds a time in 24-hour or 12-hour form and turns it back into a 0..23 hour. The
 * 24-hour flag is fixed before the columns are built and decides the hour range, the labels and
 * whether the AM/PM column shows. setTime splits an hour into column values, and getCurrentHour,
 * getAmPm and convertToTimePicker join them again. The minute column value is returned as is, so a
 * caller that narrows its range must scale it. cleanup ends use of the columns.
 */
package guru.gnom_dev.ui.controls.time_picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTimePicker extends LinearLayout {

    /**
     * Set only by the four-argument constructor; the other constructors leave it at -1.
     */
    private int interfaceType = -1;
    /**
     * Read by initialize, so it must be set before initialize runs. The constructors without this
     * flag leave the picker in 12-hour mode.
     */
    private boolean is24HoursFormat = false;

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker amPmPicker;

    public CustomTimePicker(Context context) {
        super(context);
        initialize(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public CustomTimePicker(Context context,int interfaceType, boolean is24HoursFormat) {
        super(context);
        this.interfaceType = interfaceType;
        // Set before initialize so the columns are built for this mode. Calling setIs24HoursFormat
        // later does not rebuild them.
        setIs24HoursFormat(is24HoursFormat);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_spinner_time_picker, this);

        // Initialize the NumberPickers and other views
        hourPicker = findViewById(R.id.hourPicker);
        minutePicker = findViewById(R.id.minutePicker);
        amPmPicker = findViewById(R.id.amPmPicker);

        setupHourPicker();
        setupMinutePicker();
        setupAmPmPicker();

        if(is24HoursFormat){
            amPmPicker.setVisibility(GONE);
        }else{
            amPmPicker.setVisibility(VISIBLE);
        }

        // Turning the hour across the 11/12 boundary in either direction flips AM/PM. Stepping up
        // from 11 AM gives 12 PM, and stepping down from 12 PM gives 11 AM. The step from 12 to 1
        // keeps the same half of the day.
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Automatically update AM/PM when hours change
            if (!is24HoursFormat && ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11))) {
                amPmPicker.setValue(amPmPicker.getValue() == 0 ? 1 : 0);
            }
        });
    }

    public void cleanup(){
        if(hourPicker!=null){
            hourPicker.setOnValueChangedListener(null);
        }
        hourPicker = null;
        minutePicker = null;
        amPmPicker = null;
    }

    public void setIs24HoursFormat(boolean is24HoursFormat) {
        this.is24HoursFormat = is24HoursFormat;
    }

    private void setupMinutePicker() {
        List<String> displayedValues = new ArrayList<>();
        // The column value equals the minute, so getCurrentMinute returns 0..59 unless a caller
        // narrows the range.
        for (int i = 0; i < 60; i++) { // Minutes: 00 to 59
            displayedValues.add(String.format("%02d", i));
        }

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(displayedValues.size() - 1);
        minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
    }

    private void setupHourPicker() {
        List<String> displayedValues = new ArrayList<>();
        // In 24-hour mode the value equals the hour, 0..23. In 12-hour mode it is the clock hour
        // 1..12, and the AM/PM column holds the half of the day.
        if (is24HoursFormat) {
            for (int i = 0; i < 24; i++) { // Hours: 00 to 23
                displayedValues.add(String.format("%02d", i));
            }
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        } else {
            for (int i = 1; i <= 12; i++) { // Hours: 1 to 12
                displayedValues.add(String.valueOf(i));
            }
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
        }

        hourPicker.setDisplayedValues(displayedValues.toArray(new String[0]));
    }

    private void setupAmPmPicker() {
        if (!is24HoursFormat) {
            amPmPicker.setMinValue(0);
            amPmPicker.setMaxValue(1);
            // Value 0 is AM and 1 is PM; setTime, getCurrentHour and getAmPm depend on this order.
            amPmPicker.setDisplayedValues(new String[]{"AM", "PM"});
        } else {
            amPmPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Expects hours in 0..23 and a minute valid for the minute column's current range. In 12-hour
     * mode, 0 becomes 12 AM, 12 becomes 12 PM and 13 becomes 1 PM.
     */
    public void setTime(int hours, int minutes) {
        if (is24HoursFormat) {
            hourPicker.setValue(hours);
        } else {
            if (hours >= 12) {
                hourPicker.setValue(hours > 12 ? hours - 12 : 12);
                amPmPicker.setValue(1); // PM
            } else {
                hourPicker.setValue(hours == 0 ? 12 : hours);
                amPmPicker.setValue(0); // AM
            }
        }
        // Written as given. A dialog that shows minute steps passes a step index here.
        minutePicker.setValue(minutes);
    }

    /**
     * Joins the columns into 0..23. 1 PM gives 1+12=13. 12 PM stays 12, since only hours below 12
     * are moved. 12 AM gives 12-12=0.
     */
    public int getCurrentHour() {
        int hour = hourPicker.getValue();
        if (!is24HoursFormat) {
            int amPm = amPmPicker.getValue();
            if (amPm == 1 && hour < 12) { // PM
                hour += 12;
            } else if (amPm == 0 && hour >= 12) { // AM
                hour -= 12;
            }
        }
        return hour;
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public String getAmPm() {
        if (is24HoursFormat) {
            // Empty in 24-hour mode, so the PM test in convertToTimePicker never matches there.
            return "";
        } else {
            int value = amPmPicker.getValue();
            return value == 0 ? "AM" : "PM";
        }
    }

    /**
     * Builds a separate framework TimePicker, attached to no window, for listeners that expect
     * one. Its hour follows the same rules as getCurrentHour, and its minute is the raw minute
     * column value.
     */
    public TimePicker convertToTimePicker() {
        Context context = this.getContext();
        TimePicker timePicker = new TimePicker (context);
        int currentHour = hourPicker.getValue();
        int currentMinute = getCurrentMinute();

        if(!is24HoursFormat) {
            // Adjust for AM/PM
            if (getAmPm().equals("PM")) {
                currentHour += 12;
                // 12 PM gives 12+12=24, which is brought back to 12.
                if (currentHour == 24) {
                    currentHour = 12; // 12 PM is noon
                }
            } else if (currentHour == 12) {
                currentHour = 0; // Handle 12 AM
            }
        }
        timePicker.setHour(currentHour);
        timePicker.setMinute(currentMinute);
        return timePicker;
    }

    /**
     * Sets the colour of every EditText found at any depth inside the given picker.
     */
    private void changeColorTextNumberPicker(NumberPicker numberPicker, int color) {
        EditText[] edits = findNumberPickerEditTexts(numberPicker);
        for (EditText edit : edits) {
            edit.setTextColor(color);
        }
    }

    private EditText[] findNumberPickerEditTexts(ViewGroup viewGroup) {
        List<EditText> editTexts = new ArrayList<>();
        findNumberPickerEditTexts(viewGroup, editTexts);
        return editTexts.toArray(new EditText[0]);
    }

    /**
     * Depth-first: nested groups are searched before later siblings, so the texts are collected in
     * layout order.
     */
    private void findNumberPickerEditTexts(ViewGroup viewGroup, List<EditText> editTexts) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                findNumberPickerEditTexts((ViewGroup) child, editTexts);
            } else if (child instanceof EditText) {
                editTexts.add((EditText) child);
            }
        }
    }
}

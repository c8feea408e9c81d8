/*
 * Lets the user edit the repetition rule of a RecurringEntity and hands the edited entity back to
 * the calling screen as the "recurringEntity" result extra. onCreate reads the entity, the event
 * start time and the event's index within its series from saved state or from the launching
 * intent. init then fills the frequency spinner, interval field, weekday toggles, month-end
 * spinner, count field, until-date field and the three end-type checkboxes from the entity's rule
 * parts. Widgets and view tags hold the edited state until setSelectedRecurringData reads them
 * back into the entity, both on the main button and when state is saved. For entities whose id is
 * 0, the chosen frequency, end type and count are stored in ExtendedPreferences and preselected
 * next time.
 */
package guru.gnom_dev.ui.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.InputFilterMinMax;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialRepeatsActivity extends GnomActionBarActivity implements View.OnClickListener {

    /**
     * Preference keys for the last count, frequency position and end-type index; they are written
     * only while the edited entity's id is 0.
     */
    private static final String LAST_USED_COUNT = "SpecialRepeatsDialog.LAST_USED_COUNT";
    private static final String LAST_USED_FREQ_TYPE = "SpecialRepeatsDialog.LAST_USED_FREQ_TYPE";
    private static final String LAST_USED_LIMIT_TYPE = "SpecialRepeatsDialog.LAST_USED_LIMIT_TYPE";

    /**
     * Entity being edited; setSelectedRecurringData writes the widget values into it before it is
     * returned to the caller.
     */
    RecurringEntity recurringEntity;

    @BindView(R.id.limitEditTextDate)
    TextView limitEditTextDate;

    @BindView(R.id.limitEditTextNumber)
    EditText limitEditTextNumber;

    @BindView(R.id.intervalEditText)
    EditText intervalEditText;

    @BindView(R.id.recurringTypeSpinner)
    Spinner recurringTypeSpinner;

    @BindView(R.id.monthDataSpinner)
    Spinner monthDataSpinner;

    @BindView(R.id.dateCheckBox)
    CheckBox dateCheckBox;

    @BindView(R.id.checkBoxNeverEnd)
    CheckBox checkBoxNeverEnd;

    @BindView(R.id.numberCheckBox)
    CheckBox numberCheckBox;

    @BindView(R.id.numberContainer)
    View numberContainer;

    @BindView(R.id.weekDayContainer)
    ConstraintLayout weekDayContainer;

    /**
     * Start time of the event in milliseconds; it picks the default weekday, decides the month-end
     * option, sets the default until date and is the earliest date the picker accepts.
     */
    private long eventStartDt;
    /**
     * Position of this event within its series; a count limit is kept only when it is greater than
     * this value.
     */
    private int entityIndexInSet;
    @BindView(R.id.timesTxt)
    TextView timesTxt;
    /**
     * Plural-suffix arrays for the first four frequency positions (day, week, month, year), in the
     * same order as the frequency spinner items.
     */
    private int arrayID[] = new int[]{
            R.array.day_suffix,
            R.array.week_suffix,
            R.array.month_suffix,
            R.array.year_suffix};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_repeats);

        setTitle(R.string.setup_event_periodicy_text);

        Bundle bundle = getIntent().getExtras();

        // Saved state wins over the intent, so a recreated screen keeps the edits that
        // onSaveInstanceState wrote into the entity.
        if (savedInstanceState != null) {
            recurringEntity = savedInstanceState.getParcelable("recurringEntityState");
            eventStartDt = savedInstanceState.getLong("eventStartDtState");
            entityIndexInSet = savedInstanceState.getInt("entityIndexInSet");
            init();
        } else if (bundle != null) {
            recurringEntity = bundle.getParcelable("recurringEntity");
            eventStartDt = bundle.getLong("eventStartDt");
            entityIndexInSet = bundle.getInt("indexInSet", 0);
            // When the caller already supplies a rule string, it is applied and returned at once
            // without showing the editor.
            String resVal = bundle.getString("newRecurringValue");
            if (resVal != null) {
                recurringEntity.setRecurringData(resVal, eventStartDt);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("recurringEntity", recurringEntity);
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                init();
            }
        } else {
            // Without either bundle there is no entity to edit, so the screen closes.
            finish();
        }
    }

    @Override
    protected void defineScreenInsets() {
        // Logs when the expected toolbar cover or bottom container is absent, then applies insets
        // using the toolbar cover and parent layout ids.
        if (findViewById(R.id.toolBarCover) == null)
            Log.d("GNOM AKLayout", "topLayout is absent in " + getClass().getName());
        if (findViewById(R.id.mainLayout) == null && findViewById(R.id.theParentLayout) == null)
            Log.d("GNOM AKLayout", "bottomLayout is absent in " + getClass().getName());

        setupInsets(R.id.toolBarCover, R.id.theParentLayout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // setSelectedRecurringData runs first so the parceled entity carries the current widget
        // values; for a new entity this also updates the remembered preferences.
        if (recurringEntity != null) {
            setSelectedRecurringData(recurringEntity);
            outState.putParcelable("recurringEntityState", recurringEntity);
            outState.putLong("eventStartDtState", eventStartDt);
            outState.putInt("entityIndexInSet", entityIndexInSet);
        }
    }

    @OnClick(R.id.fab)
    public void onMainActionClick() {
        // A return of -1 (weekly with no day marked) leaves begin untouched, and in that case
        // setSelectedRecurringData has not changed the entity, which is still returned as it was.
        long newBegin = setSelectedRecurringData(recurringEntity);
        if (newBegin > 0)
            recurringEntity.begin = newBegin;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("recurringEntity", recurringEntity);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void init() {
        checkBoxNeverEnd.setText(TextUtilsExt.capitalize(checkBoxNeverEnd.getText().toString(), false));

        TextView titleTV = findViewById(R.id.fTitle);

        String caption = getString(R.string.repeats_text) + " " + getString(R.string.once_per_text);
        titleTV.setText(caption);

        String freq = recurringEntity.get("FREQ");
        String count = recurringEntity.get("COUNT");
        String until = recurringEntity.get("UNTIL");
        String interval = recurringEntity.get("INTERVAL");
        String byDay = recurringEntity.get("BYDAY");
        String wkst = recurringEntity.get("WKST");
        String mnlast = recurringEntity.get("MNLAST");

        // Shared by the interval and count fields: when focus changes, an empty field is refilled
        // with "1" so it does not stay blank.
        View.OnFocusChangeListener focusChangeListener = (view, hasFocus) -> {
            TextView editText = (TextView) view;
            String data = editText.getText().toString();
            if (data.equals(""))
                editText.setText("1");
        };
        // Order matters: setupFrequencyType creates dataAdapter, which updateReqSpinner needs. The
        // text watchers are attached last, so the initial setText calls neither rebuild the
        // suffixes nor force the count checkbox on.
        setupFrequencyType(freq, recurringEntity);
        setupIntervalEdit(interval, focusChangeListener);
        setupWeekDays(byDay, wkst, eventStartDt);
        // A present MNLAST selects month spinner position 1; an absent one selects 0.
        setupMonthPanel("MONTHLY".equals(freq), mnlast != null ? 1 : 0);
        // A non-empty UNTIL hides the count field entirely.
        setupCountField(count, focusChangeListener, entityIndexInSet, !TextUtils.isEmpty(until));

        setupUntilField(recurringEntity, wkst);

        setupLimitType(count, until, recurringEntity);

        setupTextWatcher();
    }

    /**
     * Interval edits rebuild the frequency labels with the matching plural suffix. Any count edit
     * refreshes the "times" label and checks the count end type, which through the checkbox
     * listener unchecks the other two.
     */
    private void setupTextWatcher() {
        intervalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String intervalText = s.toString();
                updateReqSpinner(intervalText);
            }
        });
        limitEditTextNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence count, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                String s = text.toString();
                updateLimitText(s);
                numberCheckBox.setChecked(true);
            }
        });
    }

    ArrayAdapter<String> dataAdapter;

    /**
     * Parses the interval and rewrites the frequency items with suffixes for that number; for
     * example, interval 3 gives each of the first four items the form for 3 from its suffix array,
     * while the last item keeps its resource text. Empty input leaves the spinner as it is.
     */
    private void updateReqSpinner(String input) {
        if (!TextUtils.isEmpty(input)) {
            String[] spinnerItems = getResources().getStringArray(R.array.rdata_freq2);
            int n = Integer.parseInt(input);
            spinnerItems = getUpdateSuffixSpinner(spinnerItems, n, arrayID);
            dataAdapter.clear();
            dataAdapter.addAll(spinnerItems);
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the label after the count field with the suffix form matching the count; empty text
     * leaves the label unchanged.
     */
    private void updateLimitText(String s) {
        if (!TextUtils.isEmpty(s)) {
            int count = Integer.parseInt(s);
            timesTxt.setText(GUIUtils.getWithSuffix(this, count, true, R.array.once_suffix));
        }

    }

    /**
     * Replaces every item except the last, so arrayID must hold at least spinnerItems.length - 1
     * entries; the passed array itself is modified and returned.
     */
    private String[] getUpdateSuffixSpinner(String[] spinnerItems, int n, int[] arrayID) {
        for (int i = 0; i < spinnerItems.length - 1; i++) {
            spinnerItems[i] = GUIUtils.getWithSuffix(this, n, true, arrayID[i]);
        }
        return spinnerItems;
    }

    /**
     * The list order gives each checkbox the index used by getTypePeriod and by the stored end
     * type: 0 never ends, 1 until date, 2 count.
     */
    private void setupLimitType(String count, String until, RecurringEntity entity) {
        List<CheckBox> cbList = new ArrayList<>();
        cbList.add(checkBoxNeverEnd);
        cbList.add(dateCheckBox);
        cbList.add(numberCheckBox);

        for (CheckBox checkBox : cbList) {
            // Makes the three checkboxes act as a radio group: checking one unchecks the others,
            // and the listener calls those unchecks trigger see isChecked false, so no further
            // unchecking follows.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    for (CheckBox cb : cbList) {
                        if (cb != checkBox)
                            cb.setChecked(false);
                    }
                }
                // While the count option is not active, focus leaves the interval field but the
                // count field keeps its focus.
                if (!numberCheckBox.isChecked())
                    removeFocusEditText(true);
            });
        }
        int selection = 0;
        // A new entity restores the last end type. An existing one derives it from its rule, with
        // UNTIL taking precedence over COUNT, and neither meaning it never ends.
        if (entity.id == 0)
            selection = ExtendedPreferences.getInt(LAST_USED_LIMIT_TYPE, 0);
        else {
            if (until != null)
                selection = 1;
            else if (count != null)
                selection = 2;
        }
        cbList.get(selection).setChecked(true);
    }


    /**
     * Reads the widgets back into the entity and returns its begin value, or returns -1 without
     * touching the entity when weekly is chosen with no day marked. Spinner position selPos maps
     * to the rule value at selPos + 2 in repeat_event_types_vals.
     */
    private long setSelectedRecurringData(RecurringEntity recurringEntity) {
        ConstraintLayout rLayout = findViewById(R.id.theParentLayout);
        int selPos = recurringTypeSpinner.getSelectedItemPosition();

        int selType = getTypePeriod();
        int interval = GUIUtils.safeParse(intervalEditText.getText().toString(), 0);
        String byDay = null;
        // Weekly: joins the codes stored under R.id.data on each marked weekday view; for example,
        // two marked days with codes A and B give "A,B" once the trailing comma is trimmed.
        if (selPos == 1) {
            ArrayList<View> views = GUIUtils.getViewsByTag(rLayout, "WD");
            StringBuilder byDayBME = new StringBuilder();
            for (View view : views) {
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                boolean tv = (boolean) imageView.getTag();
                if (tv) {
                    byDayBME.append(view.getTag(R.id.data)).append(",");
                }
            }
            if (byDayBME.length() > 0) {
                byDayBME.setLength(byDayBME.length() - 1);
                byDay = byDayBME.toString();
            } else
                return -1;
        }

        Long endDate = null;
        int cnt = 0;

        if (selType == 1) {
            // The value1 tag holds the date shown at setup and the plain tag holds the current
            // pick; any difference marks the until date as changed on the entity.
            Long oDate = (Long) rLayout.findViewById(R.id.limitEditTextDate).getTag(R.string.value1);
            endDate = (Long) rLayout.findViewById(R.id.limitEditTextDate).getTag();
            if (oDate != null && oDate.longValue() != endDate.longValue()) {
                recurringEntity.setUntilIsChanged(true);
            }
        } else if (selType == 2) {
            // An unparsable count falls back to 5. The count is kept only when it exceeds the
            // event's index in the series; for example, index 4 with count 3 stores 0 instead.
            EditText cntTv = rLayout.findViewById(R.id.limitEditTextNumber);
            cnt = GUIUtils.safeParse(cntTv.getText().toString(), 5);
            if (entityIndexInSet < cnt) {
                if (recurringEntity.id == 0)
                    ExtendedPreferences.set(LAST_USED_COUNT, "" + cnt);
                endDate = null;
            } else {
                cnt = 0;
                endDate = null;
            }

        }

        // Here endDate is null unless the until option is chosen, and cnt is 0 unless a count was
        // kept.
        recurringEntity.setRecurringData(getResources().getStringArray(R.array.repeat_event_types_vals)[selPos + 2],
                interval, cnt, endDate, byDay);

        Spinner limitSpinner = rLayout.findViewById(R.id.monthDataSpinner);
        // The month-end choice counts only for the monthly position 2; every other frequency
        // stores 0.
        recurringEntity.setLastMonthDay(selPos == 2 ? limitSpinner.getSelectedItemPosition() : 0);

// check weekday
        recurringEntity.checkWeekDay();

        // Only a new entity updates the remembered end type and frequency position.
        if (recurringEntity.id == 0) {
            ExtendedPreferences.setInt(LAST_USED_LIMIT_TYPE, selType);
            ExtendedPreferences.setInt(LAST_USED_FREQ_TYPE, selPos);
        }

        return recurringEntity.begin;
    }

    /**
     * Returns 2 whenever neither of the first two boxes is checked, including when no box is
     * checked at all.
     */
    private int getTypePeriod() {
        int selType = 0;
        if (checkBoxNeverEnd.isChecked())
            selType = 0;
        else if (dateCheckBox.isChecked())
            selType = 1;
        else
            selType = 2;
        return selType;
    }

    /**
     * Labels the weekday toggles and marks those listed in byDay, or when byDay is null marks the
     * event's own weekday.
     */
    private void setupWeekDays(String byDay, String wkst, long eventStartTs) {
        ConstraintLayout rLayout = findViewById(R.id.theParentLayout);

        ArrayList<View> views = GUIUtils.getViewsByTag(rLayout, "WD");

        String[] weekDays = RecurringEntity.WEEK_DAY_NAMES;

        Map<String, String> byDays = new HashMap<>();
        if (byDay != null) {
            // Splits on commas with any spaces around them; the map serves only as a set of day
            // codes.
            String[] bDay = byDay.split(" *, *");
            for (String bwd : bDay) {
                byDays.put(bwd, "");
            }
        } else {// set the event's weekday to checked
            byDays.put(weekDays[DateUtils.getDayOfWeek(eventStartTs)], "");
        }

        // The flag comes from WKST when it is present and otherwise from the device week-start
        // setting; a true flag shifts the labels and codes by one position.
        boolean isSundayFirst = wkst == null ? !DateUtils.getWeekStartSunday() : "MO".equals(wkst);
        int offset = isSundayFirst ? 1 : 0;

        // For seven views with offset starting at 1, the codes are weekDays[2] through weekDays[7]
        // and then weekDays[1], since offset 7 wraps to day 0; with offset 0 they are weekDays[1]
        // through weekDays[7]. WEEK_DAY_NAMES therefore needs at least eight entries.
        for (int i = 0; i < views.size(); i++, offset++) {
            String wdName = DateUtils.getWeekDayShortName(offset + 1);
            FrameLayout frameLayout = (FrameLayout) views.get(i);
            TextView textView = frameLayout.findViewById(R.id.textView);
            textView.setText(wdName);
            int day = offset > 6 ? 0 : offset;
            String idx = weekDays[day + 1];
            // The code goes on a keyed tag, so the view's plain "WD" tag, which onClick checks,
            // stays untouched.
            frameLayout.setTag(R.id.data, idx);
            frameLayout.setOnClickListener(this);

            setDayValue(frameLayout, byDays.containsKey(idx));
        }
    }

    /**
     * The boolean tag on the ImageView is the record of whether a day is marked;
     * setSelectedRecurringData and onClick read it back, and the colour only mirrors it.
     */
    private void setDayValue(FrameLayout frameLayout, boolean isSet) {
        ImageView wdi = frameLayout.findViewById(R.id.imageView);
        int color = ContextCompat.getColor(frameLayout.getContext(), GUIUtils.getThemeColor(this,
                isSet ? R.attr.text_color_subtitle_new : R.attr.fore_color_descr_def));
        wdi.setColorFilter(color);
        wdi.setTag(isSet);
        removeFocusEditText(false);
    }

    /**
     * Hides the count field when an until date exists or when the event's index reaches count - 1.
     * For example, count "3" with index 2 hides it, while an empty count becomes Integer.MAX_VALUE
     * and keeps it shown. A parse failure is logged and the field stays visible.
     */
    private EditText setupCountField(String count, View.OnFocusChangeListener focusChangeListener, int entityIndexInSet,
                                     boolean bUntil) {

        boolean bShowCount = true;
        try {
            int fullLength = TextUtils.isEmpty(count) ? Integer.MAX_VALUE : Integer.parseInt(count);
            if (bUntil || entityIndexInSet >= --fullLength) {
                bShowCount = false;
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }

        if (!bShowCount) {
            numberContainer.setVisibility(View.GONE);
            return null;
        }

        // An empty count is filled from the remembered count, or 5 when none is stored, and is
        // then raised to at least index + 1; for example, index 6 with count 5 shows 7.
        // Non-numeric text is shown unchanged.
        String savedCount = ExtendedPreferences.get(LAST_USED_COUNT, null);

        if (TextUtils.isEmpty(count)) {
            if (TextUtils.isEmpty(savedCount)) {
                count = "5";
            } else {
                count = savedCount;
            }
        }
        int cnt = 0;
        try {
            cnt = Integer.parseInt(count);
            count = "" + Math.max(cnt, entityIndexInSet + 1);
        } catch (Exception ex) {

        }

        limitEditTextNumber.setText(count);
        limitEditTextNumber.setOnFocusChangeListener(focusChangeListener);
        updateLimitText(limitEditTextNumber.getText().toString());
        return limitEditTextNumber;
    }

    private void setupUntilField(RecurringEntity entity, String wkst) {
        // A missing until date defaults to the start of the event's day plus seven days in
        // milliseconds.
        long value = entity.getUntilValMilliseconds();
        if (value == 0)
            value = DateUtils.getDayStart(eventStartDt) + 604800000L;
        limitEditTextDate.setText(DateUtils.toDateString(value));
        // Both tags start equal; setSelectedRecurringData compares them to detect a changed until
        // date.
        limitEditTextDate.setTag(R.string.value1, value);
        limitEditTextDate.setTag(value);
        limitEditTextDate.setOnClickListener(button -> {
            Long val = (Long) button.getTag();
            // The picker opens at the date in the plain tag, converting between the 1-based months
            // used with DateUtils and the 0-based months of DatePickerDialog.
            DatePickerDialog startDatePicker = new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
                    (view, year, monthOfYear, dayOfMonth) -> {
                        long beginDate = DateUtils.getTicksOfDate(year, monthOfYear + 1, dayOfMonth);

                        // A date before the event start is ignored, leaving the field text and
                        // tags as they were.
                        if (beginDate < eventStartDt)
                            return;

                        limitEditTextDate.setText(DateUtils.toDateString(beginDate));
                        limitEditTextDate.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, beginDate < eventStartDt ? R.attr.error : R.attr.action)));
                        limitEditTextDate.setTag(beginDate);
                        // Picking a date also selects the until option, which unchecks the other
                        // two end types.
                        dateCheckBox.setChecked(true);

                        removeFocusEditText(false);
                    }, DateUtils.getYear(val), DateUtils.getMonth(val) - 1, DateUtils.getDayOfMonth(val));

            startDatePicker.show();
        });

    }

    /**
     * Fills a limit spinner inside the given layout from rdata_limit. Position 0, 1 or 2 shows the
     * dummy, date or number field respectively, and any position above 0 replaces the selected
     * item's text with a caption. The initial position follows the same rule as setupLimitType.
     */
    private void setupLimitSpinner(Context contextThemeWrapper, LinearLayout dialogLayout, String count, String until,
                                   RecurringEntity recurringEntity) {
        Spinner spinner = dialogLayout.findViewById(R.id.limitSpinner);
        List<String> spinnerValues = new ArrayList<>();
        Collections.addAll(spinnerValues, contextThemeWrapper.getResources().getStringArray(R.array.rdata_limit));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(contextThemeWrapper, android.R.layout.simple_spinner_item, spinnerValues);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position,
                                       long arg3) {

                dialogLayout.findViewById(R.id.limitEditTextDummy).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                dialogLayout.findViewById(R.id.limitEditTextDate).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                dialogLayout.findViewById(R.id.limitEditTextNumber).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                if (position > 0) {
                    TextView txView = (TextView) view;
                    String rest = contextThemeWrapper.getString(position == 1 ? R.string.time_to_textU : R.string.repeats2_textU);
                    txView.setText(rest);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        int selection = 0;
        if (recurringEntity.id == 0)
            selection = ExtendedPreferences.getInt(LAST_USED_LIMIT_TYPE, 0);
        else {
            if (until != null)
                selection = 1;
            else if (count != null)
                selection = 2;
        }
        spinner.setSelection(selection);
    }


    /**
     * The filter keeps the interval between 1 and 99; a missing INTERVAL shows 1.
     */
    private void setupIntervalEdit(String interval, View.OnFocusChangeListener focusChangeListener) {
        intervalEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
        intervalEditText.setText(interval == null ? "1" : interval);
        intervalEditText.setOnFocusChangeListener(focusChangeListener);
    }


    /**
     * Spinner positions are 0 daily, 1 weekly, 2 monthly, 3 yearly and 4 workdays. DAILY or any
     * unknown FREQ selects 0, and a missing FREQ restores the remembered position, defaulting to
     * weekly.
     */
    private void setupFrequencyType(String freq, RecurringEntity entity) {
        List<String> spinnerValues = new ArrayList<>();
        String[] items = getResources().getStringArray(R.array.rdata_freq2);
        getResources().getStringArray(R.array.rdata_freq3);

        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].toUpperCase();
        }
        Collections.addAll(spinnerValues, items);

        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerValues);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recurringTypeSpinner.setAdapter(dataAdapter);
        recurringTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long arg3) {
                // Weekday toggles show only for weekly, and the interval field hides for workdays.
                // The month-end spinner is re-evaluated with -1 so that its current choice is
                // kept.
                weekDayContainer.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
                intervalEditText.setVisibility(pos == 4 ? View.GONE : View.VISIBLE);
                setupMonthPanel(pos == 2, -1);
                removeFocusEditText(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        int selection = 0;
        if (freq == null)
            selection = ExtendedPreferences.getInt(LAST_USED_FREQ_TYPE, 1);
        else {
            switch (freq) {
                case "WEEKLY":
                    selection = 1;
                    break;
                case "MONTHLY":
                    selection = 2;
                    break;
                case "YEARLY":
                    selection = 3;
                    break;
                case "WORKDAYS":
                    selection = 4;
                    break;
                case "DAILY":
                default:
                    selection = 0;
            }
        }
        recurringTypeSpinner.setSelection(selection);
        updateReqSpinner(intervalEditText.getText().toString());
    }

    /**
     * The adapter is built on the first call and reused afterwards. The spinner shows only for a
     * monthly rule whose event starts on the last day of its month, and a selectedIndex of -1
     * leaves the selection unchanged.
     */
    private void setupMonthPanel(boolean b, int selectedIndex) {
        if (monthDataSpinner.getAdapter() == null) {
            String[] items = getResources().getStringArray(R.array.rdata_freq_m);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthDataSpinner.setAdapter(adapter);
        }

        boolean isLastDayMonth = b && DateUtils.isLastDayOfMonth(eventStartDt);
        monthDataSpinner.setVisibility(isLastDayMonth ? View.VISIBLE : View.GONE);

        if (isLastDayMonth) {
            if (selectedIndex > -1) {
                monthDataSpinner.setSelection(selectedIndex);
            }
        }
    }

    /**
     * Clearing focus fires the shared focus listener, which can refill an emptied field with "1";
     * the count field keeps its focus when the call comes from the end-type checkboxes.
     */
    private void removeFocusEditText(boolean isNumberCheckBoxTrigger) {
        intervalEditText.clearFocus();
        if (!isNumberCheckBoxTrigger) {
            limitEditTextNumber.clearFocus();
        }
    }

    /**
     * Clicks on views without the plain "WD" tag are ignored; a weekday click flips that day's
     * marked state.
     */
    @Override
    public void onClick(View v) {
        Object dataVal = v.getTag();

        if ("WD".equals(dataVal)) {
            ImageView wdi = v.findViewById(R.id.imageView);
            boolean isSet = (boolean) wdi.getTag();
            setDayValue((FrameLayout) v, !isSet);
        }
    }
}

/*
 * Activity where the user picks a start day, a number of days, a slot length and optionally
 * employees, then sees the free time slots. It shows them as HTML text in a rich editor and as a
 * grid. The start-day, day-count and duration setters save each value to preferences and put it in
 * a view tag. loadData reads those tags inside a factory that LoadDataTask runs in the background.
 * The task's result goes to fillDataContainer, which builds the HTML (prefix, day and employee
 * headers, slots with discount marks, postfix) and rebuilds the grid adapter. The text can be
 * copied from the menu or shared through the OK action.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.adapters.SlotAdapter;
import guru.gnom_dev.ui.adapters.TimeSlotsAdapter;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONObject;

import rx.functions.Func0;

/**
 * Also listens for clicks on grid slots and opens a new booking for the clicked slot.
 */
public class TimeSlotsActivity extends GnomActionBarOkActivity implements SlotAdapter.OnItemClickListener {

    @BindView(R.id.containerSlots)
    NestedScrollView containerSlots;
    @BindView(R.id.slotsView)
    RecyclerView slotsRecycler;
    /**
     * Replaced on every successful load and disposed in onDestroy.
     */
    private RecyclerViewHelper recyclerViewHelper;
    @BindView(R.id.dateFromTextView)
    TextView dateFromTextView;
    @BindView(R.id.dayCountTextView)
    TextView dayCountTextView;
    @BindView(R.id.durationTextView)
    TextView durationTextView;
    @BindView(R.id.employeeTextView)
    TextView employeeTextView;
    @BindView(R.id.containerEmployee)
    View containerEmployee;
    @BindView(R.id.linkTxt)
    TextView linkTxt;
    @BindView(R.id.editButton)
    View editButton;
    @BindView(R.id.editor)
    RichEditor mEditor;
    /**
     * False means the editor is hidden and read-only; onEditClick flips it.
     */
    private boolean isEditorEdit = false;


    /**
     * Request code for ChooseEmployeesActivity, matched in onActivityResult.
     */
    private static final int CHOOSE_EMPLOYEES = 1;
    /**
     * The one pending load; startLoadThread cancels it before starting another, so an older result
     * cannot overwrite a newer one.
     */
    private AsyncTask<String, Void, List<DatesServices.DaySlotsInfo>> loadDataTask;
    /**
     * Latest editor content, reported by the editor's text-change listener.
     */
    private String currentText;
    /**
     * Prefix and postfix come from the "timeslots" JSON setting and wrap the generated slot text.
     */
    private String prefixString = "";
    private String postfixString = "";
    private int selectedEmployees[];

    /**
     * Read once when the activity is built; when false, both discount helpers return an empty
     * string.
     */
    private boolean useDiscounts = PaymentLogic.canUseTimeDiscounts(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_time_slots);
        } catch (Exception e) {
            // the editor needs a WebView; offer to install it when it is missing
            if (e.getMessage() != null && e.getMessage().contains("webview")) {
                GUIUtils.goToGooglePlay(this, "com.google.android.webview");
            }
            // Leave before any bound view is used, because the layout was not set.
            finishCancel();
            TrackUtils.onAction(this, "TimeSlotsCreate", e);
            return;
        }
        setTitle(R.string.title_activity_time_slots);

        // Style the editor with the theme's text and panel colours.
        mEditor = findViewById(R.id.editor);
        mEditor.setLeft(16);
        mEditor.setEditorHeight(200);
        mEditor.setEditorFontSize(14);
        mEditor.setEditorFontColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.fore_color_new)));
        mEditor.setEditorBackgroundColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_white_panel)));
        mEditor.setBackgroundColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_white_panel)));
        mEditor.setPadding(16, 24, 16, 16);

        // The editor starts hidden and read-only, and only onEditClick reveals it.
        mEditor.setInputEnabled(isEditorEdit);
        mEditor.setOnTextChangeListener(text -> saveText(text));

        mEditor.setVisibility(View.GONE);

        // An empty setting parses as an empty object, so the prefix falls back to the localized
        // default and the postfix to "". If parsing fails, the exception is swallowed and both
        // keep their initial "".
        String setPref = SettingsServices.get("timeslots", "");
        JSONObject jsonObject = null;
        try {
            if (TextUtils.isEmpty(setPref))
                jsonObject = new JSONObject();
            else
                jsonObject = new JSONObject(setPref);
            prefixString = jsonObject.optString("prefix", getString(R.string.time_slot_prefix));
            postfixString = jsonObject.optString("postfix", "");


            linkTxt.setText(postfixString);


        } catch (Exception e) {
        }

        // The start day is saved as a day offset from today, not as a date. A saved shift of 2
        // adds 2 * 86400000 = 172800000 ms to today's start, so it always reopens two days ahead.
        // Defaults are 7 days and 60 minutes.
        setStartDay(DateUtils.getTodayStart() + ExtendedPreferences.getInt("TIME_SLOTS_START_SHIFT", 0) * 86400000L);
        setDayCount(ExtendedPreferences.getInt("TIME_SLOTS_DAY_COUNT", 7));
        setDuration(ExtendedPreferences.getInt("TIME_SLOTS_DURATION", 60));

        // The employee picker appears only with more than one account and the feature allowed,
        // starting from the current account with "or". Otherwise the employee tags stay null and
        // loadData falls back to the current account.
        if (ChildAccountEntity.getTotalCount() > 1 && PaymentLogic.canUseEmployees(null)) {
            containerEmployee.setVisibility(View.VISIBLE);
            setEmployees(
                    new int[]{ChildAccountEntity.getCurrentAccountId()},
                    "or"
            );
        }
        // Runs after every tag is set, because the load factory reads them.
        loadData();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(this, R.id.toolBarCover, 0, insets -> new View[]{findViewById(R.id.actionButtonsContainer)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_with_settings, menu);
        getMenuInflater().inflate(R.menu.activity_with_copy, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!canProcessMenuClick()) return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_settings:
                changeSettings();
                return true;
            case R.id.action_copy:
                doCopyText();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result carries the chosen ids under "selected" and the condition under "condition";
        // any failure is recorded, not thrown.
        if (requestCode == CHOOSE_EMPLOYEES && resultCode == Activity.RESULT_OK) {
            try {
                setEmployees(intent.getIntArrayExtra("selected"), intent.getStringExtra("condition"));
                loadData();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
    }

    /**
     * Two-step dialog: first choose start or end text, then edit it. The result is trimmed and cut
     * to 3000 characters. Both texts are saved together as JSON, then the data reloads so the new
     * text appears.
     */
    private void changeSettings() {
        ArrayList<Pair<Integer, String>> items = new ArrayList<>();
        items.add(new Pair<>(0, getString(R.string.text_at_start)));
        items.add(new Pair<>(1, getString(R.string.text_at_end)));

        GUIUtils.showDialogAsContextMenu(this, items, null, (dlg, value) -> {

            // value is the Integer key of the chosen pair, and 0 means the prefix.
            boolean isPrefix = (Integer) value == 0;

            String title = getString(isPrefix ? R.string.text_at_start : R.string.text_at_end);
            String deft = isPrefix ? prefixString : postfixString;
            GUIUtils.getValueFromDialog(this, title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, deft, "", result -> {
                try {
                    result = TextUtilsExt.cutToLength(result.trim(), 3000);
                    if (isPrefix)
                        prefixString = result;
                    else
                        postfixString = result;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("prefix", prefixString);
                    jsonObject.put("postfix", postfixString);

                    SettingsServices.set("timeslots", jsonObject.toString());
                    loadData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, null, null);
        });

    }

    private void doCopyText() {
        GUIUtils.copyToClipboard(this, getAllText(), true);
    }

    /**
     * Turns the editor's HTML into plain text through Html.fromHtml, which drops the markup.
     * Returns "" when the editor is null, its HTML is empty or parsing yields null.
     */
    private String getAllText() {
        if (mEditor == null)
            return "";
        var text = mEditor.getHtml();

        if (TextUtils.isEmpty(text)) return "";
        Spanned s = Html.fromHtml(text);
        if (s == null) return "";
        char[] theChars = new char[s.length()];
        TextUtils.getChars(s, 0, s.length(), theChars, 0);

        return new String(theChars);
    }

    private void saveText(String text) {
        currentText = text;
    }

    /**
     * Saves the day as whole days from today, truncated by integer division; today + 3 * 86400000
     * stores 3. The tag keeps the absolute millis that loadData and the date dialog read.
     */
    private void setStartDay(long day) {
        ExtendedPreferences.setInt("TIME_SLOTS_START_SHIFT", (int) ((day - DateUtils.getTodayStart()) / 86400000L));
        dateFromTextView.setTag(day);
        dateFromTextView.setText(DateUtils.toNoYearDateString(day, false));
    }

    /**
     * Callers clamp the count; this only saves and shows it.
     */
    private void setDayCount(int count) {
        ExtendedPreferences.setInt("TIME_SLOTS_DAY_COUNT", count);
        dayCountTextView.setTag(count);
        dayCountTextView.setText(count + "");
    }

    /**
     * Shown as a duration string from milliseconds; 90 minutes becomes 5400000 ms.
     */
    private void setDuration(int minutes) {
        ExtendedPreferences.setInt("TIME_SLOTS_DURATION", minutes);
        durationTextView.setTag(minutes);
        durationTextView.setText(DateUtils.millisecondsToString(this, ((long) minutes) * 60000L, false, false));
    }

    /**
     * Ids and condition live in two keyed tags on employeeTextView, read by loadData,
     * isShowEmployee, getAndConditionedEmps and onEmployeeClick. Unlike the other settings, they
     * are not saved to preferences.
     */
    private void setEmployees(int[] employees, String condition) {
        employeeTextView.setTag(R.string.selected, employees);
        selectedEmployees = employees;
        employeeTextView.setTag(R.string.condition_or, condition);
        employeeTextView.setText(ChildAccountEntity.getConditionText(employees, condition));
    }

    @Optional
    @OnClick({R.id.employeeTextView, R.id.engage1, R.id.containerEmployee})
    public void onEmployeeClick(View view) {
        // Sends the current selection so the chooser opens with it; the answer comes back in
        // onActivityResult.
        if (isFinishing()) return;
        var intent = new Intent(this, ChooseEmployeesActivity.class);
        intent.putExtra("condition", (String) employeeTextView.getTag(R.string.condition_or));
        intent.putExtra("selected", (int[]) employeeTextView.getTag(R.string.selected));
        startActivityForResult(intent, CHOOSE_EMPLOYEES);
    }

    @Optional
    @OnClick(R.id.editButton)
    public void onEditClick(View view) {

        // Leaving edit mode hides the editor and shows the slot list again.
        if (isEditorEdit) {
            isEditorEdit = false;
            mEditor.setInputEnabled(false);
            mEditor.setVisibility(View.GONE);
            containerSlots.setVisibility(View.VISIBLE);
        } else {
            // Entering edit mode shows the editor, hides the edit button and copies the current
            // HTML to the clipboard.
            isEditorEdit = true;
            mEditor.setInputEnabled(true);
            mEditor.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            GUIUtils.copyToClipboard(this, mEditor.getHtml(), true);
        }

    }


    @Optional
    @OnClick({R.id.dateFromTextView, R.id.engage2})
    public void onDateClick(View view) {
        if (isFinishing()) return;
        GUIUtils.hideKeyboard(durationTextView);
        Calendar calendar = DateUtils.mkCalendar();
        // The tag holds the start day in millis, set by setStartDay.
        calendar.setTimeInMillis((long) dateFromTextView.getTag());

        DatePickerDialog.OnDateSetListener listener = (view1, y, m, d) -> onDateChanged(y, m, d);
        var dialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(this), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();

    }

    /**
     * Starting from epoch 0 keeps the current time of day from carrying over. Only year, month
     * (0-based, as DatePicker gives it) and date are set.
     */
    private void onDateChanged(int y, int m, int d) {
        Calendar calendar = DateUtils.mkCalendar();
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DATE, d);
        long day = calendar.getTimeInMillis();
        setStartDay(day);
        loadData();
    }


    @Optional
    @OnClick({R.id.dayCountTextView, R.id.engage3})
    public void onDayCountClick(View view) {
        // Spaces and commas are removed before parsing, so "1 0" becomes 10. The count is clamped
        // to 1..60, so 0 gives 1 and 90 gives 60. Text that is not a number throws, is caught and
        // changes nothing.
        if (isFinishing()) return;
        GUIUtils.getValueFromDialog(this, getString(R.string.frame_pref3_days_amount), InputType.TYPE_CLASS_NUMBER, dayCountTextView.getTag() + "", getString(R.string.days_amount_hint), result -> {
            try {
                int count = Integer.parseInt(result.trim().replaceAll("\\s", "").replaceAll(",", ""));
                if (count > 60) count = 60;
                count = count < 1 ? 1 : count;
                setDayCount(count);
                loadData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, null, null);
    }


    @Optional
    @OnClick(R.id.durationTextView)
    public void onDurationClick(View view) {
        // The picker starts from the stored minutes; 90 opens as 1 h 30 min. Picking 2:15 stores
        // 60 * 2 + 15 = 135.
        if (isFinishing()) return;
        var timePickerDialog = TimePickerDialogFactory.createTimePickerDialog(this, (view1, hourOfDay, minute) -> {
            setDuration(60 * hourOfDay + minute);
            loadData();
        }, (int) durationTextView.getTag() / 60, (int) durationTextView.getTag() % 60, true);
        timePickerDialog.setPermanentTitle(getString(R.string.duration));

        timePickerDialog.setOnCancelListener(dialog -> {
        });
        timePickerDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending load keeps its result from being applied after the activity is
        // gone.
        super.onDestroy();
        terminateBackgroudLoadTasks();
        if (recyclerViewHelper != null) recyclerViewHelper.dispose();
        recyclerViewHelper = null;
    }


    /**
     * The factory runs on the background thread and reads the view tags there. With 7 days, dayTo
     * = dayFrom + 604800000 ms. The day record for dayTo is created before slots are queried.
     * Errors inside the factory are recorded by LoadDataTask, not by this catch.
     */
    private void loadData() {
        try {
            Func0<List<DatesServices.DaySlotsInfo>> factory = () -> {
                long dayFrom = (long) dateFromTextView.getTag();
                int dayCount = (int) dayCountTextView.getTag();
                int duration = (int) durationTextView.getTag();
                String condition = (String) employeeTextView.getTag(R.string.condition_or);
                int[] employeeIds = (int[]) employeeTextView.getTag(R.string.selected);
                if (employeeIds == null)
                    employeeIds = new int[]{ChildAccountEntity.getCurrentAccountId()};
                long dayTo = dayFrom + dayCount * 86400000L;
                DatesServices.ensureDateCreated(DateUtils.getDayId(dayTo));
                return DatesServices.getAvailableTimeSlots(dayFrom, dayTo, duration, employeeIds, condition);
            };
            startLoadThread(factory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The OK action shares the editor text as plain text through a chooser.
     */
    @Override
    public void saveData() {
        mEditor.getHtml();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getAllText());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_time_slots));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }


    /**
     * Runs the factory off the main thread and hands the list to fillDataContainer on the main
     * thread. On failure it records the error and passes null.
     */
    private class LoadDataTask extends AsyncTask<String, Void, List<DatesServices.DaySlotsInfo>> {
        private final Func0<List<DatesServices.DaySlotsInfo>> factory;

        public LoadDataTask(Func0<List<DatesServices.DaySlotsInfo>> factory) {
            this.factory = factory;
        }

        @Override
        protected List<DatesServices.DaySlotsInfo> doInBackground(String... strings) {
            List<DatesServices.DaySlotsInfo> result = null;
            try {
                result = this.factory.call();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<DatesServices.DaySlotsInfo> result) {
            fillDataContainer(result);

        }
    }

    /**
     * Only the newest task stays referenced, so terminateBackgroudLoadTasks can always reach it.
     */
    private void startLoadThread(Func0<List<DatesServices.DaySlotsInfo>> factory) {
        terminateBackgroudLoadTasks();
        loadDataTask = new LoadDataTask(factory);
        loadDataTask.execute();
    }


    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            // A task cancelled this way does not run onPostExecute, so its list never reaches
            // fillDataContainer.
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }


    /**
     * After a 200 ms delay, opens a new event starting at maxTime and lasting one hour (3600000
     * ms). Employee ids are joined with ';' and wrapped, so {3, 5} becomes ";3;5;".
     */
    @Override
    public void onItemClick(int pos, long time, long maxTime, int[] employeesIds) {
        new Handler().postDelayed(() -> {
            BookingSynchEntity bookingSynchEntity = new BookingSynchEntity();
            bookingSynchEntity.startDt = maxTime;
            bookingSynchEntity.endDt = maxTime + 3600000L;
            bookingSynchEntity.setEmployeeIds(";" + TextUtilsExt.join(employeesIds, ";") + ";");
            EventActivity.openForEvent(this, bookingSynchEntity);
        }, 200);
    }

    /**
     * An empty list shows only a red notice and leaves the grid as it was. Otherwise the text is
     * the prefix (newlines turned into <br>) plus a blank line, then each day's header, employee
     * header and slots, then the postfix. The grid adapter is rebuilt afterwards. Exceptions are
     * recorded, not thrown.
     */
    private void fillDataContainer(List<DatesServices.DaySlotsInfo> slots) {
        try {
            StringBuilder builder = new StringBuilder();
            if (slots.size() == 0) {
                builder.append("<span style=\"color:#ff0000; font-weight: 500;\">")
                        .append(getString(R.string.no_available_time))
                        .append("</span>");
                mEditor.setHtml(builder.toString());
                return;
            }

            if (!TextUtils.isEmpty(prefixString))
                builder.append(prefixString.replaceAll("\n", "<br>")).append("<br>").append("<br>");

            // -1 means no day has been written yet, so the separating <br> goes only between days.
            // Consecutive entries with the same day id share one date header.
            int currDayId = -1;
            for (DatesServices.DaySlotsInfo day : slots) {

                // Entries with no free points get no header at all.
                if (day.getPoints().size() == 0) continue;
                if (currDayId != day.getDayId()) {
                    if (currDayId != -1)
                        builder.append("<br>");
                    currDayId = day.getDayId();
                    addDayHeader(builder, day.getDate());
                }

                addEmployeeHeader(builder, day.getDate());
                addSlots(builder, day);
            }

            builder.append(postfixString.replaceAll("\n","<br>"));

            mEditor.setHtml(builder.toString());



            initAdapter(slots, getAndConditionedEmps());
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Returns the selection when it holds one employee, or several joined by "and". Returns null
     * for "or" with several, or for no selection. The result goes to the grid adapter.
     */
    private int[] getAndConditionedEmps() {
        var c = (String) employeeTextView.getTag(R.string.condition_or);
        var empArr = (int[]) employeeTextView.getTag(R.string.selected);
        if (empArr != null && empArr.length == 1) return empArr;
        if ("and".equals(c) && empArr != null && empArr.length > 1) return empArr;
        return null;
    }

    /**
     * Writes the times comma-separated, each followed by its own discount mark, then cuts the
     * trailing ", ", giving for example "09:00, 10:00<br>".
     */
    private void addSlots(StringBuilder builder, DatesServices.DaySlotsInfo day) {
        for (var i = 0; i < day.getPoints().size(); i++) {
            builder.append(DateUtils.toTimeString(day.getPoints().get(i).getTime()))
                    .append(getTimeDiscount(day.getDate(), day.getPoints().get(i)))
                    .append(", ");
        }
        var count = day.getPoints().size();
        // Trim only when something was written; with zero points there is no trailing separator to
        // remove.
        if (count > 0) builder.setLength(builder.length() - 2);
        builder.append("<br>");
    }

    /**
     * Green date header. The day discount goes here only when there are no employee headers;
     * otherwise each employee header shows its own entry's discount.
     */
    private void addDayHeader(StringBuilder builder, DateSynchEntity day) {
        builder.append("<span style=\"color:#05B475; font-weight: 500;\">")
                .append(DateUtils.toLongNoYearDateString2(this, day.getTicks()))
                .append("</span>")
                .append(isShowEmployee() ? "" : getDayDiscount(day))
                .append("<br>");
    }


    /**
     * Gray employee name, looked up by the entry's employeeId, shown only in "or" mode with
     * several employees.
     */
    private void addEmployeeHeader(StringBuilder builder, DateSynchEntity day) {
        if (!isShowEmployee()) return;
        var child = ChildAccountEntity.get(day.employeeId);
        builder.append("<span style=\"color:#99B1B5; font-weight: 500;\">")
                .append(child.getTitle())
                .append("</span>")
                .append(getDayDiscount(day))
                .append("<br>");
    }

    /**
     * A positive value is a discount, shown in red as "-" plus the amount. A negative value is a
     * surcharge, shown in blue as "+". A missing or zero discount gives "". A value of 10 gives
     * "(-" + toMoney(10) + "%)" in red.
     */
    private String getDayDiscount(DateSynchEntity day) {

        if (day == null || !useDiscounts) return "";
        final var dayDiscountEntity = DatesServices.getDiscountEntity(day.getDayDiscountId());
        if (dayDiscountEntity == null || dayDiscountEntity.value == 0) return "";

        String discountText = "";

        discountText = (dayDiscountEntity.value < 0 ? "+" : "-") + MathUtils.toMoney(Math.abs(dayDiscountEntity.value)) + "%";

        return "(<span style=\"color:#" + ((dayDiscountEntity.value > 0 ? "ff0000" : "6666ff") + "; font-weight: 500;\">") + discountText + "</span>" + ")";

    }

    // shown only when the slot has its own discount, different from the day's one
    private String getTimeDiscount(DateSynchEntity day, DatesServices.TimeSlotInfo slot) {

        // Slots with no discount id, or with the same id as their day, show nothing, since the
        // header already carries that day's discount. Sign and colours follow getDayDiscount.
        if (day == null || !useDiscounts) return "";
        final var timeDiscountId = slot.getDiscountId();
        final var dayDiscountId = day.getDayDiscountId();
        if (timeDiscountId == 0 || timeDiscountId == dayDiscountId) return "";
        final var timeDiscountEntity = DatesServices.getDiscountEntity(timeDiscountId);
        if (timeDiscountEntity == null || timeDiscountEntity.value == 0) return "";

        String discountText = "";

        discountText = (timeDiscountEntity.value < 0 ? "+" : "-") + MathUtils.toMoney(Math.abs(timeDiscountEntity.value)) + "%";

        return "(<span style=\"color:#" + ((timeDiscountEntity.value > 0 ? "ff0000" : "6666ff") + "; font-weight: 500;\">") + discountText + "</span>" + ")";
    }

    /**
     * True only for "or" with more than one employee; then every entry gets its own employee
     * header.
     */
    private boolean isShowEmployee() {
        var c = (String) employeeTextView.getTag(R.string.condition_or);
        var empArr = (int[]) employeeTextView.getTag(R.string.selected);
        return ("or".equals(c) && empArr != null && empArr.length > 1);
    }


    /**
     * The old helper is disposed before the new adapter is attached, then the list scrolls back to
     * the top.
     */
    private void initAdapter(List<DatesServices.DaySlotsInfo> lst, int[] employeeId) {
        if (recyclerViewHelper != null) recyclerViewHelper.dispose();
        TimeSlotsAdapter adapter = new TimeSlotsAdapter(this, lst, isShowEmployee(), employeeId, calculateColumnCount());
        recyclerViewHelper = new RecyclerViewHelper(this, slotsRecycler, adapter);

        containerSlots.smoothScrollTo(0, 0);
    }


    /**
     * One cell is the width of "00:00" (plus "pm." in 12-hour format) plus two side margins and
     * one inner margin. Columns are the container width less three side margins, divided by that
     * width with integer division. A 1080 px container, 32 px sides and a 150 px cell give (1080 -
     * 96) / 150 = 6.
     */
    private int calculateColumnCount() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        final Resources resources = getResources();
        int textSize = resources.getDimensionPixelSize(R.dimen.small_button_text_size);
        int sides = resources.getDimensionPixelSize(R.dimen.dPanel_margin);
        int inner = resources.getDimensionPixelSize(R.dimen.panel_min_margin);

        paint.setTextSize(textSize);
        float width = paint.measureText("00:00" + (DateUtils.is24HoursFormat() ? "" : "pm.")) + (2 * sides) + inner;
        return (containerSlots.getWidth() - 3 * sides) / (int) width;
    }

}

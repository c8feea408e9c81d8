/*
 * Edits one dated client reminder: its category, date, message, notify and SMS lead days, stop
 * date and discount window. onCreate runs initEntity, which reads the entity and client from the
 * intent extras, and then calls build(). Every picker, switch and dialog follows the same cycle:
 * formToEntity pulls the typed message into currentEntity, the handler changes the entity, and
 * entityToForm repaints every view. The changesFromCode flag is raised while entityToForm writes
 * views, so the text watchers and switch listeners ignore those writes. saveData stores the entity
 * through ClientDatesServices and returns it to the caller in the result intent.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ClientDateCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.misc.DateTextWatcher;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClientDateEditActivity extends EntityEditActivity<ClientDateSynchEntity> implements IHelpDialogActivity,
        DateTextWatcher.DateChangeListener {

    @BindView(R.id.messageEdit)
    AppCompatEditText messageEdit;
    @BindView(R.id.addClientDateTextView)
    TextView addClientDateTextView;
    @BindView(R.id.notifyMeSwitch)
    SwitchCompat notifyMeSwitch;
    @BindView(R.id.notifyMeTextView)
    Button notifyMeTextView;
    @BindView(R.id.sendSmsSwitch)
    SwitchCompat sendSmsSwitch;
    @BindView(R.id.sendTimeLayout)
    ViewGroup sendTimeLayout;
    @BindView(R.id.notifyMsgTextView)
    TextView notifyMsgTextView;
    @BindView(R.id.stopSwitch)
    SwitchCompat stopSwitch;
    @BindView(R.id.stopDateTextView)
    TextView stopDateTextView;

    @BindView(R.id.addDateEdit)
    EditText addDateEdit;
    @BindView(R.id.addMonthEdit)
    EditText addMonthEdit;
    @BindView(R.id.addYearEdit)
    EditText addYearEdit;

    @BindView(R.id.executeUntilTextView)
    TextView executeUntilTextView;
    @BindView(R.id.sendTimeTextView)
    TextView sendTimeTextView;
    @BindView(R.id.wishCategoriesLayout)
    ViewGroup wishCategoriesLayout;
    @BindView(R.id.discountButton)
    Button discountButton;
    @BindView(R.id.priceDiscountLayout)
    ViewGroup priceDiscountLayout;
    @BindView(R.id.infoDiscountDates)
    TextView infoDiscountDates;

    /**
     * Raised only inside entityToForm's try block. onDateChanged and onSwitchCheckedChanged return
     * early while it is true, so that setText and setChecked called by the code do not start
     * another edit cycle.
     */
    private boolean changesFromCode;
    /**
     * Hour and minute of the reminder, 10:00 by default. entityToForm reloads them from startDt,
     * and onDateChanged adds them to the newly chosen day.
     */
    private int[] startTime = new int[]{10, 0};
    /**
     * The three watchers are kept in fields so onDestroy can detach them. They stay null when the
     * day field was not bound.
     */
    DateTextWatcher dateTextWatcher;
    DateTextWatcher mouthTextWatcher;
    DateTextWatcher yearTextWatcher;
    private ClientSynchEntity client;
    /**
     * Read once, when the activity object is constructed. When true, the discount block is hidden
     * in the form and left out of the browse list.
     */
    private boolean usePriceCategories =
            SettingsServices.getBool("prefs_price_cat", false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initEntity runs before build() so that currentEntity and client are already set when the
        // form is built.
        super.onCreate(savedInstanceState);
        setTitle(R.string.editWishesTitle);
        initEntity();
        build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_edit_entity, menu);
        // Returning true lets Android show the inflated menu.
        return (true);
    }

    @Override
    protected void initEditForm() {
        super.initEditForm();
        buildEditLayout(R.layout.activity_client_wish_edit_content);
        // The views are bound with @Optional, so the date fields may be absent. Watchers are
        // attached only when the day field exists.
        if (addDateEdit != null) {
            // All three watchers report to this activity's two-argument onDateChanged, which tells
            // day, month and year apart by dateType.
            dateTextWatcher = new DateTextWatcher(addDateEdit, DateTextWatcher.TYPE_DAY, true);
            mouthTextWatcher = new DateTextWatcher(addMonthEdit, DateTextWatcher.TYPE_MONTH, true);
            yearTextWatcher = new DateTextWatcher(addYearEdit, DateTextWatcher.TYPE_YEAR, true);
            dateTextWatcher.setDateChangeListener(this);
            mouthTextWatcher.setDateChangeListener(this);
            yearTextWatcher.setDateChangeListener(this);
            addDateEdit.addTextChangedListener(dateTextWatcher);
            addMonthEdit.addTextChangedListener(mouthTextWatcher);
            addYearEdit.addTextChangedListener(yearTextWatcher);
        }
        // для новой записи сразу предлагаем выбрать категорию
        if (currentEntity.id == 0) onWishCategoriesClick();
    }

    @Optional
    @OnClick({ R.id.addClientDateTextView, R.id.wishCategoriesLayout })
    public void onWishCategoriesClick() {
        // Records the button press for analytics before any dialog opens.
        TrackUtils.onAction(this, "BtnSetWishCat");
        List<ClientDateCategory> list = ClientDateCategory.getAll();
        // With no categories defined there is nothing to pick, so the user is sent to the category
        // list editor instead.
        if (list.size() == 0) {
            //напоминания не заполнены
            Intent intent = new Intent(ClientDateEditActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_CLIENT_DATES);
            startActivity(intent);
        } else {
            // The row binder treats a colour of 0 as "no own colour": it uses the theme foreground
            // and background and the black check icon. A coloured category gets its own colour as
            // the background, green text and the other check icon. The chosen items go to
            // onSelectCategories, and the neutral "change" button opens the same category editor.
            new CustomAlertDialog<ClientDateCategory>().setUp(ClientDateEditActivity.this, list,
                    (item, view) -> {
                        TextView title = view.findViewById(R.id.titleTextView);
                        title.setText(item.getTitle());
                        title.setTextColor(ContextCompat.getColor(this,
                                item.getColor() == 0 ? GUIUtils.getThemeColor(this, R.attr.fore_color_new)
                                        : R.color.btn_green_txt));
                        view.setBackgroundColor(
                                item.getColor() == 0 ? ContextCompat.getColor(this,
                                        GUIUtils.getThemeColor(this, R.attr.background_main))
                                        : item.getColor());
                        ImageView imageView = view.findViewById(R.id.valueOnCheckBox);
                        imageView.setImageDrawable(ContextCompat.getDrawable(this,
                                item.getColor() == 0 ? R.drawable.icon_check_black
                                        : R.drawable.icon_check));
                    }, (List<ClientDateCategory> selected) -> onSelectCategories(selected)).setNeutralButton(
                            getString(R.string.change), () -> {
                                Intent intent = new Intent(ClientDateEditActivity.this, PlainListActivity.class);
                                intent.putExtra("kind", PlainListActivity.KIND_CLIENT_DATES);
                                startActivity(intent);
                            }).show();
        }
    }

    private String onSelectCategories(List<ClientDateCategory> selected) {
        // Only the first selected category is used, so the dialog must return at least one item.
        ClientDateCategory selectedCategory = selected.get(0);
        currentEntity.setTemplateId(selectedCategory.id);
        long initialDate = currentEntity.date;
        // A category with its own date fixes the month and day, and the year is taken from today.
        // A template on day 15 of month 6, picked in year Y, gives day 15, month 6, year Y.
        long templateDate = currentEntity.getTemplate().date;
        if (templateDate != 0)
            initialDate = DateUtils.getTicksOfDate(DateUtils.getYear(System.currentTimeMillis()),
                    DateUtils.getMonth(templateDate), DateUtils.getDay(templateDate));

        // If neither the entity nor the template supplies a date, the entry starts today.
        currentEntity.date = initialDate == 0 ? DateUtils.getTodayStart() : initialDate;
        // Called after date is assigned, so it works from the final date.
        currentEntity.defineExecutionTime();

        // The template is copied first and the views are refreshed after it, so the form shows the
        // title and fields taken from the template.
        fillByCategoryAndDate();
        entityToForm();
        // у категории нет своей даты — предлагаем выбрать её
        if (templateDate == 0) onDateClick();
        // The dialog's selection callback has to return a String, so null is returned.
        return null;
    }

    private void fillByCategoryAndDate() {
        ClientDateCategory categoty = currentEntity.getTemplate();
        // Without a template there is nothing to copy, so the entity is left as it is.
        if (categoty == null) return;
        currentEntity.title = categoty.getTitle();
        // Template fields are copied only once a date is set. The callback passed here shows the
        // client_dates_no_appeal snackbar.
        if (currentEntity.date > 0)
            currentEntity.copyFromTemplate(categoty,
                    () -> GUIUtils.makeSnack(findViewById(android.R.id.content), R.string.client_dates_no_appeal));
    }

    @Optional
    @OnClick(R.id.addDateEdit)
    public void onDateClick() {
        // The picker opens on the entity's date, or on now when no date is set yet.
        Calendar calendar = DateUtils.mkCalendar();
        calendar.setTimeInMillis(currentEntity.date == 0 ? System.currentTimeMillis()
                : currentEntity.date);
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
                        (view1, year, monthOfYear, dayOfMonth) -> onDateChanged(dayOfMonth,
                                monthOfYear, year),
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onDateChanged(int dateType, int value) {
        if (changesFromCode) return;
        String value1;
        String value2;
        // The lengths are taken before the nested call, because that call ends in entityToForm,
        // which rewrites all three fields.
        int lenA = addDateEdit.getText().length();
        int lenM = addMonthEdit.getText().length();
        if (dateType == 0 && !TextUtils.isEmpty(addMonthEdit.getText().toString()) &&
                !TextUtils.isEmpty(addYearEdit.getText().toString())) {
            //если изменили день
            value1 = addMonthEdit.getText().toString();
            value2 = addYearEdit.getText().toString();
            onDateChanged(value, Integer.parseInt(value1) - 1, Integer.parseInt(value2));
        } else if (dateType == 1 && !TextUtils.isEmpty(addDateEdit.getText().toString()) &&
                !TextUtils.isEmpty(addYearEdit.getText().toString())) {
            //если изменили месяц
            value1 = addDateEdit.getText().toString();
            value2 = addYearEdit.getText().toString();
            onDateChanged(Integer.parseInt(value1), value - 1, Integer.parseInt(value2));
        } else if (dateType == 2 && !TextUtils.isEmpty(addDateEdit.getText().toString()) &&
                !TextUtils.isEmpty(addMonthEdit.getText().toString())) {
            //если изменили год
            value1 = addDateEdit.getText().toString();
            value2 = addMonthEdit.getText().toString();
            onDateChanged(Integer.parseInt(value1), Integer.parseInt(value2) - 1, value);
        }
        // Focus moves on automatically after two characters: from day to month, and from month to
        // year.
        if (addDateEdit.hasFocus() && lenA == 2) {
            addMonthEdit.requestFocus();
        } else if (addMonthEdit.hasFocus() && lenM == 2) {
            addYearEdit.requestFocus();
        }
    }

    /**
     * The month argument is zero-based. The notify time, SMS time, stop date and discount window
     * keep their distance from startDt across the date change.
     */
    public void onDateChanged(int dayOfMonth, int monthOfYear, int year) {
        if (changesFromCode) return;

        // Saves the typed message first, because the entityToForm call at the end overwrites
        // messageEdit.
        formToEntity();
        // Long.MIN_VALUE marks a time that is switched off (stored as 0), so it stays 0 after the
        // move instead of being shifted.
        long notifyBefore = currentEntity.notifyMeDt == 0 ? Long.MIN_VALUE :
                currentEntity.startDt - currentEntity.notifyMeDt;
        long notifySmsBefore = currentEntity.sendSmsDt == 0 ? Long.MIN_VALUE :
                currentEntity.startDt - currentEntity.sendSmsDt;
        long stopDate = currentEntity.until == 0 ? Long.MIN_VALUE
                : currentEntity.until - currentEntity.startDt;

        long discountStartBefore = currentEntity.getDaysBeforeDiscount();
        long discountEndAfter = currentEntity.getDaysAfterDiscount();

        // The new start is the start of the chosen day plus startTime. At 10:00 that adds
        // 36,000,000 ms.
        currentEntity.date = DateUtils.getTicksOfDate(year, monthOfYear + 1, dayOfMonth)
                + startTime[0] * 3600000L + startTime[1] * 60000L;
        // The lines below read startDt after this call and re-apply each saved offset to it. A
        // notify time 3 days before is an offset of 259,200,000 ms, so the new notifyMeDt is the
        // new startDt minus 259,200,000.
        currentEntity.defineExecutionTime();
        currentEntity.notifyMeDt =
                notifyBefore == Long.MIN_VALUE ? 0 : currentEntity.startDt - notifyBefore;
        currentEntity.sendSmsDt =
                notifySmsBefore == Long.MIN_VALUE ? 0 : currentEntity.startDt - notifySmsBefore;
        // The discount window is rebuilt from its day counts only while a discount is set.
        // Otherwise both ends are cleared to 0.
        currentEntity.startDiscount = currentEntity.discount > 0 ?
                currentEntity.startDt - discountStartBefore * 86400000L : 0;
        currentEntity.endDiscount = currentEntity.discount > 0 ?
                currentEntity.startDt + discountEndAfter * 86400000L : 0;
        // The stop date keeps the same distance after startDt that it had before.
        currentEntity.until =
                stopDate == Long.MIN_VALUE ? 0 : currentEntity.startDt + stopDate;

        entityToForm();

    }

    @Optional
    @OnClick(R.id.sendTimeTextView)
    public void onTimeButtonClick(View view) {
        // Saves the typed message before the picker's result triggers a repaint. The picker opens
        // on the current startTime.
        formToEntity();
        GUIUtils.showCustomTimePickerDialog(this,
                startTime[0], startTime[1],
                this::onTimeSelected);
    }

    @Optional
    @OnClick(R.id.stopDateTextView)
    public void onUntilButtonClick(View view) {
        // When no stop date is set, the picker opens one year after today.
        formToEntity();
        Calendar calendar = DateUtils.mkCalendar();
        calendar.setTimeInMillis(currentEntity.until == 0
                ? DateUtils.addYear(DateUtils.getTodayStart(), 1)
                : currentEntity.until);
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
                        (view1, year, monthOfYear, dayOfMonth) -> {
                            // The stop date is the last millisecond of the chosen day: the day
                            // start plus 86,399,999 ms, that is 23:59:59.999.
                            currentEntity.until =
                                    DateUtils.getTicksOfDate(year, monthOfYear + 1, dayOfMonth) + 86399999L;
                            entityToForm();
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

    }

    @Optional
    @OnClick({ R.id.notifyMeTextView, R.id.notifyMsgTextView })
    public void onNotifyDayChangeClick(View view) {
        formToEntity();
        // One handler serves both buttons, and the view id decides whether the notify time or the
        // SMS time is edited.
        final boolean isNotify = view.getId() == R.id.notifyMeTextView;

        int[] currValue = new int[]{ isNotify ?
                currentEntity.getDaysBeforeForNotify() : currentEntity.getDaysBeforeForSms() };

        GUIUtils
                .getValueFromDialog(this,
                        getString(R.string.days_amount_hint) + ", " +
                                getString(R.string.before).toLowerCase(),
                        InputType.TYPE_CLASS_NUMBER, currValue[ 0 ] + "",
                        "0", (String value) -> {
                            // Text that does not parse gives 0. Values above 365 are reset to 0,
                            // not clamped: 400 becomes 0, which means the same day as startDt.
                            int days = GUIUtils.safeParse(value, 0);
                            days = days > 365 ? 0 : days;

                            // Stored as an absolute time, days × 86,400,000 ms before startDt. The
                            // getters turn it back into a day count.
                            if (isNotify)
                                currentEntity.notifyMeDt = currentEntity.startDt - days * 86400000L;
                            else currentEntity.sendSmsDt =
                                    currentEntity.startDt - days * 86400000L;
                            entityToForm();
                        }, null, null);
    }

    //------------Блок для настройки скидки вместо категорий цен---------------

    @Optional
    @OnClick(R.id.discountButton)
    public void onDiscountChangeClick(View view) {
        // Starts a chain of three dialogs: the percentage, then the days before, then the days
        // after. Each next dialog opens 200 ms after the previous one is confirmed.
        formToEntity();
        showDiscountDialog();
    }

    private void showDiscountDialog() {
        GUIUtils
                .getValueFromDialog(this,
                        getString(R.string.discount),
                        InputType.TYPE_CLASS_NUMBER,
                        currentEntity.discount + "",
                        "0",
                        (String value) -> {
                            int discount = GUIUtils.safeParse(value, 0);
                            // The discount is capped rather than reset: 150 becomes 99. Values
                            // that do not parse become 0.
                            discount = discount > 99 ? 99 : discount;
                            currentEntity.discount = discount;
                            entityToForm();
                            // Handler() is bound to the looper of the calling thread. Here that is
                            // the UI thread, so the next dialog opens on it.
                            new Handler()
                                    .postDelayed(this::showDaysBeforeDiscountDialog, 200);
                        }, null, null);
    }

    private void showDaysBeforeDiscountDialog() {
        GUIUtils
                .getValueFromDialog(this,
                        getString(R.string.days_amount_hint) + ", " +
                                getString(R.string.before),
                        InputType.TYPE_CLASS_NUMBER,
                        currentEntity.getDaysBeforeDiscount() + "",
                        "0",
                        (String value) -> {
                            int days = GUIUtils.safeParse(value, 0);
                            // Same rule as the notify days: anything above 365 becomes 0 days
                            // before.
                            days = days > 365 ? 0 : days;
                            currentEntity.setDaysBeforeDiscount(days);
                            entityToForm();
                            new Handler()
                                    .postDelayed(this::showDaysAfterDiscountDialog, 200);
                        }, null, null);
    }

    private void showDaysAfterDiscountDialog() {
        GUIUtils
                .getValueFromDialog(this,
                        getString(R.string.days_amount_hint) + ", " +
                                getString(R.string.after),
                        InputType.TYPE_CLASS_NUMBER,
                        currentEntity.getDaysAfterDiscount() + "",
                        "0",
                        (String value) -> {
                            int days = GUIUtils.safeParse(value, 0);
                            // Same rule again for the days after. The day counts are kept even
                            // when the discount is 0, although entityToForm then hides the dates
                            // line.
                            days = days > 365 ? 0 : days;
                            currentEntity.setDaysAfterDiscount(days);
                            entityToForm();
                        }, null, null);
    }

    //--------------------------------------------------------------------------

    private void onTimeSelected(Integer selectedHour, Integer selectedMinute) {
        // Converts the picked time to milliseconds: 14:30 gives 14 × 3,600,000 + 30 × 60,000 =
        // 52,200,000.
        long time =
                selectedHour * 3600000L + selectedMinute * 60000L;

        // startDt keeps its day and takes the new time. The notify and SMS times keep their own
        // days and take the same time, and only when they are set. The stop date and the discount
        // are not changed.
        currentEntity.startDt =
                DateUtils.getDayStart(currentEntity.startDt) + time;
        currentEntity.notifyMeDt = currentEntity.notifyMeDt == 0 ? 0 :
                DateUtils.getDayStart(currentEntity.notifyMeDt) + time;
        currentEntity.sendSmsDt = currentEntity.sendSmsDt == 0 ? 0 :
                DateUtils.getDayStart(currentEntity.sendSmsDt) + time;

        entityToForm();
        // Records the time change for analytics after the form is updated.
        TrackUtils.onActionSpecial(this, "BtnTimeStart");
    }

    @Optional
    @OnCheckedChanged({ R.id.notifyMeSwitch, R.id.sendSmsSwitch, R.id.stopSwitch })
    public void onSwitchCheckedChanged(CompoundButton compoundButton, boolean b) {
        // entityToForm calls setChecked, which fires this listener, so calls made while the flag
        // is set are ignored.
        if (changesFromCode) return;

        formToEntity();
        if (compoundButton.getId() == R.id.notifyMeSwitch) {
            notifyMeTextView.setVisibility(b ? View.VISIBLE : View.GONE);
            // Switching on with no earlier value sets the time to startDt, which is 0 days before.
            // Switching off stores 0, the value that means "off" everywhere in this class.
            if (b) {
                if (currentEntity.notifyMeDt == 0)
                    currentEntity.notifyMeDt = currentEntity.startDt;
            } else currentEntity.notifyMeDt = 0;
        } else if (compoundButton.getId() == R.id.sendSmsSwitch) {
            sendTimeLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            if (b) {
                if (currentEntity.sendSmsDt == 0)
                    currentEntity.sendSmsDt = currentEntity.startDt;
            } else currentEntity.sendSmsDt = 0;
        } else if (compoundButton.getId() == R.id.stopSwitch) {
            stopDateTextView.setVisibility(b ? View.VISIBLE : View.GONE);
            if (b) {
                // With no earlier stop date, the default is the last millisecond of the day 10
                // years after startDt.
                if (currentEntity.until == 0)
                    currentEntity.until = DateUtils.getDayStart(DateUtils.addYear(currentEntity.startDt, 10)) + 86399999L;
            } else currentEntity.until = 0;
        }
        // Repaints the form so that the labels match the changed times.
        entityToForm();
    }

    @Override
    public void discardEntity() {
        // Deleting is done by marking the status and saving through the normal path, so the result
        // intent reports isDeleted as true.
        currentEntity.setStatus(ClientDateSynchEntity.STATUS_DELETED);
        saveData();
    }

    @Override
    public void entityToForm() {
        // The finally block lowers changesFromCode even after the early return below or an
        // exception.
        try {
            changesFromCode = true;
            addDateEdit.setText(String.valueOf(DateUtils.getDay(currentEntity.date)));
            addMonthEdit.setText(String.valueOf(DateUtils.getMonth(currentEntity.date)));
            addYearEdit.setText(String.valueOf(DateUtils.getYear(currentEntity.date)));
            // Without a template only the three date fields are filled. The rest of the form is
            // left as it is.
            if (currentEntity.getTemplate() == null) return;

            addClientDateTextView.setText(currentEntity.title);

            messageEdit.setText(currentEntity.message);

            notifyMeSwitch.setChecked(currentEntity.notifyMeDt != 0);
            notifyMeTextView.setVisibility(currentEntity.notifyMeDt != 0 ? View.VISIBLE : View.GONE);
            notifyMeTextView.setText(getBeforeDaysText(currentEntity.getDaysBeforeForNotify()));

            sendSmsSwitch.setChecked(currentEntity.sendSmsDt != 0);
            sendTimeLayout.setVisibility(currentEntity.sendSmsDt != 0 ? View.VISIBLE : View.GONE);
            notifyMsgTextView.setText(getBeforeDaysText(currentEntity.getDaysBeforeForSms()));

            stopSwitch.setChecked(currentEntity.until != 0);

            // When there is no stop date, the first entry of the rdata_limit array is added to the
            // "execute" label.
            String extra = currentEntity.until == 0 ?
                    " " + getResources().getStringArray(R.array.rdata_limit)[ 0 ] : "";
            executeUntilTextView.setText(getString(R.string.execute) + extra);
            stopDateTextView.setVisibility(currentEntity.until != 0 ? View.VISIBLE : View.GONE);
            stopDateTextView.setText(currentEntity.until == 0 ?
                    GUIUtils.getUnderlinedString(getString(R.string.choose)) :
                    DateUtils.toDateString(currentEntity.until));


            if (currentEntity.startDt > 0) {
                // The time of day is startDt minus the start of its day. 37,800,000 ms gives hour
                // 10 and minute 30, and startTime is updated so that later date edits keep this
                // time.
                int hour = (int) ((currentEntity.startDt - DateUtils.getDayStart(currentEntity.startDt)) / 3600000L);
                int minute = (int) (((currentEntity.startDt - DateUtils.getDayStart(currentEntity.startDt)) % 3600000L) / 60000L);
                String time = String.format("%02d", hour)
                        + ":"
                        + String.format("%02d", minute);
                sendTimeTextView.setText(time);
                startTime[0] = hour;
                startTime[1] = minute;
            }
            // The discount block is shown only when the price-category setting is off.
            priceDiscountLayout.setVisibility(usePriceCategories ? View.GONE : View.VISIBLE);

            if (!usePriceCategories) {
                String discountStr = getString(R.string.discount0) + " " + currentEntity.discount + "%";
                discountButton.setText(discountStr);
                // The line with the discount dates is shown only when a discount is set.
                infoDiscountDates.setVisibility(currentEntity.discount == 0 ? View.GONE : View.VISIBLE);
                String discountDatesStr = getString(R.string.time_from_textU) + " "
                        + getBeforeDaysText(currentEntity.getDaysBeforeDiscount()) + " "
                        + getString(R.string.time_to_text) + " "
                        + getAfterDaysText(currentEntity.getDaysAfterDiscount());
                infoDiscountDates.setText(discountDatesStr);
            }

        } finally {
            changesFromCode = false;
        }
    }

    /**
     * The day count is an int but is multiplied by a long literal, so the product is computed in
     * long. The result is formatted without a year.
     */
    private String getBeforeDaysText(int days) {
        return DateUtils.toNoYearDateString(currentEntity.startDt - days * 86400000L, false);
    }

    private String getAfterDaysText(int days) {
        return DateUtils.toNoYearDateString(currentEntity.startDt + days * 86400000L, false);
    }

    @Override
    public void formToEntity() {
        // Does nothing unless getMode() returns 1.
        if (getMode() != 1) return;
        // Copies only when a template id is present and a date is set.
        if (currentEntity.templateId >= 0 && currentEntity.date != 0) {
            currentEntity.message = messageEdit.getText().toString().trim();
            // An entry counts as personal when its template has no own date, that is, when the
            // user picked the date.
            currentEntity.isPersonal =
                    currentEntity.getTemplate() != null && currentEntity.getTemplate().date == 0;
        }
    }

    /**
     * Combines the day of startDt with the current startTime fields.
     */
    private long getStartDateTime() {
        return DateUtils.getDayStart(currentEntity.startDt) +
                startTime[0] * 3600000L + startTime[1] * 60000L;
    }

    @Override
    protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> arrayList) {
        arrayList.add(getBrowseItemHeader(inflater, currentEntity.title, null, 0,
                R.drawable.category));
        arrayList.add(getBrowseItemSimple(inflater, DateUtils.toShortDateSystemString(currentEntity.date), null,
                R.drawable.calendar_days));
        arrayList.add(getBrowseItemSimple(inflater, currentEntity.message, null,
                R.drawable.long_txt));
        if (currentEntity.notifyMeDt != 0)
            arrayList.add(getBrowseItemSimple(inflater, getBeforeDaysText(currentEntity.getDaysBeforeForNotify()), null,
                    R.drawable.bell_ring));
        if (currentEntity.sendSmsDt != 0)
            arrayList.add(getBrowseItemSimple(inflater, getBeforeDaysText(currentEntity.getDaysBeforeForSms()), null,
                    R.drawable.send));

        String stopStr = currentEntity.until == 0 ?
                getResources().getStringArray(R.array.rdata_limit)[ 0 ] :
                getString(R.string.time_to_textU) + " " + DateUtils.toDateString(currentEntity.until);

        arrayList.add(getBrowseItemSimple(inflater, getString(R.string.execute) + " " + stopStr, null,
                R.drawable.repeat));

        if (!usePriceCategories) {
            String discountDatesStr = getString(R.string.time_from_textU) + " "
                    + getBeforeDaysText(currentEntity.getDaysBeforeDiscount()) + " "
                    + getString(R.string.time_to_text) + " "
                    + getAfterDaysText(currentEntity.getDaysAfterDiscount());

            arrayList.add(getBrowseItemSimple(inflater, getString(R.string.discount0) + ": " + currentEntity.discount +
                    "%\n" + discountDatesStr, null,
                    R.drawable.vector_percent));
        }
    }

    private void initEntity() {
        // The entity and client come from the "entity" and "client" extras. A missing entity is
        // replaced by a new one dated today.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentEntity = (ClientDateSynchEntity) extras.get("entity");
            client = (ClientSynchEntity) extras.get("client");
        }
        if (currentEntity == null) {
            currentEntity = new ClientDateSynchEntity();
            currentEntity.date = DateUtils.getTodayStart();
        }
        // A client passed in the extras is set on the entity, whether the entity is new or loaded.
        if (client != null) {
            currentEntity.clientId = client.getId();
            currentEntity.setClient(client);
        }
        // An id of 0 marks an entity that has not been saved yet.
        setIsNewEntity(currentEntity.id == 0);
    }

    @Override
    public boolean validateData() {
        // Checks run in a fixed order: category, message, day, month, year. Only the first failing
        // check shows a snackbar and takes the focus. An empty category label means no category
        // has been chosen.
        boolean result = true;
        if (TextUtils.isEmpty(addClientDateTextView.getText())) {
            GUIUtils.makeSnack(wishCategoriesLayout, R.string.select_date_message);
            addClientDateTextView.requestFocus();
            result = false;
        } else if (TextUtils.isEmpty(messageEdit.getText())) {
            messageEdit.setHintTextColor(
                    ContextCompat
                            .getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            GUIUtils.makeSnack(wishCategoriesLayout, R.string.enter_wish_message_message);
            messageEdit.requestFocus();
            result = false;
        } else if (TextUtils.isEmpty(addDateEdit.getText())) {
            addDateEdit.setHintTextColor(
                    ContextCompat
                            .getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            GUIUtils.makeSnack(wishCategoriesLayout, R.string.select_date_message);
            addDateEdit.requestFocus();
            result = false;
        } else if (TextUtils.isEmpty(addMonthEdit.getText())) {
            addMonthEdit.setHintTextColor(
                    ContextCompat
                            .getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            GUIUtils.makeSnack(wishCategoriesLayout, R.string.select_date_message);
            addMonthEdit.requestFocus();
            result = false;
        } else if (TextUtils.isEmpty(addYearEdit.getText())) {
            addYearEdit.setHintTextColor(
                    ContextCompat
                            .getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            GUIUtils.makeSnack(wishCategoriesLayout, R.string.select_date_message);
            addYearEdit.requestFocus();
            result = false;
        }
        return result;
    }

    @Override
    public void saveData() {
        // Pulls in the typed message first, so the saved entity matches the form.
        formToEntity();
        boolean isAdding = currentEntity.id == 0;
        // For an existing entry whose startDt differs from initialEntity, deleteIncomplete is
        // called before insertOrUpdate.
        if (!isAdding && currentEntity.startDt != initialEntity.startDt)
            new ClientDatesServices().deleteIncomplete(currentEntity);
        new ClientDatesServices().insertOrUpdate(currentEntity);

        String message = getString(R.string.wish) + " " +
                getString(isAdding ?
                        R.string.successfully_saved
                        : R.string.successfully_changed);
        // Called only when the entry is new.
        if (isAdding)
            NavigationMenuItemSetting.setNavItemHidden(14, false);

        GUIUtils.makeSnack(this, message);
        // The caller receives the saved entity and a flag telling whether it was deleted, and this
        // screen then closes.
        Intent intent = new Intent();
        intent.putExtra("entity", currentEntity);
        intent.putExtra("isDeleted", currentEntity.getStatus() == ClientDateSynchEntity.STATUS_DELETED);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each watcher is detached only if it was created. The watchers are null when the date
        // fields were not bound.
        if (dateTextWatcher != null) addDateEdit.removeTextChangedListener(dateTextWatcher);
        if (mouthTextWatcher != null) addMonthEdit.removeTextChangedListener(mouthTextWatcher);
        if (yearTextWatcher != null) addYearEdit.removeTextChangedListener(yearTextWatcher);
    }

    @Override
    public DialogListener getHelpDialogListener(View view, String btn) {
        // No help dialog is offered for this screen.
        return null;
    }

    @Override
    public void onShowHelpDialog(View view, String s) {

    }
}

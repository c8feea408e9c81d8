/*
 * Edits a single ClientDateCategory. On create it takes the entity from intent extras, or makes a
 * new one, and then either lists it read-only or shows it in an edit form. entityToForm fills the
 * widgets, and the pickers write their results back to them: dates go as millis into the date
 * buttons' tags, and the time goes into the `time` array. formToEntity copies everything back into
 * currentEntity, and validateData runs it before checking the title. saveData and discardEntity
 * report the outcome through a static OnDataUpdatedListener and then finish the screen.
 */
package guru.gnom_dev.ui.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;

import com.google.android.material.snackbar.Snackbar;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ClientDateCategory;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;

import java.util.ArrayList;

public class ClientDateCategoryEditActivity extends ColoredEntityEditActivity<ClientDateCategory> {

    /**
     * Static, so one listener serves every instance and must be set before the activity starts;
     * when it is null, saving and discarding only finish the screen and report nothing.
     */
    private static OnDataUpdatedListener onDataUpdatedListener;
    @BindView(R.id.container)
    LinearLayout container;
    @BindView(R.id.untilDateButton)
    Button untilDateButton;
    @BindView(R.id.buttonTime)
    Button buttonTime;

    @BindView(R.id.clientDateControlsParent)
    View clientDateControlsParent;
    @BindView(R.id.dateButton)
    Button dateButton;
    @BindView(R.id.theParentLayout)
    ViewGroup parentLayout;
    @BindView(R.id.notifyMeSwitch)
    SwitchCompat notifyMeSwitch;
    @BindView(R.id.sendSmsSwitch)
    SwitchCompat sendSmsSwitch;
    @BindView(R.id.daysBeforeNotifyEdit)
    EditText daysBeforeNotifyEdit;
    @BindView(R.id.daysBeforeSendSmsEdit)
    EditText daysBeforeSendSmsEdit;
    @BindView(R.id.subtitleEditText)
    AppCompatEditText subTitleInput;
    @BindView(R.id.isHolidaySwitch)
    SwitchCompat isHolidaySwitch;
    @BindView(R.id.untilSwitch)
    SwitchCompat untilSwitch;
    @BindView(R.id.inputEditText)
    AppCompatEditText input;
    @BindView(R.id.errorTextView)
    TextView errorTextView;
    @BindView(R.id.priceDiscountLayout)
    ViewGroup priceDiscountLayout;
    @BindView(R.id.discountEditText)
    EditText discountEditText;
    @BindView(R.id.discountBeforeEdit)
    EditText discountBeforeEdit;
    @BindView(R.id.discountAfterEdit)
    EditText discountAfterEdit;
    private boolean isNew;
    /**
     * Read once when the instance is created. When true, the discount edit block is hidden and the
     * browse list shows a discount row instead.
     */
    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    /**
     * -1 marks an entity that has no list position yet; discardEntity acts only when this is not
     * -1.
     */
    private int currentPosition = 0;
    /**
     * Holds [hour, minute]. It stays null until entityToForm creates it, and formToEntity skips
     * copying the time while it is null.
     */
    private int[] time;

    /**
     * Sets the listener for all instances; replaces any previous one.
     */
    public static void setOnDataUpdatedListener(OnDataUpdatedListener onDataUpdatedListener) {
        ClientDateCategoryEditActivity.onDataUpdatedListener = onDataUpdatedListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.template);
        initEntity();
        build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
        return true;
    }

    /**
     * Only the presence of the "isNew" extra matters, not its value. Both branches may still leave
     * currentEntity null if the extra holds nothing, so the fallback below creates an empty
     * entity. Nothing here runs when currentEntity is already set.
     */
    private void initEntity() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && currentEntity == null) {
            if (getIntent().hasExtra("isNew")) {
                currentEntity = (ClientDateCategory) extras.get("entity");
                currentPosition = -1;
                setIsNewEntity(true);
                isNew = true;
            } else {
                currentEntity = (ClientDateCategory) extras.get("entity");
                currentPosition = extras.getInt("currentPosition");
                isNew = false;
            }
        }
        if (currentEntity == null) {
            currentEntity = new ClientDateCategory();
            setIsNewEntity(true);
            isNew = true;
        }
    }

    @Override
    protected void initEditForm() {
        super.initEditForm();
        buildEditLayout(R.layout.activity_client_date_category_edit);
        initForm();
    }

    /**
     * Both date buttons keep their date in the tag as a Long of millis, with 0 meaning no date;
     * entityToForm must set these tags before any click, or the casts fail.
     */
    private void initForm() {
        input.setHint(getString(R.string.title));
        clientDateControlsParent.setVisibility(View.VISIBLE);
        // Hides the date button but keeps its tag; formToEntity writes 0 for the date while the
        // switch is off.
        isHolidaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> dateButton.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        untilDateButton.setOnClickListener(v -> {
            long dateSet = (long) untilDateButton.getTag();
            // With no end date chosen, the picker opens ten years after today's start.
            if (dateSet == 0)
                dateSet = DateUtils.addYear(DateUtils.getTodayStart(), 10);
            // DatePickerDialog takes zero-based months, so the one-based month from DateUtils is
            // lowered by one here and raised again in onDateChanged.
            new DatePickerDialog(GUIUtils.getContextForDatePicker(ClientDateCategoryEditActivity.this), (v1, year, month, dayOfMonth) -> onDateChanged(untilDateButton, year, month, dayOfMonth),
                    DateUtils.getYear(dateSet),
                    DateUtils.getMonth(dateSet) - 1,
                    DateUtils.getDayOfMonth(dateSet)).show();
        });
        // Reads the time array when clicked, so entityToForm must already have created it.
        buttonTime.setOnClickListener(view -> GUIUtils.showCustomTimePickerDialog(ClientDateCategoryEditActivity.this,
                time[0], time[1],
                ClientDateCategoryEditActivity.this::onTimeSelected));
    }

    @Override
    protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> list) {
        // Builds the read-only rows in a fixed order: title, message, optional date, reminder,
        // SMS, time, repeat limit, and the discount row when price categories are on.
        list.add(getBrowseItemHeader(inflater, currentEntity.getTitle(), null, currentEntity.getColor()));
        ClientDateCategory clientDateCategory = currentEntity;
        // An empty template is filled with a default greeting, and that text is written into the
        // entity itself, not just shown.
        if (TextUtils.isEmpty(clientDateCategory.msgTemplate)) {
            clientDateCategory.msgTemplate = getString(R.string.prefs_sendSMS_name_text) + "! " +
                    getString(R.string.wish_you_text);
        }
        list.add(getBrowseItemSimple(inflater, clientDateCategory.msgTemplate, null, R.drawable.party_popper));
        if (clientDateCategory.date != 0) {
            list.add(getBrowseItemSimple(inflater, DateUtils.toDateString(clientDateCategory.date == 0 ? DateUtils.getTodayStart() : clientDateCategory.date), null, R.drawable.calendar_schedule));
        }
        // The reminder row needs both the flag and a non-zero day count. The SMS row below needs
        // only its flag and adds "before N days" only when N is not 0.
        if (clientDateCategory.isNotify && clientDateCategory.shiftNotifyDays != 0) {
            list.add(getBrowseItemSimple(inflater, getString(R.string.remind_me) + " " + getString(R.string.time_before_prefix) + " " + clientDateCategory.shiftNotifyDays + " " + getString(R.string.days), null, R.drawable.bell_ring));
        }
        if (clientDateCategory.isSendSms) {
            list.add(getBrowseItemSimple(inflater,
                    getString(R.string.send_sms) +
                            (clientDateCategory.shiftSmsDays == 0 ? "" : " " + getString(R.string.time_before_prefix) + " " + clientDateCategory.shiftSmsDays + " " + getString(R.string.days)), null, R.drawable.vector_sms));
        }
        // Pads both parts to two digits, e.g. timeH 9, timeM 5 gives "09:05".
        String timeS = String.format("%02d", clientDateCategory.timeH) + ":" + String.format("%02d", clientDateCategory.timeM);
        list.add(getBrowseItemSimple(inflater, getString(R.string.time_at) + " " + timeS, null, R.drawable.clock));

        // An until value of 0 shows the first entry of rdata_limit; otherwise it shows the "to"
        // text followed by the formatted end date.
        String s = " " + (clientDateCategory.until == 0 ? getResources().getStringArray(R.array.rdata_limit)[0] : getString(R.string.time_to_text));
        s = clientDateCategory.until == 0 ? s : s + " " + DateUtils.toDateString(clientDateCategory.until);
        list.add(getBrowseItemSimple(inflater, getString(R.string.execute) + s, null, R.drawable.repeat));
        if(usePriceCategories){
            list.add(getBrowseItemSimple(inflater,
                    getString(R.string.discount) + clientDateCategory.discount + "\n"
                            + getString(R.string.start_text) + " " + getString(R.string.time_before_prefix) + " " + clientDateCategory.discountDateBefore + " " + getString(R.string.days) +"\n"
                            + getString(R.string.finish_text) + " " + getString(R.string.time_after_prefix) + " " + clientDateCategory.discountDateAfter + " " + getString(R.string.days), null, R.drawable.vector_percent));
        }

    }

    /**
     * When a date is 0, the button text shows a placeholder date (today, or ten years ahead for
     * the end date), but the tag keeps 0.
     */
    @Override
    public void entityToForm() {
        super.entityToForm();
        input.setText(currentEntity.getTitle());
        GUIUtils.showKeyboard(input, true);
        untilSwitch.setText(getString(R.string.execute) + ": ");
        ClientDateCategory clientDateCategory = currentEntity;
        ((View) subTitleInput.getParent()).setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(clientDateCategory.msgTemplate)) {
            clientDateCategory.msgTemplate = getString(R.string.prefs_sendSMS_name_text) + "! " +
                    getString(R.string.wish_you_text);
        }
        subTitleInput.setText(clientDateCategory.msgTemplate);
        isHolidaySwitch.setChecked(clientDateCategory.date != 0);
        dateButton.setVisibility(clientDateCategory.date == 0 ? View.GONE : View.VISIBLE);
        dateButton.setText(DateUtils.toDateString(clientDateCategory.date == 0 ? DateUtils.getTodayStart() : clientDateCategory.date));
        dateButton.setTag(clientDateCategory.date);
        dateButton.setOnClickListener(v -> {
            long dateSet = (long) dateButton.getTag();
            if (dateSet == 0)
                dateSet = DateUtils.getTodayStart();
            new DatePickerDialog(GUIUtils.getContextForDatePicker(this), (v1, year, month, dayOfMonth) -> onDateChanged(dateButton, year, month, dayOfMonth),
                    DateUtils.getYear(dateSet),
                    DateUtils.getMonth(dateSet) - 1,
                    DateUtils.getDayOfMonth(dateSet)
            ).show();
        });
        untilSwitch.setChecked(clientDateCategory.until != 0);
        untilDateButton.setVisibility(clientDateCategory.until == 0 ? View.GONE : View.VISIBLE);
        untilDateButton.setText(DateUtils.toDateString(clientDateCategory.until == 0 ? DateUtils.addYear(DateUtils.getTodayStart(), 10) : clientDateCategory.until));
        untilDateButton.setTag(clientDateCategory.until);
        notifyMeSwitch.setChecked(clientDateCategory.isNotify);
        sendSmsSwitch.setChecked(clientDateCategory.isSendSms);
        daysBeforeNotifyEdit.setText(String.valueOf(clientDateCategory.shiftNotifyDays));
        daysBeforeSendSmsEdit.setText(String.valueOf(clientDateCategory.shiftSmsDays));
        // The discount edit block shows only when price categories are off, and only then are its
        // fields filled.
        priceDiscountLayout.setVisibility(usePriceCategories?View.GONE:View.VISIBLE);
        if(!usePriceCategories) {
            discountEditText.setText(String.valueOf(clientDateCategory.discount));
            discountBeforeEdit.setText(String.valueOf(clientDateCategory.discountDateBefore));
            discountAfterEdit.setText(String.valueOf(clientDateCategory.discountDateAfter));
        }
        String timeS = String.format("%02d", clientDateCategory.timeH) + ":" + String.format("%02d", clientDateCategory.timeM);
        buttonTime.setText(timeS);
        // Copies the entity's time so the picker can change it without touching the entity until
        // formToEntity.
        time = new int[]{clientDateCategory.timeH, clientDateCategory.timeM};
        // Switching the end date on while its tag is still 0 stores a date ten years ahead, so
        // formToEntity saves a real end date instead of 0.
        untilSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String s = " " + (!isChecked ? getResources().getStringArray(R.array.rdata_limit)[0] : getString(R.string.time_to_text));
            untilSwitch.setText(getString(R.string.execute) + s);
            untilDateButton.setVisibility(!isChecked ? View.GONE : View.VISIBLE);
            if (buttonView.isChecked() && ((long) untilDateButton.getTag()) == 0) {
                onDateChanged(untilDateButton, DateUtils.addYear(DateUtils.getTodayStart(), 10));
            }
        });
    }

    /**
     * Does nothing unless getMode() returns 1. Empty or unparsable numbers become 0 through
     * safeParse.
     */
    @Override
    public void formToEntity() {
        if (getMode() != 1)
            return;
        // Newlines become spaces and the ends are trimmed, e.g. " New\nYear " becomes "New Year".
        final String title = input.getText().toString().replace("\n", " ").trim();
        currentEntity.setTitle(title);
        currentEntity.isNotify = notifyMeSwitch.isChecked();
        currentEntity.isSendSms = sendSmsSwitch.isChecked();
        currentEntity.shiftNotifyDays = GUIUtils.safeParse(daysBeforeNotifyEdit.getText().toString(), 0);
        currentEntity.shiftSmsDays = GUIUtils.safeParse(daysBeforeSendSmsEdit.getText().toString(), 0);
        // Discount values are read only when their fields are visible; otherwise the entity keeps
        // its stored values.
        if (!usePriceCategories) {
            currentEntity.discount = GUIUtils.safeParse(discountEditText.getText().toString(), 0);
            currentEntity.discountDateBefore = GUIUtils.safeParse(discountBeforeEdit.getText().toString(), 0);
            currentEntity.discountDateAfter = GUIUtils.safeParse(discountAfterEdit.getText().toString(), 0);
        }
        currentEntity.msgTemplate = subTitleInput.getText().toString();
        currentEntity.date = isHolidaySwitch.isChecked() ? (long) dateButton.getTag() : 0;
        currentEntity.until = untilSwitch.isChecked() ? (long) untilDateButton.getTag() : 0;
        if (time != null) {
            currentEntity.timeH = time[0];
            currentEntity.timeM = time[1];
        }
    }

    /**
     * For a new entity (position -1), this neither reports nor finishes. For an existing one, it
     * reports with discard=true and closes the screen.
     */
    @Override
    public void discardEntity() {
        if (currentPosition != -1) {
            if (onDataUpdatedListener != null) {
                onDataUpdatedListener.onDataUpdated(currentEntity, currentPosition, isNew, true);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the edited entity before the base teardown runs.
        currentEntity = null;
        super.onDestroy();
    }

    /**
     * Returns a full copy with id -1 and position 0, titled by TextUtilsExt.getCopyTitle;
     * currentEntity is left unchanged.
     */
    @Override
    protected IEntity getEntityDuplicate() {
        ClientDateCategory clientDateCategory = (ClientDateCategory) currentEntity.fullCopy();
        clientDateCategory.id = -1;
        clientDateCategory.position = 0;
        clientDateCategory.setTitle(TextUtilsExt.getCopyTitle(clientDateCategory.getTitle()));
        return (clientDateCategory);
    }

    /**
     * Copies the form into the entity first, so the check sees the typed title. If getMode() is
     * not 1, the stored title is checked instead.
     */
    @Override
    public boolean validateData() {
        formToEntity();

        if (TextUtils.isEmpty(currentEntity.getTitle())) {
            GUIUtils.makeSnack(snackContainer, getString(R.string.enter_name), Snackbar.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Reports with discard=false when there is no initial snapshot or the entity differs from it.
     * Otherwise the result is RESULT_CANCELED. The screen finishes in both cases.
     */
    @Override
    public void saveData() {
        if (initialEntity == null || !initialEntity.equalsFull(currentEntity)) {
            if (onDataUpdatedListener != null) {
                onDataUpdatedListener.onDataUpdated(currentEntity, currentPosition, isNew, false);
            }
        } else {
            setResult(RESULT_CANCELED, getIntent());
        }
        finish();
    }

    /**
     * Adapts the picker callback to the millis overload, so both date buttons store their value
     * the same way.
     */
    private void onDateChanged(Button button, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based
        onDateChanged(button, DateUtils.mkCalendar(year, month + 1, dayOfMonth).getTimeInMillis());
    }


    /**
     * The tag holds the millis that formToEntity reads back; the text is for display only.
     */
    private void onDateChanged(Button button, long dateMillis) {
        button.setTag(dateMillis);
        button.setText(DateUtils.toDateString(dateMillis));
    }

    /**
     * Gets the entity, its list position (-1 when new), whether it is new, and whether the edit
     * was discarded (true from discardEntity, false from saveData).
     */
    public interface OnDataUpdatedListener {
        void onDataUpdated(PlainListEntityBase clientDateCategory, int position, boolean isNew, boolean discard);
    }

    /**
     * Updates the shared time array in place; the entity gets these values only in formToEntity.
     * For example, 7 and 3 show as "07:03".
     */
    private void onTimeSelected(Integer hour, Integer minute) {
        time[0] = hour;
        time[1] = minute;
        if (buttonTime != null) {
            String timeS = String.format("%02d", hour) + ":" + String.format("%02d", minute);
            buttonTime.setText(timeS);
        }
    }
}

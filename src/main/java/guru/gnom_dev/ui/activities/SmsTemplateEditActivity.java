/*
 * Edits a message template entity: the screen loads it from the launching intent or creates one
 * with the last-picked color, shows its title, text and send-timing rule, and writes the form back
 * into the entity before validating, saving or opening the time picker. Timing lives in the entity
 * as a seconds amount, where -1 means send now, plus a time aim (0 or 1 from the prefix spinner, 2
 * when the exact-time switch is on) and an optional start time in seconds since midnight.
 * initializeEntity runs before build so currentEntity exists before any form code reads it. When
 * messenger features are allowed, an image helper handles one attachment and follows the
 * activity's start, stop and destroy. Saving stores the entity, returns it in the intent with
 * RESULT_OK and finishes.
 */
package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.snackbar.Snackbar;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityForm;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.SpecialNotificationDialog;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SmsTemplateEditActivity extends ColoredEntityEditActivity<SmsTemplateEntity> implements IEntityForm {

    @BindView(R.id.titleEditText)
    AppCompatEditText titleEditText;
    @BindView(R.id.commentEditText)
    AppCompatEditText commentEditText;
    @BindView(R.id.attachmentsLayout)
    ViewGroup attachmentsLayout;
    @BindView(R.id.addPhotoButton)
    View addPhotoButton;

    @BindView(R.id.typeSpinner)
    Spinner typeSpinner;
    @BindView(R.id.timeContainer)
    ViewGroup timeContainer;
    @BindView(R.id.exactTimeSwitch)
    SwitchCompat exactTimeSwitch;
    @BindView(R.id.exactTimePicker)
    Button exactTimePicker;
    @BindView(R.id.timeAtTextView)
    TextView timeAtTextView;
    @BindView(R.id.timeEditText)
    EditText timeEditText;
    @BindView(R.id.timePrefixSpinner)
    Spinner timePrefixSpinner;
    @BindView(R.id.unitSpinner)
    Spinner unitSpinner;
    @BindView(R.id.colorLayout)
    ViewGroup colorLayout;
    @BindView(R.id.parentLayout)
    ViewGroup parentLayout;
    /**
     * Alias of timePrefixSpinner, assigned in initEditors; every later read of the prefix position
     * goes through it, so it is null until initEditors has run.
     */
    Spinner timePrefixShownSpinner;
    /**
     * Last color-picker choice read from preferences for new templates; its first entry is an
     * index into ColorEntity.getAll().
     */
    ArrayList<String> listColor = new ArrayList<>();

    /**
     * Created only when messenger features are allowed, otherwise null, which is why each
     * lifecycle and save call checks it first.
     */
    private ImageViewerHelper imageViewHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entity must be resolved before build(), since the editors and the image helper read
        // currentEntity.
        initializeEntity();
        build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
        return true;
    }

    @Override
    protected void initEditForm() {
        super.initEditForm();
        buildEditLayout(R.layout.activity_message_template_edit_content);
        initEditors();
        // One flag gates both the attachments area and the creation of the image helper below.
        boolean isFullFeature = PaymentLogic.canUseMessengers(null);
        attachmentsLayout.setVisibility(isFullFeature?View.VISIBLE:View.GONE);
        // Hidden in both cases; attachments go only through the helper built below.
        addPhotoButton.setVisibility(View.GONE);

        if (isFullFeature) {
            imageViewHelper = new ImageViewerHelper(this, parentLayout) {
                @Override
                public String getPathToStorage() {
                    return ExportUtils.getPathToMessageTemplatesFiles(SmsTemplateEditActivity.this);
                }
            };
            // Allows at most one attachment and binds the helper to currentEntity, which
            // initializeEntity has already set.
            imageViewHelper.setMaxCount(1).setDriveSubFolder("MsgTemplates").setCurrentEntity(currentEntity).build();
        }
    }

    private void initEditors() {
        // The switch label takes index 2 of the timeAim array, the entry that matches time aim 2;
        // the prefix spinner below only gets indices 0 and 1.
        exactTimeSwitch.setText(getResources().getStringArray(R.array.timeAim)[2]);

        // Position 0 is a planned send and position 1 is "now"; formToEntity turns position 1 into
        // a seconds amount of -1.
        ArrayAdapter typeAdapter = new ArrayAdapter(this, R.layout.item_spinner_h4, new String[]{getString(R.string.planned_text), "\"" + getString(R.string.now_text) + "\""});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Timing controls only make sense for a planned send, so "now" hides the whole
                // time container.
                timeContainer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        String[] array = getResources().getStringArray(R.array.timeAim);
        // Only the first two entries, so spinner positions 0 and 1 map straight onto time aim
        // values 0 and 1.
        array = Arrays.copyOfRange(array, 0, 2);

        ArrayAdapter timePrefixAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array);
        timePrefixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timePrefixShownSpinner = timePrefixSpinner;
        timePrefixShownSpinner.setVisibility(View.VISIBLE);
        timePrefixShownSpinner.setAdapter(timePrefixAdapter);

        setupUnitSpinner();
        timePrefixShownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The exact-time switch is offered only for prefix position 0; any other position
                // hides and unchecks it.
                setExactTimeControlsVisible(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Unit changes need no immediate reaction; the selection is read later in formToEntity.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Turning exact time on shows the picker and its label and locks the unit spinner on index 2,
     * the same unit entityToForm uses for exact-time entries with amount 0.
     */
    @OnCheckedChanged(R.id.exactTimeSwitch)
    @Optional
    public void onExactTimeSwitchCheckedChanged() {
        boolean visible = exactTimeSwitch.isChecked();
        exactTimePicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        timeAtTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        unitSpinner.setEnabled(!visible);
        if (visible) {
            unitSpinner.setSelection(2);
        }
    }
    @OnClick(R.id.attachmentsLayout)
    @Optional
    public void onaAtachmentsLayoutClick() {
        boolean visible = exactTimeSwitch.isChecked();
        exactTimePicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        timeAtTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        unitSpinner.setEnabled(!visible);
        if (visible) {
            unitSpinner.setSelection(2);
        }
    }

    /**
     * Hiding also unchecks the switch so formToEntity never records an exact time the user can no
     * longer see.
     */
    private void setExactTimeControlsVisible(boolean needVisible) {
        exactTimeSwitch.setVisibility(needVisible ? View.VISIBLE : View.GONE);
        if (!needVisible) {
            exactTimeSwitch.setChecked(false);
        }
    }

    @OnClick(R.id.chooseFieldButton)
    @Optional
    public void onFieldButtonClick() {
        // The chosen field replaces the current selection; Math.max turns a -1 (no cursor) into 0,
        // and min/max order a backward selection, e.g. start 8 and end 3 replace characters 3 to
        // 8.
        SelectSmsTemplateDialog.chooseField(this, true, text -> {
            int start = Math.max(commentEditText.getSelectionStart(), 0);
            int end = Math.max(commentEditText.getSelectionEnd(), 0);
            commentEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                    text, 0, text.length());
        });
    }

    @OnClick(R.id.exactTimePicker)
    @Optional
    public void onExactTimePickerClick() {
        // The form is read first so the start time reflects the switch: formToEntity stores the
        // picker tag when exact time is on, otherwise 0, which falls back to 10:00 (36000
        // seconds).
        formToEntity();
        String permanentTitle = getString(R.string.send_time_title);
        long initialTimeSeconds = currentEntity.getStartTimeSeconds();
        if (initialTimeSeconds == 0) {
            initialTimeSeconds = TimeUnit.HOURS.toSeconds(10);
        }

        // Seconds since midnight become a timestamp on today's date so DateUtils can split it into
        // hour and minute for the dialog.
        int[] hm = DateUtils.getHourAndMinute(DateUtils.getTodayStart() + initialTimeSeconds * 1000);
        TimePickerDialogInterface tpdi = TimePickerDialogFactory.createTimePickerDialog(this, (view, hourOfDay, minute) -> {
            Map<String, String> choices = new HashMap<>();
            // E.g. 9:30 gives 9*3600 + 30*60 = 34200 seconds, stored on the entity and as the
            // button tag that formToEntity later reads back.
            currentEntity.setStartTimeSeconds(hourOfDay * 60 * 60 + minute * 60);
            long timestamp = DateUtils.getTodayStart() + currentEntity.getStartTimeSeconds() * 1000;
            exactTimePicker.setText(DateUtils.toTimeString(timestamp));
            exactTimePicker.setTag(currentEntity.getStartTimeSeconds());
            choices.put("time", hourOfDay + ":" + minute);
        } , hm[0], hm[1]);
        tpdi.setPermanentTitle(permanentTitle);
        tpdi.show();
    }

    private void setupUnitSpinner() {
        // Array positions act as unit codes: NotificationEntity.getSeconds and
        // SpecialNotificationDialog.getAmountAndUnit both work with these indices.
        String[] items = getResources().getStringArray(R.array.unitAim);
        ArrayAdapter unitAdapter = new ArrayAdapter(SmsTemplateEditActivity.this, android.R.layout.simple_spinner_item, items);

        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
    }

    private void initializeEntity() {
        // The entity arrives under "result", the same key saveData writes back; it is null when
        // the caller passes none.
        currentEntity = getIntent().getParcelableExtra("result");
        String title = getIntent().getStringExtra("title");
        // An empty or missing title extra falls back to the generic template string.
        title = TextUtils.isEmpty(title) ? getString(R.string.template) : title;
        setIsNewEntity(getIntent().getBooleanExtra("isNew", false));
        setTitle(title);

        if (currentEntity == null) {
            currentEntity = new SmsTemplateEntity();
            listColor = ExtendedPreferences.getList("sms_template_edit_last_color_picker");
            // The first stored entry is an index into ColorEntity.getAll(), and the entity color
            // is taken from the item at that index. An empty list leaves the default color.
            if (listColor.size() > 0) {
                // The stored entry must parse as an integer within the ColorEntity.getAll() range,
                // otherwise parseInt or get throws.
                int colorIndex = Integer.parseInt(listColor.get(0));
                List<ColorEntity> listColors = ColorEntity.getAll();
                currentEntity.setColor(ContextCompat.getColor(this, listColors.get(colorIndex).getColor()));
            }
            // An entity created here is always new, whatever the "isNew" extra said.
            setIsNewEntity(true);
        }

        if (TextUtils.isEmpty(currentEntity.getText())) {
            // Both new and loaded templates with empty text get the recall template text as a
            // starting point.
            currentEntity.setText(SmsHelper.getSMSTempateForRecall().text);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (imageViewHelper != null) {
            // Forwards the activity lifecycle to the attachment helper, which exists only when
            // messenger features are allowed.
            imageViewHelper.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imageViewHelper != null) {
            imageViewHelper.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timePrefixSpinner != null) {
            // Detaches the adapter from the prefix spinner when the activity is destroyed.
            timePrefixSpinner.setAdapter(null);
        }
        if (imageViewHelper != null) {
            imageViewHelper.dispose();
            imageViewHelper = null;
        }
    }

    @Override
    public boolean validateData() {
        // The form is copied into the entity first; only an empty title blocks saving, and it is
        // reported with a snackbar.
        formToEntity();

        if (TextUtils.isEmpty(currentEntity.getTitle())) {
            GUIUtils.makeSnack(titleEditText, getString(R.string.error_empty_field) + ": " + getString(R.string.title), Snackbar.LENGTH_LONG);
            return false;
        }

        return true;
    }

    @Override
    public void saveData() {
        // Aim 1 stores the offset negative; Math.abs keeps repeated saves stable, e.g. 3600 and
        // -3600 both become -3600.
        if (currentEntity.getTimeAim() == 1) {
            currentEntity.setSecondsAmount(Math.abs(currentEntity.getSecondsAmount()) * -1);
        }

        if (imageViewHelper != null) {
            // Image changes are written before the entity is stored and the activity finishes.
            imageViewHelper.saveImagesChanges();
        }
        ExtrasServices.save(currentEntity);
        setResult(RESULT_OK, getIntent());
        // The saved entity goes back under "result", the same key initializeEntity reads.
        getIntent().putExtra("result", currentEntity);
        finish();
    }

    @Override
    public void copyEntity() {
        if (validateData()) {
            // The "copy" extra is added to the result intent before the normal save path.
            getIntent().putExtra("copy", 1);
            saveData();
        }
    }

    @Override
    protected IEntity getEntityDuplicate() {
        // A full copy with a derived copy title, so the duplicate shows a distinct name.
        SmsTemplateEntity entityCopy = (SmsTemplateEntity) currentEntity.fullCopy();
        entityCopy.setTitle(TextUtilsExt.getCopyTitle(currentEntity.getTitle()));
        return entityCopy;
    }

    @Override
    public IEntity getCurrentEntity() {
        return currentEntity;
    }

    @Override
    public void formToEntity() {
        // Only mode 1 reads the widgets; in any other mode the entity keeps its current values.
        if (getMode() != 1) return;

        currentEntity.setTitle(titleEditText.getText().toString());
        currentEntity.setText(commentEditText.getText().toString());

        if (typeSpinner.getSelectedItemPosition() == 1) {
            // "Now" stores only the -1 marker and leaves the time aim and start time as they were.
            currentEntity.setSecondsAmount(-1);
        } else {
            currentEntity.setTimeAim(timePrefixShownSpinner.getSelectedItemPosition());

            // The typed number (1 is the fallback argument to safeParse) and the unit index are
            // combined into a seconds amount.
            currentEntity.setSecondsAmount(
                NotificationEntity.getSeconds(GUIUtils.safeParse(timeEditText.getText().toString(), 1),
                    unitSpinner.getSelectedItemPosition()));

            if (exactTimeSwitch.isChecked()) {
                // The exact-time switch overrides the prefix with aim 2 and takes the start time
                // from the picker tag, which entityToForm and the time dialog keep as a long.
                currentEntity.setTimeAim(2);
                currentEntity.setStartTimeSeconds((long) exactTimePicker.getTag());
            } else {
                currentEntity.setStartTimeSeconds(0);
            }
        }
    }

    @Override
    public void entityToForm() {
        super.entityToForm();

        titleEditText.setText(currentEntity.getTitle());
        commentEditText.setText(currentEntity.getText());
        // A -1 seconds amount selects the "now" entry; any other value selects planned.
        typeSpinner.setSelection(currentEntity.getSecondsAmount() == -1 ? 1 : 0);
        int prefix = currentEntity.getTimeAim();
        // Aim 2 has no prefix entry and is shown as prefix 0, the only prefix under which the
        // exact-time switch appears.
        prefix = prefix > 1 ? 0 : prefix;
        timePrefixShownSpinner.setSelection(prefix);
        long startTimeSeconds;
        int[] amountAndUnit;
        //исключение для времени
        if (currentEntity.getSecondsAmount() == 0 && currentEntity.getStartTimeSeconds() != 0){
            amountAndUnit = new int[]{0, 2};
        }else {
            amountAndUnit = SpecialNotificationDialog.getAmountAndUnit(currentEntity.getSecondsAmount());
        }
        // Math.abs is needed because aim 1 offsets are stored negative by saveData.
        timeEditText.setText(Math.abs(amountAndUnit[0]) + "");
        unitSpinner.setSelection(amountAndUnit[1]);
        startTimeSeconds = currentEntity.getStartTimeSeconds();
        boolean hasEntityTime = startTimeSeconds > 0;
        exactTimeSwitch.setChecked(hasEntityTime);

        if (startTimeSeconds <= 0) {
            // Without a stored time the picker still shows 10:00 (36000 seconds) as its starting
            // value.
            startTimeSeconds = 36000L;
        }
        long timestamp = DateUtils.getTodayStart() + startTimeSeconds * 1000;
        exactTimePicker.setText(DateUtils.toTimeString(timestamp));
        // The tag carries the seconds for formToEntity, so it is set even when the switch is off.
        exactTimePicker.setTag(startTimeSeconds);
    }

    @Override
    protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> views) {
        // Browse mode shows a header with title and color, then one line for the timing and one
        // for the text.
        views.add(getBrowseItemHeader(inflater, currentEntity.getTitle(), null, currentEntity.getColor()));
        String time = "";
        if (currentEntity.getSecondsAmount() == -1) {
            time += getString(R.string.now_text);
        } else {
            int prefix = currentEntity.getTimeAim();
            // Same prefix mapping as entityToForm: aim 2 is described with the prefix 0 string.
            prefix = prefix > 1 ? 0 : prefix;
            time += "" + getString(prefix == 0 ? R.string.time_before_prefix1 : R.string.time_after_prefix1) + " ";
            int[] amountAndUnit;

            //исключение для времени
            if (currentEntity.getSecondsAmount() == 0 && currentEntity.getStartTimeSeconds() != 0){
                amountAndUnit = new int[]{0, 2};
            }else {
                amountAndUnit = SpecialNotificationDialog.getAmountAndUnit(currentEntity.getSecondsAmount());
            }
            // The unit name comes from the unitAim array, so the unit index must fall within that
            // array.
            time += Math.abs(amountAndUnit[0]) + " " + getResources()
                    .getStringArray(R.array.unitAim)[amountAndUnit[1]] + " ";
            long startTimeSeconds = currentEntity.getStartTimeSeconds();
            // The clock time is appended only when a positive start time is stored.
            if (startTimeSeconds > 0) {
                long timestamp = DateUtils.getTodayStart() + startTimeSeconds * 1000;
                time += getString(R.string.time_at) + " " + DateUtils.toTimeString(timestamp);
            }
        }

        views.add(getBrowseItemSimple(inflater, time, null, R.drawable.clock));
        views.add(getBrowseItemSimple(inflater, currentEntity.getText(), null, R.drawable.long_txt));
    }

}

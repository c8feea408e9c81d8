/*
 * Edits one child account, either an employee who can log in or a resource (isResource), inside
 * the ColoredEntityEditActivity edit/browse framework. onCreate takes the entity from the "result"
 * intent extra or creates a new one. initEditForm inflates the content layout and wires the
 * editors. entityToForm copies entity fields into the text fields and switches, and formToEntity
 * copies them back while forcing the role rules onto the permission switches. Saving runs
 * validateData and then saveData, which may first post a changed password to the server behind a
 * progress dialog, before saveAndClose persists the entity and returns it in the result intent.
 * Services, materials, goods and schedule are edited in other activities started with request
 * codes, and their results are folded back in onActivityResult.
 */
package guru.gnom_dev.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CompanyBranchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SendMsgUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceMaterialListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceScheduleActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceServiceListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChildAccountEditActivity extends ColoredEntityEditActivity<ChildAccountEntity> {

    /**
     * Request codes passed to startActivityForResult by the chooser buttons and compared in
     * onActivityResult to tell which screen returned.
     */
    private static final int SELECT_SERVICES = 11;
    private static final int OPEN_SCHEDULE = 12;
    private static final int SELECT_MATERIALS = 13;
    private static final int SELECT_GOODS = 14;
    /**
     * Filled in initEditors only to decide whether the branch row is shown; onBranchButtonClick
     * reloads the list itself each time it opens.
     */
    private List<CompanyBranchEntity> availableBranchesList;
    /**
     * Read once from the "employee_salary" setting in initParameters. It gates the salary row's
     * visibility, salary parsing in formToEntity, salary display in entityToForm and the salary
     * item in the browse view.
     */
    private boolean useSalary;

    @BindView(R.id.titleEditText)
    EditText titleEditText;
    @BindView(R.id.headerEditText)
    EditText headerEditText;
    @BindView(R.id.shortcutEditText)
    EditText shortcutEditText;
    @BindView(R.id.shortcutButton)
    AppCompatButton shortcutButton;
    @BindView(R.id.commentEditText)
    AppCompatEditText commentEditText;

    @BindView(R.id.employeeLayout)
    ViewGroup employeeLayout;
    @BindView(R.id.emailEditText)
    TextView emailEditText;
    @BindView(R.id.sendEmailButton)
    ImageView sendEmailButton;
    @BindView(R.id.webDescriptionEditText)
    AppCompatEditText webDescriptionEditText;

    @BindView(R.id.passwordEditText)
    EditText passwordEditText;
    @BindView(R.id.passShowButton)
    View passShowButton;

    @BindView(R.id.phoneEditText)
    EditText phoneEditText;

    @BindView(R.id.isAdminLayout)
    ConstraintLayout isAdminLayout;
    @BindView(R.id.isAdminSwitch)
    SwitchCompat isAdminSwitch;
    @BindView(R.id.permReportsLayout)
    ViewGroup permReportsLayout;
    @BindView(R.id.permReportsSwitch)
    SwitchCompat permReportsSwitch;

    @BindView(R.id.availableForWebCheckBoxView)
    SwitchCompat availableForWebCheckBoxView;
    @BindView(R.id.permitionsLayout)
    ViewGroup permitionsLayout;

    @BindView(R.id.permChangeEventsSwitch)
    SwitchCompat permChangeEventsSwitch;
    @BindView(R.id.permDeleteEventsSwitch)
    SwitchCompat permDeleteEventsSwitch;
    @BindView(R.id.permCreateEventsForOtherSwitch)
    SwitchCompat permCreateEventsForOtherSwitch;
    @BindView(R.id.permViewEventsForOtherSwitch)
    SwitchCompat permViewEventsForOtherSwitch;

    @BindView(R.id.permChangeScheduleSwitch)
    SwitchCompat permChangeScheduleSwitch;
    @BindView(R.id.seeClientContactsSwitch)
    SwitchCompat seeClientContactsSwitch;
    @BindView(R.id.seeFinancesSwitch)
    SwitchCompat seeFinancesSwitch;
    @BindView(R.id.permStatisticsSwitch)
    SwitchCompat permStatisticsSwitch;
    @BindView(R.id.isMarketologSwitch)
    SwitchCompat isMarketologSwitch;
    @BindView(R.id.isTrackAllEmpsNotificationsSwitch)
    SwitchCompat isTrackAllEmpsNotificationsSwitch;
    @BindView(R.id.isGetNotificationsSwitch)
    SwitchCompat isGetNotificationsSwitch;
    @BindView(R.id.isGetDoneNotificationsSwitch)
    SwitchCompat isGetDoneNotificationsSwitch;
    @BindView(R.id.servicesTextView)
    TextView servicesTextView;

    @BindView(R.id.materialsLayout)
    ConstraintLayout materialsLayout;
    @BindView(R.id.scheduleLayout)
    ConstraintLayout scheduleLayout;

    @BindView(R.id.goodsLayout)
    ConstraintLayout goodsLayout;

    @BindView(R.id.salaryLayout)
    View salaryLayout;

    @BindView(R.id.salaryTextView)
    TextView salaryTextView;
    @BindView(R.id.salaryValueEditText)
    EditText salaryValueEditText;

    @BindView(R.id.salaryMinMaxPanel)
    View salaryMinMaxPanel;

    @BindView(R.id.salaryMinValueEditText)
    EditText salaryMinValueEditText;
    @BindView(R.id.salaryMaxValueEditText)
    EditText salaryMaxValueEditText;

    @BindView(R.id.salaryGoodsPanel)
    View salaryGoodsPanel;
    @BindView(R.id.titleGoodsTextView)
    TextView titleGoodsTextView;

    @BindView(R.id.salaryGoodsTextView)
    TextView salaryGoodsTextView;
    @BindView(R.id.salaryGoodsValueEditText)
    EditText salaryGoodsValueEditText;

    @BindView(R.id.notificationsLayout)
    ConstraintLayout notificationsLayout;
    @BindView(R.id.specialMaterialsSwitchView)
    SwitchCompat specialMaterialsSwitchView;
    @BindView(R.id.specialGoodsSwitchView)
    SwitchCompat specialGoodsSwitchView;
    @BindView(R.id.setupMaterialsButton)
    ImageView setupMaterialsButton;
    @BindView(R.id.setupGoodsButton)
    ImageView setupGoodsButton;
    /**
     * Its untagged tag holds the schedule string to restore when the switch is turned back on (see
     * onScheduleButtonClick); onActivityResult refreshes it after the schedule editor returns.
     */
    @BindView(R.id.scheduleSwitchView)
    SwitchCompat isSpecialScheduleSwitchView;
    @BindView(R.id.setupScheduleButton)
    ImageView setupScheduleButton;
    @BindView(R.id.isMarketologDescr)
    View isMarketologDescr;
    @BindView(R.id.colorLayout)
    ConstraintLayout colorLayout;

    @BindView(R.id.branchColorImageView)
    ImageView branchColorImageView;
    @BindView(R.id.branchTextView)
    TextView branchTextView;
    @BindView(R.id.branchLayout)
    ConstraintLayout branchLayout;
    @BindView(R.id.parentLayout)
    ViewGroup parentLayout;
    @BindView(R.id.isPrivateLayout)
    View isPrivateLayout;
    /**
     * Password as loaded when the editors were set up. saveData compares against it to decide
     * whether the server must be told, and savePassword restores it into the entity when the
     * server call fails.
     */
    private String initialPassword;

    /**
     * Seeds the header from the title while the header is still empty, so a header the user typed
     * is never overwritten.
     */
    private TextWatcher watcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(headerEditText.getText().toString())) {
                String text = s.toString();
                // Nothing is copied until the title is longer than five characters or has a space.
                // For example, typing "Ann" leaves the header empty, while "Ann " triggers a copy
                // cut to 6 characters and trimmed. Setting the header also fires watcher3, which
                // can then seed the shortcut, chaining title to header to shortcut.
                if (text.length() > 5 || text.contains(" "))
                    headerEditText.setText(TextUtilsExt.cutToLength(text, 6, false, true).trim());
            }
        }
    };
    /**
     * Keeps the shortcut at most 2 characters long via cutToLength.
     */
    private TextWatcher watcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String cutted = TextUtilsExt.cutToLength(shortcutEditText.getText().toString(), 2, false, true);
            // Text is replaced only when the cut differs. setText re-fires afterTextChanged, and
            // the second pass sees equal strings and stops, so the watcher does not recurse
            // forever. The selection is moved to the end so typing continues after the kept
            // characters.
            if (!TextUtils.equals(cutted, shortcutEditText.getText().toString())) {
                shortcutEditText.setText(cutted);
                shortcutEditText.setSelection(cutted.length());
            }
        }
    };

    /**
     * Limits the header to 6 characters in the same way as watcher2, then seeds an empty shortcut
     * from the header.
     */
    private TextWatcher watcher3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String cutted = TextUtilsExt.cutToLength(headerEditText.getText().toString(), 6, false, true);
            if (!TextUtils.equals(cutted, headerEditText.getText().toString())) {
                headerEditText.setText(cutted);
                headerEditText.setSelection(cutted.length());
            }
            // The shortcut is filled only when it is empty and the header has at least 2
            // characters. For example, a header "Maria" gives a shortcut cut from it to 2
            // characters. A shortcut the user already typed is left alone.
            if (TextUtils.isEmpty(shortcutEditText.getText().toString()) && cutted.length() > 1)
                shortcutEditText.setText(TextUtilsExt.cutToLength(cutted, 2, false, true));
        }
    };

    /**
     * Order matters here. initializeEntity must run first because setTitle and build read
     * currentEntity. The title shows "subject" for resources and "employee" otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeEntity();
        initParameters();
        setTitle(getString(currentEntity.isResource ? R.string.subject : R.string.employee));
        build();

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). It is
        // requested only when this account wants notifications (notifyMe or trackAllEvents) and
        // the permission is not yet granted, with explanatory text for the request and for the
        // settings fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (((currentEntity.notifyMe || currentEntity.trackAllEvents)) &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ensureHavePermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, R.string.extra_permission_required_notifications, R.string.define_permissions_in_settings, null, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first and the shared entity edit menu is added on top; returning
        // true displays it.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
        return true;
    }

    private void initParameters() {
        useSalary = SettingsServices.getBool("employee_salary", false);
    }

    /**
     * initEditors reads views from R.layout.activity_child_account_content, so it must run after
     * buildEditLayout has inflated that layout.
     */
    @Override
    protected void initEditForm() {
        super.initEditForm();
        buildEditLayout(R.layout.activity_child_account_content);
        initEditors();
    }

    private void initEditors() {
        // The private section belongs only to employees and is hidden for resources.
        isPrivateLayout.setVisibility(!currentEntity.isResource ? View.VISIBLE : View.GONE);
        titleEditText.addTextChangedListener(watcher1);
        headerEditText.addTextChangedListener(watcher3);
        shortcutEditText.addTextChangedListener(watcher2);

        // The admin row is shown for new entities (id 0) and for employees; it is hidden only for
        // existing resources.
        isAdminLayout.setVisibility(currentEntity.id == 0 || !currentEntity.isResource ? View.VISIBLE : View.GONE);

        // Stores the entity's current schedule string so that re-enabling the special schedule
        // switch restores it instead of an empty rule.
        isSpecialScheduleSwitchView.setTag(currentEntity.getScheduleString());
        isSpecialScheduleSwitchView.setTag(R.id.scheduleSwitchView, "ACTIVE_COLOR");

        availableBranchesList = CompanyBranchEntity.getAll();
        // With no branches defined, the branch row is hidden, because its chooser would have
        // nothing to offer.
        branchLayout.setVisibility(availableBranchesList.size() == 0 ? View.GONE : View.VISIBLE);

        // Snapshot taken before the user edits anything; saveData compares the edited password
        // with it.
        initialPassword = currentEntity.password;

        // Shows the password in plain text while the button is held down
        passShowButton.setOnTouchListener((view, motionEvent) -> {
            EditText editText = passwordEditText;
            // With an empty password there is nothing to reveal. Returning false leaves the touch
            // unconsumed and the input type unchanged.
            if (editText.getText().length() == 0)
                return false;
            boolean result = false;

            // Press switches to a visible-password input type and release switches back. Other
            // actions return false and change nothing.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                editText.setSelection(editText.getText().length());
                result = true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setSelection(editText.getText().length());
                result = true;
            }

            return result;
        });

        // The e-mail is display-only here, but formToEntity still reads it back into the entity.
        emailEditText.setEnabled(false);

        // Salary is shown only for employees when salary is enabled. Materials and goods rows
        // depend on their own settings ("prefs_use_materials", "prefs_use_sells").
        salaryLayout.setVisibility(useSalary && !currentEntity.isResource ? View.VISIBLE : View.GONE);
        materialsLayout.setVisibility(SettingsServices.getBool("prefs_use_materials", false) ? View.VISIBLE : View.GONE);
        goodsLayout.setVisibility(SettingsServices.getBool("prefs_use_sells", false) ? View.VISIBLE : View.GONE);

    }

    /**
     * The caller passes an existing entity under the "result" key, the same key saveAndClose uses
     * to return it. When it is absent, a blank entity is created and the activity is marked as
     * creating a new one.
     */
    private void initializeEntity() {
        currentEntity = getIntent().getParcelableExtra("result");

        if (currentEntity == null) {
            currentEntity = new ChildAccountEntity();
            setIsNewEntity(true);
        }
    }

    /**
     * Both the salary title and its value label open the same salary-type chooser.
     */
    @OnClick({R.id.salaryTextView, R.id.titleSalaryTextView})
    @Optional
    public void onChooseSalaryClick(View view) {
        onChooseSalary(view, getResources().getStringArray(R.array.salary_type), false);
    }

    /**
     * Goods salary uses its own type list, and the chooser writes the goods salary type instead of
     * the main one.
     */
    @OnClick({R.id.titleGoodsTextView, R.id.salaryGoodsTextView})
    @Optional
    public void onChooseSalaryGoodsClick(View view) {
        onChooseSalary(view, getResources().getStringArray(R.array.goods_salary_type), true);
    }

    /**
     * Each label is paired with its array index, so the chosen type is stored as the original
     * index even after the list is reordered.
     */
    private void onChooseSalary(View view, String[] sourceList, boolean isForGoods) {
        GUIUtils.hideKeyboard(titleEditText);
        List<Pair<Integer, String>> list = new ArrayList<>(sourceList.length);
        int ind = 0;
        for (String str : sourceList) {
            list.add(new Pair<>(ind++, str));
        }
        // Only when opened from the value label, the entry at position 4 is moved to the top. For
        // example, labels [A,B,C,D,E,F] become [(4,E),(0,A),(1,B),(2,C),(3,D),(5,F)], and choosing
        // E still stores type 4. The array must have at least five entries for remove(4).
        if (view.getId() == R.id.salaryTextView) {
            list.add(0, list.remove(4));
        }
        new CustomAlertDialog<Pair<Integer, String>>().setUp(this, list,
                (item, view1) -> ((TextView) view1.findViewById(R.id.titleTextView)).setText(item.second),
                items -> {
                    // formToEntity runs first so values typed but not yet saved are kept, because
                    // entityToForm afterwards rewrites every field from the entity. Only the first
                    // selected item is used.
                    formToEntity();
                    ChildAccountEntity.SalaryInfo salaryInfo = currentEntity.getSalaryInfo();
                    if (isForGoods) salaryInfo.setGoodsSalaryType(items.get(0).first);
                    else salaryInfo.setSalaryType(items.get(0).first);
                    currentEntity.setSalaryInfo(salaryInfo);
                    entityToForm();
                }
        ).show();
    }

    @OnClick(R.id.branchLayout)
    @Optional
    public void onBranchButtonClick() {
        GUIUtils.hideKeyboard(titleEditText);
        // Branches are reloaded here rather than taken from availableBranchesList, so branches
        // added through the neutral button appear the next time the dialog opens. With none, the
        // click does nothing.
        List<CompanyBranchEntity> list = CompanyBranchEntity.getAll();
        if (list == null || list.size() == 0)
            return;
        List<Boolean> checkedList = new ArrayList<>();
        String strValue = currentEntity.branches;
        for (CompanyBranchEntity item : list)
            checkedList.add(strValue != null && strValue.contains(";" + item.getId() + ";"));
        new CustomAlertDialog<CompanyBranchEntity>().setUp(this, list,
                (item, v) -> {
                    TextView titleTextView = v.findViewById(R.id.titleTextView);
                    titleTextView.setText(item.getTitle());
                    // A branch with a colour is drawn on that colour with green text and the light
                    // check icon; an uncolourless branch (colour 0) uses theme foreground and
                    // background colours with the black check icon.
                    titleTextView.setTextColor(ContextCompat.getColor(this, item.getColor() == 0 ? GUIUtils.getThemeColor(this, R.attr.fore_color_new) : R.color.btn_green_txt));
                    v.setBackgroundColor(item.getColor() == 0 ? ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)) : item.getColor());
                    ImageView imageView = v.findViewById(R.id.valueOnCheckBox);
                    imageView.setImageDrawable(ContextCompat.getDrawable(this, item.getColor() == 0 ? R.drawable.icon_check_black : R.drawable.icon_check));
                },
                items -> {
                    // Same keep-edits pattern as the salary chooser: form to entity, apply the
                    // selected branches, then redraw the form.
                    formToEntity();
                    currentEntity.setBranches(items);
                    entityToForm();
                })
                .setNeutralButton(getString(R.string.change), () -> {
                    Intent intent = new Intent(this, PlainListActivity.class);
                    intent.putExtra("kind", PlainListActivity.KIND_COMPANY_BRANCHES);
                    startActivity(intent);
                })
                .show();
    }

    @OnClick(R.id.sendEmailButton)
    @Optional
    public void onSendEmailClick() {
        // The subject combines the app name and the registration button text. The body comes from
        // getUserInvitationText, and the recipient is whatever the e-mail field shows.
        String inviteText = getString(R.string.app_name);
        inviteText += ", " + getString(R.string.frame_startup_register_button_text);
        String msg = getUserInvitationText();

        AccountUtils.sendEmail(this, getString(R.string.send),
                emailEditText.getText().toString(),
                inviteText, msg);
    }

    /**
     * The per-permission block is hidden for admins, marketologs and resources, because
     * formToEntity forces those roles' permissions regardless of the switches.
     */
    private void updateRightCheckboxesVisibility() {
        permitionsLayout.setVisibility(isMarketologSwitch.isChecked() || isAdminSwitch.isChecked() || currentEntity.isResource ? View.GONE : View.VISIBLE);
        // The reports switch appears only when an employee is marked admin, the signed-in account
        // is the root admin, and the edited account is not itself the root admin.
        permReportsLayout.setVisibility(
                !currentEntity.isResource && isAdminSwitch.isChecked()
                        && ChildAccountEntity.getCurrent().isRootAdmin()
                        && !currentEntity.isRootAdmin() ? View.VISIBLE : View.GONE);
        isMarketologSwitch.setVisibility(isAdminSwitch.isChecked() || currentEntity.isResource ? View.GONE : View.VISIBLE);
        isMarketologDescr.setVisibility(isAdminSwitch.isChecked() || currentEntity.isResource ? View.GONE : View.VISIBLE);
    }

    /**
     * For a new account (id 0) the admin switch cannot be turned off; it is re-checked at once,
     * which fires this handler again with true. Admin and marketolog are exclusive, so checking
     * admin clears marketolog.
     */
    @OnCheckedChanged(R.id.isAdminSwitch)
    @Optional
    public void isAdminSwitch(boolean isChecked) {
        if (!isChecked && currentEntity.id == 0)
            isAdminSwitch.setChecked(true);
        if (isChecked)
            isMarketologSwitch.setChecked(false);
        updateRightCheckboxesVisibility();
    }

    /**
     * Marketolog is forced off for new accounts and whenever the premium feature is unavailable.
     * Setting it to false again when it is already false does not re-fire the handler.
     */
    @OnCheckedChanged(R.id.isMarketologSwitch)
    @Optional
    public void isMarketologSwitch(boolean isChecked) {
        if (currentEntity.id == 0)
            isMarketologSwitch.setChecked(false);
        if (!PaymentLogic.canUsePremiumFeature(this))
            isMarketologSwitch.setChecked(false);

        updateRightCheckboxesVisibility();
    }

    /**
     * Creating events for other employees implies changing events, so that switch is turned on
     * too. Unchecking this one does not undo it.
     */
    @OnCheckedChanged(R.id.permCreateEventsForOtherSwitch)
    @Optional
    public void onPermCreateEventsForOtherSwitch(boolean isChecked) {
        if (isChecked && !permChangeEventsSwitch.isChecked()) {
            permChangeEventsSwitch.setChecked(true);
        }
    }

    /**
     * formToEntity saves pending edits before leaving the screen. With no services defined, the
     * service settings list opens without a result. Otherwise the picker opens for this employee
     * id, and its SELECT_SERVICES result triggers entityToForm to refresh the count.
     */
    @OnClick(R.id.servicesTextView)
    @Optional
    public void onServiceChooserButtonClick() {
        GUIUtils.hideKeyboard(titleEditText);
        formToEntity();
        if (ServiceServices.getCount() == 0) {
            startActivity(new Intent(this, PreferenceServiceListActivity.class));
        } else {
            Intent intent = new Intent(this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_SERVICES_LIST);
            intent.putExtra("employeeId", currentEntity.id);
            startActivityForResult(intent, SELECT_SERVICES);
        }
    }

    /**
     * Clicking the row toggles the switch. isChecked is the state before the click, so the entity
     * flag and switch get its inverse, and the setup button shows only when the switch is now on.
     */
    @OnClick(R.id.materialsLayout)
    @Optional
    public void onMaterialChooserButtonClick() {
        boolean isChecked = specialMaterialsSwitchView.isChecked();
        currentEntity.hasSpecialMaterials = !isChecked;
        specialMaterialsSwitchView.setChecked(!isChecked);
        setupMaterialsButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        updateTextMaterialSwitch();
    }

    /**
     * Counts this account's materials of kind 0. The count is appended only while the switch is on
     * and the count is positive. For example, on with 3 gives the list label plus ", 3" and the
     * unit text; otherwise the generic label is shown.
     */
    private void updateTextMaterialSwitch() {
        int count = currentEntity.getAvailableMaterialCount(0);
        specialMaterialsSwitchView.setText(specialMaterialsSwitchView.isChecked() && count > 0
                ? getString(R.string.prefs_expenses_list) + (count == 0 ? "" : ", " + count + getString(R.string.material_unit_default))
                : getString(R.string.special_expenses_list_text));
    }

    /**
     * Same as updateTextMaterialSwitch but for kind 1 (goods) and with the goods label in both
     * cases.
     */
    private void updateTextGoodsSwitch() {
        int count = currentEntity.getAvailableMaterialCount(1);
        specialGoodsSwitchView.setText(specialGoodsSwitchView.isChecked() && count > 0
                ? getString(R.string.special_goods_list_text) + (count == 0 ? "" : ", " + count + getString(R.string.material_unit_default))
                : getString(R.string.special_goods_list_text));
    }

    /**
     * When MaterialServices reports no items at all (getCount(-1) is 0), the material settings
     * list opens so some can be created. Otherwise the per-employee material picker opens for a
     * result.
     */
    @OnClick(R.id.setupMaterialsButton)
    @Optional
    public void onSetupMaterialsButtonClick() {
        GUIUtils.hideKeyboard(titleEditText);
        MaterialServices service = new MaterialServices();
        if (service.getCount(-1) == 0) {
            startActivity(new Intent(this, PreferenceMaterialListActivity.class));
        } else {
            Intent intent = new Intent(this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_MATERIAL_LIST);
            intent.putExtra("employeeId", currentEntity.getId());
            startActivityForResult(intent, SELECT_MATERIALS);
        }
    }

    /**
     * Toggles the special goods switch exactly as onMaterialChooserButtonClick does for materials.
     */
    @OnClick(R.id.goodsLayout)
    @Optional
    public void onGoodsChooserButtonClick() {
        boolean isChecked = specialGoodsSwitchView.isChecked();
        currentEntity.hasSpecialGoods = !isChecked;
        specialGoodsSwitchView.setChecked(!isChecked);
        setupGoodsButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        updateTextGoodsSwitch();
    }

    /**
     * Like onSetupMaterialsButtonClick, but the settings list is opened on goods and the picker in
     * goods mode.
     */
    @OnClick(R.id.setupGoodsButton)
    @Optional
    public void onSetupGoodsButtonClick() {
        GUIUtils.hideKeyboard(titleEditText);
        MaterialServices service = new MaterialServices();
        if (service.getCount(-1) == 0) {
            Intent intent = new Intent(this, PreferenceMaterialListActivity.class);
            intent.putExtra("kind", 1); // To open goods list
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_GOODS_LIST);
            intent.putExtra("employeeId", currentEntity.getId());
            startActivityForResult(intent, SELECT_GOODS);
        }
    }

    /**
     * Turning the switch on restores the schedule string kept in the view tag. Turning it off
     * stores an empty rule, and the tag is kept for a later re-enable.
     */
    @OnClick(R.id.scheduleLayout)
    @Optional
    public void onScheduleButtonClick() {
        final boolean isChecked = isSpecialScheduleSwitchView.isChecked();
        currentEntity.scheduleRule = !isChecked ? (String) isSpecialScheduleSwitchView.getTag() : "";
        isSpecialScheduleSwitchView.setChecked(!isChecked);
        setupScheduleButton.setVisibility(isSpecialScheduleSwitchView.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the schedule editor fixed to this employee so another cannot be picked there; the
     * OPEN_SCHEDULE result reloads the saved schedule.
     */
    @OnClick(R.id.setupScheduleButton)
    @Optional
    public void onSetupScheduleButtonClick() {
        GUIUtils.hideKeyboard(titleEditText);
        Intent intent = new Intent(this, PreferenceScheduleActivity.class);
        intent.putExtra("employeeId", currentEntity.id);
        intent.putExtra("forbidChooseEmployee", 1);
        startActivityForResult(intent, OPEN_SCHEDULE);
    }

    /**
     * The web description field is shown only for employees marked available online.
     */
    @OnCheckedChanged(R.id.availableForWebCheckBoxView)
    @Optional
    public void onAvailableForWebCheckBoxViewCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        webDescriptionEditText.setVisibility(isChecked && !currentEntity.isResource ? View.VISIBLE : View.GONE);
    }

    /**
     * Tracking all employees' notifications hides both the personal and the "done" notification
     * switches. Turning it off shows both again.
     */
    @OnCheckedChanged(R.id.isTrackAllEmpsNotificationsSwitch)
    @Optional
    public void onTrackAllEmpsNotificationsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isGetNotificationsSwitch.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        isGetDoneNotificationsSwitch.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Only one number is taken from the phone field through PhoneUtils.getSinglePhone; the action
     * is tracked before the call starts.
     */
    @OnClick(R.id.phoneButton)
    @Optional
    public void onPhoneButtonClick() {
        TrackUtils.onAction(this, "phoneButton");
        PhoneUtils.makeCall(this, PhoneUtils.getSinglePhone(phoneEditText.getText().toString()));
    }

    /**
     * currentEntity is cleared so a server callback from savePassword that arrives after
     * destruction finds null, which both its catch block and saveAndClose check. Only watcher1 is
     * detached here.
     */
    @Override
    protected void onDestroy() {
        currentEntity = null;
        if (titleEditText != null) {
            titleEditText.removeTextChangedListener(watcher1);
        }
        super.onDestroy();
    }

    /**
     * formToEntity runs first, so validation sees the current form values and an invalid form
     * still leaves them in the entity.
     */
    @Override
    public boolean validateData() {
        formToEntity();

        if (TextUtils.isEmpty(currentEntity.getTitle())) {
            GUIUtils.makeSnack(snackContainer
                    , getString(R.string.error_empty_field) + ": " + getString(R.string.name_title)
                    , 0);
            return false;
        }

        // A missing shortcut is derived from the title cut to 2 characters. For example, title
        // "Olga" gives a shortcut cut from "Olga". This changes the entity even when validation
        // later fails.
        if (TextUtils.isEmpty(currentEntity.shortcut)) {
            currentEntity.shortcut = TextUtilsExt.cutToLength(titleEditText.getText().toString(), 2);
        }

        // Phone and password are required only for existing employees, the same condition under
        // which entityToForm shows the login section. New entities and resources skip these
        // checks.
        if (!currentEntity.isResource && currentEntity.id != 0)
        {
            if (TextUtils.isEmpty(phoneEditText.getText())) {
                GUIUtils.makeSnack(snackContainer
                        , getString(R.string.error_empty_field) + ": " + getString(R.string.phone_hint_text_ex)
                        , 0);
                return false;
            }

            String pass = passwordEditText.getText().toString();
            // The password must be at least 6 characters: "abc12" (5) is rejected, while "abc123"
            // passes.
            if (TextUtils.isEmpty(pass) || pass.length() < 6) {
                GUIUtils.makeSnack(snackContainer
                        , getString(R.string.pass_min_length_message), 0);
                return false;
            }
        }

        return true;
    }

    @Override
    public void saveData() {
        // Only an employee with a login (whose password field is shown) has a password on the server.
        if (!currentEntity.isResource && currentEntity.id != 0 && !TextUtils.equals(initialPassword, currentEntity.password)) {
            savePassword();
        } else
            saveAndClose();
    }

    /**
     * The factory's work reports back to the UI with runOnUiThread. On success it calls
     * saveAndClose; on any failure it shows a snack and stays on the screen.
     */
    private void savePassword() {
        CustomProgressDialog progressDialog = new CustomProgressDialog(this)
                .setText(getString(R.string.load_data_from_server_progress))
                .setFactory(() -> {
                    try {
                        Map<String, String> params = new HashMap<>();
                        String uid = ExtendedPreferences.get("uid");

                        // The employee is addressed as the stored "uid" preference, an underscore
                        // and the entity id. For example, uid "u1" and id 42 give "u1_42". The
                        // endpoint is prefixed with the locale string resource.
                        params.put("eGuid", uid + "_" + currentEntity.id);
                        params.put("newPassword", currentEntity.password);
                        String result = HttpFactory.getHelper().invokeJSONPost(
                                getString(R.string.locale) + "/Account/ChangeEmployeePassword", params);
                        // Both a null response and a non-zero "result" field are thrown as
                        // exceptions, so every failure lands in the single catch block below.
                        if (result == null)
                            throw new IllegalStateException("ChangeEmployeePassword returns null");

                        JSONObject jsResult = new JSONObject(result);
                        int jresult = jsResult.getInt("result");
                        if (jresult != 0)
                            throw new IllegalStateException("ChangeEmployeePassword result is " + jresult);
                        runOnUiThread(this::saveAndClose);
                    } catch (Exception ex) {
                        TrackUtils.onAction("ChildAccount", "FailChangePass1", ex);
                        // currentEntity can be null if the activity was destroyed meanwhile.
                        // Restoring initialPassword makes the entity hold the old password again
                        // after a failed change.
                        if (currentEntity != null)
                            currentEntity.password = initialPassword;
                        runOnUiThread(() -> GUIUtils.makeSnack(snackContainer, getString(R.string.operation_failed), 0));
                    }
                });
        progressDialog.show();
    }

    private void saveAndClose() {
        // Guards against a callback after onDestroy cleared the entity.
        if (currentEntity == null)
            return;

        currentEntity.saveMe();

        // A newly created account is appended to the selected accounts list.
        if (currentEntity._isNew) {
            List<ChildAccountEntity> list = ChildAccountEntity.getSelectedAccounts();
            list.add(currentEntity);
            ChildAccountEntity.setSelected(list);
        }

        // The result is the activity's own intent carrying the entity under "result".
        // "checkTariff" is added for existing accounts when any subscription is active.
        setResult(RESULT_OK, getIntent());
        getIntent().putExtra("result", currentEntity);
        if (currentEntity.id != 0 && PaymentLogic.hasAnySubscription())
            getIntent().putExtra("checkTariff", 1);
        GUIUtils.hideKeyboard(this);
        finish();
    }

    @Override
    public void formToEntity() {
        // Only when getMode() returns 1 are the editors read; in any other mode the entity is left
        // untouched.
        if (getMode() != 1) return;

        currentEntity.setTitle(titleEditText.getText().toString().trim());
        currentEntity.header = headerEditText.getText().toString().trim();
        currentEntity.shortcut = shortcutEditText.getText().toString().trim();
        currentEntity.descr = commentEditText.getText().toString().trim();

        currentEntity.email = emailEditText.getText().toString().trim();
        currentEntity.password = passwordEditText.getText().toString().trim();
        currentEntity.phone = phoneEditText.getText().toString().trim();

        // Admin implies every permission and clears marketolog. A marketolog always gets reports
        // but loses event editing, deleting, creating or viewing for others and own schedule
        // changes. For example, with marketolog on, edit is false even if its switch is checked,
        // while contacts, finances and statistics still follow their switches.
        boolean permAll = isAdminSwitch.isChecked();
        if (permAll) isMarketologSwitch.setChecked(false);
        isTrackAllEmpsNotificationsSwitch.setVisibility(permAll ? View.VISIBLE : View.GONE);
        boolean isMarketolog = isMarketologSwitch.isChecked();

        currentEntity.setPermission(AccountPermission.PERMISSION_ADMIN, permAll);
        currentEntity.setPermission(AccountPermission.PERMISSION_MARKETOLOG, isMarketolog);
        // Reports require admin plus the reports switch, or the marketolog role.
        currentEntity.setPermission(AccountPermission.PERMISSION_REPORTS,
                ((permAll && permReportsSwitch.isChecked()) || isMarketolog));
        currentEntity.setPermission(AccountPermission.PERMISSION_EDIT_EVENT,
                (permAll || permChangeEventsSwitch.isChecked()) && !isMarketolog);
        currentEntity.setPermission(AccountPermission.PERMISSION_DEL_EVENTS,
                (permAll || permDeleteEventsSwitch.isChecked()) && !isMarketolog);
        currentEntity.setPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP,
                (permAll || permCreateEventsForOtherSwitch.isChecked()) && !isMarketolog);
        currentEntity.setPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP,
                (permAll || permViewEventsForOtherSwitch.isChecked()) && !isMarketolog);
        currentEntity.setPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE,
                (permAll || permChangeScheduleSwitch.isChecked()) && !isMarketolog);
        currentEntity.setPermission(AccountPermission.PERMISSION_SEE_CONTACTS,
                permAll || seeClientContactsSwitch.isChecked());
        currentEntity.setPermission(AccountPermission.PERMISSION_VIEW_FINANCES,
                permAll || seeFinancesSwitch.isChecked());
        currentEntity.setPermission(AccountPermission.PERMISSION_READ_OWN_STATS,
                permAll || permStatisticsSwitch.isChecked());

        currentEntity.trackAllEvents = isTrackAllEmpsNotificationsSwitch.isChecked();

        currentEntity.notifyMe = isGetNotificationsSwitch.isChecked();
        currentEntity.notifyCreator = isGetDoneNotificationsSwitch.isChecked();

        // The normalised permissions are written back into the switches, so the hidden
        // per-permission switches match what the entity now holds.
        permChangeEventsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_EDIT_EVENT));
        permDeleteEventsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_DEL_EVENTS));
        permCreateEventsForOtherSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP));
        permViewEventsForOtherSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP, false));
        permChangeScheduleSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE));
        seeClientContactsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_SEE_CONTACTS));
        permStatisticsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_READ_OWN_STATS));
        seeFinancesSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_VIEW_FINANCES));

        isTrackAllEmpsNotificationsSwitch.setChecked(currentEntity.trackAllEvents && isAdminSwitch.isChecked());
        isGetNotificationsSwitch.setChecked(currentEntity.notifyMe);
        isGetDoneNotificationsSwitch.setChecked(currentEntity.notifyCreator);

        // The schedule rule is the tagged schedule string while the special schedule switch is on
        // and empty otherwise.
        currentEntity.scheduleRule = isSpecialScheduleSwitchView.isChecked() ? (String) isSpecialScheduleSwitchView.getTag() : "";
        currentEntity.hasSpecialMaterials = specialMaterialsSwitchView.isChecked();
        currentEntity.hasSpecialGoods = specialGoodsSwitchView.isChecked();
        currentEntity.availableForOnline = availableForWebCheckBoxView.isChecked();
        currentEntity.webDescriptionText = webDescriptionEditText.getText().toString().trim();

        // Unparseable amounts become 0.0. The min/max range is stored only for the per-client
        // salary type, leaving any earlier range untouched for other types.
        if (useSalary) {
            int salaryType = currentEntity.getSalaryType();
            currentEntity.setSalaryValue(GUIUtils.safeParseD(salaryValueEditText.getText().toString(), 0.0));
            if (salaryType == ChildAccountEntity.SALARY_TYPE_PER_CLIENT) {
                double min = GUIUtils.safeParseD(salaryMinValueEditText.getText().toString(), 0.0);
                double max = GUIUtils.safeParseD(salaryMaxValueEditText.getText().toString(), 0.0);
                currentEntity.setSalaryRangeValue(new double[]{min, max});
            }
            currentEntity.setGoodsSalaryValue(GUIUtils.safeParseD(salaryGoodsValueEditText.getText().toString(), 0.0));
        }
    }

    @Override
    public void entityToForm() {
        // The base class fills its part first, then every field here is rewritten from the entity,
        // overwriting anything typed but not read back.
        super.entityToForm();

        titleEditText.setText(currentEntity.getTitle());
        headerEditText.setText(currentEntity.getHeader(false));
        shortcutEditText.setText(currentEntity.getShortcut(false));
        updateFormColor();
        commentEditText.setText(currentEntity.descr);

        // The login section (e-mail, password, phone) is shown only for existing employees.
        employeeLayout.setVisibility(!currentEntity.isResource && currentEntity.id != 0 ? View.VISIBLE : View.GONE);
        emailEditText.setText(currentEntity.email);
        passwordEditText.setText(currentEntity.password);
        phoneEditText.setText(currentEntity.phone);

        isAdminSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_ADMIN));
        // Marketolog is shown checked only when the account is not an admin, keeping the two roles
        // exclusive on screen.
        isMarketologSwitch.setChecked(!isAdminSwitch.isChecked() && currentEntity.hasPermission(AccountPermission.PERMISSION_MARKETOLOG));

        // Runs after both role switches are set, because it decides visibility from their checked
        // states.
        updateRightCheckboxesVisibility();
        permReportsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_REPORTS));
        permChangeEventsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_EDIT_EVENT));
        permDeleteEventsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_DEL_EVENTS));
        permCreateEventsForOtherSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP));
        permViewEventsForOtherSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP, false));
        permChangeScheduleSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE));
        seeClientContactsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_SEE_CONTACTS));
        permStatisticsSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_READ_OWN_STATS));
        seeFinancesSwitch.setChecked(currentEntity.hasPermission(AccountPermission.PERMISSION_VIEW_FINANCES));

        notificationsLayout.setVisibility(currentEntity.isResource ? View.GONE : View.VISIBLE);

        isTrackAllEmpsNotificationsSwitch.setVisibility(isAdminSwitch.isChecked() ? View.VISIBLE : View.GONE);
        isTrackAllEmpsNotificationsSwitch.setChecked(currentEntity.trackAllEvents && isAdminSwitch.isChecked());
        isGetNotificationsSwitch.setChecked(currentEntity.notifyMe);
        isGetDoneNotificationsSwitch.setChecked(currentEntity.notifyCreator);

        // The services label appends the count and unit only when the account has at least one
        // available service.
        int count = currentEntity.getAvailableServicesCount();
        servicesTextView.setText(getString(R.string.prefs_services_list) + (count == 0 ? "" : ", " + count + getString(R.string.material_unit_default)));
        // The special schedule switch is on whenever the entity's schedule is not the default one.
        isSpecialScheduleSwitchView.setChecked(!currentEntity.isDefaultSchedule());
        setupScheduleButton.setVisibility(isSpecialScheduleSwitchView.isChecked() ? View.VISIBLE : View.GONE);
        specialMaterialsSwitchView.setChecked(currentEntity.hasSpecialMaterials);
        updateTextMaterialSwitch();
        specialGoodsSwitchView.setChecked(currentEntity.hasSpecialGoods);
        updateTextGoodsSwitch();
        setupMaterialsButton.setVisibility(specialMaterialsSwitchView.isChecked() ? View.VISIBLE : View.GONE);
        setupGoodsButton.setVisibility(specialGoodsSwitchView.isChecked() ? View.VISIBLE : View.GONE);

        // The first branch's colour marks the account; 0 means no branch or no colour, and the
        // swatch is hidden.
        int color = currentEntity.getFirstBranch() == null ? 0 : currentEntity.getFirstBranch().getColor();
        branchColorImageView.setVisibility(color == 0 ? View.GONE : View.VISIBLE);
        branchColorImageView.setColorFilter(color == 0 ? ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)) : color);

        branchTextView.setText(currentEntity.getBranchesText());

        availableForWebCheckBoxView.setChecked(currentEntity.availableForOnline);
        webDescriptionEditText.setText(currentEntity.webDescriptionText);
        webDescriptionEditText.setVisibility(currentEntity.availableForOnline && !currentEntity.isResource ? View.VISIBLE : View.GONE);

        // The schedule row is hidden for new entities, since the schedule editor is opened with
        // the entity id.
        scheduleLayout.setVisibility(currentEntity.id == 0 ? View.GONE : View.VISIBLE);


        // The salary type is used directly as an index into R.array.salary_type, so stored types
        // must be valid indexes of that array.
        if (useSalary) {
            int salaryType = currentEntity.getSalaryType();
            String[] salaries = getResources().getStringArray(R.array.salary_type);
            salaryTextView.setText(salaries[salaryType]);
            salaryValueEditText.setText(MathUtils.toMoney(currentEntity.getSalaryValue()));

            salaryMinMaxPanel.setVisibility(salaryType == ChildAccountEntity.SALARY_TYPE_PER_CLIENT ? View.VISIBLE : View.GONE);
            if (salaryType == ChildAccountEntity.SALARY_TYPE_PER_CLIENT) {
                double[] values = currentEntity.getSalaryRangeValue();
                salaryMinValueEditText.setText(MathUtils.toMoney(values[0]));
                salaryMaxValueEditText.setText(MathUtils.toMoney(values[1]));
            }

            // The goods salary panel appears only when selling is enabled and the salary type is
            // neither of the two percentage types.
            if (SettingsServices.getBool("prefs_use_sells", false) && salaryType != ChildAccountEntity.SALARY_TYPE_PERCENT_OF_EVENT_PROFIT && salaryType != ChildAccountEntity.SALARY_TYPE_PERCENT_OF_INCOME) {
                salaryGoodsPanel.setVisibility(View.VISIBLE);
                int goodSalaryType = currentEntity.getGoodsSalaryType();
                titleGoodsTextView.setText(String.format("+ %s: %s", getString(R.string.salary), getString(R.string.goods)));
                salaryGoodsValueEditText.setText(MathUtils.toMoney(currentEntity.getGoodsSalaryValue()));
                String[] salariesGoods = getResources().getStringArray(R.array.goods_salary_type);
                salaryGoodsTextView.setText(salariesGoods[goodSalaryType]);
            } else
                salaryGoodsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the read-only browse view. Its rows show, in turn: title with header and shortcut,
     * contacts, role and rights, description, services, branches, online availability and salary.
     */
    @Override
    protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> views) {
        String header = "";
        // The "(header, shortcut)" suffix is left out when viewing the signed-in account itself.
        if (currentEntity.id != ChildAccountEntity.getCurrentAccountId())
            header = "(" + currentEntity.getHeader() + ", " + currentEntity.getShortcut() + ")";

        views.add(getBrowseItemHeader(inflater, currentEntity.getTitle(), header, currentEntity.getColor()));

        // Contact rows are skipped for the root admin and for resources; the phone row also needs
        // a non-empty phone.
        if (!currentEntity.isRootAdmin() && !currentEntity.isResource) {
            views.add(getBrowseItemSimple(inflater, currentEntity.email, null, R.drawable.mail, null
                    , new EntityEditActivity.BrowseItemAction(R.drawable.send, (context) -> SendMsgUtils.startEmailIntent(this, currentEntity.email, "", "", 0))));
            if (!TextUtils.isEmpty(currentEntity.phone))
                views.add(getBrowseItemSimple(inflater, currentEntity.phone, null, R.drawable.phone, null
                        , new EntityEditActivity.BrowseItemAction(R.drawable.phone, (context) -> PhoneUtils.makeCall(this, currentEntity.phone))));
        }

        String descr;
        if (!currentEntity.isResource) {
            if (currentEntity.isAdmin()) {
                descr = getString(R.string.administrator);
                // An admin's description adds the reports line when the account is the root admin
                // or holds the reports permission.
                if (currentEntity.isRootAdmin() || currentEntity.hasPermission(AccountPermission.PERMISSION_REPORTS))
                    descr += "\n" + getString(R.string.access_to_reports);
                views.add(getBrowseItemSimple(inflater, descr, getString(R.string.admin_main_rights), R.drawable.employee2));
            } else if (currentEntity.isMarketolog()) {
                views.add(getBrowseItemSimple(inflater, getString(R.string.marketolog), getString(R.string.marketolog_main_rights), R.drawable.employee2));
            } else
                views.add(getBrowseItemSimple(inflater, getString(R.string.employee), getRightsString(), R.drawable.vector_key));
        }

        if (!TextUtils.isEmpty(currentEntity.descr))
            views.add(getBrowseItemSimple(inflater, currentEntity.descr, null, R.drawable.long_txt));

        // access[0] starts true and is passed to ServiceServices.getAllServicesForEmployee. If it
        // is still true afterwards, "all" is shown; otherwise the count, or "nothing" when the
        // count is 0.
        boolean[] access = new boolean[]{true};
        ServiceServices.getAllServicesForEmployee(currentEntity.id, access);
        int count = currentEntity.getAvailableServicesCount();
        views.add(getBrowseItemSimple(inflater, access[0] ? getString(R.string.all)
                        : (count == 0 ? getString(R.string.nothing) : count + getString(R.string.material_unit_default))
                , null, R.drawable.wrench));

        String branchText = currentEntity.getBranchesText();
        if (!TextUtils.isEmpty(branchText))
            views.add(getBrowseItemSimple(inflater, branchText, null, R.drawable.vector_alt));

        if (!currentEntity.isResource && currentEntity.availableForOnline)
            views.add(getBrowseItemSimple(inflater, getString(R.string.availableOnline), currentEntity.webDescriptionText, R.drawable.globe));

        // The salary row shows the formatted amount followed by the type label. The subtitle adds
        // "Min.:"/"Max.:" for the per-client type and the goods salary under the same condition as
        // entityToForm.
        if (!currentEntity.isResource && useSalary) {
            int salaryType = currentEntity.getSalaryType();
            String[] salaries = getResources().getStringArray(R.array.salary_type);
            double value = currentEntity.getSalaryValue();
            descr = MathUtils.toMoney(value) + " " + salaries[salaryType];
            String desc2 = "";
            if (salaryType == ChildAccountEntity.SALARY_TYPE_PER_CLIENT) {
                double[] values = currentEntity.getSalaryRangeValue();
                desc2 += "Min.:" + MathUtils.toMoney(values[0]) + ", Max.:" + MathUtils.toMoney(values[1]);
            }
            if (SettingsServices.getBool("prefs_use_sells", false) && salaryType != ChildAccountEntity.SALARY_TYPE_PERCENT_OF_EVENT_PROFIT && salaryType != ChildAccountEntity.SALARY_TYPE_PERCENT_OF_INCOME) {
                int goodSalaryType = currentEntity.getGoodsSalaryType();
                desc2 += String.format("+ %s: %s", getString(R.string.salary), getString(R.string.goods));
                desc2 += " " + MathUtils.toMoney(currentEntity.getGoodsSalaryValue()) + " " + getResources().getStringArray(R.array.goods_salary_type)[goodSalaryType];
            }
            views.add(getBrowseItemSimple(inflater, descr, desc2, R.drawable.banknote));
        }
    }

    /**
     * Each granted permission contributes its label and a newline, and the final newline is cut
     * off. For example, edit and contacts give "edit-label\ncontacts-label"; no permissions give
     * an empty string.
     */
    private String getRightsString() {
        StringBuilder sb = new StringBuilder();
        String newLine = "\n";
        sb.append(currentEntity.hasPermission(AccountPermission.PERMISSION_EDIT_EVENT) ? getString(R.string.permission_change_events) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_DEL_EVENTS) ? getString(R.string.permission_del_events) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP) ? getString(R.string.permission_create_for_other) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP) ? getString(R.string.permission_view_for_other) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE) ? getString(R.string.permission_change_schedule) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_SEE_CONTACTS) ? getString(R.string.permission_see_contacts) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_VIEW_FINANCES) ? getString(R.string.permission_see_finances) + newLine : "")
                .append(currentEntity.hasPermission(AccountPermission.PERMISSION_READ_OWN_STATS) ? getString(R.string.permission_statistics) + newLine : "")
        ;

        if (sb.length() > 0) sb.setLength(sb.length() - newLine.length());
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with data are handled here.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == OPEN_SCHEDULE) {
                // The schedule editor saves the account itself, so the rule is reloaded from
                // storage by id and the tag is refreshed for the schedule switch.
                currentEntity.scheduleRule = ChildAccountEntity.getById(currentEntity.id).getScheduleString();
                isSpecialScheduleSwitchView.setTag(currentEntity.getScheduleString());
                isSpecialScheduleSwitchView.setTag(R.id.scheduleSwitchView, "ACTIVE_COLOR");
            } else if (requestCode == SELECT_SERVICES) {
                entityToForm();
            }
        }
    }

    /**
     * Does nothing without a phone or when validation fails. validateData writes the form into the
     * entity, and entityToForm then shows the normalised values, such as the derived shortcut.
     */
    @OnClick(R.id.sendSmsPhoneButton)
    @Optional
    public void onSendSmsPhoneButtonClick() {
        String phone = PhoneUtils.getSinglePhone(phoneEditText.getText().toString());
        if (TextUtils.isEmpty(phone)) return;
        if (!validateData()) return;
        entityToForm();

        String msg = getUserInvitationText();

        // A temporary client carrying just the phone and the account title as name and appeal is
        // built as the recipient. The dialog is shown without the templates button and uses the
        // main message pipe with the invitation text.
        ClientSynchEntity client = new ClientSynchEntity();
        client.phone = phone;
        client.name = currentEntity.getTitle();
        client.appeal = client.name;
        new SendMessageDialog2()
                .showTemplatesButton(false)
                .show(this, new ArrayList<>(Collections.singletonList(new Pair<>(client, ""))), (BookingSynchEntity) null,
                        new NotificationEntity.MessageInfo(MessageServices.getMainPipe(), msg),
                        null);
    }

    /**
     * Three lines: the login label with the e-mail, the password label with the current password,
     * then a fixed trailing string. The password comes from the entity, so callers should run
     * formToEntity first to send the typed value.
     */
    private String getUserInvitationText() {
        return String.format(getString(R.string.your_login) + ": %s\n" +
                        getString(R.string.password_hint) + ": %s\n%s",
                currentEntity.email,
                currentEntity.password,
                "https://goo.gl/tIMxAx");
    }
}

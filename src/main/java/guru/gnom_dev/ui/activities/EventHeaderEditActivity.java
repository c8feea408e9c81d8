/*
 * An Android editing screen for an EventHeader. It reads the header from the intent extra "result"
 * and builds two scratch BookingSynchEntity objects. currentEvent holds the header's notifications
 * and parsed address for EventNotificationHelper, and currentEventForServices holds its services
 * JSON and materials data. formToEntity and entityToForm move values between views and the header,
 * and the service and material pickers return through onActivityResult. saveData writes the
 * scratch data back into the header, persists it with ExtrasServices and returns it in the result
 * intent.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationSystemTemplatesActivity;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.List;

public class EventHeaderEditActivity extends ColoredEntityEditActivity<EventHeader> {
    /**
     * Request codes for the two picker activities. onActivityResult tells the results apart by
     * these values, so they must stay distinct.
     */
    private static final int SERVICES_SELECT_ACTIVITY = 11;
    private static final int MATERIAL_SELECT_ACTIVITY = 12;
    @BindView(R.id.titleEditText)
    AppCompatEditText titleEditText;

    @BindView(R.id.colorBadgeView)
    ColorBadgeView colorBadgeView;
    @BindView(R.id.commentEditText)
    AppCompatEditText commentEditText;
    @BindView(R.id.addressEditText)
    AppCompatEditText addressEditText;
    @BindView(R.id.incomeEditText)
    EditText incomeEditText;
    @BindView(R.id.outcomeEditText)
    EditText outcomeEditText;
    @BindView(R.id.useNotificationsSwitch)
    SwitchCompat useNotificationsSwitch;
    @BindView(R.id.isWebIgnoreSwitch)
    SwitchCompat isWebIgnoreSwitch;
    @BindView(R.id.parentLayout)
    ViewGroup parentLayout;
    @BindView(R.id.smsRemindersPanel)
    ConstraintLayout smsRemindersPanel;
    @BindView(R.id.alertRemindersPanel)
    ConstraintLayout alertRemindersPanel;

    @BindView(R.id.useNotificationsLayout)
    View useNotificationsLayout;
    @BindView(R.id.isWebIgnoreLayout)
    View isWebIgnoreLayout;
    @BindView(R.id.employeeLayout)
    View employeeLayout;
    @BindView(R.id.servicePanel)
    ConstraintLayout servicePanel;
    @BindView(R.id.materialsPanel)
    ConstraintLayout materialsPanel;
    @BindView(R.id.serviceLayout)
    ConstraintLayout serviceLayout;
    @BindView(R.id.materialsLayout)
    ConstraintLayout materialsLayout;
    @BindView(R.id.colorLayout)
    ConstraintLayout colorLayout;
    @BindView(R.id.financesLayout)
    ViewGroup financesLayout;
    @BindView(R.id.screenDisablerLayout)
    FrameLayout screenDisablerLayout;
    @BindView(R.id.addEmployeeTextView)
    TextView addEmployeeTextView;
    @BindView(R.id.addServiceTextView)
    TextView addServiceTextView;
    @BindView(R.id.addMaterialsTextView)
    TextView addMaterialsTextView;
    @BindView(R.id.employeesLayoutDetailsContainer)
    LinearLayout employeesLayoutDetailsContainer;
    @BindView(R.id.serviceLayoutDetailsContainer)
    LinearLayout serviceLayoutDetailsContainer;
    @BindView(R.id.matgerialsLayoutDetailsContainer)
    LinearLayout matgerialsLayoutDetailsContainer;
    /**
     * Created in initEditForm through setupNotificationHelper and disposed in onDestroy. It is
     * null until the edit form is built, which is why saveData and onDestroy check it while
     * entityToForm does not.
     */
    EventNotificationHelper notificationHelper;
    /**
     * Neither booking is saved itself. saveData serializes their notifications, services and
     * materials back into currentEntity, and getCurrentEntity hands out currentEvent rather than
     * the header.
     */
    private BookingSynchEntity currentEvent, currentEventForServices;
    /**
     * Taken from the "showNotifications" extra, defaulting to true. When false, the
     * use-notifications layout and the notification rows in browse mode are hidden.
     */
    private boolean showNotificationsPanel = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initializeEntity fills currentEntity and both scratch bookings before build().
        // entityToForm, fillBrowseViewList and the pickers dereference them without null checks.
        super.onCreate(savedInstanceState);
        initializeEntity();
        setShowcaseHelper(new EventHeaderEditActivityShowcaseHelper());
        build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_edit_entity, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both scratch bookings are kept across recreation, so unsaved service, material and
        // notification edits survive. onRestoreInstanceState runs after onCreate, so the restored
        // copies replace the fresh ones made by initializeEntity.
        savedInstanceState.putParcelable("currentEvent", currentEvent);
        savedInstanceState.putParcelable("currentEventForServices", currentEventForServices);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentEvent = savedInstanceState.getParcelable("currentEvent");
        currentEventForServices = savedInstanceState.getParcelable("currentEventForServices");
    }

    private void initializeEntity() {
        // Intent contract: "result" holds the header (a new EventHeader when absent), "title" is
        // the screen title (R.string.template when empty), "isNew" is passed to setIsNewEntity,
        // and "showNotifications" gates the reminder UI.
        currentEntity = getIntent().getParcelableExtra("result");
        String t = getIntent().getStringExtra("title");
        t = TextUtils.isEmpty(t) ? getString(R.string.template) : t;
        setIsNewEntity(getIntent().getBooleanExtra("isNew", false));
        showNotificationsPanel = getIntent().getBooleanExtra("showNotifications", true);
        setTitle(t);

        if (currentEntity == null)
            currentEntity = new EventHeader();

        // initUID is called both on a header passed in and on a freshly created one.
        currentEntity.initUID();

        // The event copy gets two empty clients and the current time as its start. The
        // notification helper works against this booking instead of the header.
        currentEvent = new BookingSynchEntity();
        currentEvent.addClient(new ClientSynchEntity());
        currentEvent.addClient(new ClientSynchEntity());
        currentEvent.startDt = System.currentTimeMillis();

        // The header's address string is parsed as JSON into currentEvent's geo object only when
        // it is non-empty. That geo text is what the map row in browse mode shows.
        if (!TextUtils.isEmpty(currentEntity.address))
            currentEvent.updateGeoObjectFromJSON(currentEntity.address);

        // This booking has a single client, and its client-and-partner count is what
        // chooseServices passes as "participants".
        currentEventForServices = new BookingSynchEntity();
        currentEventForServices.addClient(new ClientSynchEntity());
        currentEventForServices.setServicesJson(currentEntity.getServicesJson());
        currentEventForServices.materialsData = currentEntity.getMaterialsData();

        // Notifications stored as one string on the header are parsed and attached to currentEvent
        // one by one. saveData turns currentEvent's list back into a string.
        ArrayList<NotificationEntity> notifications = NotificationEntity.getNotificationsListFromString(currentEntity.getNotificationsString());
        for (NotificationEntity notification : notifications)
            currentEvent.addNotification(notification);
    }

    private void setupNotificationHelper() {
        // The same booking is passed for both booking parameters. The entity UID links created
        // attachments to this header. The files-created callback reorders its arguments from
        // (eventUid, paramUid, filedId) to the (paramUid, filedId, eventUid) order that
        // updateFiledIdForSavedAttachment takes.
        notificationHelper = new EventNotificationHelper(this, currentEvent, currentEvent, smsRemindersPanel, alertRemindersPanel, false);
        notificationHelper
                .setEntityUID(currentEntity.uid)
                .setSkipTimeCheck(true);
        notificationHelper.setCanChangeSmsRemindersPanelVisibility(false);
        notificationHelper.setOnFilesCreatedFactory((eventUid, paramUid, filedId) -> updateFiledIdForSavedAttachment(paramUid, filedId, eventUid));
        notificationHelper.dataToForm();
    }

    @OnCheckedChanged(R.id.useNotificationsSwitch)
    @Optional
    public void onUseNotificationsSwitchCheckedChanged(boolean checked) {
        // Shows or hides both reminder panels together with the switch state.
        showNotificationPanels(checked);
    }

    @OnClick(R.id.addRemindersTextView)
    @Optional
    public void onAddRemindersClick() {
        // Logs the tap, hides the keyboard and has the helper add an alarm-type reminder to
        // currentEvent's panels.
        TrackUtils.onActionSpecial(this, "BtnAddReminder");
        GUIUtils.hideKeyboard(useNotificationsLayout);
        notificationHelper.addAlarm();
    }

    @OnClick(R.id.addSmsReminderTextView)
    @Optional
    public void onAddSmsReminderClick() {
        // Same flow as the alarm button, but adds a message (SMS) reminder.
        TrackUtils.onActionSpecial(this, "BtnAddSMSReminder");
        GUIUtils.hideKeyboard(useNotificationsLayout);
        notificationHelper.addMessage();
    }

    @Override
    protected void onDestroy() {
        // Releases both scratch bookings and disposes the helper, if one was created, before the
        // base class tears down.
        currentEvent = null;
        currentEventForServices = null;
        if (notificationHelper != null)
            notificationHelper.dispose();
        super.onDestroy();
    }

    @Override
    public boolean validateData() {
        // Copies the typed values into the entity first, so the title check sees the current text.
        // Outside mode 1 formToEntity copies nothing and the stored title is checked.
        formToEntity();
        if (TextUtils.isEmpty(currentEntity.getTitle())) {
            GUIUtils.makeSnack(this, getString(R.string.error_empty_field) + ": " + getString(R.string.header_title));
            return false;
        }

        // Collects the message text fields of every SMS reminder row. The array is sized to all
        // views matching textTextView, so slots for matches that are not EditText stay null at the
        // end of the array.
        List<View> editTexts = GUIUtils.getViewsById(smsRemindersPanel, R.id.textTextView);
        EditText[] editTexts2 = new EditText[editTexts.size()];
        int index = 0;
        for (View v : editTexts) {
            if (v instanceof EditText) {
                editTexts2[index] = (EditText) v;
                ++index;
            }
        }

        // Template checks are delegated. The flags passed are the "prefs_use_name_in_msg" setting
        // (default true) and whether event templates are not available.
        return PreferenceNotificationSystemTemplatesActivity.validate(this,
                SettingsServices.getBool("prefs_use_name_in_msg", true),
                !PaymentLogic.canUseEventTemplates(null),
                editTexts2
        );
    }

    @Override
    public void saveData() {
        // The helper first pushes its UI state into currentEvent's notifications and saves
        // attached files. Only after that are those notifications serialized into the header,
        // otherwise edits still in the panels would be lost.
        if (notificationHelper != null) {
            notificationHelper.updateNotificationData();
            notificationHelper.saveAttachedFiles();
        }
        currentEntity.setNotificationString(NotificationEntity.getNotificationsAsString(currentEvent.getNotifications()));
        currentEntity.setServiceString(currentEventForServices.getServiceJson());
        currentEntity.setMaterialsDataString(currentEventForServices.materialsData);
        // getIntent() is the same object handed to setResult, and the saved header is put on it as
        // "result" before finish() returns it to the caller.
        ExtrasServices.save(currentEntity);
        setResult(RESULT_OK, getIntent());
        getIntent().putExtra("result", currentEntity);
        finish();
    }

    /**
     * Runs when a reminder attachment has been stored. It reloads the saved header by eventUid and
     * does nothing if there is none. It finds the first notification whose attachment key equals
     * paramUid and has no file id yet, then replaces its attachments with the single pair
     * (paramUid, filedId) and saves. For example, ("p1", "") with filedId "f9" becomes ("p1",
     * "f9"), while an attachment that already has a file id is skipped. Being static synchronized,
     * two callbacks cannot interleave their load-modify-save.
     */
    private static synchronized void updateFiledIdForSavedAttachment(String paramUid, String filedId, String eventUid) {
        EventHeader eventHeader = EventHeader.getById(eventUid);
        if (eventHeader == null) return;
        ArrayList<NotificationEntity> notifications = NotificationEntity.getNotificationsListFromString(eventHeader.getNotificationsString());
        for (NotificationEntity notification : notifications) {
            Pair<String, String> att = notification.getAttachment();
            if (att != null && TextUtils.equals(att.first, paramUid) && TextUtils.isEmpty(att.second)) {
                notification.setAttachmentsList(List.of(new Pair<>(paramUid, filedId)));
                eventHeader.setNotificationString(NotificationEntity.getNotificationsAsString(notifications));
                ExtrasServices.save(eventHeader);
                break;
            }
        }
    }

    @Override
    public void copyEntity() {
        // A copy is saved through the normal path only when valid. The "copy" extra of 1 lets the
        // caller tell it from a plain save.
        if (validateData()) {
            getIntent().putExtra("copy", 1);
            saveData();
        }
    }

    @Override
    protected IEntity getEntityDuplicate() {
        // The duplicate comes from the header's fullCopy, while getCurrentEntity below returns the
        // scratch booking currentEvent instead.
        return currentEntity.fullCopy();
    }

    @Override
    public IEntity getCurrentEntity() {
        return currentEvent;
    }

    @Override
    public void formToEntity() {
        // Views are read only in mode 1. Amounts go through safeParseD with 0 as the fallback, so
        // an empty income field is stored as 0.
        if (getMode() == 1) {
            currentEntity.setTitle(titleEditText.getText().toString());
            currentEntity.comment = commentEditText.getText().toString();
            currentEntity.address = addressEditText.getText().toString();
            currentEntity.outcome = GUIUtils.safeParseD(outcomeEditText.getText().toString(), 0);
            currentEntity.income = GUIUtils.safeParseD(incomeEditText.getText().toString(), 0);
            currentEntity.isWebIgnore = isWebIgnoreSwitch.isChecked();
            currentEntity.useNotifications = useNotificationsSwitch.isChecked();
        }
    }

    @Override
    protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> viewsList) {
        // The header row with title, comment and color always comes first.
        viewsList.add(getBrowseItemHeader(inflater,
                currentEntity.getTitle(),
                currentEntity.comment,
                currentEntity.getColor()));

        // An employee row appears only when more than one child account exists and the header
        // lists employees. IDs that ChildAccountEntity.get cannot resolve are skipped.
        if (ChildAccountEntity.getTotalCount() > 1) {
            final int[] employees = currentEntity.getEmployeeArray();
            if (employees != null && employees.length != 0) {
                ViewGroup browseItemContainer = getBrowseItemContainer(inflater, R.drawable.employee2);
                viewsList.add(browseItemContainer);
                ViewGroup containerLayout = browseItemContainer.findViewById(R.id.containerLayout);

                for (int j = 0; j < employees.length; j++) {
                    ChildAccountEntity employee = ChildAccountEntity.get(employees[j]);
                    if (employee != null)
                        containerLayout.addView(EventActivity
                                .createBadgedItemToContainer(inflater, employee.getHeader(true), employee.getColor()));
                }
            }
        }

        // Income, rounded to two places, is the main text. The outcome line appears only when the
        // outcome is non-zero.
        viewsList.add(getBrowseItemSimple(inflater, "" + MathUtils.round(currentEntity.income, 2),
                currentEntity.outcome != 0 ? getString(R.string.event_outcome_text) + ": " + MathUtils.round(currentEntity.outcome, 2) : "", R.drawable.banknote));

        // A services row appears only when at least one service exists and the first is non-null.
        // A materials row appears when the materials data is non-empty and gets no add view
        // (null).
        if (currentEventForServices != null && currentEventForServices.getServicesCount() > 0
                && currentEventForServices.getServiceAt(0) != null) {
            ViewGroup browseItemContainer = getBrowseItemContainer(inflater, R.drawable.wrench);
            EventActivity.fillServiceList(this, currentEventForServices, (LinearLayout) browseItemContainer.findViewById(R.id.containerLayout), addServiceTextView);
            viewsList.add(browseItemContainer);
        }

        if (currentEventForServices != null && !TextUtils.isEmpty(currentEventForServices.materialsData)) {
            ViewGroup browseItemContainer = getBrowseItemContainer(inflater, R.drawable.vector_soap);
            EventActivity.fillMaterialList(null, (LinearLayout) browseItemContainer.findViewById(R.id.containerLayout), currentEventForServices.materialsData, false);
            viewsList.add(browseItemContainer);
        }

        // The address row appears when the parsed geo text is non-empty. Its action opens the geo
        // point in an external map app.
        if (!TextUtils.isEmpty(currentEvent.getGeoObject().getText())) {
            viewsList.add(getBrowseItemSimple(inflater, currentEvent.getGeoObject().getText(), null, R.drawable.map_pin, null,
                    new EntityEditActivity.BrowseItemAction(R.drawable.book_open, c -> GoogleMapHelper.gotoGeoPointExternalApp(this, currentEvent.getGeoObject()))));
        }

        // The list is parsed again from currentEntity's stored string, so browse mode shows what
        // was last written into the header, not edits still held in currentEvent.
        if (showNotificationsPanel && currentEntity.useNotifications) {
            ArrayList<NotificationEntity> notifications = NotificationEntity.getNotificationsListFromString(currentEntity.getNotificationsString());
            ArrayList<NotificationEntity> notifications1 = new ArrayList<>();
            ArrayList<NotificationEntity> notifications2 = new ArrayList<>();
            // TYPE_MESSAGE notifications go to the SMS row and all others to the alert row. An empty
            // group shows the notifications_special_set title with "nothing". The SMS row puts its
            // list text in the second slot, the alert row in the first.
            for (NotificationEntity notification : notifications)
                if (notification.type == NotificationEntity.TYPE_MESSAGE)
                    notifications1.add(notification);
                else notifications2.add(notification);

            viewsList.add(getBrowseItemSimple(inflater,
                    notifications1.size() == 0 ? getString(R.string.notifications_special_set) : null,
                    notifications1.size() == 0 ? getString(R.string.nothing) : NotificationServices.getNotificationTextForList(this, notifications1, null),
                    R.drawable.vector_sms));

            viewsList.add(getBrowseItemSimple(inflater,
                    notifications2.size() == 0 ? getString(R.string.notifications_special_set) : NotificationServices.getNotificationTextForList(this, notifications2, null),
                    notifications2.size() == 0 ? getString(R.string.nothing) : null,
                    R.drawable.bell_ring));
        }
        // A marker row is added only when the header is hidden from the web page.
        if (currentEntity.isWebIgnore)
            viewsList.add(getBrowseItemSimple(inflater, getString(R.string.web_ignore_text), null, R.drawable.eye_off));
    }

    @Override
    protected void initEditForm() {
        super.initEditForm();
        // The helper is created after buildEditLayout because it takes the bound smsRemindersPanel
        // and alertRemindersPanel. entityToForm later calls notificationHelper.dataToForm without
        // a null check.
        buildEditLayout(R.layout.activity_eventheader_content);
        setupNotificationHelper();
    }

    @Override
    public void entityToForm() {
        super.entityToForm();
        titleEditText.setText(currentEntity.getTitle());
        commentEditText.setText(currentEntity.comment == null ? "" : currentEntity.comment);
        addressEditText.setText(currentEntity.address == null ? "" : currentEntity.address);

        // The employee picker is shown only when there is more than one child account.
        employeeLayout.setVisibility(ChildAccountEntity.getTotalCount() > 1 ? View.VISIBLE : View.GONE);
        EventActivity.fillEmployeesList(this, currentEntity.getEmployeeList(), employeesLayoutDetailsContainer, addEmployeeTextView);

        outcomeEditText.setText(currentEntity.outcome == 0 ? "" : "" + MathUtils.round(currentEntity.outcome, 2));
        incomeEditText.setText(currentEntity.income == 0 ? "" : "" + MathUtils.round(currentEntity.income, 2));
        // Both panels need their setting plus business access. Services are also hidden once
        // materials data exists, and materials are hidden once services exist or when there are no
        // common materials, so choosing one kind hides the other.
        boolean serviceVisible = SettingsServices.getBool("prefs_serv_type", false) && PaymentLogic.canUseBusiness(null);
        boolean materialsVisible = SettingsServices.getBool("prefs_use_materials", false) && PaymentLogic.canUseBusiness(null);
        if (serviceVisible && TextUtils.isEmpty(currentEventForServices.materialsData))
            serviceVisible = true;
        else serviceVisible = false;
        if (materialsVisible && currentEventForServices.getServicesCount() == 0 && MaterialServices.hasCommonMaterials())
            materialsVisible = true;
        else materialsVisible = false;
        servicePanel.setVisibility(serviceVisible ? View.VISIBLE : View.GONE);
        if (serviceVisible)
            EventActivity.fillServiceList(this, currentEventForServices, serviceLayoutDetailsContainer, addServiceTextView);
        materialsPanel.setVisibility(materialsVisible ? View.VISIBLE : View.GONE);
        if (materialsVisible)
            EventActivity.fillMaterialList(addMaterialsTextView, matgerialsLayoutDetailsContainer, currentEventForServices.materialsData, false);
        // with services or materials, finances come from them instead of the manual fields
        serviceVisible = (currentEventForServices.getServicesCount() > 0 || !TextUtils.isEmpty(currentEventForServices.materialsData));
        // Example: with one service chosen, income and outcome are reset to 0 and the finances
        // layout is hidden. With no services and no materials data, the layout stays visible.
        if (serviceVisible) {
            currentEntity.income = 0;
            currentEntity.outcome = 0;
        }
        financesLayout.setVisibility(serviceVisible ? View.GONE : View.VISIBLE);
        updateFormColor();
        useNotificationsLayout.setVisibility(showNotificationsPanel ? View.VISIBLE : View.GONE);
        useNotificationsSwitch.setChecked(currentEntity.useNotifications);
        // The web-ignore switch is offered only when the "myPageURL" setting is non-empty.
        isWebIgnoreLayout.setVisibility(TextUtils.isEmpty(SettingsServices.get("myPageURL", "")) ? View.GONE : View.VISIBLE);
        isWebIgnoreSwitch.setChecked(currentEntity.isWebIgnore);
        // Requires initEditForm to have run, since notificationHelper is only created there.
        notificationHelper.dataToForm();

        // Without business access an overlay covers the form. Reminder panels are hidden then, and
        // also when there are fewer than 5 bookings. This runs after
        // useNotificationsSwitch.setChecked, whose change listener may have shown the panels, so
        // this later call has the last word.
        boolean canUse = PaymentLogic.canUseBusiness(null);
        screenDisablerLayout.setVisibility(!canUse ? View.VISIBLE : View.GONE);
        if (!canUse || BookingServices.getCount() < 5)
            showNotificationPanels(false);
    }

    private void showNotificationPanels(boolean show) {
        smsRemindersPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        alertRemindersPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.employeeLayout)
    @Optional
    public void onEmployeesPanelClick() {
        // Checked flags are built in the order of ChildAccountEntity.getAll(), and a second
        // getAll() call feeds the dialog. The two calls must list accounts in the same order for
        // the flags to line up.
        GUIUtils.hideKeyboard(titleTextView);

        List<Boolean> multipleces = new ArrayList<>();
        int[] employs = currentEntity.getEmployeeArray();

        for (ChildAccountEntity employee : ChildAccountEntity.getAll())
            multipleces.add(TextUtilsExt.contains(employs, employee.id));

        CustomAlertDialog<ChildAccountEntity> dlg = new CustomAlertDialog<>();
        dlg.setUp(EventHeaderEditActivity.this,
                        ChildAccountEntity.getAll(),
                        (account, view) -> {
                            TextView titleTextView = view.findViewById(R.id.titleTextView);
                            String name = account.getShortcut();
                            // The label is the shortcut, then ", " only when both shortcut and
                            // title are non-empty, then the title. For example, "S1" and "Front
                            // desk" give "S1, Front desk", and an empty shortcut gives just "Front
                            // desk".
                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(account.getTitle()))
                                name += ", ";
                            titleTextView.setText(name + account.getTitle());
                            ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
                            // Accounts with a negative id get no color badge.
                            colorBadgeView.setVisibility(account.id < 0 ? View.GONE : View.VISIBLE);
                            colorBadgeView.setShowColorIdx(false);
                            colorBadgeView.setColor(account.getColor());
                        },
                        result -> {

                            // A null result, such as a cancelled dialog, leaves the employees
                            // unchanged.
                            if (result != null) {
                                // keep values being edited, then set the new employees list and refresh the form
                                formToEntity();
                                currentEntity.setEmployees(result);
                                entityToForm();
                            }
                        })
                .setMultiple(multipleces)
                .show();

    }

    @OnClick(R.id.screenDisablerLayout)
    @Optional
    public void onScreenDisablerLayoutClick() {
        // Unlike the visibility checks, which pass null, this passes the activity itself to
        // canUseBusiness when the overlay is tapped.
        TrackUtils.onAction(this, "ScreenDisablerLayoutClick");
        GUIUtils.hideKeyboard(colorLayout);
        PaymentLogic.canUseBusiness(this);
    }

    @OnClick(R.id.serviceLayout)
    @Optional
    public void onServiceLayoutClick() {
        TrackUtils.onActionSpecial(this, "BtnAddService");
        GUIUtils.hideKeyboard(colorLayout);
        chooseServices();
    }

    @OnClick(R.id.materialsLayout)
    @Optional
    public void onMaterialsLayoutClick() {
        TrackUtils.onActionSpecial(this, "BtnAddMaterial");
        GUIUtils.hideKeyboard(colorLayout);
        chooseMaterials();
    }

    public void chooseServices() {
        // The picker gets the current services JSON, the participant count of the services booking
        // and showAll=1. Its answer arrives in onActivityResult under SERVICES_SELECT_ACTIVITY.
        Intent intent = new Intent(this, ChooseServiceListActivity.class);
        intent.putExtra("selectedJSON", currentEventForServices.getServiceJson());
        intent.putExtra("participants", currentEventForServices.getClientsAndTheirPartnersCount());
        intent.putExtra("showAll", 1);
        startActivityForResult(intent, SERVICES_SELECT_ACTIVITY);
    }

    public void chooseMaterials() {
        // Current field values are copied first, then the picker gets the per-client materials
        // data and the header's employee ids. commonOnly is read from currentEvent's service
        // count, and a default price category is sent only when "prefs_price_cat" is on.
        formToEntity();
        Intent intent = new Intent(this, ChooseMaterialListActivity.class);
        intent.putExtra("selectedJSON",
                MaterialServices.getMaterialsDataPerClient(currentEventForServices.materialsData));
        intent.putExtra("kind", 0); // materials
        intent.putExtra("commonOnly", currentEvent.getServicesCount() == 0);
        intent.putExtra("employeeIds", currentEntity.getEmployeeArray());
        if (SettingsServices.getBool("prefs_price_cat", false))
            intent.putExtra("priceCat", PriceCategory.getDefaultId());
        intent.putExtra("showRests", false);
        startActivityForResult(intent, MATERIAL_SELECT_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results carrying data are handled. Each selection is applied only if
        // canUseBusiness(this) allows it. Material results go to materialsData or goodsData by
        // kind, then costs are recalculated. Any exception is logged through ErrorServices and
        // swallowed, leaving the form as it was.
        if (resultCode == RESULT_OK && data != null) {
            try {
                if (requestCode == SERVICES_SELECT_ACTIVITY) {
                    if (PaymentLogic.canUseBusiness(this))
                        onServiceListChanged(data.getStringExtra("selectedJSON"));
                }
                if (requestCode == MATERIAL_SELECT_ACTIVITY) {
                    if (PaymentLogic.canUseBusiness(this)) {
                        int kind = data.getIntExtra("kind", 0);
                        String selected = data.getStringExtra("selectedJSON");
                        if (kind == MaterialSynchEntity.KIND_MATERIAL)
                            currentEventForServices.materialsData = selected;
                        else if (kind == MaterialSynchEntity.KIND_GOODS)
                            currentEventForServices.goodsData = selected;
                        currentEventForServices.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_MATERIALS, true, true, null);
                    }
                    // The material branch refreshes the form even when access was denied, while
                    // the services branch refreshes only inside onServiceListChanged.
                    entityToForm();
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
    }

    /**
     * Typed values are saved into the entity first, so the refresh does not overwrite them. A null
     * result keeps the old services, and entityToForm then recomputes which panels and finances
     * are visible.
     */
    private void onServiceListChanged(String result) {
        formToEntity();
        if (result != null)
            currentEventForServices.setServicesJson(result);
        entityToForm();
    }

    private void onMaterialsListChanged(String result) {
        formToEntity();
        if (result != null)
            currentEventForServices.setServicesJson(result);
        entityToForm();
    }

}

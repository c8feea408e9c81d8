/*
 * Lets the user edit the reminder alarms and SMS reminders stored as defaults for one employee,
 * using a placeholder booking as the editing model. loadData builds that booking, fills it with
 * the stored defaults for currentEmployeeId, replaces them with notifications restored from saved
 * state if there are any, and hands it to an EventNotificationHelper that draws and reads the two
 * panels. Saving first reads the form into the booking through the helper. It then compares the
 * list with the snapshot taken at load and writes the defaults only when they differ. Picking
 * another employee saves the current list first and rebuilds everything for the new id. For
 * employee 0, changed message texts are also passed to NotificationServices on a background
 * thread.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.EventNotificationHelper;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.base.IEntityForm;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceDefaultNotificationListActivity extends GnomActionBarActivity implements IEntityForm
{
    @BindView(R.id.upgradeTarifLayout)
    LinearLayout upgradeTarifLayout;

    @BindView(R.id.smsRemindersPanel)
    ConstraintLayout smsRemindersPanel;

    @BindView(R.id.alarmsPanel)
    ConstraintLayout alarmsPanel;

    @BindView(R.id.errorTextView)
    TextView errorTextView;

    /**
     * Cast to Button in resetEmployee. It is shown only for a non-zero employee whose list differs
     * from employee 0's defaults.
     */
    @BindView(R.id.resetToAdmin)
    View resetToAdmin;//Button for employees

    /**
     * Placeholder booking holding the notifications being edited. Each loadData call replaces it,
     * and onDestroy nulls it.
     */
    private BookingSynchEntity currentEvent;
    private List<NotificationEntity> notificationEntities;
    /**
     * Serialized notifications captured in loadData. saveDataInternal writes nothing when the
     * current list still matches it.
     */
    private String initialNotificationData;
    /**
     * Stays -1 when the activity starts without extras; otherwise it is read from the "showType"
     * extra, with 2 as the default. Value 0 shows the alarms panel, uses the auto-alert title and
     * makes validateData pass without checking texts.
     */
    private int showType = -1;
    /**
     * When true, the save button does nothing and the home button returns false unless
     * validateData passes.
     */
    private boolean needUpgradeTarif;
    EventNotificationHelper notificationHelper;
    /**
     * Set once in onCreate; it decides whether the SMS reminders panel may be shown at all.
     */
    private boolean canSendMessages = true;
    /**
     * -1 means not chosen yet, and onCreate replaces it with the extra or the current account id.
     * Employee 0 is special: the copy-from button is hidden for it, and its changes are replayed
     * into bookings.
     */
    private int currentEmployeeId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_notification_list);

        if (savedInstanceState != null)
        {
            // Restored notifications are kept only until loadData puts them in place of the
            // freshly loaded defaults.
            notificationEntities = savedInstanceState.getParcelableArrayList("notifications");
        }

        canSendMessages = PaymentLogic.canUseSimpleMessages(null);
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // With showType 0, showSms is true, so SMS is hidden and alarms are shown. With 2, SMS
            // is shown if allowed and alarms are hidden. With 1, both panels are hidden.
            showType = extras.getInt("showType", 2);
            boolean showSms = showType != -1 && showType != 2;
            smsRemindersPanel.setVisibility(canSendMessages && !showSms ? View.VISIBLE : View.GONE);
            alarmsPanel.setVisibility(showType == 0 ? View.VISIBLE : View.GONE);
            currentEmployeeId = extras.getInt("employeeId", -1);
        }
        else
        {
            // With no extras, showType stays -1 and alarmsPanel keeps its visibility from the
            // layout.
            smsRemindersPanel.setVisibility(canSendMessages ? View.VISIBLE : View.GONE);
        }

        // Used only when no "employeeId" extra was given.
        if (currentEmployeeId == -1)
        {
            currentEmployeeId = ChildAccountEntity.getCurrentAccountId();
        }
        PhoneUtils.checkExactTimePermission(this);
        setTitle(getString(showType == 0 ? R.string.activity_settings_auto_alert_text : R.string.activity_settings_default_notifications_title));
        setShowcaseHelper(new PreferenceDefaultNotificationListActivityShowcaseHelper());

        // resetEmployee calls loadData, so currentEvent and notificationHelper exist only after
        // this point. onSaveInstanceState relies on both.
        resetEmployee();
    }

    @Override
    protected void defineScreenInsets()
    {
        setupInsets(R.id.toolBarCover, R.id.theParentLayout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Rebuilds the screen for currentEmployeeId: the employee shortcut, the placeholder booking
     * and helper, and the visibility of the copy-from button.
     */
    private void resetEmployee()
    {
        // With no child accounts, the employee picker is hidden entirely.
        if (!ChildAccountEntity.hasItems())
        {
            findViewById(R.id.employeeShortcutPanel).setVisibility(View.GONE);
        }
        else
        {
            MainActivity.updateEmployeeButton(this, new int[]{currentEmployeeId});
        }
        loadData();
        // Serializes the freshly loaded list before it is compared below.
        currentEvent.setNotificationData();
        ((Button)resetToAdmin).setText(getString(R.string.copy_from) + ": " + ChildAccountEntity.getNameById(0));
        // Lists are compared template by template in any order, against employee 0's stored
        // defaults.
        resetToAdmin.setVisibility(currentEmployeeId == 0
                || isNotificationListsEqual(currentEvent.getNotifications(), NotificationEntity.getNotificationsListFromString(NotificationEntity.getDefaultsString(0)))
                ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Reads unsaved edits from the form into currentEvent before copying, so loadData can put
        // them back after recreation.
        notificationHelper.updateNotificationData();
        ArrayList<NotificationEntity> notifications = currentEvent.getNotifications();
        outState.putParcelableArrayList("notifications", new ArrayList<>(notifications));
    }

    /**
     * Creates a new placeholder booking, seeds the defaults for currentEmployeeId, swaps in
     * restored notifications if any, then builds a fresh helper bound to both panels and fills the
     * form.
     */
    private void loadData()
    {
        currentEvent = new BookingSynchEntity();
        currentEvent.eventType = BookingSynchEntity.EVENT_TYPE_DUMMY;
        currentEvent.addClient(new ClientSynchEntity());
        currentEvent.addClient(new ClientSynchEntity());
        // Starts two days ahead: 2*24*60*60*1000 = 172,800,000 ms, which still fits in int
        // arithmetic.
        currentEvent.startDt = System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000;
        // Employee ids are kept as a semicolon-wrapped list, e.g. ";5;" for employee 5.
        currentEvent.setEmployeeIds(";" + currentEmployeeId + ";");
        currentEvent.initializeWithDefaultNotifications();
        currentEvent.setNotificationData();
        // The snapshot is taken before restored items replace the defaults. saveDataInternal
        // therefore compares against the stored defaults.
        initialNotificationData = currentEvent.notificationData;
        Log.d("GNOM_NOTIFICATION", "load data: " + currentEvent.getNotifications().size() + "###" + currentEvent.notificationData);

        // The restored list is applied once and then cleared. Later resetEmployee calls therefore
        // load the stored defaults.
        if (notificationEntities != null && !notificationEntities.isEmpty())
        {
            currentEvent.clearNotifications();
            for (int i = 0; i < notificationEntities.size(); i++)
            {
                currentEvent.addNotification(notificationEntities.get(i));
            }
            currentEvent.setNotificationData();
            notificationEntities = null;
        }
        notificationHelper = new EventNotificationHelper(this, currentEvent, currentEvent, smsRemindersPanel, alarmsPanel, false);
        // Only employee 0 gets the "def_ntfs" entity UID; other employees pass null.
        notificationHelper.setEntityUID(currentEmployeeId == 0 ? "def_ntfs" : null).setSkipTimeCheck(true);
        notificationHelper.setCanChangeSmsRemindersPanelVisibility(false);
        // The lambda reads currentEmployeeId when it runs, so the new file id goes into the
        // defaults of the employee selected at that moment.
        notificationHelper.setOnFilesCreatedFactory((entityUID, oldFileId, newFileId) -> updateFiledIdForSavedAttachment(oldFileId, newFileId, currentEmployeeId));
        notificationHelper.dataToForm();
    }

    @OnClick(R.id.resetToAdmin)
    public void resetToAdminClick()
    {
        if (currentEmployeeId != 0)
        {
            // Overwrites this employee's defaults with the raw "prefs_ntfs_defaults" setting. It
            // then reloads so the form and the button visibility match.
            ExtrasServices.saveDefaultNotifications(SettingsServices.get("prefs_ntfs_defaults", ""), currentEmployeeId);
            resetEmployee();
        }
    }

    @OnClick(R.id.employeeShortcutPanel)
    public void employeeShortcutPanel()
    {
        // When PaymentLogic refuses employee use, no picker is shown.
        if (!PaymentLogic.canUseEmployees(this))
        {
            return;
        }
        CustomAlertDialog<ChildAccountEntity> dlg = new CustomAlertDialog<>();
        dlg.setUp(this, ChildAccountEntity.getAll(), (c, v) ->
        {
            TextView textView = v.findViewById(R.id.titleTextView);
            String shortcut = c.getShortcut();
            // Label is "shortcut, title" when both are non-empty; otherwise it is the shortcut (or
            // "" if null) followed by the title. E.g. "FD" and "Front desk" give "FD, Front desk",
            // and "" with "Front desk" gives "Front desk".
            textView.setText(((shortcut != null && !TextUtils.isEmpty(shortcut) && c.getTitle() != null && !TextUtils.isEmpty(c.getTitle()))
                            ? shortcut + ", "
                            : (shortcut != null ? shortcut : ""))
                            + c.getTitle()
            );
            ColorBadgeView dot = v.findViewById(R.id.colorBadgeView);
            // Entries with a negative id get no color dot.
            dot.setVisibility(c.id < 0 ? View.GONE : View.VISIBLE);
            dot.setShowColorIdx(false);
            dot.setColor(c.getColor());
        }, selected ->
        {
            if (selected != null && selected.size() > 0)
            {
                // Saves the current employee's edits before switching, then uses only the first
                // selected entry.
                formToEntity();
                saveDataInternal();
                currentEmployeeId = selected.get(0).id;
                resetEmployee();
            }
        });
        dlg.show();
    }

    @OnClick(R.id.upgradeTarifLayout)
    public void onUpgradeTarifLayoutClick()
    {
        TrackUtils.onAction(this, "GotoPaymentFromNoRecover");
        PaymentLogic.startPaymentWorkflow(this, "MAIN");
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (!canProcessMenuClick())
        {
            return super.onOptionsItemSelected(item);
        }

        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Returning false here skips the superclass handling, so home navigation stops until
            // validation passes.
            if (needUpgradeTarif && !validateData())
            {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.saveButton)
    public void onSaveButtonClick()
    {
        if (needUpgradeTarif)
        {
            return;
        }
        if (!validateData())
        {
            return;
        }

        // The result carries the original intent with no data added.
        saveDataInternal();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Optional
    @OnClick({R.id.addRemindersLayout, R.id.addRemindersButton})
    public void onAddRemindersClick()
    {
        TrackUtils.onActionSpecial(this, "BtnAddReminder");
        // Hides the keyboard before the helper adds a new alarm row.
        GUIUtils.hideKeyboard(smsRemindersPanel);
        notificationHelper.addAlarm();
    }

    @Optional
    @OnClick({R.id.addSmsRemindersLayout, R.id.addSmsRemindersButton})
    public void onAddSmsReminderClick()
    {
        TrackUtils.onActionSpecial(this, "BtnAddSMSReminder");
        GUIUtils.hideKeyboard(smsRemindersPanel);
        notificationHelper.addMessage();
    }

    @Override
    protected void onDestroy()
    {
        currentEvent = null;
        // notificationHelper can be null if the activity is destroyed before loadData has run.
        if (notificationHelper != null)
        {
            notificationHelper.dispose();
        }
        super.onDestroy();
    }

    public boolean validateData()
    {
        // Reads the form first so the entity matches what is on screen.
        formToEntity();

        // Collects the message text fields from both panels for template validation.
        List<View> tvViews = new ArrayList<>();
        tvViews.addAll(GUIUtils.getViewsById(smsRemindersPanel, R.id.textTextView));
        tvViews.addAll(GUIUtils.getViewsById(alarmsPanel, R.id.textTextView));

        TextView tvs[] = new TextView[tvViews.size()];
        int current = 0;
        for (View tv : tvViews)
        {
            if (tv instanceof TextView)
            {
                tvs[current] = (TextView) tv;
                current++;
            }
        }
        // Otherwise the texts are checked against the "prefs_use_name_in_msg" setting and against
        // whether extended messages are unavailable.
        return showType == 0
                || PreferenceNotificationSystemTemplatesActivity.validate(this, SettingsServices.getBool("prefs_use_name_in_msg", true), !PaymentLogic.canUseMessagesExt(null), tvs);
    }

    public void saveDataInternal()
    {
        currentEvent.setNotificationData();

        // An unchanged list (same templates, any order) skips the write, the attachment saving,
        // the permission request and the booking update.
        if (isNotificationListsEqual(currentEvent.getNotifications(), NotificationEntity.getNotificationsListFromString(initialNotificationData)))
        {
            return;
        }

        ArrayList<NotificationEntity> currentNotifications = currentEvent.getNotifications();
        // The previous defaults are read before they are overwritten, for use by the booking
        // update below.
        ArrayList<NotificationEntity> existingNotifications = NotificationEntity.getDefaultsList(currentEmployeeId);
        NotificationEntity.setDefaultsList(currentNotifications, currentEmployeeId);
        notificationHelper.saveAttachedFiles();

        // On Android 10 and later, when at least one reminder exists, asks for the full-screen
        // intent permission if it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && notificationHelper.hasReminders() && ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT}, 0);
        }

        if (currentEmployeeId == 0)
        {
            // Only changes to employee 0 are replayed into existing bookings, and that work runs
            // off the main thread.
            new Thread(() -> replaceInExistingBookings(currentNotifications, existingNotifications)).start();
        }
    }

    /**
     * Finds the first stored default whose attachment has oldFileUid and no file id yet. It sets
     * that attachment to (oldFileUid, newFileId) and writes the list back. Being static
     * synchronized, it serializes these read-modify-write calls.
     */
    private synchronized static void updateFiledIdForSavedAttachment(String oldFileUid, String newFileId, int currentEmployeeId)
    {
        ArrayList<NotificationEntity> notificationEntities = NotificationEntity.getDefaultsList(currentEmployeeId);
        for (NotificationEntity ent : notificationEntities)
        {
            Pair<String, String> attach = ent.getAttachment();
            if (attach != null && TextUtils.equals(attach.first, oldFileUid) && TextUtils.isEmpty(attach.second))
            {
                ent.setAttachmentsList(List.of(new Pair<>(oldFileUid, newFileId)));
                NotificationEntity.setDefaultsList(notificationEntities, currentEmployeeId);
                break;
            }
        }
    }

    /**
     * Order-insensitive comparison by equalTemplate: each item of list1 uses up one matching item
     * from a copy of list2. E.g. [A,B,A] against [A,A,B] matches, while [A,A,B] against [A,B,B]
     * fails at the second A.
     */
    private boolean isNotificationListsEqual(ArrayList<NotificationEntity> list1, ArrayList<NotificationEntity> list2)
    {
        if (list2.size() != list1.size())
        {
            return false;
        }

        List<NotificationEntity> list = new ArrayList<>(list2);
        for (NotificationEntity l1 : list1)
        {
            boolean hasNotification = false;
            for (int i = list.size() - 1; i >= 0; i--)
            {
                if (l1.equalTemplate(list.get(i)))
                {
                    list.remove(i);
                    hasNotification = true;
                    break;
                }
            }

            if (!hasNotification)
            {
                return false;
            }
        }
        // With equal sizes and every item matched, the copy is empty by this point.
        return list.size() <= 0;
    }

    /**
     * Pairs old and new message notifications by timing, then collects the text changes where both
     * texts are non-empty and differ.
     */
    private void replaceInExistingBookings(ArrayList<NotificationEntity> notifications, ArrayList<NotificationEntity> oldNotifications)
    {
        List<String> oldTexts = new ArrayList<>();
        List<String> newTexts = new ArrayList<>();

        // only message notifications are matched, keyed by their timing
        Map<String, NotificationEntity> map = new HashMap<>();
        for (NotificationEntity ne : oldNotifications)
        {
            if (ne.type == NotificationEntity.TYPE_MESSAGE)
            {
                map.put(ne.type + ";" + ne.secondsAmount + ";" + ne.timeAim + ";" + ne.startTimeSeconds + ";", ne);
            }
        }

        for (NotificationEntity ne : notifications)
        {
            // E.g. a message with secondsAmount 3600, timeAim 1 and startTimeSeconds 0 gives the
            // key "<type>;3600;1;0;".
            NotificationEntity oe = map.get(ne.type + ";" + ne.secondsAmount + ";" + ne.timeAim + ";" + ne.startTimeSeconds + ";");
            // A new notification with no old counterpart, or with an emptied text, adds nothing.
            if (oe != null && !TextUtils.isEmpty(oe.textToSend) && !TextUtils.isEmpty(ne.textToSend) && !TextUtils.equals(ne.textToSend, oe.textToSend))
            {
                oldTexts.add(oe.textToSend);
                newTexts.add(ne.textToSend);
            }
        }
        // Called even when no texts changed, with both lists empty.
        NotificationServices.restartForAllBookings(oldTexts, newTexts);
    }

    @Override
    public IEntity getCurrentEntity()
    {
        return currentEvent;
    }

    //region form/data binding
    @Override
    public void formToEntity()
    {
        notificationHelper.updateNotificationData();
    }

    @Override
    public void entityToForm()
    {
        notificationHelper.dataToForm();
    }
    //endregion
}

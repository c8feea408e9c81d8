package guru.gnom_dev.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.clients.PlainEntitySearchHelper;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.settings.PreferenceDefaultNotificationListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceEventsActivity;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit screen for events, actions and client bookings.
 */
public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity
{
    public EventClientsHelper clientPanelHelper;
    private EventActivityBalanceHelper clientBalanceHelper;
    private List<ICustomFieldBinder> cfBinders;
    private boolean suppressClientEdit;
    private List<View> editDisablers = new ArrayList<>();
    private Boolean _canUseCustomFields;
    @BindView(guru.gnom_dev.R.id.parentLayout)
    LinearLayout parentLayout;
    @BindView(guru.gnom_dev.R.id.titleEditText)
    TextView titleEditText;
    @BindView(guru.gnom_dev.R.id.titleHelpImage)
    ImageView titleHelpImage;
    @BindView(guru.gnom_dev.R.id.commentEditText)
    AppCompatEditText commentEditText;
    @BindView(guru.gnom_dev.R.id.costEditText)
    EditText costEditText;
    @BindView(guru.gnom_dev.R.id.incomeEditText)
    EditText incomeEditText;
    @BindView(guru.gnom_dev.R.id.outcomeEditText)
    EditText outcomeEditText;
    @BindView(guru.gnom_dev.R.id.recalcCostsListButton)
    View recalcCostsListButton;

    // Add by Quick call
    @BindView(guru.gnom_dev.R.id.addFromLastCall)
    View addFromLastCall;

    @BindView(guru.gnom_dev.R.id.addMaterialTextView)
    TextView addMaterialTextView;

    @BindView(guru.gnom_dev.R.id.resultEditText)
    AppCompatEditText resultEditText;
    @BindView(guru.gnom_dev.R.id.smsRemindersPanel)
    ViewGroup smsRemindersPanel;

    @BindView(guru.gnom_dev.R.id.alarmRemindersPanel)
    ViewGroup alarmRemindersPanel;

    @BindView(guru.gnom_dev.R.id.financesSellLayout)
    ViewGroup financesSellLayout;

    private ImageViewerHelper imageViewHelper;

    private PlainEntitySearchHelper titleSearchHelper;
    private TextWatcher costTextWatcher;
    private TextWatcher sellCostTextWatcher;

    @BindView(guru.gnom_dev.R.id.geoLayout)
    View geoLayout;
    private boolean _isCopiedFromPreviousMeeting;

    /**
     * Headers are loaded once per activity and cached; headers added later are not seen until the
     * screen is recreated.
     */
    private List<PlainListEntityBase> getAllEventHeaders()
    {
        if (allEventHeadersList != null)
            return allEventHeadersList;

        allEventHeadersList = new ArrayList<>();
        allEventHeadersList.addAll(EventHeader.getAll());
        return allEventHeadersList;
    }

    /**
     * Matching is a case-insensitive substring test; null text returns an empty list, empty text
     * matches every header with a title, and headers without a title are skipped.
     */
    private List<PlainListEntityBase> getEventHeadersByTypedText(String text)
    {
        List<PlainListEntityBase> result = new ArrayList<>();
        if (getAllEventHeaders() != null && text != null)
        {
            String lowerText = text.toLowerCase();
            for (PlainListEntityBase item : getAllEventHeaders())
            {
                if (item.getTitle() != null && item.getTitle().toLowerCase().contains(lowerText))
                    result.add(item);
            }
        }
        return result;
    }

    private void copyDataFromPrevAppointment()
    {
        // Data is copied only into a new, non-online, non-Google-Calendar booking with exactly one
        // client and both title and comments still empty, and only when the "copy_meeting" setting
        // is on; otherwise the form is left as it is.
        if (!currentEntity.isNew() || ((BookingSynchEntity)currentEntity)._isOnlineOrder || currentEntity.isOriginalGoogleCalEvent()
                || !SettingsServices.getBool("copy_meeting", false)
                || (currentEntity.getClientsCount() != 1) || !TextUtils.isEmpty(((BookingSynchEntity)currentEntity).title) || !TextUtils.isEmpty(((BookingSynchEntity)currentEntity).comments))
            return;

        BookingServices serv = new BookingServices();
        BookingSynchEntity lastBooking = serv.getLastBooking(currentEntity.getClientAt(0), false);
        if (lastBooking == null)
            return;

        // The snapshot is taken only after a previous booking is found and before any field is
        // overwritten, so Undo restores the values the user started with.
        rollbackEntity = (BookingSynchEntity)currentEntity.fullCopy();

        ((BookingSynchEntity)currentEntity).title = lastBooking.title;
        ((BookingSynchEntity)currentEntity).comments = lastBooking.comments;
        ((BookingSynchEntity)currentEntity).color = lastBooking.color;
        currentEntity.setGeoObject(lastBooking.getGeoObject());
        // Employee assignment is copied only for admin accounts; other accounts keep the employees
        // already set.
        if (ChildAccountEntity.getCurrent().isAdmin())
            ((BookingSynchEntity)currentEntity).employeeIds = lastBooking.employeeIds;
        lastBooking.copyServicesData(currentEntity);

        entityToForm();
        // The header is selected only when exactly one header title contains the copied title;
        // zero or several matches leave the typed title alone.
        List<PlainListEntityBase> items = getEventHeadersByTypedText(lastBooking.title);
        if (items.size() == 1 && (titleEditText != null))
        {
            onPlainItemSelected(items.get(0), titleEditText);
        }

        // The later setDuration(4000) keeps the snackbar with its Undo action for 4000 ms.
        GUIUtils.makeSnackA(this, getString(R.string.prev_appoint_data_copied), -2).setAction(R.string.undo, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Undo does nothing until a snapshot exists.
                if (rollbackEntity == null)
                    return;

                undoChanges(rollbackEntity);
                entityToForm();
            }
        }).setDuration(4000).show();
        _isCopiedFromPreviousMeeting = true;
    }

    /**
     * Restores title, comments, color, employees and services from the snapshot, then refreshes
     * the form and re-selects a uniquely matching header.
     */
    private void undoChanges(BookingSynchEntity rollbackData)
    {
        ((BookingSynchEntity)currentEntity).title = rollbackData.title;
        ((BookingSynchEntity)currentEntity).comments = rollbackData.comments;
        ((BookingSynchEntity)currentEntity).color = rollbackData.color;
        ((BookingSynchEntity)currentEntity).employeeIds = rollbackData.employeeIds;
        rollbackData.copyServicesData(currentEntity);
        if (this.addMaterialTextView != null)
            this.addMaterialTextView.setTag(null);
        if (this.addMaterialTextView != null)
            this.addMaterialTextView.setTag(null);
        entityToForm();
        List<PlainListEntityBase> items = getEventHeadersByTypedText(rollbackData.title);
        if (items.size() == 1 && (titleEditText != null))
        {
            onPlainItemSelected(items.get(0), titleEditText);
        }
        _isCopiedFromPreviousMeeting = true;
    }

    @Override
    protected void initEditForm()
    {
        super.initEditForm();
        buildEditLayout(R.layout.activity_event_edit_content);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initializeLayout(inflater);

        if (titleEditText != null)
            GUIUtils.linkify(titleEditText);
        if (commentEditText != null)
            GUIUtils.linkify(commentEditText);
        if (resultEditText != null)
            GUIUtils.linkify(resultEditText);
        // The sell watcher is always attached, while the cost watcher below is added only when
        // bonuses, salary or a balance type are in use; both can sit on the cost field.
        if (costEditText != null)
            costEditText.addTextChangedListener(getSellCostTextViewWatcher());

        setupTimeFields();

        // One shared watcher instance serves all three amount fields, so an edit in any of them
        // runs the same recalculation.
        if (useBonuses || useSalary || (useBalanceType > 0))
        {
            if (costEditText != null)
                costEditText.addTextChangedListener(getCostTextViewWatcher());
            if (incomeEditText != null)
                incomeEditText.addTextChangedListener(getCostTextViewWatcher());
            if (outcomeEditText != null)
                outcomeEditText.addTextChangedListener(getCostTextViewWatcher());
        }

        // The cost watcher calls clientPanelHelper when bonuses are on, so this helper must exist
        // before the user can edit an amount.
        clientPanelHelper = new EventClientsHelper(this, inflater);
        clientPanelHelper.setSuppressClientEdit(this.suppressClientEdit);

        repeatEventHelper = new EventRepeatHelper(this, inflater);
        // Title autocomplete and the image viewer exist only with business access; imageViewHelper
        // and titleSearchHelper stay null otherwise.
        if (PaymentLogic.canUseBusiness(null))
        {
            this.imageViewHelper = new ImageViewerHelper(this, parentLayout);
            TextView editText = findViewById(R.id.title_hint);
            if (titleEditText != null)
            {
                titleSearchHelper = new PlainEntitySearchHelper((AppCompatAutoCompleteTextView)titleEditText, 2,
                        text -> getEventHeadersByTypedText(text),
                        item -> onPlainItemSelected(item, titleEditText));
            }
        }
        notificationHelper = new EventNotificationHelper(this, currentEntity, initialEntity, smsRemindersPanel, alarmRemindersPanel, false);

        if (geoLayout != null)
        {
            googleMapHelper = new GoogleMapHelper(this, geoLayout);
            googleMapHelper.initialize(currentEntity.getGeoObject());
        }
        if (imageViewHelper != null)
            imageViewHelper.setCurrentEntity(currentEntity).build(!currentEntity.isOriginalGoogleCalEvent());

        long curTime = System.currentTimeMillis();

        // Hide quick add from the last call for accounts younger than two days
        if (this.addFromLastCall != null)
            if (curTime - AccountUtils.getAccountStart() < (2 * 24 * 3600000))
                this.addFromLastCall.setVisibility(View.GONE);
    }

    // region | Custom Fields |

    private boolean getUseCustomFields()
    {
        // The permission is read once and cached for the life of the activity.
        if (_canUseCustomFields == null)
            _canUseCustomFields = PaymentLogic.canUseCustomFields(null);
        return _canUseCustomFields;
    }

    private void initializeLayout(LayoutInflater inflater)
    {
        LinearLayout parentPanel = findViewById(R.id.parentLayout);
        final boolean canShowPrivatePanel = getUseCustomFields() && !currentEntity.isOriginalGoogleCalEvent();

        // Negative panel ids are built-in panels checked by canUsePanel; any other id is a custom
        // panel, shown only when custom fields are allowed and the event is not an original Google
        // Calendar event.
        cfBinders = CustomFieldsService.createEditPanels(currentEntity, inflater, parentPanel,
                panelId -> panelId < 0 ? canUsePanel(panelId) : canShowPrivatePanel);
        // The balance helper exists only when a balance type is set and the layout contains the
        // balance section; code using it must check for null.
        if ((useBalanceType > 0) && (findViewById(R.id.balanceLayout) != null))
        {
            clientBalanceHelper = new EventActivityBalanceHelper(this, currentEntity, initialEntity, useBalanceType);
        }
        if (currentEntity.isOriginalGoogleCalEvent())
        {
            inflater.inflate(R.layout.activity_event_component_google_layout, parentPanel);
        }

        // Binding runs only after the custom panels and the Google Calendar layout are inflated,
        // so views inside those layouts can be bound too; nothing bound may be used above this
        // line.
        ButterKnife.bind(this);

        // Every view tagged "EDIT_DISABLER" runs the finance edit check on tap, with true passed
        // to it.
        editDisablers = GUIUtils.getViewsByTag(parentPanel, "EDIT_DISABLER");
        for (View editDisableView : editDisablers)
        {
            editDisableView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkCanEditFinances(true);
                }
            });
        }
    }
    private TextWatcher getCostTextViewWatcher()
    {
        if (costTextWatcher == null)
            costTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Programmatic writes to the cost fields set costChangedProgrammatically, so
                    // they must not re-enter formToEntity, reset the salary and recalculate
                    // bonuses in a loop.
                    if (costChangedProgrammatically)
                        return;

                    // The form is copied into the entity first so the salary reset, bonus and
                    // balance steps below work on the values just typed.
                    formToEntity();
                    currentEntity.resetSalary();

                    if (useBonuses)
                    {
                        BonusServices.calculateEventBonuses(currentEntity);
                        clientPanelHelper.dataToForm();
                    }
                    if (clientBalanceHelper != null)
                        clientBalanceHelper.updatePaymentUI(true);
                    salaryToForm();
                }
            };
        return costTextWatcher;
    }

    private TextWatcher getSellCostTextViewWatcher()
    {
        if (sellCostTextWatcher == null)
            sellCostTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // The recalc button appears only while the sell section is visible and the
                    // typed cost differs from the last recalculated cost; unparsable text counts
                    // as 0.0, e.g. clearing the field after a recalculation at 150 shows the
                    // button.
                    if (!costChangedProgrammatically && financesSellLayout.getVisibility() == View.VISIBLE)
                    {
                        double sessionCost = GUIUtils.safeParseD(s.toString(), 0.0D);
                        boolean isSame = MathUtils.isEqual(lastRecalculatedCost, sessionCost);
                        recalcCostsListButton.setVisibility(isSame ? View.GONE : View.VISIBLE);
                    }
                }
            };
        return sellCostTextWatcher;
    }

    /**
     * Unknown ids default to visible; -13 is always hidden, -12 shows only for saved entities, and
     * -15 is the only business panel also shown for Google Calendar events.
     */
    private Boolean canUsePanel(int panelId)
    {
        final boolean isOriginalGoogleCalEvent = currentEntity.isOriginalGoogleCalEvent();
        switch (panelId)
        {
            case -5:
                return canAddServices && PaymentLogic.canUseBusiness(null) && !isOriginalGoogleCalEvent;
            case -17:
                return PaymentLogic.canUseBusiness(null) && !isOriginalGoogleCalEvent;
            case -18:
                return PaymentLogic.canUseBusiness(null) && !isOriginalGoogleCalEvent;
            case -6:
                return PaymentLogic.canUseFinance(null) && !isOriginalGoogleCalEvent;
            case -13:
                return false; // все отключено!
            case -12:
                return !currentEntity.isNew() && !isOriginalGoogleCalEvent;
            case -10:
                return PaymentLogic.canUseBusiness(null) && !isOriginalGoogleCalEvent;
            case -15:
                return PaymentLogic.canUseBusiness(null);
            case -16:
                return PaymentLogic.canUseBusiness(null) && !isOriginalGoogleCalEvent;
            case -14:
                return ChildAccountEntity.hasItems() && !isOriginalGoogleCalEvent;
            case -11:
                return !isOriginalGoogleCalEvent;
            default:
                return true;
        }
    }

    // endregion
    private void initializeParameters()
    {
        // Until this runs every flag keeps its default of false or 0, which hides the services
        // panel and skips the cost watchers in initEditForm.
        canAddServices = SettingsServices.getBool("prefs_serv_type", false);
        useMaterialCounting = SettingsServices.getBool("prefs_use_materials", false);
        canAddSells = SettingsServices.getBool("prefs_use_sells", false);
        useBalanceType = SettingsServices.getUseBalance();

        // Group services need the setting, the plan allowance and an admin account together.
        useGroupServices = SettingsServices.getBool("use_gr_serv", false)
                && PaymentLogic.canUseFewClientsEvents(null)
                && ChildAccountEntity.getCurrent().isAdmin();
        useSalary = ChildAccountEntity.canUseSalary();
        useBonuses = BonusServices.useBonuses();
    }

    /* Initialization*/
    private boolean canAddServices;
    private boolean canAddSells;
    private boolean useMaterialCounting;
    private int useBalanceType;
    private boolean useGroupServices;
    private boolean useSalary;
    private boolean useBonuses;

    /* Data*/
    public BookingSynchEntity getCurrentEvent()
    {
        return currentEntity;
    }
    public BookingSynchEntity getInitialEvent()
    {
        return initialEntity;
    }

    private List<PlainListEntityBase> allEventHeadersList;
    private double lastRecalculatedCost;
    private boolean costChangedProgrammatically;

    private GoogleMapHelper googleMapHelper;
    private EventRepeatHelper repeatEventHelper;
    private EventNotificationHelper notificationHelper;
    private BookingSynchEntity rollbackEntity;

    private void setUpdateOnClientsChange()
    {
        // The form is refreshed before payments are recalculated for the changed client list.
        entityToForm();
        updatePayments();
    }

    private void updateFormTitle()
    {
        String title = "";
        String longTitle = "";

        if (currentEntity.isMeeting())
        {
            title = getString(R.string.booking);
            longTitle = getString(R.string.booking);

            int count = 0;
            // The visit number is shown only for a booking with exactly one client; e.g. two
            // earlier meetings before this start time give "(3)".
            ClientSynchEntity client = currentEntity.getClientsCount() == 1 ? currentEntity.getClientAt(0) : null;
            if (client != null)
            {
                count = BookingDA.getInstance().getPreviousMeetingsCount(client.id, ((BookingSynchEntity)currentEntity).startDt);
            }
            if (count > 0){
                longTitle += (" (" + (count+1) + ")");
                // With a count, the numbered title is used for both new and saved bookings.
                title = longTitle;
            }
        }
        else if (currentEntity.isNoTimeEvent())
        {
            longTitle = getString(R.string.new_for_action);
            title = getString(R.string.action);
        }
        else
        {
            longTitle = getString(R.string.new_for_event);
            title = getString(R.string.event);
        }
        // New entities show the long "new ..." title, saved ones the short one.
        setTitle(currentEntity.isNew() ? longTitle : title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_edit_event, menu);
        return true;
    }

    @Override
    public void onShowHelpDialog(View sender, String contentText)
    {
        final int id = sender.getId();
        final int helpImageId = titleHelpImage.getId();
    }

    @Override
    public DialogListener getHelpDialogListener(View sender, final String contentText)
    {
        return new DialogListener()
        {
            @Override
            public void onNegativeClick(Object object)
            {
                // The help text matches when it is a suffix of the resource string; request code
                // 26 identifies the result of the notification list screen.
                if (getString(R.string.help_event_notification_sms).endsWith(contentText))
                {
                    Intent intent = new Intent(EventActivity.this, PreferenceDefaultNotificationListActivity.class);
                    intent.putExtra("showType", 2);
                    startActivityForResult(intent, 26);
                }
                else if (getString(R.string.help_event_notifications_reminder).endsWith(contentText))
                {
                    Intent intent = new Intent(EventActivity.this, PreferenceEventsActivity.class);
                    startActivity(intent);
                }
            }
        };
    }

}

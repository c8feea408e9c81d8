package guru.gnom_dev.ui.activities;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GGSendSmsException;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements
        IEntityFormWithCustomFields, IHelpDialogActivity{
    @BindView(R.id.titleEditText)
    TextView titleEditText;
    @BindView(R.id.editResultPanel)
    ViewGroup editResultPanel;
    @BindView(R.id.eventCanceledSwitch)
    TextView eventCanceledSwitch;
    @BindView(R.id.eventHappenedSwitch)
    TextView eventHappenedSwitch;
    @BindView(R.id.commentEditText)
    AppCompatEditText commentEditText;
    @BindView(R.id.googleCalLabel)
    TextView googleCalLabel;
    @BindView(R.id.googleCalInfoPanel)
    View googleCalInfoPanel;
    @BindView(R.id.dateTimeLayout)
    ViewGroup dateTimeLayout;
    @BindView(R.id.titleLayout)
    ViewGroup titleLayout;


    @BindView(R.id.clientsLayout)
    View clientsLayout;
    @BindView(R.id.clientCountTextView)
    TextView clientCountTextView;
    @BindView(R.id.clientListContentLayout)
    ViewGroup clientListContentLayout;
    @BindView(R.id.clientListLayout)
    View clientListLayout;
    @BindView(R.id.addClientLayout)
    View addClientLayout;
    @BindView(R.id.meetingResultsParentLayout)
    ViewGroup meetingResultsParentLayout;
    @BindView(R.id.resultEditText)
    AppCompatEditText resultEditText;
    @BindView(R.id.employeeLayout)
    ViewGroup employeeLayout;
    @BindView(R.id.addEmployeeTextView)
    TextView addEmployeeTextView;
    @BindView(R.id.employeesLayoutDetailsContainer)
    LinearLayout employeesLayoutDetailsContainer;

    @BindView(R.id.financesSellLayout)
    ViewGroup financesSellLayout;
    @BindView(R.id.financesLayout)
    ViewGroup financesLayout;
    @BindView(R.id.outcomeEditText)
    EditText outcomeEditText;
    @BindView(R.id.incomeEditText)
    EditText incomeEditText;
    @BindView(R.id.costEditText)
    EditText costEditText;
    @BindView(R.id.costTextView)
    TextView costTextView;
    @BindView(R.id.outcomeLinkLabel)
    TextView outcomeLinkLabel;

    @BindView(R.id.smsRemindersPanel)
    ViewGroup smsRemindersPanel;
    @BindView(R.id.alarmRemindersPanel)
    ViewGroup alarmRemindersPanel;
    public EventClientsHelper clientPanelHelper;
    private EventActivityBalanceHelper clientBalanceHelper;
    private GoogleMapHelper googleMapHelper;
    private int useBalanceType;
    private boolean changeControlsDataFromCode;
    private boolean useBonuses;
    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    private double lastRecalculatedCost;
    private List<View> editDisablers = new ArrayList<>();
    private boolean costChangedProgrammatically;
    private boolean discountSetOnStart = false;
    @BindView(R.id.recalcCostsListButton)
    View recalcCostsListButton;
    @BindView(R.id.discountTextView)
    TextView discountTextView;
    @BindView(R.id.discountImageView)
    ImageView discountImageView;
    @BindView(R.id.discountButton)
    View discountButton;
    private boolean initialFastCreate;
    private EventNotificationHelper notificationHelper;

    private void addBrowseFieldsForClient(ArrayList<View> controls, LayoutInflater inflater) {
        // Browse fields come from the first client only.
        ClientSynchEntity someClient = currentEntity.getClientAt(0);
        List<CustomFieldEntity> allClientFields = CustomFieldEntity.getAll("view_booking_client");
        HashMap<Long,CustomFieldEntity> fillClientFieldsMap = new HashMap<>();
        // Client field values are keyed by id so each configured field can find its value; a later
        // duplicate id replaces an earlier one.
        for(int i = 0; i<someClient.getCustomFields().size(); i++) {
            CustomFieldEntity clientValue = (CustomFieldEntity) someClient.getCustomFields().get(i);
            fillClientFieldsMap.put(clientValue.id, clientValue);
        }
        for (CustomFieldEntity config : allClientFields) {
            if(config.hidden){
                continue;
            }
            CustomFieldEntity fld = fillClientFieldsMap.get(config.id);
            List<ViewGroup> fldControls = null;
            // Negative field types get built-in browse views; non-negative ones are added only
            // when custom fields are in use.
            if (fld.fldType < 0) {
                fldControls = CustomFieldsService.getBrowseViewByFieldType(inflater, someClient, fld.fldType);
            } else if (fld.fldType >= 0 && getUseCustomFields()) {
                ViewGroup fldPnl = CustomFieldsService.addBrowseViewByCustomFieldType(this, someClient, inflater, fld);
                if (fldPnl != null) {
                    fldControls = new ArrayList<>();
                    fldControls.add(fldPnl);
                }
            }
            if(fldControls!=null){
                for(ViewGroup control:fldControls) {
                    if (control != null) {
                        controls.add(control);
                    }
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) control.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    }
                    // Indents each field by the action button size, reusing the existing layout
                    // params when present, or else match-parent by wrap-content.
                    layoutParams.setMarginStart(inflater.getContext().getResources().getDimensionPixelSize(R.dimen.action_button_size));
                    control.setLayoutParams(layoutParams);
                }
            }
        }
    }

    @Override
    protected void updateFormOnModeChanged() {
        super.updateFormOnModeChanged();
        // In mode 1, a done or canceled event goes through onEventCancel, unless hide_empty_fields
        // is set or initialFastCreate is true.
        if(getMode() == 1 && !SettingsServices.getBool("hide_empty_fields", false) && !initialFastCreate) {
            if(currentEntity.isDone() || currentEntity.isCanceled()){
                onEventCancel();
            }
        }
    }

    /**
     * Load form data from entity
     */
    @Override
    public void entityToForm() {
        super.entityToForm();
        // Set while fields are filled from the entity so change listeners can tell code-driven
        // edits from user edits; the finally block always clears it, even when filling throws.
        changeControlsDataFromCode = true;
        try {
            // Without a bound dateTimeLayout the whole form fill is skipped.
            if (dateTimeLayout != null) {
                updateFormTitle();
                updateOptionsMenu();
                boolean googleCalEvent = currentEntity.isOriginalGoogleCalEvent();
                if(googleCalEvent && googleCalLabel!=null) {
                    googleCalLabel.setText(getString(R.string.google_calendar_info_label)+" -> " + getString(R.string.app_name));
                }
                if(googleCalInfoPanel!=null) {
                    googleCalInfoPanel.setVisibility(googleCalEvent ? View.VISIBLE : View.GONE);
                }

                if (titleLayout != null) {
                    titleEditText.setText(currentEntity.title);
                }
                if (commentEditText != null) {
                    commentEditText.setText(currentEntity.comments);
                }
                boolean showPriceTag;
                // The client count is read once and passed to every step that needs it.
                int clientCount = currentEntity.getClientsCount();
                // The date/time step decides whether the price tag shows, and that result is
                // passed to the services step.
                showPriceTag = entityToForm_for_dateTime();
                entityToForm_disabler();
                entityToForm_clients(googleCalEvent, clientCount);
                entityToForm_employees();
                entityToForm_services(showPriceTag, clientCount);
                entityToForm_finances(googleCalEvent, clientCount);
                entityToForm_results(googleCalEvent);
                // Client panel and notification setup run only for events not taken from Google
                // Calendar.
                if (!googleCalEvent) {
                    clientPanelHelper.setupPanel(true, currentEntity);
                    notificationHelper.dataToForm();
                }
                supportInvalidateOptionsMenu();

                if (googleMapHelper != null) {
                    googleMapHelper.fillGeoField();
                }
                // Reminder panels need a timed event that is not from Google Calendar, and either
                // an existing event or a new one starting now or later.
                boolean visible = (!googleCalEvent && !currentEntity.isNoTimeEvent() && (!currentEntity.isNew() || currentEntity.getStartDt() >= System.currentTimeMillis()));
                if (smsRemindersPanel != null) {
                    smsRemindersPanel.setVisibility(visible && currentEntity.hasClientAvailableForMessages(false) ? View.VISIBLE : View.GONE);

                }
                if(alarmRemindersPanel != null) {
                    alarmRemindersPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                updateFormColor();
                entityToForm_for_creator();
                entityToForm_for_notes();
            }
        } catch (GGSendSmsException e) {
            // SMS errors are shown to the user and tracked instead of being saved through
            // ErrorServices.
            GUIUtils.makeSnack(this, e.getMessage(), 0);
            TrackUtils.onAction(this, "EntityToFormError", e);
        } catch (RuntimeException e) {
            // Chrome-related failures turn off linkified edit texts instead of being logged
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("chrome")) {
                ExtendedPreferences.setBool("linkify_edit_texts", false);
            } else {
                ErrorServices.save(e);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            changeControlsDataFromCode = false;
        }
    }

    private void entityToForm_clients(boolean googleCalEvent, int clCount) {
        if (clientListLayout != null) {
            clientListLayout.setVisibility(googleCalEvent ? View.GONE : View.VISIBLE);
            // The add-client row shows only when there are no clients, and the count label only
            // when there are more than three.
            addClientLayout.setVisibility(clCount > 0 ? View.GONE : View.VISIBLE);
            clientListContentLayout.setVisibility(clCount > 0 ? View.VISIBLE : View.GONE);
            clientsLayout.setVisibility(clCount == 0 ? View.GONE : View.VISIBLE);

            clientCountTextView.setVisibility(clCount > 3 ? View.VISIBLE : View.GONE);
            clientCountTextView.setText(getString(R.string.clients) + ", " + String.format(getString(R.string.count_X), "" + clCount));
        }
    }

    private void entityToForm_employees() {
        if(employeeLayout==null){
            return;
        }
        guru.gnom_dev.ui.activities.EventActivity.fillEmployeesList(this, currentEntity.getEmployeeList(), employeesLayoutDetailsContainer, addEmployeeTextView);
    }

    private void entityToForm_finances(boolean googleCalEvent, int clCount) {
        if (financesLayout != null) {
            if (googleCalEvent) {
                financesLayout.setVisibility(View.GONE);
                financesSellLayout.setVisibility(View.GONE);
                return;
            }
            // Marks cost text changes as programmatic until the matching reset below.
            costChangedProgrammatically = true;
            // && binds tighter than ||: this is true for services with at least one client, or for
            // any goods data.
            boolean servicesFinanceLayout =
                    currentEntity.getServicesCount() > 0 && clCount > 0
                            || !TextUtils.isEmpty(currentEntity.goodsData)
                    ;
            boolean canManageFinances = ChildAccountEntity.getCurrent().isAdmin()
                    || ChildAccountEntity.getCurrent().hasPermission(18);
            // When finances can be managed, exactly one of the two panels is shown; without that
            // right, both are hidden.
            financesLayout.setVisibility(!servicesFinanceLayout && canManageFinances ? View.VISIBLE : View.GONE);
            financesSellLayout.setVisibility(servicesFinanceLayout && canManageFinances ? View.VISIBLE : View.GONE);

            if (servicesFinanceLayout) {

                // With more than one client, or a balance type above zero on a done event, the
                // cost is shown read-only in costTextView instead of the editable costEditText.
                boolean needChangeBalance =
                        clCount > 1 || (useBalanceType > 0
                                && currentEntity.isDone()
                        );
                double value = currentEntity.getIncome();
                // Zero shows as empty only while the cost is editable; otherwise the rounded value
                // is shown, so a read-only zero still appears.
                String textValue = value == 0 && !needChangeBalance ? "" : "" + MathUtils.round(value, 2);
                costEditText.setVisibility(!needChangeBalance ? View.VISIBLE : View.GONE);
                costTextView.setVisibility(needChangeBalance ? View.VISIBLE : View.GONE);
                costEditText.setText(textValue);
                costTextView.setText(textValue);

                outcomeLinkLabel.setText(getString(R.string.event_outcome_text) + ": " + (currentEntity.getOutcome() == 0 ? "0" : "" + MathUtils.round(currentEntity.getOutcome(), 2)));
                outcomeLinkLabel.setVisibility(View.VISIBLE);

                // && binds tighter than ||, so this reads (useBonuses && !discountSetOnStart) ||
                // (clCount > 1 && !usePriceCategories).
                boolean recommendDiscounts = useBonuses && !discountSetOnStart || clCount > 1 && !usePriceCategories;

                // The recalculation runs on the fullCopy() result rather than on currentEntity;
                // its income is kept in lastRecalculatedCost.
                BookingSynchEntity ent1 = (BookingSynchEntity) currentEntity.fullCopy();
                ent1.calculateServiceAndMaterialCosts(4, true, true, null);
                lastRecalculatedCost = ent1.getIncome();
                // A recalculate-price button is offered only for exactly one client, and only when
                // the recalculated income or outcome differs from the stored one.
                boolean recommendGetPrice = !((ent1.getIncome() == currentEntity.getIncome()) && (ent1.getOutcome() == currentEntity.getOutcome())) && currentEntity.getClientsCount() == 1;

                boolean hide = !(recommendDiscounts || recommendGetPrice);
                recalcCostsListButton.setVisibility(recommendGetPrice ? View.VISIBLE : View.GONE);

                // the discount button is shown only when nothing is recommended
                discountButton.setVisibility(hide ? View.VISIBLE : View.GONE);
                if (hide) {
                    // A second recalculation with other arguments gives the full price; the
                    // discount button stays only when that price is above zero, overriding the
                    // visibility set just above.
                    ent1 = (BookingSynchEntity) currentEntity.fullCopy();
                    ent1.calculateServiceAndMaterialCosts(0, true, false, null);
                    Double fullPrice = ent1.getIncome();
                    discountButton.setVisibility(fullPrice > 0 ? View.VISIBLE : View.GONE);
                    if(fullPrice >0) {
                        double discountPercent = currentEntity.getDiscountPercent();
                        double discountValue = currentEntity.getDiscountValue();
                        String discountText = "%";
                        // A percentage discount takes precedence over a fixed value; with neither,
                        // the label is a plain "%" and the icon keeps the default colour instead
                        // of the warning colour.
                        if(discountPercent>0){
                            discountText= MathUtils.toMoney(discountPercent)+"%";
                        } else if(discountValue>0){
                            //&#128176;
                            discountText = "\uD83D\uDCB0";
                        }
                        discountTextView.setText(discountText);
                        discountImageView.setColorFilter(ContextCompat.getColor(this, (discountPercent==0&&discountValue==0)?GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def):R.color.warning));
                    }
                }
            } else {
                // Zero income or outcome is shown as an empty field.
                outcomeEditText.setText(currentEntity.getOutcome() == 0 ? "" : TextUtilsExt.toMoneyText(currentEntity.getOutcome()));
                incomeEditText.setText(currentEntity.getIncome() == 0 ? "" : TextUtilsExt.toMoneyText(currentEntity.getIncome()));
            }

            // Cleared before the balance and salary updates below.
            costChangedProgrammatically = false;
            if(clientBalanceHelper!=null) {
                clientBalanceHelper.updatePaymentUI(false);
            }
            salaryToForm();
        }
    }

    private void entityToForm_results(boolean googleCalEvent) {
        // Results are hidden only for timed Google Calendar events; for no-time ones the panel
        // stays visible, but nothing below is filled.
        meetingResultsParentLayout.setVisibility((googleCalEvent && !currentEntity.isNoTimeEvent()) ? View.GONE : View.VISIBLE);

        if (googleCalEvent) {
            return;
        }
        // A done event hides the cancel switch and a canceled event hides the done switch; only
        // the one left visible gets the done/cancel styling, and when neither state holds both
        // stay unstyled.
        eventHappenedSwitch.setVisibility(currentEntity.isCanceled() ? View.INVISIBLE : View.VISIBLE);
        eventHappenedSwitch.setTextColor(ContextCompat.getColor(this, currentEntity.getStatus() == 0 ? GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def) : R.color.btn_green_txt));
        eventCanceledSwitch.setVisibility(currentEntity.isDone() ? View.INVISIBLE : View.VISIBLE);
        eventCanceledSwitch.setTextColor(ContextCompat.getColor(this, currentEntity.getStatus() == 0 ? GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def) : R.color.btn_green_txt));
        if (eventHappenedSwitch.getVisibility() == View.VISIBLE && eventCanceledSwitch.getVisibility() == View.INVISIBLE) {
            designEventDoneCancel(eventHappenedSwitch);
        } else if (eventHappenedSwitch.getVisibility() == View.INVISIBLE && eventCanceledSwitch.getVisibility() == View.VISIBLE) {
            designEventDoneCancel(eventCanceledSwitch);
        }
        // The result edit panel appears only once the event is done or canceled.
        editResultPanel.setVisibility(currentEntity.isDone() || currentEntity.isCanceled() ? View.VISIBLE : View.GONE);
        resultEditText.setText(currentEntity.result);
        setResultPanelVisible(!TextUtils.isEmpty(currentEntity.result));
    }


    private void entityToForm_disabler() {
        // The views in editDisablers are made visible when finance editing is blocked and hidden
        // otherwise.
        boolean blockEdition = !checkCanEditFinances(false);
        for (View groupControl : editDisablers) {
            groupControl.setVisibility(blockEdition ? View.VISIBLE : View.GONE);
        }
        if (costEditText != null) {
            costEditText.setCursorVisible(!blockEdition);
            // TYPE_NULL stops keyboard input while editing is blocked; otherwise signed decimal
            // numbers are accepted.
            costEditText.setInputType(blockEdition ? InputType.TYPE_NULL
                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }


    }

}

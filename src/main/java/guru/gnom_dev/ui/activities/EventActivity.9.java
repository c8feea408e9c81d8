package guru.gnom_dev.ui.activities;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.EventResultText;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import rx.functions.Func2;

/**
 * Edit screen for a BookingSynchEntity: client list, result text and action, templates, recurrence
 * and notes, with costs recalculated whenever clients or lists change.
 */
public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
    public EventClientsHelper clientPanelHelper;
    private EventActivityBalanceHelper clientBalanceHelper;
    private List<PlainListEntityBase> allEventHeadersList;

    private long lastAutomationFetchContactTime = 0;

    private boolean _changingInitialClient;

    private EventResultAction resultAction;
    private boolean hasRightsToSave = true;

    @BindView(R.id.titleEditText)
    TextView titleEditText;
    private EventNotificationHelper notificationHelper;
    @BindView(R.id.resultEditText)
    AppCompatEditText resultEditText;
    @BindView(R.id.resultActionTextView)
    TextView resultActionTextView;
    @BindView(R.id.resultActionSaveTextView)
    TextView resultActionSaveTextView;

    /**
     * Applies an item picked from a list to the field it was picked for, chosen by which TextView
     * was passed. Always returns null; a null item changes nothing. formToEntity runs first so
     * unsaved form edits are in the entity before a header overwrites parts of it.
     */
    private String onPlainItemSelected(PlainListEntityBase eventHeader, TextView textView) {
        if (eventHeader == null) return null;

        formToEntity();

        if (titleEditText != null && textView == titleEditText) {
            if (!PaymentLogic.canUseEventTemplates(this)) return null;

            textView.setText(eventHeader.getTitle());
            currentEntity.setColor(eventHeader.getColor());
            updateFormColor();
            EventHeader header = (EventHeader) eventHeader;
            // Called with null here, unlike the check above. The result both tells applyHeader
            // (negated) how to apply the header and decides whether services, materials and the
            // change snack follow.
            boolean forceOnlyMainFields = PaymentLogic.canUseEventTemplates(null);
            List<String> changedFieldsList = ((BookingSynchEntity) currentEntity).applyHeader(this, header, !forceOnlyMainFields);
            if (forceOnlyMainFields) {
                String header_services_data = header.getServicesJson();
                String header_materials_data = header.getMaterialsData();
                // Header services win: materials are copied only when the header has no services.
                // Discount is recalculated only when "serv_calc_end" is false; its default is
                // true.
                if (!TextUtils.isEmpty(header_services_data)) {
                    currentEntity.setServicesJson(header_services_data);
                    recalculateOutcomeAndIncome(1, !SettingsServices.getBool("serv_calc_end", true));
                } else if (!TextUtils.isEmpty(header_materials_data)) {
                    ((BookingSynchEntity) currentEntity).materialsData = header_materials_data;
                    recalculateOutcomeAndIncome(1, false);
                }
                setUpdateOnClientsChange();

                // One changed field uses the singular message and several use the plural, with
                // field names joined by ", ".
                if (changedFieldsList.size() > 0) {
                    String changedFields = StringUtils.join(changedFieldsList, ", ");
                    GUIUtils.makeSnack(this, String.format(getString(changedFieldsList.size() == 1 ? R.string.value_changed_snack_title : R.string.values_changed_snack_title), changedFields));
                }
            }
        } else if (resultEditText != null && textView == resultEditText) {
            if (PaymentLogic.canUseBusiness(this)) textView.setText(eventHeader.getTitle());
        } else if (textView == resultActionTextView) {
            if (PaymentLogic.canUseBusiness(this)) {
                resultAction = (EventResultAction) eventHeader;
                boolean needConfirm = false;
                if (resultAction != null) {
                    // sub-action 2 carries a message template sent to the clients
                    EventResultAction.SubAction subaction = resultAction.getSubAction(2);
                    // The message dialog opens only if the action has sub-action 2 and the booking
                    // has at least one client. The action is then applied when the dialog closes,
                    // so the save label is hidden. Otherwise it is applied at once.
                    if (subaction != null && ((BookingSynchEntity) currentEntity).getAllClientsList().size() > 0) {
                        SendMessageDialog2 sendMessageDialog2 = new SendMessageDialog2();
                        sendMessageDialog2.showTemplatesButton(true).setOnDialogClosed(arg -> {
                            tryCloseAndApplyActions();
                        }).show(this, ((BookingSynchEntity) currentEntity).getAllClientsAndSuffixList(), currentEntity,
                                new NotificationEntity.MessageInfo(MessageServices.getMainPipe(),
                                        SmsHelper.fillTemplateWithData(subaction.value2, currentEntity, System
                                                .currentTimeMillis()), 0, currentEntity
                                        .getMessageNotificationsForNow() == null ? null :
                                        currentEntity.getMessageNotificationsForNow().extrasData), null);
                        needConfirm = true;
                    } else {
                        tryCloseAndApplyActions();
                    }
                }
                resultActionTextView.setText(resultAction.getTitle());
                resultActionTextView.setVisibility(View.VISIBLE);
                resultActionSaveTextView.setVisibility(needConfirm?View.GONE:View.VISIBLE);
            }
        }
        return null;
    }

    /**
     * Applying a result action goes through the same path as the main action button.
     */
    private void tryCloseAndApplyActions(){
        onMainActionButtonClick();
    }

    /**
     * kind 3 lists event headers, 9 lists result actions, any other value lists result texts. The
     * list is copied so the cancel entry added below lands only in this copy.
     */
    public void onListButton(TextView tv, int kind, Func2<PlainListEntityBase, TextView, String> eventListListener) {
        List<PlainListEntityBase> plainList;
        if (kind == 3) {
            plainList = new ArrayList<>(EventHeader.getAll());
        } else if(kind == 9) {
            plainList = new ArrayList<>(EventResultAction.getAll());
        } else plainList = new ArrayList<>(EventResultText.getAll());
        // With no items to choose from, the editor for that kind opens instead of the picker.
        if (plainList.size() == 0) {
            Intent newAct = new Intent(this, PlainListActivity.class);
            newAct.putExtra("kind", kind);
            startActivity(newAct);
        } else {
            formToEntity();
            // The cancel action is offered first only for a canceled booking, only for result
            // actions, and only when "prefs_sendSMS_notification_update_booking" is off (default
            // on).
            if(currentEntity.isCanceled() && kind == 9 &&
                    (!SettingsServices.getBool("prefs_sendSMS_notification_update_booking", true))) {
                plainList.add(0, EventResultAction.getCancelAction(this));
            }
            EventActivity activity = this;
            new CustomAlertDialog<PlainListEntityBase>().setUp(this,
                    plainList,
                    (item, view) -> {
                        TextView titleTextView = view.findViewById(R.id.titleTextView);
                        titleTextView.setText(item.getTitle());
                        String subtitle = item.getSubtitle();
                        TextView subtitleTextView = view.findViewById(R.id.subtitleTextView);
                        subtitleTextView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
                        subtitleTextView.setText(subtitle);
                        ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
                        colorBadgeView.setVisibility(View.VISIBLE);
                        // Colour 0 means no colour; the theme's description colour is shown
                        // instead.
                        colorBadgeView.setColor(item.getColor() != 0 ? item.getColor() : ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity,R.attr.fore_color_descr_def)));
                    },
                    selectedItems -> {
                        // Only the first selected item is passed on.
                        if (selectedItems != null && selectedItems.size() > 0) {
                            eventListListener.call(selectedItems.get(0), tv);
                        }
                    }).setNeutralButton(getString(R.string.change), () -> {
                            Intent newAct = new Intent(activity, PlainListActivity.class);
                            newAct.putExtra("kind", kind);
                            activity.startActivity(newAct);
                        }
                ).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TrackUtils.onActionSpecial(this,"onActivityResultStarted");
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request 26 is handled whatever the result code. Form edits are saved before default
            // notifications are rebuilt, so they are not lost by entityToForm.
            if (requestCode == 26) {
                formToEntity();
                currentEntity.initializeWithDefaultNotifications();
                entityToForm();
            }
            // Every branch in this block needs RESULT_OK and a non-null intent.
            if (resultCode == RESULT_OK && data != null) {
                if (requestCode == 20000) {
                    ClientSynchEntity client = (ClientSynchEntity) data.getExtras().get("client");
                    // A client with an unchanged discount is set directly. Otherwise updateClients
                    // also recalculates costs and discount.
                    if (client.getDiscount() == currentEntity.getClientDiscount(client)) {
                        currentEntity.setClient(client, false);
                    } else {
                        updateClients(new ArrayList<>(Arrays.asList(client)), false, false, false);
                    }
                    copyAddressFromClient();
                    updateFormOnModeChanged();
                } else if (requestCode == 20001) {
                    BookingSynchEntity event = data.getParcelableExtra("booking");
                    // Request 20001 replaces clients, info contacts and extras. Request 20002
                    // below updates only info contacts and merges clients without removing any.
                    // Both act only when the returned booking differs.
                    if (!event.equalsFullWithClients(currentEntity)) {
                        currentEntity.removeAllClients();
                        ((BookingSynchEntity) currentEntity).setInfoContacts(event.getInfoContacts());
                        currentEntity.resetExtras();
                        ((BookingSynchEntity) currentEntity).setExtras(event.getExtras());
                        updateClients(event.getAllClientsList(), true, false, true);
                        copyAddressFromClient();
                    }
                } else if (requestCode == 20002) {
                    BookingSynchEntity event = data.getParcelableExtra("booking");
                    if (!event.equalsFullWithClients(currentEntity)) {
                        ((BookingSynchEntity) currentEntity).setInfoContacts(event.getInfoContacts());
                        updateClients(event.getAllClientsList(), true, false, true);
                    }
                } else if (requestCode == 10000) {
                    // Duplicates are reported by snack here. The flag is cleared only after
                    // updateClients, which reads it to decide whether a duplicate replaces the
                    // existing entry.
                    updateClients(getClientListFromParcelableArray(((Parcelable[]) data.getExtras().get("clients"))), true, true,false);
                    copyAddressFromClient();
                    _changingInitialClient = false;
                } else if (requestCode == 21) {
                    formToEntity();
                    entityToForm();
                } else if (requestCode == 22) {
                    formToEntity();
                    if (PaymentLogic.canUseBusiness(this)) {
                        int kindOfList = data.getIntExtra("kind", 0);
                        String selectedJSON = data.getStringExtra("selectedJSON");
                        // kind 0 is materials, kind 1 is goods
                        if (kindOfList == 0)
                            ((BookingSynchEntity) currentEntity).materialsData = selectedJSON;
                        else if (kindOfList == 1)
                            ((BookingSynchEntity) currentEntity).goodsData = selectedJSON;
                        // objectToChange 3 with discount recalculation, after the materials or
                        // goods JSON was stored.
                        recalculateOutcomeAndIncome(3, true);
                    }
                } else if (requestCode == 23) {
                    if (PaymentLogic.canUseBusiness(this)) {
                        onServiceListChanging(data.getStringExtra("selectedJSON"), false);
                    }
                }
                if (requestCode == 2022) {
                    formToEntity();
                    NoteSynchEntity newNote = data.getParcelableExtra("entity");
                    currentEntity.addNote(newNote);
                    updateFormOnModeChanged();
                }
            }
            // Requests 20000 and 28 refresh balance and client panel whatever the result code.
            if (requestCode == 20000 || requestCode == 28) {
                updatePayments();
                if (clientPanelHelper != null) {
                    clientPanelHelper.setupPanel(true, (BookingSynchEntity) currentEntity);
                    copyAddressFromClient();
                }
            }
            // Request 24 closes the screen only if validation passes.
            if (requestCode == 24 && validate()) {
                finish();
            }

            if (requestCode == 27) {
                entityToForm();
            }
            if (requestCode == 1234) {
                if (data != null) {
                    RecurringEntity rec = data.getParcelableExtra("recurringEntity");
                    if (rec != null) {
                        // The day is kept from the initial entity when it is scheduled, otherwise
                        // from the current one, and the time of day from the current start.
                        // Example: current start 14:30 on day E, initial on day D gives day D at
                        // 14:30.
                        long previousStartTimeDay = DateUtils.getDayStart((initialEntity != null && !initialEntity.isNonScheduled() ? initialEntity : currentEntity).startDt);
                        long previousStartSeconds = currentEntity.startDt - DateUtils.getDayStart(currentEntity.startDt);
                        currentEntity.setRecurringData(rec, previousStartTimeDay + previousStartSeconds);
                        entityToForm();
                    }
                }
            }
            // Clears the cached header list so it is reloaded on next use.
            allEventHeadersList = null;
        } catch (Exception e) {
            // Any failure is logged and swallowed; the screen stays open.
            ErrorServices.save(e);
        }
    }

    private void copyAddressFromClient() {
        // Only for a new booking with exactly one client, when "copy_address" is on (default) and
        // the booking has no address yet. A client with an empty address leaves the booking's
        // address unchanged.
        if(isNewEntity() && currentEntity.getClientsCount() == 1){
            if(SettingsServices.getBool("copy_address",true) && currentEntity.getGeoObject().isEmpty()) {
                ClientSynchEntity client = currentEntity.getClientAt(0);
                ClientServices.updateAddressFromPhoneBook(this,client);
                if(client != null && !client.getGeoObject().isEmpty()) currentEntity.setGeoObject(client.getGeoObject());
            }
        }
    }

    /**
     * A null array gives an empty list. Every element must be a ClientSynchEntity, or the cast
     * throws.
     */
    public static synchronized List<ClientSynchEntity> getClientListFromParcelableArray(Parcelable[] parcelableArray) {
        List<ClientSynchEntity> clients = new ArrayList<>();
        if (parcelableArray == null) return clients;
        for (Parcelable i : parcelableArray) {
            clients.add((ClientSynchEntity) i);
        }
        return clients;
    }

    @Override
    public void onBackPressed() {
        // Back presses within 3 seconds of lastAutomationFetchContactTime are ignored.
        if(isCloseFromAutomation()) return;

        // Any mode other than 1 closes without asking.
        if (getMode() != 1) {
            finishCancel();
        } else {
            formToEntity();
            boolean isUnprocessedOrder = initialEntity != null && initialEntity.isUnprocessedOrder();
            // The save prompt appears only for changed data, not for an unprocessed order, not for
            // a marketolog account, and only with save rights. Yes saves, no discards.
            if (isDataChanged() && !isUnprocessedOrder && !ChildAccountEntity.getCurrent().isMarketolog() && hasRightsToSave) {
                UserDialog userDialog = new UserDialog();
                userDialog.setCancelable(true).setShowImage(false).setHeader(getString(R.string.attention)).show(this, 0,
                        new int[]{R.string.no,0,R.string.yes},
                        getString(R.string.data_is_changed_need_save),
                        new DialogListener() {
                            @Override
                            public void onPositiveClick(Object result) {
                                saveData();
                            }

                            @Override
                            public void onNegativeClick(Object result) {
                                finishCancel();
                            }
                        }, true);

            } else {
                finishCancel();
            }
        }

    }

    private boolean isCloseFromAutomation() {
        // With the initial value 0 this is false until the time is set.
        return lastAutomationFetchContactTime > System.currentTimeMillis() - 3000;
    }

    private void recalculateOutcomeAndIncome(int objectToChange, boolean recalculateDiscount) {
        // Costs are recalculated before entityToForm so the form shows new totals; the balance is
        // reset after.
        currentEntity.calculateServiceAndMaterialCosts(objectToChange, recalculateDiscount, true, null);
        entityToForm();
        updatePayments();
    }

    private void updatePayments() {
        if(clientBalanceHelper != null) {
            clientBalanceHelper.resetBalance();
        }
    }

    public void updateClients(List<ClientSynchEntity> clientsList, boolean checkForDuplication, boolean snackDublication, boolean showExceptions) {
        // Form edits are stored even when the list is null.
        formToEntity();
        if (clientsList == null) return;
        int prevClientsCount = currentEntity.getClientsCount();
        // Several clients count as a shared booking unless showExceptions is set.
        boolean sharedBooking = clientsList.size() > 1 && !showExceptions;
        for (ClientSynchEntity client : clientsList) {
            if (client != null) {
                client.initWithUID();
                client.setupAppeal();
                client.resetBalance();
            }
            if (checkForDuplication) {
                if (hasNoDuplication( client)) {
                    currentEntity.setClient(client, sharedBooking);
                } else {
                    // When changing the initial client, the existing entry is removed and the new
                    // instance appended, so it moves to the end.
                    if (_changingInitialClient) {
                        int clientIndex = currentEntity.getClientIndex(client);
                        ClientSynchEntity clientToRemove = currentEntity.getClientAt(clientIndex);
                        currentEntity.removeClient(clientToRemove);
                        currentEntity.addClient(client);
                    }
                    if (snackDublication)
                        GUIUtils.makeSnack(this, getString(R.string.duplicate_participant_message));
                }
            } else {
                currentEntity.setClient(client, sharedBooking);
            }
        }
        // Goods are kept only for a single client.
        if (currentEntity.getClientsCount() > 1) {
            ((BookingSynchEntity) currentEntity).goodsData = "";
        }
        // With no clients, goods, materials, non-group services, discounts, income and outcome are
        // all reset.
        if (currentEntity.getClientsCount() == 0) {
            ((BookingSynchEntity) currentEntity).goodsData = "";
            ((BookingSynchEntity) currentEntity).materialsData = "";
            ((BookingSynchEntity) currentEntity).removeNonGroupServices();
            currentEntity.setDiscountPercent(null);
            currentEntity.setDiscountValue(null);
            currentEntity.setIncome(0.0);
            currentEntity.setOutcome(0.0);
        }
        currentEntity.setNotificationData();
        // Costs are recalculated only if materials, goods or services remain. Discount is
        // recalculated only if the booking already had clients.
        if (!TextUtils.isEmpty(((BookingSynchEntity) currentEntity).materialsData) || !TextUtils.isEmpty(((BookingSynchEntity) currentEntity).goodsData) || currentEntity.getServicesCount() > 0)
            recalculateOutcomeAndIncome(1,
                    prevClientsCount > 0);
        else setUpdateOnClientsChange();
        if(notificationHelper != null) notificationHelper.dataToForm();
        GUIUtils.hideKeyboard(titleTextView);
        copyDataFromPrevAppointment();
    }

    private boolean hasNoDuplication(ClientSynchEntity client){
        // An index of -1 means the client is not in the booking.
        return currentEntity.getClientIndex(client) == -1;
    }
}

package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

import rx.functions.Action0;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
    /**
     * Starts a non-scheduled new event with no extras.
     */
    public static void openNewEvent(Activity activity) {
        BookingSynchEntity entity = new BookingSynchEntity();
        entity.initNonScheduled();
        openForEvent(activity, entity, new HashMap<String, String>());
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity) {
        // The default request code is 20.
        openForEvent(context, currentEntity, 20);
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity, int requestCode) {
        openForEvent(context, currentEntity, requestCode, null);
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity, Map<String, String> customData) {
        openForEvent(context, currentEntity, 20, customData);
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity, int requestCode, Map<String, String> customData) {
        // a new event without employees gets the first selected employee
        if (currentEntity != null && currentEntity.id == null && TextUtils.isEmpty(currentEntity.employeeIds)) {
            // Employee ids are stored as ";id;" with a separator on both sides.
            currentEntity.employeeIds = ";" + ChildAccountEntity.getSelectedFirstEmployee() + ";";
        }
        openForEventInternal(context, currentEntity, requestCode, customData);
    }

    private static void openForEventInternal(Context context, BookingSynchEntity currentEntity, int requestCode, Map<String, String> customData) {
        // A null context or entity is a silent no-op.
        if (context == null || currentEntity == null) return;

        try {
            // New events need permission 11, and every event needs canViewBooking. Without them
            // this returns silently.
            if (currentEntity.id == null) {
                if (!ChildAccountEntity.getCurrent().hasPermission(11)) {
                    return;
                }
            }
            if (!ChildAccountEntity.getCurrent().canViewBooking(currentEntity)) return;
            Intent newIntent = new Intent(context, EventActivity.class);
            Bundle bundle;
            bundle = new Bundle();
            bundle.putParcelable("booking", currentEntity);
            newIntent.putExtra("bookingBundle", bundle);
            if (customData != null) {
                for (String s : customData.keySet()) {
                    // Any key starting with "FLAG_NEW_TASK" sets the flag instead of becoming an
                    // extra. setFlags replaces all earlier flags.
                    if (s.startsWith("FLAG_NEW_TASK")) newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else newIntent.putExtra(s, customData.get(s));

                }
            }
            final Activity parentActivity = context instanceof Activity ? (Activity) context : null;
            // With request code -1 or a non-Activity context, no result comes back. Starting from
            // a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, passed through the
            // "FLAG_NEW_TASK" key.
            if (requestCode != -1 && parentActivity != null) {
                parentActivity.startActivityForResult(newIntent, requestCode);
            } else {
                context.startActivity(newIntent);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public IEntity getCurrentEntity() {
        return currentEntity;
    }

    public static void openForEvent(MainActivity context, long startDt, long endDt, boolean selectedClient, int eventKind, String employeeIds) {
        BookingSynchEntity entity = new BookingSynchEntity();
        if (entity.id == null) {
            if (!ChildAccountEntity.getCurrent().hasPermission(11)) {
                return;
            }
        }
        entity.creatorId = ChildAccountEntity.getCurrentAccountId();
        final MainActivity mainActivity = context;

        if (mainActivity == null) return;

        Map<String, String> customDataObjects = new HashMap<>();

        if (selectedClient) {
            Bundle data = mainActivity.getSelectedClientBundle();
            if (data != null) {
                final ClientSynchEntity clientEntity = data.getParcelable("client");
                if (clientEntity != null && clientEntity.id == null) {
                    // The placeholder unknown-client name is cleared so that it is not kept as a
                    // real name.
                    if (mainActivity.getString(R.string.client_name_unknown).equals(clientEntity.name)) {
                        clientEntity.name = "";
                    }
                    // Only unsaved clients (id null) get a UID and an appeal.
                    clientEntity.initWithUID();
                    clientEntity.setupAppeal();
                }
                if (clientEntity != null) {
                    // Tells the editor that the event was started from a selected client.
                    customDataObjects.put("clientInitiated", "1");
                }
                entity.addClient(clientEntity);
                String serviceJson = data.getString("serviceJson");
                if (!TextUtils.isEmpty(serviceJson)) {
                    entity.setServicesJson(serviceJson);
                }
                String comments = data.getString("comments");
                if (!TextUtils.isEmpty(comments)) {
                    entity.comments = comments;
                }
            }
        }
        if (!TextUtils.isEmpty(employeeIds)) {
            entity.employeeIds = employeeIds;
        } else {
            // Employees are preset only when exactly one is selected. This path goes straight to
            // openForEventInternal, so the first-employee default of openForEvent does not apply.
            int[] ids = ChildAccountEntity.getSelectedAsArray();
            if (ids != null && ids.length == 1) {
                entity.employeeIds = ";" + ids[0] + ";";
            }
        }
        entity.setStartDt(startDt);
        entity.endDt = endDt;
        // Kinds 1 and 2 are stored in eventType unchanged.
        if (eventKind == 1) {
            entity.makeNoTime();
        } else if (eventKind == 2) entity.makeNonScheduled();
        else if (eventKind % 10 == 3) {
            entity.endDt = entity.startDt + 86400000L;
            eventKind = 0;
        }
        entity.eventType = eventKind;
        openForEventInternal(context, entity, 20, customDataObjects);
    }

    private boolean _changingInitialClient;
    private boolean _isCopiedFromPreviousMeeting;
    private boolean isFewDaysLongEvent;
    private double lastRecalculatedCost;

    // a new event with a single unsaved client without phone: offer to pick an existing client by social ids
    private boolean checkForCancelOrCreateNew() {
        // Returns true for any new single client with no id and an empty phone, even when no
        // dialog opens because the Instagram id is empty. The phone's length is read directly.
        if (currentEntity.isNew() && currentEntity.getClientsCount() == 1)
            if (TextUtils.isEmpty(currentEntity.getClientAt(0).id) && currentEntity.getClientAt(0).getPhone().length() == 0) {
                if (!TextUtils.isEmpty(currentEntity.getClientAt(0).getInstagramId())) {
                    new UserDialog().show(EventActivity.this, 1, new int[]{R.string.create, 0, R.string.choose_command}, String.format(getString(R.string.no_client_for_socialIds), getString(R.string.instagram_id)), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object dialog) {
                            final Intent intent = new Intent(EventActivity.this, ClientSearchActivity.class);
                            intent.putExtra("request", 0);
                            intent.putExtra("searchStart", -1);
                            intent.putExtra("singleSelect", 1);
                            intent.putExtra("socialData", currentEntity.getClientAt(0).getSocialContacts());
                            startActivityForResult(intent, 10000);
                            // Marks that the result of request 10000 replaces the initial client.
                            _changingInitialClient = true;
                        }
                    }, true);
                }
                return true;
            }
        return false;
    }

    @BindView(R.id.financesLayout)
    ViewGroup financesLayout;
    private GoogleMapHelper googleMapHelper;
    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    private boolean useSalary;

    @BindView(R.id.editResultPanel)
    ViewGroup editResultPanel;

    @BindView(R.id.meetingResults)
    ViewGroup meetingResults;

    @BindView(R.id.cancel)
    ImageView eventCanceled;

    @BindView(R.id.circle)
    ImageView circle;

    private void designEventDoneCancel(TextView doComment) {
        editResultPanel.setVisibility(View.VISIBLE);
        meetingResults.setBackgroundColor(GUIUtils.getThemedColor(this, currentEntity.getColor(false)));
        circle.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.btn_green_txt)));
        doComment.setLayoutParams(GUIUtils.getMatchParent(doComment));
        doComment.setGravity(Gravity.CENTER);
        doComment.setPadding(0, 14, 0, 16);
        eventCanceled.setVisibility(View.VISIBLE);
    }

    private void designEvenNotDoneCancel(TextView doComment) {
        editResultPanel.setVisibility(View.GONE);
        meetingResults.setBackgroundColor(Color.TRANSPARENT);
        circle.setImageTintList(null);
        doComment.setLayoutParams(GUIUtils.getWrapContentParent(doComment));
        doComment.setGravity(Gravity.CENTER);
        doComment.setPadding(76, 14, 0, 16);
        eventCanceled.setVisibility(View.GONE);
    }

    @Optional
    @OnClick(R.id.serviceEdit)
    public void onServiceLayoutClick() {
        TrackUtils.onActionSpecial(this, "BtnAddService");
        GUIUtils.hideKeyboard(titleTextView);
        chooseServices();
    }

    @Optional
    @OnClick(R.id.layoutOfEmployees)
    public void onEmployeesLayoutClick() {
        TrackUtils.onActionSpecial(this, "BtnEmpLayout");
        GUIUtils.hideKeyboard(titleTextView);
        employeeShortcutPanelClick();
    }

    @Optional
    @OnClick(R.id.geoTextShowBtn)
    public void onGeoShowButtonClick() {
        // The form is copied into the entity first so that the current field values are used.
        formToEntity();
        if (googleMapHelper != null) googleMapHelper.onShowGeo();
    }

    public void chooseServices() {
        formToEntity();
        Intent chooseServiceIntent = new Intent(this, ChooseServiceListActivity.class);
        chooseServiceIntent.putExtra("selectedJSON", currentEntity.getServiceJson());
        chooseServiceIntent.putExtra("participants", currentEntity.getClientsAndTheirPartnersCount());
        if (currentEntity.getClientsCount() > 0)
            chooseServiceIntent.putExtra("clientId", currentEntity.getClientAt(0).getId());
        chooseServiceIntent.putExtra("employeeIds", currentEntity.employeeIds);
        // With no clients, only group services are offered.
        chooseServiceIntent.putExtra("groupServicesOnly", currentEntity.getClientsCount() == 0 ? 1 : 0);
        startActivityForResult(chooseServiceIntent, 23);
    }

    private void onServiceListChanging(String newValue, boolean recalc) {
        final boolean hadServices = currentEntity.getServicesCount() > 0;
        // A meeting copied from a previous one drops its outcome, materials and services on its
        // first service change only; the flag is then cleared.
        if (_isCopiedFromPreviousMeeting) {
            currentEntity.setOutcome(0);
            currentEntity.materialsData = "";
            currentEntity.setServicesJson(null);
            _isCopiedFromPreviousMeeting = false;
        }
        // The backup is taken after the copied-meeting reset and before the new list is applied,
        // and it is passed to the cost calculation.
        BookingSynchEntity backup = (BookingSynchEntity) currentEntity.fullCopy();
        if (newValue != null) currentEntity.setServicesJson(newValue);
        double oldOutcome = currentEntity.getOutcome();
        double oldIncome = currentEntity.getIncome();
        long oldDuration = currentEntity.endDt - currentEntity.getStartDt();
        boolean isCostTheSame = MathUtils.isEqual(lastRecalculatedCost, oldIncome);
        // Costs are always recalculated when recalc is false. When recalc is true, they are
        // recalculated only if services existed before, income still matches lastRecalculatedCost
        // and "serv_calc_end" is on (default true).
        if (!recalc || (hadServices && isCostTheSame && SettingsServices.getBool("serv_calc_end", true)))
            currentEntity.calculateServiceAndMaterialCosts(1, recalc, true, backup);
        long newDuration = currentEntity.endDt - currentEntity.getStartDt();
        isFewDaysLongEvent = currentEntity != null && currentEntity.isFewDaysEvent();
        ServiceServices.checkTargetEmployeesAndRes(currentEntity, new long[]{currentEntity.startDt, currentEntity.endDt});
        if (useSalary) currentEntity.resetSalary();
        BookingServices.updateEventTypeForNoWebByServices(currentEntity);

        setupTimeFields();

        entityToForm();
        // The snack appears only if services existed before and outcome, income or duration
        // changed, or when newValue is null.
        if (financesLayout != null && hadServices && (oldOutcome != currentEntity.getOutcome() || oldIncome != currentEntity.getIncome() || (oldDuration != newDuration) || newValue == null))
            GUIUtils.makeSnack(this, R.string.recalc_costs_notification, -1);
        updatePayments();
    }

    @Optional
    @OnClick({R.id.materialsLayouts, R.id.materialsLayout})
    public void onMaterialsLayoutClick(View view) {
        // materialsLayout opens materials (kind 0), and materialsLayouts opens sells (kind 1).
        boolean materials = view.getId() == R.id.materialsLayout;
        TrackUtils.onAction(this, materials ? "BtnMaterials" : "BtnSells");
        GUIUtils.hideKeyboard(titleTextView);
        formToEntity();
        // Only common materials are offered when the event has no clients or no services.
        startChooseMaterialActivity(materials, currentEntity.getClientsCount() == 0 || currentEntity.getServicesCount() == 0);
    }

    private void startChooseMaterialActivity(boolean materials, boolean commonOnly) {
        Intent chooseActivity = new Intent(this, ChooseMaterialListActivity.class);
        int countClients = currentEntity.getClientsAndTheirPartnersCount();
        chooseActivity.putExtra("selectedJSON", materials ? MaterialServices.getMaterialsDataPerClient(currentEntity.materialsData) : currentEntity.goodsData);
        chooseActivity.putExtra("kind", materials ? 0 : 1);
        chooseActivity.putExtra("clientsCount", countClients);
        chooseActivity.putExtra("commonOnly", materials && commonOnly);
        chooseActivity.putExtra("employeeIds", currentEntity.getEmployeeArray());
        if (SettingsServices.getBool("prefs_price_cat", false)) {
            // A null client falls back to the default price category.
            final ClientSynchEntity client = currentEntity.getClientAt(0);
            chooseActivity.putExtra("priceCat", (client == null ? PriceCategory.getDefault() : client.getPriceCategory(usePriceCategories)).id);
        }
        chooseActivity.putExtra("showRests", true);
        startActivityForResult(chooseActivity, 22);
    }

    /**
     * Returns false only for a null context or action. Once it starts, it returns true even if a
     * step throws.
     */
    public static boolean processEventResult(MainActivity context, EventResultAction eventResultAction, BookingSynchEntity model) {
        if (context == null || eventResultAction == null) return false;
        try {
            List<EventResultAction.SubAction> subActions = eventResultAction.getSubActions();
            EventResultAction.SubAction categoryAction = eventResultAction.getSubAction(3);
            if (categoryAction != null) {
                // value1 lists category ids to add and value2 ids to remove, separated by ";".
                // They are applied to every client of the event, and a non-numeric id aborts all
                // remaining steps.
                String[] saParts = TextUtils.isEmpty(categoryAction.value1) ? new String[0] : categoryAction.value1.split(";");
                String[] craParts = TextUtils.isEmpty(categoryAction.value2) ? new String[0] : categoryAction.value2.split(";");
                List<ClientSynchEntity> clients = model.getAllClientsList();
                for (ClientSynchEntity client : clients) {
                    for (String c : saParts) client.addCategory(Integer.parseInt(c));
                    for (String c : craParts) client.removeCategory(Integer.parseInt(c));
                }
                final ClientServices clientServices = new ClientServices();
                clientServices.insertOrUpdate(clients);
            }
            for (EventResultAction.SubAction subAction : subActions) {
                // Only sub-action types 0 and 1 create a follow-up event.
                if (subAction.type != 1 && subAction.type != 0)
                    continue;
                if (model != null) {
                    BookingSynchEntity event = new BookingSynchEntity();
                    // value1 is a day offset, for example "7" gives startDt + 604,800,000 ms. The
                    // long multiplier keeps the product in long range, and the next line keeps the
                    // original duration.
                    event.setStartDt(model.getStartDt() + Integer.parseInt(subAction.value1) * 86400000L);
                    event.endDt = event.getStartDt() + model.endDt - model.getStartDt();
                    event.setClientIds(model.getClientListIds(new int[1]));
                    event.employeeIds = model.employeeIds;
                    final Map<String, String> customData = new HashMap<>();
                    // Creation type 1 takes the title and a header template from the sub-action.
                    // Type 0 copies from the source event according to the skip flags, and always
                    // copies its color.
                    if (subAction.getNextDateCreationType() == 1) {
                        if (!TextUtils.isEmpty(subAction.value2)) event.title = subAction.value2;
                        if (!TextUtils.isEmpty(subAction.value3)) {
                            JSONObject headerJson = new JSONObject(subAction.value3);
                            EventHeader header = new EventHeader(headerJson);
                            event.applyHeader(context, header, !PaymentLogic.canUseEventTemplates(null));
                            // "0" when the header brings its own notifications, "1" to use the
                            // defaults.
                            customData.put("useDefaultNotifications", header.useNotifications ? "0" : "1");
                        }
                    } else if (subAction.getNextDateCreationType() == 0) {
                        if (!subAction.isSkipHeader()) event.title = model.title;
                        if (!subAction.isSkipComments()) event.comments = model.comments;
                        if (!subAction.isSkipServices()) model.copyServicesData(event);
                        event.color = model.color;
                        customData.put("useDefaultNotifications", "1");
                    }
                    // Type 0 opens the editor at once as a no-time event. Type 1 queues the event
                    // in preferences and refreshes the GUI.
                    if (subAction.type == 0) {
                        event.makeNoTime();
                        openForEvent(context, event, customData);
                    } else {
                        DeviceBasedPreferences.setInt("CalendarViewType", 0);
                        if (event.endDt == event.getStartDt())
                            event.endDt = event.getStartDt() + SettingsServices.getInt("duration", 60, 10) * 60000L;
                        try {
                            JSONObject dataJson = new JSONObject();
                            dataJson.put("startType", "eventNext");
                            dataJson.put("eventJson", event.toJSON());
                            JSONObject customDataJson = new JSONObject();
                            for (String key : customData.keySet())
                                customDataJson.put(key, customData.get(key));
                            customDataJson.put("forceSave", "1");
                            dataJson.put("eventParams", customDataJson);
                            dataJson.put("time", System.currentTimeMillis());
                            // This uses the same key as startCreateEventSet, so the later write
                            // replaces the earlier pending request.
                            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", dataJson.toString());
                            GnomApplication.fireUpdateGui();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // One toast is shown for each follow-up event created.
                    Toast.makeText(context, R.string.create_next_contact, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return true;
    }


    public void startCreateEventSet() {
        // Saves before the event id is stored for the set flow.
        saveData();
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put("startType", "eventSet");
            dataJson.put("eventId", ((BookingSynchEntity) currentEntity).id);
            dataJson.put("time", System.currentTimeMillis());
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", dataJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //general purpose field Manager
    private class CustomTextWatcher implements TextWatcher {

        public CustomTextWatcher(EditText editText, EditText toClear, Action0 updateFactory) {
            mEditText = editText;
            this.toClear = toClear;
            editText.addTextChangedListener(this);
            // The watcher is stored under the discountButton key so that it can be found from the
            // field. The plain tag stays free for the parsed number.
            mEditText.setTag(R.id.discountButton, this);
            this.updateFactory = updateFactory;
        }

        private EditText mEditText;

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // The plain tag holds the parsed value: Integer 0 for empty text, a Double otherwise.
            // Readers of the tag must handle both types.
            if (str.length() == 0) mEditText.setTag(0);
            else {
                // Everything except digits, comma and dot is stripped, so "1 200,50 ₽" becomes
                // "1200,50". Writing the cleaned text back fires this watcher again, but the
                // second pass finds nothing to strip, so it does not loop.
                str = str.replaceAll("[^,.0-9]", "");
                if (!s.toString().equals(str)) mEditText.setText(str);
                // Typing here empties the paired field. If that field's watcher points back at
                // this one, the chain stops there, because an empty field only resets its own tag
                // and clears nothing else.
                EventActivity.CustomTextWatcher.this.toClear.setText("");
                calcValue(str);
            }

            // Runs after every change, including when the field is emptied.
            if (updateFactory != null) updateFactory.call();

        }

        private EditText toClear;
        private final Action0 updateFactory;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * If parsing fails, the tag keeps its previous value.
         */
        private void calcValue(String str) {
            try {
                double value = GUIUtils.safeParseD(str);
                mEditText.setTag(value);
            } catch (Exception e) {

            }
        }
    }

}

/*
 * Shows one editable settings list, picked by the "kind" extra from the KIND_ constants:
 * categories, headers, templates, custom fields, employee accounts, devices, waiting clients,
 * phone order and more. onCreate reads the extras and loads the entities into a draggable list
 * helper through getAllEntities. The user can reorder, toggle, add, edit and delete items. save()
 * renumbers positions and writes the list back through the store for its kind, or puts a result
 * into the calling intent. save() runs on every onStop, before each edit and on close. Editors in
 * other activities report back through onActivityResult, which uses the shared currentPosition set
 * by editSelectedItem to place the returned item.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientDateCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.CompanyBranchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.CustomFieldListValueEntity;
import guru.gnom_dev.entities_pack.DeviceEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.EventResultText;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.PlainListEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PlainListParcelableEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.entities_pack.UnitEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.EvernoteHelper;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.ChildAccountEditActivity;
import guru.gnom_dev.ui.activities.ChooseServiceListActivity;
import guru.gnom_dev.ui.activities.EventHeaderEditActivity;
import guru.gnom_dev.ui.activities.EventResultTextEditActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.CustomTimePickerDialog;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class PreferencePlainListActivity extends GnomActionBarAddActivity {
    /**
     * Read once in onCreate from the "kind" extra, with 0 (service categories) when the extra is
     * missing. Nearly every method below switches on it. A new KIND_ value needs a case in each
     * switch and condition that should treat it, or it falls through to the defaults there.
     */
    private int kind;

    /**
     * These ints are the values callers put in the "kind" extra. They are only compared with ==
     * and switch cases, so each one must stay distinct.
     */
    public static final int KIND_SERVICE_CATEGORY = 0;
    public static final int KIND_MATERIAL_CATEGORY = 1;
    public static final int KIND_GOOD_CATEGORY = 2;
    public static final int KIND_HEADER = 3;
    public static final int KIND_USER_GROUP = 4;
    public static final int KIND_CLIENT_DATES = 5;
    public static final int KIND_PRICE_CATEGORY = 6;
    public static final int KIND_UNIT = 7;
    public static final int KIND_RESULT_TEXT = 8;
    public static final int KIND_RESULT_ACTION = 9;
    public static final int KIND_SMS_TEMPLATE = 10;
    public static final int KIND_CUSTOM_FIELD = 11;
    public static final int KIND_CUSTOM_FIELD_VALUES = 12;
    public static final int KIND_MENU_ITEMS = 13;
    public static final int KIND_CHILD_ACCOUNTS = 14;
    public static final int KIND_SERVICES_LIST = 15;
    public static final int KIND_AWAITING_CLIENTS = 16;
    public static final int KIND_EVENT_APPEARANCE_ORDER = 17;
    public static final int KIND_COLORS = 18;
    public static final int KIND_PHONES_LIST = 19;
    public static final int KIND_DEVICES_LIST = 20;
    public static final int KIND_COMPANY_BRANCHES = 21;
    public static final int KIND_MATERIAL_LIST = 22;
    public static final int KIND_GOODS_LIST = 23;

    /**
     * Owns the adapter, the row views and the displayed data source. Drag moves and inserts happen
     * in its data source, and updateCurrentListFromForm copies that list back into currentList.
     */
    private DraggableRecyclerViewBasedActivityHelper<PlainListEntityBase> listViewHelper;
    /**
     * Filled once by loadData and replaced by the helper's data source before saving or deleting.
     * Code that reads it after the user has dragged rows should call updateCurrentListFromForm
     * first.
     */
    private List<PlainListEntityBase> currentList;

    /**
     * Set by closeWithSuccess so that a second back or home press in the same start cycle does not
     * save and sync again. onStart clears it.
     */
    private boolean dataSaved;

    /**
     * Tags of the context menu entries built in fillContextMenuItems. The helper hands them back
     * to onContextMenuSelected.
     */
    private static final int MENU_VALUE_EDIT = 0;
    private static final int MENU_VALUE_MOVE_TO_TOP = 1;
    private static final int MENU_VALUE_MOVE_TO_BOTTOM = 2;
    private static final int MENU_VALUE_DELETE = 3;

    /**
     * These codes tell onActivityResult which editor returned. The first four share one branch
     * that replaces, inserts or discards the returned item.
     */
    private static final int HEADER_REQUEST_CODE = 101;
    private static final int RESULT_REQUEST_CODE = 102;
    private static final int CHILD_ACCOUNT_REQUEST_CODE = 103;
    private static final int CUSTOM_FIELD_CODE = 104;
    private static final int FIND_CLIENT_CODE = 105;
    private static final int FIND_AWAITING_CLIENT_CODE = 106;
    private static final int SERVICES_SELECT_CODE = 107;
    /**
     * The "target" extra for custom field lists. It picks which fields are loaded and saved, and
     * the add hint, where "client" and "book" get their own text.
     */
    private String customFieldTarget;

    /**
     * The "selected" extra. For the services list it is passed to ServiceServices to mark items,
     * and saveIdList writes the result back under the same key.
     */
    private String initialSelected;
    /**
     * The employee whose material or goods availability the list edits. saveMaterialsList adds or
     * removes this id in each material's emps string.
     */
    private int employeeId;

    /**
     * Shown in the edit dialog's color button when an item has color 0.
     */
    private int defaultColor;
    /**
     * Devices as stored when the screen opened, kept for closeWithSuccess. That method removes
     * entries from this list while working out which devices to log out.
     */
    private List<DeviceEntity> initialDevices;
    /**
     * The serialized custom field list values passed in by the caller. getListFromJson parses it,
     * and save() writes the edited list back as the "values" extra.
     */
    private String values;
    /**
     * Built in onCreate from the "source" string array. getAllEntities returns this list itself
     * rather than a copy.
     */
    private List<PlainListEntityBase> phonesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each branch below reads only the extras its kind needs. The other fields keep their
            // defaults.
            kind = bundle.getInt("kind", 0);

            if (kind == KIND_CUSTOM_FIELD_VALUES) {
                values = bundle.getString("values", "");
            } else if (kind == KIND_CUSTOM_FIELD) {
                customFieldTarget = bundle.getString("target");
                // A signed-in sub-account without admin rights may not edit custom fields. The
                // screen closes at once, before listViewHelper exists, which is why onDestroy
                // checks it for null.
                if (ChildAccountEntity.getCurrentAccountId() != 0 && !ChildAccountEntity.getCurrent().isAdmin()) {
                    finishCancel();
                    return;
                }
            } else if (kind == KIND_PHONES_LIST) {
                // Each phone title becomes an entity whose id and position equal its index. For
                // {"a","b"}, a gets 0/0 and b gets 1/1, so the initial order is the caller's
                // order.
                String[] source = bundle.getStringArray("source");
                phonesList = new ArrayList<>();
                int i = 0;
                for (String title : source) {
                    PlainListEntity entity = new PlainListEntity(title);
                    entity.id  = i;
                    entity.position = i;
                    phonesList.add(entity);
                    i++;
                }
            } else if (kind == KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST) {
                // Read only for the material and goods lists. For other kinds it stays 0.
                employeeId = bundle.getInt("employeeId", 0);
            }
            initialSelected = bundle.getString("selected", "");
        }

        // The helper must exist before loadData, because loadData hands it the data source and
        // getAllEntities may hide the main action button.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, getLayoutTemplate());
        listViewHelper.setUp(true, true);
        listViewHelper.setInviteUserToAddFirstEntity(true);
        // Selection lists (services, devices, materials, goods) have a fixed order. All other
        // kinds can be reordered by dragging.
        listViewHelper.setDraggableItems(isDraggable());
        // Only the devices list can produce a hint, and only when more devices exist than the paid
        // limit allows.
        Pair<String, Action0> pair = getPersistingHint();
        if (pair != null) {
            listViewHelper.setPersistingHint(pair.first, pair.second);
        }

        setTitle(getString(getTitleStringId()));

        defaultColor = getDefaultColor();
        if (kind == KIND_DEVICES_LIST) {
            // The snapshot is taken here, before any save() can overwrite the stored devices.
            initialDevices = DeviceEntity.getAll();
        }
        loadData();

        final PreferencePlainListActivity activity = this;

        // The lambdas forward to private methods. The tag is the MENU_VALUE_ constant attached in
        // fillContextMenuItems.
        listViewHelper.setContextMenuListener(
                (item, menu) -> activity.fillContextMenuItems(item, menu),
                (item, adapter, tag) -> activity.onContextMenuSelected(item, adapter, (int) tag));

        // The row binder reuses the view the helper passes in. onGetChildView caches its lookups
        // in a ViewHolder tag.
        listViewHelper.setChildViewFactory(
                (groupPosition, entity, convertView, isNew) -> activity.onGetChildView((int) groupPosition, entity,
                        convertView, (boolean) isNew));

        TextView textView = ((TextView)findViewById(R.id.addItemHint));
        // For custom fields with a target other than "client" or "book", getAddItemHintId returns
        // -1 instead of a string id.
        textView.setText(getString(getAddItemHintId()));

        TrackUtils.onAction(this, "Create", "kind", "" + kind);
    }

    @Override
    protected void onDestroy() {
        // Dispose and clear the list so the helper and the entities are no longer reachable from
        // this activity after it is destroyed. buttonTimeFrom is dropped too, because edit dialog
        // callbacks check it for null.
        if (listViewHelper != null) {
            listViewHelper.dispose();
        }
        listViewHelper = null;
        if (currentList != null) {
            currentList.clear();
        }
        currentList = null;
        buttonTimeFrom = null;
        super.onDestroy();
    }

    private Pair<String, Action0> getPersistingHint() {
        // Returns a text and an action only when the stored device count is above PaymentLogic's
        // maximum. Otherwise it returns null and no hint is set.
        if (kind == KIND_DEVICES_LIST) {
            int maxCount = PaymentLogic.getDevicesMaxCount();
            List<DeviceEntity> currentList = DeviceEntity.getAll();
            if (currentList == null) {
                return null;
            }
            int currentCount = currentList.size();
            if (maxCount < currentCount) {
                final int devicesMaxCount = maxCount;
                // The plan offered depends on the current device count. Three devices or fewer
                // give "MAIN", more give "FULL". With 2 allowed and 3 present, the hint offers
                // "MAIN".
                final String tariff = currentCount <= 3 ? "MAIN" : "FULL";
                return new Pair<>(String.format(getString(R.string.devices_limit_info), "" + devicesMaxCount),
                        new Action0() {
                            @Override
                            public void call() {
                                PaymentLogic.startPaymentWorkflow(PreferencePlainListActivity.this, tariff);
                            }
                        });
            }
        }
        return null;
    }

    private int getTitleStringId() {
        // Kinds not listed fall back to the app name.
        int titleId = R.string.app_name;

        switch (kind) {
            case KIND_SERVICE_CATEGORY:
                titleId = R.string.prefs_service_categories_list;
                break;
            case KIND_MATERIAL_CATEGORY:
                titleId = R.string.prefs_material_categories_list;
                break;
            case KIND_GOOD_CATEGORY:
                titleId = R.string.prefs_good_categories_list;
                break;
            case KIND_MATERIAL_LIST:
                titleId = R.string.all_materials;
                break;
            case KIND_GOODS_LIST:
                titleId = R.string.all_goods_title;
                break;

            case KIND_HEADER:
                titleId = R.string.prefs_headers_list;
                break;
            case KIND_USER_GROUP:
                titleId = R.string.prefs_user_groups_list;
                break;
            case KIND_CLIENT_DATES:
                titleId = R.string.prefs_wish_templates;
                break;

            case KIND_PRICE_CATEGORY:
                titleId = R.string.prefs_price_cat_list;
                break;
            case KIND_UNIT:
                titleId = R.string.material_units_title;
                break;
            case KIND_RESULT_TEXT:
                titleId = R.string.prefs_result_list;
                break;
            case KIND_RESULT_ACTION:
                titleId = R.string.action;
                break;
            case KIND_SMS_TEMPLATE:
                titleId = R.string.prefs_sendSMS_templates;
                break;

            case KIND_CUSTOM_FIELD:
                titleId = R.string.CustomFiledListTitle;
                break;
            case KIND_CUSTOM_FIELD_VALUES:
                titleId = R.string.custom_field_values_title;
                break;
            case KIND_MENU_ITEMS:
                titleId = R.string.menu_items_title;
                break;
            case KIND_CHILD_ACCOUNTS:
                titleId = R.string.menu_child_accounts_title;
                break;
            case KIND_SERVICES_LIST:
                titleId = R.string.services_text;
                break;
            case KIND_AWAITING_CLIENTS:
                titleId = R.string.awaiting_clients;
                break;
            case KIND_EVENT_APPEARANCE_ORDER:
                titleId = R.string.activity_pref_fastbooking_order_size;
                break;
            case KIND_COLORS:
                titleId = R.string.colors_order_title;
                break;
            case KIND_PHONES_LIST:
                titleId = R.string.phones_priority;
                break;
            case KIND_DEVICES_LIST:
                titleId = R.string.devices;
                break;
            case KIND_COMPANY_BRANCHES:
                titleId = R.string.company_branches;
                break;
        }
        return titleId;
    }

    private int getLayoutTemplate() {
        // Picks one of three row layouts. Checkbox-style lists use the menu-item layout, colors
        // use the color layout, and the rest use the service layout with color and subtitle.
        // onGetChildView looks up the view ids that belong to each layout.
        return kind == KIND_MENU_ITEMS || kind == KIND_SERVICES_LIST ||
                kind == KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST || kind == KIND_EVENT_APPEARANCE_ORDER ||
                kind == KIND_CUSTOM_FIELD || kind == KIND_DEVICES_LIST ? R.layout.item_menuitem_setting :
                kind == KIND_COLORS ? R.layout.item_color_draggable : R.layout.item_service_draggable;
    }

    private boolean isDraggable() {
        return !(kind == KIND_SERVICES_LIST || kind == KIND_DEVICES_LIST || kind == KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST);
    }

    private int getDefaultColor() {
        // Service categories and headers read their default from settings, with a theme color as
        // fallback. The other category-like kinds use the default button color. Unlisted kinds use
        // the event default.
        switch (kind) {
            case KIND_SERVICE_CATEGORY:
                return SettingsServices.getInt("defcolor_serv", ContextCompat.getColor(this, R.color.ev_color19));
            case KIND_MATERIAL_CATEGORY:
            case KIND_GOOD_CATEGORY:
            case KIND_USER_GROUP:
            case KIND_COMPANY_BRANCHES:
            case KIND_PRICE_CATEGORY:
            case KIND_UNIT:
            case KIND_RESULT_TEXT:
            case KIND_RESULT_ACTION:
            case KIND_SMS_TEMPLATE:
                return ContextCompat.getColor(this, R.color.button_default_bgcolor);
            case KIND_HEADER:
            default:
                return SettingsServices.getInt("defcolor_event", ContextCompat.getColor(this, R.color.ev_color3));
        }
    }

    private void loadData() {
        // The list is built only once. Later calls only repeat the custom field check and the
        // tracking call.
        if (currentList == null) {
            currentList = getAllEntities();
            listViewHelper.setDataSource(currentList);
        }

        if (kind == KIND_CUSTOM_FIELD || kind == KIND_CUSTOM_FIELD_VALUES) {
            // Here the check gets the activity as its argument. save() calls it with null and uses
            // the boolean it returns to decide whether to store custom fields.
            PaymentLogic.canUseCustomFields(this);
        }

        TrackUtils.onAction(this, "Load", "Cnt", "" + currentList.size());
    }

    private List<PlainListEntityBase> getAllEntities() {
        // Raw type, because each branch returns a list of a different entity class. All of them
        // are treated as PlainListEntityBase below.
        List list = null;
        switch (kind) {
            case KIND_SERVICE_CATEGORY:
                list = ServiceServices.getServiceCategoryEntities();
                break;
            case KIND_MATERIAL_CATEGORY:
                list = MaterialServices.getMaterialCategoryEntities(0);
                break;
            case KIND_GOOD_CATEGORY:
                list = MaterialServices.getMaterialCategoryEntities(1);
                break;
            case KIND_HEADER:
                list = EventHeader.getAll();
                break;
            case KIND_USER_GROUP:
                list = ClientServices.getClientCategoryEntities();
                break;
            case KIND_CLIENT_DATES:
                list = ClientDateCategory.getAll();
                break;
            case KIND_PRICE_CATEGORY:
                list = PriceCategory.getAll();
                break;
            case KIND_UNIT:
                list = UnitEntity.getAll();
                break;
            case KIND_RESULT_TEXT:
                list = EventResultText.getAll();
                break;
            case KIND_RESULT_ACTION:
                list = EventResultAction.getAll();
                break;
            case KIND_SMS_TEMPLATE:
                list = SmsTemplateEntity.getAll();
                break;
            case KIND_CUSTOM_FIELD:
                list = CustomFieldEntity.getAll(customFieldTarget);
                // With the Evernote setting off, visible Evernote fields are marked hidden. This
                // changes only the loaded entities, until save() stores them.
                if (!SettingsServices.getBool("evernote", false)) {
                    for (CustomFieldEntity entity : (List<CustomFieldEntity>) list) {
                        if (!entity.hidden && (entity.fldType == CustomFieldEntity.FLD_TYPE_EVENT_EVERNOTE || entity.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE)) {
                            entity.hidden = true;
                        }
                    }
                }
                // Custom fields request storage and location permissions with an explanatory
                // string. The list loads either way.
                ensureHavePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        R.string.extra_permission_required6, 0, null, null);
                break;
            case KIND_CUSTOM_FIELD_VALUES:
                list = CustomFieldListValueEntity.getListFromJson(values);
                break;
            case KIND_MENU_ITEMS:
                list = NavigationMenuItemSetting.getAll();
                // Kinds that only reorder or toggle existing items hide the add button.
                setMainActionButtonVisible(false);
                break;
            case KIND_CHILD_ACCOUNTS:
                list = ChildAccountEntity.getAll();
                break;
            case KIND_SERVICES_LIST:
                ServiceServices bl = new ServiceServices();
                list = bl.getAllServicesAsPlainEntities(initialSelected);
                setMainActionButtonVisible(false);
                break;
            case KIND_AWAITING_CLIENTS:
                list = AwaitingClientEntity.getAll();
                // for the new arrived records set color
                int unreadNewCount = ExtendedPreferences.getInt("unread_awaits", 0);
                // Colors the newest records, counted from the end of the list, as many as the
                // stored unread count. With 10 records and 3 unread, indexes 9, 8 and 7 get the
                // theme color. The counter is then reset, so the coloring shows only on this load.
                for (int i = list.size() - 1, j = 0; i >= 0 && j < unreadNewCount; i--, j++) {
                    ((AwaitingClientEntity)list.get(i)).color = ContextCompat.getColor(this, R.color.apptheme_color);
                }
                ExtendedPreferences.putInt("unread_awaits", 0);
                break;
            case KIND_EVENT_APPEARANCE_ORDER:
                list = SettingsServices.getEventAppearanceOrderList();
                setMainActionButtonVisible(false);
                break;
            case KIND_COLORS:
                list = ColorEntity.getAll();
                setMainActionButtonVisible(false);
                break;
            case KIND_PHONES_LIST:
                setMainActionButtonVisible(false);
                // Returns phonesList itself. It skips the copy below, so edits change that list
                // directly.
                return phonesList;
            case KIND_DEVICES_LIST:
                list = DeviceEntity.getAll();
                setMainActionButtonVisible(false);
                break;
            case KIND_COMPANY_BRANCHES:
                list = CompanyBranchEntity.getAll();
                break;
            case KIND_MATERIAL_LIST:
                list = new MaterialServices().getAllMaterialsAsPlainEntities(employeeId, 0);
                setMainActionButtonVisible(false);
                break;
            case KIND_GOODS_LIST:
                list = new MaterialServices().getAllMaterialsAsPlainEntities(employeeId, 1);
                setMainActionButtonVisible(false);
                break;
        }

        // The helper gets a new ArrayList holding the same entities. Adding or removing rows does
        // not change the list the store returned.
        List<PlainListEntityBase> result = new ArrayList<>();
        result.addAll(list);
        return result;
    }

    private int getAddItemHintId() {
        int hintId = R.string.app_name;
        switch (kind) {
            case KIND_SERVICE_CATEGORY:
            case KIND_MATERIAL_CATEGORY:
            case KIND_GOOD_CATEGORY:
                hintId = R.string.add_categories_hint;
                break;
            case KIND_HEADER:
                hintId = R.string.add_headers_hint;
                break;
            case KIND_USER_GROUP:
                hintId = R.string.add_user_groups_hint;
                break;
            case KIND_CLIENT_DATES:
                hintId = R.string.add_wishes_templates_hint;
                break;
            case KIND_PRICE_CATEGORY:
                hintId = R.string.add_price_categories_hint;
                break;
            case KIND_UNIT:
                hintId = R.string.add_units_hint;
                break;
            case KIND_RESULT_TEXT:
                hintId = R.string.add_result_text_hint;
                break;
            case KIND_RESULT_ACTION:
                hintId = R.string.add_results_action_hint;
                break;
            case KIND_SMS_TEMPLATE:
                hintId = R.string.add_sms_templates;
                break;
            case KIND_CUSTOM_FIELD:
                // Only "client" and "book" targets have a hint. Any other target yields -1.
                hintId = "client".equals(customFieldTarget) ? R.string.add_custom_field_hint :
                        "book".equals(customFieldTarget) ? R.string.add_custom_field_booking_hint : -1;
                break;
            case KIND_CUSTOM_FIELD_VALUES:
                hintId = R.string.add_custom_field_values;
                break;
            case KIND_CHILD_ACCOUNTS:
                hintId = R.string.add_employees_hint;
                break;
            case KIND_AWAITING_CLIENTS:
                hintId = R.string.add_awaitings_hint;
                break;
            case KIND_COMPANY_BRANCHES:
                hintId = R.string.company_branch_hint;
                break;
        }

        return hintId;
    }

    private void closeWithSuccess() {
        // Becomes false only when the device check fails. The caller then receives
        // RESULT_FIRST_USER instead of RESULT_OK.
        boolean closeWithSuccess = true;
        if (!dataSaved) {
            // The stored devices are read when the screen opens, before any save() overwrites
            // them, so oldDevices reflects the state before this screen's edits.
            List<DeviceEntity> oldDevices = initialDevices;
            save();
            // Employee changes can change dates computed for accounts, so all of them are
            // recalculated after saving.
            if (kind == KIND_CHILD_ACCOUNTS) {
                DatesServices.recalculateAllDates(null, null);
            } else if (kind == KIND_DEVICES_LIST) {
                // The device check runs after save(), so it sees the edited active flags.
                if (!AccountUtils.checkDevice(false)) {
                    closeWithSuccess = false;
                }
                // Goes backwards so that remove(i) does not shift entries not yet visited. A
                // device is kept for logout only when it is missing from the edited list, or when
                // it is now inactive and was active before. For example, old [A active, B active]
                // and new [A active, B inactive] leave only B, which is then logged out.
                for (int i = oldDevices.size() - 1; i >= 0; i--) {
                    DeviceEntity oldItem = oldDevices.get(i);
                    for (int j = 0; j < currentList.size(); j++) {
                        if (TextUtils.equals(oldItem.idString, ((DeviceEntity)currentList.get(j)).idString)) {
                            if (oldItem.isActive == ((DeviceEntity)currentList.get(j)).isActive || ((DeviceEntity)currentList.get(j)).isActive) {
                                oldDevices.remove(i);
                            }
                            break;
                        }
                    }
                }
                AccountServices.logoutDevices(oldDevices);
            }
            dataSaved = true;
            // Each successful close starts a data sync, so the saved lists reach the server.
            DataSynchService.start(this);

        }
        // The original intent is returned, carrying any extras that save() put into it, such as
        // "values", "selected" or "result".
        setResult(closeWithSuccess ? RESULT_OK : RESULT_FIRST_USER, getIntent());
        finish();
    }

    private void updateCurrentListFromForm() {
        // Picks up the helper's current data source, which holds drag reorders and inserted items.
        currentList = listViewHelper.getDataSource();
    }

    private void save() {
        updateCurrentListFromForm();
        // Positions are renumbered from the on-screen order before writing. After a drag to [C, A,
        // B], C gets 0, A gets 1 and B gets 2.
        int i = 0;
        for(PlainListEntityBase entity : currentList) {
            entity.position = i++;
        }

        switch (kind) {
            case KIND_SERVICE_CATEGORY:
                ServiceServices.saveAllServiceCategories(currentList);
                break;
            case KIND_MATERIAL_CATEGORY:
                MaterialServices.saveAllMaterialCategories(0, currentList);
                break;
            case KIND_GOOD_CATEGORY:
                MaterialServices.saveAllMaterialCategories(1, currentList);
                break;
            case KIND_MATERIAL_LIST:
            case KIND_GOODS_LIST:
                saveMaterialsList();
                break;
            case KIND_HEADER:
                EventHeader.saveAll(currentList);
                break;
            case KIND_USER_GROUP:
                ClientServices.saveAllClientCategories(currentList);
                break;
            case KIND_CLIENT_DATES:
                ClientDateCategory.saveAll(currentList);
                break;
            case KIND_PRICE_CATEGORY:
                PriceCategory.saveAll(currentList);
                break;
            case KIND_UNIT:
                UnitEntity.saveAll(currentList);
                break;
            case KIND_RESULT_TEXT:
                EventResultText.saveAll(currentList);
                break;
            case KIND_RESULT_ACTION:
                EventResultAction.saveAll(currentList);
                break;
            case KIND_SMS_TEMPLATE:
                SmsTemplateEntity.saveAll(currentList);
                break;
            case KIND_CUSTOM_FIELD:
                // Custom fields and their list values are written only while PaymentLogic allows
                // custom fields. Otherwise the edits are not stored.
                if (PaymentLogic.canUseCustomFields(null)) {
                    CustomFieldEntity.saveAll(currentList, customFieldTarget);
                }
                break;
            case KIND_CUSTOM_FIELD_VALUES:
                if (PaymentLogic.canUseCustomFields(null)) {
                    String newValue = CustomFieldListValueEntity.saveListToString(currentList);
                    // List values are not stored here. The serialized text goes back to the caller
                    // as the "values" extra with RESULT_OK.
                    getIntent().putExtra("values", newValue);
                    setResult(RESULT_OK, getIntent());
                }
                break;
            case KIND_MENU_ITEMS:
                NavigationMenuItemSetting.saveAll(currentList);
                // Stores the time of this change under "ic".
                ExtendedPreferences.putLong("ic", System.currentTimeMillis());
                break;
            case KIND_CHILD_ACCOUNTS:
                // A list holding only the main account (id 0) has that account marked available
                // online before saving.
                if (currentList.size() == 1 && currentList.get(0).id == 0) {
                    ((ChildAccountEntity)currentList.get(0)).availableForOnline = true;
                }
                ChildAccountEntity.saveAll(currentList);
                // "child_to_show" goes from null to an empty string once any account exists, and
                // back to null when the list is empty. Other values are left as they are.
                String idToShow = ExtendedPreferences.get("child_to_show", null);
                if (idToShow == null && currentList.size() > 0) {
                    ExtendedPreferences.put("child_to_show", "");
                } else if (idToShow != null && currentList.size() == 0) {
                    ExtendedPreferences.put("child_to_show", null);
                }
                break;
            case KIND_SERVICES_LIST:
                saveIdList();
                break;
            case KIND_AWAITING_CLIENTS:
                AwaitingClientEntity.saveAll(currentList);
                break;
            case KIND_EVENT_APPEARANCE_ORDER:
                SettingsServices.saveEventAppearanceOrder(currentList);
                break;
            case KIND_COLORS:
                ColorEntity.saveAll(currentList);
                break;
            case KIND_PHONES_LIST:
                // user does not save this list, he simply processed it and list should be returned in the intent
                List<PlainListEntityBase> sorted = new ArrayList<PlainListEntityBase>(currentList);
                Collections.sort(sorted, new Comparator<PlainListEntityBase>() {
                    @Override
                    public int compare(PlainListEntityBase lhs, PlainListEntityBase rhs) {
                        return lhs.position < rhs.position ? -1 : (lhs.position > rhs.position ? 1 : 0);
                    }
                });
                // Positions were just renumbered to match indexes, so walking currentList gives
                // titles in the order the user arranged. Three phones dragged to [b, a, c] return
                // {"b","a","c"} under "result".
                String[] out = new String[currentList.size()];
                int k = 0;
                for (PlainListEntityBase entity : currentList) {
                    out[k++] = entity.getTitle();
                }
                getIntent().putExtra("result", out);
                break;
            case KIND_DEVICES_LIST:
                DeviceEntity.saveAll(currentList);
                break;
            case KIND_COMPANY_BRANCHES:
                CompanyBranchEntity.saveAll(currentList);
                break;
        }
    }

    private void saveIdList() {
        // Builds a ";"-joined list of the ids of checked services.
        StringBuilder result = new StringBuilder();
        boolean hasNotSelected = false;
        for (PlainListEntityBase item : currentList) {
            SimplePlainListEntity entity = (SimplePlainListEntity) item;
            if (entity.isOn) {
                result.append(entity.idString).append(";");
            } else {
                hasNotSelected = true;
            }
        }
        // When every service is checked the result is an empty string rather than the full list.
        // Checked a and c with b unchecked give "a;c", and all checked give "".
        if (!hasNotSelected) {
            result.setLength(0);
        }
        // Drops the trailing separator left by the loop.
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        getIntent().putExtra("selected", result.toString());
    }

    private void saveMaterialsList() {
        List<MaterialSynchEntity> changed = new ArrayList<>();
        // Builds ";0;1;2;"-style text of all account ids, used when an unrestricted material is
        // first limited.
        StringBuilder all = new StringBuilder(";");
        for (int id : ChildAccountEntity.getAllIdsAsArray()) {
            all.append("" + id).append(";");
        }
        String txtAll = all.toString();
        boolean hasNotSelected = false;
        for (PlainListEntityBase item : currentList) {
            SimplePlainListEntity entity = (SimplePlainListEntity) item;
            MaterialSynchEntity storedEntity = (MaterialSynchEntity) entity.entity;
            // Every emps string keeps each id wrapped in semicolons, so replacing ";id;" cannot
            // hit a longer id that contains the same digits.
            String employees = "" + employeeId;
            boolean isAvailable = storedEntity.isAvailableForEmployee(employees);
            // A material is written only when its checkbox differs from its stored availability,
            // and changed collects only those.
            if (entity.isOn != isAvailable) {
                if (entity.isOn) {
                    // To allow the employee, the id is appended. ";0;" becomes ";0;1;" for
                    // employeeId 1, and an empty emps becomes ";1;".
                    if (!TextUtils.isEmpty(storedEntity.emps)) {
                        storedEntity.emps += employees + ";";
                    } else {
                        storedEntity.emps = ";" + employees + ";";
                    }
                } else {
                    // To remove the employee from an empty emps, it is first expanded to all
                    // account ids. With accounts 0, 1 and 2 and employeeId 1, ";0;1;2;" becomes
                    // ";0;2;".
                    if (TextUtils.isEmpty(storedEntity.emps)) {
                        storedEntity.emps = txtAll;
                    }
                    storedEntity.emps = storedEntity.emps.replace(";" + employees + ";", ";");
                }
                changed.add(storedEntity);
            }
            if (!entity.isOn) {
                hasNotSelected = true;
            }
        }
        MaterialServices bl = new MaterialServices();
        bl.insertOrUpdate(changed);

        // Here "selected" is a boolean that is true when at least one material is unchecked,
        // unlike the services list's id string.
        getIntent().putExtra("selected", hasNotSelected);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each return to the screen allows closeWithSuccess to save and sync once more.
        dataSaved = false;
    }

    @Override
    protected void onStop() {
        // Saving on every stop keeps the edits when another activity opens or the app goes to the
        // background, even without a back press.
        save();
        super.onStop();
    }

    // used to prohibit deleting special records (default price category, used wish templates, admin account)
    private boolean canRemoveItem(PlainListEntityBase entity) {
        // The default price category cannot be deleted, and a snackbar says so.
        if (kind == KIND_PRICE_CATEGORY && entity.id == PriceCategory.getDefaultId()) {
            GUIUtils.makeSnack(listViewHelper.listView, R.string.unable_delete_default_category, 0).show();
            return false;
        }
        // A wish template cannot be deleted while client dates still refer to it.
        if (kind == KIND_CLIENT_DATES && ClientDatesDA.getInstance().getByTemplateId(entity.id).size() > 0) {
            GUIUtils.makeSnack(listViewHelper.listView, R.string.unable_delete_dates_template, 0).show();
            return false;
        }
        // The main account (id 0) cannot be removed while other accounts exist. Nothing is shown
        // to the user in this case.
        if (kind == KIND_CHILD_ACCOUNTS && ((ChildAccountEntity)entity).id == 0 && currentList.size() > 1) {
            return false;
        }
        return true;
    }

    private void onContextMenuSelected(PlainListEntityBase item, RecyclerListAdapter adapter, int tag) {
        switch ((int) tag) {
            case MENU_VALUE_EDIT: {
                editSelectedItem(item, 0);
                break;
            }
            case MENU_VALUE_MOVE_TO_TOP: {
                // Moves go through the helper, so the adapter and its data source stay in step.
                // The new order is stored by the next save().
                listViewHelper.moveElementToPosition(item, 0);
                break;
            }
            case MENU_VALUE_MOVE_TO_BOTTOM: {
                listViewHelper.moveElementToPosition(item, adapter.getItemCount() - 1);
                break;
            }
            case MENU_VALUE_DELETE: {
                // Refreshed first, so canRemoveItem sees the current size for the main account
                // rule.
                updateCurrentListFromForm();
                if (!canRemoveItem(item)) {
                    break;
                }
                // onDiscard asks for confirmation. If onDiscardItem returns true, the item leaves
                // the list at once. Custom fields and accounts return false and remove the item
                // themselves later.
                onDiscard(item, new Func1<PlainListEntityBase, Boolean>() {
                    @Override
                    public Boolean call(PlainListEntityBase listEntityBase) {
                        return onDiscardItem(listEntityBase);
                    }
                });
                break;
            }
        }
    }

    private String fillContextMenuItems(PlainListEntityBase item, ArrayList<Pair<Integer, String>> menuItems) {
        // Edit and delete are offered only for lists whose items the user owns. Selection,
        // ordering and device lists allow moving only.
        boolean canChange = kind != KIND_MENU_ITEMS && kind != KIND_DEVICES_LIST && kind != KIND_SERVICES_LIST && kind != KIND_MATERIAL_LIST && kind != KIND_GOODS_LIST
                && kind != KIND_EVENT_APPEARANCE_ORDER && kind != KIND_COLORS && kind != KIND_PHONES_LIST;
        // Custom fields with a negative type, and the blacklist client group, cannot be edited or
        // deleted.
        if (kind == KIND_CUSTOM_FIELD && ((CustomFieldEntity)item).fldType < 0) {
            canChange = false;
        }
        if (kind == KIND_USER_GROUP && ((ClientCategory)item).id == ClientCategory.BlackListId) {
            canChange = false;
        }
        if (canChange) {
            menuItems.add(new Pair<Integer, String>(MENU_VALUE_EDIT, getString(R.string.change)));
        }
        menuItems.add(new Pair<Integer, String>(MENU_VALUE_MOVE_TO_TOP, getString(R.string.move_to_top)));
        menuItems.add(new Pair<Integer, String>(MENU_VALUE_MOVE_TO_BOTTOM, getString(R.string.move_to_bottom)));
        // For accounts, delete is offered on non-main accounts, or on the main account when it is
        // the only one, matching canRemoveItem.
        if (kind == KIND_CHILD_ACCOUNTS) {
            if (((ChildAccountEntity)item).id != 0 || currentList.size() == 1) {
                menuItems.add(new Pair<Integer, String>(MENU_VALUE_DELETE, getString(R.string.delete)));
            }
        } else if (canChange) {
            menuItems.add(new Pair<Integer, String>(MENU_VALUE_DELETE, getString(kind == KIND_USER_GROUP ? R.string.remove_from_list : R.string.delete)));
        }
        return null;
    }

    private View onGetChildView(final int groupPosition, final PlainListEntityBase entity, View ci, boolean isLastChild) {
        ViewHolder holder;
        // The holder is stored in a view tag, so recycled views skip the findViewById calls and
        // keep the click listener set up when the holder was made.
        if (ci.getTag(R.string.itemHolderTag) instanceof ViewHolder) {
            holder = (ViewHolder)ci.getTag(R.string.itemHolderTag);
        } else {
            holder = new ViewHolder();
            holder.dragger = ci.findViewById(R.id.dragger);
            holder.title = (TextView) ci.findViewById(R.id.titleTextView);
            holder.itemLayout = (LinearLayout) ci.findViewById(R.id.itemLayout);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lists without checkboxes open the editor on a click. Checkbox lists,
                    // including custom fields, toggle through processSelectOptionClick instead.
                    if (kind != KIND_MENU_ITEMS && kind != KIND_DEVICES_LIST && kind != KIND_SERVICES_LIST && kind != KIND_MATERIAL_LIST && kind != KIND_GOODS_LIST
                            && kind != KIND_EVENT_APPEARANCE_ORDER && kind != KIND_CUSTOM_FIELD && kind != KIND_DEVICES_LIST) {
                        // The entity comes from the layout's tag, which is set again on every
                        // bind, so a recycled row acts on the item it currently shows.
                        onItemClick((PlainListEntityBase)v.getTag());
                        return;
                    }
                    ImageView imageView = (ImageView) v.findViewById(R.id.visibleImage);
                    Boolean isBackgroundNew = processSelectOptionClick(kind, imageView.getTag());
                    // Null means nothing changed, so the icon and the adapter are left as they
                    // are.
                    if (isBackgroundNew == null) {
                        return;
                    }
                    imageView.setImageResource(isBackgroundNew ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
                    listViewHelper.getAdapter().notifyDataSetChanged();
                }
            });
            // Which holder fields are filled depends on kind. The binding code below reads only
            // the fields set up for that kind.
            if (kind == KIND_MENU_ITEMS || kind == KIND_DEVICES_LIST || kind == KIND_SERVICES_LIST || kind == KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST
                    || kind == KIND_EVENT_APPEARANCE_ORDER || kind == KIND_CUSTOM_FIELD || kind == KIND_DEVICES_LIST) {
                holder.image1 = (ImageView) ci.findViewById(R.id.navImage);
                holder.image2 = (ImageView) ci.findViewById(R.id.visibleImage);
            } else if (kind == KIND_AWAITING_CLIENTS) {
                holder.actionButton = ci.findViewById(R.id.actionButton);
                holder.actionButton.setVisibility(View.VISIBLE);
                // This tag is set again on every bind further down, so a reused row points at its
                // current item.
                holder.actionButton.setTag(entity);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemActionButtonClick((PlainListEntityBase) view.getTag());
                    }
                });
                holder.color = (ImageView) ci.findViewById(R.id.colorImageView);
                holder.subtitle = (TextView) ci.findViewById(R.id.subtitleTextView);
            } else if (kind == KIND_COLORS) {
                holder.color = (ImageView) ci.findViewById(R.id.colorImageView);
            } else {
                holder.color = (ImageView) ci.findViewById(R.id.colorImageView);
                holder.subtitle = (TextView) ci.findViewById(R.id.subtitleTextView);
            }

            ci.setTag(R.string.itemHolderTag, holder);
        }
        ci.setTag(R.string.itemValueTag, entity);
        // The click listener created above reads this tag.
        holder.itemLayout.setTag(entity);

        holder.dragger.setVisibility(listViewHelper.isDraggableItems() ? View.VISIBLE : View.GONE);

        holder.title.setText(entity.getTitle());

        if (kind == KIND_MENU_ITEMS) {
            NavigationMenuItemSetting item = (NavigationMenuItemSetting)entity;
            holder.image1.setImageResource(item.getImageResId());
            holder.image2.setTag(item);
            holder.image2.setImageResource(item.hidden ? R.drawable.vector_checkbox : R.drawable.vector_checkbox_active);
        }
        if (kind == KIND_DEVICES_LIST) {
            DeviceEntity item = (DeviceEntity) entity;
            // Only the main device gets an icon. The other rows get resource 0.
            holder.image1.setImageResource(item.isMainDevice() ? R.drawable.vector_sms : 0);
            holder.image2.setTag(item);
            holder.image2.setImageResource(item.isActive ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
        } else if (kind == KIND_COLORS) {
            ColorEntity item = (ColorEntity) entity;
            GUIUtils.setImageColor(holder.color, ContextCompat.getColor(this, item.getColor()));
        } else if (kind == KIND_CUSTOM_FIELD) {
            CustomFieldEntity item = (CustomFieldEntity)entity;
            holder.image1.setImageResource(item.getImageResourceId());
            // The visibility checkbox appears only for fields that canHide allows to be hidden. It
            // is checked when the field is visible.
            holder.image2.setVisibility(item.canHide(null) ? View.VISIBLE : View.GONE);
            holder.image2.setTag(item);
            holder.image2.setImageResource(item.hidden ? R.drawable.vector_checkbox : R.drawable.vector_checkbox_active);
        } else if (kind == KIND_SERVICES_LIST || kind == KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST) {
            SimplePlainListEntity sentity = (SimplePlainListEntity)entity;
            holder.image1.setImageResource(R.drawable.small_circle);
            GUIUtils.setImageColor(holder.image1, sentity.color);
            holder.image2.setTag(sentity);
            holder.image2.setImageResource(sentity.isOn ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
        } else if (kind == KIND_EVENT_APPEARANCE_ORDER) {
            SimplePlainListEntity sentity = (SimplePlainListEntity)entity;
            holder.image1.setImageResource(SettingsServices.getImageForAppearanceOrderField(sentity.idString));
            holder.image2.setTag(sentity);
            holder.image2.setImageResource(sentity.isOn ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
        } else {
            // Errors while binding the color, subtitle or action button are recorded with the kind
            // and do not stop the row from being returned.
            try {
                if (holder.color != null) {
                    GUIUtils.setVectorImageColor(holder.color, entity.color);
                    // Items with color 0 show no color mark.
                    holder.color.setVisibility(entity.color == 0 ? View.GONE : View.VISIBLE);
                }

                if (holder.subtitle != null) {
                    String subtitle = entity.getSubtitle();
                    holder.subtitle.setVisibility(!TextUtils.isEmpty(subtitle) ? View.VISIBLE : View.GONE);
                    holder.subtitle.setText(subtitle);
                }

                if (kind == KIND_AWAITING_CLIENTS) {
                    holder.actionButton.setTag(entity);
                }
            } catch (Exception e) {
                ErrorServices.save(e, "kind=" + kind);
            }

        }
        return ci;
    }

    private void onItemActionButtonClick(PlainListEntityBase item) {
        if (kind == KIND_AWAITING_CLIENTS) {
            final AwaitingClientEntity client = (AwaitingClientEntity) item;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // The panel is kept in a field so that onActivityResult can update its services text
            // after the service picker returns. Dismissing the dialog clears it.
            awaitingClientEditPanel = getAwaitingClientEditPanel(this, client);
            builder.setView(awaitingClientEditPanel);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TextView durationTextView = awaitingClientEditPanel.findViewById(R.id.durationTextView);
                    EditText commentEditText = awaitingClientEditPanel.findViewById(R.id.commentEditText);
                    TextView servicesTextView = awaitingClientEditPanel.findViewById(R.id.servicesTextView);
                    TextView timeFromTextView = awaitingClientEditPanel.findViewById(R.id.timeFromTextView);
                    TextView timeToTextView = awaitingClientEditPanel.findViewById(R.id.timeToTextView);
                    GUIUtils.hideKeyboard(commentEditText);
                    // The edited values are read back from the view tags the panel keeps: the
                    // services id string, the start times as milliseconds from day start, and the
                    // duration.
                    client.services = servicesTextView.getTag().toString();
                    client.startTimeFrom = (Long) timeFromTextView.getTag();
                    client.startTimeTo = (Long) timeToTextView.getTag();
                    client.description = commentEditText.getText().toString();
                    client.duration = (Integer) durationTextView.getTag();
                    // Only the in-memory entity changes here. It is stored by the next save().
                    listViewHelper.getAdapter().notifyDataSetChanged();
                    dialog.cancel();
                }
            });
            // A builder keeps one negative button, so this handler, which hides the keyboard,
            // replaces the earlier one.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    GUIUtils.hideKeyboard(awaitingClientEditPanel.findViewById(R.id.commentEditText));
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    awaitingClientEditPanel = null;
                }
            });
            builder.show();
        }
    }

    private Boolean processSelectOptionClick(int kind, Object tag) {
        // Returns the item's new checked state, or null to leave the row as it is. Menu items
        // change only when processChangeHiddenState accepts the change, and the checkbox shows
        // "not hidden".
        if (kind == KIND_MENU_ITEMS) {
            NavigationMenuItemSetting item = (NavigationMenuItemSetting) tag;
            if (!item.processChangeHiddenState(this, !item.hidden, listViewHelper.listView)) {
                return null;
            }
            item.hidden = !item.hidden;
            return !item.hidden;
        } else if (kind == KIND_SERVICES_LIST || kind == KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST) {
            SimplePlainListEntity item = (SimplePlainListEntity)tag;
            item.isOn = !item.isOn;
            return item.isOn;
        } else if (kind == KIND_DEVICES_LIST) {
            DeviceEntity entity = (DeviceEntity) tag;
            entity.isActive = !entity.isActive;
            return entity.isActive;
        } else if (kind == KIND_CUSTOM_FIELD) {
            try {
                CustomFieldEntity item = (CustomFieldEntity) tag;
                // Custom fields with a type of 0 or more open the editor on a click. Negative-type
                // fields only toggle visibility.
                if (item.fldType >= 0) {
                    onItemClick(item);
                    return null;
                }
                if (!item.canHide(this)) {
                    return null;
                }
                item.hidden = !item.hidden;
                // Making an Evernote field visible may turn on the Evernote setting and start
                // sign-in.
                onStateChanged(item);
                return !item.hidden;
            } catch (IllegalArgumentException e) {
                finishCancel();
                return false;
            }
        } else if (kind == KIND_EVENT_APPEARANCE_ORDER) {
            SimplePlainListEntity item = (SimplePlainListEntity)tag;
            // The "[h]" entry of the appearance order always stays on. Clicking it cannot turn it
            // off.
            if ("[h]".equals(item.idString)) {
                item.isOn = true;
            } else {
                item.isOn = !item.isOn;
            }
            return item.isOn;
        }
        return null;
    }

    private String onItemClick(PlainListEntityBase entity) {
        // Colors and phones cannot be edited. Negative-type custom fields, the blacklist group,
        // and admin accounts seen from a sub-account are refused here too, the last with a
        // snackbar.
        if (kind == KIND_COLORS || kind == KIND_PHONES_LIST) {
            // do nothing
            return null;
        } else if (kind == KIND_CUSTOM_FIELD) {
            if (((CustomFieldEntity)entity).fldType < 0) {
                return null;
            }
        } else if (kind == KIND_CHILD_ACCOUNTS) {
            if (ChildAccountEntity.getCurrentAccountId() != 0 && ((ChildAccountEntity)entity).isAdmin()) {
                GUIUtils.makeSnack(listViewHelper.listView, getString(R.string.no_permissions), 0).show();
                return null;
            }
        } else if (kind == KIND_USER_GROUP) {
            if (((ClientCategory) entity).id == ClientCategory.BlackListId) {
                return null;
            }
        }

        // Checkbox-only kinds never open the editor, even if this is reached for them.
        if (kind != KIND_MENU_ITEMS && kind != KIND_DEVICES_LIST && kind != KIND_SERVICES_LIST && kind != KIND_MATERIAL_LIST
                && kind != KIND_GOODS_LIST && kind != KIND_EVENT_APPEARANCE_ORDER) {
            editSelectedItem(entity, 0);
        }

        return null;
    }

    private void onStateChanged(CustomFieldEntity entity) {
        // Fires only when an Evernote field has just become visible while the Evernote setting is
        // off. It switches the setting on and starts authentication from this activity.
        if (kind == KIND_CUSTOM_FIELD && !entity.hidden && (entity.fldType == CustomFieldEntity.FLD_TYPE_EVENT_EVERNOTE ||
                entity.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE) && !SettingsServices.getBool("evernote", false)) {
            SettingsServices.setBool("evernote", true);
            EvernoteHelper.authenticate(this);
        }
    }

    private void editSelectedItem(PlainListEntityBase item, int extra) {
        // Saving first stores the current order and lets editors see data that matches the stored
        // state.
        save();
        int foundPosition = currentList.indexOf(item);
        // A null item means "add". A new entity is made and its position is the end of the list.
        boolean isAdd = item == null;
        if (isAdd) {
            item = getNewEntity(extra);
            // Null means this kind has no factory, or the waiting list is full at 200, and the
            // user is told there are too many elements.
            if (item == null) {
                GUIUtils.makeSnack(listViewHelper.listView, getString(R.string.too_many_elements), 0).show();
                return;
            }
            foundPosition = currentList.size();
        }
        // Shared with onActivityResult and the OK handler. A position equal to the list size tells
        // them the item is new.
        currentPosition = foundPosition;

        // Headers, result actions, accounts, custom fields and waiting clients are edited in their
        // own activities. Every other kind uses the inline dialog below.
        if (startSpecialEditor(kind, item, isAdd)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        FrameLayout container = new FrameLayout(this);
        builder.setView(container);

        AlertDialog dialog = builder.create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        // The layout is inflated into the dialog's container, so the dialog exists before its
        // buttons can refer to it.
        View customView = inflater.inflate(R.layout.dialog_edit_header, container);

        TextView titleTextView = customView.findViewById(R.id.titleTextView);
        int titleId = getEditDialogTitleId();
        // A title id of 0 or less hides the title, as it does for wish templates.
        if (titleId > 0) {
            titleTextView.setText(getString(titleId));
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        final EditText input = customView.findViewById(R.id.inputEditText);
        input.setText(item.getTitle());
        GUIUtils.showKeyboard(input, true);
        final LinearLayout colorChooserButton = customView.findViewById(R.id.colorChooserButton);
        final ImageView colorChooserButtonImage = customView.findViewById(R.id.colorChooserButtonImage);
        // The button's tag carries the chosen color, and the OK handler reads it back. A stored
        // color of 0 is shown as the default color but is kept as 0 unless the user picks one.
        colorChooserButtonImage.setColorFilter(item.color == 0 ? defaultColor : item.color);
        colorChooserButton.setTag(item.color);
        colorChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChooseColorDialog().show(PreferencePlainListActivity.this,
                        (color, tag) -> onColorChoosed(color, tag), null);
                GUIUtils.hideKeyboard(input);
            }

            String onColorChoosed(Integer color, Object tag) {
                colorChooserButtonImage.setColorFilter(color);
                colorChooserButton.setTag(color);
                return null;
            }
        });

        final SwitchCompat isDefaultSwitch = customView.findViewById(R.id.isDefaultSwitch);
        final EditText subtitleEditText = customView.findViewById(R.id.subtitleEditText);
        EditText subtitle2EditText = customView.findViewById(R.id.subtitle2EditText);
        if (kind == KIND_RESULT_TEXT) {
            subtitleEditText.setVisibility(View.VISIBLE);
            subtitleEditText.setText(item.getSubtitle());
        }
        if (kind == KIND_COMPANY_BRANCHES) {
            CompanyBranchEntity cbe = (CompanyBranchEntity)item;
            subtitleEditText.setVisibility(View.VISIBLE);
            subtitleEditText.setText(cbe.getSubtitle());
            subtitle2EditText.setVisibility(View.VISIBLE);
            subtitle2EditText.setHint(getString(R.string.text_in_messages));
            subtitle2EditText.setText(cbe.getMessageText());
        } else if (kind == KIND_USER_GROUP) {
            isDefaultSwitch.setVisibility(View.VISIBLE);
            ClientCategory cc = (ClientCategory) item;
            isDefaultSwitch.setChecked(cc.isDefault);
            subtitleEditText.setVisibility(View.VISIBLE);
            subtitleEditText.setText(cc.description);
        } else if (kind == KIND_PRICE_CATEGORY) {
            isDefaultSwitch.setVisibility(View.VISIBLE);
            PriceCategory cc = (PriceCategory) item;
            isDefaultSwitch.setChecked(cc.id == PriceCategory.getDefaultId());
            subtitleEditText.setVisibility(View.VISIBLE);
            subtitleEditText.setText(cc.description);
        } else if (kind == KIND_UNIT) {
            colorChooserButton.setVisibility(View.GONE);
        } else if (kind == KIND_SMS_TEMPLATE) {
            // The SMS field helpers appear only if the layout has them. Each "SMS_TAG" view
            // inserts its own text at the cursor, and the choose button, offered only when
            // PaymentLogic allows extended messages, inserts a field picked in a dialog.
            LinearLayout smsPartsLayout = customView.findViewById(R.id.smsPartsLayout);
            if (smsPartsLayout != null) {
                smsPartsLayout.setVisibility(View.VISIBLE);
                for (View v : GUIUtils.getViewsByTag(smsPartsLayout, "SMS_TAG")) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ("SMS_TAG".equals(view.getTag())) {
                                insertSeletedField(subtitleEditText, ((TextView) view).getText().toString());
                            }
                        }
                    });
                }
                View button = smsPartsLayout.findViewById(R.id.chooseFieldButton);
                button.setVisibility(PaymentLogic.canUseMessagesExt(this) ? View.VISIBLE : View.GONE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectSmsTemplateDialog.chooseField(PreferencePlainListActivity.this,
                                s -> insertSeletedField(subtitleEditText, s));
                    }
                });
            }
            subtitleEditText.setVisibility(View.VISIBLE);
            subtitleEditText.setText(item.getSubtitle());
            input.setHint(getString(R.string.enter_name));
            subtitleEditText.setHint(getString(R.string.enter_text));
        } else if (kind == KIND_CUSTOM_FIELD_VALUES) {
            colorChooserButton.setVisibility(View.GONE);
            subtitleEditText.setVisibility(View.GONE);
        }

        // The client-date controls are looked up for every kind, because the OK and Cancel
        // handlers clear buttonTimeFrom's listener. They are shown only for wish templates.
        View clientDateControlsParent = customView.findViewById(R.id.clientDateControlsParent);
        final SwitchCompat notifyMeSwitch = clientDateControlsParent.findViewById(R.id.notifyMeSwitch);
        final EditText daysBeforeNotifyEdit = clientDateControlsParent.findViewById(R.id.daysBeforeNotifyEdit);
        final SwitchCompat isHolidaySwitch = clientDateControlsParent.findViewById(R.id.isHolidaySwitch);
        dateButton = clientDateControlsParent.findViewById(R.id.dateButton);
        final SwitchCompat sendSmsSwitch = clientDateControlsParent.findViewById(R.id.sendSmsSwitch);
        final EditText daysBeforeSendSmsEdit = clientDateControlsParent.findViewById(R.id.daysBeforeSendSmsEdit);

        buttonTimeFrom = clientDateControlsParent.findViewById(R.id.buttonTimeFrom);

        if (kind == KIND_CLIENT_DATES) {
            input.setHint(R.string.enter_wish_name_hint);
            final ClientDateCategory cc = (ClientDateCategory) item;
            subtitleEditText.setVisibility(View.VISIBLE);
            // An empty message template gets a default made of two strings, so the dialog always
            // opens with text.
            if (TextUtils.isEmpty(cc.msgTemplate)) {
                cc.msgTemplate = getString(R.string.prefs_sendSMS_name_text) + "! " + getString(R.string.wish_you_text);
            }
            subtitleEditText.setText(cc.msgTemplate);

            clientDateControlsParent.setVisibility(View.VISIBLE);

            // A date of 0 means the template is not tied to a fixed holiday. The date button is
            // hidden then and shows today if the switch is turned on.
            isHolidaySwitch.setChecked(cc.date != 0);

            dateButton.setVisibility(cc.date == 0 ? View.GONE : View.VISIBLE);
            dateButton.setText(DateUtils.toDateString(cc.date == 0 ? DateUtils.getTodayStart() : cc.date));
            dateButton.setTag(cc.date);
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long date = (long) dateButton.getTag();
                    if (date == 0) {
                        date = DateUtils.getTodayStart();
                    }
                    DatePickerDialog datePickerDialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(PreferencePlainListActivity.this),
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    onDateChanged(year, month, day);
                                }
                            }, DateUtils.getYear(date), DateUtils.getMonth(date) - 1, DateUtils.getDayOfMonth(date));
                    datePickerDialog.show();
                }
            });
            isHolidaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    dateButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });

            notifyMeSwitch.setChecked(cc.isNotify);
            sendSmsSwitch.setChecked(cc.isSendSms);
            daysBeforeNotifyEdit.setText(String.valueOf(cc.shiftNotifyDays));
            daysBeforeSendSmsEdit.setText(String.valueOf(cc.shiftSmsDays));

            // Shown as zero-padded 24-hour time. timeH 9 and timeM 5 give "09:05".
            String txtTime = String.format("%02d", cc.timeH) + ":" + String.format("%02d", cc.timeM);
            buttonTimeFrom.setText(txtTime);

            // Held in a field so the time picker callback can update it. The OK handler copies it
            // into the template.
            time = new int[] {cc.timeH, cc.timeM};
            buttonTimeFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GUIUtils.showCustomTimePickerDialog(PreferencePlainListActivity.this, time[0], time[1],
                            (hour, minute) -> onTimeSelected(hour, minute));
                }
            });
        }

        final TextView btnOk = customView.findViewById(R.id.btnOk);
        final TextView btnCancel = customView.findViewById(R.id.btnCancel);
        btnCancel.setText(btnCancel.getText().toString().toUpperCase());
        btnOk.setText(btnOk.getText().toString().toUpperCase());
        final TextView errorTextView = customView.findViewById(R.id.errorTextView);
        final PlainListEntityBase seletecItem = item;
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorTextView.setVisibility(View.GONE);
                // Line breaks become spaces and the ends are trimmed, so "  New\nName " is saved
                // as "New Name". An empty title marks the field red and keeps the dialog open.
                String newTitle = input.getText().toString().replace("\n", " ").trim();
                if (TextUtils.isEmpty(newTitle)) {
                    input.setBackgroundColor(ContextCompat.getColor(PreferencePlainListActivity.this, R.color.error_item_background));
                    return;
                }
                input.setBackgroundColor(ContextCompat.getColor(PreferencePlainListActivity.this, R.color.background_white));
                seletecItem.setTitle(newTitle);
                seletecItem.color = (Integer) colorChooserButton.getTag();

                try {
                    // SMS templates must pass the notification template validation, or the dialog
                    // stays open.
                    if (kind == KIND_SMS_TEMPLATE && !PreferenceNotificationTemplatesActivity.validateData(PreferencePlainListActivity.this,
                            SettingsServices.getBool("prefs_use_name_in_msg", true),
                            !PaymentLogic.canUseMessagesExt(null), new TextView[]{subtitleEditText})) {
                        return;
                    }
                    if (TextUtils.isEmpty(seletecItem.getTitle()) && currentPosition != -1) {
                        currentList.remove(currentPosition);
                    } else if (isAdd) {
                        updateCurrentListFromForm();
                        currentList.add(0, seletecItem);
                        seletecItem.id = getMaxId() + 1;
                    }
                    // Kind-specific fields are copied from the form into the entity. For price
                    // categories the default flag lives in PriceCategory.setDefault, not in the
                    // entity.
                    if (kind == KIND_RESULT_TEXT) {
                        ((EventResultText)seletecItem).description = subtitleEditText.getText().toString();
                    }
                    if (kind == KIND_COMPANY_BRANCHES) {
                        ((CompanyBranchEntity)seletecItem).description = subtitleEditText.getText().toString();
                        ((CompanyBranchEntity)seletecItem).messageText = subtitle2EditText.getText().toString();
                    } else if (kind == KIND_USER_GROUP) {
                        ((ClientCategory)seletecItem).isDefault = isDefaultSwitch.isChecked();
                        ((ClientCategory)seletecItem).description = subtitleEditText.getText().toString();
                    } else if (kind == KIND_PRICE_CATEGORY) {
                        // Unchecking the switch does not clear an existing default.
                        if (isDefaultSwitch.isChecked()) {
                            PriceCategory.setDefault(seletecItem.id);
                        }
                        ((PriceCategory)seletecItem).description = subtitleEditText.getText().toString();
                    } else if (kind ==  KIND_SMS_TEMPLATE) {
                        ((SmsTemplateEntity)seletecItem).setText(subtitleEditText.getText().toString());
                    } else if (kind == KIND_CLIENT_DATES) {
                        ((ClientDateCategory)seletecItem).isNotify = notifyMeSwitch.isChecked();
                        ((ClientDateCategory)seletecItem).isSendSms = sendSmsSwitch.isChecked();
                        ((ClientDateCategory)seletecItem).shiftNotifyDays = GUIUtils.safeParse(daysBeforeNotifyEdit.getText().toString(), 0);
                        ((ClientDateCategory)seletecItem).shiftSmsDays = GUIUtils.safeParse(daysBeforeSendSmsEdit.getText().toString(), 0);
                        ((ClientDateCategory)seletecItem).msgTemplate = subtitleEditText.getText().toString();
                        ((ClientDateCategory)seletecItem).date = isHolidaySwitch.isChecked() ? (long) dateButton.getTag() : 0;
                        ((ClientDateCategory)seletecItem).timeH = time[0];
                        ((ClientDateCategory)seletecItem).timeM = time[1];
                    }
                    // Only the in-memory list changes here. The store is written by the next
                    // save(), on stop or close.
                    listViewHelper.refresh();

                    // if some wish template has been changed, offer to apply changes to already existed wishes
                    if (!isAdd && kind == KIND_CLIENT_DATES) {
                        if (!ClientDateCategory.getById(seletecItem.id).equalsForApplyChanges((ClientDateCategory)seletecItem)) {
                            save();
                            AlertDialog.Builder builder = new AlertDialog.Builder(PreferencePlainListActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.attention);
                            builder.setMessage(R.string.update_on_template_changed_message);
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new ClientDatesServices().onTemplateUpdated(seletecItem.id);
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                } catch (Exception e) {
                    // Errors while applying the edit are recorded, and the dialog still closes.
                    ErrorServices.save(e);
                }

                GUIUtils.hideKeyboard(input);
                dialog.dismiss();
                // Listeners are cleared after dismissal, so the closed dialog's views no longer
                // refer back to this activity.
                colorChooserButton.setOnClickListener(null);
                buttonTimeFrom.setOnClickListener(null);
                btnOk.setOnClickListener(null);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GUIUtils.hideKeyboard(input);
                dialog.dismiss();
                colorChooserButton.setOnClickListener(null);
                buttonTimeFrom.setOnClickListener(null);
                btnCancel.setOnClickListener(null);
            }
        });

        dialog.show();
    }

    private void insertSeletedField(EditText editor, String field) {
        // With no selection the positions can be -1, so they are clamped to 0. The min and max
        // handle a selection made backwards. The field replaces the selected text, or is inserted
        // at the cursor.
        int start = Math.max(editor.getSelectionStart(), 0);
        int end = Math.max(editor.getSelectionEnd(), 0);
        editor.getText().replace(Math.min(start, end), Math.max(start, end), field, 0, field.length());
    }

    /**
     * State of the open edit dialog. It is kept in fields because picker callbacks and
     * onActivityResult use it after editSelectedItem has returned.
     */
    private int currentPosition;
    private Button dateButton;
    private int[] time;
    private Button buttonTimeFrom;

    private void onDateChanged(int year, int month, int day) {
        // The picker month counts from 0. Adding 1 gives the month DateUtils.mkCalendar takes, and
        // the resulting milliseconds go into the tag that the OK handler reads.
        Calendar calendar = DateUtils.mkCalendar(year, month + 1, day);
        dateButton.setTag(calendar.getTimeInMillis());
        dateButton.setText(DateUtils.toDateString(calendar.getTimeInMillis()));
    }

    private String onTimeSelected(Integer hour, Integer minute) {
        time[0] = hour;
        time[1] = minute;
        // The button may be cleared by onDestroy before a late picker callback arrives, so it is
        // checked. The time is still stored.
        if (buttonTimeFrom != null) {
            String txtTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
            buttonTimeFrom.setText(txtTime);
        }

        return null;
    }

    private PlainListEntityBase getNewEntity(int extra) {
        switch (kind) {
            case KIND_SERVICE_CATEGORY:
                return new ServiceCategoryEntity();
            case KIND_MATERIAL_CATEGORY:
            case KIND_GOOD_CATEGORY:
                return new MaterialCategoryEntity();
            case KIND_HEADER:
                return new EventHeader();
            case KIND_USER_GROUP:
                return new ClientCategory();
            case KIND_CLIENT_DATES:
                return new ClientDateCategory();
            case KIND_PRICE_CATEGORY:
                return new PriceCategory();
            case KIND_UNIT:
                return new UnitEntity();
            case KIND_RESULT_TEXT:
                return new EventResultText();
            case KIND_RESULT_ACTION:
                return new EventResultAction();
            case KIND_SMS_TEMPLATE:
                return new SmsTemplateEntity();
            case KIND_CUSTOM_FIELD:
                return new CustomFieldEntity(customFieldTarget);
            case KIND_CUSTOM_FIELD_VALUES:
                return new CustomFieldListValueEntity();
            case KIND_CHILD_ACCOUNTS:
                ChildAccountEntity result = new ChildAccountEntity();
                result.setTitle("");
                // An extra of 1 makes the new account virtual. Virtual accounts are handled only
                // on the device when deleted.
                result.isVirtual = extra == 1;
                result.color = ContextCompat.getColor(this, R.color.apptheme_color);
                return result;
            case KIND_AWAITING_CLIENTS:
                if (currentList.size() >= 200) {
                    // we shouldn't store more 200 records in the list
                    return null;
                }
                return new AwaitingClientEntity();
            case KIND_COMPANY_BRANCHES:
                return new CompanyBranchEntity();
        }
        // Kinds without a factory return null, which editSelectedItem reports as too many
        // elements.
        return null;
    }

    private int getEditDialogTitleId() {
        switch (kind) {
            case KIND_SERVICE_CATEGORY:
            case KIND_MATERIAL_CATEGORY:
            case KIND_GOOD_CATEGORY:
            case KIND_PRICE_CATEGORY:
                return R.string.category;
            case KIND_UNIT:
                return R.string.material_unit_title;
            case KIND_CHILD_ACCOUNTS:
                return R.string.employee_hint;
            case KIND_AWAITING_CLIENTS:
                return R.string.awaiting_clients;
            case KIND_HEADER:
                return R.string.header_title;
            case KIND_USER_GROUP:
                return R.string.group_title;
            case KIND_CLIENT_DATES:
                // Wish templates return 0, so their dialog shows no title.
                return 0;
            case KIND_RESULT_TEXT:
            case KIND_RESULT_ACTION:
                return R.string.result_title;
            case KIND_SMS_TEMPLATE:
                return R.string.prefs_sendSMS_template;
            case KIND_CUSTOM_FIELD:
                return R.string.CustomFiledEditTitle;
            case KIND_CUSTOM_FIELD_VALUES:
                return R.string.custom_field_value_title;
            case KIND_COMPANY_BRANCHES:
                return R.string.company_branch;
        }
        return R.string.app_name;
    }

    private boolean startSpecialEditor(int editKind, PlainListEntityBase entity, boolean isAdd) {
        Class cls = null;
        int code = 0;
        switch (editKind) {
            case KIND_HEADER:
                cls = EventHeaderEditActivity.class; code = HEADER_REQUEST_CODE; break;
            case KIND_RESULT_ACTION:
                cls = EventResultTextEditActivity.class; code = RESULT_REQUEST_CODE; break;
            case KIND_CHILD_ACCOUNTS:
                cls = ChildAccountEditActivity.class; code = CHILD_ACCOUNT_REQUEST_CODE;
                // A new account is put at the top and saved before the editor opens, and
                // currentPosition 0 makes the returned entity replace it.
                if (isAdd) {
                    listViewHelper.getDataSource().add(0, entity);
                    currentPosition = 0;
                    ChildAccountEntity.saveAll(currentList);
                }
                break;
            case KIND_CUSTOM_FIELD:
                cls = CustomFieldEditActivity.class; code = CUSTOM_FIELD_CODE; break;
            case KIND_AWAITING_CLIENTS:
                cls = isAdd ? ClientSearchActivity.class : ClientEditActivity.class; code = FIND_AWAITING_CLIENT_CODE; break;
            default:
                return false;
        }
        Intent intent = new Intent(this, cls);
        Bundle bundle = new Bundle();
        // Every entity edited here must be a PlainListParcelableEntity, or this cast throws.
        bundle.putParcelable("result", (PlainListParcelableEntity) entity);
        if (editKind == KIND_CUSTOM_FIELD) {
            int i = 0;
            // The editor gets the titles of the other fields. The array is sized for the whole
            // list, so when the edited field is in the list the last slot stays null.
            String[] names = new String[currentList.size()];
            for (PlainListEntityBase item : currentList) {
                if (item.equals(entity)) {
                    continue;
                }
                names[i++] = item.getTitle();
            }
            bundle.putStringArray("list", names);
        } else if (editKind == KIND_AWAITING_CLIENTS) {
            // Adding a waiting client starts a client search. Editing one opens the client editor
            // with the stored client. Both return with FIND_AWAITING_CLIENT_CODE.
            if (isAdd) {
                intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
                intent.putExtra("showClientDialog", false);
            } else {
                intent.putExtra("client", ClientsDA.getInstance().getClientById(((AwaitingClientEntity)entity).clientId));
            }
        }

        bundle.putBoolean("isNew", isAdd);
        intent.putExtra("intentBundle", bundle);
        startActivityForResult(intent, code);

        return true;
    }

    public int getMaxId() {
        // For most kinds this returns a static counter and then increments it. Callers add 1, so
        // with MaxId 5 the new item gets id 6 and the counter becomes 6.
        switch (kind) {
            case KIND_SERVICE_CATEGORY:
                return ServiceCategoryEntity.MaxId++;
            case KIND_MATERIAL_CATEGORY:
                return MaterialCategoryEntity.MaterialMaxId++;
            case KIND_GOOD_CATEGORY:
                return MaterialCategoryEntity.GoodMaxId++;
            case KIND_USER_GROUP:
                return ClientCategory.MaxId++;
            case KIND_CLIENT_DATES:
                return ClientDateCategory.MaxId++;
            case KIND_PRICE_CATEGORY:
                return PriceCategory.MaxId++;
            case KIND_UNIT:
                return UnitEntity.MaxId++;
            case KIND_SMS_TEMPLATE:
                return SmsTemplateEntity.MaxId++;
            case KIND_CUSTOM_FIELD_VALUES:
                return CustomFieldListValueEntity.MaxId++;
            case KIND_CHILD_ACCOUNTS:
                return ChildAccountEntity.MaxId++;
            case KIND_COMPANY_BRANCHES:
                return CompanyBranchEntity.MaxId++;
        }

        // Kinds without a counter use the largest id in the current list. With ids 2, 7 and 4 this
        // returns 7.
        int maxId = 0;
        for (PlainListEntityBase item : currentList) {
            if (item.id > maxId) {
                maxId = item.id;
            }
        }
        return maxId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && (requestCode == HEADER_REQUEST_CODE || requestCode == RESULT_REQUEST_CODE ||
                                            requestCode == CHILD_ACCOUNT_REQUEST_CODE || requestCode == CUSTOM_FIELD_CODE)) {
            final PlainListEntityBase item = (PlainListEntityBase) data.getExtras().get("result");
            // A "discard" flag of 1 from the editor means delete. The callback removes the item
            // itself and returns false, so onDiscard does not remove it a second time.
            if (data.getExtras().getInt("discard", 0) == 1) {
                if (canRemoveItem(item)) {
                    onDiscard(item, new Func1<PlainListEntityBase, Boolean>() {
                        @Override
                        public Boolean call(PlainListEntityBase item) {
                            if (onDiscardItem(item)) {
                                if (currentList != null) {
                                    currentList.remove(item);
                                }
                                listViewHelper.getAdapter().notifyDataSetChanged();
                            }
                            return false;
                        }
                    });
                }
            } else {
                // A position at or past the end means the editor created a new item. Custom fields
                // go to the end, other kinds to the top, and an existing item is replaced in
                // place.
                if (currentPosition >= currentList.size()) {
                    if (kind == KIND_CUSTOM_FIELD) {
                        currentList.add(item);
                    } else {
                        currentList.add(0, item);
                    }
                } else {
                    currentList.set(currentPosition, item);
                }
            }
            listViewHelper.refresh();
        } else if (requestCode == FIND_CLIENT_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                Parcelable[] ar = (Parcelable[]) data.getExtras().get("clients");
                if (ar != null && ar.length > 0) {
                    // Only the first chosen client is used. A missing email, and the note, may be
                    // filled from data stored for the phone.
                    ClientSynchEntity client = (ClientSynchEntity) ar[0];
                    String phone = client.getSinglePhone();
                    if (!TextUtils.isEmpty(phone) && TextUtils.isEmpty(client.email)) {
                        // try to find email and note stored for this phone
                        String[] parsed = PhoneUtils.getEmailAndNoteByPhone(phone);
                        if (parsed != null) {
                            client.email = parsed[0];
                            client.descr = parsed[1];
                        }
                    }
                    createLinkedObject(0, client.getName(this), client.getEmail(), phone, null);
                }
            } else {
                // When the search is cancelled, the account form opens empty.
                createLinkedObject(0, null, null, null, null);
            }
        } else if (requestCode == FIND_AWAITING_CLIENT_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                Parcelable[] ar = (Parcelable[]) data.getExtras().get("clients");
                if (ar != null) {
                    List<ClientSynchEntity> clients = new ArrayList<>();
                    for (Parcelable item : ar) {
                        clients.add((ClientSynchEntity) item);
                    }
                    int[] scrollPosition = new int[] {-1};
                    // addClientListToQueue adds the chosen clients to the list. If it reports a
                    // change, the view scrolls to the end, and a position it returns overrides
                    // that scroll.
                    if (ClientServices.addClientListToQueue(this, clients, currentList, scrollPosition)) {
                        listViewHelper.refresh();
                        listViewHelper.listView.scrollToPosition(currentList.size() - 1);
                    }
                    if (scrollPosition[0] != -1) {
                        listViewHelper.listView.scrollToPosition(scrollPosition[0]);
                    }
                }
            }
        } else if (requestCode == SERVICES_SELECT_CODE) {
            // The panel is null once the waiting-client dialog has closed. Then the service choice
            // is dropped.
            if (awaitingClientEditPanel != null && resultCode == RESULT_OK && data != null) {
                String selectedServices = data.getStringExtra("selected");
                setSelectedAwaitingClientServices(awaitingClientEditPanel, selectedServices);
            }
        }
    }

    public void onDiscard(final PlainListEntityBase entity, final Func1<PlainListEntityBase, Boolean> operation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int titleId = getEditDialogTitleId();
        // Waiting clients get a named question. Other kinds build "delete" plus the lower-cased
        // dialog title. With no title, only the word and a question mark remain.
        String title = kind == KIND_AWAITING_CLIENTS ? String.format(getString(R.string.ask_for_remove_from_awaiting_list), entity.getTitle()) : (getString(R.string.delete) + " " +
                (titleId > 0 ? getString(titleId) : "").toLowerCase() + "?");
        builder.setTitle(title);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The operation decides whether the item is removed here. It returns false when it
                // removes the item itself later or must not remove it.
                if (operation.call(entity)) {
                    if (currentList != null) {
                        currentList.remove(entity);
                    }
                    listViewHelper.getAdapter().notifyDataSetChanged();
                }
                dialog.cancel();
            }
        });
        builder.show();
    }

    private boolean onDiscardItem(PlainListEntityBase entity) {
        if (kind == KIND_CUSTOM_FIELD) {
            // Custom fields use their editor's delete dialog, and the row is removed in its
            // callback.
            CustomFieldEditActivity.showDeleteFieldDialog(this, (CustomFieldEntity) entity, new Action1<Boolean>() {
                @Override
                public void call(Boolean confirmed) {
                    if (currentList != null) {
                        currentList.remove(entity);
                    }
                    listViewHelper.getAdapter().notifyDataSetChanged();
                }
            });
            return false;
        } else if (kind == KIND_CHILD_ACCOUNTS) {
            ChildAccountEntity target = (ChildAccountEntity) entity;
            // Reads the stored accounts, not the screen list. The main account stays while other
            // stored accounts exist.
            if (target.id == 0 && ChildAccountEntity.getAll().size() > 1) {
                return false;
            }
            // Service assignments are updated first. The account is removed from the list only
            // after its records have been moved to a target account.
            ServiceServices.updateOnChildAccountDelete(target);
            getTargetChildAccountAndDelete(target);
            return false;
        }
        return true;
    }

    private void getTargetChildAccountAndDelete(final ChildAccountEntity entity) {
        List<ChildAccountEntity> children = ChildAccountEntity.getAll();
        // With one stored account, that account becomes the target. Otherwise the user picks which
        // account takes over the deleted account's records.
        if (children.size() == 1) {
            deleteChildAccount(entity, children.get(0));
        } else {
            new CustomAlertDialog<ChildAccountEntity>().setUp(this, children, (child, view) -> {
                        TextView textView = view.findViewById(R.id.titleTextView);
                        // An entry with id -999 shows no shortcut. A shortcut is followed by ", "
                        // only when a title follows.
                        String text = child.id == -999 ? "" : child.getShortcut();
                        textView.setText((TextUtils.isEmpty(text) || TextUtils.isEmpty(child.getTitle()) ? text : (text + ", ")) + child.getTitle());

                        ImageView colorView = view.findViewById(R.id.colorImageView);
                        colorView.setVisibility(View.VISIBLE);
                        GUIUtils.setImageColor(colorView, child.color);
                    },
                    selected -> {
                        if (selected != null && selected.size() > 0) {
                            deleteChildAccount(entity, selected.get(0));
                        }
                    }).setTitle(getString(R.string.choose_target_account)).show();
        }
    }

    private void deleteChildAccount(final ChildAccountEntity entity, final ChildAccountEntity target) {
        // Virtual accounts exist only on the device, so their records move to the target without a
        // server call.
        if (entity.isVirtual) {
            resetEmployee(entity.id, target.id);
            updateListAfterDelete(entity, null);
        } else {
            // The main account is dropped from the list with an empty error, which
            // updateListAfterDelete treats as success.
            if (entity.id == 0) {
                updateListAfterDelete(entity, "");
                return;
            }

            deleteEmployee(entity, target, new Action1<String>() {
                @Override
                public void call(String errorMsg) {
                    updateListAfterDelete(entity, errorMsg);
                }
            });
        }
    }

    private void resetEmployee(int oldId, int targetId) {
        new BookingServices().resetChildAccount(oldId, targetId);
        ChildAccountEntity.resetEmployee(oldId);
    }

    private void updateListAfterDelete(ChildAccountEntity entity, String errorMsg) {
        // Any non-empty text is an error, shown in a snackbar with the row kept. Null or empty
        // means the row is removed.
        if (!TextUtils.isEmpty(errorMsg)) {
            GUIUtils.makeSnack(listViewHelper.listView, errorMsg, 0).show();
        } else {
            if (currentList != null) {
                currentList.remove(entity);
            }
            listViewHelper.getAdapter().notifyDataSetChanged();
        }
    }

    private void deleteEmployee(final ChildAccountEntity entity, final ChildAccountEntity target, final Action1<String> onCompleted) {
        // A modal progress dialog covers the server call, which runs on a new thread.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.load_data_from_server_progress), true, false);
        new Thread(new Runnable() {
            public void run() {
                String errorMsg = null;
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("Email", entity.email);
                    params.put("EmployeeId", String.valueOf(entity.id));
                    String result = new HttpHelper().invokePost(getString(R.string.locale) + "/Account/DeleteEmployee", params);

                    if (result == null) {
                        errorMsg = getString(R.string.error_no_internet);
                    } else {
                        JSONObject jsonObject = new JSONObject(result);

                        // A result of 0 or -2 counts as success and moves the records to the
                        // target account. -3 shows the cannot-delete message, and any other code
                        // shows the server's errorText.
                        int errorCode = jsonObject.getInt("result");
                        if (errorCode != 0) {
                            if (errorCode == -2) {
                                resetEmployee(entity.id, target.id);
                            } else if (errorCode == -3) {
                                errorMsg = getString(R.string.child_account_can_not_delete);
                            } else {
                                errorMsg = jsonObject.getString("errorText");
                            }
                            TrackUtils.onAction("DeleteUser", "Failed", "res", errorMsg);
                        } else {
                            resetEmployee(entity.id, target.id);
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including invalid JSON, becomes the error text passed to the
                    // callback.
                    errorMsg = e.getLocalizedMessage();
                } finally {
                    final String errorText = errorMsg;
                    // Both the dialog and the callback must run on the UI thread. An
                    // IllegalArgumentException from dismiss is ignored, and other exceptions there
                    // are recorded.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException ignored) {
                            } catch (Exception e) {
                                ErrorServices.save(e);
                            }
                            if (onCompleted != null) {
                                onCompleted.call(errorText);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void createLinkedObject(final Integer targetCode, String name, String email, String phone, String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        FrameLayout container = new FrameLayout(this);
        builder.setView(container);

        AlertDialog dialog = builder.create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_edit_new_child_account, container);

        TextView titleTextView = customView.findViewById(R.id.titleTextView);
        int titleId = getEditDialogTitleId();
        if (titleId > 0) {
            titleTextView.setText(getString(titleId));
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        final EditText inputName = customView.findViewById(R.id.nameEditText);
        if (!TextUtils.isEmpty(name)) {
            inputName.setText(name);
        }
        EditText inputEmail = customView.findViewById(R.id.emailEditText);
        // Target code 0 is an account with its own sign-in, so email and password are asked for.
        // Other codes ask only for a name.
        inputEmail.setVisibility(targetCode == 0 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(email)) {
            inputEmail.setText(email);
        }
        EditText inputPassword = customView.findViewById(R.id.passwordEditText);
        inputPassword.setVisibility(targetCode == 0 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(password)) {
            inputPassword.setText(password);
        }
        final TextView errorTextView = customView.findViewById(R.id.errorTextView);

        final TextView btnOk = customView.findViewById(R.id.btnOk);
        GUIUtils.showKeyboard(inputName, true);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first account added to an empty list creates the main account before it.
                if (currentList.size() == 0) {
                    addAdminAccount();
                }
                // The new entity and its id are made on each OK press, before validation. Each
                // rejected press still advances the account id counter.
                final ChildAccountEntity newChild = (ChildAccountEntity)getNewEntity(targetCode);

                if (!TextUtils.isEmpty(phone)) {
                    newChild.phone = phone;
                }

                newChild.id = getMaxId() + 1;

                errorTextView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(inputName.getText())) {
                    errorTextView.setText(getString(R.string.error_empty_field) + ": " + getString(R.string.name_title));
                    errorTextView.setVisibility(View.VISIBLE);
                    return;
                }
                newChild.setTitle(inputName.getText().toString());
                if (targetCode == 0) {
                    if (TextUtils.isEmpty(inputEmail.getText())) {
                        errorTextView.setText(getString(R.string.error_empty_field) + ": email");
                        errorTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                    newChild.email = inputEmail.getText().toString();
                    String pass1 = inputPassword.getText().toString();
                    // Passwords shorter than six characters are refused, and the dialog stays
                    // open.
                    if (TextUtils.isEmpty(pass1) || pass1.length() < 6) {
                        errorTextView.setText(getString(R.string.pass_min_length_message));
                        errorTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                    newChild.password = pass1;

                    // The dialog closes only after the server accepts the account. Errors stay in
                    // the dialog unless createEmployee closes the whole screen.
                    createEmployee(newChild, new Action1<String>() {
                        @Override
                        public void call(String error) {
                            if (TextUtils.isEmpty(error)) {
                                GUIUtils.hideKeyboard(inputName);
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignored) {
                                }
                                saveAccountToList(newChild);
                            } else {
                                errorTextView.setText(error);
                                errorTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    GUIUtils.hideKeyboard(inputName);
                    dialog.dismiss();
                    saveAccountToList(newChild);
                }
            }
        });

        final TextView btnCancel = customView.findViewById(R.id.btnCancel);
        btnCancel.setText(btnCancel.getText().toString().toUpperCase());

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GUIUtils.hideKeyboard(inputName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * New accounts get PERMISSION_ADMIN switched off, go to the top of the list, and then open in the
     * account editor. Because the item is not null, the extra argument is not used as an add flag
     * there.
     */
    private void saveAccountToList(ChildAccountEntity newChild) {
        newChild.setPermission(AccountPermission.PERMISSION_ADMIN, false);
        listViewHelper.getDataSource().add(0, newChild);
        listViewHelper.refresh();
        editSelectedItem(newChild, KIND_CHILD_ACCOUNTS);
    }

    private void addAdminAccount() {
        ChildAccountEntity child = new ChildAccountEntity();
        // Resetting the counter makes the first added account get id 1: getMaxId returns 0 and the
        // caller adds 1.
        ChildAccountEntity.MaxId = 0;
        child.id = 0;
        child.setPermission(AccountPermission.PERMISSION_ADMIN, true);
        child.isVirtual = true;
        child.shortcut = "A";
        child.color = ContextCompat.getColor(this, R.color.ev_color29);
        child.setTitle(getString(R.string.administrator));
        // The header is the administrator string cut to at most 5 characters.
        child.header = TextUtilsExt.cutToLength(getString(R.string.administrator), 5, false);
        listViewHelper.getDataSource().add(0, child);
    }

    private void createEmployee(final ChildAccountEntity entity, final Action1<String> onCompleted) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.load_data_from_server_progress), true, false);
        new Thread(new Runnable() {
            public void run() {
                // true means the activity is closed and the message is shown as a toast
                final boolean[] result = new boolean[] {false};

                String errorMsg = null;
                try {
                    // The list is saved and booking data synced before the account is created, so
                    // the server has the current employee list. A sync error closes the screen
                    // with a toast.
                    save();
                    errorMsg = BookingServices.synchBookingDataWithServer(PreferencePlainListActivity.this);
                    if (errorMsg != null) {
                        result[0] = true;
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put("Name", entity.getTitle());
                        params.put("Email", entity.email);
                        params.put("Password", entity.password);
                        params.put("EmployeeId", String.valueOf(entity.id));
                        String httpResult = new HttpHelper().invokePost(getString(R.string.locale) + "/Account/AddEmployee", params);

                        if (httpResult == null) {
                            errorMsg = getString(R.string.error_no_internet);
                            result[0] = true;
                        } else {
                            JSONObject jsonObject = new JSONObject(httpResult);

                            // Codes -2 and -3 both report that the email is already registered,
                            // and are shown in the form. Other non-zero codes show the server's
                            // errorText.
                            int errorCode = jsonObject.getInt("result");
                            if (errorCode != 0) {
                                if (errorCode == -2) {
                                    errorMsg = getString(R.string.activity_register_user_email_exists);
                                } else if (errorCode == -3) {
                                    errorMsg = getString(R.string.activity_register_user_email_exists);
                                } else {
                                    errorMsg = jsonObject.getString("errorText");
                                }
                            } else {
                                // After the server creates the account, data is synced again. A
                                // failure there also closes the screen.
                                errorMsg = BookingServices.synchBookingDataWithServer(PreferencePlainListActivity.this);
                                if (errorMsg != null) {
                                    result[0] = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    errorMsg = e.getLocalizedMessage();
                    result[0] = true;
                } finally {
                    final String otext = errorMsg;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException ignored) {
                            } catch (Exception e) {
                                ErrorServices.save(e);
                            }
                            if (result[0]) {
                                finish();
                                GUIUtils.makeToast(PreferencePlainListActivity.this, otext, 1);
                            } else {
                                if (onCompleted != null) {
                                    onCompleted.call(otext);
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    void searchForClient() {
        Intent intent = new Intent(this, ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        intent.putExtra("showClientDialog", false);
        // Only one client can be picked. onActivityResult uses its name, email and phone to
        // prefill the new account form.
        intent.putExtra("singleSelect", 1);
        startActivityForResult(intent, FIND_CLIENT_CODE);
    }

    @Override
    public void onBackPressed() {
        closeWithSuccess();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick refuses, handling passes to the base class. Home closes through
        // closeWithSuccess, the same path as back.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            closeWithSuccess();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAddActionButton() {
        if (kind == KIND_CHILD_ACCOUNTS) {
            // Employees can be added only once the profile is filled. The dialog's button opens
            // the general settings.
            if (!AccountServices.isProfileFilled()) {
                new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK, new String[] {null, null, getString(R.string.ok)}, getString(R.string.fill_profile), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object tag) {
                        startActivity(new Intent(PreferencePlainListActivity.this, PreferenceGeneralActivity.class));
                    }
                }, true);
                return;
            }
            List<Pair<String, Integer>> list = new ArrayList<>();
            String[] names = getResources().getStringArray(R.array.add_child_account_types);
            // The two entries of the account type array map to codes 0 and 1, which
            // onCreateLinkedObject and getNewEntity read.
            list.add(new Pair<>(names[0], 0));
            list.add(new Pair<>(names[1], 1));
            new CustomAlertDialog<Pair<String, Integer>>().setUp(this, list,
                    (types, v) -> ((TextView) v.findViewById(R.id.titleTextView)).setText(types.first),
                    types -> {
                        if (types != null && types.size() > 0) {
                            onCreateLinkedObject(types.get(0).second);
                        }
                    }).show();
        } else if (kind == KIND_AWAITING_CLIENTS) {
            Intent intent = new Intent(this, ClientSearchActivity.class);
            intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
            startActivityForResult(intent, FIND_AWAITING_CLIENT_CODE);
        } else {
            // A null item makes editSelectedItem create a new entity for the current kind.
            editSelectedItem(null, 0);
        }
    }

    private void onCreateLinkedObject(int targetCode) {
        // Code 0 first searches for a client to prefill the form. Other codes open the empty form
        // at once.
        if (targetCode == 0) {
            searchForClient();
        } else {
            createLinkedObject(targetCode, null, null, null, null);
        }
    }

    /**
     * Holds the row's child views, found once per row. Only the fields that match the layout used
     * by the current kind are set, so the others stay null.
     */
    static class ViewHolder {
        private TextView title;
        private ImageView color;
        public View dragger;
        public ImageView image1;
        public ImageView image2;
        public TextView subtitle;
        public LinearLayout itemLayout;
        public View actionButton;
    }

    private View awaitingClientEditPanel;
    /**
     * Hour and minute lengths in milliseconds, 3,600,000 and 60,000. Times here are stored as
     * offsets from the start of the day.
     */
    private static final int MILLIS_IN_HOUR = 1*60*60*1000;
    private static final int MILLIS_IN_MINUTE = 1000*60;
    private View getAwaitingClientEditPanel(final Activity activity, AwaitingClientEntity client) {
        View view = activity.getLayoutInflater().inflate(R.layout.panel_awaiting_client_edit, null);

        final TextView servicesTextView = view.findViewById(R.id.servicesTextView);
        final TextView timeFromTextView = view.findViewById(R.id.timeFromTextView);
        final TextView timeToTextView = view.findViewById(R.id.timeToTextView);
        final TextView durationTextView = view.findViewById(R.id.durationTextView);
        final EditText commentEditText = view.findViewById(R.id.commentEditText);

        // Fills the services text and stores the raw id string in its tag, which the OK handler
        // and the service picker read.
        setSelectedAwaitingClientServices(view, client.services);
        servicesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ChooseServiceListActivity.class);
                intent.putExtra("selected", (String) servicesTextView.getTag());
                intent.putExtra("participants", 1);
                intent.putExtra("groupServicesOnly", 0);
                startActivityForResult(intent, SERVICES_SELECT_CODE);
            }
        });

        // An offset of 0 shows an empty field. Otherwise the offset is added to today's start for
        // display. The tag keeps the raw offset.
        timeFromTextView.setText(client.startTimeFrom == 0 ? "" : DateUtils.toTimeString(DateUtils.getTodayStart() + client.startTimeFrom));
        timeFromTextView.setTag(client.startTimeFrom);
        timeToTextView.setText(client.startTimeTo == 0 ? "" : DateUtils.toTimeString(DateUtils.getTodayStart() + client.startTimeTo));
        timeToTextView.setTag(client.startTimeTo);
        View.OnClickListener onTimeRequired = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Splits the stored offset into picker values. 34,200,000 ms gives hour 9 and
                // minute 30.
                long duration = (long) view.getTag();
                int hour = (int)(duration / MILLIS_IN_HOUR);
                int minute = (int)((duration % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE);
                CustomTimePickerDialog dialog = new CustomTimePickerDialog(activity, new CustomTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view1, int hour, int minute) {
                        // Turns the picked time back into an offset. 9:30 gives 34,200,000, which
                        // still fits an int at 23:59. Midnight yields 0, which shows as empty.
                        long duration = hour* MILLIS_IN_HOUR + minute* MILLIS_IN_MINUTE;
                        view.setTag(duration);
                        ((TextView)view).setText(duration == 0 ? "" : DateUtils.toTimeString(DateUtils.getTodayStart() + duration));
                    }
               }, hour, minute, true, 5);

               // One listener serves both fields. The picker title comes from the id of the view
               // that was clicked.
               dialog.setPermanentTitle(activity.getString(view.getId() == R.id.timeFromTextView ? R.string.time_from_textU : R.string.time_to_textU));
               dialog.show();
            }
        };
        timeFromTextView.setOnClickListener(onTimeRequired);
        timeToTextView.setOnClickListener(onTimeRequired);

        // The duration is not edited in this panel. Its tag passes the stored value through to the
        // OK handler unchanged.
        durationTextView.setTag(client.duration);

        commentEditText.setText(client.description);
        commentEditText.requestFocus();
        GUIUtils.showKeyboard(commentEditText, false);
        return view;
    }

    private void setSelectedAwaitingClientServices(View view, final String serviceIds) {
        // A null panel, after the dialog closed, is ignored.
        if (view == null) {
            return;
        }
        final TextView servicesTextView = view.findViewById(R.id.servicesTextView);
        if (!TextUtils.isEmpty(serviceIds)) {
            // A temporary booking entity turns the id string into service titles. An empty string
            // leaves the text as it is, but the tag is still set.
            BookingSynchEntity entity = new BookingSynchEntity();
            entity.setServiceIds(serviceIds);
            ((TextView) view.findViewById(R.id.servicesTextView)).setText(entity.getServicesTitles());
        }
        servicesTextView.setTag(serviceIds);
    }
}

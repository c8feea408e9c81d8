/*
 * Shows and edits one of about thirty settings lists, chosen by the "kind" extra, in a single
 * draggable list screen. onCreate reads kind and its extras, builds the list helper, and loadData
 * fills currentList from getAllEntities; that list is also the helper's data source. Rows are
 * edited in an inline dialog (editSelectedItem) or in another activity (startSpecialEditor), whose
 * result comes back in onActivityResult and is placed at currentPosition. Deletion runs through
 * the context menu, canRemoveItem, the onDiscard confirmation and onDiscardItem. save() re-reads
 * the helper's list, renumbers positions and writes it with the store that matches kind; it runs
 * on onStop, before edits and when closing.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;

import com.google.gson.Gson;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.bl.NotificationPanelServices;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientDateCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.CompanyBranchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.CustomFieldListValueEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.entities_pack.DeviceEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.EventResultText;
import guru.gnom_dev.entities_pack.IExtraSynchEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.NoteCategoryEntity;
import guru.gnom_dev.entities_pack.PlainListEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PlainListParcelableEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.entities_pack.TextEntity;
import guru.gnom_dev.entities_pack.UnitEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.ChildAccountEditActivity;
import guru.gnom_dev.ui.activities.ChooseServiceListActivity;
import guru.gnom_dev.ui.activities.ClientDateCategoryEditActivity;
import guru.gnom_dev.ui.activities.EventHeaderEditActivity;
import guru.gnom_dev.ui.activities.EventResultTextEditActivity;
import guru.gnom_dev.ui.activities.SmsTemplateEditActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.ChooseImageDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import guru.gnom_dev.ui.controls.ColorPickerPanel;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Func1;

public class PlainListActivity extends GnomActionBarAddActivity implements ClientDateCategoryEditActivity.OnDataUpdatedListener {
    /**
     * List kinds passed in the "kind" extra. Nearly every method switches on this value to choose
     * the entity type, row layout, title, loader, saver and which actions are offered. A missing
     * extra leaves KIND_SERVICE_CATEGORY.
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
    public static final int KIND_EMPLOYEES = 14;
    public static final int KIND_EMP_RESOURCES = 15;
    public static final int KIND_SERVICES_LIST = 16;
    public static final int KIND_AWAITING_CLIENTS = 17;
    public static final int KIND_EVENT_APPEARANCE_ORDER = 18;
    public static final int KIND_COLORS = 19;
    public static final int KIND_PHONES_LIST = 20;
    public static final int KIND_DEVICES_LIST = 21;
    public static final int KIND_COMPANY_BRANCHES = 22;
    public static final int KIND_MATERIAL_LIST = 23;
    public static final int KIND_GOODS_LIST = 24;
    public static final int KIND_MSG_PIPES_ORDER = 25;
    public static final int KIND_MSG_AUTO_MSGR_ORDER = 26;
    public static final int KIND_EMP_POSITIONS = 27;
    public static final int KIND_DATE_IMAGES = 28;
    public static final int KIND_NOTE_CATEGORIES = 29;
    public static final int KIND_DAY_DISCOUNTS = 30;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     * FIND_CLIENT_CODE is handled whatever the result code, the others only on RESULT_OK with
     * data.
     */
    private static final int HEADER_REQUEST_CODE = 101;
    private static final int RESULT_REQUEST_CODE = 102;
    private static final int CHILD_ACCOUNT_REQUEST_CODE = 103;
    private static final int CUSTOM_FIELD_CODE = 104;
    private static final int FIND_CLIENT_CODE = 105;
    private static final int FIND_AWAITING_CLIENT_CODE = 106;
    private static final int SERVICES_SELECT_CODE = 107;
    private static final int SMS_TEMPLATE_REQUEST_CODE = 108;
    private static final int FIND_CLIENT_NOTE_CATEGORIES_CODE = 109;
    /**
     * Keys of the context menu entries built in fillContextMenuItems and matched in
     * onContextMenuSelected. They are identifiers, not positions, so
     * MENU_VALUE_CREATE_BOOKING_DATE is 7 although it is shown right after
     * MENU_VALUE_CREATE_BOOKING.
     */
    private static final int MENU_VALUE_EDIT = 0;
    private static final int MENU_VALUE_MOVE_TO_TOP = 1;
    private static final int MENU_VALUE_MOVE_TO_BOTTOM = 2;
    private static final int MENU_VALUE_DELETE = 3;
    private static final int MENU_VALUE_CREATE_BOOKING = 4;
    private static final int MENU_VALUE_CREATE_BOOKING_DATE = 7;
    private static final int MENU_VALUE_SHOW_CLIENT = 5;
    private static final int MENU_VALUE_COPY = 6;
    /**
     * Set once in onCreate and read by almost every method; it never changes while the screen
     * lives.
     */
    private int kind;
    private int[] time;
    /**
     * Time button found in the shared edit dialog; onTimeSelected writes its text and onDestroy
     * drops the reference.
     */
    private Button buttonTimeFrom;
    /**
     * Account whose services, goods or materials are listed; used both to load the switches and,
     * in saveServicesList and saveMaterialsList, to write them back.
     */
    private int employeeId;

    /**
     * Panel of the open awaiting-client dialog. It is non-null only while that dialog is shown,
     * because its dismiss listener clears it; onActivityResult writes chosen services into it only
     * in that case.
     */
    private View awaitingClientEditPanel;
    /**
     * Target of the custom field list. The code checks "client", "book", "view_booking_client" and
     * "view_client_list"; the last two make the list a visibility switch board instead of an
     * editor.
     */
    private String customFieldTarget;
    /**
     * JSON text of custom field list values from the "values" extra; getAllEntities parses it and
     * save() returns the edited list in the same extra.
     */
    private String values;
    private String initialSelected;

    /**
     * Date buttons of the shared edit dialog, looked up each time that dialog is built.
     */
    private Button dateButton;
    private Button untilDateButton;

    /**
     * Guards closeWithSuccess so the save, device checks and sync run once per start; onStart
     * clears it again.
     */
    private boolean dataSaved;
    /**
     * Owns the RecyclerView, drag handling and its data source. After loadData the data source and
     * currentList are the same list, and updateCurrentListFromForm re-points currentList at it
     * before reading or writing.
     */
    private DraggableRecyclerViewBasedActivityHelper<PlainListEntityBase> listViewHelper;
    /**
     * Phone numbers from the "source" extra wrapped as entities whose id and position equal their
     * index, e.g. ["a","b"] gives ids 0 and 1.
     */
    private List<PlainListEntityBase> phonesList;
    private boolean showColorIdx;
    private int defaultColor;
    /**
     * Rows shown and saved. Additions, removals and replacements are made here and then shown with
     * refresh or notify calls on the helper.
     */
    private List<PlainListEntityBase> currentList;
    /**
     * Index of the row being edited, so a result from an editor activity or dialog can replace it.
     * A value equal to the list size marks a new item that onActivityResult adds instead of
     * replacing.
     */
    private int currentPosition;
    /**
     * Floating add button; defineScreenInsets returns it so it is moved above the bottom system
     * inset.
     */
    @BindView(R.id.mainActionButton) View mainActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras every field keeps its default, so the screen shows service categories.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            kind = extras.getInt("kind", KIND_SERVICE_CATEGORY);
            if (kind == KIND_CUSTOM_FIELD_VALUES) {
                values = extras.getString("values", "");
            }
            else if (kind == KIND_CUSTOM_FIELD) {
                customFieldTarget = extras.getString("target");
                // A nonzero current account id means a sub-account is signed in; without the admin
                // right the custom field screen is cancelled at once, and the return keeps the
                // list from being built.
                if (ChildAccountEntity.getCurrentAccountId() != 0 && !ChildAccountEntity.getCurrent().isAdmin()) {
                    finishCancel();
                    return;
                }
            }
            else if (kind == KIND_PHONES_LIST) {
                // Each number becomes a PlainListEntity whose id and position are its index, so
                // save() can later rebuild the string array in the order the user dragged.
                String[] phones = extras.getStringArray("source");
                phonesList = new ArrayList<>();
                int idx = 0;
                for (String phone : phones) {
                    PlainListEntity item = new PlainListEntity(phone);
                    item.id = idx;
                    item.position = idx;
                    phonesList.add(item);
                    idx++;
                }
            }
            else if (kind == KIND_AWAITING_CLIENTS) {
                // Opening the awaiting list removes its notification from the panel.
                NotificationPanelServices.removeForAwaiting(this);
            }
            else if (kind == PlainListActivity.KIND_MATERIAL_LIST || kind == KIND_GOODS_LIST || kind == KIND_SERVICES_LIST)
                employeeId = extras.getInt("employeeId", 0);
            initialSelected = extras.getString("selected", "");
        }
        // The helper is created with the row layout chosen by kind; setUp runs before the options
        // that depend on its views.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, getLayoutTemplate());
        listViewHelper.setUp();
        listViewHelper.setInviteUserToAddFirstEntity(true);
        // Drag handles are enabled only for kinds whose order is saved; see isDraggable.
        listViewHelper.setDraggableItems(isDraggable());
        // For the device list this can be null when the device list cannot be read.
        setTitle(getTitleForEntity());
        defaultColor = getDefaultColor();
        showColorIdx = SettingsServices.getBool("show_color_idx", false);
        // Custom field records are corrected before loadData so the list shows the corrected set.
        checkAndCorrectEntities();
        loadData();

        // Context menu and row factory are attached after the data source, and both switch on kind
        // when they run.
        listViewHelper.setContextMenuListener(this::fillContextMenuItems, this::onContextMenuSelected);
        listViewHelper.setChildViewFactory(this::onGetChildView);
        TextView addItemHint = (TextView) findViewById(R.id.addItemHint);
        // Only a custom field list whose target is neither "client" nor "book" returns -1, which
        // leaves the hint text from the layout.
        if (getAddItemHintId() != -1) {
            addItemHint.setText(getString(getAddItemHintId()));
        }

        // Records the opened kind for usage tracking.
        TrackUtils.onAction(this, "Create", "kind", "" + kind);

        setShowcaseHelper(new PlainListActivityShowcaseHelper(listViewHelper));
    }

    @Override
    protected void defineScreenInsets() {
        // The bottom inset goes to the list as padding, and the main action button is returned to
        // be shifted by the same inset.
        setupInsets(this, R.id.toolBarCover, -1,
                (insets) -> {
                    listViewHelper.setBottomInset(insets.bottom);
                    return new View[] {
                        mainActionButton
                    };
                });
    }

    /**
     * Only custom field lists need this step; CustomFieldsService.correctBookingEditFields runs
     * before the list is read.
     */
    private void checkAndCorrectEntities() {
        if (kind == KIND_CUSTOM_FIELD) {
            CustomFieldsService.correctBookingEditFields();
        }
    }

    /**
     * Assignment lists, devices, employees and resources keep a fixed order; all other kinds can
     * be dragged and save() stores each row's index as its position.
     */
    private boolean isDraggable() {
        return kind != KIND_SERVICES_LIST && kind != KIND_DEVICES_LIST && kind != KIND_GOODS_LIST &&
                kind != KIND_MATERIAL_LIST && kind != KIND_EMPLOYEES && kind != KIND_EMP_RESOURCES;
    }

    /**
     * Kinds whose rows are toggled get item_menuitem_setting, which has an icon (navImage) and a
     * switch (visibleImage); onGetChildView looks those views up for the same set of kinds. Colors
     * and date images have their own rows, and everything else uses item_service_draggable.
     */
    private int getLayoutTemplate() {
        if (kind == KIND_MENU_ITEMS || kind == KIND_SERVICES_LIST || kind == KIND_GOODS_LIST || kind == KIND_MATERIAL_LIST || kind == KIND_EVENT_APPEARANCE_ORDER ||
                kind == KIND_MSG_PIPES_ORDER || kind == KIND_MSG_AUTO_MSGR_ORDER || kind == KIND_CUSTOM_FIELD || kind == KIND_DEVICES_LIST ) {
            return R.layout.item_menuitem_setting;
        }
        else if (kind == KIND_COLORS) {
            return R.layout.item_color_draggable;
        }
        else if (kind == KIND_DATE_IMAGES) {
            return R.layout.item_text_draggable;
        }
        return R.layout.item_service_draggable;
    }

    /**
     * Returns the string id for the empty-list hint. A custom field target other than "client" or
     * "book" breaks out of the switch and yields -1; any kind not listed falls to app_name.
     */
    private int getAddItemHintId() {
        switch (kind) {
            case KIND_EMPLOYEES: return R.string.add_employees_hint;
            case KIND_EMP_RESOURCES: return R.string.add_resources_hint;
            case KIND_SMS_TEMPLATE: return R.string.add_sms_templates;
            case KIND_AWAITING_CLIENTS: return R.string.add_awaitings_hint;
            case KIND_COMPANY_BRANCHES: return R.string.company_branch_hint;
            case KIND_RESULT_TEXT: return R.string.add_result_text_hint;
            case KIND_RESULT_ACTION: return R.string.add_results_action_hint;
            case KIND_HEADER: return R.string.add_headers_hint;
            case KIND_GOOD_CATEGORY: case KIND_MATERIAL_CATEGORY: case KIND_SERVICE_CATEGORY: return R.string.add_categories_hint;
            case KIND_USER_GROUP: return R.string.add_user_groups_hint;
            case KIND_CLIENT_DATES: return R.string.add_wishes_templates_hint;
            case KIND_PRICE_CATEGORY: return R.string.add_price_categories_hint;
            case KIND_UNIT: return R.string.add_units_hint;
            case PlainListActivity.KIND_CUSTOM_FIELD_VALUES: return R.string.add_custom_field_values;
            case PlainListActivity.KIND_CUSTOM_FIELD: {
                if ("client".equals(customFieldTarget))
                    return R.string.add_custom_field_hint;
                else if ("book".equals(customFieldTarget))
                    return R.string.add_custom_field_booking_hint;
                break;
            }
            case PlainListActivity.KIND_NOTE_CATEGORIES: return R.string.add_note_categories_hint;
            case PlainListActivity.KIND_EMP_POSITIONS: return R.string.sorting;
            case PlainListActivity.KIND_DAY_DISCOUNTS: return R.string.add_discount_desc;
            default:
                return R.string.app_name;
        }
        return -1;
    }

    /**
     * Title of the inline edit dialog and, lowercased, part of the delete question. addNew matters
     * only for custom field values, where the "one per line" note is added because new values are
     * split by line; client dates return "" and the dialog then keeps its layout title.
     */
    private String getEditDialogTitle(boolean addNew) {
        switch (kind) {
            case KIND_EMPLOYEES: return getString(R.string.employees);
            case KIND_EMP_RESOURCES: return getString(R.string.subjects);
            case KIND_NOTE_CATEGORIES: return getString(R.string.notepad);
            case KIND_SMS_TEMPLATE: return getString(R.string.prefs_sendSMS_template);
            case KIND_AWAITING_CLIENTS: return getString(R.string.awaiting_clients);
            case KIND_COMPANY_BRANCHES: return getString(R.string.company_branch);
            case KIND_GOOD_CATEGORY: case KIND_MATERIAL_CATEGORY: case KIND_SERVICE_CATEGORY: return getString(R.string.category);
            case KIND_PRICE_CATEGORY: return getString(R.string.category);
            case KIND_RESULT_TEXT: return getString(R.string.result_title);
            case KIND_CLIENT_DATES: return "";
            case KIND_USER_GROUP: return getString(R.string.group_title);
            case KIND_HEADER: return getString(R.string.header_title);
            case KIND_RESULT_ACTION: return getString(R.string.action);
            case KIND_UNIT: return getString(R.string.material_unit_title);
            case KIND_DAY_DISCOUNTS: return getString(R.string.discount);
            case KIND_CUSTOM_FIELD_VALUES: return getString(R.string.values) + (addNew ? ", " + getString(R.string.one_for_line) : "");
            case KIND_CUSTOM_FIELD: return getString(R.string.CustomFiledEditTitle);
            default:
                return getString(R.string.app_name);
        }
    }

    /**
     * Service categories break out of the switch and read "defcolor_serv" with ev_color19 as
     * fallback. Several kinds use ev_color5 directly, and date images and all unlisted kinds read
     * "defcolor_event".
     */
    private int getDefaultColor() {
        switch (kind) {
            case KIND_GOOD_CATEGORY:case KIND_MATERIAL_CATEGORY: case KIND_USER_GROUP: case KIND_COMPANY_BRANCHES: case KIND_NOTE_CATEGORIES: case KIND_DAY_DISCOUNTS:
                return ContextCompat.getColor(this, R.color.ev_color5);
            case KIND_SERVICE_CATEGORY:
                break;
            case KIND_RESULT_TEXT:
            case KIND_RESULT_ACTION:
            case KIND_PRICE_CATEGORY:
            case KIND_UNIT:
            case KIND_SMS_TEMPLATE:
                return ContextCompat.getColor(this, R.color.ev_color5);
            case PlainListActivity.KIND_DATE_IMAGES: return SettingsServices.getInt("defcolor_event", ContextCompat.getColor(this, R.color.ev_color5));
            default:
                return SettingsServices.getInt("defcolor_event", ContextCompat.getColor(this, R.color.ev_color5));
        }
        return SettingsServices.getInt("defcolor_serv", ContextCompat.getColor(this, R.color.ev_color19));
    }

    private String getTitleForEntity() {
        if (kind == KIND_DEVICES_LIST) {
            // When more devices are registered than the plan allows, the title becomes a plan
            // notice with the limit, e.g. a limit of 2 and 3 devices gives the payment plan title
            // followed by the limit text filled with "2".
            int maxDevices = PaymentLogic.getDevicesMaxCount();
            List<DeviceEntity> allDevices = DeviceEntity.getAll();
            if (allDevices == null) {
                return null;
            }
            if (maxDevices < allDevices.size()) {
                return getString(R.string.paymentplan) + ", " + String.format(getString(R.string.devices_limit_info), "" + maxDevices);
            }
        }
        String title = getString(getTitleStringId());
        if (kind == KIND_AWAITING_CLIENTS) {
            // The number of waiting clients is appended, e.g. four entries give "(4)" after the
            // title.
            title += " (" + AwaitingClientEntity.getAll().size() + ")";
        }
        if (kind == KIND_CUSTOM_FIELD) {
            // The two viewing targets replace the custom field title with the client or
            // client-list wording.
            if (TextUtils.equals(customFieldTarget, "view_booking_client")) {
                title = getString(R.string.client) + ", " + getString(R.string.in_browse_mode);
            }
            else if (TextUtils.equals(customFieldTarget, "view_client_list")) {
                title = getString(R.string.client_list) + ", " + getString(R.string.fields);
            }
        }
        return title;
    }

    /**
     * Maps kind to the screen title string. KIND_EMP_POSITIONS and unlisted kinds fall back to
     * app_name.
     */
    private int getTitleStringId() {
        switch (kind) {
            case KIND_NOTE_CATEGORIES: return R.string.notepads;
            case KIND_EMPLOYEES: return R.string.employees;
            case KIND_EMP_RESOURCES: return R.string.subjects;
            case KIND_SMS_TEMPLATE: return R.string.prefs_message_templates;
            case KIND_AWAITING_CLIENTS: return R.string.awaiting_clients;
            case KIND_COMPANY_BRANCHES: return R.string.company_branches;
            case KIND_GOOD_CATEGORY: return R.string.prefs_good_categories_list;
            case KIND_MATERIAL_CATEGORY: return R.string.prefs_material_categories_list;
            case KIND_SERVICE_CATEGORY: return R.string.prefs_service_categories_list;
            case KIND_USER_GROUP: return R.string.prefs_user_groups_list;
            case KIND_PRICE_CATEGORY: return R.string.prefs_price_cat_list;
            case KIND_RESULT_TEXT: return R.string.prefs_result_list;
            case KIND_CLIENT_DATES: return R.string.prefs_wish_templates;
            case KIND_HEADER: return R.string.header_templates;
            case KIND_RESULT_ACTION: return R.string.action;
            case KIND_UNIT: return R.string.material_units_title;
            case KIND_CUSTOM_FIELD_VALUES: return R.string.custom_field_values_title;
            case KIND_SERVICES_LIST: return R.string.services_text;
            case KIND_GOODS_LIST: return R.string.all_goods_title;
            case KIND_MATERIAL_LIST: return R.string.all_expenses;
            case KIND_CUSTOM_FIELD: return R.string.CustomFieldListTitle;
            case KIND_MENU_ITEMS: return R.string.menu_items_title;
            case KIND_DATE_IMAGES: return R.string.sorting;
            case KIND_EVENT_APPEARANCE_ORDER: return R.string.activity_pref_fastbooking_order_size;
            case KIND_COLORS: return R.string.colors_order_title;
            case KIND_PHONES_LIST: return R.string.phones_priority;
            case KIND_DEVICES_LIST: return R.string.devices;
            case KIND_MSG_PIPES_ORDER: return R.string.messengers;
            case KIND_MSG_AUTO_MSGR_ORDER: return R.string.auto_messages;
            case KIND_DAY_DISCOUNTS: return R.string.discounts_and_margins;
            default:
                return R.string.app_name;
        }
    }

    /**
     * Returns a blank entity for the add action, or null when the kind has no creation path or a
     * size cap is reached; callers show a "too many elements" snack on null.
     */
    private PlainListEntityBase getNewEntity() {
        switch (kind) {
            case KIND_NOTE_CATEGORIES: return new NoteCategoryEntity();
            case KIND_EMPLOYEES: {
                // Employees and resources differ only in isResource; both start with an empty
                // title, the theme color and _isNew set.
                ChildAccountEntity child = new ChildAccountEntity();
                child.setTitle("");
                child.isResource = false;
                child.setColor(ContextCompat.getColor(this, R.color.apptheme_color));
                child._isNew = true;
                return child;
            }
            case KIND_EMP_RESOURCES: {
                ChildAccountEntity child = new ChildAccountEntity();
                child.setTitle("");
                child.isResource = true;
                child.setColor(ContextCompat.getColor(this, R.color.apptheme_color));
                child._isNew = true;
                return child;
            }
            case KIND_SMS_TEMPLATE: return new SmsTemplateEntity();
            // Caps the waiting list at 200 entries, counted on currentList at the moment of the
            // call.
            case KIND_AWAITING_CLIENTS: return currentList.size() >= 200 ? null : new AwaitingClientEntity();
            case KIND_COMPANY_BRANCHES: return new CompanyBranchEntity();
            case KIND_GOOD_CATEGORY: case KIND_MATERIAL_CATEGORY: return new MaterialCategoryEntity();
            case KIND_SERVICE_CATEGORY: return new ServiceCategoryEntity();
            case KIND_PRICE_CATEGORY: return new PriceCategory();
            case KIND_RESULT_TEXT: return new EventResultText();
            case KIND_CLIENT_DATES: return new ClientDateCategory();
            case KIND_USER_GROUP: return new ClientCategory();
            case KIND_HEADER: {
                EventHeader res = new EventHeader();
                // A new header starts at position -1; save() renumbers all positions from the list
                // order anyway.
                res.position = -1;
                return res;
            }
            case KIND_RESULT_ACTION: return new EventResultAction();
            case KIND_UNIT: return new UnitEntity();
            case KIND_DAY_DISCOUNTS: return new DayDiscountEntity();
            // The 100 cap is checked on every call, so in the multi-line add loop each added value
            // counts: with 98 values, typing five lines adds two and the third call returns null.
            case KIND_CUSTOM_FIELD_VALUES: return currentList.size() >= 100 ? null : new CustomFieldListValueEntity();
            case KIND_CUSTOM_FIELD: return new CustomFieldEntity(customFieldTarget);
            default:
                return null;
        }
    }

    /**
     * Loads the rows for kind and returns them in a new ArrayList holding the same elements, so
     * adding or removing rows does not change the list returned by the loader. Kinds that only
     * toggle or reorder also hide the add button here.
     */
    private List<PlainListEntityBase> getAllEntities() {
        List all = null;
        switch (kind) {
            case KIND_NOTE_CATEGORIES: all = NoteServices.getCategoryEntities();
                break;
            case KIND_EMPLOYEES: all = ChildAccountEntity.getAllEmployees();
                break;
            case KIND_EMP_RESOURCES: all = ChildAccountEntity.getAllResources();
                break;
            case KIND_AWAITING_CLIENTS:
                all = AwaitingClientEntity.getAll();
                // The newest entries sit at the end; the last "unread_awaits" of them get the
                // theme color, e.g. five entries and a count of 2 color indices 4 and 3. The loop
                // also stops at the list start, and the counter is reset to 0 so the marks show
                // once.
                int newCount = ExtendedPreferences.getInt("unread_awaits", 0);
                for (int i = all.size() - 1, marked = 0; i >= 0 && marked < newCount; i--, marked++) {
                    AwaitingClientEntity aw = (AwaitingClientEntity) all.get(i);
                    aw.setColor(ContextCompat.getColor(this, R.color.apptheme_color));
                }
                ExtendedPreferences.setInt("unread_awaits", 0);
                break;
            case KIND_COMPANY_BRANCHES:
                all = CompanyBranchEntity.getAll();
                break;
            case KIND_RESULT_TEXT: all = EventResultText.getAll(); break;
            case KIND_RESULT_ACTION: all = EventResultAction.getAll(); break;
            case KIND_CUSTOM_FIELD: {
                // Client viewing targets only switch fields on and off, so the add button is
                // hidden for them.
                all = CustomFieldEntity.getAll(customFieldTarget); setMainActionButtonVisible(!isClientFields());
                break;
            }
            case KIND_HEADER: all = EventHeader.getAll(); break;
            case KIND_SERVICE_CATEGORY: all = ServiceServices.getServiceCategoryEntities(); break;
            case KIND_PRICE_CATEGORY: all = PriceCategory.getAll(); break;
            case KIND_USER_GROUP: all = ClientServices.getClientCategoryEntities(); break;
            case KIND_MATERIAL_CATEGORY: all = MaterialServices.getMaterialCategoryEntities(0); break;
            case KIND_GOOD_CATEGORY: all = MaterialServices.getMaterialCategoryEntities(1); break;
            case KIND_CLIENT_DATES: all = ClientDateCategory.getAll(); break;
            case KIND_SMS_TEMPLATE: all = SmsTemplateEntity.getAll(); break;
            case KIND_UNIT: all = UnitEntity.getAll(); break;
            case KIND_CUSTOM_FIELD_VALUES: all = CustomFieldListValueEntity.getListFromJson(values); break;
            case KIND_MENU_ITEMS: all = NavigationMenuItemSetting.getAll(); setMainActionButtonVisible(false); break;
            case KIND_EVENT_APPEARANCE_ORDER: all = SettingsServices.getEventAppearanceOrderList(); setMainActionButtonVisible(false); break;
            case KIND_COLORS: all = ColorEntity.getAll(); setMainActionButtonVisible(false); break;
            // The phone list is returned as is, not copied, so row edits change phonesList
            // directly.
            case KIND_PHONES_LIST: setMainActionButtonVisible(false); return phonesList;
            case KIND_DEVICES_LIST: all = DeviceEntity.getAll(); setMainActionButtonVisible(false); break;
            case KIND_GOODS_LIST: all = new MaterialServices().getAllMaterialsAsPlainEntities(employeeId, 1); setMainActionButtonVisible(false); break;
            case KIND_MATERIAL_LIST: all = new MaterialServices().getAllMaterialsAsPlainEntities(employeeId, 0); setMainActionButtonVisible(false); break;
            case KIND_MSG_PIPES_ORDER: all = SettingsServices.getAllMessageChannelsOrder(); setMainActionButtonVisible(false);
                                        // Only the messenger order screen gets its own help text.
                                        setActivityHelp(R.string.manual_pipes_descr); break;
            case KIND_MSG_AUTO_MSGR_ORDER: all = SettingsServices.getAllAutoMessageChannels(); setMainActionButtonVisible(false); break;
            case KIND_SERVICES_LIST: all = new ServiceServices().getAllServicesAsPlainEntities(employeeId); setMainActionButtonVisible(false); break;
            case KIND_EMP_POSITIONS: all = ChildAccountEntity.getAll(); setMainActionButtonVisible(false); break;
            case KIND_DAY_DISCOUNTS: all = DatesServices.getAllDayDiscounts(); break;
            case KIND_DATE_IMAGES: all = DatesServices.getAllUsedDateBadges();
        }
        List result = new ArrayList();
        result.addAll(all);
        return result;
    }

    /**
     * True for the two targets where custom fields are only shown or hidden, not edited.
     */
    private boolean isClientFields() {
        return TextUtilsExt.contains(new String[] {"view_booking_client", "view_client_list"}, customFieldTarget);
    }

    @Override
    protected void setMainActionButtonVisible(boolean visible) {
        super.setMainActionButtonVisible(visible);
        // With the button hidden, its reserved bottom padding on mainScrollView is removed; left,
        // top and right padding stay.
        if (!visible) {
            View view = findViewById(R.id.mainScrollView);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
        }
    }

    /**
     * Binds one row. The first time a view is seen, a ViewHolder with its listeners is stored
     * under itemHolderTag; later binds reuse it. Listeners read the item from view tags rather
     * than from the captured value, because recycled views show other items later and the tags are
     * rewritten on each bind.
     */
    private View onGetChildView(int position, PlainListEntityBase value, View index, boolean positionChanged) {
        ViewHolder holder;
        if ( !(index.getTag(R.string.itemHolderTag) instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.dragger = index.findViewById(R.id.dragger);
            holder.title = (TextView)index.findViewById(R.id.titleTextView);
            holder.itemLayout = index.findViewById(R.id.itemLayout);
            holder.itemLayout.setOnClickListener(v -> {
                // For toggle kinds a tap flips the row's switch through processSelectOptionClick;
                // a null answer means the change was refused and the switch stays as it was. Date
                // image rows ignore taps, and all other kinds open the item via onItemClick.
                if (kind == KIND_MENU_ITEMS || kind == KIND_SERVICES_LIST || kind == KIND_GOODS_LIST || kind == KIND_MATERIAL_LIST ||
                        kind == KIND_EVENT_APPEARANCE_ORDER || kind == KIND_MSG_PIPES_ORDER || kind == KIND_MSG_AUTO_MSGR_ORDER || kind == KIND_CUSTOM_FIELD
                        || kind == KIND_DEVICES_LIST) {
                    SwitchCompat image = (SwitchCompat) v.findViewById(R.id.visibleImage);
                    Boolean newHiddenState = processSelectOptionClick(kind, image.getTag());
                    if (newHiddenState == null)
                        return;
                    image.setChecked(newHiddenState);
                    // The whole list is redrawn after a toggle so the rows show the entity state.
                    listViewHelper.getAdapter().notifyDataSetChanged();
                }
                else if (kind != PlainListActivity.KIND_DATE_IMAGES)
                    onItemClick((PlainListEntityBase) v.getTag());
            });

            if (kind == KIND_MENU_ITEMS || kind == KIND_SERVICES_LIST || kind == KIND_GOODS_LIST || kind == KIND_MATERIAL_LIST
                    || kind == KIND_EVENT_APPEARANCE_ORDER || kind == KIND_MSG_PIPES_ORDER || kind == KIND_MSG_AUTO_MSGR_ORDER || kind == KIND_CUSTOM_FIELD
                    || kind == KIND_DEVICES_LIST) {
                holder.image1 = index.findViewById(R.id.navImage);
                holder.image2 = index.findViewById(R.id.visibleImage);
            }
            else if (kind == PlainListActivity.KIND_AWAITING_CLIENTS) {
                // Awaiting rows get an extra button that opens their edit dialog; its tag is set
                // again on each bind below, so it always edits the row's current item.
                holder.actionButton = index.findViewById(R.id.actionButton);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setTag(value);
                holder.actionButton.setOnClickListener((v) -> {
                    editAwaitingEntity((PlainListEntityBase) v.getTag());
                });
            }
            else if (kind == KIND_COLORS) {
                holder.color = (ImageView) index.findViewById(R.id.colorImageView);
                holder.title = (TextView)index.findViewById(R.id.titleTextView);
            }
            else if (kind == KIND_DATE_IMAGES) {
                holder.image2 = index.findViewById(R.id.visibleImage);
                holder.image2.setOnClickListener((v) -> {
                    // The cross button removes the badge whose entity was stored in the holder's
                    // image2 tag at the last bind; the change reaches storage only when save()
                    // runs.
                    TextEntity item = (TextEntity) ((ViewHolder)index.getTag(R.string.itemHolderTag)).image2.getTag();
                    listViewHelper.getDataSource().remove(item);
                    listViewHelper.getAdapter().notifyDataSetChanged();
                });
            }

            // Looked up for every layout; they stay null when the layout lacks them, which the
            // generic branch checks.
            holder.colorBadge = (ColorBadgeView) index.findViewById(R.id.colorBadgeView);
            holder.subtitle = (TextView)index.findViewById(R.id.subtitleTextView);
            index.setTag(R.string.itemHolderTag, holder);
        }
        else {
            holder = (ViewHolder)index.getTag(R.string.itemHolderTag);
        }
        // Tags are rewritten on every bind because the same view is reused for other items.
        index.setTag(R.string.itemValueTag, value);
        holder.itemLayout.setTag(value);

        // The drag handle is hidden when dragging is off for this kind.
        holder.dragger.setVisibility(listViewHelper.isDraggableItems() ? View.VISIBLE : View.GONE);
        holder.title.setText(value.getTitle());

        // This block stands on its own, so menu item rows also pass through the generic branch at
        // the end for badge and subtitle. The switch is checked when the item is not hidden.
        if (kind == KIND_MENU_ITEMS) {
            NavigationMenuItemSetting entity = (NavigationMenuItemSetting) value;
            ((ImageView)holder.image1).setImageResource(entity.getImageResId());
            holder.image2.setTag(entity);
            ((SwitchCompat) holder.image2).setChecked(!entity.hidden);
        }

        if (kind == KIND_DEVICES_LIST) {
            DeviceEntity entity = (DeviceEntity) value;
            // A device title gets the online sign when it can take online bookings and the ok sign
            // when it is the main device; the current device is drawn bold in the action color.
            String onlineSign = DeviceServices.canProcessOnlineBooking(entity.idString) ? " " + DBTools.getContext().getString(R.string.online_sign) : "";
            String signOk = DeviceServices.isMainDevice(entity.idString) ? " " + DBTools.getContext().getString(R.string.ok_sign) : "";
            holder.title.setText(value.getTitle() + onlineSign + signOk);
            holder.title.setTypeface(DeviceServices.getDeviceId().equals(entity.idString) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            holder.title.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, DeviceServices.getDeviceId().equals(entity.idString) ? R.attr.action : R.attr.fore_color_new)));
            ((ImageView)holder.image1).setImageResource(DeviceServices.canSendMessagesFromDevice(entity.idString) ? R.drawable.vector_sms : 0);
            holder.image2.setTag(entity);
            ((SwitchCompat) holder.image2).setChecked(entity.isActive);
        }
        else if (kind == KIND_COLORS) {
            ColorEntity entity = (ColorEntity)value;
            // For colors, getColor holds a color resource id, resolved here with ContextCompat.
            GUIUtils.setImageColor(holder.color, ContextCompat.getColor(this, entity.getColor()));
            holder.title.setText(TextUtils.isEmpty(entity.getTitle()) ? "("+getString(R.string.no_title)+")" : entity.getTitle());
        }
        else if (kind == KIND_DATE_IMAGES) {
            String title = value.getTitle();
            holder.title.setText(title);
            holder.image2.setTag(value);
            ((ImageView) holder.image2).setImageResource(R.drawable.vector_cross);
        }
        else if (kind == PlainListActivity.KIND_CUSTOM_FIELD) {
            CustomFieldEntity entity = (CustomFieldEntity) value;
            // imageName is either an icon resource, drawn tinted with the icon color, or text
            // rendered to a bitmap with a transparent filter so its own colors stay.
            if (ChooseImageDialog.isImageResId(entity.imageName)) {
                ((ImageView)holder.image1).setColorFilter(ContextCompat.getColor(this, R.color.icon));
                ((ImageView)holder.image1).setImageResource(entity.getImageResourceId());
            }
            else {
                ((ImageView)holder.image1).setColorFilter(ContextCompat.getColor(this, R.color.transparent));
                ((ImageView)holder.image1).setImageBitmap(GUIUtils.createBitmapFromString(this, entity.imageName));
            }
            // The visibility switch appears for every field in the viewing targets, elsewhere only
            // where canHide(null) allows it.
            holder.image2.setVisibility(isClientFields() || entity.canHide(null) ? View.VISIBLE : View.GONE);
            holder.image2.setTag(entity);
            ((SwitchCompat) holder.image2).setChecked(!entity.hidden);
        }
        else if (kind == KIND_SERVICES_LIST || kind == KIND_GOODS_LIST || kind == KIND_MATERIAL_LIST) {
            SimplePlainListEntity entity = (SimplePlainListEntity) value;
            ((ImageView)holder.image1).setImageResource(R.drawable.small_circle);
            GUIUtils.setImageColor((ImageView)holder.image1, entity.getColor());
            holder.image2.setTag(entity);
            ((SwitchCompat) holder.image2).setChecked(entity.isOn);
        }
        else if (kind == KIND_EVENT_APPEARANCE_ORDER) {
            SimplePlainListEntity entity = (SimplePlainListEntity) value;
            ((ImageView)holder.image1).setImageResource(SettingsServices.getImageForAppearanceOrderField(entity.idString));
            holder.image2.setTag(entity);
            ((SwitchCompat) holder.image2).setChecked(entity.isOn);
        }
        else if (kind == KIND_MSG_AUTO_MSGR_ORDER || kind == KIND_MSG_PIPES_ORDER) {
            SimplePlainListEntity entity = (SimplePlainListEntity) value;
            // The messenger drawable is set as background, picked by the channel id.
            holder.image1.setBackground(MessageServices.getDrawableByPipe(entity.id));
            holder.image2.setTag(entity);
            ((SwitchCompat) holder.image2).setChecked(entity.isOn);
        }
        else {
            // Errors in the generic binding are logged with the kind rather than thrown, so one
            // bad row does not stop the list from drawing.
            try {
                if (holder.color != null) {
                    GUIUtils.setVectorImageColor(holder.color, value.getColor());
                    // A color of 0 means no color, so the color image is hidden.
                    holder.color.setVisibility(value.getColor() == 0 ? View.GONE : View.VISIBLE);
                }
                if (holder.colorBadge != null) {
                    if (kind == KIND_EMP_RESOURCES || kind == KIND_EMPLOYEES) {
                        // Employee and resource badges show the color without an index number.
                        holder.colorBadge.setShowColorIdx(false);
                    }
                    holder.colorBadge.setColor(value.getColor());
                }
                if (holder.subtitle != null) {
                    String subtit = value.getSubtitle();
                    // The subtitle view is hidden when the text is empty, so single-line rows keep
                    // their height.
                    holder.subtitle.setVisibility(TextUtils.isEmpty(subtit) ? View.GONE : View.VISIBLE);
                    holder.subtitle.setText(subtit);
                }
                if (kind == KIND_AWAITING_CLIENTS) {
                    holder.actionButton.setTag(value);
                    // Waiting-client subtitles carry more detail and may use up to five lines.
                    holder.subtitle.setMaxLines(5);
                }
            }
            catch (Exception ex) {
                ErrorServices.save(ex, "kind="+kind);
            }
        }
        return index;
    }

    /**
     * Opens a dialog to change a waiting client's services, date, time range and comment. On OK
     * the raw values kept in the panel's view tags are copied back into the entity; nothing is
     * stored until save(). The second setNegativeButton replaces the first, so Cancel hides the
     * keyboard, and dismissal clears awaitingClientEditPanel so a late services result is ignored.
     */
    private void editAwaitingEntity(PlainListEntityBase entity) {
        if (kind == PlainListActivity.KIND_AWAITING_CLIENTS) {
            AwaitingClientEntity clientEntity = (AwaitingClientEntity) entity;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            awaitingClientEditPanel = getAwaitingClientEditPanel(this, clientEntity);
            AppCompatEditText commentEdit = awaitingClientEditPanel.findViewById(R.id.commentEditText);
            alert.setView(awaitingClientEditPanel);
            alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                if (awaitingClientEditPanel != null) {
                    AppCompatEditText commentSearch = awaitingClientEditPanel.findViewById(R.id.commentEditText);
                    TextView servicesTextView = (TextView) awaitingClientEditPanel.findViewById(R.id.servicesTextView);
                    TextView datatextView = (TextView) awaitingClientEditPanel.findViewById(R.id.dateTextView);
                    TextView timeTextViewFrom = (TextView) awaitingClientEditPanel.findViewById(R.id.timeFromTextView);
                    TextView timeTextViewTo = (TextView) awaitingClientEditPanel.findViewById(R.id.timeToTextView);

                    GUIUtils.hideKeyboard(commentSearch);

                    // The services view's tag always holds the JSON last set by
                    // setSelectedAwaitingClientServices; the date tag is a day id and the time
                    // tags are milliseconds after midnight.
                    clientEntity.setServicesJson(servicesTextView.getTag(R.string.value1).toString());
                    int date = (int)datatextView.getTag(R.string.value1);
                    clientEntity.startDate = date;
                    clientEntity.startTimeFrom = (long)timeTextViewFrom.getTag(R.string.value1);
                    clientEntity.startTimeTo = (long)timeTextViewTo.getTag(R.string.value1);
                    clientEntity.description = commentSearch.getText().toString();

                    listViewHelper.getAdapter().notifyDataSetChanged();
                }
                dialog.cancel();
            });
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> GUIUtils.hideKeyboard(commentEdit));
            alert.setOnDismissListener((dialog) -> awaitingClientEditPanel = null);
            alert.show();
        }
    }

    /**
     * Shows the titles for a services JSON by parsing it into a temporary BookingSynchEntity. The
     * raw JSON is kept in the view tag even when empty, because the tag, not the text, is what is
     * saved. A null panel means the dialog is closed and the call is ignored.
     */
    private void setSelectedAwaitingClientServices(View awaitingClientEditPanel, String selectedServices) {
        if (awaitingClientEditPanel == null) return;
        TextView servicesTextView = (TextView) awaitingClientEditPanel.findViewById(R.id.servicesTextView);

        if (!TextUtils.isEmpty(selectedServices)) {
            BookingSynchEntity supposedEntity = new BookingSynchEntity();
            supposedEntity.setServicesJson(selectedServices);
            ((TextView) awaitingClientEditPanel.findViewById(R.id.servicesTextView)).setText(supposedEntity.getServicesTitles());
        }
        servicesTextView.setTag(R.string.value1, selectedServices);
    }

    /**
     * Builds the edit panel from the entity. Each view keeps its raw value in the value1 tag:
     * services JSON, a day id as int, and start and end times as long milliseconds after midnight.
     * A 0 means unset and shows empty text, and the click listeners below update tag and text
     * together.
     */
    private View getAwaitingClientEditPanel(Activity context, AwaitingClientEntity entity) {
        View view = context.getLayoutInflater().inflate(R.layout.panel_awaiting_client_edit, null);
        TextView servicesTextView = (TextView) view.findViewById(R.id.servicesTextView);
        TextView datatextView = (TextView) view.findViewById(R.id.dateTextView);
        TextView timeTextViewFrom = (TextView) view.findViewById(R.id.timeFromTextView);
        TextView timeTextViewTo = (TextView) view.findViewById(R.id.timeToTextView);
        AppCompatEditText commentEdit = (AppCompatEditText) view.findViewById(R.id.commentEditText);

        setSelectedAwaitingClientServices(view, entity.getServicesJson());
        servicesTextView.setOnClickListener((v) -> {
            //Choose services
            Intent intent = new Intent(this, ChooseServiceListActivity.class);
            // The service chooser starts from the current JSON; its result returns to
            // onActivityResult under SERVICES_SELECT_CODE and is written into the open panel.
            intent.putExtra("selectedJSON", (String)servicesTextView.getTag(R.string.value1));
            intent.putExtra("participants", 1);
            intent.putExtra("groupServicesOnly", 0);
            intent.putExtra("showAll", 1);
            startActivityForResult(intent, SERVICES_SELECT_CODE);
        });
        datatextView.setText(entity.startDate == 0 ? "" : DateUtils.toDateString(DateUtils.convertDayIdToTicks(entity.startDate)));
        datatextView.setTag(R.string.value1, entity.startDate);
        // Times are shown by adding the stored offset to today's start, e.g. 34,200,000 ms reads
        // as 09:30.
        timeTextViewFrom.setText(entity.startTimeFrom == 0 ? "" : DateUtils.toTimeString(DateUtils.getTodayStart() + entity.startTimeFrom));
        timeTextViewFrom.setTag(R.string.value1, entity.startTimeFrom);
        timeTextViewTo.setText(entity.startTimeTo == 0 ? "" : DateUtils.toTimeString(DateUtils.getTodayStart() + entity.startTimeTo));
        timeTextViewTo.setTag(R.string.value1, entity.startTimeTo);

        datatextView.setOnClickListener((v) -> {
            Calendar calendar = DateUtils.mkCalendar();
            int selectedDayId = (int)datatextView.getTag(R.string.value1);
            // The date picker opens on the stored day, or on today when the day id is 0.
            calendar.setTimeInMillis(selectedDayId == 0 ? System.currentTimeMillis() : DateUtils.convertDayIdToTicks(selectedDayId));
            DatePickerDialog dialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(this), (view1, year, monthOfYear, dayOfMonth) -> {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                long time = calendar.getTimeInMillis();
                // The picked date is stored as a day id, and a result of 0 shows as empty.
                int dayId = DateUtils.getDayId(time);
                datatextView.setText((dayId == 0) ? "" : DateUtils.toDateString(time));
                datatextView.setTag(R.string.value1, dayId);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        });
        View.OnClickListener lst = (v) -> {
            long selectedValue = (long) v.getTag(R.string.value1);
            // The stored milliseconds are split for the picker: 34,200,000 gives 9 hours and 30
            // minutes.
            int hours = (int)(selectedValue / (60*60*1000 ));
            int mins = (int) (selectedValue % (60*60*1000) / (60*1000));
            TimePickerDialogInterface dlg = TimePickerDialogFactory.createTimePickerDialog(context, (picker, hour, minute) -> {
                // The picked time goes back to milliseconds after midnight; 00:00 gives 0, which
                // shows as empty like an unset value.
                long time = hour * 60*60*1000L + minute * 60*1000L;
                v.setTag(R.string.value1, time);
                ((TextView)v).setText((time == 0) ? "" : DateUtils.toTimeString(DateUtils.getTodayStart() + time));
            }, hours, mins, true, 5);
            // One listener serves both time views, and the picker title depends on which view was
            // tapped.
            dlg.setPermanentTitle(context.getString(v.getId() == R.id.timeFromTextView ? R.string.time_from_textU : R.string.time_to_textU));
            dlg.show();
        };
        timeTextViewFrom.setOnClickListener(lst);
        timeTextViewTo.setOnClickListener(lst);
        commentEdit.setText(entity.description);
        // The comment field gets focus and the keyboard when the panel is built.
        commentEdit.requestFocus();
        GUIUtils.showKeyboard(commentEdit, false);
        return view;
    }

    /**
     * Flips the state behind a row switch and returns the new checked state, or null to leave the
     * switch unchanged. Menu items may refuse through processChangeHiddenState. Assignment and
     * messenger lists flip isOn, devices flip isActive, and the appearance order flips isOn except
     * for the "[h]" entry, which stays on.
     */
    private Boolean processSelectOptionClick(int kind, Object tag) {
        if (kind == KIND_MENU_ITEMS) {
            NavigationMenuItemSetting entity = (NavigationMenuItemSetting) tag;
            // The item is told the hidden state it would get; a false answer leaves it unchanged.
            if (!entity.processChangeHiddenState(this, !entity.hidden, listViewHelper.listView)) {
                return null;
            }
            entity.hidden = !entity.hidden;
            return !entity.hidden;
        }
        else if (kind == KIND_SERVICES_LIST || kind == KIND_GOODS_LIST || kind == KIND_MATERIAL_LIST
                || kind == KIND_MSG_PIPES_ORDER || kind == KIND_MSG_AUTO_MSGR_ORDER) {
            SimplePlainListEntity entity = (SimplePlainListEntity) tag;
            entity.isOn = !entity.isOn;
            return entity.isOn;
        }
        else if (kind == KIND_DEVICES_LIST) {
            DeviceEntity entity = (DeviceEntity) tag;
            entity.isActive = !entity.isActive;
            return entity.isActive;
        }
        else if (kind == PlainListActivity.KIND_CUSTOM_FIELD) {
            try {
                CustomFieldEntity entity = (CustomFieldEntity) tag;
                // In viewing targets any field can be hidden or shown. Elsewhere a field with
                // fldType 0 or more opens its editor instead of toggling, and a field with a
                // negative fldType toggles only when canHide allows.
                if (isClientFields()) {
                    entity.hidden = !entity.hidden;
                    onStateChanged(entity);
                } else {
                    if (entity.fldType >= 0) {
                        onItemClick(entity);
                        return null;
                    }
                    if (!entity.canHide(this)) {
                        return null;
                    }
                    entity.hidden = !entity.hidden;
                    onStateChanged(entity);
                }
                return !entity.hidden;
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException from the cast or the checks closes the screen; the
                // switch is then set unchecked.
                finishCancel();
            }
            return false;
        }
        else if (kind == PlainListActivity.KIND_EVENT_APPEARANCE_ORDER) {
            SimplePlainListEntity entity = (SimplePlainListEntity) tag;
            if ("[h]".equals(entity.idString)) {
                entity.isOn = true;
            }
            else
                entity.isOn = !entity.isOn;
            return entity.isOn;
        }
        return null;
    }

    /**
     * Views cached for one row; fields remain null when the layout or the kind does not use them.
     */
    static class ViewHolder {
        public View dragger;
        public View itemLayout;
        private TextView title;
        public TextView subtitle;
        public View actionButton;
        public View image1;
        public View image2;
        private ImageView color;
        private ColorBadgeView colorBadge;
    }

    /**
     * Fills the long-press menu for one item. Lists that only toggle or reorder get no edit or
     * delete entries; custom fields are editable only with fldType 0 or more, and the black-list
     * client category is never editable. Employees and resources have no move entries because
     * their order is not saved.
     */
    private void fillContextMenuItems(PlainListEntityBase item, ArrayList<Pair<Integer, String>> menuItems) {
        if (kind == KIND_AWAITING_CLIENTS) {
            menuItems.add(new Pair(MENU_VALUE_CREATE_BOOKING, getString(R.string.create_meeting)));
            int day = ((AwaitingClientEntity)item).startDate;
            if (day != 0) {
                // Building the menu already makes sure the date record for the entry's start day
                // exists, before any entry is chosen.
                DatesServices.ensureDateCreated(day);
                long time = DateUtils.convertDayIdToTicks(day);
                menuItems.add(new Pair(MENU_VALUE_CREATE_BOOKING_DATE, getString(R.string.create_meeting) + ", " + DateUtils.toShortDateString2(time)));
            }
            menuItems.add(new Pair(MENU_VALUE_SHOW_CLIENT, getString(R.string.client)));
        }
        if (kind == KIND_HEADER) {
            menuItems.add(new Pair(MENU_VALUE_COPY, getString(R.string.copy)));
        }
        boolean canChange = kind != KIND_MENU_ITEMS && kind != KIND_DEVICES_LIST && kind != KIND_DATE_IMAGES && kind != KIND_SERVICES_LIST && kind != KIND_GOODS_LIST && kind != KIND_MATERIAL_LIST &&
                kind != KIND_EVENT_APPEARANCE_ORDER && kind != KIND_MSG_PIPES_ORDER && kind != KIND_MSG_AUTO_MSGR_ORDER && kind != KIND_COLORS && kind != KIND_PHONES_LIST &&
                kind != KIND_EMP_POSITIONS;
        if (kind == KIND_CUSTOM_FIELD) {
            CustomFieldEntity entity = (CustomFieldEntity) item;
            canChange = entity.fldType >= 0;
        }
        if (kind == KIND_USER_GROUP) {
            ClientCategory entity = (ClientCategory) item;
            if (entity.id == ClientCategory.BlackListId) {
                canChange = false;
            }
        }
        if (canChange)
            menuItems.add(new Pair(MENU_VALUE_EDIT, getString(R.string.change)));
        if (kind != KIND_EMPLOYEES && kind != KIND_EMP_RESOURCES) {
            menuItems.add(new Pair(MENU_VALUE_MOVE_TO_TOP, getString(R.string.move_to_top)));
            menuItems.add(new Pair(MENU_VALUE_MOVE_TO_BOTTOM, getString(R.string.move_to_bottom)));
        }

        int nameResId = kind == KIND_EMPLOYEES || kind == KIND_EMP_RESOURCES ? R.string.delete : R.string.delete;
        if (kind == KIND_EMPLOYEES || kind == KIND_EMP_RESOURCES) {
            ChildAccountEntity account = (ChildAccountEntity) item;
            // The own account (id 0) gets no delete entry while other accounts are in the list;
            // when it is the only row it may be deleted.
            if (account.id == 0 && currentList.size() != 1) {
                //cannot delete current employee
            }
            else {
                menuItems.add(new Pair(MENU_VALUE_DELETE, getString(R.string.delete)));
            }
        }
        else {
            if (canChange)
                menuItems.add(new Pair(MENU_VALUE_DELETE, getString(kind == KIND_USER_GROUP ? R.string.remove_from_list : nameResId)));
        }

    }

    /**
     * Runs the chosen context menu action. Edit saves first through editSelectedItem; the move
     * entries let the helper move the row to the first or last index.
     */
    private void onContextMenuSelected(PlainListEntityBase selectedItem, RecyclerListAdapter adapter, int menuIdx) {
        switch (menuIdx) {
            case MENU_VALUE_EDIT:
                editSelectedItem(selectedItem, true);
                break;
            case MENU_VALUE_MOVE_TO_TOP:
                listViewHelper.moveElementToPosition(selectedItem, 0);
                break;
            case MENU_VALUE_MOVE_TO_BOTTOM:
                int newPos = adapter.getItemCount() - 1;
                listViewHelper.moveElementToPosition(selectedItem, newPos);
                break;
            case MENU_VALUE_DELETE:
                // The helper's list is read first so the removal checks and the later removal see
                // the current order.
                updateCurrentListFromForm();
                if (!canRemoveItem(selectedItem)) {
                    return;
                }
                onDiscard(selectedItem, this::onDiscardItem);
                break;
            case MENU_VALUE_CREATE_BOOKING:
            case MENU_VALUE_CREATE_BOOKING_DATE:
                // Both booking entries return the waiting entry as "client" and its start day as
                // "startDay" on this screen's own intent with RESULT_OK, then close; the dated
                // entry differs only in its label.
                Intent intent = getIntent();
                AwaitingClientEntity result = ((AwaitingClientEntity)selectedItem);
                intent.putExtra("client", result);
                getIntent().putExtra("startDay", result.startDate);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
            case MENU_VALUE_SHOW_CLIENT:
                openClientForm(selectedItem);
                break;
            case MENU_VALUE_COPY:
                copySelectedItem(selectedItem);
                break;
        }
    }

    /**
     * Opens the client card for the item; for waiting entries the full client is looked up by
     * clientId and passed as "client".
     */
    private void openClientForm(PlainListEntityBase selectedItem) {
        Intent intent = new Intent(this, ClientEditActivity.class);
        intent.putExtra("result", (PlainListParcelableEntity) selectedItem);
        if (kind == KIND_AWAITING_CLIENTS) {
            intent.putExtra("client", ClientsDA.getInstance().getClientById(((AwaitingClientEntity) selectedItem).clientId));
        }
        startActivity(intent);
    }

    /**
     * Decides whether an item may be deleted now. The default price category is refused with a
     * snack, the own account is refused while other accounts exist, and a day discount with id 0
     * cannot be removed.
     */
    private boolean canRemoveItem(PlainListEntityBase selectedItem) {
        if (kind == KIND_PRICE_CATEGORY) {
            if (selectedItem.id == PriceCategory.getDefaultId()) {
                GUIUtils.makeSnack(listViewHelper.listView, R.string.unable_delete_default_category);
                return false;
            }
        }
        if (kind == KIND_CLIENT_DATES) {
            List<ClientDateSynchEntity> wishes = ClientDatesDA.getInstance().getByTemplateId(selectedItem.id);
            // A date template still used by client dates is not deleted directly: after
            // confirmation its dates are marked deleted and saved, then the normal delete question
            // for the template follows. false is returned so the caller does not ask twice.
            if (wishes.size() > 0) {
                new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[] { R.string.cancel, 0, R.string.delete },
                        getString(R.string.unable_delete_dates_template),
                        new DialogListener() {
                            @Override
                            public void onPositiveClick(Object result) {
                                for (ClientDateSynchEntity wish : wishes) {
                                    wish.status = ClientDateSynchEntity.STATUS_DELETED;
                                }
                                ClientDatesDA.getInstance().insertOrUpdate(wishes);
                                onDiscard(selectedItem, (item) -> onDiscardItem(item));
                            }
                        },
                        true);

                return false;
            }
            return true;
        }
        // Only the employee list is checked here; resources reach onDiscardItem, which holds the
        // same rule.
        if (kind == KIND_EMPLOYEES && ((ChildAccountEntity)selectedItem).id == 0 && ChildAccountEntity.getAll().size() > 1) {
            return false; //canNot remove itself
        }
        if (kind == KIND_DAY_DISCOUNTS) {
            return ((DayDiscountEntity)selectedItem).id != 0;
        }
        return true;
    }

    /**
     * Returns whether onDiscard should remove the row itself. Custom fields and accounts return
     * false because their deletion finishes in a later callback that removes the row; every other
     * kind returns true.
     */
    private boolean onDiscardItem(PlainListEntityBase item) {
        if (kind == KIND_CUSTOM_FIELD) {
            CustomFieldEntity field = ((CustomFieldEntity)item);
            // The field deletion dialog removes the row only when its callback runs.
            CustomFieldEditActivity.showDeleteFieldDialog(this, field, (result) -> {
                if (currentList != null) {
                    currentList.remove(item);
                }
                listViewHelper.getAdapter().notifyDataSetChanged();
            });
            return false;
        }
        else if (kind == KIND_EMPLOYEES || kind == KIND_EMP_RESOURCES) {
            ChildAccountEntity account = (ChildAccountEntity)item;
            if (account.id == 0 && ChildAccountEntity.getAll().size() > 1) {
                return false; //cannot delete current employee
            }
            else {
                // Deletion needs a target account that takes over the bookings, so it continues in
                // getTargetChildAccountAndDelete.
                getTargetChildAccountAndDelete(account);
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the account that receives the deleted account's data. With a single account that
     * account is the target; otherwise the user chooses from all accounts, and nothing happens
     * when the choice is empty.
     */
    private void getTargetChildAccountAndDelete(ChildAccountEntity sourceEntity) {
        List<ChildAccountEntity> allAccounts = ChildAccountEntity.getAll();
        if (allAccounts.size() == 1) {
            deleteChildAccount(sourceEntity, allAccounts.get(0));
        }
        else {
            CustomAlertDialog<ChildAccountEntity> chooseDlg = new CustomAlertDialog<>();
            chooseDlg.setUp(this, allAccounts,
                    (item, convertView) -> {
                        // The entry with id -999 has no shortcut, and accounts with negative ids
                        // are shown without a color badge.
                        String shortcut = item.id == -999 ? "" : item.getShortcut();
                        ((TextView) convertView.findViewById(R.id.titleTextView)).setText((!TextUtils.isEmpty(shortcut) && !TextUtils.isEmpty(item.getTitle()) ? shortcut + ", " : shortcut) + item.getTitle());
                        ColorBadgeView badgeView = (ColorBadgeView) convertView.findViewById(R.id.colorBadgeView);
                        badgeView.setVisibility(item.id < 0 ? View.GONE : View.VISIBLE);
                        badgeView.setShowColorIdx(false);
                        badgeView.setColor(item.getColor());
                    },
                    (selectedList) -> {
                        if (selectedList != null && selectedList.size() > 0) {
                            deleteChildAccount(sourceEntity, selectedList.get(0));
                        }
                    });
            chooseDlg.setTitle(getString(R.string.choose_target_account));
            chooseDlg.show();
        }
    }

    /**
     * Resources and the own account (id 0) have their bookings and schedules reassigned to the
     * target account and are only removed locally. Other employees are deleted on the server first;
     * their data is reassigned and the list is updated only after that reply.
     */
    private synchronized void deleteChildAccount(ChildAccountEntity sourceEntity, ChildAccountEntity targetEntity) {
        if (sourceEntity.isResource) {
            resetEmployee(sourceEntity, targetEntity.id);
            // Both null and "" count as success in updateListAfterDelete, which only checks for
            // empty text.
            updateListAfterDelete(sourceEntity, null);
        } else if (sourceEntity.id == 0) {
            resetEmployee(sourceEntity, targetEntity.id);
            updateListAfterDelete(sourceEntity, "");
        } else {
            deleteEmployee(sourceEntity, targetEntity, (res) -> updateListAfterDelete(sourceEntity, res));
        }
    }

    /**
     * A non-empty res is an error shown as a snack, and the list is left unchanged. On success the
     * row is removed; when only the own account (id 0) remains with no resources, or the last
     * resource goes while one employee remains, the own account is deleted too. E.g. employees
     * [own, A] with no resources: deleting A removes the own account as well.
     */
    private void updateListAfterDelete(ChildAccountEntity item, String res) {
        if (!TextUtils.isEmpty(res)) {
            GUIUtils.makeSnack(listViewHelper.listView, res, 0);
        } else {
            if (currentList != null) {
                currentList.remove(item);
                if (!item.isResource && currentList.size() == 1 && currentList.get(0).id == 0 && ChildAccountEntity.getAllResources().size() == 0
                        || item.isResource && currentList.size() == 0 && ChildAccountEntity.getAllEmployees().size() == 1) {
                    // The own account is passed as its own target, which takes the id 0 branch of
                    // deleteChildAccount and so never calls the server.
                    deleteChildAccount(ChildAccountEntity.getById(0), ChildAccountEntity.getById(0));
                }
            }
            listViewHelper.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Asks to confirm a deletion. On yes, an extras-synced entity is deleted from its store at
     * once, before onSuccess runs; only when onSuccess returns true is the row removed here and
     * the list redrawn.
     */
    public void onDiscard(PlainListEntityBase entity, Func1<PlainListEntityBase, Boolean> onSuccess) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        String title = getEditDialogTitle(false);
        // The question is worded per kind: waiting list, named account, list values, or the
        // lowercased dialog title.
        ab.setTitle(kind == KIND_AWAITING_CLIENTS ? String.format(getString(R.string.ask_for_remove_from_awaiting_list), entity.getTitle()) :
                kind == KIND_EMPLOYEES || kind == KIND_EMP_RESOURCES ? getString(R.string.delete) + " " + entity.getTitle() + "?" :
                        kind == KIND_CUSTOM_FIELD_VALUES ? getString(R.string.delete) + " " + getString(R.string.values) + "?":
                                getString(R.string.delete) + " " + title.toLowerCase() +"?");

        ab.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel());

        ab.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
            if (entity instanceof IExtraSynchEntity) {
                ExtrasServices.delete((IExtraSynchEntity)entity);
            }

            if (onSuccess.call(entity)) {
                if (currentList != null) {
                    currentList.remove(entity);
                }
                listViewHelper.getAdapter().notifyDataSetChanged();
            }
            dialog.cancel();
        });
        ab.show();
    }

    /**
     * Handles a tap on a row; the return value is always null. Phone rows, negative-type custom
     * fields and the black-list group are not opened, and a sub-account cannot open an account
     * that has the admin right. Waiting entries show their context menu instead.
     */
    private String onItemClick(PlainListEntityBase item) {
        if (kind == KIND_PHONES_LIST) {
            return null;
        }
        else if (kind == PlainListActivity.KIND_CUSTOM_FIELD) {
            CustomFieldEntity entity = ((CustomFieldEntity)item);
            if (entity.fldType < 0)
                return null;
        }
        else if (kind == PlainListActivity.KIND_EMPLOYEES || kind == PlainListActivity.KIND_EMP_RESOURCES) {
            if (ChildAccountEntity.getCurrentAccountId() != 0 && ((ChildAccountEntity)item).isAdmin()) {
                GUIUtils.makeSnack(listViewHelper.listView, getString(R.string.no_permissions), 0);
                return null;
            }
        }
        else if (kind == KIND_USER_GROUP) {
            ClientCategory entity = (ClientCategory) item;
            if (entity.id == ClientCategory.BlackListId) {
                return null;
            }
        }
        else if (kind == KIND_AWAITING_CLIENTS) {
            listViewHelper.showContextMenu(item);
            return null;
        }

        // Toggle and reorder-only kinds are never edited here; all others open the editor after
        // saving the list.
        if (kind != KIND_MENU_ITEMS && kind != KIND_DEVICES_LIST && kind != KIND_DATE_IMAGES && kind != KIND_SERVICES_LIST && kind != KIND_GOODS_LIST && kind != KIND_MATERIAL_LIST &&
                kind != KIND_EVENT_APPEARANCE_ORDER && kind != KIND_MSG_PIPES_ORDER && kind != KIND_MSG_AUTO_MSGR_ORDER) {
            editSelectedItem(item, true);
        }
        return null;
    }

    /**
     * Copies an item as a new one: id -1 and a numbered title. Headers and SMS templates also lose
     * their uid, which makes editSelectedItem treat the copy as new. The list is not saved first.
     */
    private void copySelectedItem(PlainListEntityBase selectedItem) {
        PlainListEntityBase result = (PlainListEntityBase) selectedItem.fullCopy();
        result.id = -1;
        result.setTitle(getCopyTitle(result.getTitle()));
        if (kind == KIND_HEADER || kind == KIND_SMS_TEMPLATE) {
            result.uid = null;
        }
        editSelectedItem(result, false);
    }

    /**
     * Builds a title for a copy. "Lunch" gives "Lunch (1)"; "Lunch (2)" gives "Lunch (3)", or
     * "Lunch (4)" when "Lunch (3)" already exists. A null title becomes " (1)", and a number too
     * large for int falls to the catch and gets " (1)" appended.
     */
    private String getCopyTitle(String titlex) {
        if (titlex == null) {
            titlex = "";
        }
        // The suffix is stripped only when a space comes before the parenthesis, so "Lunch(2)"
        // counts as having no number.
        String baseTitle = titlex.replaceAll("\\s\\(\\d+\\)$", "");
        if (titlex.equals(baseTitle)) {
            return titlex +  " (1)";
        }
        String lastNum = titlex.replaceAll(".*\\((\\d+)\\)$", "$1");

        try {
            int i = Integer.parseInt(lastNum);
            String newVal = baseTitle + " (" + (i + 1) + ")";
            Set<String> titles = new HashSet<>();
            for (PlainListEntityBase item : currentList) {
                titles.add(item.getTitle());
            }
            while (titles.contains(newVal)) {
                // i is increased before use: from i = 2, a taken "(3)" leads to "(4)".
                newVal = baseTitle + " (" + (++i + 1) + ")";
            }
            return newVal;
        }
        catch (Exception ex) {
            return titlex + " (1)";
        }
    }

    /**
     * Edits selectedItem, or adds a new item when it is null. When cloneObject is true the list is
     * saved first. Client dates open their own activity and report back through onDataUpdated;
     * waiting entries use their dialog; special kinds open an editor activity via
     * startSpecialEditor; the rest use the shared inline dialog.
     */
    private void editSelectedItem(PlainListEntityBase selectedItem, boolean cloneObject) {
        if (cloneObject) {
            save();
        }

        if (kind == PlainListActivity.KIND_CLIENT_DATES) {
            // The index is passed along so onDataUpdated can replace the right row.
            currentPosition = currentList.indexOf(selectedItem);
            Intent intent = new Intent(this, ClientDateCategoryEditActivity.class);
            Gson gson = new Gson();
            String serialized = gson.toJson(selectedItem);
            intent.putExtra("entity", (Parcelable) selectedItem);
            intent.putExtra("currentPosition", currentPosition);
            ClientDateCategoryEditActivity.setOnDataUpdatedListener(this);
            startActivity(intent);
            return;
        }
        else if (kind == KIND_AWAITING_CLIENTS) {
            editAwaitingEntity(selectedItem);
            return;
        }

        int position = currentList.indexOf(selectedItem);
        boolean isNew = selectedItem == null;
        PlainListEntityBase result = isNew ? getNewEntity() : selectedItem;
        if (isNew) {
            // A null new entity means a cap was reached or the kind has no add path.
            if (result == null) {
                GUIUtils.makeSnack(listViewHelper.listView, getString(R.string.too_many_elements), 0);
                return; //! too many elements
            }
            // A position equal to the list size marks a new item for onActivityResult.
            position = currentList.size();
        }

        if (kind == KIND_HEADER || kind == KIND_SMS_TEMPLATE) {
            // A header or SMS template without a uid is treated as new, which covers copies made
            // by copySelectedItem.
            isNew |= result.uid == null;
        }
        currentPosition = position;

        // When an editor activity or dialog took over, the inline dialog is not built.
        if (startSpecialEditor(kind, result, isNew)) {
            return;
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setCancelable(true);

        // One layout serves all inline-edited kinds; the per-kind branches below show or hide its
        // parts.
        View panel = getLayoutInflater().inflate(R.layout.dialog_edit_header, null);
        ab.setView(panel);

        String title = getEditDialogTitle(isNew);
        if (!TextUtils.isEmpty(title))
            ((TextView)panel.findViewById(R.id.titleTextView)).setText(title);

        AppCompatEditText input = (AppCompatEditText) panel.findViewById(R.id.inputEditText);
        input.setText(result.getTitle());
        GUIUtils.showKeyboard(input, true);

        ColorPickerPanel panelColor = (ColorPickerPanel)panel.findViewById(R.id.colorChooserPanel);
        // A color of 0 means none: the picker shows the panel background but its tag keeps 0. The
        // tag, not the picked color, is what OK writes back.
        panelColor.setPickedColor(result.getColor() == 0 ? ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_white_panel)) : result.getColor());
        panelColor.setShowColorImage(result.getColor() != 0);
        panelColor.setTag(result.getColor());
        panelColor.setOnColorSelectedListener((colors) -> {
            // Use that color
            panelColor.setPickedColor(colors.get(0));
            // Each pick updates the tag, so the last chosen color is saved.
            panelColor.setTag(colors.get(0));
            panelColor.setShowColorImage(colors.get(0) != 0);
        });

        SwitchCompat switchIsDefault = (SwitchCompat) panel.findViewById(R.id.isDefaultSwitch);
        AppCompatEditText textInput = (AppCompatEditText) panel.findViewById(R.id.subtitleEditText);
        AppCompatEditText textInput2 = (AppCompatEditText) panel.findViewById(R.id.subtitle2EditText);

        // Result texts use the subtitle field for their description and hide the default switch.
        if (kind == KIND_RESULT_TEXT) {
            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            textInput.setText(result.getSubtitle());
            ((View)switchIsDefault.getParent()).setVisibility(View.GONE);
        }
        else if (kind == PlainListActivity.KIND_COMPANY_BRANCHES) {
            CompanyBranchEntity company = (CompanyBranchEntity) result;

            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            // Branches get a description and a separate text used in messages.
            textInput.setText(result.getSubtitle());
            ((View)textInput2.getParent()).setVisibility(View.VISIBLE);
            textInput2.setHint(getString(R.string.text_in_messages));
            textInput2.setText(company.getMessageText());
        }
        else if (kind == KIND_USER_GROUP) {
            ((View)switchIsDefault.getParent()).setVisibility(View.VISIBLE);
            ClientCategory clientCat = (ClientCategory)result;
            switchIsDefault.setChecked(clientCat.isDefault);
            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            textInput.setText(clientCat.description);
        }
        else if (kind == PlainListActivity.KIND_NOTE_CATEGORIES) {
            ((View)switchIsDefault.getParent()).setVisibility(View.VISIBLE);
            NoteCategoryEntity clientCat = (NoteCategoryEntity)result;
            switchIsDefault.setChecked(clientCat.isDefault);
            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            textInput.setText(clientCat.description);
        }
        else if (kind == PlainListActivity.KIND_DAY_DISCOUNTS) {
            ((View)switchIsDefault.getParent()).setVisibility(((DayDiscountEntity)result).id == 0 ? View.GONE : View.VISIBLE);
            switchIsDefault.setText(getString(R.string.trade_margin));
            switchIsDefault.setChecked(((DayDiscountEntity)result).value < 0);
            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            ((View)textInput.getParent()).setVisibility(((DayDiscountEntity)result).id == 0 ? View.GONE : View.VISIBLE);
            textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            textInput.setHint(getString(R.string.enter_value_hint));
            double value = ((DayDiscountEntity) result).value;
            textInput.setText(value == 0 ? "" : TextUtilsExt.toMoneyText(Math.abs(value)));
        }
        else if (kind == PlainListActivity.KIND_PRICE_CATEGORY) {
            ((View)switchIsDefault.getParent()).setVisibility(View.VISIBLE);
            PriceCategory priceCat = (PriceCategory)result;
            // The switch shows whether this category holds the default id.
            switchIsDefault.setChecked(priceCat.id == PriceCategory.getDefaultId());
            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            textInput.setText(priceCat.description);
        }
        else if (kind == PlainListActivity.KIND_UNIT) {
            panelColor.setVisibility(View.GONE);
        }
        else if (kind == KIND_SMS_TEMPLATE) {
            LinearLayout smsPartsLayout = (LinearLayout) panel.findViewById(R.id.smsPartsLayout);
            if (smsPartsLayout != null) {
                smsPartsLayout.setVisibility(View.VISIBLE);
                // Every view tagged "SMS_TAG" inserts its own text at the cursor when tapped.
                List<View> tagViews = GUIUtils.getViewsByTag(smsPartsLayout, "SMS_TAG");
                for (View v : tagViews) {
                    v.setOnClickListener((vv) -> {
                        if ("SMS_TAG".equals(vv.getTag())) {
                            insertSeletedField(textInput, ((TextView) vv).getText().toString() );
                        }
                    });
                }
                View chooseFieldButton = smsPartsLayout.findViewById(R.id.chooseFieldButton);
                // The field chooser appears only when extended messages are allowed.
                chooseFieldButton.setVisibility( PaymentLogic.canUseMessagesExt(this) ? View.VISIBLE : View.GONE);
                chooseFieldButton.setOnClickListener((v) -> {
                    SelectSmsTemplateDialog.chooseField(this, false, (selectedField) -> insertSeletedField(textInput, selectedField));
                });
            }

            ((View)textInput.getParent()).setVisibility(View.VISIBLE);
            textInput.setText(result.getSubtitle());
            input.setHint(getString(R.string.enter_name));
            textInput.setHint(getString(R.string.enter_text));
        }
        else if (kind == KIND_CUSTOM_FIELD_VALUES) {
            // For new values the title field takes a list, one value per line; color and subtitle
            // are hidden.
            input.setHint(getString(R.string.list));
            ((View)panelColor.getParent()).setVisibility(View.GONE);
            ((View)textInput.getParent()).setVisibility(View.GONE);
        }

        // The date controls are looked up in the shared layout, and the buttons are kept in
        // fields.
        View clientDateControls = panel.findViewById(R.id.clientDateControlsParent);
        SwitchCompat cbNotifyMe = (SwitchCompat)clientDateControls.findViewById(R.id.notifyMeSwitch);
        EditText editTextDaysBefore = (EditText)clientDateControls.findViewById(R.id.daysBeforeNotifyEdit);
        SwitchCompat cbHoliday = (SwitchCompat)clientDateControls.findViewById(R.id.isHolidaySwitch);
        dateButton = ((Button)clientDateControls.findViewById(R.id.dateButton));

        SwitchCompat switchUntil = (SwitchCompat)clientDateControls.findViewById(R.id.untilSwitch);
        switchUntil.setText(getString(R.string.execute) + ": ");

        untilDateButton = ((Button)clientDateControls.findViewById(R.id.untilDateButton));
        SwitchCompat cbSendSms = (SwitchCompat)clientDateControls.findViewById(R.id.sendSmsSwitch);
        EditText editTextDaysBeforeSendSMS = (EditText)clientDateControls.findViewById(R.id.daysBeforeSendSmsEdit);
        buttonTimeFrom = (Button)clientDateControls.findViewById(R.id.buttonTimeFrom);

        TextView errorTextView = (TextView) panel.findViewById(R.id.errorTextView);

        // isNew changes above, so a final copy is made for the dialog handler.
        boolean finalIsNew = isNew;
        // OK handler. The title is required; line breaks become spaces before trimming.
        // Kind-specific fields are copied after the title, extras-synced entities are stored at
        // once, and the rest waits for save(). Errors are logged, and the keyboard is hidden in
        // every case that reaches the end.
        ab.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            try {
                errorTextView.setVisibility(View.GONE);
                String newTitle = input.getText().toString().replace("\n", " ").trim();
                if (TextUtils.isEmpty(newTitle)) {
                    // An empty title marks the field red and returns, so nothing is saved.
                    input.setBackgroundColor(ContextCompat.getColor(this, R.color.background_error));
                    return;
                }
                else {
                    input.setBackgroundColor(ContextCompat.getColor( this, GUIUtils.getThemeColor(this, R.attr.background_main)));
                }

                // When adding new custom field values, every non-blank line becomes its own value.
                // Each is inserted right after the values added before it, so the new values appear
                // at the top in the order typed. Ids are startIdx plus the line index: with startIdx 8, lines
                // "a" and "b" get ids 8 and 9.
                if (kind == PlainListActivity.KIND_CUSTOM_FIELD_VALUES && finalIsNew) {
                    String[] list = input.getText().toString().split("\n");
                    // The helper's list is read before inserting, so insertion indices match what
                    // is shown.
                    updateCurrentListFromForm();
                    // getMaxId advances the value counter on each call, so a batch takes one
                    // starting id.
                    int startIdx = getMaxId() + 1;
                    int added = 0;
                    for (int i = 0; i < list.length; i++) {
                        String value = list[i] == null ? "" : list[i].trim();
                        if (TextUtils.isEmpty(value))
                            continue;
                        PlainListEntityBase resVal = getNewEntity();
                        if (resVal == null) {
                            GUIUtils.makeSnack(listViewHelper.listView, getString(R.string.too_many_elements), 0);
                            break;
                        }
                        currentList.add(added++, resVal);
                        resVal.setTitle(value);
                        // Ids use the line index, so skipped blank lines leave gaps: lines "a", ""
                        // and "b" with startIdx 8 get ids 8 and 10.
                        resVal.id = startIdx + i;
                    }
                }
                else {
                    // An existing item is changed in place, since it is already in the list; a new
                    // one is put first and gets getMaxId()+1. For kinds with a static counter
                    // getMaxId returns the counter and then raises it, e.g. a counter of 5 gives
                    // id 6 and the counter becomes 6.
                    result.setTitle(newTitle);
                    result.setColor((int) panelColor.getTag());

                    if (TextUtils.isEmpty(result.getTitle()) && currentPosition != -1) {
                        currentList.remove(currentPosition);
                    } else if (finalIsNew) {
                        updateCurrentListFromForm();
                        currentList.add(0, result);
                        result.id = getMaxId() + 1;
                    }
                }

                // The result text description is read from the subtitle field.
                if (kind == KIND_RESULT_TEXT) {
                    ((EventResultText) result).description = textInput.getText().toString();
                }
                if (kind == PlainListActivity.KIND_COMPANY_BRANCHES) {
                    CompanyBranchEntity clientCat = (CompanyBranchEntity) result;
                    clientCat.description = textInput.getText().toString();
                    clientCat.messageText = textInput2.getText().toString();
                } else if (kind == KIND_USER_GROUP) {
                    ClientCategory clientCat = (ClientCategory) result;
                    clientCat.isDefault = switchIsDefault.isChecked();
                    clientCat.description = textInput.getText().toString();
                } else if (kind == KIND_NOTE_CATEGORIES) {
                    NoteCategoryEntity noteCategory = (NoteCategoryEntity) result;
                    noteCategory.isDefault = switchIsDefault.isChecked();
                    noteCategory.description = textInput.getText().toString();
                } else if (kind == PlainListActivity.KIND_DAY_DISCOUNTS) {
                    boolean isMargin = switchIsDefault.isChecked();
                    // "%" is removed before parsing, and text that does not parse gives 0; "15%"
                    // with the margin switch on is stored as -15.
                    double value = GUIUtils.safeParseD(textInput.getText().toString().replaceAll("%", ""), 0);
                    ((DayDiscountEntity) result).value = isMargin ? -value : value;
                } else if (kind == PlainListActivity.KIND_PRICE_CATEGORY) {
                    if (switchIsDefault.isChecked()) {
                        // A new category already has its id at this point, so it can become the
                        // default right away.
                        PriceCategory.setDefault( result.id);
                    }
                    ((PriceCategory) result).description = textInput.getText().toString();
                }
                else if (kind == KIND_SMS_TEMPLATE) {
                    // A rejected template text returns early: the new title stays on the object,
                    // but the text and store are not updated.
                    if (!PreferenceNotificationSystemTemplatesActivity.validate(this,
                            SettingsServices.getBool("prefs_use_name_in_msg", true),
                            !PaymentLogic.canUseMessagesExt(null),
                            new TextView[] { textInput })) {
                        return;
                    }
                    ((SmsTemplateEntity) result).setText(textInput.getText().toString());
                }

                // Extras-synced entities are written at once; other kinds reach storage in save().
                if (result instanceof IExtraSynchEntity) {
                    ExtrasServices.save((IExtraSynchEntity) result);
                }
                listViewHelper.refresh();

                // When an edit changes what the stored template holds, the list is saved and the
                // user is asked whether existing client dates should be updated from the template.
                if (!finalIsNew && kind == KIND_CLIENT_DATES) {
                    ClientDateCategory present = ClientDateCategory.getById(result.id);
                    ClientDateCategory current = (ClientDateCategory) result;
                    if (!present.equalsForApplyChanges(current)) {
                        save();
                        AlertDialog.Builder applyChanges = new AlertDialog.Builder(this);
                        applyChanges.setCancelable(true);
                        applyChanges.setTitle(R.string.attention);
                        applyChanges.setMessage(R.string.update_on_template_changed_message);
                        applyChanges.setNegativeButton(R.string.no, (dialog1, whichButton1) -> dialog1.cancel());

                        applyChanges.setPositiveButton(R.string.yes, (dialog1, whichButton1) -> {
                            ClientDatesServices service = new ClientDatesServices();
                            service.onTemplateUpdated(result.id);
                            dialog1.cancel();
                        });
                        applyChanges.show();
                    }
                }
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
            GUIUtils.hideKeyboard(input);
            dialog.dismiss();
        });

        ab.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            GUIUtils.hideKeyboard(input);
            dialog.dismiss();
        });

        ab.show();
    }

    /**
     * Puts selectedField in place of the selected text, or at the cursor. Negative selection
     * values are treated as 0, and min/max handle a selection made backwards, e.g. start 7 and end
     * 3 replace characters 3 to 7.
     */
    private void insertSeletedField(EditText editTextTemplate, String selectedField) {
        int start = Math.max(editTextTemplate.getSelectionStart(), 0);
        int end = Math.max(editTextTemplate.getSelectionEnd(), 0);
        editTextTemplate.getText().replace(Math.min(start, end), Math.max(start, end), selectedField, 0, selectedField.length());
    }

    /**
     * Opens an editor activity for kinds that have one and returns true when an editor took over.
     * Colors only get a title dialog. The result returns to onActivityResult under the request
     * code chosen here.
     */
    private boolean startSpecialEditor(int kind, PlainListEntityBase result, boolean isNew) {
        Class clazz;
        int requestId;
        if (kind == KIND_EMPLOYEES || kind == KIND_EMP_RESOURCES) {
            clazz = ChildAccountEditActivity.class;
            requestId = CHILD_ACCOUNT_REQUEST_CODE;

            if (isNew) {
                // A new account is put at the top and the whole list saved before the editor
                // opens, so it already exists when the editor works on it; currentPosition 0 lets
                // the result replace it there.
                listViewHelper.getDataSource().add(0, result);
                currentPosition = 0;
                ChildAccountEntity.saveAll(currentList);
            }
        }
        else if (kind == KIND_HEADER) {
            clazz = EventHeaderEditActivity.class;
            requestId = HEADER_REQUEST_CODE;
        }
        else if (kind == KIND_AWAITING_CLIENTS) {
            if (!isNew) {
                // An existing waiting entry is not opened here and returns false.
                return false;
            }
            clazz = ClientSearchActivity.class;
            requestId = FIND_AWAITING_CLIENT_CODE;
        }
        else if (kind == KIND_RESULT_ACTION) {
            clazz = EventResultTextEditActivity.class;
            requestId = RESULT_REQUEST_CODE;
        }
        else if (kind == KIND_COLORS) {
            startEditColor((ColorEntity) result);
            return true;
        }
        else if (kind == KIND_CUSTOM_FIELD) {
            clazz = CustomFieldEditActivity.class;
            requestId = CUSTOM_FIELD_CODE;
        }
        else if (kind == KIND_SMS_TEMPLATE) {
            clazz = SmsTemplateEditActivity.class;
            requestId = SMS_TEMPLATE_REQUEST_CODE;
        }
        else {
            return false;
        }

        Intent intent = new Intent(this, clazz);
        intent.putExtra("result", (PlainListParcelableEntity) result);
        // Custom field editors get the titles of the other fields. The array is sized to the whole
        // list, so when the edited field is in the list its last slot stays null.
        if (kind == KIND_CUSTOM_FIELD) {
            String[] source = new String[currentList.size()];
            int index=0;
            for (PlainListEntityBase cl : currentList) {
                if (cl.equals(result))
                    continue;
                source[index++] = cl.getTitle();
            }
            intent.putExtra("list", source);
        }
        else if (kind == KIND_AWAITING_CLIENTS) {
            if (isNew) {
                intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
                intent.putExtra("showClientDialog", false);
            }
            else {
                intent.putExtra("client", ClientsDA.getInstance().getClientById(((AwaitingClientEntity)result).clientId));
            }
        }
        // Each editor is told whether it creates a new record.
        intent.putExtra("isNew", isNew);
        startActivityForResult(intent, requestId);
        return true;
    }

    /**
     * Asks for a new color title, trims it and cuts it to 300 characters, then saves all colors
     * and redraws.
     */
    private void startEditColor(ColorEntity entity) {
        GUIUtils.getValueFromDialog(this, getString(R.string.title), 1, entity.getTitle(),
                "(" + getString(R.string.no_title) + ")", (value) -> {
                    try {
                        entity.setTitle(TextUtilsExt.cutToLength(value.trim(), 300));
                        save();
                        listViewHelper.getAdapter().notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                },
                null, null);
    }

    private void onDateChanged(Button button, int year, int month, int day) {
        // The picker's zero-based month is passed on plus one; the tag keeps the chosen time in
        // milliseconds.
        long time = DateUtils.mkCalendar(year, month + 1, day).getTimeInMillis();
        onDateChanged(button, time);
    }

    private void onDateChanged(Button button, long time) {
        button.setTag(time);
        button.setText(DateUtils.toDateString(time));
    }

    private void onTimeSelected(Integer hour, Integer minute) {
        time[0] = hour;
        time[1] = minute;
        if (buttonTimeFrom == null) {
            return;
        }
        // Hours and minutes are padded to two digits, e.g. 9 and 5 give "09:05".
        String res = String.format("%02d", hour) + ":" + String.format("%02d", minute);
        buttonTimeFrom.setText(res);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FIND_CLIENT_CODE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                // Without a chosen client the new-employee dialog opens empty.
                createLinkedObject(0, null,  null, null, null);
            } else {
                Bundle extras = data.getExtras();
                Parcelable[] clients = (Parcelable[]) extras.get("clients");
                if (clients != null && clients.length > 0) {
                    ClientSynchEntity client = (ClientSynchEntity) clients[0];
                    String primaryPhone = client.getSinglePhone();
                    // A missing email is looked up by the client's phone, which also supplies a
                    // note; name, email and phone then prefill the dialog, and no password is ever
                    // passed.
                    if (!TextUtils.isEmpty(primaryPhone) && TextUtils.isEmpty(client.getEmail())) {
                        String[] emailNote = PhoneUtils.getEmailAndNoteByPhone(primaryPhone);
                        if (emailNote != null) {
                            client.setEmail(emailNote[0]);
                            client.descr = emailNote[1];
                        }
                    }
                    createLinkedObject(0, client.getName(this),  client.getEmail(), primaryPhone, null);
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK && data != null) {
            // Results of editor activities. "checkTariff" starts an employee tariff check,
            // "discard" asks to delete, and "copy" opens a copy and still stores the returned
            // item. Headers and SMS templates reload the whole list; other kinds put the result at
            // currentPosition.
            if (requestCode == HEADER_REQUEST_CODE || requestCode == RESULT_REQUEST_CODE || requestCode == SMS_TEMPLATE_REQUEST_CODE || requestCode == CHILD_ACCOUNT_REQUEST_CODE || requestCode == CUSTOM_FIELD_CODE) {
                PlainListEntityBase result = (PlainListEntityBase) data.getExtras().get("result");
                int checkTariff = data.getExtras().getInt("checkTariff", 0);
                if (checkTariff == 1) {
                    PaymentLogic.canUseEmployees(this);
                }
                if (data.getExtras().getInt("discard", 0) == 1) {
                    if (canRemoveItem(result)) {
                        // The delete callback removes the row itself and redraws only that row,
                        // then returns false so onDiscard does not remove it again.
                        onDiscard(result, (item) -> {
                            if (onDiscardItem(result)) {
                                int position = -1;
                                if (currentList != null) {
                                    position = currentList.indexOf(result);
                                    currentList.remove(result);
                                }
                                if (position > -1) {
                                    listViewHelper.getAdapter().notifyItemRangeRemoved(position, 1);
                                }
                            }
                            return false;
                        });
                    }
                    return;
                }
                if (data.getExtras().getInt("copy", 0) == 1) {
                    copySelectedItem(result);
                }
                if (kind != KIND_HEADER && kind != KIND_SMS_TEMPLATE) {
                    // A position at or past the end means a new item: custom fields go last,
                    // others first. E.g. three rows and currentPosition 3 adds a row; position 1
                    // replaces the second row.
                    if (currentPosition >= currentList.size()) {
                        if (kind == KIND_CUSTOM_FIELD) {
                            currentList.add(result);
                        } else {
                            currentList.add(0, result);
                        }
                    } else if (currentPosition > -1) {
                        currentList.set(currentPosition, result);
                    }
                }
                else
                    loadData();

                listViewHelper.refresh();
            }
            else if (requestCode == FIND_AWAITING_CLIENT_CODE) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    Parcelable[] clients = (Parcelable[]) extras.get("clients");
                    if (clients != null) {
                        List<ClientSynchEntity> source = new ArrayList<>();
                        for (Parcelable param : clients)
                            source.add((ClientSynchEntity) param);
                        int[] tgtPosition = new int[] { -1 };
                        // When the clients change the waiting list, it scrolls to the end; when
                        // tgtPosition[0] is set, it then scrolls to that index instead.
                        if (ClientServices.addClientListToQueue(this, source, currentList, tgtPosition)) {
                            listViewHelper.refresh();
                            listViewHelper.listView.scrollToPosition(currentList.size() - 1);
                        }
                        if (tgtPosition[0] != -1) {
                            listViewHelper.listView.scrollToPosition(tgtPosition[0]);
                        }
                    }
                }
            }
            else if (requestCode == SERVICES_SELECT_CODE && awaitingClientEditPanel != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String selectedServices = data.getStringExtra("selectedJSON");
                    setSelectedAwaitingClientServices(awaitingClientEditPanel, selectedServices);
                }
            }
            else if (requestCode == FIND_CLIENT_NOTE_CATEGORIES_CODE && resultCode == Activity.RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
                Parcelable[] clients = (Parcelable[]) extras.get("clients");
                if (clients != null && clients.length > 0) {
                    // A client chosen from this screen is returned to the caller in "clients", and
                    // the screen closes.
                    getIntent().putExtra("clients", clients);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        }
    }

    @Override
    public void onDataUpdated(PlainListEntityBase entity, int currentPosition, boolean isNew, boolean isDelete) {
        if (isNew && !isDelete) {
            updateCurrentListFromForm();
            currentList.add(0, entity);
            entity.id = getMaxId() + 1;
            ClientDateCategory.saveAll(currentList);
            listViewHelper.refresh();
        } else if (!isNew && !isDelete) {
            if (TextUtils.isEmpty(entity.getTitle())) {
                currentList.remove(currentPosition);
            } else {
                currentList.set(currentPosition, entity);
            }
            listViewHelper.refresh();
            // The stored template is compared with the edited one; when the relevant fields
            // differ, the list is saved and the user may apply the change to existing client
            // dates.
            ClientDateCategory present = ClientDateCategory.getById(entity.id);
            ClientDateCategory current = (ClientDateCategory) entity;
            if (!present.equalsForApplyChanges(current)) {
                save();
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setCancelable(true);
                ab.setTitle(R.string.attention);
                ab.setMessage(R.string.update_on_template_changed_message);
                ab.setNegativeButton(R.string.no, (dialog, whichButton) -> dialog.cancel());

                ab.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                    ClientDatesServices service = new ClientDatesServices();
                    service.onTemplateUpdated(entity.id);
                    dialog.cancel();
                });
                ab.show();
            }
        }
        else if (isDelete) {
            if (canRemoveItem(entity)) {
                onDiscard(entity, (item) -> {
                    if (onDiscardItem(entity)) {
                        int position = -1;
                        if (currentList != null) {
                            position = currentList.indexOf(entity);
                            currentList.remove(entity);
                        }
                        if (position > -1) {
                            listViewHelper.getAdapter().notifyItemRangeRemoved(position, 1);
                        }
                    }
                    return false;
                });
            }
        }
    }

    /**
     * Replaces currentList with a fresh load and hands that same list to the helper. Custom field
     * lists and date images also start a tariff check.
     */
    private void loadData() {
        this.currentList = getAllEntities();
        listViewHelper.setDataSource(this.currentList);
        if (kind == KIND_CUSTOM_FIELD || kind == KIND_CUSTOM_FIELD_VALUES) {
            PaymentLogic.canUseCustomFields(this);
        }
        if (kind == KIND_DATE_IMAGES) {
            PaymentLogic.canUseBusiness(this);
        }
        TrackUtils.onAction(this, "Load", "Cnt", ""+currentList.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When menu clicks are not accepted, handling goes to the base class.
        if (!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes like Back, saving first.
                closeWithSuccess();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on each start so that closing after returning from another screen saves again.
        dataSaved = false;
    }

    @Override
    protected void onStop() {
        // Saves whenever the screen leaves the foreground, including when an editor activity opens
        // over it.
        save();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        this.closeWithSuccess();
    }

    /**
     * Saves once and closes. Employee lists make sure today's date record exists. For devices,
     * every previously known device that was removed from the list or just switched off is logged
     * out after two seconds. A sync is started, and the result code is 1 instead of RESULT_OK when
     * the current device is no longer active.
     */
    private void closeWithSuccess() {
        boolean saved = false;
        if (!dataSaved) {
            // The device list is read before save() so the old active flags can be compared with
            // the edited ones.
            List<DeviceEntity> existingDevices = DeviceEntity.getAll();
            save();
            if (kind == KIND_EMPLOYEES || kind == KIND_EMP_RESOURCES) {
                if (!dataSaved) {
                    DatesServices.ensureDateCreated(DateUtils.getTodayId());
                }
            }
            else if (kind == KIND_DEVICES_LIST) {
                DataSynchService.start(this);
                boolean isCurrentDeviceActive = DeviceServices.checkDevice(false);
                saved |= !isCurrentDeviceActive; //result code 1 if device is not active
                // A known device is dropped from the logout list when it is still listed and
                // either kept its flag or was switched on. E.g. device A switched off stays in the
                // list and is logged out; device B unchanged is dropped.
                for (int i=existingDevices.size()-1;i>=0;i--) {
                    DeviceEntity entity = existingDevices.get(i);
                    for (int j = 0; j < currentList.size(); j++) {
                        if (TextUtils.equals(entity.idString, ((DeviceEntity) currentList.get(j)).idString)) {
                            if (entity.isActive != ((DeviceEntity) currentList.get(j)).isActive) {
                                if (!((DeviceEntity) currentList.get(j)).isActive)
                                    break;
                            }
                            existingDevices.remove(i);
                            break;
                        }
                    }
                }
                final List<DeviceEntity> lst = existingDevices;
                // The logout is delayed by two seconds through a Handler on this thread.
                new Handler().postDelayed(() -> AccountServices.logoutDevices(lst), 2000);
            }

            dataSaved = true;
            // A data sync starts for every kind when the screen closes.
            DataSynchService.start(this);
        }

        setResult(saved ? 1 : Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper and empties the list so their views and items are not held after the
        // screen is gone.
        if (listViewHelper != null) listViewHelper.dispose();
        listViewHelper = null;
        if (currentList != null) currentList.clear();
        currentList = null;

        buttonTimeFrom = null;
        super.onDestroy();
    }

    /**
     * Takes the helper's data source as currentList, so later reads see the rows and order the
     * user left in the list.
     */
    private void updateCurrentListFromForm() {
        currentList = listViewHelper.getDataSource();
    }

    /**
     * Writes the list with the store that matches kind. Every kind except employees and resources
     * first gets positions equal to list index, e.g. a row dragged to the top gets position 0.
     */
    private void save() {
        updateCurrentListFromForm();
        if (kind != KIND_EMPLOYEES && kind != KIND_EMP_RESOURCES) {
            for (int i = 0; i < currentList.size(); i++) {
                currentList.get(i).position = i;
            }
        }
        switch (kind) {
            case KIND_MENU_ITEMS: NavigationMenuItemSetting.saveAll(currentList);
                                    // Menu items also store the current time under "ic".
                                    ExtendedPreferences.setLong("ic", System.currentTimeMillis());
                                    break;
            case KIND_NOTE_CATEGORIES: NoteServices.saveAllNoteCategories(currentList); break;
            // When the own account (id 0) is the only employee and there are no resources, it is
            // made available for online booking.
            case KIND_EMPLOYEES: if (currentList.size() == 1 && ChildAccountEntity.getAllResources().size() == 0 && currentList.get(0).id == 0)
                                    ((ChildAccountEntity)currentList.get(0)).availableForOnline = true;
                                    ChildAccountEntity.saveAllEmps((List) currentList);
                                    String childToShow = ExtendedPreferences.get("child_to_show", null);
                                    // "child_to_show" becomes "" when accounts first appear and is
                                    // cleared to null when none remain; an existing value is kept
                                    // otherwise.
                                    if (childToShow == null && currentList.size() > 0) {
                                         ExtendedPreferences.set("child_to_show", "");
                                    } else if (childToShow != null && currentList.size() == 0) {
                                        ExtendedPreferences.set("child_to_show", null);
                                    }
                                    break;
            case KIND_EMP_RESOURCES: ChildAccountEntity.saveAllResources((List) currentList);
                                    String childToShow1 = ExtendedPreferences.get("child_to_show", null);
                                    if (childToShow1 == null && currentList.size() > 0) {
                                        ExtendedPreferences.set("child_to_show", "");
                                    } else if (childToShow1 != null && currentList.size() == 0) {
                                        ExtendedPreferences.set("child_to_show", null);
                                    }
                                    break;
            // Only the order of SMS templates (group 2) and headers (group 1) is written here;
            // their content is stored separately.
            case KIND_SMS_TEMPLATE: ExtrasServices.savePositions(2, currentList); break;
            case KIND_AWAITING_CLIENTS: AwaitingClientEntity.saveAll((List) currentList); break;
            case KIND_COMPANY_BRANCHES: CompanyBranchEntity.saveAll(currentList); break;
            case KIND_RESULT_TEXT: EventResultText.saveAll(currentList); break;
            case KIND_HEADER: ExtrasServices.savePositions(1, currentList); break;
            case KIND_RESULT_ACTION: EventResultAction.saveAll(currentList); break;
            case KIND_CLIENT_DATES: ClientDateCategory.saveAll(currentList); break;
            case KIND_USER_GROUP: ClientServices.saveAllClientCategories(currentList, true); break;
            case KIND_SERVICE_CATEGORY: ServiceServices.saveAllServiceCategories(currentList); break;
            case KIND_PRICE_CATEGORY: PriceCategory.saveAll(currentList); break;
            case KIND_MATERIAL_CATEGORY: MaterialServices.saveAllMaterialCategories(0, currentList); break;
            case KIND_GOOD_CATEGORY: MaterialServices.saveAllMaterialCategories(1, currentList); break;
            case KIND_UNIT: UnitEntity.saveAll(currentList); break;
            // Custom fields and their values are saved only when the tariff allows custom fields;
            // null means no UI prompt.
            case KIND_CUSTOM_FIELD: if (PaymentLogic.canUseCustomFields( null)) CustomFieldEntity.saveAll(currentList, customFieldTarget); break;
            case KIND_CUSTOM_FIELD_VALUES: if (PaymentLogic.canUseCustomFields( null)) {
                // The values are serialized and always returned in "values" with RESULT_OK. When
                // the caller asked for saving and gave a fieldId, that field is updated in
                // storage, and on success the id is put in the result as "fieldId".
                String resValues = CustomFieldListValueEntity.saveListToString(currentList);
                Bundle args = getIntent().getExtras();
                if (args != null && args.getInt("saveChanges", 0) == 1) {
                    int fieldId = args.getInt("fieldId", Integer.MIN_VALUE);
                    String targetType = args.getString("targetType", "book");
                    if (fieldId != Integer.MIN_VALUE) {
                        if (CustomFieldsService.updateListField(fieldId, targetType, resValues))
                            getIntent().putExtra("fieldId", fieldId);
                    }
                }
                getIntent().putExtra("values", resValues);
                setResult(Activity.RESULT_OK, getIntent());
            } break;
            case KIND_SERVICES_LIST: saveServicesList(); break;
            case KIND_EVENT_APPEARANCE_ORDER: SettingsServices.saveEventAppearanceOrder(currentList); break;
            case KIND_COLORS: ColorEntity.saveAll(currentList); break;
            case KIND_PHONES_LIST:
                List<PlainListEntityBase> source = new ArrayList<>(currentList);
                Collections.sort(source, (item1, item2) -> item1.position < item2.position ? -1 : item1.position > item2.position ? 1 : 0);
                String[] resultArray = new String[currentList.size()];
                int i=0;
                for (PlainListEntityBase item : currentList)
                    resultArray[i++] = item.getTitle();
                // The phone numbers are returned in list order in the "result" extra of this
                // screen's intent, which closeWithSuccess passes to setResult.
                getIntent().putExtra("result", resultArray);
                break;
            case KIND_DEVICES_LIST: DeviceEntity.saveAll(currentList); break;
            case KIND_MSG_PIPES_ORDER: SettingsServices.saveMessageChannelOrder(currentList); break;
            case KIND_MSG_AUTO_MSGR_ORDER: SettingsServices.saveAutoMessengersOrder(currentList); break;
            case KIND_GOODS_LIST:
            case KIND_MATERIAL_LIST: saveMaterialsList(); break;
            case KIND_EMP_POSITIONS: ChildAccountEntity.saveAll(currentList); break;
            // Date badges are stored under the "date_badges" key.
            case KIND_DATE_IMAGES: TextEntity.saveAll(currentList, "date_badges"); break;
            case KIND_DAY_DISCOUNTS: DatesServices.saveAllDayPriceFactors(currentList); break;
        }
    }

    /**
     * Collects the idString of every switched-on service and assigns that set to employeeId.
     */
    private void saveServicesList() {
        List<String> result = new ArrayList<>();
        for (PlainListEntityBase item : currentList) {
            SimplePlainListEntity entity = (SimplePlainListEntity) item;
            if (entity.isOn) {
                result.add(entity.idString);
            }
        }
        ServiceServices.setServicesForEmployeeOrRes(employeeId, result);
    }

    /**
     * Updates the ";"-delimited account list in each material's emps. Turning an account on
     * appends it, e.g. ";0;2;" gives ";0;2;3;". Turning it off expands an empty emps to every
     * account id first, so ids 0, 1, 2 with employee 1 off give ";0;2;". Only changed materials
     * are written, and "selected" is true when any row is off.
     */
    private void saveMaterialsList() {
        List<MaterialSynchEntity> result = new ArrayList<>();
        StringBuilder allEmps = new StringBuilder(";");
        int[] ids = ChildAccountEntity.getAllIdsAsArray();
        for (int id : ids)
            allEmps.append(id + "").append(";");
        String allEmpsS = allEmps.toString();
        boolean allServicesSelected = true;
        for (PlainListEntityBase item : currentList) {
            SimplePlainListEntity entity = (SimplePlainListEntity) item;
            MaterialSynchEntity materialEntity = (MaterialSynchEntity) entity.entity;
            String empId = employeeId + "";
            if (entity.isOn != materialEntity.isAvailableForEmployee(empId)) {
                if (entity.isOn) {
                    if (!TextUtils.isEmpty(materialEntity.emps))
                        materialEntity.emps += empId + ";";
                    else
                        materialEntity.emps = ";" +empId + ";";
                }
                else {
                    if (TextUtils.isEmpty(materialEntity.emps)) {
                        materialEntity.emps = allEmpsS;
                    }
                    materialEntity.emps = materialEntity.emps.replace(";" +empId + ";", ";");
                }

                result.add(materialEntity);
            }
            allServicesSelected = allServicesSelected && entity.isOn;
        }
        new MaterialServices().insertOrUpdate(result);
        getIntent().putExtra("selected", !allServicesSelected);
    }

    /**
     * Returns the base for a new id; callers add 1. Kinds with a static counter return it and
     * raise it on each call. Other kinds scan the list for the largest id, so an empty list gives
     * 0 and the first new item gets 1.
     */
    public int getMaxId() {
        switch (kind) {
            case KIND_NOTE_CATEGORIES: return NoteCategoryEntity.MaxId++;
            case KIND_EMPLOYEES: case KIND_EMP_RESOURCES: return ChildAccountEntity.MaxId++;
            case KIND_COMPANY_BRANCHES: return CompanyBranchEntity.MaxId++;
            case KIND_SMS_TEMPLATE: return SmsTemplateEntity.MaxId++;
            case KIND_CLIENT_DATES: return ClientDateCategory.MaxId++;
            case KIND_SERVICE_CATEGORY: return ServiceCategoryEntity.MaxId++;
            case KIND_PRICE_CATEGORY: return PriceCategory.MaxId++;
            case KIND_USER_GROUP: return ClientCategory.MaxId++;
            case KIND_MATERIAL_CATEGORY: return MaterialCategoryEntity.MaterialMaxId++;
            case KIND_GOOD_CATEGORY: return MaterialCategoryEntity.GoodMaxId++;
            case KIND_UNIT: return UnitEntity.MaxId++;
            case KIND_CUSTOM_FIELD_VALUES: return CustomFieldListValueEntity.MaxId++;
            case KIND_DAY_DISCOUNTS: return DayDiscountEntity.MaxId++;
            default:
                break;
        }
        int id = 0;
        for (PlainListEntityBase item : currentList) {
            if (item.id > id) {
                id = item.id;
            }
        }
        return id;
    }

    @Override
    public void onAddActionButton() {
        // Adding employees or resources requires a filled profile; otherwise the user is sent to
        // the general settings.
        if ((kind == PlainListActivity.KIND_EMPLOYEES || kind == PlainListActivity.KIND_EMP_RESOURCES) &&  !AccountServices.isProfileFilled()) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK,
                    new String[] {null, null, getString(R.string.ok)},
                    getString(R.string.fill_profile),
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object result) {
                            startActivity(new Intent(PlainListActivity.this, PreferenceGeneralActivity.class));
                        }
                    },
                    true);
            return;
        }

        if (kind == PlainListActivity.KIND_EMPLOYEES) {
            // Employees start with a client search so name, email and phone can be copied;
            // resources open the dialog directly.
            onCreateLinkedObject(0);
        } else if (kind == PlainListActivity.KIND_EMP_RESOURCES) {
            onCreateLinkedObject(1);
        } else if (kind == KIND_AWAITING_CLIENTS) {
            Intent intent = new Intent(this, ClientSearchActivity.class);
            intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
            startActivityForResult(intent, FIND_AWAITING_CLIENT_CODE);
        } else if (kind == PlainListActivity.KIND_AWAITING_CLIENTS) {
            Intent intent = new Intent(this, ClientSearchActivity.class);
            intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
            startActivityForResult(intent, FIND_AWAITING_CLIENT_CODE);
        } else if (kind == KIND_DATE_IMAGES) {
            // A new date badge is put at the top of the list; it is stored when save() runs.
            DatesServices.getNewDateBadge(this, false, (entity) -> {
                listViewHelper.getDataSource().add(0, entity);
                listViewHelper.refresh();
            });
        }
        else
            editSelectedItem(null, true);
    }

    /**
     * The parameter shadows the field: 0 means employee and starts a client search, any other
     * value opens the resource dialog.
     */
    private void onCreateLinkedObject(int kind) {
        if (kind == 0) {
            searchForClient();
        } else {
            createLinkedObject(kind, null, null, null, null);
        }
    }

    /**
     * Single-choice client search starting in the phone book, without the client dialog; the
     * result comes back under FIND_CLIENT_CODE.
     */
    void searchForClient() {
        Intent intent = new Intent(this, ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        intent.putExtra("showClientDialog", false);
        intent.putExtra("searchStart", ClientSearchActivity.CATEGORY_PHONEBOOK);
        intent.putExtra("singleSelect", 1);
        startActivityForResult(intent, FIND_CLIENT_CODE);
    }

    /**
     * Dialog for a new employee (kind 0) or resource. Employees need name, email and a password of
     * at least six characters and are created on the server first; resources only need a name and
     * are added locally. The layout is inflated into a FrameLayout set as the dialog's view before
     * it is shown.
     */
    private void createLinkedObject(Integer kind, String copiedName, String copiedEmail, String copiedPhone, String copiedPass) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setCancelable(true);

        FrameLayout panel = new FrameLayout(this);
        ab.setView(panel);

        AlertDialog dlg = ab.create();
        View dialogView = dlg.getLayoutInflater().inflate(R.layout.dialog_edit_new_child_account, panel);

        TextView titleText = (TextView)dialogView.findViewById(R.id.titleTextView);
        int titleRes = kind == 0 ? R.string.employee : R.string.subject;
        if (titleRes > 0)
            titleText.setText(getString(titleRes));
        else
            titleText.setVisibility(View.GONE);

        EditText accNameTextView = (EditText)dialogView.findViewById(R.id.nameEditText);
        if (!TextUtils.isEmpty(copiedName))
            accNameTextView.setText(copiedName);
        EditText emailTextView = (EditText)dialogView.findViewById(R.id.emailEditText);
        // Email and password are shown only for employees.
        emailTextView.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(copiedEmail))
            emailTextView.setText(copiedEmail);
        EditText passwordTextView = (EditText)dialogView.findViewById(R.id.passwordEditText);
        passwordTextView.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(copiedPass))
            passwordTextView.setText(copiedPass);

        TextView errorTextView = (TextView)dialogView.findViewById(R.id.errorTextView);
        TextView okButton = (TextView)dialogView.findViewById(R.id.btnOk);

        GUIUtils.showKeyboard(accNameTextView, true);
        okButton.setOnClickListener(v -> {
            if (this.kind == PlainListActivity.KIND_EMPLOYEES) {
                // The first employee on an empty list (as shown) is preceded by an admin account
                // for the owner. Adding a resource also makes sure an admin account exists.
                if (listViewHelper.getDataSource().size() == 0) {
                    ChildAccountEntity user = ChildAccountEntity.createAdminAccount(this);
                    listViewHelper.getDataSource().add(0, user);
                }
            }
            else if (this.kind == PlainListActivity.KIND_EMP_RESOURCES) {
                // Before a resource is added, an admin account is made sure to exist.
                ChildAccountEntity.ensureHasAdminAccount(this);
            }

            //create new employee
            ChildAccountEntity entity = (ChildAccountEntity) getNewEntity();
            if (!TextUtils.isEmpty(copiedPhone)) entity.phone = copiedPhone;
            // The id is taken before validation, so a rejected attempt still raises the account
            // counter.
            entity.id = getMaxId() + 1;
            errorTextView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(accNameTextView.getText())) {
                errorTextView.setText(getString(R.string.error_empty_field) + ": " + getString(R.string.name_title));
                errorTextView.setVisibility(View.VISIBLE);
                return;
            }
            entity.setTitle(accNameTextView.getText().toString());
            if (kind == 0) {
                if (TextUtils.isEmpty(emailTextView.getText())) {
                    errorTextView.setText(getString(R.string.error_empty_field) + ": email");
                    errorTextView.setVisibility(View.VISIBLE);
                    return;
                }
                entity.email = emailTextView.getText().toString();

                String pass = passwordTextView.getText().toString();
                // Passwords shorter than six characters are refused in the dialog.
                if (TextUtils.isEmpty(pass) || pass.length() < 6) {
                    errorTextView.setText(getString(R.string.pass_min_length_message));
                    errorTextView.setVisibility(View.VISIBLE);
                    return;
                }
                entity.password = pass;

                // The dialog stays open while the server creates the account; a null error closes
                // it and adds the account, otherwise the message is shown in the dialog.
                createEmployee(entity, (error) -> {
                    if (TextUtils.isEmpty(error)) {
                        GUIUtils.hideKeyboard(accNameTextView);
                        try {
                            dlg.dismiss();
                        } catch (Exception ex) {
                        }

                        saveAccountToList(entity);
                    }
                    else {
                        errorTextView.setText(error);
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                // Resources need no server call and are added at once.
                GUIUtils.hideKeyboard(accNameTextView);
                dlg.dismiss();
                saveAccountToList(entity);
            }
        });

        TextView btnCancel = (TextView)dialogView.findViewById(R.id.btnCancel);
        btnCancel.setText(btnCancel.getText().toString().toUpperCase());
        btnCancel.setOnClickListener(v -> {
            GUIUtils.hideKeyboard(accNameTextView);
            dlg.dismiss();
        });

        dlg.show();
    }

    /**
     * A new account starts with PERMISSION_ADMIN switched off. It is placed at the top and opened in
     * its editor, and the list is saved first.
     */
    private void saveAccountToList(ChildAccountEntity entity) {
        entity.setPermission(AccountPermission.PERMISSION_ADMIN, false);
        listViewHelper.getDataSource().add(0, entity);
        listViewHelper.refresh();
        // The account is already in the list, so the editor opens it as existing and
        // startSpecialEditor does not insert it again.
        editSelectedItem(entity, true);
    }

    /**
     * Creates an employee account on the server behind a progress dialog. The list is saved and
     * synced first, then Name, Email, Password and EmployeeId are posted to the AddEmployee
     * endpoint under the locale path, and a second sync follows success. Sync, network and parse
     * failures close the screen with a toast; server refusals pass their message to onComplete.
     */
    private void createEmployee(ChildAccountEntity childAccount, Action1<String> onComplete) {
        new CustomProgressDialog(this)
                .setText(getString(R.string.load_data_from_server_progress))
                .setFactory(() -> {
                    String errorText = null;
                    boolean error = false;
                    try {
                        save();
                        SynchService.SynchResult synchResult = SynchService.synchBookingDataWithServer(this);
                        // Returning inside try still runs the finally block, which reports the
                        // outcome on the UI thread.
                        if (!synchResult.isOk()) {
                            error = true;
                            errorText = synchResult.getErrorText();
                            return;
                        }

                        Map<String, String> post = new HashMap<>();
                        post.put("Name", childAccount.getTitle());
                        post.put("Email", childAccount.email);
                        post.put("Password", childAccount.password);
                        post.put("EmployeeId", String.valueOf(childAccount.id));

                        String res = HttpFactory.getHelper().invokeJSONPost(getString(R.string.locale) + "/Account/AddEmployee", post);
                        if (res == null) {
                            errorText = getString(R.string.error_no_internet) + ":16";
                            error = true;
                            return;
                        }
                        JSONObject jsonObj = new JSONObject(res);
                        int result = jsonObj.getInt("result");
                        // A nonzero result is a refusal: -2 and -3 both show the "email exists"
                        // text, and other results show the server's errorText.
                        if (result != 0) {
                            if (result == -2) {
                                errorText = getString(R.string.activity_register_user_email_exists);
                                return;
                            } else if (result == -3) {
                                errorText = getString(R.string.activity_register_user_email_exists);
                                return;
                            } else {
                                errorText = jsonObj.getString("errorText");
                                return;
                            }
                        }
                        //success
                        synchResult = SynchService.synchBookingDataWithServer(this);
                        if (!synchResult.isOk()) {
                            errorText = synchResult.getErrorText();
                            error = true;
                            return;
                        }
                    } catch (Exception ex) {
                        errorText = ex.getLocalizedMessage();
                        error = true;
                    } finally {
                        String err = errorText;
                        // Copies are needed because the UI lambda can only capture final values.
                        boolean isError = error;
                        runOnUiThread(() -> {
                            if (isError) {
                                this.finish();
                                GUIUtils.makeToast(this, err, Toast.LENGTH_LONG);
                            } else if (onComplete != null) {
                                onComplete.call(err);
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Deletes an employee account on the server behind a progress dialog. Results 0 and -2
     * reassign the account's data locally and count as success; -3 gives the "cannot delete"
     * message, other results show the server's errorText, and no reply gives the no-internet text.
     * onComplete gets the text on the UI thread, and null means success.
     */
    private void deleteEmployee(ChildAccountEntity entity, ChildAccountEntity target, Action1<String> onComplete) {
        new CustomProgressDialog(this)
                .setText(getString(R.string.load_data_from_server_progress))
                .setFactory(() -> {
                    String errorText = null;
                    Map<String, String> post = new HashMap<>();
                    try {
                        post.put("Email", entity.email);
                        post.put("EmployeeId", String.valueOf(entity.id));
                        String res = HttpFactory.getHelper().invokeJSONPost(getString(R.string.locale) + "/Account/DeleteEmployee", post);
                        if (res == null) {
                            errorText = getString(R.string.error_no_internet) + ":17";
                            post.put("err1", errorText);
                        } else {
                            post.put("postResult", res);
                            JSONObject jsonObj = new JSONObject(res);
                            int result = jsonObj.getInt("result");
                            if (result != 0) {
                                if (result == -2) {
                                    resetEmployee(entity, target.id);
                                } else if (result == -3) {
                                    errorText = getString(R.string.child_account_can_not_delete);
                                } else {
                                    errorText = jsonObj.getString("errorText");
                                }
                                // Every nonzero result is tracked as a failure, including -2,
                                // which still counts as success for the list.
                                TrackUtils.onAction("DeleteUser", "Failed", "res", errorText);
                            } else {
                                resetEmployee(entity, target.id);
                            }
                        }
                    } catch (Exception ex) {
                        errorText = ex.getLocalizedMessage();
                    } finally {
                        post.put("result", errorText);
                        String err = errorText;
                        runOnUiThread(() -> {
                            if (onComplete != null) onComplete.call(err);
                        });
                    }
                })
                .show();
    }

    /**
     * Moves bookings to newResponsibleId and removes the account's schedule dates and service
     * links. For employees deleted on the server it runs only after a 0 or -2 reply.
     */
    private void resetEmployee(ChildAccountEntity entity, int newResponsibleId) {
        ServiceServices.updateOnChildAccountDelete(entity);
        DatesDA.getInstance().deleteByEmployeeId(entity.id);
        OnlineDatesServices.updateAll("ResetEmployee");
        new BookingServices().resetChildAccount(entity.id, newResponsibleId);
        ChildAccountEntity.resetEmployee(entity.id);
    }

    private void onStateChanged(CustomFieldEntity entity) {
    }
}

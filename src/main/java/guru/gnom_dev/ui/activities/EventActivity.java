/*
 * Edits one booking, event or task (a BookingSynchEntity) on an Android screen and opens that
 * screen for other code. onCreate reads settings into flags, loads the entity from the launch
 * extras or the saved state, then builds the layout and binds views with ButterKnife. Data moves
 * between the widgets and the inherited currentEntity only through formToEntity and entityToForm.
 * isDataChanged compares currentEntity with initialEntity to decide whether anything needs saving.
 * Results from child screens come back through onActivityResult, keyed by the request codes
 * declared at the top. The public static helpers launch the editor, process result actions and
 * fill service, material and employee lists without an instance.
 */
package guru.gnom_dev.ui.activities;
import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.RecurringEventServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.db.RecurringRulesDA;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.EventResultText;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GGSendSmsException;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.clients.PlainEntitySearchHelper;
import guru.gnom_dev.ui.activities.dialogs.CostsTableDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceDefaultNotificationListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceEventsActivity;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.adapters.NotesViewHelper;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import guru.gnom_dev.ui.controls.ColorPickerPanel;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.snackbar.Snackbar;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Edit screen for events, actions and client bookings.
 *
 * Edit screen for one booking. Menu items, salary labels and the Google Calendar conversion all
 * read and change the inherited currentEntity.
 *
 * Edit form for a booking. The entityToForm_* helpers fill single panels from currentEntity. The
 * public static fill* methods take their context as parameters, so they need no instance of this
 * activity.
 *
 * Edit screen for a BookingSynchEntity: client list, result text and action, templates, recurrence
 * and notes, with costs recalculated whenever clients or lists change.
 *
 * Edit form for one booking, event or action. A save runs as a chain: validate, saveDataInternal,
 * the past-event warning, the online-set question, the redundant-notification check,
 * saveAfterCheckStartInPast, saveBooking and then onSaveBookingResult. Any step may stop to show a
 * dialog and resume the chain from that dialog's callback.
 */
public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
    /**
     * Request code for ClientSearchActivity. The returned "clients" array goes through
     * updateClients with duplicate checks, then the address is copied from the client and
     * _changingInitialClient is cleared.
     */
    public static final int  FIND_CLIENT              = 10000;
    /**
     * Request code whose result refreshes the balance helper and the client panel in
     * onActivityResult, whatever the result code.
     */
    public static final int  MANAGE_BALANCE           = 28;
    /**
     * Request code for editing a single client. A returned "client" whose discount equals the one
     * already on the booking is replaced in place; otherwise it goes through updateClients, which
     * recalculates costs.
     */
    static final int         MANAGE_CLIENT            = 20000;
    /**
     * Request code whose returned "booking" replaces all clients, info contacts and extras, but
     * only when it differs from currentEntity.
     */
    public static final int MANAGE_CLIENT_PACK = 20001;
    /**
     * Request code whose returned "booking" updates info contacts and merges its clients, but only
     * when it differs from currentEntity.
     */
    public static final int MANAGE_INFO_CLIENTS = 20002;
    /**
     * Request code whose OK result only re-syncs the form with formToEntity followed by
     * entityToForm.
     */
    static final int         SMS_TEMPLATE_COMMAND     = 21;
    /**
     * Request code whose result redraws the form through entityToForm, whatever the result code.
     */
    private static final int ACTIVITY_BONUS_SETUP      = 27;
    /**
     * Request code for ChooseMaterialListActivity. The "kind" extra of the result chooses whether
     * "selectedJSON" goes to materialsData or goodsData.
     */
    private static final int MATERIAL_SELECT_ACTIVITY  = 22;
    /**
     * Request code for the default-notification list. Its result rebuilds default notifications,
     * whatever the result code.
     */
    private static final int PREF_DEFAULT_SMS          = 26;
    /**
     * Request code for ChooseServiceListActivity. Its "selectedJSON" result goes to
     * onServiceListChanging when the business plan allows it.
     */
    private static final int SERVICES_SELECT_ACTIVITY  = 23;
    /**
     * Request code for the custom-field settings list. On return the screen finishes only if
     * validate passes.
     */
    private static final int SHOW_SETTINGS             = 24;
    /**
     * Cached plan check for custom fields. Null means PaymentLogic has not been asked yet;
     * getUseCustomFields fills it on first use.
     */
    private Boolean                                                  _canUseCustomFields;
    /**
     * Set when checkForCancelOrCreateNew starts a client search to replace the placeholder client.
     * While it is true, a duplicate returned by FIND_CLIENT replaces the matching client instead
     * of only showing a snack.
     */
    private boolean                                                  _changingInitialClient;
    @BindView( R.id.addClientHelpImage )
    ImageView                                                        addClientHelpImage;
    @BindView( R.id.addClientLayout )
    View                                                             addClientLayout;
    @BindView( R.id.addClientPanel )
    View                                                             addClientPanel;
    @BindView( R.id.addDateShortcutLayout )
    ViewGroup                                                        addDateShortcutLayout;
    @BindView( R.id.addEmployeeTextView )
    TextView                                                         addEmployeeTextView;
    @BindView( R.id.addFileTextView )
    TextView                                                         addFileTextView;
    // Add by Quick call
    @BindView( R.id.addFromLastCall )
    View                                                             addFromLastCall;
    @BindView( R.id.addMaterialTextView )
    TextView                                                         addMaterialTextView;
    @BindView( R.id.addPhotoButton )
    ImageView                                                        addPhotoButton;
    @BindView( R.id.addSellsTextView )
    TextView                                                         addSellsTextView;
    @BindView( R.id.addServiceTextView )
    TextView                                                         addServiceTextView;
    @BindView( R.id.alarmRemindersPanel )
    ViewGroup                                                        alarmRemindersPanel;
    @BindView( R.id.buttonTimeFrom )
    View                                                             buttonTimeFrom;
    @BindView( R.id.circle )
    ImageView                                                        circle;
    @BindView( R.id.clientCountTextView )
    TextView                                                         clientCountTextView;
    @BindView( R.id.clientListContentLayout )
    ViewGroup                                                        clientListContentLayout;
    @BindView( R.id.clientListLayout )
    View                                                             clientListLayout;
    @BindView( R.id.clientsLayout )
    View                                                             clientsLayout;
    @BindView( R.id.colorLayout )
    View colorLayout;
    @BindView( R.id.commentEditText )
    AppCompatEditText                                                commentEditText;
    @BindView( R.id.commentLayout )
    ViewGroup                                                        commentLayout;
    @BindView( R.id.costTextView )
    TextView                                                         costTextView;
    @BindView( R.id.costEditText )
    EditText costEditText;
    @BindView( R.id.costsListButton )
    View                                                             costsListButton;
    @BindView( R.id.createdInfoPanel )
    ColorPickerPanel                                                 createdInfoPanel;
    @BindView( R.id.dateFewDaysLayout )
    View                                                             dateFewDaysLayout;
    @BindView( R.id.dateFrom2TextView )
    TextView                                                         dateFrom2TextView;
    @BindView( R.id.dateFromTextView )
    TextView                                                         dateFromTextView;
    @BindView( R.id.dateInfoTextView )
    TextView                                                         dateInfoTextView;
    @BindView( R.id.dateInfoTextView1 )
    TextView                                                         dateInfoTextViewFew;
    @BindView( R.id.dateOneDayLayout )
    View                                                             dateOneDayLayout;
    @BindView( R.id.dateTo2TextView )
    TextView                                                         dateTo2TextView;
    @BindView( R.id.dateTimeLayout )
    ViewGroup                                                        dateTimeLayout;
    @BindView( R.id.deleteDateButton1 )
    View                                                             deleteDateButton1;
    @BindView( R.id.deleteDateButton1Image )
    ImageView                                                        deleteDateButton1Image;
    @BindView( R.id.deleteDateButton2 )
    View                                                             deleteDateButton2;
    @BindView( R.id.discountButton )
    View                                                             discountButton;
    @BindView( R.id.discountImageView )
    ImageView                                                        discountImageView;
    @BindView( R.id.discountTextView )
    TextView                                                         discountTextView;
    @BindView( R.id.editResultPanel )
    ViewGroup                                                        editResultPanel;
    @BindView( R.id.employeeLayout )
    ViewGroup                                                        employeeLayout;
    @BindView( R.id.employeesLayoutDetailsContainer )
    LinearLayout                                                     employeesLayoutDetailsContainer;
    /**
     * Bound to R.id.cancel. designEventDoneCancel shows it when a result is marked, and
     * designEvenNotDoneCancel hides it again.
     */
    @BindView( R.id.cancel )
    ImageView eventCanceled;
    @BindView( R.id.eventCanceledSwitch )
    TextView                                                         eventCanceledSwitch;
    @BindView( R.id.eventHappenedSwitch )
    TextView                                                         eventHappenedSwitch;
    @BindView( R.id.financesLayout )
    ViewGroup                                                        financesLayout;
    @BindView( R.id.financesSellLayout )
    ViewGroup                                                        financesSellLayout;
    @BindView( R.id.geoLayout )
    View                                                             geoLayout;
    @BindView( R.id.googleCalInfoPanel )
    View                                                             googleCalInfoPanel;
    /**
     * Comes from the "readOnly" launch extra and is cleared by a successful restore. While it is
     * true, setStatus ignores changes and isDataChanged reports nothing to save.
     */
    boolean                                                          isReadOnly            = false;
    private GoogleMapHelper                                          googleMapHelper;
    private ImageViewerHelper                                        imageViewHelper;
    @BindView( R.id.incomeEditText )
    EditText                                                         incomeEditText;
    /**
     * Read once, when the activity is constructed. It affects discount recommendations and the
     * price category sent to the material chooser.
     */
    private boolean                                                  usePriceCategories    = SettingsServices.getBool( "prefs_price_cat", false );
    @BindView( R.id.mainScrollView )
    NestedScrollView                                                 mainScrollView;
    @BindView( R.id.materialLayoutDetailsContainer )
    LinearLayout                                                     materialLayoutDetailsContainer;
    @BindView( R.id.materialsLayout )
    ViewGroup                                                        materialsLayout;
    @BindView( R.id.materialsPanel )
    ViewGroup                                                        materialsPanel;
    @BindView( R.id.meetingResults )
    ViewGroup                                                        meetingResults;
    @BindView( R.id.meetingResultsParentLayout )
    ViewGroup                                                        meetingResultsParentLayout;
    @BindView( R.id.notesEditPanel )
    ViewGroup                                                        notesEditPanel;
    @BindView( R.id.optionsDateButton )
    View                                                             optionsDateButton;
    @BindView( R.id.outcomeEditText )
    EditText                                                         outcomeEditText;
    @BindView( R.id.outcomeLabel )
    TextView                                                         outcomeLabel;
    @BindView( R.id.outcomeLinkLabel )
    TextView                                                         outcomeLinkLabel;
    @BindView( R.id.parentLayout )
    LinearLayout                                                     parentLayout;
    /**
     * Looked up in onPrepareOptionsMenu. updateOptionsMenu shows it only for a stored booking with
     * exactly one client and services, goods or income.
     */
    MenuItem                                                         printMenuItem;
    @BindView( R.id.recalcCostsListButton )
    View                                                             recalcCostsListButton;
    MenuItem                                                         restoreMenuItem;
    @BindView( R.id.resultActionButton )
    TextView                                                         resultActionButton;
    @BindView( R.id.resultActionSaveTextView )
    TextView                                                         resultActionSaveTextView;
    @BindView( R.id.resultActionTextView )
    TextView                                                         resultActionTextView;
    @BindView( R.id.resultEditButton )
    View                                                             resultEditButton;
    @BindView( R.id.resultEditText )
    AppCompatEditText                                                resultEditText;
    @BindView( R.id.resultListButton )
    View                                                             resultListButton;
    @BindView( R.id.salary1Label )
    TextView                                                         salary1Label;
    @BindView( R.id.salary2Label )
    TextView                                                         salary2Label;
    /**
     * Registered in onCreate and unregistered in onDestroy. It watches two preference keys written
     * elsewhere in the app.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener       sharedPreferenceChangeListener = ( sharedPreferences , key ) -> {
        try {
            switch( key ) {
                // While a call is active (PhoneCallService not idle), the form is stored through
                // saveWithoutClose, so edits are kept but the screen stays open.
                case "utils_TelephonyManager_state_int" :
                    if( !PhoneCallService.isIdle() )
                        this.saveWithoutClose();
                    break;
                // A non-empty automation action records the current time. onBackPressed then
                // ignores a back press within the next 3000 ms.
                case "AUTOMATION_ACTION" :
                    String sAction = ExtendedPreferences.get( "AUTOMATION_ACTION" , "" );
                    if( !TextUtils.isEmpty( sAction ) )
                        this.lastAutomationFetchContactTime = System.currentTimeMillis();
                    break;
            }
        }
        catch( Exception e ) {
            ErrorServices.save( e );
        }
    };

    @BindView( R.id.sellLayoutDetailsContainer )
    LinearLayout                                                     sellLayoutDetailsContainer;
    @BindView( R.id.sellsLayout )
    ViewGroup                                                        sellsLayout;
    @BindView( R.id.sellsPanel )
    ViewGroup                                                        sellsPanel;
    @BindView( R.id.serviceLayout )
    ViewGroup                                                        serviceLayout;
    @BindView( R.id.serviceLayoutDetailsContainer )
    LinearLayout                                                     serviceLayoutDetailsContainer;
    @BindView( R.id.servicePanel )
    ViewGroup                                                        servicePanel;
    @BindView( R.id.setRepeatButton )
    View                                                             setRepeatButton;
    @BindView( R.id.showSetEventsButton )
    View                                                             showSetEventsButton;
    @BindView( R.id.smsRemindersPanel )
    ViewGroup                                                        smsRemindersPanel;
    @BindView( R.id.timeFrom2TextView )
    TextView                                                         timeFrom2TextView;
    @BindView( R.id.timeFromTextView )
    TextView                                                         timeFromTextView;
    @BindView( R.id.timeImageView )
    ImageView                                                        timeImageView;
    @BindView( R.id.timeIntersectionImageView )
    ImageView                                                        timeIntersectionImageView;
    @BindView( R.id.timeLayout )
    ViewGroup                                                        timeLayout;
    @BindView( R.id.timeTo2TextView )
    TextView                                                         timeTo2TextView;
    @BindView( R.id.timeToTextView )
    TextView                                                         timeToTextView;
    @BindView( R.id.titleEditText )
    TextView                                                         titleEditText;
    @BindView( R.id.titleHelpImage )
    ImageView                                                        titleHelpImage;
    @BindView( R.id.titleLayout )
    ViewGroup                                                        titleLayout;
    @BindView( R.id.titleListButton )
    View                                                             titleListButton;
    @BindView( R.id.googleCalLabel )
    TextView                                                         googleCalLabel;
    @BindView( R.id.makeRegularTextView )
    TextView                                                         makeRegularTextView;
    /**
     * Both read from settings in initializeParameters. canAddServices gates one standard panel in
     * canUsePanel; canAddSells decides whether the sells panel is filled and shown.
     */
    private boolean                                                  canAddSells, canAddServices;
    /**
     * True when the launch extras mark the client as already chosen by the caller. isDataChanged
     * then treats a new booking with clients as changed, so it gets saved.
     */
    private boolean                                                  isClientInitiatedOnOpen;
    /**
     * Set when the user picks the copy option during conversion from a Google Calendar event.
     * closeWithSuccess then leaves the original calendar event in place.
     */
    private boolean                                                  suppressDeleteOriginalGoogleEvent;
    /**
     * Passed to EventClientsHelper, which receives it before any client panel setup.
     */
    private boolean                                                  suppressClientEdit;
    /**
     * From the "skipSmsReminder" extra. It skips the online-set question and is passed to
     * deleteRedundantNotifications.
     */
    private boolean                                                  skipSmsReminder;
    /**
     * Raised while entityToForm_finances writes cost fields, so both cost TextWatchers ignore text
     * set by code and react only to typing.
     */
    private boolean                                                  costChangedProgrammatically;
    /**
     * True only when the group-services setting is on, the plan allows multi-client events and the
     * current account is admin.
     */
    private boolean               useGroupServices;
    private boolean               useMaterialCounting;
    private boolean               initialFastCreate;
    private boolean               useBonuses;
    private boolean               useSalary;                        ;
    /**
     * True for the whole of entityToForm. onEventHappenedSwitchCheckedChanged then only restyles
     * the switches and does not read the form or change balances.
     */
    private boolean               changeControlsDataFromCode;
    /**
     * The result action picked from the list. Being non-null makes isDataChanged report a change,
     * and finishOk stores it in preferences together with the event.
     */
    private EventResultAction     resultAction;
    /**
     * Snapshot taken before copyDataFromPrevAppointment overwrites fields; the Undo snack action
     * restores from it.
     */
    private BookingSynchEntity    rollbackEntity;
    private EventRepeatHelper     repeatEventHelper;
    private int                   colorEvent;
    MenuItem                      action_copy;                     ;
    MenuItem                      action_send_msg;
    MenuItem                      action_settings;
    MenuItem                      action_share_data;               ;
    MenuItem                      changeLogMenuItem;
    /**
     * Set by finishCancel and finishOk. onDestroy skips its autosave, and saveDataInternal and
     * onSaveBookingResult return at once.
     */
    private boolean               finished;
    /**
     * Cache of EventHeader.getAll(). onActivityResult nulls it, so headers are reloaded after any
     * child screen returns.
     */
    private List<PlainListEntityBase> allEventHeadersList;
    /**
     * From the "autoAction" extra. "CANCEL" or "DELETE" sets the matching status when the entity
     * is first loaded.
     */
    private String                autoAction;
    /**
     * Binders returned by CustomFieldsService.createEditPanels. formToEntity calls updateSource on
     * each, and setCustomFieldValue calls updateTarget on each.
     */
    private List<ICustomFieldBinder> cfBinders;
    private EventNotificationHelper  notificationHelper;
    /**
     * Set when the booking was canceled by the client online. onCreate then resets the initial
     * copy's status, getInitialMode forces edit mode, and the change message counts it as a status
     * change.
     */
    private boolean                  isCancelOrder;
    /**
     * Computed at the start of each save as new or unprocessed order. It chooses creator fields,
     * the saved or changed wording, and message rules.
     */
    boolean                          _isSavingNew;
    /**
     * Set after previous-appointment data is copied or undone. The next service change first
     * clears the copied outcome, materials and services.
     */
    private boolean                  _isCopiedFromPreviousMeeting;
    private TextWatcher              costTextWatcher;
    private TextWatcher              sellCostTextWatcher;
    public EventClientsHelper        clientPanelHelper;
    /**
     * Starts true and is reduced in getParamsFromBundle. Without it, saveDataInternal closes
     * without saving, and onBackPressed does not offer to save.
     */
    private boolean                  hasRightsToSave = true;
    /**
     * From the "forceSave" extra. isDataChanged then reports a change even when the entity is
     * unchanged, and saveAfterCheckStartInPast marks the date changed.
     */
    private boolean                  initialForceSave = false;
    private boolean                  useDefaultNotifications = true;
    /**
     * Views tagged "EDIT_DISABLER". They are shown over finance controls when the entity forbids
     * changes, and tapping them explains why.
     */
    private List<View>               editDisablers = new ArrayList<>();
    /**
     * Cleared by saveWithoutClose and set by saveData. While it is false, the past-event check is
     * skipped, finishOk returns without finishing, and no change message is sent.
     */
    private boolean                  _canClose = true;
    /**
     * Whether a date/time discount applied on load or on a start-date change.
     * entityToForm_finances uses it when deciding whether to recommend discounts.
     */
    private boolean                  discountSetOnStart = false;
    ArrayList<String>                listColor = new ArrayList<>();
    private EventActivityBalanceHelper clientBalanceHelper;
    /**
     * Order linked to the booking, from the "orderId" extra or the last active order found on
     * load. A client-canceled order with unchanged start and status makes saving close without
     * storing.
     */
    private OrderSynchEntity currentOrder;
    /**
     * Balance mode from settings. Values above TYPE_NONE create the balance helper, attach cost
     * watchers and can block deletion.
     */
    private int useBalanceType;
    /**
     * Set by the Ignore choice in the intersection dialog. The warning icon is then cleared and
     * validate stops asking about overlaps.
     */
    private boolean               ignoreEventIntersections;
    /**
     * From the "moveToTime" extra, in milliseconds. When non-zero, the loaded entity is moved to
     * start there and keeps its duration.
     */
    private long                  moveToTime;                      ;
    private PlainEntitySearchHelper titleSearchHelper;
    /**
     * Whether the entity spans several days. It chooses between the one-day and few-days time rows
     * and stops start/end from being kept one hour apart.
     */
    private boolean                  isFewDaysLongEvent;
    /**
     * Id of the Google Calendar event this booking was converted from. closeWithSuccess deletes
     * that event unless the copy option was picked.
     */
    private String                   convertedFromGoogleCalEventId;
    /**
     * Time of the last automation action seen by the preference listener. isCloseFromAutomation
     * compares it with now.
     */
    private long                     lastAutomationFetchContactTime;
    /**
     * Income of the latest full recalculation done in entityToForm_finances. The sell cost watcher
     * and onServiceListChanging compare the current income against it.
     */
    private double                   lastRecalculatedCost;
    /**
     * Set on the first save attempt that meets the exact-alarm problem. Only that first attempt
     * stops without saving.
     */
    private boolean                  alarmPermissionProblemShown = false;

    /**
     * Stores the form without leaving the screen: _canClose is false, so the save chain skips the
     * past-event warning and finishOk returns early. The result only says whether validation
     * passed; the save itself may still stop at a later dialog.
     */
    public boolean saveWithoutClose() {
        if( validate() ) {
            _canClose = false;
            saveDataInternal();
            return true;
        }
        else
            return false;
    }

    @Override
    protected void onDestroy() {
        // The preference flag is set in onSaveInstanceState and onRestoreInstanceState and reset
        // below. A destroy that follows saving instance state therefore does not autosave; any
        // other unfinished close runs the full saveData chain.
        if( !finished && !ExtendedPreferences.getBool( "onRestoreInstanceState" ) )
            try {
                saveData();
            }
            catch( Exception e ) {
                ErrorServices.save( e );
            }
        if( notificationHelper != null ) {
            notificationHelper.dispose();
            notificationHelper = null;
        }
        if( clientPanelHelper != null ) {
            // Passing null detaches the client panel from the entity before the helper reference
            // is dropped.
            clientPanelHelper.setupPanel( true , null );
            clientPanelHelper = null;
        }
        if( titleSearchHelper != null ) {
            titleSearchHelper.dispose();
            titleSearchHelper = null;
        }
        if( clientBalanceHelper != null ) {
            clientBalanceHelper.dispose();
            clientBalanceHelper = null;
        }
        if( repeatEventHelper != null )
            repeatEventHelper = null;
        if( imageViewHelper != null ) {
            imageViewHelper.dispose();
            imageViewHelper = null;
        }
        if( googleMapHelper != null ) {
            googleMapHelper.dispose();
            googleMapHelper = null;
        }
        if( mainScrollView != null ) {
            mainScrollView = null;
        }
        if( timeIntersectionImageView != null ) {
            timeIntersectionImageView.clearAnimation();
        }

        // The same watcher instance was added to up to three fields, so it is removed from each.
        // Removing a listener that was never added has no effect.
        if( costTextWatcher != null ) {
            costEditText.removeTextChangedListener( costTextWatcher );
            incomeEditText.removeTextChangedListener( costTextWatcher );
            outcomeEditText.removeTextChangedListener( costTextWatcher );
        }

        if( sellCostTextWatcher != null ) {
            costEditText.removeTextChangedListener( sellCostTextWatcher );
        }

        // Reset so the next editor instance starts with autosave on destroy enabled.
        ExtendedPreferences.setBool( "onRestoreInstanceState" , false );
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener( this , sharedPreferenceChangeListener );
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if( imageViewHelper != null )
            imageViewHelper.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if( imageViewHelper != null )
            imageViewHelper.onActivityStop();

        ExtendedPreferences.getStartAppParams();
    }

    @Override
    protected void onCreate( Bundle state ) {
        super.onCreate( state );

        // Without a valid account the screen closes before any entity is loaded.
        if( !AccountUtils.checkCurrentAuth() ) {
            finishCancel();
            return;
        }

        ExtendedPreferences.registerOnSharedPreferenceChangeListener( this , sharedPreferenceChangeListener );

        // Settings flags are read first, because loading the entity already uses them (for
        // example, the recalculation for orders). The layout is built later, once currentEntity
        // exists.
        initializeParameters();
        initializeEntity( state );

        // Initial title: "task" for a non-scheduled entry without clients, "event" for other
        // entries without clients, and "booking" otherwise, plus a mark when confirmed.
        // entityToForm later replaces it through updateFormTitle.
        String confirmed = currentEntity.isConfirmed() ? getString( R.string.ok_sign ) : "";

        if( currentEntity.getClientsCount() == 0 ) {
            if( currentEntity.isNonScheduled() ) {
                setTitle( getString( R.string.task ) + confirmed );
            }
            else
                setTitle( getString( R.string.event ) + confirmed );
        }
        else
            setTitle( getString( R.string.booking ) + confirmed );

        setShowcaseHelper( new EventActivityShowcaseHelper() );

        build();

        // For a booking canceled online, the initial copy gets STATUS_NONE while currentEntity
        // stays canceled, so the two differ.
        if( initialEntity != null && isCancelOrder )
            initialEntity.setStatus( BookingSynchEntity.STATUS_NONE );

        checkForCancelOrCreateNew();

        // Fast create saves at once through the normal validation and save chain.
        if( initialFastCreate )
            saveData();
    }

    @Override
    protected int getInitialMode() {
        // Done or canceled entries open in mode 0, which formToEntity ignores. Fast create and
        // canceled online orders always open in mode 1, the mode formToEntity reads from.
        int initialMode = super.getInitialMode();
        if( !initialFastCreate && !isCancelOrder )
            return currentEntity.getStatus() == BookingSynchEntity.STATUS_CANCELED || currentEntity.getStatus() == BookingSynchEntity.STATUS_DONE ? 0 : initialMode;
        else
            return 1;
    }

    /**
     * Editing needs all three checks to pass: the base class rules, the hasRightsToSave flag, and
     * PERMISSION_EDIT_EVENT on the current child account.
     */
    @Override
    protected boolean canEditEntity() {
        return super.canEditEntity() && hasRightsToSave && ChildAccountEntity.getCurrent().hasPermission( AccountPermission.PERMISSION_EDIT_EVENT );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // Pending image changes are written before state is saved, because the activity may be
        // destroyed after this.
        if( imageViewHelper != null )
            imageViewHelper.saveImagesChanges();
        super.onSaveInstanceState( outState );
        ExtendedPreferences.setBool( "onRestoreInstanceState" , true );
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        ExtendedPreferences.setBool( "onRestoreInstanceState" , true );
    }

    /**
     * Loaded once and then reused until onActivityResult nulls the cache.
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
     * Case-insensitive substring match. For example, "cut" matches a header titled "Haircut". Null
     * text, or headers with a null title, give no match.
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

    /**
     * Runs only for a new, non-online, non-Google booking with exactly one client and an empty
     * title and comments, and only when the "copy_meeting" setting is on. Data comes from that
     * client's last booking.
     */
    private void copyDataFromPrevAppointment()
    {
        if (!currentEntity.isNew() || currentEntity._isOnlineOrder || currentEntity.isOriginalGoogleCalEvent()
                || !SettingsServices.getBool("copy_meeting", false)
                || (currentEntity.getClientsCount() != 1) || !TextUtils.isEmpty(currentEntity.title) || !TextUtils.isEmpty(currentEntity.comments))
            return;

        BookingServices serv = new BookingServices();
        BookingSynchEntity lastBooking = serv.getLastBooking(currentEntity.getClientAt(0), false);
        if (lastBooking == null)
            return;

        // The full copy is taken before any field is overwritten, so Undo can restore the pre-copy
        // values.
        rollbackEntity = (BookingSynchEntity)currentEntity.fullCopy();

        currentEntity.title = lastBooking.title;
        currentEntity.comments = lastBooking.comments;
        currentEntity.color = lastBooking.color;
        currentEntity.setGeoObject(lastBooking.getGeoObject());
        // Employees are copied only for admin accounts, so other accounts keep the employee the
        // editor was opened with.
        if (ChildAccountEntity.getCurrent().isAdmin())
            currentEntity.employeeIds = lastBooking.employeeIds;
        lastBooking.copyServicesData(currentEntity);

        entityToForm();
        // A copied title that matches exactly one header applies that header too, the same way
        // picking it from the list would.
        List<PlainListEntityBase> items = getEventHeadersByTypedText(lastBooking.title);
        if (items.size() == 1 && (titleEditText != null))
        {
            onPlainItemSelected(items.get(0), titleEditText);
        }

        // Duration -2 makes the snack indefinite, and setDuration then replaces it with 4000 ms.
        GUIUtils.makeSnackA(this, getString(R.string.prev_appoint_data_copied), -2).setAction(R.string.undo, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (rollbackEntity == null)
                    return;

                undoChanges(rollbackEntity);
                entityToForm();
            }
        }).setDuration(4000).show();
        _isCopiedFromPreviousMeeting = true;
    }

    /**
     * Restores title, comments, color, employees and service data from the snapshot. Clearing the
     * material tag makes the next formToEntity write null materialsData.
     */
    private void undoChanges(BookingSynchEntity rollbackData)
    {
        currentEntity.title = rollbackData.title;
        currentEntity.comments = rollbackData.comments;
        currentEntity.color = rollbackData.color;
        currentEntity.employeeIds = rollbackData.employeeIds;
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
        // The base form is set up first, then the event content layout is added and its panels
        // inflated. ButterKnife binding happens inside initializeLayout.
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
        // The sell cost watcher is attached whatever the settings. The full cost watcher below
        // only runs when bonuses, salary or balances need updates on each edit.
        if (costEditText != null)
            costEditText.addTextChangedListener(getSellCostTextViewWatcher());

        setupTimeFields();

        if (useBonuses || useSalary || (useBalanceType > ClientBalanceServices.TYPE_NONE))
        {
            if (costEditText != null)
                costEditText.addTextChangedListener(getCostTextViewWatcher());
            if (incomeEditText != null)
                incomeEditText.addTextChangedListener(getCostTextViewWatcher());
            if (outcomeEditText != null)
                outcomeEditText.addTextChangedListener(getCostTextViewWatcher());
        }

        // The client panel helper must exist before entityToForm runs, because entityToForm calls
        // setupPanel on it for non-Google entries.
        clientPanelHelper = new EventClientsHelper(this, inflater);
        clientPanelHelper.setSuppressClientEdit(this.suppressClientEdit);

        repeatEventHelper = new EventRepeatHelper(this, inflater);
        // Attachments and title autocomplete are created only when the business plan is available;
        // otherwise imageViewHelper and titleSearchHelper stay null.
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
        // Gets both the current and the initial entity so it can work out which reminders are new.
        notificationHelper = new EventNotificationHelper(this, currentEntity, initialEntity, smsRemindersPanel, alarmRemindersPanel, false);

        if (geoLayout != null)
        {
            googleMapHelper = new GoogleMapHelper(this, geoLayout);
            googleMapHelper.initialize(currentEntity.getGeoObject());
        }
        if (imageViewHelper != null)
            imageViewHelper.setCurrentEntity(currentEntity).build(!currentEntity.isOriginalGoogleCalEvent());

        // Two days is 2 * 24 * 3600000 = 172,800,000 ms. An account started 30 hours ago gives
        // 108,000,000 ms, which is below that, so the row is hidden.
        long curTime = System.currentTimeMillis();

        // Hide quick add from the last call for accounts younger than two days
        if (this.addFromLastCall != null)
            if (curTime - AccountUtils.getAccountStart() < (2 * 24 * 3600000))
                this.addFromLastCall.setVisibility(View.GONE);
    }

    // region | Custom Fields |

    private boolean getUseCustomFields()
    {
        // The plan is asked once per activity instance; later calls return the cached value.
        if (_canUseCustomFields == null)
            _canUseCustomFields = PaymentLogic.canUseCustomFields(null);
        return _canUseCustomFields;
    }

    /**
     * Builds the editable panels in custom-field order. Negative panel ids are standard panels
     * filtered by canUsePanel; others are user fields, allowed only when the plan permits and the
     * entry is not a Google Calendar event.
     */
    private void initializeLayout(LayoutInflater inflater)
    {
        LinearLayout parentPanel = findViewById(R.id.parentLayout);
        final boolean canShowPrivatePanel = getUseCustomFields() && !currentEntity.isOriginalGoogleCalEvent();

        cfBinders = CustomFieldsService.createEditPanels(currentEntity, inflater, parentPanel,
                panelId -> panelId < 0 ? canUsePanel(panelId) : canShowPrivatePanel);
        if ((useBalanceType > ClientBalanceServices.TYPE_NONE) && (findViewById(R.id.balanceLayout) != null))
        {
            clientBalanceHelper = new EventActivityBalanceHelper(this, currentEntity, initialEntity, useBalanceType);
        }
        if (currentEntity.isOriginalGoogleCalEvent())
        {
            inflater.inflate(R.layout.activity_event_component_google_layout, parentPanel);
        }

        // Binding happens after every panel is inflated, so views from those panels can be bound.
        // @Optional handlers cover views that a panel left out.
        ButterKnife.bind(this);

        // Each disabler overlay gets a click handler that explains why finances cannot be changed.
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
    /**
     * Lazily created, single instance shared by the cost, income and outcome fields. After each
     * user edit it reads the form, resets salary and recalculates bonuses, balance and salary
     * labels. Edits made by code are skipped.
     */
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
                    // entityToForm_finances sets this flag around its own setText calls, so
                    // redrawing does not loop back into recalculation.
                    if (costChangedProgrammatically)
                        return;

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

    /**
     * Shows the recalculate button only when the typed session cost differs from the last full
     * recalculation. For example, a last cost of 1500 and a typed 1400 show it, and typing 1500
     * again hides it.
     */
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
                    // Only the sell layout, shown when the booking has services or goods, uses
                    // this button.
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
     * Decides visibility of each standard panel by its negative id. Most require the business or
     * finance plan and a non-Google entry. One id is always off, one needs a stored entry, one
     * also shows for Google entries, and unknown ids are allowed.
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
        // All flags are read once per screen; changes to settings apply the next time the editor
        // opens.
        canAddServices = SettingsServices.getBool("prefs_serv_type", false);
        useMaterialCounting = SettingsServices.getBool("prefs_use_materials", false);
        canAddSells = SettingsServices.getBool("prefs_use_sells", false);
        useBalanceType = SettingsServices.getUseBalance();

        useGroupServices = SettingsServices.getBool("use_gr_serv", false)
                && PaymentLogic.canUseFewClientsEvents(null)
                && ChildAccountEntity.getCurrent().isAdmin();
        // Salary and bonus flags also decide whether the cost watcher is attached in initEditForm.
        useSalary = ChildAccountEntity.canUseSalary();
        useBonuses = BonusServices.useBonuses();
    }

    /* Data*/
    public BookingSynchEntity getCurrentEvent()
    {
        return currentEntity;
    }
    public BookingSynchEntity getInitialEvent()
    {
        return initialEntity;
    }

    /**
     * Redraws the form and resets the balance helper, so payment figures follow the new client
     * list.
     */
    private void setUpdateOnClientsChange()
    {
        entityToForm();
        updatePayments();
    }

    /**
     * Meetings with exactly one client count that client's earlier meetings; for example, two
     * earlier meetings give "Booking (3)". New entries use the long title and stored ones the
     * short title.
     */
    private void updateFormTitle()
    {
        String title = "";
        String longTitle = "";

        if (currentEntity.isMeeting())
        {
            title = getString(R.string.booking);
            longTitle = getString(R.string.booking);

            int count = 0;
            ClientSynchEntity client = currentEntity.getClientsCount() == 1 ? currentEntity.getClientAt(0) : null;
            if (client != null)
            {
                count = BookingDA.getInstance().getPreviousMeetingsCount(client.id, currentEntity.startDt);
            }
            if (count > 0){
                longTitle += (" (" + (count+1) + ")");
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
        // The negative button, not the positive one, opens the settings screen that matches the
        // help text.
        return new DialogListener()
        {
            @Override
            public void onNegativeClick(Object object)
            {
                // The help text matches when it is a suffix of the resource string; request code
                // PREF_DEFAULT_SMS identifies the result of the notification list screen.
                if (getString(R.string.help_event_notification_sms).endsWith(contentText))
                {
                    Intent intent = new Intent(EventActivity.this, PreferenceDefaultNotificationListActivity.class);
                    intent.putExtra("showType", 2);
                    startActivityForResult(intent, PREF_DEFAULT_SMS);
                }
                else if (getString(R.string.help_event_notifications_reminder).endsWith(contentText))
                {
                    Intent intent = new Intent(EventActivity.this, PreferenceEventsActivity.class);
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        // Without PERMISSION_EDIT_EVENT the whole overflow menu is hidden and no item fields are looked
        // up, so those fields keep their earlier values, or null.
        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_EDIT_EVENT)) {
            overflowMenuItem.setVisible(false);
        } else {
            if (deleteMenuItem != null) {
                // Deletion is blocked only when balance tracking is on (useBalanceType > TYPE_NONE), the
                // booking is already stored, and the entity itself reports preventDelete().
                boolean preventDelete = useBalanceType > ClientBalanceServices.TYPE_NONE && currentEntity != null && !currentEntity.isNew() && currentEntity.preventDelete();
                deleteMenuItem.setVisible(currentEntity != null && !currentEntity.isNew() && !preventDelete && currentEntity.getStatus() != BookingSynchEntity.STATUS_DELETED && ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_DEL_EVENTS));
            }

            // Restore is offered only for deleted entries.
            restoreMenuItem = menu.findItem(R.id.action_restore);
            if (restoreMenuItem != null)
                restoreMenuItem.setVisible(currentEntity != null && currentEntity.getStatus() == BookingSynchEntity.STATUS_DELETED);

            // Set here by id, then set again by updateOptionsMenu below, which uses isNew instead.
            action_copy = menu.findItem(R.id.action_copy);
            if (action_copy != null)
                action_copy.setVisible(currentEntity != null && !TextUtils.isEmpty(currentEntity.getId()) && !currentEntity.isOriginalGoogleCalEvent());

            action_settings = menu.findItem(R.id.action_settings);
            action_share_data = menu.findItem(R.id.action_share_data);
            action_send_msg = menu.findItem(R.id.action_send_msg);
            printMenuItem = menu.findItem(R.id.action_print_event);
            changeLogMenuItem = menu.findItem(R.id.action_change_log);

            updateOptionsMenu();
        }

        return result;
    }

    /**
     * Also called from entityToForm, so menu visibility follows edits made on the form, such as
     * adding a client or an income.
     */
    private void updateOptionsMenu() {
        if (action_copy != null)
            action_copy.setVisible(currentEntity != null && !currentEntity.isNew() && !currentEntity.isOriginalGoogleCalEvent());
        if (action_share_data != null)
            action_share_data.setVisible(currentEntity != null && !currentEntity.isNew() && !currentEntity.isOriginalGoogleCalEvent());
        if (action_send_msg != null)
            action_send_msg.setVisible(currentEntity != null && currentEntity.isMeeting() && !currentEntity.isOriginalGoogleCalEvent());
        if (printMenuItem != null)
            printMenuItem.setVisible(currentEntity != null && !currentEntity.isNew() && currentEntity.getClientIds().size() == 1 && (currentEntity.getServicesCount() > 0 || !TextUtils.isEmpty(currentEntity.goodsData) || currentEntity.getIncome() != 0));
        if (changeLogMenuItem != null)
            changeLogMenuItem.setVisible(ChildAccountEntity.getCurrent().isAdmin() && currentEntity != null && !currentEntity.isNew());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Accounts with the marketolog role get a no-permission snack, and the click falls through
        // to the base class.
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions));
            return super.onOptionsItemSelected(item);
        }
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            // Copy stores the form first and then starts copy mode in the calendar with
            // currentEntity.
            case R.id.action_copy: {
                if (validate()) {
                    saveData();
                    CalendarClickAdapter.startCopyMode(currentEntity);
                }

                return true;

            }

            case R.id.action_restore: {
                onRestoreBooking("Menu");
                return true;
            }

            case R.id.action_settings: {
                Intent intent = new Intent(this, PlainListActivity.class);
                intent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD);
                intent.putExtra("target", "book");
                startActivityForResult(intent, SHOW_SETTINGS);
                return true;
            }

            case R.id.action_share_data: {
                if (validate()) {
                    // Validation runs before the template chooser so the shared text is built from
                    // current form values.
                    SelectSmsTemplateDialog.chooseTemplate(this, this::doShareData, null);
                }
                return true;
            }

            case R.id.action_send_msg: {
                if (PaymentLogic.canUseMessagesExt(this)) {
                    NotificationEntity.MessageInfo msgData = SmsHelper.getSmsRecallText(currentEntity, null, System.currentTimeMillis());
                    sendSMSToClients(msgData);
                }
                return true;
            }

            case R.id.action_print_event: {
                if (PaymentLogic.canUseBusiness(this)) {
                    onGenerateInvoice();
                }
                return true;

            }

            case R.id.action_change_log: {
                if (PaymentLogic.canUseChangeLog(this)) {
                    Intent intent = new Intent(this, InfoListActivity.class);
                    intent.putExtra("id", currentEntity.id);
                    intent.putExtra("type", InfoListActivity.TYPE_CHANGE_LOG);
                    startActivity(intent);
                    TrackUtils.onAction(this, "ChangeLog");
                }
                return true;

            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An invoice needs at least services, goods or result text. The subject is today's
     * medium-format date, followed by " - " and the title when there is one.
     */
    public void onGenerateInvoice() {
        formToEntity();

        if (currentEntity.getServicesCount() == 0 && TextUtils.isEmpty(currentEntity.goodsData) && TextUtils.isEmpty(currentEntity.result)) {
            new UserDialog().setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, getString(R.string.invoice_data_need_descr), null, true);
            return;
        }

        List<String> emails = new ArrayList<>();
        List<ClientSynchEntity> clients = currentEntity.getAllClientsList();
        // Only the first client's email is offered as recipient.
        if (clients.size() > 0)
            emails.add(clients.get(0).getEmail());
        String emailSubject = DateFormat.getDateInstance(DateFormat.MEDIUM).format(System.currentTimeMillis());

        if (!TextUtils.isEmpty(currentEntity.title))
            emailSubject = emailSubject + " - " + currentEntity.title;

        String finalSubject = emailSubject;
        ExportUtils.selectTemplate(this, 0, templateName -> printInvoice(templateName, emails, finalSubject));
    }

    public void sendSMSToClients(NotificationEntity.MessageInfo msgData) {
        formToEntity();

        List<Pair<ClientSynchEntity, String>> list = currentEntity.getAllClientsToSendMessage(3);
        SendMessageDialog2 dialog = new SendMessageDialog2();
        dialog.show(this, list, currentEntity, msgData, null);
    }


    /**
     * Creates the invoice inside the progress dialog's factory and posts the outcome back with
     * runOnUiThread. The one-element array holds the PDF name, because the callback lambda cannot
     * assign a local variable.
     */
    private void printInvoice(String templateName, List<String> emails, String emailSubject) {

        new CustomProgressDialog(this).setText(getString(R.string.load_data_from_server_progress)).setCancelableDialog(true).setFactory(() -> {

            String[] pdfName = new String[1];

            String errorMessage = "";

            try {
                errorMessage = ExportUtils.createInvoice(this, templateName, currentEntity.id, currentEntity.getInvoiceData().toString(), result -> pdfName[0] = result);
            } finally {
                // The finally block posts the UI update even when createInvoice throws; in that
                // case the message is empty and no PDF is shown.
                String errorMessage2 = errorMessage;
                runOnUiThread(() -> {
                    try {
                        if (!TextUtils.isEmpty(errorMessage2)) {
                            GUIUtils.makeSnack(this, errorMessage2);
                        }
                        if (!TextUtils.isEmpty(pdfName[0])) {
                            ExportUtils.onExportFinished(this, pdfName[0], "application/pdf", emails, emailSubject);
                        }
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // ignored
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });
            }

        }).show();
    }

    /**
     * Fills the template with event data, then with the first client's data when there is one. A
     * temporary ImageViewerHelper is created when the screen has none, such as browse mode without
     * attachments.
     */
    private void doShareData(SmsTemplateEntity result) {
        String text = SmsHelper.fillTemplateWithData(result.getSubtitle(), currentEntity, System.currentTimeMillis());
        if (currentEntity.getClientsCount() > 0)
            text = SmsHelper.getTextFromTemplateWithClient(text, currentEntity.getClientAt(0), currentEntity);

        ImageViewerHelper lastImageViewHelper = imageViewHelper;

        if (lastImageViewHelper == null) {
            lastImageViewHelper = new ImageViewerHelper(this, null, 2);
            lastImageViewHelper.setCurrentEntity(currentEntity).build(!currentEntity.isOriginalGoogleCalEvent());
        }

        lastImageViewHelper.onImageSendButtonClick(text);

    }

    /**
     * Tracks the deletion, then hands it to BookingServices, which reports back through
     * onDiscardDone; only RESULT_OK closes the screen.
     */
    @Override
    public void discardEntity() {

        Map<String, String> properties = new HashMap<>();

        properties.put("From", "Menu");
        properties.put("id", currentEntity.id);
        TrackUtils.onAction(this, "DelEvent", properties);

        if (hasPermissionToModify()) {
            BookingServices bookingServices = new BookingServices();
            bookingServices.onDiscardBooking(this, currentEntity, this::onDiscardDone);
        }
    }

    /**
     * Validates the form and asks BookingServices to restore the booking. On success the rights
     * and menu items are recomputed and the main action button handler runs.
     */
    private void onRestoreBooking(String from) {
        Map<String, String> properties = new HashMap<>();
        properties.put("From", from);
        properties.put("id", currentEntity.id);

        TrackUtils.onAction(this, "RestoreEvent", properties);

        if (validate()) {
            BookingServices bookingServices = new BookingServices();
            bookingServices.onRestoreBooking(currentEntity, result -> {
                if (result == RESULT_OK) {
                    isReadOnly = false;
                    hasRightsToSave = ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_EDIT_EVENT) && !ChildAccountEntity.getCurrent().isMarketolog();
                    restoreMenuItem.setVisible(false);
                    deleteMenuItem.setVisible(true);
                    onMainActionButtonClick();
                }
            });
        }
    }


    private void onDiscardDone(int resultCode) {

        if (resultCode == RESULT_OK)
            finishOk();

    }

    /**
     * Builds the salary label from the per-employee salary list. Both labels get the list as a
     * tag, which onSalaryClick reads back. The labels are hidden when the list is empty.
     */
    private void salaryToForm() {
        if (!useSalary) return;
        List<Pair<Integer, Double>> salaryList = EventActivitySalaryHelper.getSalaryList(currentEntity);

        boolean hasIncome = currentEntity.getIncome() != 0;
        String salaryText = EventActivitySalaryHelper.getSalaryText(salaryList, hasIncome, true);

        salaryText = getString(R.string.salary_short) + (TextUtils.isEmpty(salaryText) ? "" : ":  " + salaryText);

        boolean showSalary = (salaryList.size() > 0);
        salary1Label.setVisibility(showSalary ? View.VISIBLE : View.GONE);
        salary2Label.setVisibility(showSalary ? View.VISIBLE : View.GONE);
        salary1Label.setText(GUIUtils.getUnderlinedString(salaryText));
        salary2Label.setText(GUIUtils.getUnderlinedString(salaryText));
        salary1Label.setTag(salaryList);
        salary2Label.setTag(salaryList);
    }

    /**
     * Opens an editor for the salary list kept in salary1Label's tag. OK stores the edited JSON,
     * Reset returns to calculated salary, and both redraw the labels.
     */
    @OnClick({R.id.salary1Label, R.id.salary2Label})
    @Optional
    public void onSalaryClick() {
        AlertDialog.Builder salaryDialog = new AlertDialog.Builder(this);
        salaryDialog.setCancelable(true);
        salaryDialog.setTitle(R.string.salary);

        //noinspection unchecked
        LinearLayout layout = EventActivitySalaryHelper.getSalaryPanel(this, (List<Pair<Integer, Double>>) salary1Label.getTag());

        salaryDialog.setView(layout);

        salaryDialog.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            dialog.cancel();

            GUIUtils.hideKeyboard(layout);
        });

        salaryDialog.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            String result = EventActivitySalaryHelper.getSalaryResult(layout);
            currentEntity.setSalaryJSON(result);
            salaryToForm();
            GUIUtils.hideKeyboard(layout);
        });

        salaryDialog.setNeutralButton(R.string.reset, (dialog, whichButton) -> {
            currentEntity.resetSalary();
            salaryToForm();
            GUIUtils.hideKeyboard(layout);
        });


        salaryDialog.show();

        // The soft keyboard is forced open so the amount fields can be typed into at once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Needs WRITE_CALENDAR; without it a permission request is shown and nothing else happens.
     * Either choice clears the id and calendar reference, so the next save creates a new booking.
     */
    @OnClick({R.id.convertFromCoogleCalendar})
    @Optional
    public void onConvertFromCoogleCalendarClick() {
        if (isFinishing()) return;

        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ensureHavePermission(new String[]{Manifest.permission.WRITE_CALENDAR}, 0, R.string.extra_permission_required_calendar, null, null);
            return;
        }

        List<String> data = new ArrayList<>();
        data.add(getString(R.string.convertFromGoogleCal));
        data.add(getString(R.string.copy));

        new CustomAlertDialog<String>()
                .setUp(this, data, result -> {
                    if (result != null && result.size() > 0) {
                        // Picking copy keeps the original calendar event; picking convert lets
                        // closeWithSuccess delete it after saving.
                        suppressDeleteOriginalGoogleEvent = getString(R.string.copy).equals(result.get(0));
                    }

                    convertedFromGoogleCalEventId = currentEntity.id;
                    currentEntity.id = null;
                    currentEntity._gcReferenceId = null;
                    currentEntity.initializeWithDefaultNotifications();
                    updateFormOnModeChanged();

                })
                .show();

    }

    @OnClick({R.id.buttonTimeFrom, R.id.timeFrom2TextView, R.id.buttonTimeTo, R.id.timeTo2TextView})
    @Optional
    public void onTimeButtonClick(View v) {
        GUIUtils.hideKeyboard(titleEditText);
        formToEntity();
        // The start-time buttons edit the start and the others the end. The current duration is
        // passed so services can be fitted to the new length.
        boolean timeFrom = (v.getId() == R.id.buttonTimeFrom || v.getId() == R.id.timeFrom2TextView);
        long timeFromDiff = currentEntity.endDt - currentEntity.getStartDt();
        long dt = timeFrom ? currentEntity.getStartDt() : currentEntity.endDt;

        showCustomTimePickerDialog(dt, dt, timeFrom, timeFromDiff, v.getId());
    }

    //<editor-fold desc="All setDateTime goes from here">

    private void showCustomTimePickerDialog(long minTime, long maxTime, boolean isStartDate, final long delta, int id) {
        String title = getString(isStartDate && !currentEntity.isNoTimeEvent() ? R.string.start_text : R.string.finish_text);
        final int[] min = DateUtils.getHourAndMinute(minTime);
        final int[] max = DateUtils.getHourAndMinute(maxTime);

        TimePickerDialogInterface tpdi = TimePickerDialogFactory.createTimePickerDialog(this, (timePicket, hourOfDay, minute) -> {
            if (isStartDate) {
                // Start change moves both ends. For example, current 10:30 and picked 11:15 give
                // 45 minutes, so start and end each move 2,700,000 ms later.
                long newHoursMinutes = (hourOfDay * 60 + minute) - (max[0] * 60 + max[1]);
                long startDelta = newHoursMinutes * 60000;
                currentEntity.setStartDt(currentEntity.getStartDt() + startDelta);
                currentEntity.setEndDt(currentEntity.endDt + startDelta);
            } else {
                if (hourOfDay == 0 && minute == 0 && id == R.id.timeFrom2TextView) {
                    //Если ткнули в 0 в часах окончания, выберем конец виртуального дня
                    currentEntity.endDt = DateUtils.getDayStart(currentEntity.endDt) + 86400000L;
                } else {
                    // Hour 0 counts as 24. For example, end 23:00 with 0:30 picked gives
                    // 24*60+30-1380 = 90 minutes, so the end moves 5,400,000 ms forward.
                    long minutesDelta = 60 * (hourOfDay == 0 ? 24 : hourOfDay) + minute - (max[0] * 60 + max[1]);
                    long endDelta = minutesDelta * 60000;
                    currentEntity.endDt = currentEntity.endDt + endDelta;
                }

                // On single-day entries an end at or before the start pulls the start to one hour
                // before the end.
                if (!isFewDaysLongEvent && currentEntity.endDt <= currentEntity.getStartDt())
                    currentEntity.setStartDt(currentEntity.endDt - 3600000L);
            }
            currentEntity.setDateChanged();
            isFewDaysLongEvent = currentEntity.isFewDaysEvent();
            setupTimeFields();

            // With "duration_takes_gaps", a start change recalculates costs. Otherwise services
            // are fitted to the new duration.
            if (isStartDate && SettingsServices.getBool("duration_takes_gaps", false)) {
                currentEntity.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_SERVICE, false, true, null);
            } else {
                double oldIncome = currentEntity.getIncome();
                String oldServices = currentEntity.servicesJson;
                String filteredServices = currentEntity.getServicesJsonUpdatedByDuration(delta, currentEntity.endDt - currentEntity.getStartDt());

                // When the duration changed the service list, onServiceListChanging redraws the
                // form itself, so the method returns before the redraw and tracking below.
                if (null != filteredServices && !TextUtils.equals(filteredServices, oldServices)) {
                    onServiceListChanging(filteredServices, true);
                    if (oldIncome != currentEntity.getIncome())
                        currentEntity.resetSalary();
                    return;
                }
            }

            entityToForm();

            TrackUtils.onActionSpecial(this, isStartDate ? "BtnTimeStart" : "BtnTimeFinish");
        }, min[0], min[1]);

        tpdi.setPermanentTitle(title);
        tpdi.setOnCancelListener(dialog -> {

        });
        tpdi.show();
    }
    //</editor-fold>

    @OnClick(R.id.showMoreBtn)
    @Optional
    public void onShowMoreClick(View view) {
        // Stores the form and redraws it, then hides the button that was tapped.
        formToEntity();
        entityToForm();
        view.setVisibility(View.GONE);
    }


    @OnClick({R.id.buttonDateLayout, R.id.dateFrom1TextView, R.id.dateFrom2TextView})
    @Optional
    public void onDateClick(final View button) {
        if (isFinishing())
            return;

        // Entries in a daily recurrence cannot change date from here.
        if (currentEntity.recurringId != 0) {
            RecurringEntity recurringEntity = RecurringRulesDA.getInstance().getById(currentEntity.recurringId);
            if (null != recurringEntity && "DAILY".equals(recurringEntity.get("FREQ")))
                return;
        }

        GUIUtils.hideKeyboard(titleEditText);

        final Calendar cal = DateUtils.mkCalendar();
        // buttonDateLayout and dateFrom2TextView edit the start date; dateFrom1TextView edits the
        // end date.
        final boolean isStartDate = button.getId() == R.id.buttonDateLayout || button.getId() == R.id.dateFrom2TextView;
        cal.setTimeInMillis(isStartDate ? currentEntity.getStartDt() : currentEntity.endDt);

        new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
                (datePick, year, month, dayOfMonth) -> onDateChanged(year, month, dayOfMonth, isStartDate),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Only the calendar date is replaced; the time of day is kept. A new start date keeps the
     * duration on single-day entries, so 10:00 to 11:00 moved a day later ends at 11:00 that day.
     */
    private void onDateChanged(int year, int month, int dayOfMonth, boolean isStartDate) {
        // Days up to the minimal allowed date are ignored
        if (DateUtils.getMinDateId() >= DateUtils.getDayId(year, month, dayOfMonth))
            return;

        formToEntity();
        long delta = currentEntity.endDt - currentEntity.getStartDt();
        final Calendar cal = DateUtils.mkCalendar();
        cal.setTimeInMillis(isStartDate ? currentEntity.getStartDt() : currentEntity.endDt);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (isStartDate) {
            currentEntity.startDt = cal.getTimeInMillis();
            if (!isFewDaysLongEvent)
                currentEntity.setEndDt(currentEntity.getStartDt() + delta);
            // Date/time discounts depend on the start, so they are recomputed after a start date
            // change.
            updateDateTimeDiscount();
        } else {
            currentEntity.endDt = cal.getTimeInMillis();
        }
        currentEntity.setDateChanged();
        entityToForm();
        TrackUtils.onAction(this, "BtnDate");
    }

    @OnClick(R.id.set_repeat_date)
    @Optional
    public void onSetRepeatButtonClick(View view) {
        if (currentEntity == null) {
            return;
        }
        TrackUtils.onAction(this, "BtnRepeatDate");
        GUIUtils.hideKeyboard(view);

        if (!PaymentLogic.canUseRepeatEvents(this)) {
            return;
        }

        // The recurrence begins at the current start before the repeat helper opens.
        currentEntity.getRecurringEntity().begin = currentEntity.getStartDt();
        repeatEventHelper.setRepeat(currentEntity);
    }

    @OnClick(R.id.show_repeat_events)
    @Optional
    public void onShowRepeatEventsButtonClick(View view) {
        if (currentEntity == null) {
            return;
        }

        GUIUtils.hideKeyboard(view);

        RecurringEventServices recurringEventServices = new RecurringEventServices();
        List<BookingSynchEntity> eventsSet = recurringEventServices.getAllBookingOfRecurrentSerie(currentEntity.getRecurringEntity(), 0L);
        // A series with fewer than two bookings holds at most the current one, so there is nothing
        // to list.
        if (eventsSet.size() < 2)
            return;
        //Remove current event from the list
        for (int i = 0; i < eventsSet.size(); i++) {
            if (TextUtils.equals(eventsSet.get(i).id, currentEntity.id)) {
                eventsSet.remove(i);
            }
        }

        // Picking an entry opens it in a new editor; the neutral button validates and starts
        // adding more events to the set.
        new CustomAlertDialog<BookingSynchEntity>()
                .setUp(this, eventsSet, (booking, contentView) -> {
                    TextView titleTextView = contentView.findViewById(R.id.titleTextView);
                    titleTextView.setText(DateUtils.toNoYearDateTimeString(booking.startDt));

                    TextView subtitleTV = contentView.findViewById(R.id.subtitleTextView);
                    subtitleTV.setVisibility(View.VISIBLE);
                    subtitleTV.setText(booking.getTitleForMeetingsMenu());
                }, (list) -> {
                    if (null != list && list.size() > 0)
                        openForEvent(this, list.get(0));
                })
                .setNeutralButton(getString(R.string.add), () -> {
                    if (validate()) {
                        startCreateEventSet();
                    }
                })
                .show();
    }

    /**
     * A tap on one result switch hides the other. formToEntity turns that visibility into done or
     * canceled. When the form is being filled by code, only the styling runs.
     */
    @OnClick({R.id.eventHappenedSwitch, R.id.eventCanceledSwitch})
    @Optional
    public void onEventHappenedSwitchCheckedChanged(TextView btnView) {
        designEventDoneCancel(btnView);

        boolean isHappenedBtn = btnView.getId() == R.id.eventHappenedSwitch;
        if (isHappenedBtn)
            eventCanceledSwitch.setVisibility(View.INVISIBLE);
        else
            eventHappenedSwitch.setVisibility(View.INVISIBLE);

        if (changeControlsDataFromCode)
            return;

        formToEntity();

        if (isHappenedBtn)
            if (null != clientBalanceHelper)
                clientBalanceHelper.setBookingComplete(true);

        // With "prefs_serv_setEnd", marking a client booking done on its own day after it started
        // opens the end-time picker at the current time.
        if (isHappenedBtn
                            && SettingsServices.getBool("prefs_serv_setEnd", false)
                            && currentEntity.getClientsCount() > 0
                            && System.currentTimeMillis() > currentEntity.getStartDt()
                            && DateUtils.getTodayStart() - DateUtils.getDayStart(currentEntity.getStartDt()) == 0) {
            showCustomTimePickerDialog(System.currentTimeMillis(), currentEntity.endDt, currentEntity.eventType % 10 != 0, currentEntity.endDt - currentEntity.getStartDt(), 0);
        }

        entityToForm();
    }

    @OnClick(2131296631)
    @Optional
    public void onEventCancel() {
        // Both switches become visible again, which formToEntity reads as STATUS_NONE. Undoing
        // "done" also marks the balance incomplete and recalculates bonuses and client costs.
        boolean wasHappened = eventHappenedSwitch.getVisibility() == View.VISIBLE;
        eventHappenedSwitch.setVisibility(View.VISIBLE);
        eventCanceledSwitch.setVisibility(View.VISIBLE);

        meetingResults.setBackgroundTintList(null);

        formToEntity();

        if (wasHappened) {
            designEvenNotDoneCancel(eventHappenedSwitch);
            if (null != clientBalanceHelper)
                clientBalanceHelper.setBookingComplete(false);
        } else
            designEvenNotDoneCancel(eventCanceledSwitch);

        if (null != currentEntity && currentEntity.isNoTimeEvent())
            currentEntity.makeNoTime();

        if (wasHappened && currentEntity.getClientsCount() > 0) {
            if (useBonuses) {
                currentEntity.resetUsedBonus();
                BonusServices.calculateEventBonuses(currentEntity);
            }
            currentEntity.setClientCosts(currentEntity.getClientsCosts());
        }
        entityToForm();
    }

    @OnClick(R.id.resultEditButton)
    @Optional
    public void oneEditResult() {
        setResultPanelVisible(true);
        resultEditText.requestFocus();

    }

    /**
     * In edit mode the result text and its list button are shown and the edit button hidden.
     * Display mode does the reverse.
     */
    private void setResultPanelVisible(boolean editMode) {
        resultListButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        resultEditText.setVisibility(editMode ? View.VISIBLE : View.GONE);
        resultEditButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        resultActionButton.setGravity(editMode ? Gravity.CENTER : (Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * A single-client booking becomes canceled, with the client's comment as result text when none
     * is set. With several clients, after one second a dialog offers to remove the client whose
     * phone matches the order.
     */
    private void setBookingCanceledFromOnline(final OrderSynchEntity order) {
        currentEntity._isOnlineOrder = true;
        isCancelOrder = true;
        if (currentEntity.getClientsCount() == 1) {
            currentEntity.setStatus(BookingSynchEntity.STATUS_CANCELED);

            if (TextUtils.isEmpty(currentEntity.result)) {
                long time = OrderServices.getTimeFromGmtString(order.date, order.time);
                currentEntity.result = getString(R.string.event_canceled_by_client_text) + " " + DateUtils.toShortDateTime(time) + ": " + order.comments;
            }
        } else {
            new Handler().postDelayed(() -> {
                final ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(PhoneUtils.correctPhoneNumber(order.customerPhone));
                new UserDialog().setShowImage(false).setHeader(getString(R.string.booking_cancellation)).show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[] {R.string.cancel, 0, R.string.accept}, client.getName(this, true) + ", " + getString(R.string.event_canceled_by_client_text) + ": \n\n" + order.comments, new DialogListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        EventActivity.this.currentEntity.removeClient(client);
                        EventActivity.this.entityToForm();
                    }
                }, true);
            }, 1000L);
        }
    }

    /**
     * After recreation, the entities come from the saved bundle. On a fresh start they come from
     * the launch extras and are then adjusted for defaults, orders, clients and notes.
     */
    private void initializeEntity(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            initFromSavedState(savedInstanceState);
        } else {
            ExtendedPreferences.setLong("START_APP_TIME", -1L);
            getParamsFromBundle(getIntent().getExtras());
            // New entries, and unprocessed orders without clients, get default notifications and
            // count as new.
            if (currentEntity.isNew() || (currentEntity.isUnprocessedOrder() && currentEntity.getClientsCount() == 0)) {
                if (useDefaultNotifications) {
                    currentEntity.initializeWithDefaultNotifications();
                }
                setIsNewEntity(true);
            }
            updateDateTimeDiscount();
            currentEntity.prepareForEdit();

            // Opening a stored entry dismisses its pending system notification.
            if (!currentEntity.isNew())
                NotificationsHelper.cancelNotification(this, currentEntity.getUniqueIntId());

            // The initial copy is taken before the moveToTime and autoAction changes below, so
            // those show as differences when saving.
            setupInitialClone();

            Map<String, String> trackDataMap = new HashMap<>();
            trackDataMap.put("IsNew", currentEntity.isNew() + "");
            trackDataMap.put("IsTask", (currentEntity.getStartDt() == currentEntity.endDt) + "");
            trackDataMap.put("IsFast", initialFastCreate ? "1" : "0");
            TrackUtils.onActionSpecial(this, "OpenManageBooking", trackDataMap);

            if (moveToTime != 0) {
                long delta = currentEntity.endDt - currentEntity.getStartDt();
                currentEntity.setStartDt(moveToTime);
                currentEntity.endDt = currentEntity.getStartDt() + delta;
            }

            if (!TextUtils.isEmpty(autoAction)) {
                if ("CANCEL".equals(autoAction)) {
                    currentEntity.setStatus(BookingSynchEntity.STATUS_CANCELED);
                } else if ("DELETE".equals(autoAction)) {
                    currentEntity.setStatus(BookingSynchEntity.STATUS_DELETED);
                }
            }

            // Unprocessed orders, and group services with active orders, are filled from each
            // order. For example, a group booking with two new orders runs fillBooking twice, and
            // the last order ends up as currentOrder.
            boolean hasGroupService = currentEntity.isGroupService();
            List<OrderSynchEntity> orders = OrderDA.getInstance().getActiveOrdersByBookingId(currentEntity.id);
            if (currentEntity.isUnprocessedOrder() || hasGroupService && orders.size() > 0) {
                // Creation time and creator are reset only for single orders, so a group booking
                // keeps its original creator.
                if (!hasGroupService) {
                    currentEntity.createdDt = System.currentTimeMillis();
                    currentEntity.creatorId = ChildAccountEntity.getCurrentAccountId();
                }
                for (OrderSynchEntity order : orders) {
                    currentOrder = order;

                    // An order canceled by the client online.
                    if (order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT) {
                        setBookingCanceledFromOnline(order);
                    } else {
                        OrderServices.fillBooking(this, currentEntity, order);
                    }
                }
                // Costs are recalculated only when an order brought materials, goods or services.
                if (!TextUtils.isEmpty(currentEntity.materialsData)
                            || !TextUtils.isEmpty(currentEntity.goodsData)
                            || currentEntity.getServicesCount() > 0
                )
                    recalculateOutcomeAndIncome(1, true);
            } else if (null != currentOrder && currentOrder.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT)
                setBookingCanceledFromOnline(currentOrder);

            List<ClientSynchEntity> clients = new ArrayList<>();
            for (int i = 0; i < currentEntity.getClientsCount(); i++) {
                ClientSynchEntity client = currentEntity.getClientAt(i);
                clients.add(client);
                BonusServices.checkClient(client);
            }

            // Order matters: the address is copied before the previous-appointment copy, which
            // skips bookings that already have a title or comments. Notes are loaded into both
            // copies so they compare equal until edited.
            copyAddressFromClient();
            PhoneUtils.checkUpdatedPhonebookContacts(this, clients);
            copyDataFromPrevAppointment();

            NoteServices.fillWithNotes(currentEntity);
            NoteServices.fillWithNotes(initialEntity);
        }
    }

    /**
     * Remembers whether a date/time discount applied; entityToForm_finances reads it when
     * recommending discounts.
     */
    private void updateDateTimeDiscount() {
        discountSetOnStart = currentEntity.updateDateTimeDiscount();
    }
	/**
	 * Reads the launch options. A booking passed in "bookingBundle" takes priority. A lookup by
	 * "bookingId" happens only when no booking was passed in and "isExternal" is 1; the action
	 * guru.gnom_dev.action.OPEN_EVENT (the alarm screen's Show) passes the booking's "id". If none
	 * supplies one, a new non-scheduled booking is created. Flags that are absent fall back to the
	 * defaults given here.
	 */
	private void getParamsFromBundle(Bundle params) {
		if (params != null) {
			Bundle bundle = getIntent().getBundleExtra("bookingBundle");
			if (bundle != null) {
				currentEntity = bundle.getParcelable("booking");
				String copySourceBookingId = getIntent().getStringExtra("copySourceBookingId");
				if (currentEntity != null && !TextUtils.isEmpty(copySourceBookingId)) {
					BookingSynchEntity copySrc = BookingDA.getInstance().getById(copySourceBookingId);
					if (copySrc != null)
						currentEntity.copyCustomFieldsValuesFrom(copySrc);
				}
			}

			if (currentEntity == null && params.getInt("isExternal", 0) == 1) {
				String bookingId = params.getString("bookingId");
				currentEntity = BookingDA.getInstance().getById(bookingId);
			}
			if (currentEntity == null && params.getString("id") != null)
				currentEntity = BookingDA.getInstance().getById(params.getString("id"));

			// Launch flags are passed as strings, where "1" means on; missing keys take the
			// defaults given in each call.
			isClientInitiatedOnOpen = "1".equals(params.getString("clientInitiated", "0"));
			isFewDaysLongEvent = currentEntity != null && currentEntity.isFewDaysEvent();
			initialForceSave = "1".equals(params.getString("forceSave", "0"));
			initialFastCreate = "1".equals(params.getString("fastCreate", "0"));
			autoAction = params.getString("autoAction", "");
			// The "moveToTime" extra must be a decimal millisecond string.
			moveToTime = Long.parseLong(params.getString("moveToTime", "0"));
			skipSmsReminder = "1".equals(params.getString("skipSmsReminder", "0"));
			isReadOnly = "1".equals(params.getString("readOnly", "0"));
			hasRightsToSave = !isReadOnly;
			// Saving needs all three: not read-only, PERMISSION_EDIT_EVENT, and an account that is not a
			// marketolog.
			hasRightsToSave = hasRightsToSave && ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_EDIT_EVENT) && !ChildAccountEntity.getCurrent().isMarketolog();
			useDefaultNotifications = "1".equals(params.getString("useDefaultNotifications", "1"));
			suppressClientEdit = "1".equals(params.getString("suppressClientEdit", "0"));
		}

		// An order id in the extras links the order whatever else was passed.
		String orderId = getIntent().getStringExtra("orderId");
		if (!TextUtils.isEmpty(orderId))
			currentOrder = OrderDA.getInstance().getOrderById(orderId);

		//if no booking entity found - create new
		if (currentEntity == null) {
			currentEntity = new BookingSynchEntity();
			currentEntity.initNonScheduled();
		}

		if (params != null && "1".equals(params.getString("resetId", "0"))) {
			currentEntity.id = null;
			// On a fresh start the initial clone is not taken yet: take it now, from the reset entity.
			setupInitialClone();
			initialEntity.removeAllClients();
		}
	}

	/**
	 * Launch options are read again from the saved bundle for their flags. The parcelled entities
	 * then replace whatever getParamsFromBundle loaded.
	 */
	private void initFromSavedState(Bundle savedInstanceState) {
		Bundle paramsBundle = savedInstanceState.getBundle("savedParamsBundle");
		getParamsFromBundle(paramsBundle);
		initialEntity = savedInstanceState.getParcelable("initialEntity");
		currentEntity = savedInstanceState.getParcelable("currentEntity");
	}

	@Override
	protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> viewList) {
		// Browse rows follow currentEntity's custom field order. Hidden fields are skipped,
		// standard fields use their own builders, and user fields need the plan and a non-Google
		// entry.
		boolean addCustomFields = getUseCustomFields() && !currentEntity.isOriginalGoogleCalEvent();
		for (CustomFieldEntity customField : currentEntity.getCustomFields()) {
			if (customField.hidden)
				continue;
			if (customField.fldType < 0) {
				addBrowseViewByStandardFieldType(viewList, inflater, customField.fldType);
				continue;
			}
			if (addCustomFields) {
				ViewGroup customFieldBrowseItem = CustomFieldsService.addBrowseViewByCustomFieldType(this, currentEntity, inflater, customField);
				if (customFieldBrowseItem != null)
					viewList.add(customFieldBrowseItem);
			}
		}
	}

	/**
	 * Adds zero or more browse rows for one standard field, after checking the same panel rules as
	 * edit mode. Empty data adds nothing.
	 */
	private void addBrowseViewByStandardFieldType(ArrayList<View> viewList, LayoutInflater inflater, int fieldType) {
		if (!canUsePanel(fieldType))
			return;
		long nowTime = System.currentTimeMillis();
		switch (fieldType) {
			case CustomFieldEntity.FLD_TYPE_EVENT_RESULT:
				if (currentEntity.getStatus() == BookingSynchEntity.STATUS_DONE || currentEntity.getStatus() == BookingSynchEntity.STATUS_CANCELED) {

					// SHOW OPERATION RESULT
					View resultRow = getBrowseItemSimple(inflater, getString(currentEntity.getStatus() == BookingSynchEntity.STATUS_DONE ? R.string.event_happened_text : R.string.event_canceled_text), currentEntity.result,
							currentEntity.getStatus() == BookingSynchEntity.STATUS_DONE ? R.drawable.check_mark : R.drawable.vector_x, null, null, 3);
					viewList.add(resultRow);
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_TITLE:
				if (TextUtils.isEmpty(currentEntity.title) && currentEntity.getClientsCount() > 0) {// no header when the title is empty and clients are shown
					break;
				}

				// SHOW HEADER
				View headerRow = getBrowseItemHeader(inflater,
						TextUtils.isEmpty(currentEntity.title) ? getString(R.string.no_header) : currentEntity.title, null,
						currentEntity.getColor(false));
				viewList.add(headerRow);
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_DATE:
				String[] typesArray = getResources().getStringArray(R.array.event_types);
				String headerText;
				String descr = "";
				// Non-scheduled entries show the third event type label, no-time entries show the
				// date with the second label, and timed entries show date and time range.
				if (currentEntity.isNonScheduled()) {
					headerText = typesArray[2];
				} else if (currentEntity.isNoTimeEvent()) {
					headerText = DateUtils.toLongDateString(this, currentEntity.startDt);
					descr = typesArray[1];
				} else {
					headerText = currentEntity.isFewDaysEvent() ? DateUtils.toShortDateTimeString(currentEntity.startDt) + " - "
							+ DateUtils.toShortDateTimeString(currentEntity.endDt) :
							DateUtils.toLongDateString(this, currentEntity.startDt) + ",\n" +
									DateUtils.toTimeString(currentEntity.startDt)+" - "+ DateUtils.toTimeString(currentEntity.endDt);
				}

				// SCHEDULED HEADER AND ADDITIONAL INFO
				viewList.add(getBrowseItemSimple(inflater, headerText, descr, R.drawable.calendar_schedule,
						null, currentEntity.isNoTimeEvent() ? null : new BrowseItemAction(R.drawable.edit_2, (view -> {
							onMainActionButton();
							onTimeButtonClick(buttonTimeFrom);
						}))));

				String repeatText = currentEntity.getRecurringText(this);
				if (!TextUtils.isEmpty(repeatText))
					viewList.add(getBrowseItemSimple(inflater, repeatText, null, R.drawable.repeat, null, null, 2));

				// Entries hidden from online booking get an extra row with the eye-off icon.
				if (currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB || currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB)
					viewList.add(getBrowseItemSimple(inflater, typesArray[4], null, R.drawable.eye_off));
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_CLIENT:
				if (currentEntity.getClientsCount() > 0) {

					//VISIT: CLIENTS BROWSE BLOCK
					for (int i = 0; i < currentEntity.getClientsCount(); i++) {
						ClientSynchEntity client = currentEntity.getClientAt(i);
						if (client == null)
							continue;
						String phone = client.getDescr();
						Bitmap photo = PhoneUtils.getPhotoByPhone(this, client.getSinglePhone());
						String confirmationMark = currentEntity.isConfirmed() ? getString(R.string.ok_sign) : "";
						viewList.add(getBrowseItemHeader(inflater, client.getName(this) + confirmationMark, phone, 0,
								R.drawable.user, photo, new BrowseItemAction(R.drawable.book_open, v -> {
									// Accounts that may see the booking's contacts open client
									// details; others get the history dialog.
									if (ChildAccountEntity.getCurrent().canSeeContacts(currentEntity))
										EventClientListActivity.ViewHolder.showClientDetails(this, client, currentEntity);
									else
										EventClientListActivity.showClientHistoryDialog(this, client, currentEntity);
								})));
					}
					// Client fields are listed only when there is exactly one client.
					if (currentEntity.getClientsCount() == 1)
						addBrowseFieldsForClient(viewList, inflater);
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_SERVICE:
				if (currentEntity.getServicesCount() > 0 && currentEntity.getServiceAt(0) != null && currentEntity.getClientsCount() > 0) {
					ViewGroup serviceList = getBrowseItemContainer(inflater, R.drawable.wrench);
					fillServiceList(this, currentEntity,
							(LinearLayout) serviceList.findViewById(R.id.containerLayout),
							null);

					viewList.add(serviceList);
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_FINANCE:
				String outcomeText;
				String message;
				// With salary, the header lists income and outcome, and the description shows
				// salary. For example, income 1500 and outcome 200 give a header with both
				// amounts, separated by a comma.
				boolean showCosts = currentEntity.getIncome() != 0 || currentEntity.getOutcome() != 0;
				String incomeText = "" + MathUtils.round(currentEntity.getIncome(), 2);
				outcomeText = currentEntity.getOutcome() == 0 ? "": getString(R.string.event_outcome_text) + ": " + MathUtils.round(currentEntity.getOutcome(), 2);

				String salary = EventActivitySalaryHelper.getSalaryText(EventActivitySalaryHelper.getSalaryList(currentEntity), currentEntity.getIncome() != 0, true);
				if (useSalary && !TextUtils.isEmpty(salary)) {
					showCosts = true;
					incomeText = getString(R.string.event_income_text) + ": " + incomeText + (TextUtils.isEmpty(outcomeText) ? "" : ", ") + outcomeText;
					message = getString(R.string.salary_short) + ":\n" + salary + "\n";
				} else
					message = outcomeText;
				if (showCosts) {
					viewList.add(getBrowseItemSimple(inflater,
							incomeText,
							message, R.drawable.banknote, null, new BrowseItemAction(R.drawable.vector_align_left, v -> onCostsListClick())));
					if (currentEntity.getDiscountPercent() != 0)
						viewList.add(getBrowseItemSimple(inflater, TextUtilsExt.toMoneyText(currentEntity.getDiscountPercent()), null, R.drawable.percent));
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_SMS:
				if (currentEntity.getClientsCount() > 0) { // show reminder messages only for bookings with clients
					ArrayList<NotificationEntity> smsNotificationList = NotificationServices.getNotificationsByType(currentEntity.getNotifications(),
							2, nowTime);
					if (!smsNotificationList.isEmpty()) {
						message = NotificationServices.getNotificationTextForList(this, smsNotificationList, currentEntity);
						viewList.add(getBrowseItemSimple(inflater, null, message, R.drawable.vector_sms));
					}
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_COMMENT:
				if (!TextUtils.isEmpty(currentEntity.comments)) {
					// SHOW COMMENTS
					viewList.add(getBrowseItemSimple(inflater, currentEntity.comments , null, R.drawable.long_txt, null, null, 10));
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_ALARM:
				ArrayList<NotificationEntity> notificationList = NotificationServices.getNotificationsByType(currentEntity.getNotifications(),
						0, nowTime);
				if (!notificationList.isEmpty()) {
					message = NotificationServices.getNotificationTextForList(this, notificationList, currentEntity);
					viewList.add(getBrowseItemSimple(inflater, message, null, R.drawable.bell_ring));
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS:
				if (!currentEntity.getAttachmentsList().isEmpty()) {
					ViewGroup attachmentContainerWithTitle = getBrowseItemContainer(inflater, R.drawable.vector_attachment);
					ViewGroup container = attachmentContainerWithTitle.findViewById(R.id.containerLayout);
					ViewGroup attachmentContainer = (ViewGroup) inflater.inflate(R.layout.activity_attachment_grid_layout, null);
					container.addView(attachmentContainer);
					// Browse mode creates its own attachment helper here; the field is replaced.
					imageViewHelper = new ImageViewerHelper(this, attachmentContainerWithTitle, 2);
					imageViewHelper.setCurrentEntity(currentEntity).build(!currentEntity.isOriginalGoogleCalEvent());
					viewList.add(attachmentContainerWithTitle);
				}
				break;
			// With more than one account, the creator's title is shown and the date moves to the
			// description. With a single account, only the date is shown.
			case CustomFieldEntity.FLD_TYPE_EVENT_CREATED:
				if (currentEntity.isOriginalGoogleCalEvent())
					return;

				// CREATOR AND CREATION TIME
				ChildAccountEntity childAccount = ChildAccountEntity.get(currentEntity.creatorId);
				String creator = childAccount == null ? getString(R.string.me) : childAccount.getTitle();

				viewList.add(getBrowseItemSimple(inflater, getString(R.string.created1) + ": " +
						(ChildAccountEntity.getTotalCount() > 1? creator : DateUtils.toShortDateTime(currentEntity.createdDt)), (ChildAccountEntity.getTotalCount() > 1? DateUtils.toShortDateTime(currentEntity.createdDt) : null), R.drawable.created));
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES:
				if (ChildAccountEntity.getTotalCount() > 1) {
					ViewGroup employeeContainerWithTitle = getBrowseItemContainer(inflater, R.drawable.employee2);
					viewList.add(employeeContainerWithTitle);

					int[] eventEmployeeArray = currentEntity.getEmployeeArray();
					// An entry without employees lists the account with id 0.
					if (eventEmployeeArray == null || eventEmployeeArray.length == 0) {
						eventEmployeeArray = new int[]{0};
					}

					ViewGroup employeeContainer = employeeContainerWithTitle.findViewById(R.id.containerLayout);
					for (int i = 0; i < eventEmployeeArray.length; i++) {
						ChildAccountEntity employeeChildAccount = ChildAccountEntity.get(eventEmployeeArray[i]);
						if (employeeChildAccount != null) {
							ViewGroup employeeItemContainer = createBadgedItemToContainer(inflater, employeeChildAccount.getHeader(true), employeeChildAccount.getColor());
							employeeContainer.addView(employeeItemContainer);
						}
					}
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS:
				if (!TextUtils.isEmpty(currentEntity.getGeoObject().getText())) {
					// SHOW GEO POINT

					View geoPointRow = getBrowseItemSimple(inflater, currentEntity.getGeoObject().getText(), null, R.drawable.map_pin, null, new BrowseItemAction(R.drawable.show_map, view -> {
						GoogleMapHelper.gotoGeoPointExternalApp(EventActivity.this, currentEntity.getGeoObject());
					}));
					viewList.add(geoPointRow);
				}
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_NOTES:
				// SHOW NOTES
				List<NoteSynchEntity> notesIn = NoteServices.getAllByLinkedId(currentEntity.id);

				if (notesIn == null || notesIn.size() <= 0)
					break;

				ViewGroup notesContainerWithTitle = getBrowseItemContainer(inflater, R.drawable.edit_2);
				ViewGroup notesContainer = notesContainerWithTitle.findViewById(R.id.containerLayout);
				NotesViewHelper.fillContainer(this, inflater, notesContainer, notesIn, false, null);

				viewList.add(notesContainerWithTitle);
				break;
			case CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS:
			case CustomFieldEntity.FLD_TYPE_EVENT_GOODS:
				// Materials and goods share one builder, differing only in icon and data source.
				int itemsId = fieldType == CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS ? R.drawable.vector_soap : R.drawable.products;
				String itemsData = fieldType == CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS ? currentEntity.materialsData : currentEntity.goodsData;
				List<Pair<MaterialSynchEntity, JSONObject>> itemsList = MaterialServices.materialsDataToList(itemsData, -1);
				if (itemsList == null || itemsList.size() == 0)
					break;
				ViewGroup itemsContainer = getBrowseItemContainer(inflater, itemsId);
				fillMaterialList(null, (LinearLayout) itemsContainer.findViewById(R.id.containerLayout), itemsData, false);
				viewList.add(itemsContainer);
				break;
		}
	}

    /**
     * Adds browse rows for the single client's fields, in the order of the "view_booking_client"
     * configuration. Each value is looked up by field id in the client's own list, and the rows
     * are indented by one action button width.
     */
    private void addBrowseFieldsForClient(ArrayList<View> controls, LayoutInflater inflater) {
        ClientSynchEntity someClient = currentEntity.getClientAt(0);
        List<CustomFieldEntity> allClientFields = CustomFieldEntity.getAll("view_booking_client");
        HashMap<Integer,CustomFieldEntity> fillClientFieldsMap = new HashMap<>();
        for(int i = 0; i<someClient.getCustomFields().size(); i++) {
            CustomFieldEntity clientValue = someClient.getCustomFields().get(i);
            fillClientFieldsMap.put(clientValue.id, clientValue);
        }
        for (CustomFieldEntity config : allClientFields) {
            if(config.hidden){
                continue;
            }
            CustomFieldEntity fld = fillClientFieldsMap.get(config.id);
            List<ViewGroup> fldControls = null;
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
                    if (control == null)
                        continue;
                    controls.add(control);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) control.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    }
                    layoutParams.setMarginStart(inflater.getContext().getResources().getDimensionPixelSize(R.dimen.action_button_size));
                    control.setLayoutParams(layoutParams);
                }
            }
        }
    }

    @Override
    protected void updateFormOnModeChanged() {
        // In edit mode with "hide_empty_fields" off, done or canceled entries run onEventCancel,
        // the same handler as the cancel tap.
        super.updateFormOnModeChanged();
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
        // Set before any control is filled and cleared in finally, so handlers triggered by
        // setText and visibility changes know the change came from code.
        changeControlsDataFromCode = true;
        try {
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
                int clientCount = currentEntity.getClientsCount();
                // The date step returns whether the entry has no date and no time, and the
                // services step uses that to hide sells.
                showPriceTag = entityToForm_for_dateTime();
                entityToForm_disabler();
                entityToForm_clients(googleCalEvent, clientCount);
                entityToForm_employees();
                entityToForm_services(showPriceTag, clientCount);
                entityToForm_finances(googleCalEvent, clientCount);
                entityToForm_results(googleCalEvent);
                // Google Calendar entries skip the client panel and notifications, which have no
                // views of their own there.
                if (!googleCalEvent) {
                    clientPanelHelper.setupPanel(true, currentEntity);
                    notificationHelper.dataToForm();
                }
                supportInvalidateOptionsMenu();

                if (googleMapHelper != null) {
                    googleMapHelper.fillGeoField();
                }
                // Reminder panels need a timed, non-Google entry that is stored or starts now or
                // later. SMS reminders also need a client who can receive messages.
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

    /**
     * The count label appears only above three clients, for example "Clients, 4".
     */
    private void entityToForm_clients(boolean googleCalEvent, int clCount) {
        if (clientListLayout != null) {
            clientListLayout.setVisibility(googleCalEvent ? View.GONE : View.VISIBLE);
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

    /**
     * Shows either the plain income/outcome fields or the service/goods cost row, and only to
     * admins or accounts with finance view permission. Google entries hide both. Both paths end by
     * updating balance and salary.
     */
    private void entityToForm_finances(boolean googleCalEvent, int clCount) {
        if (financesLayout != null) {
            if (googleCalEvent) {
                financesLayout.setVisibility(View.GONE);
                financesSellLayout.setVisibility(View.GONE);
                return;
            }
            costChangedProgrammatically = true;
            boolean servicesFinanceLayout =
                    currentEntity.getServicesCount() > 0 && clCount > 0
                            || !TextUtils.isEmpty(currentEntity.goodsData)
                    ;
            boolean canManageFinances = ChildAccountEntity.getCurrent().isAdmin()
                    || ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_VIEW_FINANCES);
            financesLayout.setVisibility(!servicesFinanceLayout && canManageFinances ? View.VISIBLE : View.GONE);
            financesSellLayout.setVisibility(servicesFinanceLayout && canManageFinances ? View.VISIBLE : View.GONE);

            if (servicesFinanceLayout) {

                // With several clients, or a done booking under balance tracking, the cost is
                // shown read-only and changed through the costs table.
                boolean needChangeBalance =
                        clCount > 1 || (useBalanceType > ClientBalanceServices.TYPE_NONE
                                && currentEntity.isDone()
                        );
                double value = currentEntity.getIncome();
                String textValue = value == 0 && !needChangeBalance ? "" : "" + MathUtils.round(value, 2);
                costEditText.setVisibility(!needChangeBalance ? View.VISIBLE : View.GONE);
                costTextView.setVisibility(needChangeBalance ? View.VISIBLE : View.GONE);
                costEditText.setText(textValue);
                costTextView.setText(textValue);

                outcomeLinkLabel.setText(getString(R.string.event_outcome_text) + ": " + (currentEntity.getOutcome() == 0 ? "0" : "" + MathUtils.round(currentEntity.getOutcome(), 2)));
                outcomeLinkLabel.setVisibility(View.VISIBLE);

                // Reads as (bonuses on and no date/time discount on start) or (several clients
                // without price categories).
                boolean recommendDiscounts = useBonuses && !discountSetOnStart || clCount > 1 && !usePriceCategories;

                // A full copy is recalculated so the comparison leaves currentEntity untouched.
                // lastRecalculatedCost is updated here for the sell cost watcher.
                BookingSynchEntity entityCopy = (BookingSynchEntity) currentEntity.fullCopy();
                entityCopy.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_RECALC_INCOME, true, true, null);
                lastRecalculatedCost = entityCopy.getIncome();
                // Recalculation is suggested only for single-client bookings whose stored income
                // or outcome differs from a fresh calculation.
                boolean recommendGetPrice = !((entityCopy.getIncome() == currentEntity.getIncome()) && (entityCopy.getOutcome() == currentEntity.getOutcome())) && currentEntity.getClientsCount() == 1;

                boolean hide = !(recommendDiscounts || recommendGetPrice);
                recalcCostsListButton.setVisibility(recommendGetPrice ? View.VISIBLE : View.GONE);

                // the discount button is shown only when nothing is recommended
                discountButton.setVisibility(hide ? View.VISIBLE : View.GONE);
                if (hide) {
                    entityCopy = (BookingSynchEntity) currentEntity.fullCopy();
                    // The full price from a second calculation decides whether a discount can be
                    // offered at all; a price of 0 hides the button.
                    entityCopy.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_NONE, true, false, null);
                    Double fullPrice = entityCopy.getIncome();
                    discountButton.setVisibility(fullPrice > 0 ? View.VISIBLE : View.GONE);
                    if(fullPrice >0) {
                        double discountPercent = currentEntity.getDiscountPercent();
                        double discountValue = currentEntity.getDiscountValue();
                        String discountText = "%";
                        // A percentage shows as its value, for example "10%". A fixed discount
                        // shows a symbol, and no discount shows a plain "%".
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
                outcomeEditText.setText(currentEntity.getOutcome() == 0 ? "" : TextUtilsExt.toMoneyText(currentEntity.getOutcome()));
                incomeEditText.setText(currentEntity.getIncome() == 0 ? "" : TextUtilsExt.toMoneyText(currentEntity.getIncome()));
            }

            costChangedProgrammatically = false;
            if(clientBalanceHelper!=null) {
                clientBalanceHelper.updatePaymentUI(false);
            }
            salaryToForm();
        }
    }

    /**
     * Google Calendar entries keep the results block only when they have no time, and skip its
     * contents.
     */
    private void entityToForm_results(boolean googleCalEvent) {
        meetingResultsParentLayout.setVisibility((googleCalEvent && !currentEntity.isNoTimeEvent()) ? View.GONE : View.VISIBLE);

        if (googleCalEvent) {
            return;
        }
        // Switch visibility encodes status: canceled hides "happened" and done hides "canceled".
        // formToEntity reads the status back from this.
        eventHappenedSwitch.setVisibility(currentEntity.isCanceled() ? View.INVISIBLE : View.VISIBLE);
        eventHappenedSwitch.setTextColor(ContextCompat.getColor(this, currentEntity.getStatus() == BookingSynchEntity.STATUS_NONE ? GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def) : R.color.btn_green_txt));
        eventCanceledSwitch.setVisibility(currentEntity.isDone() ? View.INVISIBLE : View.VISIBLE);
        eventCanceledSwitch.setTextColor(ContextCompat.getColor(this, currentEntity.getStatus() == BookingSynchEntity.STATUS_NONE ? GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def) : R.color.btn_green_txt));
        if (eventHappenedSwitch.getVisibility() == View.VISIBLE && eventCanceledSwitch.getVisibility() == View.INVISIBLE) {
            designEventDoneCancel(eventHappenedSwitch);
        } else if (eventHappenedSwitch.getVisibility() == View.INVISIBLE && eventCanceledSwitch.getVisibility() == View.VISIBLE) {
            designEventDoneCancel(eventCanceledSwitch);
        }
        editResultPanel.setVisibility(currentEntity.isDone() || currentEntity.isCanceled() ? View.VISIBLE : View.GONE);
        resultEditText.setText(currentEntity.result);
        // The result text box opens in edit mode only when there is text.
        setResultPanelVisible(!TextUtils.isEmpty(currentEntity.result));
    }


    /**
     * Overlays are shown and the cost field becomes non-editable (input type TYPE_NULL) when
     * finances cannot be changed.
     */
    private void entityToForm_disabler() {
        boolean blockEdition = !checkCanEditFinances(false);
        for (View groupControl : editDisablers) {
            groupControl.setVisibility(blockEdition ? View.VISIBLE : View.GONE);
        }
        if (costEditText != null) {
            costEditText.setCursorVisible(!blockEdition);
            costEditText.setInputType(blockEdition ? InputType.TYPE_NULL
                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }


    }

    @Override
    protected void updateFormColor() {
        if (currentEntity == null) return;

        // The cached color is reset before the base class applies it, so status and header changes
        // take effect.
        currentEntity.resetColor();

        super.updateFormColor();

        if (colorLayout != null) {
            colorLayout.setVisibility(!currentEntity.isDone() && !currentEntity.isCanceled() ? View.VISIBLE : View.GONE);
        }

        int color = currentEntity.getColor(false);
        // Done or canceled entries tint the results block with their color, unless it is 0 or
        // white.
        if (meetingResults != null && (currentEntity.isCanceled() || currentEntity.isDone()) && color!=0 && color != Color.WHITE) {

            meetingResults.setBackgroundColor(GUIUtils.getThemedColor(this, currentEntity.getColor(false)));
        }
    }

    /**
     * Fills the date and time rows. It returns true only for the type without date and time, which
     * hides the sells panel.
     */
    private boolean entityToForm_for_dateTime() {

        boolean canDone = false;
        // Open non-scheduled entries hide the date rows and show the "add date" shortcut instead.
        boolean isAllTimeDayDate = currentEntity.isNonScheduled() && (currentEntity.getStatus() != BookingSynchEntity.STATUS_DONE && currentEntity.getStatus() != BookingSynchEntity.STATUS_CANCELED);

        dateTimeLayout.setVisibility(isAllTimeDayDate ? View.GONE : View.VISIBLE);
        addDateShortcutLayout.setVisibility(isAllTimeDayDate ? View.VISIBLE : View.GONE);

        // Starts at or below the non-scheduled limit are shown as the current time.
        long startDt = currentEntity.getStartDt() > DateUtils.getMaxNonScheduledTicks() ? currentEntity.getStartDt() : System.currentTimeMillis();
        dateFromTextView.setText(DateUtils.toLongNoYearDateString(this, startDt, isFewDaysLongEvent));
        long endDt;
        String recurringString = currentEntity.getRecurringText(this);
        // No-time entries, and non-scheduled entries with a status, are treated as already
        // started. Done entries show the completion time in place of recurrence text.
        boolean startHapped = currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME || (currentEntity.isNonScheduled() && currentEntity.getStatus() != BookingSynchEntity.STATUS_NONE);
        if (startHapped) {
            endDt = currentEntity.getStartDt() > DateUtils.getMaxNonScheduledTicks() ? currentEntity.endDt : System.currentTimeMillis();
            if (currentEntity.getStatus() == BookingSynchEntity.STATUS_DONE) {
                recurringString = getString(R.string.event_happened_text) + " " + DateUtils.toNoYearDateTimeString(endDt);
                canDone = false;
            } else {
                makeRegularTextView.setText(getString(R.string.any_time) + GUIUtils.getUnderlinedString(" (" + getString(R.string.define) + ")"));
                canDone = true;
            }
        }
        makeRegularTextView.setVisibility(canDone ? View.VISIBLE : View.GONE);
        dateInfoTextView.setText(recurringString);
        dateInfoTextViewFew.setText(recurringString);
        dateInfoTextViewFew.setVisibility(TextUtils.isEmpty(recurringString) ? View.GONE : View.VISIBLE);
        dateInfoTextView.setVisibility(TextUtils.isEmpty(recurringString) || dateFewDaysLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        setRepeatButton.setVisibility(View.VISIBLE);
        // Entries in a "SET" series show the series button instead of the repeat button.
        if (!TextUtils.isEmpty(recurringString) && currentEntity.recurringId != 0 && "SET".equals(currentEntity.getRecurringEntity().get("FREQ"))) {
            showSetEventsButton.setVisibility(View.VISIBLE);
            setRepeatButton.setVisibility(View.GONE);
        }

        endDt = currentEntity.endDt;
        boolean isTimeEndDtEnabled = currentEntity.isNoTimeEvent();

        timeFromTextView.setText(DateUtils.toTimeString(startDt));
        timeFrom2TextView.setVisibility(isTimeEndDtEnabled ? View.GONE : View.VISIBLE);
        timeToTextView.setText(DateUtils.toTimeString(endDt));
        deleteDateButton1.setVisibility(currentEntity.isDone() ? View.GONE : View.VISIBLE);

        dateFewDaysLayout.setVisibility(isFewDaysLongEvent && !isTimeEndDtEnabled ? View.VISIBLE : View.GONE);
        if (isFewDaysLongEvent && !isTimeEndDtEnabled) {

            timeFrom2TextView.setText(DateUtils.toTimeString(currentEntity.getStartDt()));
            timeTo2TextView.setText(DateUtils.toTimeString(currentEntity.endDt));
            dateFrom2TextView.setText(DateUtils.toLongNoYearDateString(this, currentEntity.startDt, isFewDaysLongEvent));
            dateTo2TextView.setText(DateUtils.toLongNoYearDateString(this, currentEntity.endDt, isFewDaysLongEvent));
        }
        deleteDateButton1Image.setImageResource(currentEntity.isWebIgnore() ? R.drawable.eye_off : R.drawable.options);
        return currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_NO_DATE_NO_TIME;
    }

    /**
     * The mode parameter receives the client count. Services show with clients or group services,
     * materials with counting on and applicable materials, and sells only for exactly one client
     * when not hidden by the date type.
     */
    private void entityToForm_services(boolean showHasEditForEmployee, int mode) {
        if (servicePanel != null) {
            servicePanel.setVisibility(mode <= 0 && !useGroupServices ? View.GONE : View.VISIBLE);
            if (mode > 0 || useGroupServices) {
                addServiceTextView.setHint(mode > 0 ? R.string.addServices : R.string.addGroupServices);
                fillServiceList(this, currentEntity, serviceLayoutDetailsContainer, addServiceTextView);
                checkForTimeIntersections();
            }
        }
        if (materialsPanel != null) {
            // Without clients, only common materials count. With clients, services or common
            // materials do.
            boolean showMaterial = useMaterialCounting && (currentEntity.getClientsCount() == 0 ? MaterialServices.hasCommonMaterials() : (currentEntity.getServicesCount() > 0 || MaterialServices.hasCommonMaterials()));

            addMaterialTextView.setTag(currentEntity.materialsData);
            if (showMaterial) {
                // With no clients, only common expense materials are listed.
                fillMaterialList(addMaterialTextView, materialLayoutDetailsContainer, currentEntity.materialsData, mode == 0);
            }
            materialsPanel.setVisibility(showMaterial ? View.VISIBLE : View.GONE);
        }
        if (sellsPanel != null) {
            sellsPanel.setVisibility(mode != 1 || !canAddSells || showHasEditForEmployee ? View.GONE : View.VISIBLE);
            if (canAddSells) {
                addSellsTextView.setTag(currentEntity.goodsData);
                fillMaterialList(addSellsTextView, sellLayoutDetailsContainer, currentEntity.goodsData, false);
            }
        }
    }

    /**
     * Only stored entries show creator info. An unknown creator falls back to account 0, and the
     * creator's color is shown when it is set.
     */
    private void entityToForm_for_creator() {
        if (createdInfoPanel != null) {
            if (!currentEntity.isNew()) {
                String colorAndCreatorTitle = "";
                if (ChildAccountEntity.getTotalCount() > 1) {
                    ChildAccountEntity child = ChildAccountEntity.get(currentEntity.creatorId);
                    if (child == null) {
                        child = ChildAccountEntity.get(0);
                    }
                    if (child.getColor() == 0) {
                        createdInfoPanel.setShowColorImage(false);
                    } else {
                        createdInfoPanel.setPickedColor(child.getColor());
                    }
                    colorAndCreatorTitle = "\n" + child.getTitle();
                } else {
                    createdInfoPanel.setShowColorImage(false);
                }
                colorAndCreatorTitle = getString(R.string.created1) + ": " + (currentEntity.createdDt == 0 ? "" : DateUtils.toShortDateTime(currentEntity.createdDt)) + colorAndCreatorTitle;
                createdInfoPanel.setTitleText(colorAndCreatorTitle);
            }
        }
    }

    /**
     * Notes are rebuilt from scratch each time; deleting one removes it from the entity and
     * redraws the list.
     */
    private void entityToForm_for_notes() {
        if (notesEditPanel != null) {
            ViewGroup notesListView = notesEditPanel.findViewById(R.id.notesContainer);
            notesListView.setVisibility(currentEntity.getNotesCount() == 0 ? View.GONE : View.VISIBLE);

            if (currentEntity.getNotesCount() > 0) {
                notesListView.removeAllViews();
                NotesViewHelper.fillContainer(this, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), notesListView, currentEntity.getAllNotes(), true, (s, eventId) -> {
                    if (TextUtils.equals(s, "delete")) {
                        currentEntity.removeNoteEvent(eventId, currentEntity.id);
                        entityToForm_for_notes();
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Unknown ids are skipped. Non-resource accounts come before resources, and each group is
     * ordered by position. An empty result shows the placeholder text and hides the container.
     */
    public static void fillEmployeesList(Activity activity, List<Integer> ids, ViewGroup servicesContainer, TextView emptyText) {
        servicesContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<ChildAccountEntity> entities = ChildAccountEntity.getAll();
        List<ChildAccountEntity> list = new ArrayList<>();
        for (Integer id : ids) {
            ChildAccountEntity e = ChildAccountEntity.getById(id, entities);
            if (e != null) {
                list.add(e);
            }
        }
        // Non-resource accounts first, then by position
        Collections.sort(list, (o1, o2) -> {
            if (o2.isResource == o1.isResource) {
                return Integer.compare(o1.position, o2.position);
            } else if (o1.isResource)
                return 1;
            else
                return -1;
        });
        for (ChildAccountEntity entity : list) {
            if (entity == null) continue;
            ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_service_display, null);
            ImageView image = itemLayout.findViewById(R.id.imageView);
            GUIUtils.setImageColor(image, GUIUtils.getThemedColor(activity, entity.getColor()));
            ((TextView) itemLayout.findViewById(R.id.nameTextView)).setText(entity.getTitle());
            servicesContainer.addView(itemLayout);
        }
        emptyText.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
        servicesContainer.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists services whose entity is found. A count badge appears for counts other than 1 on
     * services that do not depend on time. Durations appear when there are several services.
     */
    public static void fillServiceList(Activity activity, BookingSynchEntity entry, LinearLayout servicesContainer, TextView emptyText) {
        servicesContainer.removeAllViews();
        int count = 0;
        List<ServiceDataContainer> services = entry.getAllServices();

        if (services.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (ServiceDataContainer service : services) {
                ServiceSynchEntity serviceEntity = service.getEntity(true);
                if (serviceEntity == null) continue;
                double c = service.getCount();
                String countValue = null;
                String duration = null;
                if (!MathUtils.isEqual(c, 1.0) && !serviceEntity.isDependOnTime()) {
                    // The cast truncates, so 2.5 shows as "2".
                    countValue = "" + (int) c;
                }
                // Durations are shown only when there is more than one service
                if (services.size() != 1) {
                    // Minutes become h:mm; for example 90 minutes gives 5,400,000 ms and the text
                    // "1:30".
                    int[] diffValues = DateUtils.ticksToHourAndMinutesAndSeconds(service.getDuration() * 60000);
                    duration = String.format("%d:%02d", diffValues[0], diffValues[1]);
                }
                servicesContainer.addView(createBadgedItemToContainer(inflater, serviceEntity.getTitleForList(), service.getEntity(true).getColor(), countValue, duration));
                count++;
            }
        }
        if (emptyText != null) {
            emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
        servicesContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    public static ViewGroup createBadgedItemToContainer(LayoutInflater inflater, String title, int color) {
        return createBadgedItemToContainer(inflater, title, color, null, null);
    }

    public static ViewGroup createBadgedItemToContainer(LayoutInflater inflater, String title, int color, String badgeValue, String time) {
        ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_service_display, null);
        ((TextView) itemLayout.findViewById(R.id.nameTextView)).setText(title);
        if (color != 0) {
            GUIUtils.setImageColor((ImageView) itemLayout.findViewById(R.id.imageView), GUIUtils.getThemedColor(inflater.getContext(), color));
        }
        if (badgeValue != null) {
            AppCompatButton button = itemLayout.findViewById(R.id.countButton);
            button.setVisibility(View.VISIBLE);
            button.setText(badgeValue);
        }
        if (time != null) {
            TextView textView = itemLayout.findViewById(R.id.durationTextView);
            textView.setVisibility(View.VISIBLE);
            textView.setText(time);
        }
        return itemLayout;
    }


    /**
     * Shows up to three materials, then one "and more" row, and returns how many were shown (at
     * most 3). With forHours, non-common-expense entries are skipped but still counted in the
     * "more" number.
     */
    public static int fillMaterialList(TextView addTextView, LinearLayout servicesContainer, String entry, boolean forHours) {
        servicesContainer.removeAllViews();
        Context context = servicesContainer.getContext();
        int count = 0;
        List<Pair<MaterialSynchEntity, JSONObject>> services = MaterialServices.materialsDataToList(entry, -1);

        if (addTextView != null) {
            addTextView.setVisibility(services == null || services.size() == 0 ? View.VISIBLE : View.GONE);
        }
        servicesContainer.setVisibility(services == null || services.size() == 0 ? View.GONE : View.VISIBLE);

        if (services != null && services.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) servicesContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (Pair<MaterialSynchEntity, JSONObject> dataHolder : services) {
                if (dataHolder.first == null) continue;
                if (forHours && dataHolder.first.includedType != MaterialSynchEntity.TYPE_COMMON_EXPENSE) continue;
                ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_service_display, null);
                ImageView imageView = itemLayout.findViewById(R.id.imageView);
                TextView textView = itemLayout.findViewById(R.id.nameTextView);
                boolean isEnd = false;
                // After three materials the rest is summarized in one "and more" item
                if (count == 3) {
                    imageView.setVisibility(View.GONE);
                    textView.setTextColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def)));
                    // The remainder counts every parsed entry; for example, five entries show
                    // three rows and pass 2 to the "and more" text.
                    textView.setText(String.format(context.getString(R.string.and_more), "" + (services.size() - 3)));
                    isEnd = true;
                } else {
                    int color = 0;
                    // The first category with a non-zero color colors the icon.
                    for (MaterialCategoryEntity e : dataHolder.first.getCategories()) {
                        if (e.getColor() != 0) {
                            color = e.getColor();
                            break;
                        }
                    }
                    if (color != 0) {
                        GUIUtils.setImageColor(imageView, GUIUtils.getThemedColor(inflater.getContext(), color));
                    }
                    textView.setText(dataHolder.first.getNameForList());
                    AppCompatButton countButton = itemLayout.findViewById(R.id.countButton);
                    // A missing count "c" means 1.
                    countButton.setText(MathUtils.toMoney(dataHolder.second.optDouble("c", 1.0)) + " " +dataHolder.first.getUnitString());
                    countButton.setVisibility(View.VISIBLE);
                    count++;
                }
                servicesContainer.addView(itemLayout);
                if (isEnd) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Runs only when the "follow_mtng_intersect" setting is on (default true). Overlapping
     * bookings, minus the entry itself, rotate a warning icon and are kept in its tag for the
     * click handler.
     */
    private void checkForTimeIntersections() {
        if(!SettingsServices.getBool("follow_mtng_intersect", true))
            return;
        List<BookingSynchEntity> corellatedList = new BookingServices().getBookingIntersection(currentEntity);
        corellatedList.remove(currentEntity);
        if(ignoreEventIntersections)
            corellatedList.clear();

        timeImageView.setVisibility(corellatedList.size() == 0?View.VISIBLE:View.INVISIBLE);
        timeIntersectionImageView.setVisibility(corellatedList.size() > 0?View.VISIBLE:View.GONE);
        if (corellatedList.size() > 0) {
            TrackUtils.onAction(this,"TimeIntersection");
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.tween);
            timeIntersectionImageView.startAnimation(rotation);
            timeIntersectionImageView.setTag(R.string.timeImageIntersectionsTag, corellatedList);
        } else {
            timeIntersectionImageView.clearAnimation();
            timeIntersectionImageView.setTag(R.string.timeImageIntersectionsTag, null);
        }
    }

    /**
     * A value that cannot be parsed keeps the old outcome.
     */
    @OnClick(R.id.outcomeLinkLabel)
    @Optional
    public void onOutcomeLinkLabelClick() {
        formToEntity();
        GUIUtils.getValueFromDialog(this,
                getString(R.string.event_outcome_text),
                InputType.TYPE_CLASS_NUMBER,
                MathUtils.toMoney(currentEntity.getOutcome()),
                "0",
                getString(R.string.ok),
                (text) -> {
                    currentEntity.setOutcome(GUIUtils.safeParseD(text, currentEntity.getOutcome()));
                    entityToForm();
                }, getString(R.string.cancel), null, null, null);
    }

    /**
     * Offers Ignore, then free start times from BookingServices. Picking the first time option
     * reads options.get(0), because the list shifts by one for Ignore. The duration is kept.
     */
    @OnClick(R.id.timeIntersectionImageView)
    @Optional
    public void onTimeIntersectionImageViewClick() {

        final String infoTitle = getIntersectionInfoTitle((List<BookingSynchEntity>) timeIntersectionImageView.getTag(R.string.timeImageIntersectionsTag), true);

        if (infoTitle == null)
            return;

        List<Long> options = new ArrayList<>();
        List<String> optionsTexts = new BookingServices().getTimeOptions(currentEntity.getStartDt(), currentEntity.endDt, options);
        if (optionsTexts == null)
            return;
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(EventActivity.this);
        builder.setCancelable(true);
        builder.setTitle(infoTitle);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        String[] arr = new String[optionsTexts.size() + 1];
        arr[0] = getString(R.string.ignore);
        for (int i = 0; i < optionsTexts.size(); i++)
            arr[i + 1] = optionsTexts.get(i);
        builder.setSingleChoiceItems(arr, -1, (dialog, selected) -> {
            if(selected == 0){
                ignoreEventIntersections = true;
                checkForTimeIntersections();
                dialog.cancel();
                return;
            }
            long duration = currentEntity.endDt - currentEntity.getStartDt();
            currentEntity.setStartDt(options.get(selected-1));
            currentEntity.setEndDt(currentEntity.getStartDt() + duration);
            currentEntity.setDateChanged();
            entityToForm();
            dialog.cancel();
        });
        builder.setNeutralButton(R.string.setup_short_title, (dialog, which) -> {
            startActivity(new Intent(EventActivity.this, PreferenceEventsActivity.class));
        });
        builder.show();
    }

    /**
     * With alwaysShow false, unchanged start and end return null, so validate does not warn about
     * overlaps on a stored booking whose time was not edited.
     */
    private String getIntersectionInfoTitle(List<BookingSynchEntity> corellatedList, boolean alwaysShow) {
        if (corellatedList == null || corellatedList.size() == 0)
            return null;
        if (!alwaysShow && initialEntity != null && initialEntity.startDt == currentEntity.startDt && initialEntity.endDt == currentEntity.endDt)
            return null;
        return getString(R.string.ensure_booking_intersection_message2) + ". " + (alwaysShow ? getString(R.string.available) + ":" : "");
    }

    @OnClick({R.id.addDateTimeLabel, R.id.addDateTimeLabel1})
    @Optional
    public void onAddDateShortcutLayoutClick() {
        TrackUtils.onActionSpecial(this, "BtnAddDate");
        makeNoTimeEvent();
    }

    @OnClick(R.id.makeRegularDateTextView)
    @Optional
    public void onMakeRegularTextViewClick() {
        makeRegularDateEvent();
        onTimeButtonClick(this.buttonTimeFrom);
    }

    /**
     * The tag holds whether the text is expanded; each tap switches between 20 lines and 2.
     */
    @OnClick(R.id.dateInfoTextView)
    @Optional
    public void onDateInfoTextViewClick() {
        boolean btnClicked = true;
        Object tagSelect = this.dateInfoTextView.getTag(R.string.value1);
        if (tagSelect != null) {
            if ((boolean) tagSelect) {
                btnClicked = false;
            }
        }

        this.dateInfoTextView.setMaxLines(btnClicked ? 20 : 2);
        this.dateInfoTextView.setTag(R.string.value1, btnClicked);
    }

    /**
     * Builds the date type options from the current type. Recurring entries get only the
     * web-visibility toggle. Each option code maps to one handler in the switch below.
     */
    @OnClick({R.id.dateImageView, R.id.movesImageView, R.id.btnAddTime, R.id.changeDateTypeTextView})
    @Optional
    public void onDeleteDateImageClick() {
        TrackUtils.onAction(this,"BtnDateType");
        List<Pair<String, Integer>> options = new ArrayList<>();

        String[] eventTypes = getResources().getStringArray(R.array.event_length_type);

        if(currentEntity.recurringId == 0) {
            if(!currentEntity.isNonScheduled())
                options.add(new Pair<>(eventTypes[0], 0));
            if (currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME)
                options.add(new Pair<>(eventTypes[1], 1));
            if (currentEntity.eventType % 10 == 0)
                options.add(new Pair<>(eventTypes[2], 2));
            if (isFewDaysLongEvent)
                options.add(new Pair<>(eventTypes[3], 3));
            if (!isFewDaysLongEvent && currentEntity.eventType % 10 == 0)
                options.add(new Pair<>(eventTypes[4], 4));
            if (currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME)
                options.add(new Pair<>(eventTypes[5], 5));
        }
        if (currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB || currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB)
            options.add(new Pair<>(eventTypes[7], 7));
        else if(currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR || currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS)
            options.add(new Pair<>(eventTypes[6], 6));


        new CustomAlertDialog<Pair<String, Integer>>().setUp(this, options, (option, view) ->
                ((TextView) view.findViewById(R.id.titleTextView)).setText(option.first), (selectedOptions) -> {
            if (selectedOptions != null && selectedOptions.size() > 0) {
                switch (selectedOptions.get(0).second) {
                    case 0:
                        isFewDaysLongEvent = false;
                        makeNonScheduledEvent();
                        break;
                    case 1:
                        isFewDaysLongEvent = false;
                        makeRegularDateEvent();
                        break;
                    case 2:
                        isFewDaysLongEvent = false;
                        makeNoTimeEvent();
                        break;
                    case 3:
                        isFewDaysLongEvent = false;
                        makeRegularDateEvent();
                        break;
                    case 4:
                        isFewDaysLongEvent = true;
                        makeRegularDateEvent();
                        break;
                    case 5:
                        onSetRepeatButtonClick(this.titleEditText);
                        break;
                    case 6:
                        onSetWebIgnore(true);
                        break;
                    case 7:
                        onSetWebIgnore(false);
                        break;
                }
            }
        }).show();
    }

    /**
     * Hiding from online booking adds 10 to the base type 0 or 3, so eventType % 10 still gives
     * the base type.
     */
    private void onSetWebIgnore(boolean ignore) {
        formToEntity();
        if(ignore)
            currentEntity.eventType = isFewDaysLongEvent ? 13 : 10;
        else
            currentEntity.eventType = isFewDaysLongEvent ? 3 : 0;
        entityToForm();
    }

    /**
     * Turns the entry into a regular timed event. Multi-day entries get one day, and others get
     * the "duration" setting in minutes; for example, 60 gives 3,600,000 ms. No-time entries first
     * move to 14:00.
     */
    private void makeRegularDateEvent() {
        formToEntity();
        GUIUtils.hideKeyboard(this.titleTextView);
        if(currentEntity.eventType != BookingSynchEntity.EVENT_TYPE_NO_TIME && !currentEntity.isNoTimeEvent()){
            if(isFewDaysLongEvent)
                currentEntity.endDt = currentEntity.getStartDt() + 86400000L;
            else
                currentEntity.endDt = currentEntity.getStartDt() + SettingsServices.getInt("duration", 60, 10) * 60000L;
        }else{
            // Event without time: start at 14:00 of its day
            currentEntity.setStartDt(DateUtils.getDayStart(currentEntity.getStartDt()) + 50400000L);
            currentEntity.endDt = currentEntity.getStartDt() + SettingsServices.getInt("duration", 60, 10) * 60000L;
        }


        // Switching type from another kind resets default notifications and adds a notification at
        // the start time (offset 0 seconds).
        if(currentEntity.eventType != BookingSynchEntity.EVENT_TYPE_REGULAR){
            if(useDefaultNotifications)
                currentEntity.initializeWithDefaultNotifications();
            currentEntity.eventType = BookingSynchEntity.EVENT_TYPE_REGULAR;

        NotificationEntity notification = NotificationEntity.build(NotificationEntity.TYPE_NOTIFICATION, 0L, NotificationEntity.TIMEUNIT_SECONDS);
        notification.entityType = NotificationEntity.ENTITY_TYPE_BOOKING;
        notification.entityId = currentEntity.id;
        currentEntity.addNotification(notification);
    }
        setupTimeFields();

        entityToForm();
    }

    /**
     * Shows one of three tagged view groups: few days, one day with times, or no time. A start
     * equal to the end counts as no time.
     */
    private void setupTimeFields() {
        if(dateTimeLayout==null)
            return;

        ArrayList<View> fewDaysViews = GUIUtils.getViewsByTag(dateTimeLayout, "FEW_DAYS");
        ArrayList<View> oneDayViews = GUIUtils.getViewsByTag(dateTimeLayout, "ONE_DAY");
        ArrayList<View> noTimeViews = GUIUtils.getViewsByTag(dateTimeLayout, "NO_TIME");

        boolean oneDay = currentEntity.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME || currentEntity.startDt==currentEntity.endDt;

        for (View v : fewDaysViews) {
            v.setVisibility(isFewDaysLongEvent ? View.VISIBLE : View.GONE);
        }
        for (View v : oneDayViews) {
            v.setVisibility(!isFewDaysLongEvent && !oneDay ? View.VISIBLE : View.GONE);
        }
        for (View v : noTimeViews) {
            v.setVisibility(!isFewDaysLongEvent && oneDay ? View.VISIBLE : View.GONE);
        }

        dateFromTextView.setVisibility(dateFewDaysLayout.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void makeNonScheduledEvent() {
        formToEntity();
        GUIUtils.hideKeyboard(this.titleTextView);

        currentEntity.makeNonScheduled();

        entityToForm();
    }

    private void makeNoTimeEvent() {
        formToEntity();

        GUIUtils.hideKeyboard(this.titleTextView);

        currentEntity.makeNoTime();
        this.isFewDaysLongEvent = false;

        setupTimeFields();

        entityToForm();
    }

    /**
     * Reads widgets into currentEntity only in edit mode (mode 1). Status comes from which result
     * switches are visible, finances from whichever layout applies, and custom fields through
     * their binders.
     */
    @Override
    public void formToEntity() {
        if(getMode()!=1)
            return;
        if(currentEntity == null)
            return;

        if(commentEditText!=null)
            currentEntity.comments = this.commentEditText.getText().toString().trim();
        if(titleEditText != null)
            currentEntity.title = this.titleEditText.getText().toString().trim();

        if(addMaterialTextView != null)
            currentEntity.materialsData = (String) addMaterialTextView.getTag();

        if(addSellsTextView != null)
            currentEntity.goodsData = (String) addSellsTextView.getTag();

        notificationHelper.updateNotificationData();

        // Status is first set to none and then set from the switches. setStatus ignores both calls
        // for deleted entries, sets being created, or read-only screens.
        int code = BookingSynchEntity.STATUS_NONE;
        setStatus(code);
        if(eventHappenedSwitch.getVisibility() == View.VISIBLE && eventCanceledSwitch.getVisibility() == View.VISIBLE)
            setStatus(BookingSynchEntity.STATUS_NONE);
        else {
            if(eventHappenedSwitch.getVisibility() == View.VISIBLE)
                code = BookingSynchEntity.STATUS_DONE;
            else if (eventCanceledSwitch.getVisibility() == View.VISIBLE)
                code = BookingSynchEntity.STATUS_CANCELED;

            setStatus(code);
        }

        if(financesLayout!=null){
            // Bookings with clients and services or goods take income from the single cost field;
            // others read income and outcome separately.
            if(currentEntity.getClientsCount()>0 && (currentEntity.getServicesCount()>0 || !TextUtils.isEmpty(currentEntity.goodsData))) {
                currentEntity.setIncome(GUIUtils.safeParseD(costEditText.getText().toString(), 0.0));
            } else {
                currentEntity.setOutcome(GUIUtils.safeParseD(outcomeEditText.getText().toString(), 0.0));
                currentEntity.setIncome(GUIUtils.safeParseD(incomeEditText.getText().toString(), 0.0));
            }

            if(clientBalanceHelper!=null)
                currentEntity.payStatus = clientBalanceHelper.getPayStatus();
        }

        currentEntity.result = this.resultEditText.getText().toString().trim();
        if(googleMapHelper!=null)
            currentEntity.updateGeoObject(googleMapHelper.getAddressText());

        try {
            if (cfBinders != null)
                for (ICustomFieldBinder binder : cfBinders) {
                    if (binder != null)
                        binder.updateSource();
                }
        }catch (Exception e){
            ErrorServices.save(e);
        }
    }

    @OnClick(R.id.titleListImageView)
    @Optional
    public void onTitleListClick() {
        TrackUtils.onAction(this, "BtnHeaderList");
        onListButton(this.titleEditText, PlainListActivity.KIND_HEADER, this::onPlainItemSelected);
    }

    @OnClick(R.id.resultActionTextView)
    @Optional
    public void onResultActionButtonClick(){
        TrackUtils.onAction(this,"BtnResultList");
        onListButton(resultActionTextView, PlainListActivity.KIND_RESULT_ACTION, this::onPlainItemSelected);
    }

    @OnClick(R.id.resultTemptListImageView)
    @Optional
    public void onResultListClick() {
        TrackUtils.onAction(this,"BtnResultTxtList");
        if(PaymentLogic.canUseBusiness(this))
            onListButton(resultEditText, PlainListActivity.KIND_RESULT_TEXT, this::onPlainItemSelected);
    }

    /**
     * Applies an item picked for one of three targets. The title applies the header, with its
     * color, services or materials. Result text is copied. A result action may open a message
     * dialog and then saves and closes.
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
            // The flag is true when templates are allowed, so applyHeader gets false and a
            // header's services or materials are applied below.
            boolean forceOnlyMainFields = PaymentLogic.canUseEventTemplates(null);
            List<String> changedFieldsList = currentEntity.applyHeader(this, header, !forceOnlyMainFields);
            if (forceOnlyMainFields) {
                String header_services_data = header.getServicesJson();
                String header_materials_data = header.getMaterialsData();
                if (!TextUtils.isEmpty(header_services_data)) {
                    currentEntity.setServicesJson(header_services_data);
                    // Costs from header services recalculate discounts only when "serv_calc_end"
                    // is off.
                    recalculateOutcomeAndIncome(1, !SettingsServices.getBool("serv_calc_end", true));
                } else if (!TextUtils.isEmpty(header_materials_data)) {
                    currentEntity.materialsData = header_materials_data;
                    recalculateOutcomeAndIncome(1, false);
                }
                setUpdateOnClientsChange();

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
                    // the RESULT_ACTION_SEND_SMS sub-action carries a message template sent to the clients
                    EventResultAction.SubAction subaction = resultAction.getSubAction(EventResultAction.RESULT_ACTION_SEND_SMS);
                    // The message dialog opens only if the action has that sub-action and the booking
                    // has at least one client. The action is then applied when the dialog closes,
                    // so the save label is hidden. Otherwise it is applied at once.
                    if (subaction != null && currentEntity.getAllClientsList().size() > 0) {
                        SendMessageDialog2 sendMessageDialog2 = new SendMessageDialog2();
                        sendMessageDialog2.showTemplatesButton(true).setOnDialogClosed(arg -> {
                            tryCloseAndApplyActions();
                        }).show(this, currentEntity.getAllClientsAndSuffixList(), currentEntity,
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

    private void tryCloseAndApplyActions(){
        onMainActionButtonClick();
    }

    /**
     * With an empty list, the list editor opens so items can be created. Otherwise a picker shows
     * them, and its neutral button opens the editor.
     */
    public void onListButton(TextView tv, int kind, Func2<PlainListEntityBase, TextView, String> eventListListener) {
        List<PlainListEntityBase> plainList;
        if (kind == PlainListActivity.KIND_HEADER) {
            plainList = new ArrayList<>(EventHeader.getAll());
        } else if(kind == PlainListActivity.KIND_RESULT_ACTION) {
            plainList = new ArrayList<>(EventResultAction.getAll());
        } else plainList = new ArrayList<>(EventResultText.getAll());
        if (plainList.size() == 0) {
            Intent newAct = new Intent(this, PlainListActivity.class);
            newAct.putExtra("kind", kind);
            startActivity(newAct);
        } else {
            formToEntity();
            // For canceled entries with update messages off, a cancel action is offered first.
            if(currentEntity.isCanceled() && kind == PlainListActivity.KIND_RESULT_ACTION &&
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
                        colorBadgeView.setColor(item.getColor() != 0 ? item.getColor() : ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity,R.attr.fore_color_descr_def)));
                    },
                    selectedItems -> {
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
            // PREF_DEFAULT_SMS is handled whatever the result code. Form edits are saved before default
            // notifications are rebuilt, so they are not lost by entityToForm.
            if (requestCode == PREF_DEFAULT_SMS) {
                formToEntity();
                currentEntity.initializeWithDefaultNotifications();
                entityToForm();
            }
            if (resultCode == RESULT_OK && data != null) {
                if (requestCode == MANAGE_CLIENT) {
                    ClientSynchEntity client = (ClientSynchEntity) data.getExtras().get("client");
                    if (client.getDiscount() == currentEntity.getClientDiscount(client)) {
                        currentEntity.setClient(client, false);
                    } else {
                        updateClients(new ArrayList<>(Arrays.asList(client)), false, false, false);
                    }
                    copyAddressFromClient();
                    updateFormOnModeChanged();
                } else if (requestCode == MANAGE_CLIENT_PACK) {
                    // Both cases return a "booking" extra. Nothing changes when it equals
                    // currentEntity including clients.
                    BookingSynchEntity event = data.getParcelableExtra("booking");
                    // MANAGE_CLIENT_PACK replaces clients, info contacts and extras. MANAGE_INFO_CLIENTS
                    // below updates only info contacts and merges clients without removing any.
                    // Both act only when the returned booking differs.
                    if (!event.equalsFullWithClients(currentEntity)) {
                        currentEntity.removeAllClients();
                        currentEntity.setInfoContacts(event.getInfoContacts());
                        currentEntity.resetExtras();
                        currentEntity.setExtras(event.getExtras());
                        updateClients(event.getAllClientsList(), true, false, true);
                        copyAddressFromClient();
                    }
                } else if (requestCode == MANAGE_INFO_CLIENTS) {
                    BookingSynchEntity event = data.getParcelableExtra("booking");
                    if (!event.equalsFullWithClients(currentEntity)) {
                        currentEntity.setInfoContacts(event.getInfoContacts());
                        updateClients(event.getAllClientsList(), true, false, true);
                    }
                } else if (requestCode == FIND_CLIENT) {
                    updateClients(getClientListFromParcelableArray(((Parcelable[]) data.getExtras().get("clients"))), true, true,false);
                    copyAddressFromClient();
                    _changingInitialClient = false;
                } else if (requestCode == SMS_TEMPLATE_COMMAND) {
                    formToEntity();
                    entityToForm();
                } else if (requestCode == MATERIAL_SELECT_ACTIVITY) {
                    formToEntity();
                    if (PaymentLogic.canUseBusiness(this)) {
                        int kindOfList = data.getIntExtra("kind", 0);
                        String selectedJSON = data.getStringExtra("selectedJSON");
                        // kind 0 is materials, kind 1 is goods
                        if (kindOfList == 0)
                            currentEntity.materialsData = selectedJSON;
                        else if (kindOfList == 1)
                            currentEntity.goodsData = selectedJSON;
                        recalculateOutcomeAndIncome(3, true);
                    }
                } else if (requestCode == SERVICES_SELECT_ACTIVITY) {
                    if (PaymentLogic.canUseBusiness(this)) {
                        onServiceListChanging(data.getStringExtra("selectedJSON"), false);
                    }
                }
                // Notes come back from both the editor and the note search, under the same request
                // code.
                if (requestCode == NoteEditActivity.NOTE_EDIT_ACTIVITY) {
                    formToEntity();
                    NoteSynchEntity newNote = data.getParcelableExtra("entity");
                    currentEntity.addNote(newNote);
                    updateFormOnModeChanged();
                }
            }
            // MANAGE_CLIENT and MANAGE_BALANCE refresh balance and client panel whatever the result code.
            if (requestCode == MANAGE_CLIENT || requestCode == MANAGE_BALANCE) {
                updatePayments();
                if (clientPanelHelper != null) {
                    clientPanelHelper.setupPanel(true, currentEntity);
                    copyAddressFromClient();
                }
            }
            // SHOW_SETTINGS closes the screen only if validation passes.
            if (requestCode == SHOW_SETTINGS && validate()) {
                finish();
            }

            if (requestCode == ACTIVITY_BONUS_SETUP) {
                entityToForm();
            }
            if (requestCode == EventRepeatHelper.REPEAT_HELPER) {
                if (data != null) {
                    RecurringEntity rec = data.getParcelableExtra("recurringEntity");
                    if (rec != null) {
                        // Keeps the day of the initial start (or the current one for non-scheduled
                        // entries) and the time of day of the current start. For example, initial
                        // day plus a 10:30 offset.
                        long previousStartTimeDay = DateUtils.getDayStart((initialEntity != null && !initialEntity.isNonScheduled() ? initialEntity : currentEntity).startDt);
                        long previousStartSeconds = currentEntity.startDt - DateUtils.getDayStart(currentEntity.startDt);
                        currentEntity.setRecurringData(rec, previousStartTimeDay + previousStartSeconds);
                        entityToForm();
                    }
                }
            }
            // Headers may have been edited in a child screen, so the cache is dropped.
            allEventHeadersList = null;
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Only a new booking with exactly one client and no address of its own gets the client's
     * address, after it is refreshed from the phone book. The "copy_address" setting can turn this
     * off.
     */
    private void copyAddressFromClient() {
        if(isNewEntity() && currentEntity.getClientsCount() == 1){
            if(SettingsServices.getBool("copy_address",true) && currentEntity.getGeoObject().isEmpty()) {
                ClientSynchEntity client = currentEntity.getClientAt(0);
                ClientServices.updateAddressFromPhoneBook(this,client);
                if(client != null && !client.getGeoObject().isEmpty()) currentEntity.setGeoObject(client.getGeoObject());
            }
        }
    }

    /**
     * Missing arrays give an empty list; each element must be a ClientSynchEntity.
     */
    public static synchronized List<ClientSynchEntity> getClientListFromParcelableArray(Parcelable[] parcelableArray) {
        List<ClientSynchEntity> clients = new ArrayList<>();
        if (parcelableArray == null) return clients;
        for (Parcelable i : parcelableArray) {
            clients.add((ClientSynchEntity) i);
        }
        return clients;
    }

    /**
     * Browse mode closes at once. In edit mode, changed data offers to save unless the entry is an
     * unprocessed order, the account is marketolog, or saving is not allowed.
     */
    @Override
    public void onBackPressed() {
        if(isCloseFromAutomation()) return;

        if (getMode() != 1) {
            finishCancel();
        } else {
            formToEntity();
            boolean isUnprocessedOrder = initialEntity != null && initialEntity.isUnprocessedOrder();
            if (isDataChanged() && !isUnprocessedOrder && !ChildAccountEntity.getCurrent().isMarketolog() && hasRightsToSave) {
                UserDialog userDialog = new UserDialog();
                userDialog.setCancelable(true).setShowImage(false).setHeader(getString(R.string.attention)).show(this, UserDialog.GNOM_EXPRESSION_HI,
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

    /**
     * True within 3000 ms after an automation action; for example, 2 s after it the back press is
     * ignored.
     */
    private boolean isCloseFromAutomation() {
        return lastAutomationFetchContactTime > System.currentTimeMillis() - 3000;
    }

    /**
     * Recalculates costs for the given reason, redraws the form and resets the balance helper.
     */
    private void recalculateOutcomeAndIncome(int objectToChange, boolean recalculateDiscount) {
        currentEntity.calculateServiceAndMaterialCosts(objectToChange, recalculateDiscount, true, null);
        entityToForm();
        updatePayments();
    }

    private void updatePayments() {
        if(clientBalanceHelper != null) {
            clientBalanceHelper.resetBalance();
        }
    }

    /**
     * Prepares each client, then adds it. With duplicate checking, duplicates are skipped or
     * replace the placeholder client. Goods are cleared above one client, and all finances at zero
     * clients. Costs are recalculated when anything priced remains.
     */
    public void updateClients(List<ClientSynchEntity> clientsList, boolean checkForDuplication, boolean snackDublication, boolean showExceptions) {
        formToEntity();
        if (clientsList == null) return;
        int prevClientsCount = currentEntity.getClientsCount();
        // More than one client without showExceptions marks the clients as sharing the booking.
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
        if (currentEntity.getClientsCount() > 1) {
            currentEntity.goodsData = "";
        }
        if (currentEntity.getClientsCount() == 0) {
            currentEntity.goodsData = "";
            currentEntity.materialsData = "";
            currentEntity.removeNonGroupServices();
            currentEntity.setDiscountPercent(null);
            currentEntity.setDiscountValue(null);
            currentEntity.setIncome(0.0);
            currentEntity.setOutcome(0.0);
        }
        currentEntity.setNotificationData();
        // Discounts are recalculated only if the booking already had clients before this change.
        if (!TextUtils.isEmpty(currentEntity.materialsData) || !TextUtils.isEmpty(currentEntity.goodsData) || currentEntity.getServicesCount() > 0)
            recalculateOutcomeAndIncome(1,
                    prevClientsCount > 0);
        else setUpdateOnClientsChange();
        if(notificationHelper != null) notificationHelper.dataToForm();
        GUIUtils.hideKeyboard(titleTextView);
        // Runs last, so a booking that just got its single client can pick up the previous
        // appointment's data.
        copyDataFromPrevAppointment();
    }

    private boolean hasNoDuplication(ClientSynchEntity client){
        return currentEntity.getClientIndex(client) == -1;
    } // to show only once per screen

    /**
     * Validates data in form, checks rights and returns true if successful.
     * If not correct it marks the fields incorrect, shows a message and returns false.
     */
    public boolean validate() {
        if (!hasPermissionToModify() || currentEntity == null)
            return false;
        formToEntity();
        // Services without clients are dropped unless the first one is a group service (group size
        // at least 1).
        if (currentEntity.getAllClientsList().size() == 0 && currentEntity.getServicesCount() > 0) {
            ServiceSynchEntity firstService = currentEntity.getServiceAt(0);
            if (firstService == null || firstService.getGroupSize() < 1)
                currentEntity.setServicesJson(null);    //  if is no clients, then services are not needed
        }
        if (!currentEntity.isEndTimeValid()) {
            dateFewDaysLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background_error));
            GUIUtils.makeSnack(this, getString(R.string.check_time_min_time));
            TrackUtils.onAction(this, "EndDateInvalid");
            return false;
        }
        // On Android 13 and later, reminders need the POST_NOTIFICATIONS permission; saving stops
        // while it is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && currentEntity.hasValidNotifications() && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ensureHavePermission(new String[] {Manifest.permission.POST_NOTIFICATIONS}, R.string.extra_permission_required_notifications, R.string.define_permissions_in_settings, null, null);
            return false;
        }
        if (currentEntity.isMeeting()) {
            List<BookingSynchEntity> intersectionList = new BookingServices().getBookingIntersection(currentEntity);
            String msg = getIntersectionInfoTitle(intersectionList, false);
            // Overlaps are checked only for meetings that are not done. The plan must allow
            // overlaps, and the warning dialog can still save.
            if (msg != null && !currentEntity.isDone() && !isFinishing()) {
                if (!PaymentLogic.canUseEventsOverlap(this))
                    return false;
                if (SettingsServices.getBool("follow_mtng_intersect", true) && !ignoreEventIntersections) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.attention);
                        builder.setMessage(msg);
                        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {dialog.cancel();});
                        // Saving from this dialog calls saveDataInternal directly, so validation
                        // is not repeated.
                        builder.setPositiveButton(R.string.save, (dialog, which) -> {
                            _canClose = true;
                            saveDataInternal();
                            dialog.cancel();
                        });
                        builder.show();
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            }

            ClientServices clientS = new ClientServices();
            // A client whose form of address needs correction blocks saving until the user fixes
            // it or cancels.
            final ClientSynchEntity clientAppeal = clientS.checkForAppeal(currentEntity);
            if (clientAppeal != null && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.attention);
                builder.setMessage(getString(R.string.correct_appeal_for_client) + ": " + clientAppeal.getName(this));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {dialog.cancel();});
                builder.setPositiveButton(R.string.correct_it, (dialog, which) -> {
                    EventClientListActivity.ViewHolder.showClientDetails(this, clientAppeal, currentEntity);
                    dialog.cancel();
                });
                builder.show();
                return false;
            }


        } else {
            if (useGroupServices && currentEntity.getServicesCount() > 0)   // always save action, if at least one service exists
                return true;
            if (TextUtils.isEmpty(currentEntity.title) && TextUtils.isEmpty(currentEntity.comments) && !TextUtils.isEmpty(currentEntity.getExtras())) {
                GUIUtils.makeSnack(this, getString(R.string.note_is_empty_error_text), Snackbar.LENGTH_SHORT);
                return false;
            }
            // An empty, unchanged entry closes without saving and reports failure.
            if (TextUtils.isEmpty(currentEntity.title) && TextUtils.isEmpty(currentEntity.comments) && !isDataChanged()) {
                finishCancel();   // leave without saving
                return false;
            }
        }

        return true;
    }

    private boolean hasPermissionToModify() {
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions));
            return false;
        }

        if (!PaymentLogic.canUseBasic(null)) {
            PaymentLogic.showForcePaymentCantConnectServerDialog(this, getString(R.string.error_for_save_event));
            return false;
        }
        // Without PERMISSION_CREATE_EVENT_FOR_OTHER_EMP the user may add only themselves or resources. Employees already
        // on the initial entity stay allowed. For a new entity the initial list is empty, so any
        // other non-resource employee is refused. Ids with no known account pass.
        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP)) {
            int[] initialEmployees = initialEntity == null ? new int[] {} : initialEntity.getEmployeeArray();
            int userId = ChildAccountEntity.getCurrentAccountId();
            for (int employeeId : currentEntity.getEmployeeArray()) {
                if (employeeId != userId && !TextUtilsExt.contains(initialEmployees, employeeId)) {
                    ChildAccountEntity employee = ChildAccountEntity.getById(employeeId);
                    if (employee != null && !employee.isResource) {
                        GUIUtils.makeSnack(this, getString(R.string.employees) + ", " + getString(R.string.no_permissions));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void saveData() {
        if (validate()) {
            _canClose = true;
            saveDataInternal();
        }
    }

    /** Checks different conditions for saving. */
    private boolean isDataChanged() {
        // A new booking whose client came from the caller counts as changed, so it is stored.
        if (currentEntity.isNew() && currentEntity.getClientsCount() > 0 && isClientInitiatedOnOpen)
            return true; // client was initiated on create form and now form should be saved
        boolean isChanged = isReadOnly
        || !initialForceSave && currentEntity.equalsFull(initialEntity)
        && (imageViewHelper == null || !imageViewHelper.needToSaveChanges)
        && resultAction == null
        && NoteServices.equalNotes(currentEntity, initialEntity)
        && (clientBalanceHelper == null || !clientBalanceHelper.hasChanges());

        return !isChanged;
    }


    /** Saves changes which were made in form to the database. */
    private synchronized void saveDataInternal() {
        if (finished) return;
        try {
            if (!hasRightsToSave) {
                finishCancel();
                return;
            }
            _isSavingNew = currentEntity.isNew() || currentEntity.isUnprocessedOrder();

            // The event-set wizard extra forces a save even without changes.
            if ( !isDataChanged() && getIntent().getIntExtra("startEventSetWizard", 0) != 1) {
                finishCancel();
                return;
            }
            if (currentOrder != null && currentOrder.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT && initialEntity != null && initialEntity.startDt == currentEntity.startDt && currentEntity.getStatus() == BookingSynchEntity.STATUS_NONE) {
                finishCancel();
                return;
            }

            // Google Calendar entries with WRITE_CALENDAR are updated in the calendar and close.
            // Without that permission they take the normal booking path.
            if (currentEntity.isOriginalGoogleCalEvent() && checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                TrackUtils.onAction(this, "SaveGGEvent");
                try {
                    GoogleCalendarHelper.updateEvent(this, currentEntity, initialEntity, currentEntity.id, false);
                    closeWithSuccess(Activity.RESULT_OK);
                } catch (Exception e) {
                    GUIUtils.makeSnack(this, R.string.error_save_google_calendar);
                }

                return;
            }

            final long timeNow = System.currentTimeMillis();
            if (_isSavingNew) {
                currentEntity.creatorId = ChildAccountEntity.getCurrentAccountId();
                currentEntity.createdDt = timeNow;
            }

            BookingServices bookS = new BookingServices();
            bookS.checkUnscheduledHappened(currentEntity);
            // Warns when auto-done is on, the end has passed, the screen will close, and the
            // type's base (eventType % 10) is 0. The entry must also be new, or have moved its
            // start away from an initial end that was in the future.
            boolean isEventInPast = SettingsServices.getBool("prefs_serv_autodone", true)
                         && currentEntity.endDt < timeNow
                         && _canClose
                         && (currentEntity.eventType % 10 == 0)
                         && (currentEntity.isNew()
                             || initialEntity != null && initialEntity.endDt > timeNow && initialEntity.getStartDt() != currentEntity.getStartDt());
            if (isEventInPast) {
                // With a balance helper and no status yet, the entry is treated as done without
                // asking.
                if (clientBalanceHelper == null || currentEntity.getStatus() != BookingSynchEntity.STATUS_NONE) {
                    showEventInPastWarning(() -> {
                        // Hiding the cancel switch leaves only "happened" visible, which
                        // formToEntity reads as done.
                        eventCanceledSwitch.setVisibility(View.INVISIBLE);
                        saveAfterCheckStartInPast2();
                    });
                } else {
                    eventCanceledSwitch.setVisibility(View.INVISIBLE);
                    saveAfterCheckStartInPast2();
                }
            } else {
                saveAfterCheckStartInPast2();
            }
        } catch (Exception e) {
            GUIUtils.makeSnack(this, e.getMessage());
            ErrorServices.save(e);
        }

    }

    /**
     * When the screen is already finishing (for example, an autosave from onDestroy), the save
     * continues without a dialog.
     */
    private void showEventInPastWarning(Action0 ensureSaveMethod) {
        if (isFinishing()) {
            ensureSaveMethod.call();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.ensure_save_event_in_past_message) + ", " +
                                   DateUtils.toLongDateTimeString2(currentEntity.getStartDt()) + "?");
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {dialog.cancel();});
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.cancel();
            ensureSaveMethod.call();
        });
        builder.show();
    }

    private void saveAfterCheckStartInPast2() {
        saveAfterCheckStartInPast3();
    }

    /**
     * Online orders in a recurring series ask whether to process the whole set. Either answer
     * continues the chain and refreshes the GUI one second later.
     */
    private void saveAfterCheckStartInPast3() {
        if (!skipSmsReminder && (currentEntity._isOnlineOrder) && currentEntity.recurringId != 0) {
            new UserDialog().show(EventActivity.this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}, 
                    getString(R.string.ask_save_online_set), new DialogListener() {
                        @Override
                        public void onNegativeClick(Object data) {
                            checkAndRemoveRedundantNotifications();
                            new Handler().postDelayed(GnomApplication::fireUpdateGui, 1000);
                        }

                        @Override
                        public void onPositiveClick(Object data) {
                            checkAndRemoveRedundantNotifications();
                            OrderServices.processOrderSet(EventActivity.this, currentEntity, true);
                            new Handler().postDelayed(GnomApplication::fireUpdateGui, 1000);
                        }
                    }, true);
        } else {
            checkAndRemoveRedundantNotifications();
        }
    }

    /**
     * Runs only with the "check_prev_notifications" setting. Reminders that earlier bookings no
     * longer need are shown, and the user may update those bookings before the save continues.
     */
    private void checkAndRemoveRedundantNotifications() {
        if (!SettingsServices.getBool("check_prev_notifications", false)) {
            saveAfterCheckStartInPast();
            return;
        }
        List<BookingSynchEntity> toUpdate = new BookingServices().removeRedundantNotificationsForPreviousBookings(currentEntity, _isSavingNew);
        if (!toUpdate.isEmpty()) {
            new UserDialog().show(EventActivity.this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes},
                            getString(R.string.ask_remove_redundand_notifications), new DialogListener() {
                                @Override
                                public void onNegativeClick(Object data) {
                                    saveAfterCheckStartInPast();
                                }

                                @Override
                                public void onPositiveClick(Object data) {
                                    new BookingServices().insertOrUpdate(toUpdate, false);
                                    saveAfterCheckStartInPast();
                                }
                            }, true);
        } else
            saveAfterCheckStartInPast();
    }

    /**
     * Final step before storing. It prunes reminders and then saves through BookingServices, which
     * reports to onSaveBookingResult.
     */
    private void saveAfterCheckStartInPast() {
        if (initialForceSave)
            currentEntity.setDateChanged();
        if (notificationHelper == null)
            return;
        notificationHelper.deleteRedundantNotifications(currentEntity, skipSmsReminder, _isSavingNew);

        // popup about alarm permission
        if (!TextUtils.isEmpty(notificationHelper.lastNotificationData) && !PhoneUtils.checkExactTimePermission(this)) {
            if (alarmPermissionProblemShown) {
                // do nothing, otherwise too many popups
            } else {
                alarmPermissionProblemShown = true; // show this popup only once, otherwise too many popups
                return;
            }
        }

        try {
            // A full database shows a no-space dialog, and the screen stays open.
            new BookingServices().saveBooking(this, initialEntity, currentEntity, this::onSaveBookingResult);
        } catch (SQLiteFullException e) {
            new UserDialog().show(EventActivity.this, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, getString(R.string.ok)},
                    getString(R.string.no_disk_space), null, true);
        }
    }

    /**
     * Logs the save with any time changes, then decides how to close. RESULT_OK may send change
     * messages before closing. RESULT_CANCELED shows a saved/changed snack and closes. Other codes
     * leave the screen open.
     */
    private synchronized void onSaveBookingResult(int result) {
        if (finished) return;
        Map<String, String> eventInfo = new HashMap<>();
        if (initialEntity != null && !initialEntity.isNew()) {
            if (initialEntity.getStartDt() != currentEntity.getStartDt()) {
                eventInfo.put("startDt", "" + currentEntity.getStartDt());
                eventInfo.put("startDt_old", "" + initialEntity.getStartDt());
            }
            if (initialEntity.endDt != currentEntity.endDt) {
                eventInfo.put("endDt", "" + currentEntity.endDt);
                eventInfo.put("endDt_old", "" + initialEntity.endDt);
            }
        }
        if (imageViewHelper != null) {
            imageViewHelper.saveImagesChanges();
        }
        eventInfo.put("id", currentEntity.id);
        eventInfo.put("d", DeviceServices.getDeviceId());
        eventInfo.put("Res", result == Activity.RESULT_OK ? "ok" : "fail");
        eventInfo.put("start", "" + currentEntity.startDt);
        eventInfo.put("end", "" + currentEntity.endDt);
        eventInfo.put("status", "" + currentEntity.getStatus());
        eventInfo.put("nf", "" + notificationHelper.lastNotificationData);
        TrackUtils.onAction(this, "Save", eventInfo);

        final String type_str;
        if (result == Activity.RESULT_OK) {
            final long timeNow = System.currentTimeMillis();
            // A past booking saved without status moves LAST_BOOKING_CORRECTION back to at most
            // one hour before now.
            if (currentEntity.getStatus() == BookingSynchEntity.STATUS_NONE && !currentEntity.isNoTimeEvent() && currentEntity.endDt < timeNow) {
                ExtendedPreferences.setLong("LAST_BOOKING_CORRECTION"
                        , Math.min(timeNow - 3600000L, ExtendedPreferences.getLong("LAST_BOOKING_CORRECTION", 0L)));
            }
            final boolean turnOnMsg = !MessageServices.isSMSSettingOn() && !MessageServices.isAutomationMessagesSettingOn();
            boolean confirmMsgNew = SettingsServices.getBool("pref_confirm_msg_new", false);
            boolean canUseSmsService = PaymentLogic.canUseSimpleMessages(null);
            boolean isEventInFuture = currentEntity.getStartDt() > System.currentTimeMillis();
            boolean isStatusChanged = initialEntity == null || initialEntity.getStatus() >= 0 || currentEntity.isGroupService() || isCancelOrder;
            // Reads as: no messaging plan, start not in the future, not closing, or ((new or
            // unchanged status) with confirmations off and messaging settings on). Any of these
            // closes without messages.
            if (!canUseSmsService || !isEventInFuture || !_canClose || (_isSavingNew || !isStatusChanged) && !confirmMsgNew && !turnOnMsg) {
                closeWithSuccess(Activity.RESULT_OK);
            } else {
                new BookingServices().sendSMSOnDeleteOrChange(this, getEventCloneForNotifications(), initialEntity, this::closeWithSuccess, false, isCancelOrder);
            }
            return;
        } else if (result == Activity.RESULT_CANCELED)
            type_str = currentEntity.isMeeting()? getString(R.string.booking)
                     : currentEntity.isNoTimeEvent() ? getString(R.string.action) : getString(R.string.event);
        else
            return;
        String msg = type_str + " " + (_isSavingNew ? getString(R.string.successfully_saved) : getString(R.string.successfully_changed));
        GUIUtils.makeSnack(this, msg, Snackbar.LENGTH_SHORT);
        closeWithSuccess(Activity.RESULT_CANCELED);
    }

    /**
     * Builds the copy used for messages: the notifications in force after saving, plus an
     * immediate message for online orders or confirmation mode when none is due now.
     */
    private BookingSynchEntity getEventCloneForNotifications() {
        BookingSynchEntity eventCopy = (BookingSynchEntity) currentEntity.fullCopy();
        if (currentEntity.isDateChanged())
            eventCopy.setDateChanged();
        eventCopy._isOnlineOrder = currentEntity._isOnlineOrder;
        eventCopy.clearNotifications();
        eventCopy.notificationData = notificationHelper.lastNotificationData;
        if ((currentEntity._isOnlineOrder || SettingsServices.getBool("pref_confirm_msg_new", false)) && eventCopy.getMessageNotificationsForNow() == null) {
            eventCopy.addNotification(NotificationEntity.buildSmsNow());
        }
        return eventCopy;
    }

    /**
     * Deletes a converted Google event unless copy was picked. Only closeFlags 1 skips closing;
     * RESULT_OK (-1) and RESULT_CANCELED (0) both set RESULT_OK and finish. PaymentLogic is told
     * about the save in every case.
     */
    public String closeWithSuccess(int closeFlags) {
        try {
            Log.d("GNOM_DB", "Closing with success...");
            if (!TextUtils.isEmpty(convertedFromGoogleCalEventId) && !suppressDeleteOriginalGoogleEvent) {
                GoogleCalendarHelper.deleteEvent(EventActivity.this, convertedFromGoogleCalEventId);
            }
            if (closeFlags != 1) {
                setResult(RESULT_OK);
                getIntent().putExtra("booking", currentEntity);
                // A new single-client future booking whose client is on the awaiting list asks
                // first whether to remove the client from it.
                if (!isFinishing() && _canClose && currentEntity.getClientsCount() == 1 && _isSavingNew && currentEntity.startDt > System.currentTimeMillis() && AwaitingClientEntity.hasInList(currentEntity.getClientAt(0).id)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
                    builder.setTitle(R.string.attention);
                    builder.setCancelable(false);
                    builder.setMessage(String.format(getString(R.string.ask_for_remove_from_awaiting_list), currentEntity.getClientAt(0).getName(EventActivity.this)));
                    builder.setNegativeButton(R.string.no, (dialog, which) -> {
                        dialog.cancel();
                        finishOk();
                    });
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        AwaitingClientEntity.remove(currentEntity.getClientAt(0).id);
                        dialog.cancel();
                        finishOk();
                    });
                    builder.show();
                } else {
                    finishOk();
                }
            }
        } finally {
            PaymentLogic.onEventSaved();
            Log.d("GNOM_DB", "Closed with success");
        }
        return null;
    }

    @Override
    public void finishCancel() {
        // Marked finished before the base close, so onDestroy does not autosave.
        finished = true;
        super.finishCancel();
    }

    /**
     * Returns without closing while _canClose is false. The chosen result action is saved with the
     * event and a timestamp under "close_all_but_main_form" before finishing.
     */
    private void finishOk() {
        if (!_canClose) return;
        setResult(RESULT_OK, getIntent());
        getIntent().putExtra("bookingId", currentEntity.id);
        getIntent().putExtra("booking", currentEntity);

        if (resultAction != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("time", System.currentTimeMillis());
                obj.put("action", resultAction.toJSON());
                obj.put("event", currentEntity.toJSON());
                ExtendedPreferences.set("close_all_but_main_form", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
        finished = true;
    }

    /**
     * Starts the default client search for this event; the result comes back under FIND_CLIENT.
     */
    void searchForClient() {
        Intent searchIntent = new Intent(this, ClientSearchActivity.class);
        searchIntent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        searchIntent.putExtra("searchStart", ClientSearchActivity.CATEGORY_DEFAULT);
        searchIntent.putExtra("searchEventClient", true);
        startActivityForResult(searchIntent, FIND_CLIENT);
    }

    @Optional
    @OnClick(R.id.addClientButton)
    public void onAddParticipantClick() {
        TrackUtils.onAction(this, "AddUser");
        processSearchForContacts(null);
    }

    /**
     * The photo button also opens the note editor.
     */
    @Optional
    @OnClick({R.id.addPhotoButton, R.id.addNoteButton})
    public void onAddNoteClick() {
        TrackUtils.onAction(this, "AddNote");
        startActivityForResult(new Intent(this, NoteEditActivity.class), NoteEditActivity.NOTE_EDIT_ACTIVITY);
    }

    @Optional
    @OnClick(R.id.searchNoteButton)
    public void onSearchNoteClick() {
        TrackUtils.onAction(this, "SearchNote");
        Intent searchIntent = new Intent(this, NotesListActivity.class);
        searchIntent.putExtra("mode", NotesListActivity.MODE_SELECT);
        startActivityForResult(searchIntent, NoteEditActivity.NOTE_EDIT_ACTIVITY);
    }

    /**
     * Shows a multi-select of accounts, checked from the ";id;" entries in employeeIds. With more
     * than four accounts, a select-all item with id -999999 is added first.
     */
    @Optional
    @OnClick(R.id.employeeShortcutsPanel)
    public void employeeShortcutPanelClick() {
        if (!PaymentLogic.canUseEmployees(this)) return;
        final List<Boolean> state = new ArrayList<>();
        final List<ChildAccountEntity> parents = ChildAccountEntity.getAll();
        if (parents.size() > 4) {
            ChildAccountEntity ch = new ChildAccountEntity();
            ch.setTitle(getString(R.string.select_unselect_all));
            ch.id = -999999;
            parents.add(0, ch);
        }
        for (ChildAccountEntity parent : parents) {
            state.add(currentEntity.employeeIds.contains(";" + parent.id + ";"));
        }
        final CustomAlertDialog dlg = new CustomAlertDialog<ChildAccountEntity>().setUp(this, parents, (item, view) -> {
            String shortcut = (item.id == -999999) ? "" : item.getShortcut();
            ((TextView) view.findViewById(R.id.titleTextView)).setText(shortcut +
                    ((TextUtils.isEmpty(shortcut) || TextUtils.isEmpty(item.getTitle())) ? "" : ", ") +
                    item.getTitle());
            ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
            colorBadgeView.setShowColorIdx(false);
            colorBadgeView.setColor(item.getColor());
            colorBadgeView.setVisibility(View.VISIBLE);
        }, (selected) -> {
            if (selected != null && selected.size() > 0) {
                formToEntity();
                currentEntity.setEmployees(selected);
                entityToForm();
            }
        }).setMultiple(state);
        dlg.onItemClick((Func1<ChildAccountEntity, Boolean>) item -> {
            // the "select/unselect all" item toggles every other item
            if (item.id == -999999) {
                // The first real item decides the toggle: if it is selected, everything is
                // cleared, otherwise everything is selected. The select-all item stays checked.
                boolean allSelected = !state.get(1);
                state.clear();
                for (ChildAccountEntity sp : parents) {
                    if (sp.id == -999999) {
                        state.add(true);
                    } else {
                        state.add(allSelected);
                    }
                }
                dlg.setSelected(state);
            }
            return false;
        });
        dlg.show();
    }

    /**
     * Marketolog accounts cannot edit. Entries that forbid changes can show a snack whose Yes runs
     * onEventCancel to clear the result.
     */
    public boolean checkCanEditFinances(final boolean showMessage) {
        if (ChildAccountEntity.getCurrent().isMarketolog()) return false;
        if (this.currentEntity.preventChange()) {
            if (showMessage) {
                Snackbar snackbar = GUIUtils.makeSnackA(this, getString(R.string.event_cant_change), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.yes, v -> {
                    onEventCancel();
                });
                snackbar.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Deleted entries, sets being created and read-only screens keep their status.
     */
    private void setStatus(int status) {
        if (this.currentEntity.getStatus() == BookingSynchEntity.STATUS_CREATING_SET_IN_PROGRESS || currentEntity.getStatus() == BookingSynchEntity.STATUS_DELETED || isReadOnly)
            return;
        currentEntity.setStatus(status);
    }

    /**
     * Asks in turn for contact reading, phone state and, when saving to the phone book is on,
     * contact writing. Each grant re-runs this method, and the client search opens after the last
     * check passes.
     */
    public void processSearchForContacts(Object localObject) {
        if (ChildAccountEntity.getCurrent().isMarketolog()) return;
        GUIUtils.hideKeyboard(this.titleTextView);
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.agree}, getString(R.string.info_contacts_upload), new DialogListener() {
                @Override
                public void onPositiveClick(Object localObject) {
                    ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, (aObject) -> {
                        processSearchForContacts(aObject);
                    }, null);
                }
            }, false);
            return;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.agree}, getString(R.string.info_contacts2_upload), new DialogListener() {
                @Override
                public void onPositiveClick(Object localObject) {
                    ensureHavePermission(new String[]{Manifest.permission.READ_PHONE_STATE}, R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, (aObject) -> {
                        processSearchForContacts(aObject);
                    }, null);
                }
            }, false);
            return;
        }

        if (SettingsServices.getBool("save_contact_to_phone", false)) {
            if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.agree}, getString(R.string.save_changes_in_phonebook), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object localObject) {
                        ensureHavePermission(new String[]{Manifest.permission.WRITE_CONTACTS}, R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, (aObject) -> {
                            processSearchForContacts(aObject);
                        }, null);
                    }
                }, false);
                return;
            }
        }
        searchForClient();
    }

    @Optional
    @OnClick(R.id.addPhotoButton2)
    public void onAddParticipantLastCallClick() {
        TrackUtils.onAction(this, "AddUserFromCalls");
        if (!checkCanEditFinances(true)) return;
        // Offers up to three recent callers; with none, the contact search opens instead.
        ArrayList list = PhoneUtils.getLastCallsContactsMenuItems(this, 3);
        if (list.size() == 0) {
            processSearchForContacts(null);
        } else {
            GUIUtils.showDialogAsContextMenu(this, list, null, this::onParticipantLastCallItemSelected);
        }
    }

    /**
     * New contacts from the call list get default categories and a discount before being added.
     */
    private String onParticipantLastCallItemSelected(Object o, Object selectedId) {
        ClientSynchEntity entity = ((ClientSynchEntity) selectedId);
        if (entity.id == null) {
            entity.setCategories(ClientServices.getDefaultCategories());
            entity.setupDiscount(usePriceCategories);
        }
        updateClients(new ArrayList<>(Arrays.asList(entity)), true, true, false);
        copyAddressFromClient();
        updateFormOnModeChanged();
        return null;
    }

    @Optional
    @OnClick(R.id.costTitleTextView)
    public void onCostsListClick() {
        TrackUtils.onAction(this, "BtnCostsList");
        formToEntity();
        // The table is editable only when finances may change; closing it redraws the form.
        new CostsTableDialog().show(this, currentEntity, this::afterCostTableShown, false, checkCanEditFinances(false));
    }

    @Optional
    @OnClick(R.id.recalcCostButton2)
    public void onRecalcCostsListClick() {
        // Clears both discounts and recalculates. The snack appears only when income or outcome
        // actually changed.
        if (!checkCanEditFinances(true)) return;
        TrackUtils.onAction(this, "BtnRecalcCosts");
        currentEntity.setDiscountPercent(null);
        currentEntity.setDiscountValue(null);
        double prevIncome = currentEntity.getIncome();
        double prevOutcome = currentEntity.getOutcome();
        recalculateOutcomeAndIncome(4, true);
        if (!MathUtils.isEqual(prevIncome, currentEntity.getIncome()) || !MathUtils.isEqual(prevOutcome, currentEntity.getOutcome()))
            GUIUtils.makeSnack(this, R.string.recalc_costs_notification, Snackbar.LENGTH_SHORT);
    }

    private String afterCostTableShown() {
        entityToForm();
        return null;
    }

    @Optional
    @OnClick(R.id.moneyEditTextBg)
    public void onCostEditTextClick() {
        checkCanEditFinances(true);
    }

    /**
     * Edits the discount on a recalculated copy, so Cancel leaves currentEntity untouched. OK
     * takes the previewed income from the value view's tag, applies the sign switch to both
     * amounts and remembers which kind was typed.
     */
    @Optional
    @OnClick(R.id.discountButton)
    public void onDiscountButtonClick() {
        if (!checkCanEditFinances(true)) return;
        if (isFinishing()) return;
        formToEntity();
        BookingSynchEntity eventCopy = (BookingSynchEntity) currentEntity.fullCopy();
        eventCopy.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_RECALC_INCOME, true, true, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
        builder.setCancelable(true);
        View panel = getDiscountPanel(eventCopy);
        builder.setView(panel);
        builder.setPositiveButton(R.string.ok, (dialog, i1) -> {
            double doubleValue = (double) panel.findViewById(R.id.valueTextView).getTag();
            if (doubleValue >= 0) {
                currentEntity.setIncome(doubleValue);
                SwitchCompat swFixed = panel.findViewById(R.id.marginSwitch);
                int factor = swFixed.isChecked() ? -1 : 1;
                double percent = GUIUtils.safeParseD(((EditText) panel.findViewById(R.id.percentEditText)).getText().toString(), 0.0) * factor;
                currentEntity.setDiscountPercent(percent);
                double value = GUIUtils.safeParseD(((EditText) panel.findViewById(R.id.valueEditText)).getText().toString(), 0.0) * factor;
                currentEntity.setDiscountValue(value);
                ExtendedPreferences.set("eidt_discount_type", value != 0 ? "v" : "p");
                entityToForm();
            }
            dialog.cancel();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        // Restore drops both discounts and recalculates from the price lists.
        builder.setNeutralButton(R.string.restore, (dialog, i) -> {
            dialog.cancel();
            currentEntity.setDiscountPercent(null);
            currentEntity.setDiscountValue(null);
            recalculateOutcomeAndIncome(4, true);
            GUIUtils.makeSnack(this, R.string.recalc_costs_notification, Snackbar.LENGTH_SHORT);
        });
        // Removes the paired text watchers stored in each field's tag, so the panel's listeners do
        // not outlive the dialog.
        builder.setOnDismissListener(dialog -> {
            new Handler().postDelayed(() -> GUIUtils.hideKeyboard(this), 400);
            EditText percentEditText = panel.findViewById(R.id.percentEditText);
            percentEditText.removeTextChangedListener((TextWatcher) percentEditText.getTag(R.id.discountButton));
            percentEditText.setTag(null);
            EditText valueEditText = panel.findViewById(R.id.valueEditText);
            valueEditText.removeTextChangedListener((TextWatcher) valueEditText.getTag(R.id.discountButton));
            valueEditText.setTag(null);
        });
        AlertDialog dlg = builder.show();
        final int max = getResources().getDisplayMetrics().widthPixels;

        int actHeight = dlg.getWindow().getAttributes().height;
        // The dialog is widened to the full screen width and keeps its height.
        dlg.getWindow().setLayout(max, actHeight);
    }

    /**
     * Shows the stored discount as positive numbers, with the switch checked when it was negative
     * (a margin). Each edit recalculates the copy's income in red when it falls below outcome, and
     * stores it in the value view's tag.
     */
    private View getDiscountPanel(BookingSynchEntity bookingSynchEntity) {
        ConstraintLayout panel = (ConstraintLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_choose_discount, null);
        SwitchCompat swToMinus = panel.findViewById(R.id.marginSwitch);
        TextView valueTextView = panel.findViewById(R.id.valueTextView);
        EditText percentEditText = panel.findViewById(R.id.percentEditText);
        EditText valueEditText = panel.findViewById(R.id.valueEditText);
        double percent = MathUtils.round(bookingSynchEntity.getDiscountPercent(), 3);
        double fixed = MathUtils.round(bookingSynchEntity.getDiscountValue(), 3);
        boolean negative = false;
        if (percent < 0 || fixed < 0) {
            percent *= -1;
            fixed *= -1;
            negative = true;
        }
        percentEditText.setText("" + percent);
        valueEditText.setText("" + fixed);
        GUIUtils.showKeyboard("v".equals(ExtendedPreferences.get("eidt_discount_type", "")) ? valueEditText : percentEditText, true);
        Action0 executor = () -> {
            double valueD = GUIUtils.safeParseD(valueEditText.getText().toString(), 0.0);
            double percentD = GUIUtils.safeParseD(percentEditText.getText().toString(), 0.0);
            if (swToMinus.isChecked()) {
                valueD *= -1;
                percentD *= -1;
            }
            bookingSynchEntity.setDiscountValue(valueD);
            bookingSynchEntity.setDiscountPercent(percentD);
            bookingSynchEntity.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_RECALC_INCOME, true, true, null);
            valueTextView.setText("" + MathUtils.toMoney(bookingSynchEntity.getIncome()));
            if (bookingSynchEntity.getIncome() < bookingSynchEntity.getOutcome()) {
                valueTextView.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            } else {
                valueTextView.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.text)));
            }
            valueTextView.setTag(bookingSynchEntity.getIncome());
        };
        executor.call();
        swToMinus.setOnCheckedChangeListener((v, val) -> {
            swToMinus.setText(getString(val ? R.string.trade_margin : R.string.discount0));
            executor.call();
        });
        swToMinus.setChecked(negative);
        // Each field clears the other when typed into, so only a percentage or a fixed value is
        // used.
        new CustomTextWatcher(percentEditText, valueEditText, executor);
        new CustomTextWatcher(valueEditText, percentEditText, executor);
        return panel;
    }

    /**
     * Marks the balance complete, unless the booking is already done.
     */
    public void makeEventComplete() {
        if (!getCurrentEvent().isDone()) {
            if (clientBalanceHelper != null) {
                clientBalanceHelper.setBookingComplete(true);
            }
        }
    }

    /**
     * Sets the value on the entity, redraws the form, then pushes values back into every custom
     * field binder.
     */
    @Override
    public void setCustomFieldValue(String fieldId, String value) {
        currentEntity.setCustomFieldValue(fieldId, value);
        entityToForm();
        try {
            if (cfBinders != null) {
                for (ICustomFieldBinder binder : cfBinders) {
                    if (binder != null) binder.updateTarget();
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }
    /**
     * Opens the editor for a blank non-scheduled entry with no extras.
     */
    public static void openNewEvent(Activity activity) {
        BookingSynchEntity entity = new BookingSynchEntity();
        entity.initNonScheduled();
        openForEvent(activity, entity, new HashMap<String, String>());
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity) {
        openForEvent(context, currentEntity, 20);
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity, int requestCode) {
        openForEvent(context, currentEntity, requestCode, null);
    }

    public static void openForEvent(Context context, BookingSynchEntity currentEntity, Map<String, String> customData) {
        openForEvent(context, currentEntity, 20, customData);
    }

    /**
     * A new entry without employees gets the first selected employee, written as ";id;".
     */
    public static void openForEvent(Context context, BookingSynchEntity currentEntity, int requestCode, Map<String, String> customData) {
        // a new event without employees gets the first selected employee
        if (currentEntity != null && currentEntity.id == null && TextUtils.isEmpty(currentEntity.employeeIds)) {
            currentEntity.employeeIds = ";" + ChildAccountEntity.getSelectedFirstEmployee() + ";";
        }
        openForEventInternal(context, currentEntity, requestCode, customData);
    }

    /**
     * Returns silently without a context or entity, for new entries without edit permission, or
     * when the booking may not be viewed. Keys starting with FLAG_NEW_TASK set the new-task flag;
     * the others become string extras.
     */
    private static void openForEventInternal(Context context, BookingSynchEntity currentEntity, int requestCode, Map<String, String> customData) {
        if (context == null || currentEntity == null) return;

        try {
            // New events need PERMISSION_EDIT_EVENT, and every event needs canViewBooking. Without them
            // this returns silently.
            if (currentEntity.id == null) {
                if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_EDIT_EVENT)) {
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
                    if (s.startsWith("FLAG_NEW_TASK")) newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else newIntent.putExtra(s, customData.get(s));

                }
            }
            final Activity parentActivity = context instanceof Activity ? (Activity) context : null;
            // Activities get a result callback unless the code is -1; other contexts just start
            // the screen.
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

    /**
     * Creates a new entry for a calendar slot, optionally with the client, services and comments
     * chosen in MainActivity. Kind 1 is no time, kind 2 non-scheduled, and kinds ending in 3 span
     * one day and are stored as 0.
     */
    public static void openForEvent(MainActivity context, long startDt, long endDt, boolean selectedClient, int eventKind, String employeeIds) {
        BookingSynchEntity entity = new BookingSynchEntity();
        if (entity.id == null) {
            if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_EDIT_EVENT)) {
                return;
            }
        }
        entity.creatorId = ChildAccountEntity.getCurrentAccountId();

        if (context == null) return;

        Map<String, String> customDataObjects = new HashMap<>();

        if (selectedClient) {
            Bundle data = context.getSelectedClientBundle();
            if (data != null) {
                final ClientSynchEntity clientEntity = data.getParcelable("client");
                if (clientEntity != null && clientEntity.id == null) {
                    // An unsaved client with the placeholder unknown name gets an empty name.
                    if (context.getString(R.string.client_name_unknown).equals(clientEntity.name)) {
                        clientEntity.name = "";
                    }
                    clientEntity.initWithUID();
                    clientEntity.setupAppeal();
                }
                if (clientEntity != null) {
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
            // Without explicit employees, a single selected employee is used.
            int[] ids = ChildAccountEntity.getSelectedAsArray();
            if (ids != null && ids.length == 1) {
                entity.employeeIds = ";" + ids[0] + ";";
            }
        }
        entity.setStartDt(startDt);
        entity.endDt = endDt;
        if (eventKind == 1) {
            entity.makeNoTime();
        } else if (eventKind == 2) entity.makeNonScheduled();
        else if (eventKind % 10 == 3) {
            // For example, kind 13 gives 13 % 10 = 3, so the end becomes start plus 86,400,000 ms
            // and the type becomes 0.
            entity.endDt = entity.startDt + 86400000L;
            eventKind = 0;
        }
        entity.eventType = eventKind;
        openForEventInternal(context, entity, 20, customDataObjects);
    }

    // a new event with a single unsaved client without phone: offer to pick an existing client by social ids
    private boolean checkForCancelOrCreateNew() {
        // Returns true for a new booking whose only client is unsaved and has no phone. A dialog
        // is shown only when that client has an Instagram id, and choosing to search sets
        // _changingInitialClient.
        if (currentEntity.isNew() && currentEntity.getClientsCount() == 1)
            if (TextUtils.isEmpty(currentEntity.getClientAt(0).id) && currentEntity.getClientAt(0).getPhone().length() == 0) {
                if (!TextUtils.isEmpty(currentEntity.getClientAt(0).getInstagramId())) {
                    new UserDialog().show(EventActivity.this, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.create, 0, R.string.choose_command}, String.format(getString(R.string.no_client_for_socialIds), getString(R.string.instagram_id)), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object dialog) {
                            final Intent intent = new Intent(EventActivity.this, ClientSearchActivity.class);
                            intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
                            intent.putExtra("searchStart", ClientSearchActivity.CATEGORY_ALL_CLIENTS);
                            intent.putExtra("singleSelect", 1);
                            intent.putExtra("socialData", currentEntity.getClientAt(0).getSocialContacts());
                            startActivityForResult(intent, FIND_CLIENT);
                            _changingInitialClient = true;
                        }
                    }, true);
                }
                return true;
            }
        return false;
    }

    /**
     * Styles the chosen switch as full width, tints the results block and check circle, and shows
     * the result panel and cancel image.
     */
    private void designEventDoneCancel(TextView doComment) {
        editResultPanel.setVisibility(View.VISIBLE);
        meetingResults.setBackgroundColor(GUIUtils.getThemedColor(this, currentEntity.getColor(false)));
        circle.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.btn_green_txt)));
        doComment.setLayoutParams(GUIUtils.getMatchParent(doComment));
        doComment.setGravity(Gravity.CENTER);
        doComment.setPadding(0, 14, 0, 16);
        eventCanceled.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the unmarked style: no tint, narrow switch with left padding, result panel and
     * cancel image hidden.
     */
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
        formToEntity();
        if (googleMapHelper != null) googleMapHelper.onShowGeo();
    }

    /**
     * Sends the current services, participant count, first client and employees. Without clients
     * only group services are offered.
     */
    public void chooseServices() {
        formToEntity();
        Intent chooseServiceIntent = new Intent(this, ChooseServiceListActivity.class);
        chooseServiceIntent.putExtra("selectedJSON", currentEntity.getServiceJson());
        chooseServiceIntent.putExtra("participants", currentEntity.getClientsAndTheirPartnersCount());
        if (currentEntity.getClientsCount() > 0)
            chooseServiceIntent.putExtra("clientId", currentEntity.getClientAt(0).getId());
        chooseServiceIntent.putExtra("employeeIds", currentEntity.employeeIds);
        chooseServiceIntent.putExtra("groupServicesOnly", currentEntity.getClientsCount() == 0 ? 1 : 0);
        startActivityForResult(chooseServiceIntent, SERVICES_SELECT_ACTIVITY);
    }

    /**
     * Applies a new service list. It recalculates costs when asked, or when the price still
     * matches the last calculation. It then updates duration-based state, employees, salary and
     * web type. A snack appears when an earlier service list changed costs or duration.
     */
    private void onServiceListChanging(String newValue, boolean recalc) {
        final boolean hadServices = currentEntity.getServicesCount() > 0;
        if (_isCopiedFromPreviousMeeting) {
            currentEntity.setOutcome(0);
            currentEntity.materialsData = "";
            currentEntity.setServicesJson(null);
            _isCopiedFromPreviousMeeting = false;
        }
        BookingSynchEntity backup = (BookingSynchEntity) currentEntity.fullCopy();
        if (newValue != null) currentEntity.setServicesJson(newValue);
        double oldOutcome = currentEntity.getOutcome();
        double oldIncome = currentEntity.getIncome();
        long oldDuration = currentEntity.endDt - currentEntity.getStartDt();
        boolean isCostTheSame = MathUtils.isEqual(lastRecalculatedCost, oldIncome);
        // A manually changed price is kept. With recalc true and income differing from
        // lastRecalculatedCost, for example 1400 against 1500, no recalculation runs.
        if (!recalc || (hadServices && isCostTheSame && SettingsServices.getBool("serv_calc_end", true)))
            currentEntity.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_SERVICE, recalc, true, backup);
        long newDuration = currentEntity.endDt - currentEntity.getStartDt();
        isFewDaysLongEvent = currentEntity != null && currentEntity.isFewDaysEvent();
        ServiceServices.checkTargetEmployeesAndRes(currentEntity, new long[]{currentEntity.startDt, currentEntity.endDt});
        if (useSalary) currentEntity.resetSalary();
        BookingServices.updateEventTypeForNoWebByServices(currentEntity);

        setupTimeFields();

        entityToForm();
        if (financesLayout != null && hadServices && (oldOutcome != currentEntity.getOutcome() || oldIncome != currentEntity.getIncome() || (oldDuration != newDuration) || newValue == null))
            GUIUtils.makeSnack(this, R.string.recalc_costs_notification, -1);
        updatePayments();
    }

    @Optional
    @OnClick({R.id.materialsLayouts, R.id.materialsLayout})
    public void onMaterialsLayoutClick(View view) {
        boolean materials = view.getId() == R.id.materialsLayout;
        TrackUtils.onAction(this, materials ? "BtnMaterials" : "BtnSells");
        GUIUtils.hideKeyboard(titleTextView);
        formToEntity();
        startChooseMaterialActivity(materials, currentEntity.getClientsCount() == 0 || currentEntity.getServicesCount() == 0);
    }

    /**
     * Materials are sent per client and limited to common ones when asked. The client's price
     * category is sent when price categories are on. The result returns under
     * MATERIAL_SELECT_ACTIVITY.
     */
    private void startChooseMaterialActivity(boolean materials, boolean commonOnly) {
        Intent chooseActivity = new Intent(this, ChooseMaterialListActivity.class);
        int countClients = currentEntity.getClientsAndTheirPartnersCount();
        chooseActivity.putExtra("selectedJSON", materials ? MaterialServices.getMaterialsDataPerClient(currentEntity.materialsData) : currentEntity.goodsData);
        chooseActivity.putExtra("kind", materials ? 0 : 1);
        chooseActivity.putExtra("clientsCount", countClients);
        chooseActivity.putExtra("commonOnly", materials && commonOnly);
        chooseActivity.putExtra("employeeIds", currentEntity.getEmployeeArray());
        if (SettingsServices.getBool("prefs_price_cat", false)) {
            final ClientSynchEntity client = currentEntity.getClientAt(0);
            chooseActivity.putExtra("priceCat", (client == null ? PriceCategory.getDefault() : client.getPriceCategory(usePriceCategories)).id);
        }
        chooseActivity.putExtra("showRests", true);
        startActivityForResult(chooseActivity, MATERIAL_SELECT_ACTIVITY);
    }

    /**
     * Applies a result action to a booking. It adds and removes client categories, then creates
     * follow-up events for each next-contact sub-action. It returns true whenever context and
     * action are given, even if a step failed.
     */
    public static boolean processEventResult(MainActivity context, EventResultAction eventResultAction, BookingSynchEntity model) {
        if (context == null || eventResultAction == null) return false;
        try {
            List<EventResultAction.SubAction> subActions = eventResultAction.getSubActions();
            EventResultAction.SubAction categoryAction = eventResultAction.getSubAction(EventResultAction.RESULT_ACTION_CHANGE_GROUPS);
            if (categoryAction != null) {
                // Category ids are ";"-separated integers; value1 lists ids to add and value2 ids
                // to remove.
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
                // Only the next contact date sub-actions create a follow-up event.
                if (subAction.type != EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME && subAction.type != EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATE)
                    continue;
                if (model != null) {
                    BookingSynchEntity event = new BookingSynchEntity();
                    // value1 is a day offset; for example "7" moves the start 7 * 86,400,000 =
                    // 604,800,000 ms later, with the same duration.
                    event.setStartDt(model.getStartDt() + Integer.parseInt(subAction.value1) * 86400000L);
                    event.endDt = event.getStartDt() + model.endDt - model.getStartDt();
                    event.setClientIds(model.getClientListIds(new int[1]));
                    event.employeeIds = model.employeeIds;
                    final Map<String, String> customData = new HashMap<>();
                    // Creation type 1 uses the action's title and header template. Type 0 copies
                    // title, comments and services from the booking unless each is skipped.
                    if (subAction.getNextDateCreationType() == 1) {
                        if (!TextUtils.isEmpty(subAction.value2)) event.title = subAction.value2;
                        if (!TextUtils.isEmpty(subAction.value3)) {
                            JSONObject headerJson = new JSONObject(subAction.value3);
                            EventHeader header = new EventHeader(headerJson);
                            event.applyHeader(context, header, !PaymentLogic.canUseEventTemplates(null));
                            customData.put("useDefaultNotifications", header.useNotifications ? "0" : "1");
                        }
                    } else if (subAction.getNextDateCreationType() == 0) {
                        if (!subAction.isSkipHeader()) event.title = model.title;
                        if (!subAction.isSkipComments()) event.comments = model.comments;
                        if (!subAction.isSkipServices()) model.copyServicesData(event);
                        event.color = model.color;
                        customData.put("useDefaultNotifications", "1");
                    }
                    // RESULT_ACTION_ADD_NEXT_CONTACT_DATE opens the editor at once as a no-time event.
                    // RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME queues the event in preferences and
                    // refreshes the GUI.
                    if (subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATE) {
                        event.makeNoTime();
                        openForEvent(context, event, customData);
                    } else {
                        DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_DAY);
                        // A follow-up without duration gets the "duration" setting in minutes.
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
                            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", dataJson.toString());
                            GnomApplication.fireUpdateGui();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(context, R.string.create_next_contact, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return true;
    }


    /**
     * Saves first, then stores the event id under SELECT_FOR_CLIENT_DATA with type "eventSet" and
     * a timestamp.
     */
    public void startCreateEventSet() {
        saveData();
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put("startType", "eventSet");
            dataJson.put("eventId", currentEntity.id);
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
            mEditText.setTag(R.id.discountButton, this);
            this.updateFactory = updateFactory;
        }

        private EditText mEditText;

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if (str.length() == 0) mEditText.setTag(0);
            else {
                str = str.replaceAll("[^,.0-9]", "");
                // Rewriting the text fires this watcher again, with text that is already clean.
                if (!s.toString().equals(str)) mEditText.setText(str);
                EventActivity.CustomTextWatcher.this.toClear.setText("");
                calcValue(str);
            }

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
         * Text that cannot be parsed leaves the previous tag in place.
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

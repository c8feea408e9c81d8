package guru.gnom_dev.ui.activities;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.clients.PlainEntitySearchHelper;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.controls.ColorPickerPanel;
import java.util.ArrayList;
import java.util.List;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
    public static final int  FIND_CLIENT              = 10000;
    public static final int  MANAGE_BALANCE           = 28;
    static final int         MANAGE_CLIENT            = 20000;
    public static final int MANAGE_CLIENT_PACK = 20001;
    public static final int MANAGE_INFO_CLIENTS = 20002;
    static final int         SMS_TEMPLATE_COMMAND     = 21;
    private static final int ACTIVITY_BONUS_SETUP      = 27;
    private static final int MATERIAL_SELECT_ACTIVITY  = 22;
    private static final int PREF_DEFAULT_SMS          = 26;
    private static final int SERVICES_SELECT_ACTIVITY  = 23;
    private static final int SHOW_SETTINGS             = 24;
    private Boolean                                                  _canUseCustomFields;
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
    boolean                                                          isReadOnly            = false;
    private GoogleMapHelper                                          googleMapHelper;
    private ImageViewerHelper                                        imageViewHelper;
    @BindView( R.id.incomeEditText )
    EditText                                                         incomeEditText;
    /**
     * Read once when the instance is created. A change to the setting takes effect only for
     * screens opened afterwards.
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
     * Listens for changes to shared preference keys for as long as the activity is registered,
     * from onCreate until onDestroy. Any exception is logged instead of being thrown, so a failure
     * here never crashes the activity. A null key would make the String switch throw, and that
     * case is logged the same way.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener       sharedPreferenceChangeListener = ( sharedPreferences , key ) -> {
        try {
            switch( key ) {
                // When the telephony state key changes and the phone is no longer idle, the entry
                // is saved without closing the screen, so edits made so far are persisted during a
                // call. If validation fails, nothing is saved.
                case "utils_TelephonyManager_state_int" :
                    if( !PhoneCallService.isIdle() )
                        this.saveWithoutClose();
                    break;
                case "AUTOMATION_ACTION" :
                    String sAction = ExtendedPreferences.get( "AUTOMATION_ACTION" , "" );
                    // Only a non-empty action updates the timestamp. A cleared or missing action
                    // leaves the previous time in place.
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
    private boolean                                                  canAddSells, canAddServices;
    private boolean                                                  isClientInitiatedOnOpen;
    private boolean                                                  suppressDeleteOriginalGoogleEvent;
    private boolean                                                  suppressClientEdit;
    private boolean                                                  skipSmsReminder;
    private boolean                                                  costChangedProgrammatically;
    private boolean               useGroupServices;
    private boolean               useMaterialCounting;
    private boolean               initialFastCreate;
    private boolean               useBonuses;
    private boolean               useSalary;                        ;
    private boolean               changeControlsDataFromCode;
    private EventResultAction     resultAction;
    private BookingSynchEntity    rollbackEntity;
    private EventRepeatHelper     repeatEventHelper;
    private int                   colorEvent;
    MenuItem                      action_copy;                     ;
    MenuItem                      action_send_msg;
    MenuItem                      action_settings;
    MenuItem                      action_share_data;               ;
    MenuItem                      changeLogMenuItem;
    private boolean               finished;
    private List<PlainListEntityBase> allEventHeadersList;
    private String                autoAction;
    private List<ICustomFieldBinder> cfBinders;
    private EventNotificationHelper  notificationHelper;
    private boolean                  isCancelOrder;
    boolean                          _isSavingNew;
    private boolean                  _isCopiedFromPreviousMeeting;
    private TextWatcher              costTextWatcher;
    private TextWatcher              sellCostTextWatcher;
    public EventClientsHelper        clientPanelHelper;
    private boolean                  hasRightsToSave = true;
    private boolean                  initialForceSave = false;
    private boolean                  useDefaultNotifications = true;
    private List<View>               editDisablers = new ArrayList<>();
    private boolean                  _canClose = true;
    private boolean                  discountSetOnStart = false;
    ArrayList<String>                listColor = new ArrayList<>();
    private EventActivityBalanceHelper clientBalanceHelper;
    private OrderSynchEntity currentOrder;
    private int useBalanceType;
    private boolean               ignoreEventIntersections;
    private long                  moveToTime;                      ;
    private PlainEntitySearchHelper titleSearchHelper;
    private boolean                  isFewDaysLongEvent;
    private String                   convertedFromGoogleCalEventId;
    private long                     lastAutomationFetchContactTime;
    private double                   lastRecalculatedCost;
    private boolean                  alarmPermissionProblemShown = false;

    /**
     * Saves the entry but keeps the activity open. Returns false without saving when validate()
     * fails.
     */
    public boolean saveWithoutClose() {
        if( validate() ) {
            // Must be cleared before saveDataInternal() runs, so the save path sees that the
            // screen must stay open.
            _canClose = false;
            saveDataInternal();
            return true;
        }
        else
            return false;
    }

    /**
     * Tears down the activity. It saves pending changes first, unless the activity already
     * finished itself or is being destroyed after onSaveInstanceState. In that second case the
     * flag below is true, and the state will be restored rather than written out. Save errors are
     * logged so the helpers below are still disposed.
     */
    @Override
    protected void onDestroy() {
        // The save is skipped if either condition holds. The flag is reset at the end of this
        // method, so a later screen starts with it cleared.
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
            // Passing true and null detaches the client panel before the reference is dropped.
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
            // Stops any running animation on the intersection icon so it doesn't outlive the view.
            timeIntersectionImageView.clearAnimation();
        }

        // costTextWatcher is attached to three fields and sellCostTextWatcher to one. Removal must
        // cover the same fields, or a watcher stays attached. The null checks also cover the early
        // return in onCreate, where no watcher was created.
        if( costTextWatcher != null ) {
            costEditText.removeTextChangedListener( costTextWatcher );
            incomeEditText.removeTextChangedListener( costTextWatcher );
            outcomeEditText.removeTextChangedListener( costTextWatcher );
        }

        if( sellCostTextWatcher != null ) {
            costEditText.removeTextChangedListener( sellCostTextWatcher );
        }

        // Resets the recreation flag so the next destroy of an entry screen saves normally again.
        ExtendedPreferences.setBool( "onRestoreInstanceState" , false );
        // Unregistered before super.onDestroy() so the listener can't call saveWithoutClose() on a
        // destroyed activity.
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

    /**
     * Creates the screen in a fixed order. Authentication is checked first, then the preference
     * listener is registered. Parameters are read, the entity is loaded, the title is set, and the
     * UI is built. Only after that are the cancel and fast-create cases applied.
     */
    @Override
    protected void onCreate( Bundle state ) {
        super.onCreate( state );

        // Without a valid account the activity finishes before registering anything. onDestroy's
        // cleanup is written to tolerate this state.
        if( !AccountUtils.checkCurrentAuth() ) {
            finishCancel();
            return;
        }

        ExtendedPreferences.registerOnSharedPreferenceChangeListener( this , sharedPreferenceChangeListener );

        // Parameters must be read before the entity is initialized. getInitialMode() and the flags
        // used below depend on them.
        initializeParameters();
        initializeEntity( state );

        // The confirmed mark is appended to whichever title is chosen. An unconfirmed entry gets
        // no suffix.
        String confirmed = currentEntity.isConfirmed() ? getString( R.string.ok_sign ) : "";

        // With no clients, the title is task for non-scheduled entries and event otherwise. One or
        // more clients always gives booking.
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

        // Only initialEntity is changed here, not currentEntity. This runs after build(), so the
        // built UI reflects the status loaded from the entity.
        if( initialEntity != null && isCancelOrder )
            initialEntity.setStatus( 0 );

        checkForCancelOrCreateNew();

        // In fast-create mode the entry is saved right after the screen is built, without waiting
        // for user input.
        if( initialFastCreate )
            saveData();
    }

    /**
     * Picks the starting mode for the form. Fast-create and cancel-order always start in mode 1,
     * whatever the status. Otherwise status 10 or 1000 starts in mode 0, and every other status
     * falls back to the base class mode.
     */
    @Override
    protected int getInitialMode() {
        int initialMode = super.getInitialMode();
        if( !initialFastCreate && !isCancelOrder )
            return currentEntity.getStatus() == 10 || currentEntity.getStatus() == 1000 ? 0 : initialMode;
        else
            return 1;
    }

    /**
     * Editing needs all three checks to pass: the base class rules, the hasRightsToSave flag, and
     * permission 11 on the current child account.
     */
    @Override
    protected boolean canEditEntity() {
        return super.canEditEntity() && hasRightsToSave && ChildAccountEntity.getCurrent().hasPermission( 11 );
    }

    /**
     * Pending image changes are saved before super stores the instance state. The flag then tells
     * onDestroy not to save the entity during recreation.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        if( imageViewHelper != null )
            imageViewHelper.saveImagesChanges();
        super.onSaveInstanceState( outState );
        ExtendedPreferences.setBool( "onRestoreInstanceState" , true );
    }

    /**
     * Sets the flag again after restore, so a destroy that follows recreation also skips the
     * automatic save until onDestroy resets it.
     */
    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        ExtendedPreferences.setBool( "onRestoreInstanceState" , true );
    }

}

/*
 * Shows a list of clients from one chosen source and lets the user search it, select clients and
 * run bulk actions on them. The sources include the stored client database, recent calls, recent
 * SMS, the phone book, messenger chats, awaiting, archived and last-visit lists, statistics sets
 * and user groups, and the title spinner picks one. Picking a spinner entry reaches
 * onTitleSpinnerItemSelected, which chooses a loader and passes it to startLoadThread.
 * LoadDataTask then runs that loader off the UI thread and rebuilds clientList and the adapter in
 * onPostExecute. Search text goes from ListSearchHelper to FetchCompatibleTask, which refills
 * clientList in place. Opened with REQUEST_SEARCH, the screen acts as a picker that returns
 * clients through closeWithSuccess; otherwise a tap opens the client editor.
 */
package guru.gnom_dev.ui.activities.clients;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;

import guru.gnom_dev.R;
import guru.gnom_dev.StoreSpecificParams;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GnomAutomation;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.misc.ListSearchHelper;
import guru.gnom_dev.ui.activities.misc.ListSwipeButtonInfo;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceServiceListActivity;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;
import guru.gnom_dev.ui.adapters.ClientEntityListAdapter;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Row taps arrive through RecyclerTouchListener.ClickListener, because initAdapter registers this
 * activity with recyclerViewHelper.setTouchListener. Most methods share selectedClientsHash,
 * currentEntity, clientList and currentSelectionCategory, so any change to one of them must keep
 * the others in step.
 */
public class ClientSearchActivity extends GnomActionBarAddActivity implements RecyclerTouchListener.ClickListener {
    /**
     * Value of the "request" extra. onCreate falls back to REQUEST_BROWSE when the extra is
     * missing, so without extras the screen browses and edits clients instead of returning them.
     */
    public static final int REQUEST_SEARCH = 0;
    public static final int REQUEST_BROWSE = 1;

    /**
     * Negative ids mark the built-in spinner categories, and non-negative ids are user client
     * groups; several methods test for a group with id >= 0. The spinner entry for clients without
     * any group uses Integer.MAX_VALUE.
     */
    public static final int CATEGORY_ALL_CLIENTS = -1;
    public static final int CATEGORY_LAST_CALLS = -2;
    public static final int CATEGORY_CLIENTS_STATISTICS = -3;
    public static final int CATEGORY_URGENT_NO_APPEAL = -4;
    public static final int CATEGORY_AWAITING = -5;
    public static final int CATEGORY_LAST_VISITS = -6;
    public static final int CATEGORY_PHONEBOOK = -7;
    public static final int CATEGORY_TELEGRAM = -8;
    public static final int CATEGORY_BLACKLIST = -9;
    public static final int CATEGORY_ARCHIVED = -10;
    public static final int CATEGORY_LAST_SMS = -11;
    /**
     * Marker read from the "search_client_start" setting. defineStartCategory replaces it with the
     * category used last, which is kept in preferences.
     */
    public static final int CATEGORY_DEFAULT = -999;

    /**
     * Screen modes passed to setMode and updateMenuItems. The mode field stays at -1 until
     * onCreateOptionsMenu calls setMode for the first time.
     */
    private static final int MODE_BROWSE = 0;
    private static final int MODE_NEW = 2;
    private static final int MODE_SELECT = 3;
    private static final int MODE_CLIENTS_LIST = 4;
    private static final int MODE_MULTI_SELECT = 6;

    /**
     * Shortest search text: it is handed to ListSearchHelper and also gates the phone-book lookups
     * in addFromJournalContacts.
     */
    private static final int MIN_SYMBOLS_TO_SEARCH = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult chooses its branch on them.
     */
    private static final int NEW_CLIENT = 14;
    private static final int MANAGE_CLIENT_GROUPS = 15;
    private static final int EDIT_CLIENT = 100;
    private static final int MERGE_CONTACTS = 101;
    private static final int SELECT_FROM_PHONEBOOK = 21;

    private MenuItem actionAddNew;
    private MenuItem actionAddNewClient;
    private MenuItem overflowMenuItem;
    private MenuItem cancelEditClientItem;
    private MenuItem manageGroupsMenuItem;
    private MenuItem mergeClientsMenuItem;
    private MenuItem wishMenuItem;
    private MenuItem exportMenuItem;
    private MenuItem resetBalanceMenuItem;
    private MenuItem selectAllMenuItem;
    private MenuItem sortMenuItem;
    private MenuItem importMenuItem;
    private MenuItem fromCallsMenuItem;
    private MenuItem fromPhoneBookMenuItem;
    private MenuItem sendGroupSMSMenuItem;
    private MenuItem sendGroupSMS_SMenuItem;
    private MenuItem moreForStatisticsMenuItem;
    private MenuItem manageGroupsStatMenuItem;
    private MenuItem selectAllStatMenuItem;
    private MenuItem addToGroupsStatMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Written only by setMode, which is passed MODE_SELECT or MODE_BROWSE; later
     * updateMenuItems(mode) calls reuse that value.
     */
    private int mode = -1;
    private ClientEntityListAdapter mClientSearchAdapter;
    /**
     * The initial value is overwritten by defineStartCategory during onCreate.
     */
    private int startCategory = CATEGORY_LAST_CALLS;
    private boolean allowSearchLastCalls = true;
    private ClientSynchEntity currentEntity = new ClientSynchEntity();
    private int externalRequest = REQUEST_SEARCH;
    /**
     * Integer.MIN_VALUE means the caller asked for no fixed list; the spinner contents, menu
     * visibility and the main button all compare against this marker.
     */
    private int openType = Integer.MIN_VALUE;
    /**
     * The multi-selection. Every member also carries _selected = true for the adapter, so each
     * path that changes the set (selectAllClients, changeItemSelected, onItemChecked) changes the
     * flag too. The set is cleared whenever a new list loads.
     */
    HashSet<ClientSynchEntity> selectedClientsHash = new HashSet<>();
    private boolean useAppeal;
    private boolean canShowClientDialog = true;
    private boolean searchEventClient = false;
    List<ClientSynchEntity> clientList;
    /**
     * Computed once, when the activity instance is created, and not refreshed later.
     */
    boolean canSeeContacts = ClientEditCommonPageFragment.canUseContacts();
    boolean canUseMessengers;
    boolean canSendMessages;
    boolean isViberInstalled;
    boolean isWhatsAppInstalled;
    boolean isWhatsAppBusinessInstalled;
    boolean isTelegramInstalled;
    boolean isInstagramInstalled;
    boolean isMaxInstalled;
    /**
     * Sum of the six messenger flags set in checkMessengers. A value of zero keeps the messenger
     * button hidden in updateMainActionButton.
     */
    int installedMessengersCount;
    /**
     * Spinner index of the user's last pick, saved across recreation. A value of 0 counts as
     * unset, and any other value overrides the category index in setTitleByCategory.
     */
    int stateSelect;
    private boolean searchClientsOnly;
    /**
     * Reacts only to the "AUTOMATION_ACTION" preference, and only when its value contains
     * "ACTION_CONTFTCH". GnomAutomation resolves a client from the action. The selection is
     * cleared first so that closeWithSuccess returns that client, which is held in currentEntity,
     * and not the selected set. The result code -1 equals Activity.RESULT_OK. Any exception is
     * saved through ErrorServices and not rethrown.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = (sharedPreferences, s) -> {
        try {
            switch (s) {
                case "AUTOMATION_ACTION": {
                    String action = ExtendedPreferences.get("AUTOMATION_ACTION", "");
                    if (!TextUtils.isEmpty(action) && action.contains("ACTION_CONTFTCH")) {
                        selectedClientsHash.clear();
                        GnomAutomation.getClientFromAction(ClientSearchActivity.this, action, (entity) -> {
                            if (entity != null) {
                                currentEntity = entity;
                                closeWithSuccess(-1);
                            } else {
                                TrackUtils.onAction("ClientSearch", "GetAutomParamError", "v", action);
                            }
                        });

                    }
                }
                break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    };
    /**
     * Used only by the all-clients query in the last branch of getClientSynchEntityList. The sort
     * order is 0 or 1, as chosen in pickSortOrder.
     */
    private int currentSortType = ClientsDA.SORT_TYPE_NAME;
    private int currentSortOrder = 0;
    @BindView(R.id.mainScrollView)
    FastScrollRecyclerView mainScrollView;
    @BindView(R.id.hintTextView)
    TextView hintTextView;
    @BindView(R.id.hintActionButton)
    Button hintActionButton;
    @BindView(R.id.noResultTextView)
    TextView noResultTextView;
    @BindView(R.id.selectTxt)
    TextView selectTxt;
    @BindView(R.id.cancelBtn)
    ConstraintLayout cancelBtn;
    private RecyclerViewHelper recyclerViewHelper;
    /**
     * Set for each adapter built in initAdapter. It removes itself after the first layout, and
     * onDestroy also removes it in case that never happened.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    @BindView(R.id.startHintLayout)
    LinearLayout startHintLayout;
    /**
     * Lazy caches filled by the matching getters, where null means "load again". onResume resets
     * the call and SMS caches so that those lists are read fresh each time the screen returns.
     */
    private List<ClientSynchEntity> lastPhoneContacts;
    private List<ClientSynchEntity> lastTelegramContacts;
    private List<ClientSynchEntity> lastSmsContacts;
    private List<ClientSynchEntity> phoneContacts;
    private StatisticsSynchEntity statisticsItem;
    private List<ClientSynchEntity> statisticsContacts;
    private List<ClientSynchEntity> clientSynchEntityList;
    /**
     * At most one load task and one search task are tracked. terminateBackgroudLoadTasks cancels
     * both before either kind is started, so a late result from an old task cannot overwrite a
     * newer one.
     */
    private AsyncTask<String, Void, List<ClientSynchEntity>> loadDataTask;
    private ListSearchHelper listSearchHelper;
    private AsyncTask<String, Void, List<ClientSynchEntity>> getCompatibleClientsTask;
    /**
     * Search text that gave no results. startClientEdit uses it to prefill the phone or name of a
     * new client and then clears it.
     */
    String dataSearch;
    @BindView(R.id.shimmer_view_container)
    ShimmerFrameLayout shimmerLayout;
    @BindView(R.id.messengersActionButton)
    ImageView messengersActionButton;
    @BindView(R.id.moreButtonsContainer)
    LinearLayout moreButtonsContainer;
    /**
     * Null until the first spinner pick. updateMainActionButton returns early while it is null,
     * but many other methods dereference it and assume a category has been chosen.
     */
    private ClientCategory currentSelectionCategory;
    /**
     * When true, a tap returns or opens the client at once instead of toggling selection.
     * startSelectSuitableFromClients also sets it.
     */
    private boolean isSingleSelect;
    /**
     * Taken from the window insets in defineScreenInsets and handed to each new adapter in
     * initAdapter.
     */
    private int bottomInset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the spinner index and the current client. currentEntity is never left null,
        // because the click handlers and closeWithSuccess use it directly.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            stateSelect = savedInstanceState.getInt("stateSelect");
            currentEntity = savedInstanceState.getParcelable("current");
            if (currentEntity == null)
                currentEntity = new ClientSynchEntity();
        }
        // Registered before the layout is set up and removed in onDestroy, so automation actions
        // are handled for the whole life of the screen.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, sharedPreferenceChangeListener);
        setContentView(R.layout.activity_client_search);
        Bundle extras = getIntent().getExtras();
        // This overrides the field's REQUEST_SEARCH default, so the screen browses unless the
        // caller asks otherwise.
        externalRequest = REQUEST_BROWSE;
        if (extras != null) {
            externalRequest = extras.getInt("request", REQUEST_BROWSE);
            canShowClientDialog = extras.getBoolean("showClientDialog", true);
            searchEventClient = extras.getBoolean("searchEventClient", false);
            openType = extras.getInt("openType", Integer.MIN_VALUE);
            // The integer extra is treated as true only when it equals 1. When true, searches skip
            // merging in call-log and phone-book contacts.
            searchClientsOnly = extras.getInt("searchClientsOnly", 0) == 1;
        }
        // Runs before the menu exists; onCreateOptionsMenu later selects startCategory in the
        // spinner.
        defineStartCategory();
        // The recent-calls category is offered only when contacts permission is granted, the
        // caller has not disabled it and the account is not the test account checked by
        // AccountUtils.
        allowSearchLastCalls = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && getIntent().getBooleanExtra("allowSearchLastCalls", true)
                && !AccountUtils.isTestGPAccount();
        isSingleSelect = getIntent().getIntExtra("singleSelect", 0) == 1;
        // A non-null statistics item switches the screen into statistics mode: the spinner holds a
        // single CATEGORY_CLIENTS_STATISTICS entry, finance columns are shown and search is
        // hidden.
        statisticsItem = getIntent().getParcelableExtra("statistics");
        checkMessengers();
        initForm();
        shimmerLayout.setAutoStart(true);

        setShowcaseHelper(new ClientSearchActivityShowcaseHelper(externalRequest));
    }

    @Override
    protected void defineScreenInsets() {
        // Saves the bottom inset for list padding and returns the action-button container as the
        // view that setupInsets adjusts.
        setupInsets(this, R.id.toolBarCover, 0, (insets) -> {
            bottomInset = insets.bottom;
            return new View[]{findViewById(R.id.actionButtonsContainer)};
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The animation is restarted by showLoadingProgress(true) on the next load.
        shimmerLayout.stopShimmerAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dropping these caches makes the next recent-calls or SMS load read the logs again, so
        // entries added while the screen was in the background appear.
        lastPhoneContacts = null;
        lastSmsContacts = null;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the spinner index and current client lets a recreated activity reselect the same
        // category through setTitleByCategory.
        outState.putInt("stateSelect", stateSelect);
        outState.putParcelable("current", currentEntity);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    private void checkMessengers() {
        // Each messenger flag needs canUseMessengers and the automation check. The chat flag has
        // its own check and also needs MessageServices.useTelegram(). If messengers are
        // unavailable, all flags keep their false defaults and the count is 0.
        canUseMessengers = MessageServices.canUseAutoMessengers();
        canSendMessages = MessageServices.isSMSSettingOn() || canUseMessengers;
        if (canUseMessengers) {
            {
                boolean isOSOk = PhoneUtils.isGnomApiAutomationOn(this, false);
                isInstagramInstalled = isOSOk && GUIUtils.isInstagramInstalled();
                isMaxInstalled = isOSOk && GUIUtils.isMaxInstalled();
                isViberInstalled = isOSOk && GUIUtils.isViberInstalled();
                isWhatsAppInstalled = isOSOk && GUIUtils.isWhatsAppInstalled();
                isWhatsAppBusinessInstalled = isOSOk && GUIUtils.isWhatsAppBusinessInstalled();
                boolean isGnomApiOkForTelegram = PhoneUtils.isGnomApiOkForTelegram(this, false);
                isTelegramInstalled = MessageServices.useTelegram() && isGnomApiOkForTelegram && GUIUtils.isTelegramInstalled();
            }
        }
        installedMessengersCount = (isTelegramInstalled ? 1 : 0) + (isInstagramInstalled ? 1 : 0) + (isMaxInstalled ? 1 : 0)
                + (isViberInstalled ? 1 : 0) + (isWhatsAppInstalled ? 1 : 0) + (isWhatsAppBusinessInstalled ? 1 : 0);
    }

    private void defineStartCategory() {
        // Start category fallback: first the "searchStart" extra, then the "search_client_start"
        // setting, then the category used last (default CATEGORY_LAST_CALLS). Unavailable choices
        // are then downgraded.
        startCategory = getIntent().getIntExtra("searchStart", Integer.MIN_VALUE);
        if ((startCategory == Integer.MIN_VALUE))
            startCategory = SettingsServices.getInt("search_client_start", CATEGORY_DEFAULT);
        if (startCategory == CATEGORY_DEFAULT)
            startCategory = ExtendedPreferences.getInt("GET_LAST_USED_CLIENT_SEARCH_CATEGORY", CATEGORY_LAST_CALLS);
        // Chats and SMS fall back to recent calls. The recent-calls check runs last, so a
        // downgraded choice can fall further to the phone book. Example: saved -11 with SMS turned
        // off becomes -2; if recent calls cannot be used, it then becomes -7.
        if (startCategory == CATEGORY_TELEGRAM && (!PaymentLogic.canUseMessengers(null)
                || (!MessageServices.useTelegram() || !PhoneUtils.isGnomApiOkForTelegram(this, false))))
            startCategory = CATEGORY_LAST_CALLS;
        if (startCategory == CATEGORY_LAST_SMS && (!PaymentLogic.canUsePremiumFeature(null) || !MessageServices.isSMSSettingOn()
                || !TextUtils.isEmpty(StoreSpecificUtils.isGnomApiSmsPermissionsOk(this))))
            startCategory = CATEGORY_LAST_CALLS;
        if (startCategory == CATEGORY_LAST_CALLS && !PhoneUtils.canUseLastCalls(this))
            startCategory = CATEGORY_PHONEBOOK;
    }

    private void initForm() {
        // The appeal setting is read once here, and later loads of stored-client lists pass it to
        // the adapter.
        useAppeal = SettingsServices.getBool("prefs_use_name_in_msg", true);

        (listSearchHelper = new ListSearchHelper(this, MIN_SYMBOLS_TO_SEARCH) {
            @Override
            public void onSearch(String textSearch) {
                // Each search cancels any running load or search, then starts FetchCompatibleTask
                // with request code -1.
                terminateBackgroudLoadTasks();
                getCompatibleClientsTask = new FetchCompatibleTask(textSearch, -1).execute();
            }

            @Override
            public void onSearchFieldShow(boolean show) {
                super.onSearchFieldShow(show);
                // Closing the search field returns the menus and spinner to the normal mode for
                // this request type.
                if (!show) {
                    TrackUtils.onAction(this, "menuClick", "id", "actionHideSearch");
                    ClientSearchActivity.this.setMode(externalRequest == REQUEST_SEARCH ? MODE_SELECT : MODE_BROWSE);
                }
            }
        }).setIsStartExternally(true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the reference current, because the menu can be prepared again after
        // onCreateOptionsMenu.
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All menu items are looked up before setMode runs, because updateMenuItems uses them
        // without null checks in several branches.
        getMenuInflater().inflate(R.menu.search_client, menu);
        actionAddNew = menu.findItem(R.id.action_add);
        Drawable drawable = actionAddNew.getIcon();
        // The add icon is tinted with the theme's menu icon colour, and the same drawable is
        // reused for actionAddNewClient.
        drawable.setColorFilter(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.menu_icon)), PorterDuff.Mode.SRC_IN);
        actionAddNew.setIcon(drawable);

        actionAddNewClient = menu.findItem(R.id.actionAddNewClient);
        actionAddNewClient.setIcon(drawable);

        overflowMenuItem = menu.findItem(R.id.overflowMenuItem);
        cancelEditClientItem = menu.findItem(R.id.cancelNewClient);
        deleteMenuItem = menu.findItem(R.id.action_delete);
        searchMenuItem = menu.findItem(R.id.action_search);
        wishMenuItem = menu.findItem(R.id.client_dates);
        mergeClientsMenuItem = menu.findItem(R.id.merge_clients);
        importMenuItem = menu.findItem(R.id.import_from_file);
        exportMenuItem = menu.findItem(R.id.export_to_file);
        resetBalanceMenuItem = menu.findItem(R.id.reset_balance);
        selectAllMenuItem = menu.findItem(R.id.select_all);
        sortMenuItem = menu.findItem(R.id.sort);
        manageGroupsMenuItem = menu.findItem(R.id.manage_groups);
        fromCallsMenuItem = menu.findItem(R.id.add_from_last_calls);
        fromPhoneBookMenuItem = menu.findItem(R.id.add_from_phonebook);
        sendGroupSMSMenuItem = menu.findItem(R.id.send_group_sms);
        sendGroupSMS_SMenuItem = menu.findItem(R.id.send_group_sms_s);

        moreForStatisticsMenuItem = menu.findItem(R.id.moreForStatistics);
        manageGroupsStatMenuItem = menu.findItem(R.id.manage_groups_stat);
        addToGroupsStatMenuItem = menu.findItem(R.id.add_to_group_stat);
        selectAllStatMenuItem = menu.findItem(R.id.select_all_stat);

        boolean result = super.onCreateOptionsMenu(menu);
        // setMode rebuilds the spinner through setFormTitle, so it has to run before
        // setTitleByCategory searches the spinner adapter.
        setMode(externalRequest == REQUEST_SEARCH ? MODE_SELECT : MODE_BROWSE);
        // For the urgent list the category is built directly; loading depends only on its id.
        if (openType == CATEGORY_URGENT_NO_APPEAL) {
            onTitleSpinnerItemSelected(new ClientCategory(CATEGORY_URGENT_NO_APPEAL, "Hello2"));
        }
        setTitleByCategory(startCategory);
        updateMainActionButton();
        // The search helper is attached to the menu only after every menu item exists.
        if (listSearchHelper != null) listSearchHelper.init(menu, 0);
        return result;
    }

    /**
     * Searches the spinner adapter for the entry with this id and uses index 0 if none matches. A
     * non-zero stateSelect wins over the search. Example: id -8 at index 5 selects 5, but with
     * stateSelect 3 index 3 is selected.
     */
    private void setTitleByCategory(int category) {
        int categoryIndex = 0;
        for (int i = 0; i < titleSpinner.getAdapter().getCount(); i++) {
            if (((ClientCategory) titleSpinner.getAdapter().getItem(i)).id == category) {
                categoryIndex = i;
                break;
            }
        }
        if (stateSelect == 0) {
            setTitleSpinnerSelectedIndex(categoryIndex);
        } else {
            setTitleSpinnerSelectedIndex(stateSelect);
        }
    }

    private void updateMainActionButton() {
        // Does nothing before a category is chosen, because the visibility rules below depend on
        // it.
        if (currentSelectionCategory == null) return;
        boolean needSelect = canUseMessengers && installedMessengersCount != 0
                && this.externalRequest == REQUEST_SEARCH && selectedClientsHash.size() == 0;
        // Together these two assignments show the main button only when at least one client is
        // selected in a REQUEST_SEARCH screen that has no statistics item and no openType.
        boolean isMainActionButtonVisible = statisticsItem == null && openType == Integer.MIN_VALUE
                && (!listSearchHelper.isOpen() || selectedClientsHash.size() != 0);
        isMainActionButtonVisible = isMainActionButtonVisible && selectedClientsHash.size() != 0
                && externalRequest == REQUEST_SEARCH;
        // The messenger button needs picker mode, usable messengers, no selection and one of four
        // categories: recent calls, last visits, phone book or all clients.
        needSelect = needSelect && (
                currentSelectionCategory.id == CATEGORY_LAST_CALLS
                        || currentSelectionCategory.id == CATEGORY_LAST_VISITS
                        || currentSelectionCategory.id == CATEGORY_PHONEBOOK
                        || currentSelectionCategory.id == CATEGORY_ALL_CLIENTS);

        setMainActionButtonVisible(isMainActionButtonVisible);
        if (isMainActionButtonVisible) {
            ((ImageView) findViewById(R.id.mainActionButton)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_mark));
            // onAddActionButton reads this tag to decide whether the button adds clients or starts
            // a search.
            findViewById(R.id.mainActionButton).setTag(R.drawable.check_mark);
        }

        boolean visibleMSGButton = needSelect;
        messengersActionButton.setVisibility(visibleMSGButton ? View.VISIBLE : View.GONE);
        // Hiding the messenger button also collapses its expanded row of buttons.
        if (!visibleMSGButton) moreButtonsContainer.setVisibility(View.GONE);

        // Delete is offered only for lists of stored clients with a selection; it is hidden for
        // recent calls, SMS, archived, last visits, phone book and the awaiting list.
        if (deleteMenuItem != null)
            deleteMenuItem.setVisible(selectedClientsHash.size() > 0 && currentSelectionCategory.id != CATEGORY_LAST_CALLS
                    && currentSelectionCategory.id != CATEGORY_LAST_SMS && currentSelectionCategory.id != CATEGORY_ARCHIVED
                    && currentSelectionCategory.id != CATEGORY_LAST_VISITS
                    && currentSelectionCategory.id != CATEGORY_PHONEBOOK
                    && openType != CATEGORY_AWAITING);

        // The cancel chip shows how many clients are selected and hides when the selection is
        // empty.
        if (selectedClientsHash.size() > 0) {
            cancelBtn.setVisibility(View.VISIBLE);
            selectTxt.setText(String.valueOf(selectedClientsHash.size()));
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Accounts for which isMarketolog() is true see a no-permissions message for every menu
        // item and reach no action.
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions));
            return super.onOptionsItemSelected(item);
        }
        if (!canProcessMenuClick()) return super.onOptionsItemSelected(item);
        // Reapplies the saved spinner index before handling the item.
        if (stateSelect != 0) setTitleSpinnerSelectedIndex(stateSelect);
        switch (item.getItemId()) {
            case R.id.action_add:
            case R.id.actionAddNewClient:
                startAddClients();
                break;
            case R.id.action_delete:
                // Passes a copy of the selection to the delete service. The callback removes from
                // the visible list only the clients whose status became STATUS_DELETED; the rest
                // stay listed.
                new ClientServices().delete(this, new ArrayList<>(Arrays.asList(
                                selectedClientsHash.toArray(
                                        new ClientSynchEntity[selectedClientsHash.size()])
                        )),
                        () -> {
                            for (ClientSynchEntity clientSynchEntity : selectedClientsHash) {
                                if (clientSynchEntity.status == ClientSynchEntity.STATUS_DELETED)
                                    clientList.remove(clientSynchEntity);
                            }
                            selectedClientsHash.clear();
                            mClientSearchAdapter.notifyDataSetChanged();
                            updateMainActionButton();
                        });
                break;
            case R.id.cancelNewClient:
                TrackUtils.onAction(this, "menuClick", "id", "cancelNewClient");
                setMode(externalRequest == REQUEST_SEARCH ? MODE_SELECT : MODE_BROWSE);
                return true;
            case R.id.manage_groups:
            case R.id.manage_groups_stat:
                // The boolean that choosePackOperation passes to manageClientGroups selects
                // between adding and removing groups.
                if (!selectedClientsHash.isEmpty())
                    PreferenceServiceListActivity.choosePackOperation(this, "", this::manageClientGroups);
                return true;
            case R.id.add_from_last_calls:
                startDefineContacts(1);
                return true;
            case R.id.add_from_phonebook:
                // Reuses the hint-button path by setting its tag to "add", which asks for contacts
                // permission before defining contacts.
                hintActionButton.setTag("add");
                onHintActionButtonClick();
                return true;
            case R.id.merge_clients:
                mergeContacts();
                break;
            case R.id.client_dates:
                if (PaymentLogic.canUseWishes(this))
                    startActivity(new Intent(this, AllClientsDatesListActivity.class));
                break;
            case R.id.import_from_file:
                // A negative request code means no result is delivered back to this screen.
                if (!AccountServices.isProfileFilled())
                    startActivityForResult(new Intent(this, PreferenceGeneralActivity.class), -1);
                else {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("target", HelpActivity.WEB_IMPORT_CLIENT_PAGE);
                    startActivity(intent);
                }
                break;
            case R.id.export_to_file:
            case R.id.export_to_file_stat:
                doExport();
                break;
            case R.id.reset_balance:
                resetBalanceForSelectedClients();
                break;
            case R.id.sort:
                pickSortType();
                break;
            case R.id.select_all_stat:
            case R.id.select_all:
                // Selects everything unless everything is already selected, in which case it
                // clears the selection. Example: 4 of 10 selected selects all 10; 10 of 10
                // selected clears all.
                selectAllClients(clientList.size() != selectedClientsHash.size());
                updateMenuItems(mode);
                break;
            case R.id.add_to_group_stat:
                addSelectedClientsToGroups();
                return true;
            case R.id.send_group_sms:
                // Sends to the current list, or to the selection when one exists; send_group_sms_s
                // uses the statistics set instead.
                startSendSmsPackWorkflow(getClientSynchEntityList());
                return true;
            case R.id.send_group_sms_s:
                startSendSmsPackWorkflow(getStatisticsContacts());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void manageClientGroups(boolean selectedAction) {
        // Collects the picked group ids and does nothing when none were picked. Otherwise it adds
        // or removes those ids on every selected client, saves them, clears the selection and
        // reloads the current category.
        ClientEditCommonPageFragment.selectClientGroups(this, "", false, null,
                (pair, selectedList) -> {
                    List<Integer> ids = new ArrayList<>();
                    for (ClientCategory category : pair) {
                        ids.add(category.id);
                    }
                    if (ids.isEmpty()) return;
                    List<ClientSynchEntity> updatedClients = new ArrayList<>();
                    for (ClientSynchEntity client : selectedClientsHash) {
                        if (selectedAction) {
                            client.addCategories(ids);
                        } else {
                            client.removeCategories(ids);
                        }
                        updatedClients.add(client);
                    }
                    new ClientServices().insertOrUpdate(new ArrayList<>(selectedClientsHash));
                    selectedClientsHash.clear();
                    mClientSearchAdapter.notifyDataSetChanged();
                    onTitleSpinnerItemSelected(currentSelectionCategory);
                    updateMainActionButton();
                    GUIUtils.makeSnack(ClientSearchActivity.this, getString(R.string.operation_succeed));
                });
    }

    private void pickSortType() {
        // Builds (index, label) pairs from the string array. The index is compared with
        // ClientsDA.SORT_TYPE_BALANCE, so array positions match the sort-type constants, and the
        // balance entry is left out when balances are off.
        List<Pair<Integer, String>> sortTypeList = new ArrayList<>();
        int useBalance = SettingsServices.getUseBalance();
        final String[] modeList = this.getResources().getStringArray(R.array.client_sort_types);
        for (int i = 0; i < modeList.length; i++) {
            if (i == ClientsDA.SORT_TYPE_BALANCE && useBalance == ClientBalanceServices.TYPE_NONE) continue;
            sortTypeList.add(new Pair<>(i, modeList[i]));
        }

        new CustomAlertDialog<Pair<Integer, String>>().setUp(this, sortTypeList,
                (pair, view) -> {
                    TextView titleText = view.findViewById(R.id.titleTextView);
                    titleText.setText(pair.second);
                }, (list) -> {
                    if (list != null && list.size() > 0) {
                        // The sort type is stored at once, but the list reloads only after
                        // pickSortOrder gets an answer.
                        this.currentSortType = list.get(0).first;
                        pickSortOrder();
                    }
                })
                .show();
    }
    private void pickSortOrder() {
        // Offers the first two labels of the sort_orders array with values 0 and 1, then reloads
        // the stored-client list using the chosen type and order.
        List<Pair<Integer, String>> sortTypeList = new ArrayList<>();
        final String[] modeList = this.getResources().getStringArray(R.array.sort_orders);
        sortTypeList.add(new Pair<>(0, modeList[0]));
        sortTypeList.add(new Pair<>(1, modeList[1]));

        new CustomAlertDialog<Pair<Integer, String>>().setUp(this, sortTypeList,
                (pair, view) -> {
                    TextView titleText = view.findViewById(R.id.titleTextView);
                    titleText.setText(pair.second);
                }, (list) -> {
                    if (list != null && list.size() > 0) {
                        currentSortOrder = list.get(0).first;
                        startLoadThread(this::getClientSynchEntityList, useAppeal);
                    }
                })
                .show();
    }


    private void resetBalanceForSelectedClients() {
        // The background thread gets a copy of the selection, so clearing or changing the live set
        // does not change which balances are reset.
        final HashSet<ClientSynchEntity> selectedClients = new HashSet<>(selectedClientsHash);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientServices.resetBalance(selectedClients);
                Handler uiHandler = new Handler(Looper.getMainLooper());
                // The adapter refresh is posted to the main looper because adapters must be
                // notified on the UI thread. The null check covers an adapter that onDestroy has
                // already dropped.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mClientSearchAdapter != null) mClientSearchAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();

    }

    private void selectAllClients(boolean select) {
        // Rebuilds the set and sets _selected on each row of clientList, then refreshes the rows
        // and buttons.
        selectedClientsHash.clear();
        if (select) selectedClientsHash.addAll(clientList);
        for (ClientSynchEntity client : clientList) {
            client._selected = select;
        }
        mClientSearchAdapter.notifyDataSetChanged();
        updateMainActionButton();
    }

    private void mergeContacts() {
        // Merging needs at least two clients: with none selected nothing happens, and with one a
        // hint dialog is shown.
        if (selectedClientsHash.size() == 0) return;
        if (selectedClientsHash.size() == 1) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok},
                    getString(R.string.select_two_or_more_contacts), null, true);
            return;
        }
        doMergeContacts();
    }

    private void doMergeContacts() {
        // If all selected clients have the same String.valueOf text, the first one becomes the
        // main contact without asking. Example: "Ann" and "Ann" merge at once, while "Ann" and
        // "Anna" open a picker for the main contact.
        ArrayList<ClientSynchEntity> mergeArray = new ArrayList<>(selectedClientsHash);
        boolean allAreTheSame = true;
        String firstText = String.valueOf(mergeArray.get(0));
        for (int i = 1; i < mergeArray.size(); i++) {
            if (!TextUtils.equals(firstText, String.valueOf(mergeArray.get(i)))) {
                allAreTheSame = false;
                break;
            }
        }
        if (!allAreTheSame) {
            new CustomAlertDialog<ClientSynchEntity>().setUp(this, mergeArray,
                            (selected) -> {
                                if (selected != null && selected.size() > 0) {
                                    startMerge(mergeArray, selected.get(0));
                                }
                            })
                    .setTitle(getString(R.string.select_main_contact)).show();
        } else {
            startMerge(mergeArray, mergeArray.get(0));
        }
    }

    private void startMerge(ArrayList<ClientSynchEntity> mergeArray, ClientSynchEntity selectedMain) {
        // The editor receives the main client and the whole merge list; its MERGE_CONTACTS result
        // reloads the current category.
        Intent intent = new Intent(this, ClientEditActivity.class);
        intent.putExtra("client", selectedMain);
        intent.putParcelableArrayListExtra("mergeArray", mergeArray);
        startActivityForResult(intent, MERGE_CONTACTS);
    }

    private void startSendSmsPackWorkflow(List<ClientSynchEntity> contacts) {
        // Checks run in order: list present, messaging allowed, trial or subscription, at least
        // one client with a pipe, this device set as the auto-SMS device, then a confirmation when
        // more than 20 recipients remain.
        if (contacts == null) return;
        PaymentLogic.checkOnSaveMessage();
        if (!PaymentLogic.canUseMessagesExt(this)) return;
        if (!PaymentLogic.isTrialPeriod() && !PaymentLogic.hasAnySubscription()) {
            PaymentLogic.warnHigherSubscriptionRequired(this, false);
            return;
        }
        List<ClientSynchEntity> contactsToSend = new ArrayList<>(contacts);
        // Iterates backwards so that remove(i) does not skip the element that shifts into position
        // i. The filtered list is used only for the count checks; showSendMessage gets the list
        // passed in.
        for (int i = contactsToSend.size() - 1; i >= 0; i--) {
            if (contactsToSend.get(i).getPipes() == MessageSynchEntity.PIPE_NONE) contactsToSend.remove(i);
        }
        if (contactsToSend.size() == 0) {
            GUIUtils.makeSnack(this, getString(R.string.no_clients_result));
            return;
        }
        String lastDeviceId = DeviceServices.getDeviceId();
        String deviceId = SettingsServices.get("autosms_device", null);
        // Sending requires the "autosms_device" setting to match this device's id; otherwise the
        // dialog offers the notification settings instead.
        if (!TextUtils.equals(deviceId, lastDeviceId)) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new String[]{getString(R.string.cancel), null,
                            getString(R.string.setup_title)},
                    getString(R.string.new_device_setup_sms), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object value) {
                            ClientSearchActivity.this.startActivity(new Intent(ClientSearchActivity.this,
                                    PreferenceNotificationsActivity.class));
                        }
                    }, true);
            return;
        }
        if (contactsToSend.size() > 20) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no,
                            0, R.string.yes},
                    getString(R.string.mass_message_send_warning), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object value) {
                            showSendMessage(contacts);
                        }
                    }, true);
            return;
        }
        showSendMessage(contacts);

    }

    private void showSendMessage(List<ClientSynchEntity> contacts) {
        // Sorts the given list in place by name, with empty names first. Example: ["Bob", "",
        // "Al"] becomes ["", "Al", "Bob"]. Finishing in the dialog deselects all clients.
        Collections.sort(contacts, (lhs, rhs) -> TextUtils.isEmpty(lhs.name) ? (TextUtils.isEmpty(rhs.name) ? 0 : -1)
                : TextUtils.isEmpty(rhs.name) ? 1 : lhs.name.compareTo(rhs.name));
        SendMessageDialog2 dialog = new SendMessageDialog2();
        dialog.setInitialChecked(true);
        dialog.setCancelable(true)
                .show(this,
                        new ArrayList<>(contacts), null, SmsHelper.getSMSTempateForInvite(), (entity) -> selectAllClients(false));
    }

    private void addSelectedClientsToGroups() {
        // Uses the two-argument callback below, which always adds groups and never removes them.
        ClientEditCommonPageFragment.selectClientGroups(this, "", false, null,
                this::onClientGroupsSelected);
    }

    private void onClientGroupsSelected(List<ClientCategory> selectedCategories, Object tag) {
        onClientGroupsSelected(selectedCategories, true);
    }

    private void onClientGroupsSelected(List<ClientCategory> selectedCategories, boolean do_add) {
        // Groups are stored as a ';'-separated string. It is split into a set, the empty token
        // from the leading ';' is dropped, the ids are added or removed, and the string is rebuilt
        // with ';' at both ends. Example: ";3;7;" plus 5 gives the ids 3, 5 and 7 in set order.
        // The selection is then cleared and saved.
        Set<String> groupIds = new HashSet<>();
        for (ClientCategory category : selectedCategories) {
            groupIds.add(category.getId());
        }
        for (ClientSynchEntity entity : selectedClientsHash) {
            Set<String> entityGroups = TextUtils.isEmpty(entity.categories) ? new HashSet<>()
                    : new HashSet<>(Arrays.asList(entity.categories.split(";") ));
            entityGroups.remove("");
            if (do_add) entityGroups.addAll(groupIds);
            else for (String groupId : groupIds) {
                entityGroups.remove(groupId);
            }

            entity.setCategories(";" + StringUtils.join(entityGroups, ";") + ";");
            entity._selected = false;
        }
        new ClientServices().insertOrUpdate(new ArrayList<>(selectedClientsHash));
        selectedClientsHash.clear();
        mClientSearchAdapter.notifyDataSetChanged();
        updateMainActionButton();
        GUIUtils.makeSnack(this, getString(R.string.operation_succeed));
    }

    @OnClick(R.id.hintActionButton)
    @Optional
    public void onHintActionButtonClick() {
        // Acts on the tag set in LoadDataTask: "add" defines contacts, "last_contacts" retries the
        // call log, "dialer" opens a caller app or its store page, and any other tag asks for the
        // automation API to be installed; the last two close the screen.
        if ("add".equals(hintActionButton.getTag())) {
            // With a null callback, a permission granted from this dialog does not continue the
            // action, so the user taps again.
            if (!checkContactPermissions(null))
                return;
            ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.define_permissions_in_settings,
                    R.string.define_contact_permissions_in_settings, this::startDefineContacts, 0);
        } else if ("last_contacts".equals(hintActionButton.getTag())) {
            lastPhoneContacts = null;
            // Clearing the call cache and this flag before reselecting recent calls makes the call
            // log load again.
            ExtendedPreferences.setBool(this, "ASK_FOR_READ_CALL_LOG", false);
            onTitleSpinnerItemSelected(new ClientCategory(CATEGORY_LAST_CALLS, "Hello2"));
        } else if ("dialer".equals(hintActionButton.getTag())) {
            if (StoreSpecificUtils.isCallerInfoInstalled()) PhoneUtils.startCallerInfo(this, false);
            else GUIUtils.goToGooglePlay(this, "phonedialer.gnom.guru");
            finishCancel();
        } else {
            PhoneUtils.askForGnomApiInstall(this);
            finishCancel();
        }
    }

    private void doExport() {
        // The export list is the statistics set in statistics mode, or the current stored-client
        // list; in both cases a non-empty selection replaces the whole list.
        new CustomProgressDialog(this)
                .setText(getString(R.string.load_data_from_server_progress))
                .setCancelableDialog(true)
                .setFactory(() -> {
                    String result = null;
                    try {
                        List<ClientSynchEntity> toExport = null;
                        StatisticsSynchEntity statistics = null;
                        if (statisticsItem != null && getStatisticsContacts().size() > 0) {
                            toExport = selectedClientsHash.size() == 0
                                    ? statisticsContacts : new ArrayList<>(selectedClientsHash);
                            statistics = statisticsItem;
                        } else if ((clientSynchEntityList != null || getClientSynchEntityList() != null)
                                && clientSynchEntityList.size() > 0) {
                            toExport = selectedClientsHash.size() == 0
                                    ? clientSynchEntityList : new ArrayList<>(selectedClientsHash);
                            statistics = new StatisticsSynchEntity();
                            // Built-in categories below -1 give the title "Clients"; all clients
                            // and user groups give "clients_of_" plus the category title. Example:
                            // id -2 gives "Clients", and group id 4 gives "clients_of_" followed
                            // by its title.
                            statistics.title = currentSelectionCategory == null
                                    || currentSelectionCategory.id < CATEGORY_ALL_CLIENTS
                                    ? "Clients" : "clients_of_" + currentSelectionCategory.getTitle();
                        }
                        final String title = statistics == null ? "Report" : statistics.title;
                        TrackUtils.onAction(this, "ExportStart", "title", title);
                        result = ExportUtils.doExcelExport(this, toExport, title, (fileName) -> {
                            TrackUtils.onAction(this, "ExportSendStart");
                            ExportUtils.sendResult(this, fileName, title, new ArrayList<>());
                            TrackUtils.onAction(this, "ExportSendFinish");
                        });
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    } finally {
                        // The result is reported on the UI thread from finally, so the final
                        // tracking event is sent even after a failed export; a message is shown
                        // only when the result is non-empty.
                        String finalResult = result;
                        runOnUiThread(() -> {
                            try {
                                TrackUtils.onAction(this, "ExportDone", "res", finalResult);
                                if (!TextUtils.isEmpty(finalResult))
                                    GUIUtils.makeSnack(this, finalResult);
                            } catch (Exception e) {
                                ErrorServices.save(e);
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * The tag is an Integer add type: the hint button passes 0 and the menu passes 1. The method
     * returns null to fit the callback signature.
     */
    private String startDefineContacts(Object tag) {
        defineClientsInPhoneBook((Integer) tag, this::onDefinedFromPhone);
        return null;
    }

    private void defineClientsInPhoneBook(int addType, Func1<Integer, String> onAddFinish) {
        ClientServices services = new ClientServices();
        // When a user group is shown, defined contacts are added to that group; otherwise they are
        // defined as clients without a group.
        if (currentSelectionCategory.id >= 0) {
            services.defineClientsToGroup(this, addType, currentSelectionCategory.id, onAddFinish);
        } else {
            services.defineClientsFromPhone(this, addType, onAddFinish);
        }
    }

    private String onDefinedFromPhone(int result) {
        // A successful definition reloads the current category so the new clients appear.
        if (result == RESULT_OK) onTitleSpinnerItemSelected(currentSelectionCategory);
        return null;
    }

    private void setMode(int action) {
        mode = action;
        // updateMenuItems returns false on every path, and an exception there is only printed, so
        // setFormTitle runs in all cases.
        try {
            if (updateMenuItems(action)) return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        setFormTitle(action);
    }

    private boolean updateMenuItems(int action) {
        // Changes nothing before the menu is created, because overflowMenuItem is still null then.
        boolean isAdmin = ChildAccountEntity.getCurrent().isAdmin();
        if (overflowMenuItem != null) {
            switch (action) {
                case MODE_SELECT:
                case MODE_BROWSE:
                    ClientCategory category = (ClientCategory) getTitleSpinnerSelected();
                    // The overflow menu is for admins outside statistics and fixed-list screens,
                    // either in browse mode or while all clients are listed.
                    overflowMenuItem.setVisible(isAdmin
                            && statisticsItem == null && openType == Integer.MIN_VALUE
                            && (externalRequest == REQUEST_BROWSE
                            || (category != null && category.id == CATEGORY_ALL_CLIENTS)));
                    moreForStatisticsMenuItem.setVisible(statisticsItem != null);
                    cancelEditClientItem.setVisible(false);
                    actionAddNewClient.setVisible(false);
                    searchMenuItem.setVisible(statisticsItem == null && openType == Integer.MIN_VALUE);
                    break;
                case MODE_CLIENTS_LIST:
                    // This branch is reached only from onTitleSpinnerItemSelected, after
                    // currentSelectionCategory has been set.
                    overflowMenuItem.setVisible(canSeeContacts && currentSelectionCategory.id != CATEGORY_CLIENTS_STATISTICS);
                    moreForStatisticsMenuItem.setVisible(currentSelectionCategory.id == CATEGORY_CLIENTS_STATISTICS);
                    cancelEditClientItem.setVisible(false);
                    actionAddNewClient.setVisible(false);
                    if (searchMenuItem != null)
                        searchMenuItem.setVisible(currentSelectionCategory.id != CATEGORY_CLIENTS_STATISTICS);
                    break;
                case MODE_MULTI_SELECT:
                    overflowMenuItem.setVisible(false);
                    moreForStatisticsMenuItem.setVisible(false);
                    cancelEditClientItem.setVisible(false);
                    actionAddNewClient.setVisible(false);
                    searchMenuItem.setVisible(false);
                    break;
            }
        }
        boolean isCategorySelected = currentSelectionCategory != null && currentSelectionCategory.id >= 0;
        if (fromCallsMenuItem != null && currentSelectionCategory != null) {
            // "Special" means a built-in category below -1 other than last visits; group and merge
            // actions are hidden for those lists.
            boolean isSpecialCategorySelected = currentSelectionCategory.id < CATEGORY_ALL_CLIENTS && currentSelectionCategory.id != CATEGORY_LAST_VISITS;
            fromCallsMenuItem.setVisible(!isCategorySelected && selectedClientsHash.size() == 0);
            fromPhoneBookMenuItem.setVisible(false && !isCategorySelected && selectedClientsHash.size() == 0);
            sendGroupSMSMenuItem.setVisible(true);
            sendGroupSMS_SMenuItem.setVisible(true);
            manageGroupsMenuItem.setVisible(!isSpecialCategorySelected && selectedClientsHash.size() > 0);
            addToGroupsStatMenuItem.setVisible(selectedClientsHash.size() > 0);
            wishMenuItem.setVisible(!isSpecialCategorySelected && selectedClientsHash.size() == 0);
            mergeClientsMenuItem.setVisible(!isSpecialCategorySelected && selectedClientsHash.size() > 0);
            importMenuItem.setVisible(!isSpecialCategorySelected && ChildAccountEntity.isCurrentAccount(0));
            exportMenuItem.setVisible(!isSpecialCategorySelected && ChildAccountEntity.isCurrentAccount(0));
            resetBalanceMenuItem.setVisible(!isSpecialCategorySelected && SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_NONE && selectedClientsHash.size() > 0);
        } else {
            if (importMenuItem != null) importMenuItem.setVisible(ChildAccountEntity.isCurrentAccount(0));
            if (exportMenuItem != null) exportMenuItem.setVisible(ChildAccountEntity.isCurrentAccount(0));
        }
        // Sorting applies only to the all-clients query, so the item shows only for that category.
        if (sortMenuItem != null)
            sortMenuItem.setVisible(currentSelectionCategory != null && currentSelectionCategory.id == CATEGORY_ALL_CLIENTS);

        updateMainActionButton();
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After an edit, the cached export and statistics lists are dropped so they reload. The
        // edited client replaces the old one at the same position, or is removed if it was
        // deleted; when it cannot be found, the category reloads.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == EDIT_CLIENT) {
                try {
                    if (clientSynchEntityList != null) {
                        clientSynchEntityList.clear();
                        clientSynchEntityList = null;
                    }
                    if (statisticsContacts != null) {
                        statisticsContacts.clear();
                        statisticsContacts = null;
                    }
                    if (clientList != null) {
                        // indexOf matches against currentEntity, which a row tap set before the
                        // editor was opened.
                        int clientPosition = clientList.indexOf(currentEntity);
                        ClientSynchEntity retaled = data.getParcelableExtra("client");
                        if (clientPosition > -1 && retaled != null) {
                            clientList.remove(clientPosition);
                            if (retaled.status == ClientSynchEntity.STATUS_DELETED) {
                                selectedClientsHash.clear();
                                mClientSearchAdapter.notifyDataSetChanged();
                            } else {
                                clientList.add(clientPosition, retaled);
                                mClientSearchAdapter.notifyItemChanged(clientPosition, retaled);
                            }
                        } else {
                            onTitleSpinnerItemSelected(currentSelectionCategory);
                        }
                    } else {
                        onTitleSpinnerItemSelected(currentSelectionCategory);
                    }
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
            } else if (requestCode == MERGE_CONTACTS
                    || (requestCode == NEW_CLIENT && externalRequest == REQUEST_BROWSE)) {
                setMode(externalRequest == REQUEST_SEARCH ? MODE_SELECT : MODE_BROWSE);
                selectedClientsHash.clear();
                onTitleSpinnerItemSelected(currentSelectionCategory);
            }
        }
        if (requestCode == NEW_CLIENT) {
            try {
                // In picker mode a newly created client is returned to the caller at once with
                // result -1 (RESULT_OK), whenever the editor sent data back.
                if (externalRequest == REQUEST_SEARCH && data != null) {
                    Bundle b = data.getExtras();
                    currentEntity = (ClientSynchEntity) b.get("client");
                    closeWithSuccess(-1);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        } else if (requestCode == MANAGE_CLIENT_GROUPS) {
            try {
                setFormTitle(mode);
            } catch (Exception exc) {
                TrackUtils.onAction(this, "onActivityResult", exc);
            }
        }
    }

    private void terminateBackgroudLoadTasks() {
        // cancel(true) may interrupt the worker thread; the fields are nulled so the next start
        // does not cancel a finished task again.
        if (getCompatibleClientsTask != null) {
            getCompatibleClientsTask.cancel(true);
            getCompatibleClientsTask = null;
        }
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    private void onFetchedCompatibleData(List<ClientSynchEntity> result, String text) {
        if (mainScrollView != null) {
            // A null result from a failed fetch leaves the list unchanged. clientList is the list
            // handed to the adapter in initAdapter, so it is refilled in place and not replaced.
            if (result != null) {
                if (clientList != null) {
                    clientList.clear();
                    clientList.addAll(result);
                }
                if (mClientSearchAdapter != null)
                    mClientSearchAdapter.notifyDataSetChanged();
                if (noResultTextView != null)
                    noResultTextView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                // An empty result keeps the text for prefilling a new client and shows the add-new
                // action.
                if (result.size() == 0) {
                    dataSearch = text;
                    actionAddNewClient.setVisible(true);
                }
            }
        }
        if (startHintLayout != null)
            startHintLayout.setVisibility(View.GONE);
    }

    private List<ClientSynchEntity> fetchCompatibleData(int requestCode, String text) {
        // Runs on the background thread of FetchCompatibleTask. Empty text gives an empty list at
        // once, and any failure returns null so the previous rows stay.
        List<ClientSynchEntity> result = new ArrayList<>();
        if (TextUtils.isEmpty(text)) return result;
        Map<String, String> specialDiagram = new HashMap<>();
        specialDiagram.put("Search", text);
        ClientsDA clientsDataAccessLayer = ClientsDA.getInstance();
        // While browsing, every search starts from a fresh currentEntity with the price-category
        // discount applied.
        if (mode == MODE_BROWSE) {
            currentEntity = new ClientSynchEntity();
            currentEntity.setupDiscount(SettingsServices.getBool("prefs_price_cat", false));
        }
        try {
            // The SMS list is filtered in memory by a case-insensitive substring of name, phone or
            // message text. All other categories query the database for up to 300 matches, with
            // archived clients searched only in the archived category.
            if (currentSelectionCategory.id == CATEGORY_LAST_SMS) {
                String substring = text.toLowerCase();
                for (ClientSynchEntity client : lastSmsContacts) {
                    if (client.name.toLowerCase().contains(substring)
                            || client.phone.toLowerCase().contains(substring)
                            || client.descr.toLowerCase().contains(substring)) {
                        result.add(client);
                    }
                }
                specialDiagram.put("type", "sms");
            } else {
                specialDiagram.put("type", "all");
                result = clientsDataAccessLayer.getClientsByRawText(text, 300, currentSelectionCategory.id == CATEGORY_ARCHIVED);
            }
        } catch (Exception e) {
            TrackUtils.onAction(this, "Fetch", e);
            return null;
        }
        TrackUtils.onActionSpecial(this, "fetchCompatible", specialDiagram);
        // Only picker screens that allow non-clients merge in matching call-log and phone-book
        // contacts.
        if (externalRequest == REQUEST_SEARCH && !searchClientsOnly)
            addFromJournalContacts(result, text, requestCode);
        TrackUtils.onActionSpecial(this, "fetchCompatibleDone", specialDiagram);

        return result;
    }

    private void addFromJournalContacts(List<ClientSynchEntity> result, String text, int requestCode) {
        try {
            List<ClientSynchEntity> last = getLastPhoneContacts();
            if (result == null) result = new ArrayList<>();
            if (last == null) last = new ArrayList<>();
            // Maps each phone of the stored results, split on ';', to its client, so a device
            // contact with the same phone string is not added twice.
            Hashtable<String, ClientSynchEntity> check = new Hashtable<>(result.size() + last.size());
            for (ClientSynchEntity client : result) {
                String[] phones = client.phone.split(";");
                for (String onePhone : phones) {
                    check.put(onePhone, client);
                }
            }
            putContactsToList(last, result, requestCode, text, check);
            if (text.length() >= MIN_SYMBOLS_TO_SEARCH) {
                text.substring(0, 1);
                // Text made only of phone symbols is also looked up by number; every search of at
                // least three characters is looked up by name, each lookup capped at 30.
                if (PhoneUtils.phoneSymbolsPattern.matcher(text).matches()) {
                    List<ClientSynchEntity> contacts = PhoneUtils.getPhoneContactsByPhone(this, new String[]{text}, null, 30);
                    putContactsToList(contacts, result, requestCode, text, check);
                }
                List<ClientSynchEntity> contacts = PhoneUtils.getPhoneContactsByName(this, new String[]{text}, null, 30);
                putContactsToList(contacts, result, requestCode, text, check);
                // With full tracking on, up to 51 result rows (phone, name, id) are logged: the
                // counter is checked only after each append.
                if (AccountUtils.getTrackAllActions()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    int i = 0;
                    for (ClientSynchEntity client : result) {
                        stringBuilder.append("\n")
                                .append(client.getPhone()).append(":").append(client.getName(this))
                                .append(":").append(client.getId());
                        i++;
                        if (i > 50) break;
                    }
                    TrackUtils.onActionSpecial(this, "Done", "list", stringBuilder.toString());
                }
            }
        } catch (SecurityException e) {
            TrackUtils.onAction(this, "addFromJournalContacts", e);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private synchronized void putContactsToList(List<ClientSynchEntity> sourceContacts, List<ClientSynchEntity> destContacts, int requestCode, String text, Hashtable<String, ClientSynchEntity> check) {
        // Null names and phones become "" so the matching below cannot fail. Names are compared
        // upper-case, and phones with a plain contains on the upper-cased text.
        if (sourceContacts == null) return;
        List<ClientSynchEntity> needForPhoneUpdate = new ArrayList<>();
        text = text.toUpperCase();
        for (ClientSynchEntity client : sourceContacts) {
            if (client.name == null) client.name = "";
            if (client.phone == null) client.phone = "";
            if (client.name.toUpperCase().contains(text) || client.phone.contains(text)) {
                // A new phone adds the contact and registers it, so later sources skip it.
                // Example: searching "ann" adds "Anna" +100 from recent calls, and the same number
                // found again by the name search is skipped.
                ClientSynchEntity received = check.get(client.phone);
                if (received == null) {
                    destContacts.add(client);
                    check.put(client.phone, client);
                } else if (!TextUtils.isEmpty(received.id) && TextUtils.isEmpty(client.id)) {
                    needForPhoneUpdate.add(received);
                }
            }
        }
        PhoneUtils.checkUpdatedPhonebookContacts(this, needForPhoneUpdate, false);
    }


    private boolean doOnSingleClientSelected() {
        // Picker screens return the tapped client; browse screens open it in the editor, whose
        // EDIT_CLIENT result updates the row.
        if (externalRequest == REQUEST_SEARCH) {
            closeWithSuccess(RESULT_OK);
        } else {
            startClientEdit(currentEntity, EDIT_CLIENT);
        }
        return true;
    }

    private void startClientEdit(ClientSynchEntity currentEntity, int nextRequestCode) {
        // Refreshes the client from the phone book and then from the database by id; if no stored
        // row exists, the passed object is edited as it is.
        if (currentEntity != null) {
            PhoneUtils.checkUpdatedPhonebookContacts(this, currentEntity);
            ClientSynchEntity refreshedEntity = ClientsDA.getInstance().getClientById(currentEntity.getId());
            if (refreshedEntity != null) currentEntity = refreshedEntity;
        }
        Intent intent = new Intent(this, ClientEditActivity.class);
        intent.putExtra("client", currentEntity);
        if (nextRequestCode == NEW_CLIENT) {
            // When PhoneUtils.correctPhoneNumber gives non-empty text, the failed search text
            // prefills the phone; otherwise it prefills the name.
            if (!TextUtils.isEmpty(dataSearch)) {
                if (!TextUtils.isEmpty(PhoneUtils.correctPhoneNumber(dataSearch)))
                    intent.putExtra("phone", dataSearch);
                else
                    intent.putExtra("name", dataSearch);
            }
            if (searchEventClient)
                intent.putExtra("searchEventClient", searchEventClient);
        }
        startActivityForResult(intent, nextRequestCode);
        dataSearch = "";
    }


    @Override
    public void onBackPressed() {
        GUIUtils.hideKeyboard(this);
        // Back first closes an open search field and only leaves the screen when no search is
        // open.
        if (listSearchHelper != null && listSearchHelper.isOpen()) {
            listSearchHelper.close();
        } else {
            super.onBackPressed();
        }
    }

    protected void closeWithSuccess(int result) {
        GUIUtils.hideKeyboard(this);
        try {
            ClientSynchEntity[] result_array;
            // A selection returns every selected client, each resolved through the adapter and
            // prepared; without a selection, a copy of currentEntity is prepared.
            if (!selectedClientsHash.isEmpty()) {
                result_array = new ClientSynchEntity[selectedClientsHash.size()];
                int arrPos = 0;
                for (ClientSynchEntity client : selectedClientsHash) {
                    result_array[arrPos] = mClientSearchAdapter.getClientEntity(client);
                    result_array[arrPos] = prepareSelectedContact(result_array[arrPos]);
                    arrPos++;
                }
            } else {
                result_array = new ClientSynchEntity[1];
                ClientSynchEntity clientCopy = (ClientSynchEntity) currentEntity.fullCopy();
                ClientSynchEntity preparedClient = prepareSelectedContact(clientCopy);
                // A messenger contact that could not be matched opens the clarification dialog,
                // which finishes the screen itself later.
                if (preparedClient == null && entityDataMask == null) {
                    startClarifyUserDialog(clientCopy);
                    return;
                }
                // entityDataMask is set only by startSelectSuitableFromClients; the client the
                // user picked takes over the messenger data of the unmatched contact and is saved.
                if (preparedClient != null && entityDataMask != null) {
                    preparedClient.copyTgData(entityDataMask);
                    new ClientServices().insertOrUpdate(preparedClient);
                    entityDataMask = null;
                }
                String socialData = getIntent().getStringExtra("socialData");
                if (socialData != null)
                    preparedClient.addSocialData(socialData, true);
                result_array[0] = preparedClient;
            }
            // The result code is passed through, and -1 equals RESULT_OK. On an exception the
            // screen stays open and the error is saved.
            finishWithFoundClient(result_array, result);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        TrackUtils.onActionSpecial(this, "closeWithSuccessDone");
    }

    private ClientSynchEntity prepareSelectedContact(ClientSynchEntity client) {
        // Unsaved contacts get an empty description, the default groups, the discount and an
        // appeal. Saved clients are only refreshed from the phone book and checked for bonuses.
        if (client.id == null) {
            client.descr = "";
            client.setCategories(ClientServices.getDefaultCategories());
            client.setupDiscount(SettingsServices.getBool("prefs_price_cat", false));
            client.setupAppeal();
            if (MessageServices.useTelegram()) {
                // With chat support on, a contact that has a chat id and chat data is matched to a
                // stored client: by phone when it has one, otherwise by chat id or user name.
                if (!getTelegramContactData(client))
                    return client;
                else {
                    ClientSynchEntity existing = null;
                    // A contact with a phone that matches no stored client is returned as a new
                    // client, so the name search below never runs for contacts with phones.
                    if (!TextUtils.isEmpty(client.phone)) {
                        existing = ClientsDA.getInstance().getClientByPhone(client.phone);
                        if (existing == null)
                            return client;
                    }
                    if (existing == null)
                        existing = ClientServices.getClientsByTelegramData(client.getTelegramId(), client.getTelegramUserName());
                    if (existing != null) {
                        existing.copyTgData(client);
                        new ClientServices().insertOrUpdate(existing);
                        return existing;
                    }
                    // Only an unambiguous name match is accepted; none or several return null,
                    // which makes closeWithSuccess ask the user.
                    List<ClientSynchEntity> existingList = getClientMatchingName(client.getTelegramDisplayName());
                    if (existingList.size() == 1) {
                        existing = existingList.get(0);
                        existing.copyTgData(client);
                        if (existing.id != null) new ClientServices().insertOrUpdate(existing);
                        return existing;
                    }
                    return null;
                }
            }
        } else {
            PhoneUtils.checkUpdatedPhonebookContacts(this, client);
            BonusServices.checkClient(client);
        }
        return client;
    }

    /**
     * The unmatched messenger contact held while the user picks a matching client in single-select
     * mode; closeWithSuccess consumes and clears it.
     */
    private ClientSynchEntity entityDataMask;

    private void startClarifyUserDialog(final ClientSynchEntity client) {
        // Offers the phone-book and stored clients whose name matches the chat display name, each
        // showing its single phone when it has one.
        List<ClientSynchEntity> existingList = getClientMatchingName(client.getTelegramDisplayName());
        if (!existingList.isEmpty()) {
            new CustomAlertDialog<ClientSynchEntity>()
                    .setUp(this, existingList, (entity, v) -> {
                        TextView mainTitle = v.findViewById(R.id.titleTextView);
                        mainTitle.setText(entity.name);
                        TextView subtitle = v.findViewById(R.id.subtitleTextView);
                        subtitle.setText(entity.getSinglePhone());
                        subtitle.setVisibility(TextUtils.isEmpty(entity.getSinglePhone()) ? View.GONE : View.VISIBLE);
                    }, list -> {
                        if (list == null || list.isEmpty())
                            return;
                        ClientSynchEntity entity = list.get(0);
                        // An entry without an id is a phone-book contact, so its name, phone and
                        // email fill the messenger contact. An entry with an id is a stored
                        // client, which receives the chat data and is saved.
                        if (entity.id == null) {
                            client.name = list.get(0).name;
                            client.phone = list.get(0).phone;
                            client.setEmail(list.get(0).getEmail());
                            client.setupAppeal();
                            finishWithFoundClient(new ClientSynchEntity[]{client}, RESULT_OK);
                        } else {
                            entity.copyTgData(client);
                            new ClientServices().insertOrUpdate(entity);
                            finishWithFoundClient(new ClientSynchEntity[]{entity}, RESULT_OK);
                        }
                    })
                    .setNeutralButton(getString(R.string.menu_action_search),
                            () -> startSelectSuitableFromClients(client))
                    .setTitle(getString(R.string.suitable_clients) + ":")
                    .show();
        } else {
            new UserDialog()
                    .setCancelable(true)
                    .show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.new_client, 0,
                                    R.string.yes},
                            getString(R.string.not_enough_msgr_data), new DialogListener() {
                                // The negative choice returns the contact as a new client; when it
                                // has no phone, its pipe becomes PIPE_TG if a chat id exists, or
                                // PIPE_MAX if a user name for that service exists.
                                @Override
                                public void onNegativeClick(Object object) {
                                    if (TextUtils.isEmpty(client.getPhone())) {
                                        if (!TextUtils.isEmpty(client.getTelegramId()))
                                            client.setPipes(MessageSynchEntity.PIPE_TG);
                                        else if (!TextUtils.isEmpty(client.getMaxUserName()))
                                            client.setPipes(MessageSynchEntity.PIPE_MAX);
                                    }
                                    finishWithFoundClient(new ClientSynchEntity[]{client}, RESULT_OK);
                                }

                                @Override
                                public void onPositiveClick(Object value) {
                                    // The positive choice switches to all clients so the user can
                                    // pick the matching one manually.
                                    startSelectSuitableFromClients(client);
                                }
                            }, true);
        }
    }

    private void finishWithFoundClient(ClientSynchEntity[] result_array, int result) {
        // The array goes into this screen's own launch intent, so the caller gets its original
        // extras back along with "clients".
        getIntent().putExtra("clients", result_array);
        setResult(result, getIntent());
        finish();
    }

    private ArrayList<ClientSynchEntity> getClientMatchingName(String phoneClientName) {
        // Collects up to two phone-book contacts and the stored clients with this name, keyed by
        // each phone. Stored clients go in second, so they replace phone-book entries with the
        // same number. A client with no phones never enters the map.
        ArrayList<ClientSynchEntity> fromContacts = PhoneUtils.getPhoneContactsByName(
                this, new String[]{phoneClientName}, null, 2);
        HashMap<String, ClientSynchEntity> clientHash = new HashMap<>();
        for (ClientSynchEntity aClient : fromContacts) {
            for (String onePhone : aClient.getAllPhones()) {
                clientHash.put(onePhone, aClient);
            }
        }
        List<ClientSynchEntity> existingList = ClientServices.getClientByName(
                phoneClientName);
        for (ClientSynchEntity aClient : existingList) {
            for (String onePhone : aClient.getAllPhones()) {
                clientHash.put(onePhone, aClient);
            }
        }
        ArrayList<ClientSynchEntity> existingListShow = new ArrayList<>(clientHash.values());
        Collections.sort(existingListShow, Comparator.comparing(client -> client.getName(this, true)));
        return existingListShow;
    }

    private void startSelectSuitableFromClients(ClientSynchEntity client) {
        // Clears the selection and resets stateSelect so that setTitleByCategory really lands on
        // all clients. The next tap then goes through doOnSingleClientSelected to
        // closeWithSuccess, which merges the mask into the picked client.
        selectAllClients(false);
        stateSelect = 0;
        isSingleSelect = true;
        setTitleByCategory(CATEGORY_ALL_CLIENTS);
        mClientSearchAdapter.setSingleSelect(true);
        entityDataMask = client;
    }

    private boolean getTelegramContactData(ClientSynchEntity client) {
        // Without a chat id nothing is read and false is returned, so prepareSelectedContact keeps
        // the contact as it is.
        if (!TextUtils.isEmpty(client.getTelegramId()))
            return PhoneUtils.getContactTelegramData(this, client, client.getTelegramId());
        return false;
    }

    private List<ClientSynchEntity> getStatisticsContacts() {
        // Loaded once per screen and cleared after an edit or in onDestroy.
        if (statisticsContacts == null) {
            statisticsContacts = new ClientServices().getList(statisticsItem);
        }
        return statisticsContacts;
    }

    public StatisticsSynchEntity getStatisticsItem() {
        return statisticsItem;
    }

    public int getCurrentSortType() {
        return currentSortType;
    }

    private List<ClientSynchEntity> getUrgentNoAppealContacts() {
        return new ClientServices().getClientsWithoutAppealInFutureBookings();
    }

    private List<ClientSynchEntity> getClientSynchEntityList() {
        // The selection takes priority over the category. Integer.MAX_VALUE lists clients outside
        // all groups; groups and the blacklist are filtered by id without sorting; all other ids
        // use the chosen sort. The phone-book category gives an empty list here.
        try {
            if (selectedClientsHash.size() > 0)
                clientSynchEntityList = new ArrayList<>(selectedClientsHash);
            else if (currentSelectionCategory.id == Integer.MAX_VALUE)
                clientSynchEntityList = ClientsDA.getInstance().getAllClientsOutOfCategories();
            else if (currentSelectionCategory.id == CATEGORY_AWAITING) {
                clientSynchEntityList = getAwaitingList();
            } else if (currentSelectionCategory.id == CATEGORY_LAST_VISITS) {
                clientSynchEntityList = getLastVisitClientsList();
            } else if (currentSelectionCategory.id == CATEGORY_PHONEBOOK) {
                clientSynchEntityList = new ArrayList<>();
            } else if (currentSelectionCategory.id == CATEGORY_ARCHIVED) {
                clientSynchEntityList = getArchivedList();
            } else if (currentSelectionCategory.id >= 0 || currentSelectionCategory.id == ClientCategory.BlackListId) {
                final String[] categoryFilter = {"" + currentSelectionCategory.id};
                clientSynchEntityList = ClientsDA.getInstance().getAllClientsByCategories(categoryFilter, 0, 0);
            } else
                clientSynchEntityList = ClientsDA.getInstance().getAllClientsByCategories(null,
                        currentSortType, currentSortOrder);
        } catch (Exception e) {
            ErrorServices.save(e);
        }

        return clientSynchEntityList;
    }

    private List<ClientSynchEntity> getLastPhoneContacts() {
        // Reads up to 50 recent call contacts. Unreadable-log exceptions leave the list empty
        // silently, any other exception is saved, and finally guarantees a non-null list.
        if (lastPhoneContacts != null) return lastPhoneContacts;
        try {
            lastPhoneContacts = StoreSpecificUtils.getLastPhoneContacts(this, 50, true, true);
        } catch (NoSuchElementException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // the call log is unavailable, an empty list is used
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            if (lastPhoneContacts == null) lastPhoneContacts = new ArrayList<>();
        }
        TrackUtils.onActionSpecial(this, "getLastPhoneContacts", "count", "" + lastPhoneContacts.size());
        return lastPhoneContacts;
    }

    private List<ClientSynchEntity> getLastSmsContacts() {
        if (lastSmsContacts != null) return lastSmsContacts;
        try {
            // Sorts messages newest first and keeps the newest message for each phone. The result
            // is sorted again by time, and each entity carries the message text in descr and its
            // time in _date. Example: A at 10 and 20, B at 15 gives A(20), B(15).
            ArrayList<ClientMessageInfo> lat = PhoneUtils.getLastSmsInfos(DBTools.getContext(), 1000, 300);
            lat.sort((o1, o2) -> Long.compare(o2.time, o1.time));
            Map<String, ClientMessageInfo> clients = new HashMap<>();
            for (ClientMessageInfo clientMessageInfo : lat) {
                ClientMessageInfo cachedInfo = clients.get(clientMessageInfo.clientPhone);
                if (cachedInfo == null || cachedInfo.time < clientMessageInfo.time) {
                    clients.put(clientMessageInfo.clientPhone, clientMessageInfo);
                }
            }
            ArrayList<ClientMessageInfo> clientMessageInfos = new ArrayList<>();
            clientMessageInfos.addAll(clients.values());
            Collections.sort(clientMessageInfos, (o1, o2) -> Long.compare(o2.time, o1.time));
            lastSmsContacts = new ArrayList<>();
            for (ClientMessageInfo clientMessageInfo : clientMessageInfos) {
                ClientSynchEntity clientSynchEntity = new ClientSynchEntity();
                clientSynchEntity.id = clientMessageInfo.clientId;
                clientSynchEntity._date = clientMessageInfo.time;
                clientSynchEntity.phone = clientMessageInfo.clientPhone;
                clientSynchEntity.name = clientMessageInfo.clientName;
                clientSynchEntity.descr = clientMessageInfo.messageText;
                lastSmsContacts.add(clientSynchEntity);
            }
            // This return skips the count tracking below; the finally block still runs.
            return lastSmsContacts;
        } catch (NoSuchElementException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // the SMS log is unavailable, an empty list is used
        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            if (lastSmsContacts == null) lastSmsContacts = new ArrayList<>();
        }
        TrackUtils.onActionSpecial(this, "getlastSmsContacts", "count", "" + lastSmsContacts.size());
        return lastSmsContacts;
    }

    private List<ClientSynchEntity> getTelegramContacts() {
        // Reads up to 150 recent chats once; failures leave an empty cached list.
        if (lastTelegramContacts == null) {
            try {
                lastTelegramContacts = PhoneUtils.getLastTelegramContacts(this, 150);
            } catch (NoSuchElementException e) {
                // no chats available, an empty list is used
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                // chats are unavailable, an empty list is used
            } catch (Exception e) {
                ErrorServices.save(e);
            } finally {
                if (lastTelegramContacts == null) lastTelegramContacts = new ArrayList<>();
            }
        }
        TrackUtils.onActionSpecial(this, "getLastTelegramContacts", "count", "" + lastTelegramContacts.size());
        return lastTelegramContacts;
    }

    private List<ClientSynchEntity> getPhoneContacts() {
        // Unlike the call and SMS caches, this list is not reset in onResume, so phone-book
        // changes show only on a new screen.
        if (phoneContacts == null) {
            try {
                phoneContacts = PhoneUtils.getAllPhoneContacts(this);
            } catch (NoSuchElementException e) {
                // no contacts available, an empty list is used
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                // contacts are unavailable, an empty list is used
            } catch (Exception e) {
                ErrorServices.save(e);
            } finally {
                if (phoneContacts == null) phoneContacts = new ArrayList<>();
            }
        }
        TrackUtils.onActionSpecial(this, "getPhoneContacts", "count", "" + phoneContacts.size());
        return phoneContacts;
    }

    private List<ClientSynchEntity> getAwaitingList() {
        ClientServices service = new ClientServices();
        return service.getAwaitingList();
    }

    private List<ClientSynchEntity> getArchivedList() {
        ClientServices service = new ClientServices();
        return service.getArchivedList();
    }

    private List<ClientSynchEntity> getLastVisitClientsList() {
        ClientServices service = new ClientServices();
        return service.getLastVisitClientsList();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the preference listener and cancels loads first so no callback reaches a
        // torn-down screen. It then releases the cached lists, the search helper and the adapter
        // before the base teardown.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, sharedPreferenceChangeListener);
        TrackUtils.onActionSpecial(this, "onDestroyStarted");
        terminateBackgroudLoadTasks();
        if (mainScrollView != null
                && mainScrollView.getViewTreeObserver() != null && globalLayoutListener != null)
            mainScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        if (clientList != null)
            clientList.clear();
        if (recyclerViewHelper != null)
            recyclerViewHelper.dispose();
        if (lastPhoneContacts != null) {
            lastPhoneContacts.clear();
            lastPhoneContacts = null;
        }
        if (lastSmsContacts != null) {
            lastSmsContacts.clear();
            lastSmsContacts = null;
        }
        if (phoneContacts != null) {
            phoneContacts.clear();
            phoneContacts = null;
        }
        if (lastTelegramContacts != null) {
            lastTelegramContacts.clear();
            lastTelegramContacts = null;
        }
        if (statisticsContacts != null) {
            statisticsContacts.clear();
            statisticsContacts = null;
        }
        if (clientSynchEntityList != null) {
            clientSynchEntityList.clear();
            clientSynchEntityList = null;
        }
        if (listSearchHelper != null) {
            listSearchHelper.dispose();
            listSearchHelper = null;
        }
        if (mClientSearchAdapter != null) {
            mClientSearchAdapter.dispose();
            mClientSearchAdapter = null;
        }
        super.onDestroy();
        TrackUtils.onActionSpecial(this, "onDestroyDone");
    }

    public void setFormTitle(int action) {
        // Builds the spinner entries for the mode. Their order sets the indices stored in
        // stateSelect, and user groups always come after the archived entry.
        switch (action) {
            case MODE_BROWSE:
            case MODE_CLIENTS_LIST:
                List<ClientCategory> allSet = new ArrayList<>();
                // Statistics and urgent screens show one fixed entry, so the spinner cannot switch
                // away from them.
                if (statisticsItem != null) {
                    allSet.add(new ClientCategory(CATEGORY_CLIENTS_STATISTICS, getString(R.string.section_clients)));
                } else if (openType == CATEGORY_URGENT_NO_APPEAL) {
                    allSet.add(new ClientCategory(CATEGORY_URGENT_NO_APPEAL, getString(R.string.menu_action_list_clients)));
                } else {
                    allSet.add(new ClientCategory(CATEGORY_ALL_CLIENTS, getString(R.string.menu_action_list_clients)));
                    if (allowSearchLastCalls)
                        allSet.add(new ClientCategory(CATEGORY_LAST_CALLS, getString(R.string.menu_action_list_lastcalls)));
                    if (PaymentLogic.canUseBusiness(null) && MessageServices.isSMSSettingOn()
                            && TextUtils.isEmpty(StoreSpecificUtils.isGnomApiSmsPermissionsOk(this)))
                        allSet.add(new ClientCategory(CATEGORY_LAST_SMS, getString(R.string.last_sms)));
                    if (PaymentLogic.canUseClientGroups(null)
                            && !TextUtils.isEmpty(SettingsServices.get("client_awaiting", "")))
                        allSet.add(new ClientCategory(CATEGORY_AWAITING, getString(R.string.awaiting_clients)));
                    allSet.add(new ClientCategory(CATEGORY_LAST_VISITS, getString(R.string.menu_action_last_visits)));
                    List<ClientCategory> categoryList = ClientServices.getClientCategoryEntities();
                    // The "no group" entry (Integer.MAX_VALUE) is added only when at least one
                    // user group exists.
                    if (categoryList.size() > 0)
                        categoryList.add(new ClientCategory(Integer.MAX_VALUE, getString(R.string.menu_action_list_clients_no_category)));
                    allSet.add(new ClientCategory(CATEGORY_ARCHIVED, getString(R.string.archived)));
                    allSet.addAll(categoryList);
                }
                setTitleSpinner(allSet);
                break;
            case MODE_SELECT:
                // This local permission check comes from the current child account and is separate
                // from the canSeeContacts field.
                boolean canSeeContacts = ChildAccountEntity.getCurrent().canSeeContacts(null);
                allSet = new ArrayList<>();
                // The awaiting list or one requested group (openType >= 0) makes a single-entry
                // spinner; other picker screens list recent calls first and add phone-book and
                // chat sources.
                if (openType == CATEGORY_AWAITING && canSeeContacts) {
                    allSet.add(new ClientCategory(CATEGORY_AWAITING, getString(R.string.awaiting_clients)));
                } else if (openType >= 0) {
                    allSet.add(ClientCategory.getById(openType));
                } else {
                    if (allowSearchLastCalls)
                        allSet.add(new ClientCategory(CATEGORY_LAST_CALLS, getString(R.string.menu_action_list_lastcalls)));
                    if (canSeeContacts && !TextUtils.isEmpty(SettingsServices.get("client_awaiting", "")))
                        allSet.add(new ClientCategory(CATEGORY_AWAITING, getString(R.string.awaiting_clients)));
                    allSet.add(new ClientCategory(CATEGORY_ALL_CLIENTS, getString(R.string.menu_action_list_clients)));
                    allSet.add(new ClientCategory(CATEGORY_LAST_VISITS, getString(R.string.menu_action_last_visits)));
                    allSet.add(new ClientCategory(CATEGORY_PHONEBOOK, getString(R.string.phonebook)));
                    if (PaymentLogic.canUseMessengers(null)
                            && MessageServices.useTelegram() && PhoneUtils.isGnomApiOkForTelegram(this, false))
                        allSet.add(new ClientCategory(CATEGORY_TELEGRAM, "Telegram, " + getString(R.string.last_chats)));
                    List<ClientCategory> categoryList = ClientServices.getClientCategoryEntities();
                    if (categoryList.size() > 0)
                        categoryList.add(new ClientCategory(Integer.MAX_VALUE, getString(R.string.menu_action_list_clients_no_category)));
                    allSet.add(new ClientCategory(CATEGORY_ARCHIVED, getString(R.string.archived)));
                    allSet.addAll(categoryList);
                }
                setTitleSpinner(allSet);
                break;
            case MODE_NEW:
                break;
        }
    }

    private boolean checkContactPermissions(Action0 onSuccess) {
        // When contacts permission is missing, an explanation is shown and false is returned at
        // once, so the caller stops. Agreeing requests the permission and then runs onSuccess, if
        // given.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel,
                            0, R.string.agree},
                    getString(R.string.info_contacts_upload), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object value) {
                            ClientSearchActivity.this.ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.permissions_contacts_denied,
                                    R.string.define_contact_permissions_in_settings, (result) -> {
                                        if (onSuccess != null) onSuccess.call();
                                    }, null);
                        }
                    }, false);
            return false;
        }
        return true;
    }

    private void onTitleSpinnerItemSelected(Object object) {
        // A null item falls back to all clients. Loading starts with the shimmer and a cleared
        // selection, and the menu switches to list mode for all clients and statistics.
        currentSelectionCategory = (ClientCategory) object;
        if (currentSelectionCategory == null)
            currentSelectionCategory = new ClientCategory(CATEGORY_ALL_CLIENTS, getString(R.string.menu_action_list_clients));

        showLoadingProgress(true);
        selectedClientsHash.clear();
        updateMenuItems(currentSelectionCategory.id == CATEGORY_ALL_CLIENTS
                || currentSelectionCategory.id == CATEGORY_CLIENTS_STATISTICS ? MODE_CLIENTS_LIST : MODE_SELECT);
        // Only picker screens without a fixed list remember the category; defineStartCategory
        // reads it back next time.
        if (externalRequest == REQUEST_SEARCH && openType == Integer.MIN_VALUE) {
            ExtendedPreferences.setInt("GET_LAST_USED_CLIENT_SEARCH_CATEGORY", currentSelectionCategory.id);
        }
        TrackUtils.onActionSpecial(this, "TitleSpinnerSelected", "id", "" + currentSelectionCategory.id);
        if (currentSelectionCategory.id == CATEGORY_LAST_CALLS) {
            startLoadThread(this::getLastPhoneContacts, false);
        } else if (currentSelectionCategory.id == CATEGORY_LAST_SMS) {
            startLoadThread(this::getLastSmsContacts, false);
        } else if (currentSelectionCategory.id == CATEGORY_AWAITING) {
            startLoadThread(this::getAwaitingList, false);
        } else if (currentSelectionCategory.id == CATEGORY_ARCHIVED) {
            startLoadThread(this::getArchivedList, false);
        } else if (currentSelectionCategory.id == CATEGORY_LAST_VISITS) {
            startLoadThread(this::getLastVisitClientsList, false);
        } else if (currentSelectionCategory.id == CATEGORY_PHONEBOOK) {
            // Without permission, the loader re-runs this method after the grant; meanwhile the
            // shimmer stays visible.
            if (!checkContactPermissions(() -> onTitleSpinnerItemSelected(object)))
                return;
            startLoadThread(this::getPhoneContacts, false);
        } else if (currentSelectionCategory.id == CATEGORY_TELEGRAM) {
            startLoadThread(this::getTelegramContacts, false);
        } else if (currentSelectionCategory.id == CATEGORY_CLIENTS_STATISTICS) {
            startLoadThread(this::getStatisticsContacts, false);
        } else if (currentSelectionCategory.id == CATEGORY_URGENT_NO_APPEAL) {
            // The appeal column is always on for the urgent list and follows the setting for
            // stored-client lists; device-based lists never show it.
            startLoadThread(this::getUrgentNoAppealContacts, true);
        } else {
            startLoadThread(this::getClientSynchEntityList, useAppeal);
        }
    }

    private void showLoadingProgress(boolean show) {
        // The list is made INVISIBLE, not GONE, during loading; exceptions are saved and not
        // rethrown.
        try {
            if (show) {
                shimmerLayout.startShimmerAnimation();
                shimmerLayout.setVisibility(View.VISIBLE);
                noResultTextView.setVisibility(View.GONE);
                mainScrollView.setVisibility(View.INVISIBLE);
            } else {
                shimmerLayout.stopShimmerAnimation();
                shimmerLayout.setVisibility(View.GONE);
                mainScrollView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    @Override
    protected void onTitleSpinnerItemSelected(Object oldSelectedItem, int oldSelectedIndex) {
        // Base-class spinner callback: it loads the picked item first, then records its index so
        // it survives recreation.
        onTitleSpinnerItemSelected(oldSelectedItem);
        stateSelect = oldSelectedIndex;
    }


    private void startLoadThread(Func0<List<ClientSynchEntity>> factory, boolean useAppeal) {
        // The category id is captured when the task starts, so the empty-list hint matches the
        // category that was requested.
        terminateBackgroudLoadTasks();
        showLoadingProgress(true);
        loadDataTask = new LoadDataTask(currentSelectionCategory.id, factory, useAppeal).execute();
    }

    @Override
    public void onAddActionButton() {
        if (!canProcessMenuClick()) return;
        // The check-mark tag comes from updateMainActionButton; a button without a tag opens the
        // search field.
        Object tag = findViewById(R.id.mainActionButton).getTag();
        if (tag != null) {
            if (R.drawable.check_mark == (Integer) tag)
                startAddClients();
        } else
            startSearchMode();
    }

    private void startAddClients() {
        // Adding needs contacts permission; addClients then returns the selection or creates a new
        // client.
        if (!checkContactPermissions(null)) return;
        ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.define_permissions_in_settings,
                R.string.define_contact_permissions_in_settings, this::addClients, null);
    }

    private void startSearchMode() {
        listSearchHelper.startSearch();
        updateMainActionButton();
    }

    private void updateChatButtonsContainer() {
        // The first call builds the buttons and marks the container with a tag, which forces it
        // visible; later calls toggle it. Example: first tap shows it, second tap hides it.
        int visibility = moreButtonsContainer.getVisibility();
        Object tag = moreButtonsContainer.getTag();
        if (tag == null) {
            fillMoreButtonsContainer();
            moreButtonsContainer.setTag(true);
            visibility = View.GONE;
        }
        moreButtonsContainer.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
    }


    private void fillMoreButtonsContainer() {
        // Adds one button for each installed messenger, in a fixed order.
        moreButtonsContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tryAddFabMessengerButton(inflater, MessageSynchEntity.PIPE_VB, isViberInstalled, R.drawable.viber);
        tryAddFabMessengerButton(inflater, MessageSynchEntity.PIPE_WB, isWhatsAppBusinessInstalled, R.drawable.whatsapp_b);
        tryAddFabMessengerButton(inflater, MessageSynchEntity.PIPE_WA, isWhatsAppInstalled, R.drawable.whatsapp);
        tryAddFabMessengerButton(inflater, MessageSynchEntity.PIPE_INSTA, isInstagramInstalled, R.drawable.instagram);
        tryAddFabMessengerButton(inflater, MessageSynchEntity.PIPE_MAX, isMaxInstalled, R.drawable.max_logo);
        tryAddFabMessengerButton(inflater, MessageSynchEntity.PIPE_TG, isTelegramInstalled, R.drawable.telegram);
    }

    private void tryAddFabMessengerButton(LayoutInflater inflater, int messengerId, boolean fIsInstalled, int drawableId) {
        if (fIsInstalled) {
            LinearLayout buttonContainer = (LinearLayout) inflater.inflate(R.layout.item_button_expanded_fab, null);
            ImageView button = (ImageView) buttonContainer.getChildAt(0);
            button.setTag(messengerId);
            button.setImageDrawable(ContextCompat.getDrawable(this, drawableId));
            // Tag -1 adds clients; the chat pipe switches the spinner to recent chats; other pipes
            // fetch a contact from that messenger when allowed. Every click then toggles the
            // button row.
            button.setOnClickListener(view -> {
                Object tag = view.getTag();
                if (tag != null) {
                    Integer pipeId = (Integer) tag;
                    if (pipeId == -1) {
                        startAddClients();
                    } else {
                        if (isTelegramInstalled && pipeId == MessageSynchEntity.PIPE_TG) {
                            setTitleByCategory(CATEGORY_TELEGRAM);
                        } else if (PaymentLogic.canUseMessengers(this)) {
                            PhoneUtils.fetchMessengerContact(this, MessageServices.getPipeNameByPipeId(pipeId));
                        }
                    }
                    updateChatButtonsContainer();
                }
            });
            moreButtonsContainer.addView(buttonContainer);
        }
    }

    private void addClients(Object addPipes) {
        // Accounts for which isMarketolog() is true cannot add clients.
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions));
            return;
        }
        if (selectedClientsHash.size() > 0 && externalRequest == REQUEST_SEARCH) {
            // Without the online-booking feature only one selected client can be returned; which
            // one comes first from the set's iterator is not fixed.
            if (selectedClientsHash.size() > 1 && !PaymentLogic.canUseOnlineBooking(null)) {
                ClientSynchEntity item = selectedClientsHash.iterator().next();
                selectedClientsHash.clear();
                selectedClientsHash.add(item);
            }
            closeWithSuccess(RESULT_OK);
        } else {
            TrackUtils.onAction(this, "CreateClient");
            // Outside a picker with a selection, a new client with the default groups and discount
            // is opened in the editor.
            currentEntity = new ClientSynchEntity();
            currentEntity.setCategories(ClientServices.getDefaultCategories());
            currentEntity.setupDiscount(SettingsServices.getBool("prefs_price_cat", false));
            startClientEdit(currentEntity, NEW_CLIENT);
        }
    }

    @Override
    public void onClick(View clickedRow, int position, MotionEvent e) {
        if (mClientSearchAdapter != null) {
            // A tap toggles selection when selection is allowed and either something is already
            // selected or the touch x is at most 250; otherwise it returns or opens the client.
            // Example: with nothing selected, x 400 opens and x 100 selects.
            currentEntity = mClientSearchAdapter.getClientAt(position);
            if (!isSingleSelect && (!selectedClientsHash.isEmpty() || !(e.getX() > 250))) changeItemSelected(position);
            else this.doOnSingleClientSelected();
        }
    }

    @OnClick(R.id.cancelBtn)
    @Optional
    public void cancelSelect() {
        selectAllClients(false);
        cancelBtn.setVisibility(View.GONE);
    }

    @OnClick(R.id.messengersActionButton)
    @Optional
    public void onMessengersActionButtonClick(View view) {
        updateChatButtonsContainer();
    }

    private void changeItemSelected(int position) {
        // The _selected flag and set membership change together, then the row, the buttons and the
        // menus refresh.
        if (currentEntity == null) return;
        if (selectedClientsHash.contains(currentEntity)) {
            currentEntity._selected = false;
            selectedClientsHash.remove(currentEntity);
        } else {
            currentEntity._selected = true;
            selectedClientsHash.add(currentEntity);
        }
        mClientSearchAdapter.notifyItemChanged(position);
        updateMainActionButton();
        updateMenuItems(mode);
    }

    @Override
    public void onLongClick(View v, int position) {
        if (mClientSearchAdapter != null) {
            currentEntity = mClientSearchAdapter.getClientAt(position);
            // A long press toggles selection regardless of touch position, except in single-select
            // mode.
            if (isSingleSelect) {
                doOnSingleClientSelected();
            } else {
                changeItemSelected(position);
            }
        }
    }

    public View getSearchView() {
        return listSearchHelper.getSearchView();
    }

    public View getOverflowView() {
        return overflowMenuItem.getActionView();
    }

    private void performItemMenuCommand(String command, ClientSynchEntity client) {
        // Swipe-button commands, offered only when browsing: "call" dials the client's single
        // phone, and "create" passes the client to ClientServices.startSelectClient and closes the
        // screen.
        switch (command) {
            case "call":
                PhoneUtils.makeCall(this, client.getSinglePhone());
                break;
            case "create":
                ClientServices.startSelectClient(client);
                finishCancel();
                break;
        }
    }

    private void onItemChecked(ClientSynchEntity clientSynchEntity, int position) {
        // The adapter's checkbox callback: it flips the flag first, then updates the set to match.
        // updateMenuItems also refreshes the main button.
        clientSynchEntity._selected = !clientSynchEntity._selected;
        if (clientSynchEntity._selected)
            selectedClientsHash.add(clientSynchEntity);
        else
            selectedClientsHash.remove(clientSynchEntity);
        updateMenuItems(mode);
        mClientSearchAdapter.notifyItemChanged(position);
    }

    private void onItemClicked(ClientSynchEntity clientSynchEntity, int position) {
        currentEntity = clientSynchEntity;
        doOnSingleClientSelected();
        mClientSearchAdapter.notifyItemChanged(position);
    }

    /**
     * Runs one loader off the UI thread and swaps in a new list and adapter; listType keeps the
     * category requested when the task was created.
     */
    private class LoadDataTask extends AsyncTask<String, Void, List<ClientSynchEntity>> {
        private final int listType;
        private final Func0<List<ClientSynchEntity>> factory;
        private final boolean useAppeal;

        public LoadDataTask(int type, Func0<List<ClientSynchEntity>> factory, boolean useAppeal) {
            this.listType = type;
            this.factory = factory;
            this.useAppeal = useAppeal;
        }

        @Override
        protected List<ClientSynchEntity> doInBackground(String... args) {
            try {
                // Loaded clients are refreshed from the phone book before display; an exception is
                // saved and returns null, which onPostExecute shows as an empty list.
                List<ClientSynchEntity> clientSynchEntityList = factory.call();
                PhoneUtils.checkUpdatedPhonebookContacts(ClientSearchActivity.this, clientSynchEntityList, false);
                return clientSynchEntityList;
            } catch (Exception e) {
                ErrorServices.save(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ClientSynchEntity> loadedData) {
            selectedClientsHash.clear();
            showLoadingProgress(false);
            if (loadedData == null)
                loadedData = new ArrayList<>();
            // A new list is used so that later in-place search refills never clear a cached source
            // list such as lastPhoneContacts.
            clientList = new ArrayList<>();
            clientList.addAll(loadedData);
            initAdapter();
            // An empty list shows a hint with an action button whose tag sets its behaviour;
            // categories without a hint keep the hint hidden.
            boolean showHint = loadedData.size() == 0;
            if (showHint) {
                if (listType == CATEGORY_ALL_CLIENTS) {
                    hintTextView.setText(R.string.add_clients_hint);
                    hintActionButton.setText(R.string.add_clients);
                    hintActionButton.setTag("add");
                } else if (listType == CATEGORY_LAST_CALLS) {
                    // If call-log permission is missing and store limits are ignored, the hint
                    // asks for permission; otherwise it offers to install a caller app.
                    if (StoreSpecificParams.IGNORE_GOOGLE_STORE_LIMITS &&
                            checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        hintTextView.setText(R.string.permissions_contacts_denied);
                        hintActionButton.setText(R.string.allow);
                        hintActionButton.setTag("last_contacts");
                    } else {
                        hintTextView.setText(R.string.journal_need_install_caller_info);
                        hintActionButton.setTag("dialer");
                        hintActionButton.setText(R.string.install);
                    }
                } else if (currentSelectionCategory.id == CATEGORY_PHONEBOOK) {
                    hintTextView.setText(R.string.how_to_search_contact);
                    hintActionButton.setTag("last_contacts");
                    hintActionButton.setText(R.string.menu_action_list_lastcalls);
                } else {
                    showHint = false;
                }
            }
            startHintLayout.setVisibility(showHint ? View.VISIBLE : View.GONE);
        }

        private void initAdapter() {
            // Disposes the previous helper before a new adapter and helper are built around the
            // new clientList.
            if (recyclerViewHelper != null) recyclerViewHelper.dispose();
            mClientSearchAdapter = new ClientEntityListAdapter(clientList);
            mClientSearchAdapter.setBottomInset(bottomInset);
            mClientSearchAdapter.setSingleSelect(isSingleSelect);
            mClientSearchAdapter.setFactories((entity, position) -> onItemChecked(entity, position), (entity, position) -> onItemClicked(entity, position));
            mClientSearchAdapter.setShowFinances(statisticsItem != null);
            mClientSearchAdapter.setShowAppeal(useAppeal);
            // Phones show when the user can see contacts, or when rows come from device data such
            // as calls, SMS, the phone book or chats; duration shows only for calls and SMS.
            mClientSearchAdapter.setShowPhone(canSeeContacts || listType == CATEGORY_LAST_CALLS || listType == CATEGORY_LAST_SMS
                    || listType == CATEGORY_PHONEBOOK || listType == CATEGORY_TELEGRAM);
            mClientSearchAdapter.setShowDuration(listType == CATEGORY_LAST_CALLS || listType == CATEGORY_LAST_SMS);
            mClientSearchAdapter.setClientFieldsToShow(CustomFieldEntity.getAll("view_client_list"));

            // UI mode is on until the first layout and while fast scrolling; each time it is
            // switched off, a full refresh follows.
            mClientSearchAdapter.setUIMode(true);
            recyclerViewHelper = new RecyclerViewHelper(ClientSearchActivity.this, mainScrollView, mClientSearchAdapter);
            if (externalRequest != REQUEST_SEARCH) {
                List<ListSwipeButtonInfo> buttons_hash = new ArrayList<>();
                buttons_hash.add(new ListSwipeButtonInfo("call", R.drawable.vector_phone, R.color.apptheme_color));
                buttons_hash.add(new ListSwipeButtonInfo("create", R.drawable.plus, R.color.apptheme_color));
                recyclerViewHelper.setSwipeListener(buttons_hash, (command, position) -> {
                    performItemMenuCommand(command, clientList.get(position));
                });
            }
            recyclerViewHelper.setTouchListener(ClientSearchActivity.this);
            if (mainScrollView != null) {
                mainScrollView.setFastScrollListener(new FastScroller.FastScrollListener() {
                    @Override
                    public void onFastScrollStart(FastScroller fastScroller) {
                        mClientSearchAdapter.setUIMode(true);
                    }

                    @Override
                    public void onFastScrollStop(FastScroller fastScroller) {
                        mClientSearchAdapter.setUIMode(false);
                        mClientSearchAdapter.notifyDataSetChanged();
                    }
                });
            }
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the switch-off and refresh run once per
                    // adapter build.
                    mainScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                    mClientSearchAdapter.setUIMode(false);
                    if (mClientSearchAdapter != null) mClientSearchAdapter.notifyDataSetChanged();
                }
            };
            mainScrollView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Runs fetchCompatibleData off the UI thread and applies the result on the UI thread; the
     * search text is kept for empty-result handling.
     */
    private class FetchCompatibleTask extends AsyncTask<String, Void, List<ClientSynchEntity>> {
        private final String text;
        private final int requestCode;

        public FetchCompatibleTask(String text, int requestCode) {
            this.text = text;
            this.requestCode = requestCode;
        }

        @Override
        protected List<ClientSynchEntity> doInBackground(String... args) {
            return fetchCompatibleData(requestCode, text);
        }

        @Override
        protected void onPostExecute(List<ClientSynchEntity> result) {
            onFetchedCompatibleData(result, text);
        }
    }
}

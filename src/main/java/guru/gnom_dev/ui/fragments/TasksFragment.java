/*
 * Shows the tasks as a draggable list grouped under header rows. It lets the user open, copy,
 * cancel, delete or tick tasks, and writes a new order back as start times. loadData waits 500 ms,
 * then loadDataInternal wraps each active booking in an EventWrapper, records header rows in
 * sectionHeaders and hands the list to listViewHelper. The helper calls back into onGetChildView,
 * onMoveToPosition and the context-menu methods. Leaving edit mode through setMode(MODE_BROWSE),
 * which every savePositions() call goes through, calls saveTasks when rows moved or were ticked.
 * saveTasks turns list order into startDt values per section and persists them.
 */
package guru.gnom_dev.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.misc.ConvertDataUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity_SelectedClientFragment;
import guru.gnom_dev.ui.activities.TaskListActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class TasksFragment extends GnomFragment implements IEventFragment, View.OnClickListener, View.OnLongClickListener {
    /**
     * Values of _mode. Browse mode shows check marks and hides the drag handles. Edit mode shows
     * the handles of draggable rows and hides the check marks.
     */
    private static final int MODE_BROWSE = 0;
    private static final int MODE_EDIT = 1;
    /**
     * Passed to EventActivity when a booking is opened or copied, and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SHOW_BOOKING = 20;
    /**
     * Menu values travel as the Integer half of each pair built in fillContextMenuItems and come
     * back into the switch in onContextMenuSelected.
     */
    private static final int MENU_VALUE_SHOW = 2;
    private static final int MENU_VALUE_DELETE = 5;
    private static final int MENU_VALUE_MOVE_TO_TODAY = 6;
    private static final int MENU_VALUE_COPY = 7;
    private static final int MENU_VALUE_MOVE_TO_TOP = 8;
    private static final int MENU_VALUE_MOVE_TO_BOTTOM = 9;
    /**
     * Starts at 0, which is MODE_BROWSE.
     */
    private int _mode;
    @BindView(R.id.changeModeView)
    View changeModeView;
    @BindView(R.id.savePositionsView)
    View savePositionsView;
    @BindView(R.id.showPastTasksImageView)
    View showPastTasksImageView;
    @BindView(R.id.nonScheduledEventTextView)
    TextView nonScheduledEventTextView;
    @BindView(R.id.taskTimeTextView)
    TextView taskTimeTextView;
    @BindView(R.id.draggerFragmentLayout)
    View draggerFragmentLayout;
    /**
     * Set by onMoveToPosition and by the move-to-top and move-to-bottom actions. It is cleared
     * when a delayed load starts and is passed into the save when edit mode ends.
     */
    boolean positionWasChanged;
    /**
     * Day starts refreshed on each load and shared by row formatting, the drag rules and
     * saveTasks. tomorrow + 86399999 is the last millisecond of tomorrow.
     */
    long today;
    long tomorrow;
    /**
     * Indexed by the absolute value of a header row's negative eventType, so an eventType of -2
     * lands at index 2. A null slot means that header is absent from the current list. Index 1 is
     * treated as the missed section by the menu and by TaskListActivity.
     */
    private EventWrapper[] sectionHeaders = new EventWrapper[6];
    private DraggableRecyclerViewBasedActivityHelper<EventWrapper> listViewHelper;
    private View parentView;
    /**
     * Last value seen for UPDATE_TASK_FRAGMENT_STATE; a repeated value is ignored by
     * onStateChanged.
     */
    private int currentState = 0;
    /**
     * False only when the arguments carry forTaskActivity = 1. That hides the top strip and turns
     * defineNearestEvent into a no-op.
     */
    private boolean showDraggerToolBar;
    /**
     * Reacts to three preference keys: a state change, a request to collapse the bottom sheet, and
     * a finished bookings update that refreshes the strip. An IllegalStateException thrown by a
     * handler is swallowed, so that change is ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onExtendedPrefsChangedListener = (sharedPreferences, key) -> {
        try {
            switch (key) {
                case "UPDATE_TASK_FRAGMENT_STATE":
                    onStateChanged(ExtendedPreferences.getInt("UPDATE_TASK_FRAGMENT_STATE", 0));
                    break;
                case "close_all_but_main_form":
                    onHideTaskActionButtonClick();
                    break;
                case "LAST_BOOKINGS_UPDATE": {
                    defineNearestEvent();
                    break;
                }

            }
        } catch (IllegalStateException e) {
        }
    };
    /**
     * Held in one-element arrays so GUIUtils.runWithLimitedFrequency can read and replace the
     * counter and timer in place. The counter array also serves as the lock in defineNearestEvent.
     */
    private final long[] defineNearestEventCounter = {0};
    private final Timer[] typeTimer = {null};

    public TasksFragment() {
    }

    /**
     * Stores forTaskActivity = 0, so a fragment made here shows the strip and toolbar.
     */
    public static TasksFragment newInstance() {
        TasksFragment fragment = new TasksFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("forTaskActivity", 0);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creation is tracked before and after inflating. If inflation throws, the error is saved
        // and no view is returned.
        try {
            TrackUtils.onActionSpecial(this, "TasksFragmentCreate");
            return inflater.inflate(R.layout.fragment_tasks, container, false);
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        } finally {
            TrackUtils.onActionSpecial(this, "TasksFragmentCreateDone");
        }
    }

    @Override
    protected void onHandleArguments(Bundle arguments) {
        showDraggerToolBar = arguments == null || arguments.getInt("forTaskActivity", 0) != 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The strip is shown or hidden first so the toolbar state matches the arguments before any
        // data arrives.
        draggerFragmentLayout.setVisibility(showDraggerToolBar ? View.VISIBLE : View.GONE);

        parentView = view;
        loadOnCreated(view);
    }

    /**
     * Synchronized with a null check, so the helper is built once even if onViewCreated and a
     * delayed loadData both reach it. Callbacks are wired before the first nearest-event lookup.
     */
    private synchronized void loadOnCreated(View view) {
        if (listViewHelper == null) {
            listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(getActivity(), R.layout.item_task_draggable);
            listViewHelper.setUp((ViewGroup) view);
            listViewHelper.setContextMenuListener(this::fillContextMenuItems, this::onContextMenuSelected);
            listViewHelper.setChildViewFactory(this::onGetChildView);
            listViewHelper.setCanMoveToPositionFactory(this::onMoveToPosition);

            defineNearestEvent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHOW_BOOKING && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                BookingSynchEntity updator = (BookingSynchEntity) extras.get("booking");
                if (updator != null) {
                    updator.isNoTimeEvent();
                }
            }
        }
        // A result for request code 0 only refreshes the nearest-event strip; the list itself is
        // reloaded on resume.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            defineNearestEvent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume. The listener is registered after that and removed in
        // onStop, so preference changes are handled only while the fragment is between onResume
        // and onStop.
        loadData();

        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);
    }

    @Override
    public void onStop() {
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Edit mode shows the drag handles and the save button. setMode returns early if edit mode is
     * already on.
     */
    @OnClick(R.id.changeModeView)
    public void onChangeModeViewClick() {
        setMode(MODE_EDIT);
    }

    @OnClick(R.id.savePositionsView)
    public void onSaveButtonClick() {
        // savePositions already switches to browse mode and saves, so the setMode call that
        // follows finds the mode unchanged and returns.
        savePositions();
        setMode(MODE_BROWSE);
    }

    @OnClick(R.id.showPastTasksImageView)
    public void onShowPastTasksImageViewClick() {
        // The first entry toggles completed-today tasks, and its label reflects the current
        // preference, which defaults to shown. The three missed-task actions are offered only when
        // the missed header is in the list.
        List<String> results = new ArrayList<>();
        results.add(getString(ExtendedPreferences.getBool("SHOW_TODAY_COMPLETED_TASKS", true) ? R.string.today_completed_tasks_hide : R.string.today_completed_tasks_show));
        if (sectionHeaders[1] != null) {
            results.add(getString(R.string.done_missed));
            results.add(getString(R.string.cancel_missed));
            results.add(getString(R.string.delete_missed));
        }

        new CustomAlertDialog<String>().setUp(getActivity(), results,
                (item, itemView) -> ((TextView) itemView.findViewById(R.id.titleTextView)).setText(item),
                selected -> {
                    // Dismissing without a choice does nothing. A choice is matched by its text,
                    // and any entry other than the three missed actions is the toggle.
                    if (selected == null || selected.size() <= 0) {
                        return;
                    }

                    if (selected.get(0).equals(getString(R.string.done_missed))) {
                        processMissed(BookingSynchEntity.STATUS_DONE);
                    } else if (selected.get(0).equals(getString(R.string.cancel_missed))) {
                        processMissed(BookingSynchEntity.STATUS_CANCELED);
                    } else if (selected.get(0).equals(getString(R.string.delete_missed))) {
                        // Deletion needs confirmation and runs from the listener's onNegativeClick
                        // callback.
                        new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok, 0, R.string.cancel}, getString(R.string.data_delete_warn), new DialogListener() {
                            @Override
                            public void onNegativeClick(Object param) {
                                processMissed(BookingSynchEntity.STATUS_DELETED);
                            }
                        }, true);
                    } else {
                        changeShowTodayCompleteFlag();
                    }
                }).show();

    }

    /**
     * Flips the preference, which defaults to true, saves any pending order and then reloads so
     * the list reflects the new filter.
     */
    public void changeShowTodayCompleteFlag() {
        ExtendedPreferences.setBool("SHOW_TODAY_COMPLETED_TASKS", !ExtendedPreferences.getBool("SHOW_TODAY_COMPLETED_TASKS", true));
        savePositions();
        loadData();
    }

    /**
     * Pending order is saved first. The method then loads the selected child accounts' no-time
     * events missed before today's start and gives each the new status. Bonuses are updated only
     * for a task moving into done from another status. All changes are persisted in one call and
     * the list reloads.
     */
    @Override
    public void processMissed(int newStatus) {
        savePositions();
        int[] childs = ChildAccountEntity.getSelectedAsArray();
        List<BookingSynchEntity> missedBookings = BookingDA.getInstance().getNoTimeEventsMissed(childs, DateUtils.getTodayStart(), 0);
        boolean useBonuses = BonusServices.useBonuses();

        StringBuilder builder = new StringBuilder();
        for (BookingSynchEntity missedBooking : missedBookings) {
            final int oldStatus = missedBooking.getStatus();
            missedBooking.setStatus(newStatus);
            if (useBonuses && oldStatus != BookingSynchEntity.STATUS_DONE && newStatus == BookingSynchEntity.STATUS_DONE) {
                BonusServices.updateBonusesForEvent(missedBooking, false);
            }
            builder.append(missedBooking.id).append(";");
        }

        // Caps the id list sent to tracking at 1000 characters. A 1200-character list keeps its
        // first 1000, and a shorter one is unchanged.
        builder.setLength(Math.min(1000, builder.length()));
        Map<String, String> params = new HashMap<>();
        params.put("status", "" + newStatus);
        params.put("count", "" + missedBookings.size());
        params.put("list", "" + builder);
        TrackUtils.onAction(this, "ProcessMissed", params);

        new BookingServices().insertOrUpdate(missedBookings);
        loadData();
    }

    /*
     * Collects not done, scheduled events that ended before today.
     */
    private List<BookingSynchEntity> getMissedBookings(RecyclerListAdapter<EventWrapper> adapter) {
        List<BookingSynchEntity> result = new ArrayList<>(adapter.getItemCount());
        long today = DateUtils.getTodayStart();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final BookingSynchEntity item = adapter.getItem(i).event;
            if (item.id != null && item.getStatus() == BookingSynchEntity.STATUS_NONE && !DateUtils.isNonScheduledTicks(item.startDt) && item.endDt < today) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Only states 4 and 3 act. State 4 waits 300 ms, then saves the order and refreshes the strip.
     * State 3 reloads once the list helper exists. Other values are just remembered.
     */
    private void onStateChanged(int newState) {
        Log.d("GNOM_TASK_STATE", currentState + "->" + newState);

        if (currentState == newState) {
            return;
        }
        currentState = newState;

        if (newState == 4) {
            Log.d("GNOM_TASK_STATE", "Save invoked");
            new Handler().postDelayed(() -> {
                savePositions();
                defineNearestEvent();
            }, 300);
        } else if (newState == 3) {
            if (listViewHelper != null) {
                Log.d("GNOM_TASK_STATE", "Load invoked");
                loadData();
            }
        }
    }

    /**
     * Does nothing when the strip is hidden. Otherwise the lookup goes through the frequency
     * limiter with a 2000 ms argument and then onto the UI thread.
     */
    private void defineNearestEvent() {
        if (!showDraggerToolBar) {
            return;
        }

        synchronized (defineNearestEventCounter) {
            GUIUtils.runWithLimitedFrequency(2000, defineNearestEventCounter, typeTimer, () -> {
                GUIUtils.runOnUiThread(() -> {
                    try {
                        // Returns quietly while the bound strip view is null.
                        if (nonScheduledEventTextView == null) {
                            return;
                        }
                        BookingServices bookingServices = new BookingServices();
                        final BookingSynchEntity nearestBooking = bookingServices.getFirstActiveBooking();
                        String time = "";

                        if (nearestBooking == null) {
                            nonScheduledEventTextView.setText(getString(R.string.add_your_tasks_hint));
                            taskTimeTextView.setText(time);
                        } else {
                            nonScheduledEventTextView.setText(nearestBooking.getFullTitle(false, true));

                            // A no-time booking shows only its short date, and a timed one shows
                            // its time when it starts today or its date and time otherwise. A
                            // non-scheduled booking shows no time.
                            if (nearestBooking.isNoTimeEvent()) {
                                time = DateUtils.toShortDateString2(nearestBooking.startDt);
                            } else if (!nearestBooking.isNonScheduled()) {
                                time = DateUtils.getTodayStart() == DateUtils.getDayStart(nearestBooking.startDt) ? DateUtils.toTimeString(nearestBooking.startDt) : DateUtils.toShortDateTimeString(nearestBooking.startDt);
                            }
                            taskTimeTextView.setText(time);
                        }
                        // The click handler reads this tag. A null tag, set when there is no
                        // active booking, makes a tap start a new task.
                        nonScheduledEventTextView.setTag(R.string.nearest_booking_id, nearestBooking); // Keep nearest booking on the view
                        nonScheduledEventTextView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });
            });
        }
    }

    /**
     * The subtitle is the booking's comments; onGetChildView adds the canceled prefix itself.
     */
    private String getItemSubtitle(BookingSynchEntity event) {
        String subtitle;
        subtitle = event.comments;
        return subtitle;
    }

    /**
     * Show, copy and delete are offered for every row. Move to top and bottom appear only for rows
     * whose eventType % 10 is non-zero and that start before tomorrow ends.
     */
    private void fillContextMenuItems(EventWrapper event, ArrayList<Pair<Integer, String>> menuItems) {
        menuItems.add(new Pair<>(MENU_VALUE_SHOW, getString(R.string.show)));
        menuItems.add(new Pair<>(MENU_VALUE_COPY, getString(R.string.copy)));
        menuItems.add(new Pair<>(MENU_VALUE_DELETE, getString(R.string.delete)));
        if (event.event.eventType % 10 != 0 && event.event.startDt < tomorrow + 86399999L) {
            menuItems.add(new Pair<>(MENU_VALUE_MOVE_TO_TOP, getString(R.string.move_to_top)));
            menuItems.add(new Pair<>(MENU_VALUE_MOVE_TO_BOTTOM, getString(R.string.move_to_bottom)));
        }
    }

    /**
     * Always returns null. Moves only rearrange the adapter and set positionWasChanged; nothing is
     * stored until edit mode ends.
     */
    private String onContextMenuSelected(EventWrapper selectedItem, RecyclerListAdapter adapter, int menuValue) {
        TrackUtils.onAction(this, "ContextMenu", "Val", "" + menuValue);
        switch (menuValue) {
            case MENU_VALUE_SHOW:
                showSelectedBooking(selectedItem.event, "Context");
                break;
            case MENU_VALUE_DELETE:
                selectedItem.event.setStatus(BookingSynchEntity.STATUS_DELETED);
                updateBooking(selectedItem.event);
                savePositions();
                loadData();
                TrackUtils.onAction(this, "DelFromContext");
                break;
            case MENU_VALUE_COPY:
                copyBooking(selectedItem.event, "Context");
                break;
            case MENU_VALUE_MOVE_TO_TODAY:
                selectedItem.event.changeDateToToday();
                updateBooking(selectedItem.event);
                loadData();
                TrackUtils.onAction(this, "MoveToToday");
                break;
            case MENU_VALUE_MOVE_TO_BOTTOM: {
                // Finds the first header at or after the selected row and passes the index before
                // it. In [H, A, B, H, C] with A selected, the header at 3 gives 2, right after B.
                // With no later header, count - 2 is passed.
                int afterItemIdx = listViewHelper.getAdapter().getItemCount() - 1;
                boolean afterItem = false;
                for (int i = 0; i < listViewHelper.getAdapter().getItemCount(); i++) {
                    if (listViewHelper.getItemByPosition(i) == selectedItem) {
                        afterItem = true;
                    }
                    if (afterItem && listViewHelper.getItemByPosition(i).event.id == null) {
                        afterItemIdx = i;
                        break;
                    }
                }
                listViewHelper.moveElementToPosition(selectedItem, afterItemIdx - 1);
                positionWasChanged = true;
                break;
            }
            case MENU_VALUE_MOVE_TO_TOP: {
                // Tracks the last header above the selected row and passes the index after it. In
                // [H, A, H, C, D] with D selected, the header at 2 gives 3, the first slot of D's
                // section.
                int beforeItemIdx = 0;
                for (int i = 0; i < listViewHelper.getAdapter().getItemCount(); i++) {
                    if (listViewHelper.getItemByPosition(i).event.id == null) {
                        beforeItemIdx = i;
                    }
                    if (listViewHelper.getItemByPosition(i) == selectedItem) {
                        break;
                    }
                }
                listViewHelper.moveElementToPosition(selectedItem, beforeItemIdx + 1);
                positionWasChanged = true;
                break;
            }
        }
        return null;
    }

    /**
     * The holder is built once per row view and stored under itemHolderTag. itemLayout also keeps
     * it as its plain tag, so click handlers can get it back through getParentById. Rows with a
     * null id are headers: they show the header layout and the add button, except the missed and
     * later headers. Virtual headers also show noItemsView.
     */
    private View onGetChildView(int position, EventWrapper itemValue, View convertView, boolean move) {
        final BookingSynchEntity event = itemValue.event;
        ViewHolder holder;
        if (!(convertView.getTag(R.string.itemHolderTag) instanceof TasksFragment.ViewHolder)) {
            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.itemLayout);
            holder.itemLayout.setTag(holder);
            holder.dragger = convertView.findViewById(R.id.dragger);
            holder.eventLayout = convertView.findViewById(R.id.eventLayout);
            holder.eventLayout.setOnClickListener(this);
            holder.eventLayout.setOnLongClickListener(this);
            holder.employeeMarkerLayout = convertView.findViewById(R.id.employeeMarkerLayout);
            holder.backgroundView = convertView.findViewById(R.id.backgroundView);
            holder.checkedImageView = convertView.findViewById(R.id.checkedImageView);
            holder.checkedImageView.setOnClickListener(this);
            holder.time = convertView.findViewById(R.id.timeTextView);
            holder.financesLayout = convertView.findViewById(R.id.financesLayout);
            holder.outcome = convertView.findViewById(R.id.outcomeTextView);
            holder.income = convertView.findViewById(R.id.incomeTextView);
            holder.title = convertView.findViewById(R.id.titleTextView);
            holder.subTitle = convertView.findViewById(R.id.subtitleTextView);
            holder.headerLayout = convertView.findViewById(R.id.headerLayout);
            holder.headerTextView = convertView.findViewById(R.id.headerTextView);
            holder.noItemsView = convertView.findViewById(R.id.noItemsView);
            holder.addButton = convertView.findViewById(R.id.addButton);
            holder.addButton.setOnClickListener(this);
            convertView.setTag(R.string.itemHolderTag, holder);
        } else {
            holder = (TasksFragment.ViewHolder) convertView.getTag(R.string.itemHolderTag);
        }

        convertView.setTag(R.string.itemValueTag, itemValue);
        holder.item = itemValue;
        holder.convertView = convertView;
        setTimeAndDragger(holder);

        // The employee marker is hidden when the color is 0 or transparent.
        int itemColor = event.getEmployeeColorForList(getContext());
        holder.employeeMarkerLayout.setBackgroundTintList(ColorStateList.valueOf(GUIUtils.getThemedColor(getContext(), itemColor)));
        holder.employeeMarkerLayout.setVisibility(itemColor == 0 || itemColor == ContextCompat.getColor(getContext(), R.color.transparent) ? View.GONE : View.VISIBLE);

        // Amounts appear only if either is non-zero and the current account may view the booking.
        // Each amount is hidden separately when it is zero.
        holder.financesLayout.setVisibility(event.getIncome() != 0 || event.getOutcome() != 0 ? (ChildAccountEntity.getCurrent().canViewBooking(event) ? View.VISIBLE : View.GONE) : View.GONE);
        // Formats with grouping and two decimals in the default locale, so 1234.5 becomes
        // "-1,234.50" where commas group digits.
        holder.outcome.setText("-" + String.format("%1$,.2f", event.getOutcome()));
        holder.outcome.setVisibility(event.getOutcome() == 0 ? View.GONE : View.VISIBLE);
        holder.income.setText("+" + String.format("%1$,.2f", event.getIncome()));
        holder.income.setVisibility(event.getIncome() == 0 ? View.GONE : View.VISIBLE);

        holder.itemLayout.setVisibility(event.id != null ? View.VISIBLE : View.GONE);
        holder.headerLayout.setVisibility(event.id == null ? View.VISIBLE : View.GONE);
        holder.headerTextView.setText(event.title);

        holder.addButton.setVisibility(event.id == null && event.eventType != BookingSynchEntity.EVENT_TYPE_HEADER_MISSED && event.eventType != BookingSynchEntity.EVENT_TYPE_HEADER_LATER ? View.VISIBLE : View.INVISIBLE);
        holder.addButton.setTag(event.eventType);
        holder.noItemsView.setVisibility(event.id == null && event.isVirtual ? View.VISIBLE : View.GONE);
        setHolderTitle(holder);

        String subtitle = getItemSubtitle(event);
        // A canceled task's subtitle starts with the canceled text, followed by the comments after
        // a comma if there are any.
        if (event.getStatus() == BookingSynchEntity.STATUS_CANCELED) {
            subtitle = getString(R.string.event_canceled_text) + (TextUtils.isEmpty(subtitle) ? "" : ", " + subtitle);
        }
        holder.subTitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        holder.subTitle.setText(subtitle);

        return convertView;
    }

    /**
     * Header rows take the theme's main background color; bookings use their own color.
     */
    private int getColor(BookingSynchEntity event) {
        if (event.id == null) {
            return ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.background_main));
        }
        return GUIUtils.getThemedColor(getContext(), event.getColor(false));
    }

    private void setHolderTitle(ViewHolder holder) {
        BookingSynchEntity event = holder.item.event;
        if (event == null) {
            return;
        }
        // The strike-through flag is cleared as well as set, because reused holders may carry it
        // from a previous row.
        holder.title.setPaintFlags(event.getStatus() == BookingSynchEntity.STATUS_DONE || event.getStatus() == BookingSynchEntity.STATUS_CANCELED ? holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        holder.title.setVisibility(event.id != null ? View.VISIBLE : View.GONE);

        holder.title.setText(event.getFullTitle(false, true));
        holder.checkedImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), event.isDone() ? R.drawable.check_mark_on : R.drawable.check_mark_off));
        GUIUtils.setImageColor(holder.checkedImageView, getColor(event));
        holder.backgroundView.getBackground().setColorFilter(getColor(event), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A row is "later" when it starts more than 172800000 ms (48 h) after today's start. A row
     * with eventType % 10 == 0 that starts today at 14:00 with no status shows only its time. An
     * untimed row due tomorrow with no status shows nothing, so its time view is hidden.
     */
    private void setTimeAndDragger(ViewHolder holder) {
        BookingSynchEntity event = holder.item.event;
        if (event == null) {
            return;
        }
        long fromDate = event.startDt;
        event._isLater = fromDate > today + 172800000L;

        boolean showTime =
                event._isLater && event.eventType % 10 == 0 ||
                        event.endDt < today && event.eventType % 10 == 0 ||
                        event.startDt >= today && event.startDt < today + 172800000L && (event.getStatus() != BookingSynchEntity.STATUS_NONE || event.eventType % 10 == 0);

        boolean showDate = (!event.isNonScheduled() && (event._isLater ||
                (event.endDt < today && event.eventType % 10 == 0) ||
                (event.getStatus() != BookingSynchEntity.STATUS_NONE && (event.startDt < today || event.startDt >= today + 172800000L))));

        // When only the date applies it is taken from endDt; the time variants use startDt.
        String time = showTime && showDate ? DateUtils.toShortDateTime(event.startDt) : showTime ? DateUtils.toTimeString(event.startDt) : showDate ? DateUtils.toShortDateSystemString(event.endDt) : "";
        // Once a row's check mark has been toggled its time stays hidden until the list reloads.
        holder.time.setVisibility(!(showTime || showDate) || holder.item.checkedChanged ? View.GONE : View.VISIBLE);
        holder.time.setText(time);

        if (_mode == MODE_EDIT) {
            holder.dragger.setVisibility(event.isDraggable(today) ? View.VISIBLE : View.GONE);
        } else {
            holder.dragger.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the row layout aligned for calendar events, headers and
        // canceled tasks.
        holder.checkedImageView.setVisibility(_mode == MODE_EDIT ? View.GONE : (event.isOriginalGoogleCalEvent() || event.id == null || event.getStatus() == BookingSynchEntity.STATUS_CANCELED ? View.INVISIBLE : View.VISIBLE));
    }

    /**
     * Returns when the mode is unchanged, so a save happens only on the move from edit to browse.
     * notifyDataSetChanged rebinds every row so the handles and check marks follow the new mode.
     */
    private void setMode(int mode) {
        if (_mode == mode) {
            return;
        }

        _mode = mode;
        listViewHelper.getAdapter().notifyDataSetChanged();
        changeModeView.setVisibility(_mode == MODE_EDIT ? View.INVISIBLE : View.VISIBLE);
        showPastTasksImageView.setVisibility(_mode == MODE_EDIT ? View.INVISIBLE : View.VISIBLE);
        savePositionsView.setVisibility(_mode == MODE_EDIT ? View.VISIBLE : View.GONE);

        if (mode == MODE_BROWSE) {
            savePositions(listViewHelper, today, tomorrow, positionWasChanged);
        }
    }

    /**
     * The load runs 500 ms later on a Handler tied to the calling thread's looper. If the helper
     * does not exist yet, that pass only builds it and does not fill the list.
     */
    private void loadData() {
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            positionWasChanged = false;
            if (listViewHelper == null) {
                loadOnCreated(parentView);
                return;
            }
            loadDataInternal();
        }, 500);

    }

    /**
     * Refreshes the day boundaries before fetching, since every later date test uses them. ind
     * records each row's load order as both its initial and current position. The edit button
     * appears only if some row is draggable. Any exception is saved and leaves the previous list
     * in place.
     */
    private synchronized void loadDataInternal() {
        try {
            today = DateUtils.getTodayStart();
            tomorrow = DateUtils.getTomorrowStart();
            listViewHelper.setDraggableItems(true);
            BookingServices bookingServices = new BookingServices();
            boolean showToday = ExtendedPreferences.getBool("SHOW_TODAY_COMPLETED_TASKS", true);
            boolean showGoogleCalendar = SettingsServices.getBool("show_google_calendar_events", false);

            List<BookingSynchEntity> tasks = bookingServices.getActiveBookings(showGoogleCalendar, true, showToday, 0);

            int ind = 0;
            boolean hasDraggable = false;
            List<EventWrapper> taskWrappers = new ArrayList<>();
            for (BookingSynchEntity task : tasks) {
                taskWrappers.add(new EventWrapper(task, ind++));
                if (task.isDraggable(today)) {
                    hasDraggable = true;
                }
            }
            defineHeaderEntities(taskWrappers);

            listViewHelper.setDataSource(taskWrappers);
            changeModeView.setVisibility(hasDraggable ? View.VISIBLE : View.GONE);

            Activity activity = getActivity();
            if (activity instanceof TaskListActivity) {
                ((TaskListActivity) activity).setHasMissed(sectionHeaders[1] != null);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * A fresh array on each load clears headers from the previous list. If two rows share a header
     * type, the later one wins.
     */
    private void defineHeaderEntities(List<EventWrapper> taskWrappers) {
        sectionHeaders = new EventWrapper[6];
        for (int i = 0; i < taskWrappers.size(); i++) {
            if (taskWrappers.get(i).event.eventType < 0) {
                sectionHeaders[Math.abs(taskWrappers.get(i).event.eventType)] = taskWrappers.get(i);
            }
        }
    }

    /**
     * The event is tracked even when no booking was given. Pending order is saved before the
     * editor opens.
     */
    private void showSelectedBooking(BookingSynchEntity selected, String from) {
        TrackUtils.onAction(this, "ShowEvent", "From", from);

        if (selected == null) {
            return;
        }
        savePositions();
        EventActivity.openForEvent(getActivity(), selected, REQUEST_CODE_SHOW_BOOKING);
    }

    /**
     * Only a copy that the services return is opened. It is made non-scheduled and opened with
     * forceSave and resetId set.
     */
    private void copyBooking(BookingSynchEntity selected, String from) {
        TrackUtils.onAction(this, "CopyEvent", "From", from);

        if (selected == null) {
            return;
        }
        selected = new BookingServices().copyBookingById(selected.id, 0);
        if (selected == null) {
            return;
        }

        selected.initNonScheduled();
        Map<String, String> params = new HashMap<>();
        params.put("forceSave", "1");
        params.put("resetId", "1");
        savePositions();
        EventActivity.openForEvent(getActivity(), selected, REQUEST_CODE_SHOW_BOOKING, params);
    }

    public void addNewTask(String from) {
        Map<String, String> params = new HashMap<>();
        params.put("From", from);
        TrackUtils.onAction(this, "BtnNew", params);

        savePositions();
        EventActivity.openNewEvent(getActivity());
    }


    /**
     * positionWasChanged is a local copy, so marking it here does not touch the field. Header rows
     * are skipped. A ticked row is marked as date-changed, and a row whose currentPos differs from
     * its load position counts as moved. Either case saves the whole list.
     */
    public synchronized void savePositions(DraggableRecyclerViewBasedActivityHelper<EventWrapper> helper, long today, long tomorrow, boolean positionWasChanged) {
        if (helper == null) {
            return;
        }
        List<EventWrapper> dataSource = helper.getDataSource();
        boolean dateChanged = false;
        for (EventWrapper task : dataSource) {
            if (task.event.id == null) {
                continue;
            }
            if (task.checkedChanged) {
                task.event.setDateChanged();
                dateChanged = true;
            }
            if (task.currentPos != task.initialPos) {
                positionWasChanged = true;
            }
        }

        if (dateChanged || positionWasChanged) {
            saveTasks(dataSource, today, tomorrow);
        }
    }

    /**
     * Saves only when the fragment is in edit mode, since setMode returns early when the mode is
     * already browse.
     */
    private void savePositions() {
        setMode(MODE_BROWSE);
    }

    /**
     * Header positions are refreshed first because earlier drags shift indices. A move is refused
     * onto or above the missed header. A row from below header 2 that starts after today's start
     * cannot move onto or above it. A row with eventType % 10 == 0 starting before tomorrow ends
     * cannot reach header 4 or below. A row from above header 5 starting before the day after
     * tomorrow cannot cross it.
     */
    private boolean onMoveToPosition(int fromPos, int toPos) {
        BookingSynchEntity event = listViewHelper.getDataSource().get(fromPos).event;
        updateHeadersPos();
        if (sectionHeaders[1] != null && toPos <= sectionHeaders[1].currentPos) {
            return false;
        }

        if (sectionHeaders[2] != null && fromPos > sectionHeaders[2].currentPos && toPos <= sectionHeaders[2].currentPos && event.startDt > today) {
            return false;
        }

        if (sectionHeaders[4] != null && event.eventType % 10 == 0 && toPos >= sectionHeaders[4].currentPos && event.startDt < tomorrow + 86399999L) {
            return false;
        }

        if (sectionHeaders[5] != null && fromPos < sectionHeaders[5].currentPos && toPos >= sectionHeaders[5].currentPos && event.startDt < DateUtils.getTomorrowStart() + 86400000L) {
            return false;
        }
        positionWasChanged = true;
        return true;
    }

    /**
     * Relies on defineHeaderEntities having run on the same rows, so every header found here has a
     * slot in sectionHeaders.
     */
    private void updateHeadersPos() {
        for (int i = 0; i < listViewHelper.getAdapter().getItemCount(); i++) {
            EventWrapper item = listViewHelper.getItemByPosition(i);
            if (item.event.eventType < 0) {
                sectionHeaders[Math.abs(item.event.eventType)].currentPos = i;
            }
        }
    }

    /**
     * Walks rows in display order, and each header sets how the rows after it are stamped.
     * Untimed, open, non-calendar tasks get consecutive start times from the section base. Tasks
     * with a changed date and a status are saved through the unscheduled check. Rows with
     * eventType % 10 == 0 under today or tomorrow are shifted to that day. Changed rows are saved
     * in one batch, then the GUI update is fired and the sync service is started.
     */
    public static synchronized void saveTasks(List<EventWrapper> dataSource, long today, long tomorrow) {
        if (dataSource == null || dataSource.size() == 0) {
            return;
        }
        ArrayList<BookingSynchEntity> toSave = new ArrayList<>();
        ArrayList<BookingSynchEntity> nonDated = new ArrayList<>();
        HashMap<Long, Long> timeForDays = new HashMap<>();
        boolean addToTime = false;
        long ticks = 0;
        int way = 0;
        int type = -1;

        for (int i = 0; i < dataSource.size(); i++) {
            BookingSynchEntity task = dataSource.get(i).event;

            // Each header resets `ticks`, and `way` picks the mode. With 1, tasks are stamped
            // upward from the base one by one. With -1 (the someday header), tasks are collected and placed
            // near the top of the non-scheduled range after the loop.
            if (task.eventType < 0) {
                type = task.eventType;
                if (task.eventType == BookingSynchEntity.EVENT_TYPE_HEADER_LATER) {
                    addToTime = true;
                    ticks = 0;
                    way = 1;
                }
                if (type == BookingSynchEntity.EVENT_TYPE_HEADER_TODAY) {
                    addToTime = true;
                    ticks = today + 1000;
                    way = 1;
                } else if (type == BookingSynchEntity.EVENT_TYPE_HEADER_TOMORROW) {
                    addToTime = true;
                    ticks = tomorrow + 1000;
                    way = 1;
                } else if (type == BookingSynchEntity.EVENT_TYPE_HEADER_SOMEDAY) {
                    addToTime = true;
                    ticks = DateUtils.getMaxNonScheduledTicks() - 1;
                    way = -1;
                }
            } else if (addToTime && task.eventType % 10 != 0 && task.getStatus() == BookingSynchEntity.STATUS_NONE && !task.isOriginalGoogleCalEvent()) { // Skip events from Google Calendar
                // Each task is 1 ms after the previous one. Example: three tasks under the today header
                // get today+1000, today+1001 and today+1002.
                if (way == 1) {
                    if (type == -5) {
                        // Under the later header, the counter is kept per day, so tasks keep their own
                        // day and are numbered within it.
                        ticks = getTimeToSaveEvent(DateUtils.getDayStart(task.getStartDt()), timeForDays);
                    }
                    // Unchanged rows are not saved, but ticks still advances. A task already at
                    // today+1001 in the second slot is skipped, and the next one is compared
                    // against today+1002.
                    if (task.getStartDt() != ticks || task.isDateChanged()) { // Save only if date changed
                        task.makeNoTime();
                        task.setStartDt(ticks);
                        task.endDt = task.getStartDt();
                        toSave.add(task);
                        if (task.isDateChanged()) {
                            // A change log is written only for tasks whose date changed, and only
                            // when PaymentLogic allows it.
                            BookingSynchEntity old = BookingDA.getInstance().getById(task.id);
                            if (old != null && PaymentLogic.canSaveChangeLog()) {
                                new BookingServices().saveChangesLog(old, task);
                            }
                        }
                    }
                    ticks += way;
                } else {
                    nonDated.add(task);
                }
            } else {
                if (task.isDateChanged() && task.getStatus() != BookingSynchEntity.STATUS_NONE) {
                    BookingSynchEntity old = new BookingServices().checkUnscheduledHappened(task);
                    toSave.add(task);

                    if (old != null && PaymentLogic.canSaveChangeLog()) {
                        new BookingServices().saveChangesLog(old, task);
                    }
                } else if (task.eventType % 10 == 0 && task.getStatus() == BookingSynchEntity.STATUS_NONE && (type == BookingSynchEntity.EVENT_TYPE_HEADER_TODAY || type == BookingSynchEntity.EVENT_TYPE_HEADER_TOMORROW)) {
                    // Keeps the time of day and moves the date. A row at 15:00 yesterday under the
                    // today header gets a diff of 86400000 and ends at 15:00 today.
                    long diff = 0;
                    if (type == BookingSynchEntity.EVENT_TYPE_HEADER_TODAY) {
                        diff = today - DateUtils.getDayStart(task.startDt);
                    } else {
                        diff = tomorrow - DateUtils.getDayStart(task.startDt);
                    }
                    if (diff != 0) {
                        task.startDt += diff;
                        task.endDt += diff;
                        toSave.add(task);
                    }
                }
            }

            // A timed row (EVENT_TYPE_REGULAR or its NOWEB variant) moves the base to 1 s after its start. Untimed tasks
            // below it then sort after it, not back at the section start.
            if (task.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR || task.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB) {
                ticks = task.getStartDt() + 1000; // Reset time to save next non-timed bookings
            }
        }

        // Someday tasks fill the slots just below the non-scheduled maximum in list order. With
        // three tasks and max M, they get M-4, M-3 and M-2.
        ticks = DateUtils.getMaxNonScheduledTicks() - 1 - nonDated.size();
        for (BookingSynchEntity task : nonDated) {
            if (task.getStartDt() != ticks || task.isDateChanged()) {
                task.makeNoTime();
                task.setStartDt(ticks);
                task.endDt = task.getStartDt();
                toSave.add(task);
            }
            ticks++;
        }

        // Nothing is written and no sync is started when no row changed.
        if (toSave.size() != 0) {
            new BookingServices().insertOrUpdate(toSave);
            GnomApplication.fireUpdateGui();

            DataSynchService.start(DBTools.getContext());
        }
    }

    /**
     * Hands out per-day slots starting 1000 ms after the given day start. Calls for one day return
     * day+1000, then day+1001, and so on.
     */
    private static long getTimeToSaveEvent(long today, HashMap<Long, Long> timeForDays) {
        Long ticks = timeForDays.get(today);
        if (ticks == null) {
            ticks = today + 1000;
            timeForDays.put(today, ticks);
        }
        timeForDays.put(today, ticks + 1);
        return ticks;
    }

    /**
     * Saves on a new thread and fires the GUI update from there; callers carry on without waiting.
     */
    private void updateBooking(BookingSynchEntity booking) {
        new Thread(() -> {
            new BookingServices().saveBooking(null, null, booking, null);
            GnomApplication.fireUpdateGui();
        }).start();

    }

    /**
     * The strip opens the nearest booking it shows, or starts a new task while it shows the hint.
     */
    @OnClick(R.id.nonScheduledEventTextView)
    public void onNonScheduledEventTextViewClick() {
        BookingSynchEntity nearestBooking = (BookingSynchEntity) nonScheduledEventTextView.getTag(R.string.nearest_booking_id);
        if (nearestBooking == null) {
            addNewTask("Strip");
        } else {
            showSelectedBooking(nearestBooking, "Strip");
        }
    }

    @OnClick(R.id.hideTaskActionButton)
    public void onHideTaskActionButtonClick() {
        // Collapses the activity's bottom sheet if it has one. The preference key
        // close_all_but_main_form triggers this as well.
        View bottomSheet = getActivity().findViewById(R.id.bottomSheet);
        if (bottomSheet != null) {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press consumes the event only on booking rows. Cancel redraws the row in place, and
        // delete removes the wrapper from the data source without a reload.
        if (v.getId() == R.id.eventLayout) {
            ViewHolder itemHolder = (ViewHolder) GUIUtils.getParentById(v, R.id.itemLayout).getTag();
            if (itemHolder.item != null) {
                ArrayList<Pair<String, String>> menuList = new ArrayList<>();
                menuList.add(new Pair<>("show", getString(R.string.show)));
                menuList.add(new Pair<>("cancel", getString(R.string.cancel)));
                menuList.add(new Pair<>("delete", getString(R.string.delete)));

                GUIUtils.showDialogAsContextMenu(getActivity(), menuList, null, (itemValue, key) -> {
                    if ("show".equals(key)) {
                        showSelectedBooking(itemHolder.item.event, "ItemLongClick");
                    } else if ("cancel".equals(key)) {
                        itemHolder.item.event.setStatus(BookingSynchEntity.STATUS_CANCELED);
                        updateBooking(itemHolder.item.event);
                        setHolderTitle(itemHolder);
                        setTimeAndDragger(itemHolder);
                    } else if ("delete".equals(key)) {
                        itemHolder.item.event.setStatus(BookingSynchEntity.STATUS_DELETED);
                        updateBooking(itemHolder.item.event);
                        listViewHelper.getDataSource().remove(itemHolder.item);
                        listViewHelper.refresh();
                    }
                });
            }

            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Toggles between done and no status. checkedChanged makes the next save treat the row as
        // date-changed and hides its time.
        if (v.getId() == R.id.checkedImageView) {
            ViewHolder itemHolder = (ViewHolder) GUIUtils.getParentById(v, R.id.itemLayout).getTag();
            if (itemHolder.item != null) {
                itemHolder.item.event.setStatus(itemHolder.item.event.getStatus() == BookingSynchEntity.STATUS_DONE ? BookingSynchEntity.STATUS_NONE : BookingSynchEntity.STATUS_DONE);
                itemHolder.item.checkedChanged = true;
                updateBooking(itemHolder.item.event);
                setHolderTitle(itemHolder);
                setTimeAndDragger(itemHolder);
            }
        } else if (v.getId() == R.id.addButton) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            // The tag is the header's eventType, set in onGetChildView; a missing tag means no
            // action.
            int eventType = (int) tag;
            BookingSynchEntity item = new BookingSynchEntity();
            // The today header creates an untimed task with default dates. The tomorrow header places it 1 ms after
            // tomorrow's start. Any other header creates a non-scheduled task.
            if (eventType == BookingSynchEntity.EVENT_TYPE_HEADER_TODAY) {
                item.makeNoTime();
            } else if (eventType == BookingSynchEntity.EVENT_TYPE_HEADER_TOMORROW) {
                item.makeNoTime();
                item.setStartDt(DateUtils.getTomorrowStart() + 1);
                item.endDt = item.getStartDt();
            } else {
                item.initNonScheduled();
            }

            Map<String, String> params = new HashMap<>();
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // A client chosen in the main activity is attached to the new task, and all of its
                // start extras are passed to the editor.
                Bundle extras = MainActivity_SelectedClientFragment.getSelectedClientToStart();
                if (extras != null) {
                    ClientSynchEntity client = extras.getParcelable("client");
                    if (client != null) {
                        item.addClient(client);
                    }
                    params.putAll(ConvertDataUtils.toMap(extras));
                }
                EventActivity.openForEvent(activity, item, params);
            }
        } else if (v.getId() == R.id.eventLayout){
            // A tap on a booking row opens it after saving pending order.
            ViewHolder itemHolder = (ViewHolder) GUIUtils.getParentById(v, R.id.itemLayout).getTag();
            showSelectedBooking(itemHolder.item.event, "ItemClick");
        }
    }

    /**
     * Wraps a booking with its list positions. initialPos is its load order and currentPos is
     * compared against it at save time. Id, title and full equality delegate to the booking.
     */
    static class EventWrapper extends IEntity {
        private final BookingSynchEntity event;
        public int initialPos;
        public int currentPos;
        public boolean checkedChanged;

        public EventWrapper(BookingSynchEntity blitzBookingModel, int ind) {
            event = blitzBookingModel;
            initialPos = ind;
            currentPos = ind;
        }

        @Override
        public String getId() {
            return event.getId();
        }

        @Override
        public String getTitle() {
            return event.getTitle();
        }

        @Override
        public <T extends IEntity> boolean equalsFull(T other) {
            return event.equalsFull(((EventWrapper) other).event);
        }
    }

    /**
     * Caches one row's views and its current wrapper so click handlers and re-binding avoid
     * repeated lookups.
     */
    static class ViewHolder {
        public View convertView;
        public EventWrapper item;
        public ImageView dragger;
        public View eventLayout;
        private View itemLayout;
        public View employeeMarkerLayout;
        public View backgroundView;
        public ImageView checkedImageView;
        private TextView time;
        public ViewGroup financesLayout;
        public TextView outcome;
        public TextView income;
        private TextView title;
        private TextView subTitle;
        private View headerLayout;
        private TextView headerTextView;
        private View noItemsView;
        private View addButton;
    }
}

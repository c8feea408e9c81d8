/*
 * Shows calendar bookings as one scrolling list of month headers, dated events, collapsible group
 * headers, child events, placeholders and a "load" button, all drawn from the show list of a
 * CalendarEventListFragmentDataModel. Much of the coordination runs through preference keys. The
 * fragment listens for keys such as "CALENDAR_DATE_CHANGED", "update_gui" and
 * "main_calendar_search" and reloads or re-scrolls when they change. It also writes
 * "CALENDAR_DATE_CHANGED" itself when the first visible event row changes or a day cell is tapped.
 * Loading starts from a range computed around the current day, and more packs are appended as the
 * list nears its end. The preference listener lives from onViewCreated to onDestroyView, and the
 * adapter and scroll listener are built once, on the first load.
 */
package guru.gnom_dev.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.clients.AllClientsDatesListActivity;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.CalendarDayWidget;
import guru.gnom_dev.ui.controls.EndlessRecyclerViewScrollListener;

import java.util.Calendar;
import java.util.List;

import rx.functions.Action0;

public class CalendarEventListFragment extends GnomFragment {

    /**
     * Argument key whose int value onHandleArguments reads as a day id, not as ticks; a missing
     * key falls back to today.
     */
    public static final String BUNDLE_TICKS = "BUNDLE_TICKS";

    /**
     * Owns the list that the adapter renders; every load, expand and refresh changes it, and the
     * adapter is then notified.
     */
    private CalendarEventListFragmentDataModel _datamodel = new CalendarEventListFragmentDataModel();

    @BindView(R.id.eventListRecyclerView) RecyclerView eventListRecyclerView;


    /**
     * Null until the first load; prepareListAdapter uses it as the marker that the adapter and
     * listener already exist.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set by the first loadData() call; reloadData does nothing until then.
     */
    private boolean initialLoadDone = false;
    /**
     * Cached in onCreateView so fill can hide the employee marker when an event's color equals it.
     */
    private int transparentColor;
    private DateSynchEntity current;

    /**
     * Start ticks of the currently loaded range, taken from BookingServices; loadMoreData opens
     * its date picker on this day.
     */
    private long startLoadFrom;
    /**
     * Shared by every view holder, so the 300 ms click debounce applies across the whole list, not
     * per row.
     */
    private long lastItemClickTime;
    /**
     * Re-entrancy flag for changing(): while true, further date-change actions are dropped.
     */
    private boolean changing;
    private String searchString;
    /**
     * True only while onFirstVisibleChanged writes the date preference; loadData() checks it so
     * scrolling does not trigger a reload of the list it is scrolling.
     */
    private boolean _fromScrollStateChanged;

    @Override
    protected void onHandleArguments(Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        // The day id comes from the arguments and defaults to today when none was passed.
        int dayId = arguments.getInt(BUNDLE_TICKS, DateUtils.getTodayId());
        this.setCurrentDate(DatesServices.getDate(dayId));
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current day id under "currentDateId"; onHandleArguments reads BUNDLE_TICKS
        // instead.
        if (outState != null && getCurrentDate() != null)
            outState.putInt("currentDateId", getCurrentDate().id);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // Any error while inflating is logged and a null view is returned; the finally block sends
        // the tracking event whether inflation succeeded or failed.
        try {
            this.transparentColor = ContextCompat.getColor(this.getContext(), R.color.transparent);

            return inflator.inflate(R.layout.fragment_calendar_list, container, false);
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
        finally {
            TrackUtils.onActionSpecial(this, "CalendarFragmentCreateDone");
        }
    }
    /**
     * Runs on every preference change while the view exists and dispatches on the key. Only
     * IllegalStateException is caught here, so other exceptions are not handled by this listener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sp, key) -> {
        try {
            switch (key) {
                case "CalendarViewType":
                    // A change of view type re-runs onDateChanged for the same day, which either
                    // just scrolls or does a full reload.
                    if (getCurrentDate() != null)
                        onDateChanged(getCurrentDate().id);
                    break;
                case "CALENDAR_DATE_CHANGED":
                    int dayId = ExtendedPreferences.getInt("CALENDAR_DATE_CHANGED", 0);
                    // A zero value is ignored. When this write comes from onFirstVisibleChanged,
                    // loadData() returns early, so only the current date moves.
                    if (dayId != 0) {
                        setCurrentDate(DatesServices.getDate(dayId));
                        loadData();
                    }
                    break;
                case "update_gui":
                    reloadData();
                    break;
                case "child_to_show":
                case "update_cal_ui":
                    loadData();
                    break;
                case "main_calendar_search":
                    // A null value clears searchString but skips the reload, so the rows from the
                    // last search stay on screen.
                    searchString = ExtendedPreferences.get("main_calendar_search", null);
                    if (searchString  == null)
                        return;

                    loadData();
                    break;
            }
        } catch (IllegalStateException e) {
            ErrorServices.save(e);
        }
    };

    private void loadData() {
        // Skips while the date change came from the list's own scrolling; otherwise the list would
        // rebuild under the user's finger.
        if (_fromScrollStateChanged)
            return;
        initialLoadDone = true;
        // Also marks the first load done, which reloadData requires.
        loadData(getCurrentDate().id);
    }

    private void loadData(int dayId) {

        // Element 0 is the start ticks of the range and element 1 is the pack size the model uses
        // for each load, both derived from the day's ticks.
        long[] data = BookingServices.getInitialRangeForList(DateUtils.convertDayIdToTicks(dayId));
        this.startLoadFrom = data[0];
        _datamodel.setPackSize((int) data[1]);

        // Scrolls without animation so the chosen day lands at the top right after the rows are
        // rebuilt.
        this.loadDataSet(startLoadFrom);
        this.scrollTo(dayId,false);
    }

    private void loadDataSet(long startRangeTicks) {
        // Nothing loads before the view is bound; the adapter is created on first use so the model
        // can fill the list that it renders.
        if (eventListRecyclerView == null)
            return;

        prepareListAdapter();
        // The model reloads from startRangeTicks with the current search text and search-mode
        // flag, then the whole list is redrawn. A failing notify is only logged.
        _datamodel.loadFirstDataSet(getContext(), this.searchString, startRangeTicks, isSearchMode());
        try {
            eventListRecyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private boolean isSearchMode(){
        // False when detached; otherwise it reads the MainActivity flag, so the host must be a
        // MainActivity.
        return this.getActivity() != null && ((MainActivity)this.getActivity()).inSearchMode;
    }


    /**
     * Renders the model's show list. The view type comes from each item's type, and getLayoutId
     * and getViewHolder must map the same types so that each holder finds the views it looks up.
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
        private final List<CalendarEventListFragmentItem> mEventWrappers;

        public EventsAdapter(List<CalendarEventListFragmentItem> items) {
            this.mEventWrappers = items;
        }

        /**
         * Accepts a click only if 300 ms have passed since the last accepted one; rejected clicks
         * do not move the timestamp. Example: clicks at 1000, 1200 and 1300 ms are accepted,
         * rejected (200 < 300) and accepted (300 is not < 300).
         */
        private boolean canProcessClick(){
            long currentTicks = System.currentTimeMillis();
            if (currentTicks - lastItemClickTime < 300)
                return false;
            lastItemClickTime = currentTicks;
            return true;
        }

        private void fillDayControls(CalendarEventListFragmentItem itemWrapper, View dayLayout, TextView dayTextView, TextView weekDayTextView, TextView tagText){
            // The day cell keeps its space when hidden (INVISIBLE), so rows without a date stay
            // aligned with dated rows.
            dayLayout.setVisibility(itemWrapper.showDate() ? View.VISIBLE : View.INVISIBLE);
            if (itemWrapper.showDate()) {
                DateSynchEntity dateSynch = DatesServices.getDate(itemWrapper.getDayId());

                dayTextView.setText("" + DateUtils.getDayFromId(itemWrapper.getDayId()));
                weekDayTextView.setText("" + DateUtils.getWeekDayShortName(dateSynch.getWeekDay()).toUpperCase());
                String badge = dateSynch.getBadge();
                // The badge row is removed when the day has no badge and shown with its text
                // otherwise.
                tagText.setVisibility(TextUtils.isEmpty(badge) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(badge)) {
                    tagText.setText(badge);
                }
            }
        }

        @Override
        public CalendarEventListFragment.EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout is chosen by view type, then the matching holder binds that layout's
            // views.
            View view =  inflater.inflate(getLayoutId(viewType), parent, false);
            return getViewHolder(view, viewType);
        }

        private CalendarEventListFragment.EventsAdapter.ViewHolder getViewHolder(View view, int viewType) {
            if (viewType == CalendarEventListFragmentItem.TYPE_EVENT)
                return new EventViewHolder(view);
            if (viewType == CalendarEventListFragmentItem.TYPE_MONTH_HEADER)
                return new MonthItemViewHolder(view);
            if (viewType == CalendarEventListFragmentItem.TYPE_GROUP_HEADER)
                return new GroupHeaderViewHolder(view);
            if (viewType == CalendarEventListFragmentItem.TYPE_CHILD_EVENT)
                return new ChildEventViewHolder(view);
            if (viewType == CalendarEventListFragmentItem.TYPE_LOAD_BUTTON)
                return new ButtonItemViewHolder(view);
            // The placeholder reuses the child-event layout and holder so its row has the same
            // height, but hides the content.
            if (viewType == CalendarEventListFragmentItem.TYPE_DUMMY_PLACE_HOLDER)
                return new CalendarEventListFragment.EventsAdapter.EventDummyPlaceHolderViewHolder(view);

            // Unknown types get a plain holder whose fill does nothing, on the default event
            // layout.
            return new CalendarEventListFragment.EventsAdapter.ViewHolder(view);
        }


        @Override
        public int getItemViewType(int position) {
            return _datamodel.getShowList().get(position).getItemType();
        }

        public CalendarEventListFragmentItem getItemAt(int position) {
            return _datamodel.getShowList().get(position);
        }

        @Override
        public void onBindViewHolder(CalendarEventListFragment.EventsAdapter.ViewHolder holder, int position) {
            // Get the data model based on position
            CalendarEventListFragmentItem itemWrapper = _datamodel.getShowList().get(position);
            // Click listeners read the bound item back from this tag, so it must be set before any
            // click can occur.
            holder.itemView.setTag(itemWrapper);

            holder.fill(itemWrapper);
        }

        @Override
        public int getItemCount() {
            return mEventWrappers.size();
        }

        private int getLayoutId(int viewType) {
            if (viewType == CalendarEventListFragmentItem.TYPE_EVENT)
                return R.layout.item_calendar_event_list_event;
            if (viewType == CalendarEventListFragmentItem.TYPE_MONTH_HEADER)
                return R.layout.item_calendar_event_list_month;
            if (viewType == CalendarEventListFragmentItem.TYPE_GROUP_HEADER)
                return R.layout.item_calendar_event_list_group_header;
            if (viewType == CalendarEventListFragmentItem.TYPE_CHILD_EVENT)
                return R.layout.item_calendar_event_list_child_event;
            if (viewType == CalendarEventListFragmentItem.TYPE_LOAD_BUTTON)
                return R.layout.item_calendar_event_list_show_more;
            // The dummy placeholder shares the child event layout; its holder hides the event body
            // instead of filling it.
            if (viewType == CalendarEventListFragmentItem.TYPE_DUMMY_PLACE_HOLDER)
                return R.layout.item_calendar_event_list_child_event;

            return R.layout.item_calendar_event_list_event;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

            public void fill(CalendarEventListFragmentItem itemWrapper) {
            }
        }

        /**
         * Looks up the same views as a child event, through the parent constructor, but fill only
         * hides the event body.
         */
        public class EventDummyPlaceHolderViewHolder extends ChildEventViewHolder {

            public EventDummyPlaceHolderViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void fill(CalendarEventListFragmentItem itemWrapper) {
                eventLayout.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Draws one event's marker, title, time and up to three status icons. The subclasses for
         * dated events and placeholders build on it.
         */
        public class ChildEventViewHolder extends ViewHolder {
            public ImageView employeeMarkerLayout;
            public TextView titleTextView;
            public TextView subtitleTextView;
            public View eventLayout;
            public LinearLayout imgLayout;
            private final ImageView[] imgImageViews;

            public ChildEventViewHolder(View itemView) {
                super(itemView);

                employeeMarkerLayout = (ImageView) itemView.findViewById(R.id.employeeMarkerLayout);
                eventLayout = itemView.findViewById(R.id.eventLayout);
                // Reads the item from the row tag, so the tag must hold an event item. Wish-list
                // items open the all-clients dates list. Any other event opens the event screen,
                // and a non-Google event is first reloaded from the database by id so the screen
                // gets the full record.
                eventLayout.setOnClickListener(view -> {
                    try {
                        CalendarEventListFragmentItemEvent calendarItem = (CalendarEventListFragmentItemEvent) itemView.getTag();
                        if (calendarItem != null) {
                            if (canProcessClick()) {
                                BookingSynchEntity bse = calendarItem.getEvent();
                                if (bse.eventType == BookingSynchEntity.EVENT_TYPE_WISH_ITEM) {
                                    Intent intent = new Intent(getContext(), AllClientsDatesListActivity.class);
                                    startActivity(intent);
                                } else {
                                    BookingSynchEntity extendedBookingSynchEntity = !bse.isOriginalGoogleCalEvent() ? BookingDA.getInstance().getById(bse.id) : bse;
                                    EventActivity.openForEvent(getContext(), extendedBookingSynchEntity);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });

                imgLayout = (LinearLayout) itemView.findViewById(R.id.imgLayout);
                titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
                subtitleTextView = (TextView) itemView.findViewById(R.id.subtitleTextView);

                // The icons are filled from index 0, so the first icon goes into img3, the second
                // into img2 and the third into img1.
                imgImageViews = new ImageView[]{
                        (ImageView)itemView.findViewById(R.id.img3),
                        (ImageView)itemView.findViewById(R.id.img2),
                        (ImageView)itemView.findViewById(R.id.img1)
                };
            }

            @Override
            public void fill(CalendarEventListFragmentItem itemWrapper) {
                CalendarEventListFragmentItemEvent wrapper = ((CalendarEventListFragmentItemEvent) itemWrapper);
                final BookingSynchEntity event = wrapper.getEvent();
                int mColor = event.getEmployeeColorForList(getContext());
                // Color 0 or the transparent color means there is no employee marker, so it is
                // removed from layout.
                employeeMarkerLayout.setVisibility(mColor == 0 || mColor == transparentColor ? View.GONE : View.VISIBLE);
                GUIUtils.setImageColor(employeeMarkerLayout, mColor);
                titleTextView.setText(event.getFullTitle(false, true));
                String timeRange = event.getTimeRangeString(true);
                // The subtitle is removed when the event has no time range text.
                subtitleTextView.setVisibility(TextUtils.isEmpty(timeRange) ? View.GONE : View.VISIBLE);
                subtitleTextView.setText(timeRange);

                int color = event.getColor(false);
                // SRC_ATOP tints the existing background drawable with the themed event color and
                // keeps its shape.
                eventLayout.getBackground().setColorFilter(GUIUtils.getThemedColor(getContext(), color), PorterDuff.Mode.SRC_ATOP);

                int idx = 0;
                // Zero entries are skipped and at most three icons are used. Example: icons [0, A,
                // B] put A in img3 and B in img2, leave img1 hidden, and make the layout visible.
                for (int imgResId : CalendarDayWidget.onDrawRightImage(event, false)) {
                    if (imgResId != 0 && idx < imgImageViews.length) {
                        imgImageViews[idx].setVisibility(View.VISIBLE);
                        imgImageViews[idx].setImageResource(imgResId);
                        ++idx;
                    }
                }

                imgLayout.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);
                // Hides the image slots left unused by this bind, since a recycled holder may
                // still show icons from a previous event.
                for (int i = idx; i < 3; i++) {
                    imgImageViews[i].setVisibility(View.GONE);
                }
            }
        }

        /**
         * An event row that also shows its day cell. Tapping the day switches the calendar to day
         * view on that date.
         */
        public class EventViewHolder extends ChildEventViewHolder {

            public View dayLayout;
            public TextView dayTextView;
            public TextView weekDayTextView;
            public TextView tagText;

            public EventViewHolder(View view) {
                super(view);

                dayLayout = view.findViewById(R.id.dayLayout);
                dayLayout.setOnClickListener(v -> {
                    try {
                        CalendarEventListFragmentItemEvent wrapper = (CalendarEventListFragmentItemEvent) view.getTag();
                        if (wrapper != null) {
                            if (canProcessClick()) {
                                // Writes the view type first. The date is written 300 ms later on
                                // a handler, so listeners see the view-type change before the date
                                // change.
                                DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_DAY);
                                new Handler().postDelayed(() -> {
                                    ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", wrapper.getDayId());
                                }, 300);
                            }
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });

                tagText = (TextView) view.findViewById(R.id.tagText);
                dayTextView = (TextView) view.findViewById(R.id.dayTextView);
                weekDayTextView = (TextView) view.findViewById(R.id.weekDayTextView);
            }

            @Override
            public void fill(CalendarEventListFragmentItem itemWrapper) {
                // The event body is drawn first, then the day column is shown or hidden by the
                // item's showDate flag.
                super.fill(itemWrapper);

                fillDayControls(itemWrapper, dayLayout, dayTextView, weekDayTextView, tagText);
            }
        }

        /**
         * A header for a collapsible group of events: a day cell, a count and title, and a chevron
         * showing whether it is expanded.
         */
        public class GroupHeaderViewHolder extends ViewHolder {

            public View dayLayout;
            public View eventLayout;
            public TextView dayTextView;
            public TextView weekDayTextView;
            public TextView titleTextView;
            public View expandButton;
            public ImageView expandImage;
            public TextView tagText;

            public GroupHeaderViewHolder(View itemView) {
                super(itemView);

                dayLayout = itemView.findViewById(R.id.dayLayout);
                dayLayout.setOnClickListener(view -> {
                    try {
                        // Finds the enclosing parentLayout and reads the booking stored under the
                        // R.string.booking tag, then switches to day view on that booking's start
                        // day.
                        View parentLayout = GUIUtils.getParentById(view, R.id.parentLayout);
                        if (parentLayout != null) {
                            if (canProcessClick()) {
                                DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_DAY);
                                BookingSynchEntity event = (BookingSynchEntity) parentLayout.getTag(R.string.booking);
                                ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", DateUtils.getDayId(event.getStartDt()));
                            }
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });

                eventLayout = itemView.findViewById(R.id.eventLayout);
                tagText = (TextView) itemView.findViewById(R.id.tagText);
                dayTextView = (TextView) itemView.findViewById(R.id.dayTextView);
                weekDayTextView = (TextView) itemView.findViewById(R.id.weekDayTextView);
                titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);

                expandButton = itemView.findViewById(R.id.expandButton);
                expandImage = (ImageView) itemView.findViewById(R.id.expandImage);

                // Tapping the row flips the group's expanded state. The list is redrawn only when
                // the model's update returns non-null.
                itemView.setOnClickListener(view -> {
                    try {
                        View parentLayout = GUIUtils.getParentById(view, R.id.parentLayout);
                        if (parentLayout != null) {
                            if (canProcessClick()) {
                                CalendarEventListFragmentItemGroupHeader entity = (CalendarEventListFragmentItemGroupHeader) parentLayout.getTag();
                                entity.setExpanded(!entity.isExpanded());
                                if (_datamodel.update(entity) != null)
                                    eventListRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });
            }

            @Override
            public void fill(CalendarEventListFragmentItem itemWrapper) {
                CalendarEventListFragmentItemGroupHeader wrapper = (CalendarEventListFragmentItemGroupHeader) itemWrapper;
                fillDayControls(itemWrapper, dayLayout, dayTextView, weekDayTextView, tagText);

                // Prefixes the child count, e.g. three children titled "Yoga" shows "(3) Yoga".
                titleTextView.setText("(" + wrapper.getChildren().size() + ") " + wrapper.getTitle());
                expandImage.setImageResource(wrapper.isExpanded() ? R.drawable.chevron_up : R.drawable.chevron_down);

                // The header takes the color of its first child, so a group is expected to hold at
                // least one event child.
                CalendarEventListFragmentItemEvent event = (CalendarEventListFragmentItemEvent) (wrapper.getChildren().get(0));
                int color = event.getEvent().getColor(false);
                eventLayout.getBackground().setColorFilter(GUIUtils.getThemedColor(getContext(), color), PorterDuff.Mode.SRC_ATOP);



            }

        }

        public class MonthItemViewHolder extends ViewHolder {
            public TextView monthTextView;

            public MonthItemViewHolder(View itemView) {
                super(itemView);

                monthTextView = (TextView) itemView.findViewById(R.id.monthTextView);
            }

            @Override
            public void fill(CalendarEventListFragmentItem itemWrapper) {
                String title = ((CalendarEventListFragmentItemMonthHeader) itemWrapper).getTitle();
                // The month title is centered with a calendar icon; this needs an attached
                // activity for its application context.
                monthTextView.setText(GUIUtils.getIconCenter(title, R.drawable.vector_calendar, getActivity().getApplicationContext()));
            }
        }

        public class ButtonItemViewHolder extends ViewHolder {
            public Button loadMoreButton;

            public ButtonItemViewHolder(View itemView) {
                super(itemView);

                loadMoreButton = (Button) itemView.findViewById(R.id.loadMoreButton);
                // The button opens a date picker from which loading restarts; it is debounced like
                // the other rows.
                loadMoreButton.setOnClickListener(view -> {
                    if (canProcessClick())
                        CalendarEventListFragment.this.loadMoreData();
                });
            }

            @Override
            public void fill(CalendarEventListFragmentItem itemWrapper) {
                loadMoreButton.setText(((CalendarEventListFragmentItemButton) itemWrapper).getTitle());
            }
        }

    }

    public void loadMoreData() {
        // Opens the picker on the first day of the loaded range, as the day, month and year of
        // startLoadFrom.
        Calendar calendar = DateUtils.mkCalendar(DateUtils.getYear(startLoadFrom), DateUtils.getMonth(startLoadFrom), DateUtils.getDayOfMonth(startLoadFrom));
        DatePickerDialog datePickerDialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(this.getContext()), (datePicker, year, month, day) -> {
            // The picker reports a zero-based month, so one is added before the date goes to
            // onStartDateSelected.
            this.onStartDateSelected(year, month+1, day);
        },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    private void onStartDateSelected(int year, int month, int day) {
        // Drops the current rows, sets the current date directly and loads from the chosen day's
        // ticks. The pack size from the last loadData is kept.
        _datamodel.clear();
        int dayId = DateUtils.getDayId(year, month, day);
        current = DatesServices.getDate(dayId);
        loadDataSet(DateUtils.convertDayIdToTicks(dayId));
        scrollTo(dayId, false);
    }



    private void reloadData() {
        if (initialLoadDone) {
            // Reloads around the current date only after the first load, with a bound adapter and
            // a non-empty model.
            if (eventListRecyclerView != null && eventListRecyclerView.getAdapter() != null && !_datamodel.isEmpty()) {
                int pos = scrollListener.getLastVisibleItemPosition();
                // The minimum is above -1 only when a visible position exists and the list is
                // non-empty. Example: pos -1 (nothing laid out) skips the reload; pos 5 with 3
                // rows gives 2 and reloads.
                if (Math.min(pos, _datamodel.getShowList().size() - 1) > -1) {
                    loadData(current.id);
                }
            }
        }
    }

    private void scrollTo(int dayId, boolean smoothScroll) {
        // Converts the day id to a list position through the model, then scrolls there.
        scrollToPos(smoothScroll, _datamodel.getPositionForTicks(dayId));
    }

    private void scrollToPos(boolean smoothScroll, int pos) {
        if (eventListRecyclerView != null && eventListRecyclerView.getAdapter() != null) {
            int eventsCount = eventListRecyclerView.getAdapter().getItemCount();
            // Positions outside 0..count-1, such as a negative one, are ignored.
            if (pos >= 0 && pos <= eventsCount - 1) {
                if (smoothScroll) {
                    // A smooth scroll only brings the row into view; the direct path pins it to
                    // the top with zero offset.
                    eventListRecyclerView.smoothScrollToPosition(pos);
                } else {
                    ((LinearLayoutManager) eventListRecyclerView.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
                }
            }
        }
    }

    private RecyclerViewHelper recyclerViewHelper;

    private void prepareListAdapter() {
        // Built once per fragment. Later loads reuse this adapter, which keeps the list object
        // that getShowList returned at this moment.
        if (scrollListener == null) {
            EventsAdapter adapter = new CalendarEventListFragment.EventsAdapter(_datamodel.getShowList());
            recyclerViewHelper = new RecyclerViewHelper(getContext(), eventListRecyclerView, adapter, false);

            scrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) eventListRecyclerView.getLayoutManager()) {

                @Override
                public void onFirstVisibleChanged(RecyclerView recyclerView, int firstVisibleItemPosition) {
                    try {
                        // Outside search mode, when the first visible row is an event, child event
                        // or group header, its day is published as the current calendar date.
                        // Other row types, and any exception, leave the date unchanged.
                        if (adapter.getItemCount() > firstVisibleItemPosition && !isSearchMode()) {
                            int type = adapter.getItemViewType(firstVisibleItemPosition);
                            if (type == CalendarEventListFragmentItem.TYPE_EVENT ||
                                type == CalendarEventListFragmentItem.TYPE_CHILD_EVENT ||
                                type == CalendarEventListFragmentItem.TYPE_GROUP_HEADER) {
                                CalendarEventListFragmentItem item = adapter.getItemAt(firstVisibleItemPosition);
                                // The flag stays set only for this write and is cleared in finally
                                // even if the write throws.
                                _fromScrollStateChanged = true;
                                try {
                                    ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", item.getDayId());
                                } finally {
                                    _fromScrollStateChanged = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // skip
                    }
                }

                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadNextDataFromApi();
                }

                public void loadNextDataFromApi() {
                    // Paging is off while a search string is set, and before the view exists.
                    if (eventListRecyclerView == null || !TextUtils.isEmpty(searchString)) return;

                    // The count is taken before the model appends the next pack; the difference
                    // after loading is the number of inserted rows.
                    int sizeBeforeLoad = eventListRecyclerView.getAdapter().getItemCount();
                    _datamodel.loadNextDataPack(getContext());
                    // The new rows go in before the bottom placeholder, which stays the last row.
                    new Handler().post(() -> adapter.notifyItemRangeInserted(sizeBeforeLoad - 1, _datamodel.getShowList().size() - sizeBeforeLoad));
                }

                @Override
                public void onScrollStateChanged(RecyclerView view, int scrollState) {
                    super.onScrollStateChanged(view, scrollState);
                }

            };


            // Adds the scroll listener to RecyclerView
            eventListRecyclerView.addOnScrollListener(scrollListener);


        }
    }

    @OnClick(R.id.addEventBtn)
    public void onAddEventButtonClick(){
        // Proposes the next full hour, capped at 22. Example: at 23:15 the hour is 24 and becomes
        // 22, so the event starts at 22:00 today.
        int hour = DateUtils.mkCalendar().get(Calendar.HOUR_OF_DAY) + 1;
        if (hour > 22)
            hour = 22;
        long start = DateUtils.getTodayStart() + hour * 3600000L;
        // The end is the start plus the "duration" setting in minutes, with 60 as its default.
        long end = start + SettingsServices.getInt("duration", 60, 10) * 60000L;
        int eventType = SettingsServices.getInt("def_event_type", 0);
        // The selected child accounts are joined with ";" and then wrapped in a leading and
        // trailing ";" before being passed on.
        String childsString = TextUtilsExt.join(ChildAccountEntity.getSelectedAsArray(), ";");
        CalendarDayFragment.onOpenManageBooking((MainActivity) getActivity(), start, end, eventType, ";" + childsString + ";");
    }

    @Override
    public void onResume(){

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before the first load so changes written during loading reach this fragment.
        // It is removed in onDestroyView with the same activity and listener.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this.getActivity(), onPhoneStateListener);
        onDateChanged(getCurrentDate().id);
    }

    @Override
    public void onDestroyView() {
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this.getActivity(), onPhoneStateListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null){
            Bundle extras;

            switch (requestCode) {
                // Request 20 with RESULT_OK carries the edited booking under the "booking" extra,
                // which is cast to BookingSynchEntity.
                case 20: {
                    if (resultCode == Activity.RESULT_OK) {
                        extras = data.getExtras();
                        if (extras != null) {
                            Object booking = extras.get("booking");
                            if (booking != null)
                                refreshEventItem((BookingSynchEntity) booking);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void refreshEventItem(BookingSynchEntity book) {
        if (eventListRecyclerView == null || eventListRecyclerView.getAdapter() == null)
            return;

        // The model first tries to update the matching row in place; on success the list is
        // redrawn.
        boolean updateResult = _datamodel.refreshEvent(book);

        if (updateResult)
            recyclerViewHelper.getAdapter().notifyDataSetChanged();
        // When the in-place update failed, or the booking recurs (recurringId not zero), the list
        // jumps to the booking's day and reloads, but only when its start is later than
        // getMaxNonScheduledTicks.
        if (!updateResult || book.recurringId != 0) {
            if (book.startDt > DateUtils.getMaxNonScheduledTicks()) {
                setCurrentDate(DatesServices.getDate(DateUtils.getDayId(book.getStartDt())));
                loadData();
            }
        }
    }

    private void onDateChanged(Integer dayId){
        // Runs inside the re-entrancy guard, so a date change started while another is running is
        // dropped.
        changing(() -> {
            // A null or zero day id means today.
            if (dayId == null || dayId == 0)
                this.setCurrentDate(DatesServices.getDate(DateUtils.getTodayId()));
            else{
                this.setCurrentDate(DatesServices.getDate(dayId));
            }

            // If the employee list is unchanged and the adapter exists, only the date preference
            // is written and the list smooth-scrolls to the day. Otherwise a full load follows.
            if (_datamodel.isEmployeeListNotChanged()) {
                if((eventListRecyclerView != null) && (eventListRecyclerView.getAdapter() != null)) {
                    ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", getCurrentDate().id);
                    scrollTo(getCurrentDate().id, true);
                    return;
                }
            }
            loadData();
        });
    }

    /**
     * Runs the action only when no other action is running; the flag is cleared in finally, so an
     * exception does not leave it stuck.
     */
    private void changing(Action0 Action0){
        if (!changing){
            try{
                changing = true;
                Action0.call();
            }
            finally {
                changing = false;
            }
        }
    }

    public DateSynchEntity getCurrentDate(){
        // Defaults lazily to today, so callers never get null from here even before arguments are
        // handled.
        if (current == null){
            current = DatesServices.getDate(DateUtils.getTodayId());
        }
        return current;
    }

    public void setCurrentDate(DateSynchEntity current) {
        this.current = current;
    }
}

/*
 * Shows a flat list of bookings whose contents are chosen by a select type and optional
 * statistics, material or account objects taken from the fragment arguments. onHandleArguments
 * stores those arguments in fields, and onViewCreated builds the list helper, wires its callbacks
 * and calls loadData, which picks one service query and hands the result to the helper. Rows are
 * drawn by onGetChildView through a cached ViewHolder. Context menu actions, row clicks and
 * checkmark taps change a booking, save it through BookingServices, and then either reload the
 * whole list or redraw only the touched row.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ChildAccountServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as an IEventFragment, so processMissed can be driven from outside. It is also the click
 * listener for every row's checkmark image, which onClick resolves through the ViewHolder stored
 * in the view's tag.
 */
public class EventPlainListFragment extends GnomFragment implements IEventFragment, View.OnClickListener {

    // Константы
    public static final int SELECT_TYPE_MISSED = 1;
    public static final int SELECT_TYPE_HISTORY = 2;
    public static final int SELECT_TYPE_CANCELED = 3;
    /**
     * Values 4 to 9 are statistics views. loadData serves 4, 5, 7, 8 and 9 only when a
     * statisticsItem is present, while 6 is served whether or not one is.
     */
    public static final int SELECT_TYPE_STATISTICS_INCOME_OUTCOME = 4;
    public static final int SELECT_TYPE_STATISTICS_ACTIONS = 5;
    public static final int SELECT_TYPE_STATISTICS_SERVICES = 6;
    public static final int SELECT_TYPE_STATISTICS_MATERIALS = 7;
    public static final int SELECT_TYPE_STATISTICS_SALARY = 8;
    public static final int SELECT_TYPE_STATISTICS_GOODS = 9;

    /**
     * Keys used in the context menu Pairs and matched against selectedValue in
     * onContextMenuSelected.
     */
    private static final int MENU_VALUE_SHOW = 2;
    private static final int MENU_VALUE_MOVE_TO_TODAY = 6;
    private static final int MENU_VALUE_MOVE_TO_BOTTOM = 9;
    private static final int MENU_VALUE_MOVE_TO_TOP = 8;
    private static final int MENU_VALUE_DELETE = 5;
    private static final int MENU_VALUE_COPY = 7;

    // Переменные представления
    private DraggableRecyclerViewBasedActivityHelper<BookingSynchEntity> listViewHelper;
    /**
     * Hidden in onViewCreated when the list shows statistics, so nothing can be moved there.
     */
    @BindView(R.id.draggerFragmentLayout)
    View draggerFragmentLayout;

    /**
     * When non-null, the list is a statistics list: the dragger layout is hidden, doExport is
     * allowed, and onGetChildView leaves the checkmark's done state alone.
     */
    private StatisticsSynchEntity statisticsItem;
    /**
     * Read only by the materials and goods queries in loadData.
     */
    private MaterialSynchEntity material;
    /**
     * Read only by the salary query in loadData.
     */
    private ChildAccountEntity account;
    /**
     * One of the SELECT_TYPE constants; 0 matches no branch in loadData, so the list stays empty.
     */
    private int loadType;
    private int currentSelectType = 0;


    /**
     * Inflation runs inside a try block so a failure is saved through ErrorServices and null is
     * returned. The finally block sends the "done" tracking event on success and on failure alike.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            TrackUtils.onActionSpecial(this, "TasksFragmentCreate");

            return inflater.inflate(R.layout.fragment_tasks, container, false);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        finally {
            TrackUtils.onActionSpecial(this, "TasksFragmentCreateDone");
        }

        return null;
    }

    @Override
    protected void onHandleArguments(Bundle bundle) {
        // With a null bundle every field becomes null or 0, and loadData then loads nothing.
        statisticsItem = bundle == null ? null : (StatisticsSynchEntity) bundle.get("statisticsItem");
        material = bundle == null ? null : (MaterialSynchEntity) bundle.get("material");
        account = bundle == null ? null : (ChildAccountEntity) bundle.get("account");
        loadType = bundle == null ? 0 : bundle.getInt("type", 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each row is inflated from item_task_draggable, and setUp attaches the list to the
        // fragment's root view.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(getActivity(), R.layout.item_task_draggable) ;
        listViewHelper.setUp((ViewGroup) view);

        // проставить обработчики
        listViewHelper.setContextMenuListener(this::fillContextMenuItems, this::onContextMenuSelected);
        // Header rows carry a null id, and onItemClick ignores them, so only real bookings open on
        // click.
        listViewHelper.setOnItemClickListener(this::onItemClick);
        listViewHelper.setChildViewFactory(this::onGetChildView);

        // если это статистика, то ничего не передвигаем
        draggerFragmentLayout.setVisibility(statisticsItem == null ? View.VISIBLE : View.GONE);

        // Загрузить данные
        loadData(loadType, statisticsItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Exports only statistics lists. It returns quietly if the view is not yet built, if this is
     * not a statistics list, or if the list is empty, and it uses the statistics title as the
     * export name.
     */
    public void doExport() {

        if (listViewHelper == null) {
            return;
        }
        if (statisticsItem == null) {
            return;
        }

        List<BookingSynchEntity> events = listViewHelper.getDataSource();
        if (events == null || events.size() == 0) {
            return;
        }

        String title = statisticsItem.title;
        ExportUtils.doExcelExportWithGUI(getActivity(), events, title);

    }

    @Override
    public void processMissed(int newStatus) {
        // Reads the helper built in onViewCreated, so it depends on the view already existing.
        RecyclerListAdapter<BookingSynchEntity> adapter = listViewHelper.getAdapter();

        // Works only on the rows the adapter holds right now, not on a fresh database query.
        List<BookingSynchEntity> changedItems = getMissedBookings(adapter);

        // изменить все в таблице
        for (BookingSynchEntity item : changedItems) {
            item.setStatus(newStatus);
        }

        BookingServices bookingServices = new BookingServices();
        // All changed bookings are saved in a single call before the list is refreshed.
        bookingServices.insertOrUpdate(changedItems);

        // обновить данные
        if (newStatus == BookingSynchEntity.STATUS_DELETED) {
            // Deleted bookings have to disappear, so the query is run again; for any other status
            // the existing rows are just redrawn.
            loadData(loadType, statisticsItem);
        }
        else {
            adapter.notifyDataSetChanged();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Takes a booking as missed when it has an id, has STATUS_NONE, has a scheduled start and
     * ended before today began. For example, with today starting at midnight, a booking ending
     * yesterday at 18:00 is included, but one ending today at 09:00 is not, because its endDt is
     * not below todayMilis.
     */
    private List<BookingSynchEntity> getMissedBookings(RecyclerListAdapter<BookingSynchEntity> adapter) {
        List<BookingSynchEntity> result = new ArrayList<>(adapter.getItemCount());

        long todayMilis = DateUtils.getTodayStart();

        for (int i = 0; i < adapter.getItemCount(); i++) {
            BookingSynchEntity booking = adapter.getItem(i);

            if (booking.id == null) {
                continue;
            }

            if (booking.getStatus() != BookingSynchEntity.STATUS_NONE) {
                continue;
            }

            if (DateUtils.isNonScheduledTicks(booking.startDt)) {
                continue;
            }

            if (booking.endDt < todayMilis) {
                result.add(booking);
            }
        }
        return result;
    }

    /**
     * Only the comments are used here; onGetChildView puts the canceled text in front of them when
     * needed.
     */
    private String getItemSubtitle(BookingSynchEntity bookingSynchEntity) {

        return bookingSynchEntity.comments;
    }

    /**
     * Only show, copy and delete are offered, in that order, each keyed by its MENU_VALUE
     * constant.
     */
    private void fillContextMenuItems(BookingSynchEntity selectedItem, ArrayList<Pair<Integer, String>> menuItems) {
        menuItems.add(new Pair<>(MENU_VALUE_SHOW, getString(R.string.show)));
        menuItems.add(new Pair<>(MENU_VALUE_COPY, getString(R.string.copy)));
        menuItems.add(new Pair<>(MENU_VALUE_DELETE, getString(R.string.delete)));
    }

    /**
     * Returns null on every path. Delete is a status change to STATUS_DELETED that is saved, after
     * which the same query is reloaded so the row goes away.
     */
    private String onContextMenuSelected(BookingSynchEntity selectedItem, RecyclerListAdapter adapter, int selectedValue) {
        TrackUtils.onAction(this, "ContextMenu", "Val", "" + selectedValue);

        switch (selectedValue) {
            case MENU_VALUE_SHOW:
                showSelectedBooking(selectedItem, "Context");
                break;
            case MENU_VALUE_DELETE:
                selectedItem.setStatus(BookingSynchEntity.STATUS_DELETED);
                updateBooking(selectedItem);

                loadData(loadType, statisticsItem);

                TrackUtils.onAction(this, "DelFromContext");
                break;

            case MENU_VALUE_MOVE_TO_TODAY:
                // перенести на сегодня, сохранив время и длительность
                long delta = selectedItem.endDt - selectedItem.getStartDt();

                // Keeps the time of day and the duration. For example, a booking from 14:30 to
                // 16:00 on any day gives delta = 90 min and time = 14h30m past that day's start,
                // so it becomes today 14:30 to today 16:00.
                long time = selectedItem.getStartDt() - DateUtils.getDayStart(selectedItem.getStartDt());
                selectedItem.setStartDt(DateUtils.getTodayStart() + time);
                selectedItem.endDt = selectedItem.getStartDt() + delta;
                updateBooking(selectedItem);

                loadData(currentSelectType, null);

                TrackUtils.onAction(this, "MoveToToday");
                break;
            case MENU_VALUE_COPY:
                copyBooking(selectedItem, "Context");
                break;
        }

        return null;
    }

    /**
     * Rows without an id are section headers, so clicks on them are ignored.
     */
    private void onItemClick(BookingSynchEntity item) {

        if (item.id != null) {
            showSelectedBooking(item, "ItemClick");
        }
    }

    /**
     * Uses the view-holder pattern: the holder is built once per inflated view, stored under
     * R.string.itemHolderTag, and reused whenever the recycled view is bound to another booking.
     * Every property that depends on the booking is set again on each bind.
     */
    private View onGetChildView(int position, BookingSynchEntity selectedItem, View convertView, boolean b) {

        ViewHolder viewHolder;

        if (!(convertView.getTag(R.string.itemHolderTag) instanceof ViewHolder)) {
            // если View только создана, то получим все ссылки для дальнейшей работы
            viewHolder = new ViewHolder();
            viewHolder.dragger = convertView.findViewById(R.id.dragger);
            viewHolder.eventLayout = convertView.findViewById(R.id.eventLayout);
            viewHolder.backgroundView = convertView.findViewById(R.id.backgroundView);
            viewHolder.employeeMarkerLayout = convertView.findViewById(R.id.employeeMarkerLayout);

            viewHolder.checkedImageView = convertView.findViewById(R.id.checkedImageView);
            // The holder is stored as the checkmark's tag so that onClick can reach the row's
            // current item. The listener is attached only once, when the holder is created.
            viewHolder.checkedImageView.setVisibility(selectedItem.isOriginalGoogleCalEvent() ? View.GONE : View.VISIBLE);
            viewHolder.checkedImageView.setTag(viewHolder);
            viewHolder.checkedImageView.setOnClickListener(this);

            viewHolder.time = convertView.findViewById(R.id.timeTextView);
            viewHolder.financesLayout = convertView.findViewById(R.id.financesLayout);
            viewHolder.outcome = convertView.findViewById(R.id.outcomeTextView);
            viewHolder.income = convertView.findViewById(R.id.incomeTextView);
            viewHolder.title = convertView.findViewById(R.id.titleTextView);
            viewHolder.headerTextView = convertView.findViewById(R.id.headerTextView);
            viewHolder.headerButton = convertView.findViewById(R.id.addButton);

            viewHolder.subTitle = convertView.findViewById(R.id.subtitleTextView);

            convertView.setTag(R.string.itemHolderTag, viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.string.itemHolderTag);
        }

        // запомнить
        convertView.setTag(R.string.itemValueTag, selectedItem);

        // заменить запись в холдере
        viewHolder.item = selectedItem;
        // Must be replaced on every bind because the view is recycled, and onClick, setHolderTitle
        // and setTimeAndDragger all read the item from here.
        viewHolder.convertView = convertView;
        // Set again here because a recycled view may still carry the visibility chosen for a
        // different booking.
        viewHolder.checkedImageView.setVisibility(selectedItem.isOriginalGoogleCalEvent() ? View.GONE : View.VISIBLE);

        // Настроить время и отображение перетаскивания
        setTimeAndDragger(viewHolder);

        // цвет сотрудника
        int employeeColor = selectedItem.getEmployeeColorForList(getContext());
        // A color of 0 or the transparent resource means the booking has no employee color, so the
        // marker is hidden.
        viewHolder.employeeMarkerLayout.setBackgroundColor(employeeColor);

        // показать или нет цвет сотрудника
        boolean showColor = (employeeColor != 0 && employeeColor != ContextCompat.getColor(getContext(), R.color.transparent));
        viewHolder.employeeMarkerLayout.setVisibility(showColor ? View.VISIBLE : View.GONE);

        // если нет доходов и расходов, то спрятать полностью
        viewHolder.financesLayout.setVisibility((selectedItem.getIncome() != 0 || selectedItem.getOutcome() != 0) ? View.VISIBLE : View.GONE);

        // Расходы
        viewHolder.outcome.setText((selectedItem.getOutcome() > 0 ? "-" : "") + String.format("%1$,.2f", selectedItem.getOutcome()));
        // The outcome text gets a "-" only when the value is positive, so 1234.5 reads -1,234.50
        // with locale grouping, while a negative value shows its own sign. The view is hidden when
        // the outcome is zero.
        viewHolder.outcome.setVisibility(selectedItem.getOutcome() != 0 ? View.VISIBLE : View.GONE);

        // Доходы
        viewHolder.income.setText("+" + String.format("%1$,.2f", selectedItem.getIncome()));
        viewHolder.income.setVisibility(selectedItem.getIncome() != 0 ? View.VISIBLE : View.GONE);

        // заголовок
        viewHolder.headerTextView.setVisibility((selectedItem.id == null) ? View.VISIBLE : View.GONE);
        viewHolder.headerTextView.setText(selectedItem.title);
        // Header rows (null id) show their title as header text, and they show the add button
        // unless they are the missed-events header. The button's tag holds the header's eventType
        // as an Integer.
        viewHolder.headerButton.setVisibility((selectedItem.id == null && selectedItem.eventType != BookingSynchEntity.EVENT_TYPE_HEADER_MISSED) ? View.VISIBLE : View.GONE);
        viewHolder.headerButton.setTag(Integer.valueOf(selectedItem.eventType));

        // Настраиваем основной текст
        setHolderTitle(viewHolder);

        // доп. текст
        String subtitle = getItemSubtitle(selectedItem);

        // статус 10 - событие отменено
        if (selectedItem.getStatus() == BookingSynchEntity.STATUS_CANCELED) {
            // For example, a canceled booking with comments becomes "<canceled text>, <comments>",
            // and one without comments shows only the canceled text.
            subtitle = getString(R.string.event_canceled_text) + ((!TextUtils.isEmpty(subtitle)) ? ", " + subtitle : "");
        }

        // скрыть или показать
        viewHolder.subTitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        viewHolder.subTitle.setText(subtitle);

        // Only non-statistics lists change the checkmark further: it is hidden for headers and
        // canceled bookings, and its image follows isDone.
        if (statisticsItem == null) {
            viewHolder.checkedImageView.setVisibility((selectedItem.id == null || selectedItem.getStatus() == BookingSynchEntity.STATUS_CANCELED) ? View.GONE : View.VISIBLE);
            viewHolder.checkedImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), selectedItem.isDone() ? R.drawable.check_mark_on : R.drawable.check_mark_off));
        }

        return convertView;
    }

    // цвет фона: для строки-заголовка (без id) цвет темы, иначе цвет события
    private int getColor(BookingSynchEntity selectedItem) {
        return (selectedItem.id == null) ? ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.background_main)) : selectedItem.getColor(false);
    }

    // Настроить отображение заголовка, если событие выполнено или отменено, рисуем зачеркнутым
    private void setHolderTitle(ViewHolder viewHolder) {

        // если в холдере пусто, то уходим
        BookingSynchEntity selectedItem = viewHolder.item;
        if (selectedItem == null) {
            return;
        }

        // статус 1000 - выполнено, 10 - отменено
        boolean done = viewHolder.item.getStatus() == BookingSynchEntity.STATUS_DONE ||
                viewHolder.item.getStatus() == BookingSynchEntity.STATUS_CANCELED;
        // Setting the flag with OR and clearing it with AND NOT keeps the other paint flags
        // intact. The flag has to be cleared explicitly because a recycled view may still be
        // struck through from an earlier row.
        viewHolder.title.setPaintFlags(done ? (viewHolder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG) :
                (viewHolder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)));

        // Header rows show their text in headerTextView instead, so the title is hidden for them.
        viewHolder.title.setVisibility(selectedItem.id != null ? View.VISIBLE : View.GONE);
        viewHolder.title.setText(selectedItem.getFullTitle(false, true));

        // Tints the row background with the booking or theme color, drawn on top of the drawable's
        // own opaque pixels.
        viewHolder.backgroundView.getBackground().setColorFilter(getColor(selectedItem), PorterDuff.Mode.SRC_ATOP);
    }

    // Настроить время и отображение перетаскивания
    private void setTimeAndDragger(ViewHolder viewHolder) {

        // если в холдере пусто, то уходим
        BookingSynchEntity selectedItem = viewHolder.item;
        if (selectedItem == null) {
            return;
        }

        // настраиваем время
        String timeText = DateUtils.toShortDateTime(selectedItem.startDt);

        // Hidden whenever the formatted date is null or empty, since TextUtils.isEmpty treats both
        // the same.
        viewHolder.time.setVisibility(!TextUtils.isEmpty(timeText) ? View.VISIBLE : View.GONE);
        viewHolder.time.setText(timeText);

        // перетаскивание в этом списке выключено
        viewHolder.dragger.setVisibility(View.GONE);

    }

    /**
     * Chooses one query from loadType, using the parameters rather than the fields with the same
     * names. If no branch matches, the helper's current data source is left as it is.
     */
    private void loadData(int loadType, StatisticsSynchEntity statisticsItem) {

        BookingServices bookingListService = new BookingServices();

        if (loadType == SELECT_TYPE_STATISTICS_SERVICES) {

            List<BookingSynchEntity> events = new StatisticsServices().getEventsWithServicesList(statisticsItem);

            listViewHelper.setDataSource(events);

        } else if (loadType == SELECT_TYPE_MISSED) {
            List<BookingSynchEntity> allCancel = bookingListService.getMissedBookings();
            listViewHelper.setDataSource(allCancel);
        } else if (loadType == SELECT_TYPE_HISTORY) {
            // The history and canceled queries both pass 2000 to the service.
            List<BookingSynchEntity> history = bookingListService.getCompleteBookings(2000);
            listViewHelper.setDataSource(history);
        } else if (loadType == SELECT_TYPE_CANCELED) {
            List<BookingSynchEntity> canceled = bookingListService.getCanceledBookings(2000);
            listViewHelper.setDataSource(canceled);
        } else if (statisticsItem != null && loadType == SELECT_TYPE_STATISTICS_ACTIONS) {
            List<BookingSynchEntity> bookings = bookingListService.getActionsList(statisticsItem);
            listViewHelper.setDataSource(bookings);
        } else if (statisticsItem != null && loadType == SELECT_TYPE_STATISTICS_INCOME_OUTCOME) {
            List<BookingSynchEntity> bookings = bookingListService.getOutcomeIncomeList(statisticsItem);
            listViewHelper.setDataSource(bookings);
        } else if (statisticsItem != null && loadType == SELECT_TYPE_STATISTICS_MATERIALS) {
            List<BookingSynchEntity> bookings = new MaterialServices().getCompleteBookingsWithMaterial(statisticsItem, material);
            listViewHelper.setDataSource(bookings);
        } else if (statisticsItem != null && loadType == SELECT_TYPE_STATISTICS_SALARY) {
            List<BookingSynchEntity> bookings = ChildAccountServices.getCompleteBookingsForAccount(statisticsItem, account);
            listViewHelper.setDataSource(bookings);
        } else if (statisticsItem != null && loadType == SELECT_TYPE_STATISTICS_GOODS) {
            // Goods use the same material query as SELECT_TYPE_STATISTICS_MATERIALS.
            List<BookingSynchEntity> bookings = new MaterialServices().getCompleteBookingsWithMaterial(statisticsItem, material);
            listViewHelper.setDataSource(bookings);
        }
    }

    /**
     * The tracking event fires before the null check. The booking is read again from the database
     * by id, so the activity gets the stored version rather than the row's copy.
     */
    private void showSelectedBooking(BookingSynchEntity item, String from) {
        TrackUtils.onAction(this, "ShowEvent", "From", from);

        if (item == null) {
            return;
        }

        item = BookingDA.getInstance().getById(item.id);
        EventActivity.openForEvent(getActivity(), item, 20);
    }

    /**
     * Makes a copy from the stored booking and resets its scheduling with initNonScheduled. The
     * copy is then opened in EventActivity with the forceSave and resetId flags, and nothing is
     * opened if the copy comes back null.
     */
    private void copyBooking(BookingSynchEntity item, String from) {
        TrackUtils.onAction(this, "CopyEvent", "From", from);

        if (item == null) {
            return;
        }

        BookingSynchEntity newEvent = new BookingServices().copyBookingById(item.id, 0L);
        if (newEvent == null) {
            return;
        }

        // корректируем дату и время
        newEvent.initNonScheduled();

        Map<String, String> tran = new HashMap<>();
        tran.put("forceSave", "1");
        tran.put("resetId", "1");

        EventActivity.openForEvent(getActivity(), newEvent, 20, tran);
    }

    /**
     * Saves a single booking; callers decide whether to reload the list or redraw it.
     */
    private void updateBooking(BookingSynchEntity item) {
        new BookingServices().insertOrUpdate(item);
    }

    @Override
    public void onClick(View v) {
        // Only checkmark taps are handled. A DONE booking goes back to STATUS_NONE, and any other
        // status becomes DONE, so a NONE booking turns DONE and tapping again turns it back to
        // NONE. Only this row is then redrawn, without reloading the list.
        if (v.getId() == R.id.checkedImageView) {

            ViewHolder holder = (ViewHolder) v.getTag();

            if (holder.item != null) {
                // переключить между "выполнено" (1000) и "новое" (0)
                holder.item.setStatus(holder.item.getStatus() == BookingSynchEntity.STATUS_DONE ? BookingSynchEntity.STATUS_NONE : BookingSynchEntity.STATUS_DONE);
                updateBooking(holder.item);
                holder.checkedImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), holder.item.isDone() ? R.drawable.check_mark_on : R.drawable.check_mark_off));
                setHolderTitle(holder);
                setTimeAndDragger(holder);
            }
        }

    }


    /**
     * Holds the cached child views of one row together with the booking currently bound to it. It
     * is stored on the row under R.string.itemHolderTag and on the checkmark as its plain tag.
     */
    static class ViewHolder {
        public View backgroundView;
        public TextView outcome;
        public TextView income;
        public ViewGroup financesLayout;
        private TextView time;
        public View eventLayout;
        public View convertView;
        public View employeeMarkerLayout;
        private TextView title;
        private TextView subTitle;
        public BookingSynchEntity item;
        private TextView headerTextView;
        private View headerButton;
        public ImageView checkedImageView;
        public ImageView dragger;
    }
}

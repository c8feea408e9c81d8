/*
 * Turns taps, long taps and context-menu requests from the main screen's calendar views into
 * booking editors, quick-create commands, copy, move and delete actions, and day-schedule changes.
 * Each click callback first lets the main activity consume the click through processCalendarClick.
 * If the activity does not consume it, the callback opens the event editor. The context menu is
 * built by getContextCommands from the tapped booking, the contact of the latest call and any
 * pending copy buffer, and onContextMenuCommand runs the chosen row. Static members serve the date
 * long-press menu: showChangeSchedule stores the date in a static field that onActivityResult
 * reads when the working-hours screen returns, so the two must run in that order.
 */
package guru.gnom_dev.ui.controls;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayWorkTime;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.ConvertDataUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.MainActivityUserMessages;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceScheduleDetailsActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceWorkingHoursActivity;
import guru.gnom_dev.ui.fragments.CalendarDayFragment;
import guru.gnom_dev.ui.fragments.CalendarFragmentBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CalendarClickAdapter implements CalendarClickListener{
    /**
     * Host activity used by every handler. dispose sets it to null, and only
     * processContextMenuClick checks for that null.
     */
    private MainActivity parent;
    private View scrollNestedDummyControl;

    public CalendarClickAdapter(MainActivity parent) {
        this.parent = parent;
        // Looked up once, here in the constructor. findViewById gives null if the layout lacks
        // this id, and getScrollNestedDummyControl passes the value through unchanged.
        scrollNestedDummyControl = parent.findViewById(R.id.calendarNestedDummyControl);
    }

    @Override
    public void onCreateBookingClick(long dateMillis, long dateEndMillis, int employeeId) {
        // A true result from processCalendarClick means the activity took the click, so no editor
        // is opened.
        if (!parent.processCalendarClick(dateMillis)) {
            ChildAccountEntity cae = ChildAccountEntity.getCurrent();
            if (cae.canCreateEvents(employeeId)) {
                // The employee id is wrapped in semicolons, for example 7 becomes ";7;". This is
                // the same form as the booking.employeeIds strings passed to the same method
                // elsewhere here.
                CalendarDayFragment.onOpenManageBooking(parent, dateMillis, dateEndMillis, ";" + employeeId + ";");
            }
        }
    }

    @Override
    public void onOpenBookingClick(BookingSynchEntity item) {
        if (!parent.processCalendarClick(item.startDt)) {
            // Original Google calendar events are opened as given. Other bookings are reloaded by
            // id from BookingDA so the editor gets the stored copy. The empty map is filled later
            // with the selected-client bundle.
            onOpenManageBooking(item.isOriginalGoogleCalEvent() ? item : BookingDA.getInstance().getById(item.getId()), new HashMap<>());
        }
    }

    @Override
    public void onOpenBookingLongClick(BookingSynchEntity bookingClick) {
    }

    @Override
    public void onCreateBookingLongClick(long startTime, long endTime, int employeeId) {
    }

    @Override
    public void onContextMenuClick(View view, ArrayList<BookingSynchEntity> tBookingClick, long dateMillis, int employeeId) {
        // PERMISSION_EDIT_EVENT gates the whole menu; processContextMenuClick also requires
        // canCreateEvents for the employee.
        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_EDIT_EVENT))
            return;
        processContextMenuClick(view, tBookingClick, dateMillis, employeeId);
    }

    /**
     * Shows the context menu for a tapped slot or booking, or skips it when the user cannot create
     * events for this employee or there are no commands. Every path returns null.
     */
    private String processContextMenuClick(View view, ArrayList<BookingSynchEntity> tBookingClick, long dateMillis, int employeeId) {
        if (parent == null) return null;
        ChildAccountEntity cae = ChildAccountEntity.getCurrent();
        if (!cae.canCreateEvents(employeeId))
            return null;
        // Reading the buffer also renews its last-use time. The same array feeds both the paste
        // row's subtitle and the paste action, so what is pasted matches what the menu showed.
        String[] copyPasteData = getCopyPasteData();
        ArrayList<ContextCommand> contextCommands = getContextCommands(parent, tBookingClick, copyPasteData, dateMillis);
        if (contextCommands.size() == 0) return null;
        // Only the first booking of the tapped list is looked at here and in getContextCommands.
        if (tBookingClick != null && tBookingClick.size() > 0 && parent != null) {
            BookingSynchEntity booking = tBookingClick.get(0);
            if (booking.isUnprocessedOrder()) {
                // Unprocessed orders are handled through the client action button instead of the menu
                ImageView unprocessedClientAction = parent.findViewById(R.id.unprocessedClientAction);
                if (unprocessedClientAction != null && unprocessedClientAction.getVisibility() == View.VISIBLE) {
                    OrderDA orderDa = OrderDA.getInstance();
                    List<OrderSynchEntity> orders = orderDa.getByBookingId(booking.id);
                    // With no order stored for the booking, nothing is clicked, yet the menu is
                    // still not shown.
                    if (orders.size() > 0) {
                        unprocessedClientAction.setTag(orders.get(0));
                        unprocessedClientAction.performClick();
                    }
                }
                return null;
            }
        }
        CustomAlertDialog<ContextCommand> adb = new CustomAlertDialog<>();
        adb.setUp(
                parent,
                contextCommands,
                (contextCommand, contentView) -> {
                    TextView titleTextView = contentView.findViewById(R.id.titleTextView);
                    titleTextView.setText(contextCommand.getTitle());
                    TextView subtitleTextView = contentView.findViewById(R.id.subtitleTextView);
                    // getSubtitle falls back to the booking's full title only when subTitle is
                    // null. The "createNext" row sets an empty string, so its subtitle line stays
                    // hidden.
                    boolean subtitleNotEmpty = !TextUtils.isEmpty(contextCommand.getSubtitle(parent));
                    subtitleTextView.setVisibility(subtitleNotEmpty ? View.VISIBLE : View.GONE);
                    if (subtitleNotEmpty)
                        subtitleTextView.setText(contextCommand.getSubtitle(parent));
                },
                (result) -> {
                    // Only the first selected command is run.
                    if (result == null || result.size() == 0) return;
                    ContextCommand cmd = result.get(0);
                    onContextMenuCommand(view, dateMillis, copyPasteData, parent, cmd);
                });

        // Despite being the positive button, it is labelled cancel and only logs and closes the
        // dialog.
        adb.setPositiveButton(
                parent.getString(R.string.cancel),
                (r) -> {
                    TrackUtils.onAction(this, "ContextMenuCancel");
                    adb.cancel();
                    return null; });

        adb.setNegativeButton(
                parent.getString(R.string.other_text),
                () -> {
                    TrackUtils.onAction(this, "ContextMenuOther");
                    // The end time comes from the "duration" setting, which defaults to 60
                    // minutes. For example, a tap at 10:00 with 60 gives 60000 × 60 = 3,600,000 ms
                    // later, so 11:00.
                    long dateEnd = dateMillis + 60000L * SettingsServices.getInt("duration", 60, 10);
                    CalendarDayFragment.onOpenManageBooking(parent, dateMillis, dateEnd, ";" + employeeId + ";");
                    return null;
                });
        adb.show();
        return null;
    }

    /**
     * Normalises a comma-separated list of whole numbers. Tokens are trimmed, empty ones are
     * dropped, and the rest are parsed and rejoined without spaces. For example " 30, 45,,090"
     * becomes "30,45,90". Empty input, or input with no numeric token, gives "60". Any non-numeric
     * token such as "30,abc" makes the whole result null.
     */
    private String parseDurationsText(String durationsText) {
        if (TextUtils.isEmpty(durationsText)) {
            return "60";
        }
        String[] tokens = durationsText.split(",");
        StringBuilder strDurations = new StringBuilder();
        for (String token : tokens) {
            try {
                token = token.trim();
                if (!TextUtils.isEmpty(token)) {
                    strDurations.append(Integer.parseInt(token)).append(",");
                }
            } catch (Exception ex) {
                return null;
            }
        }
        if (strDurations.length() > 0) {
            strDurations.setLength(strDurations.length() - 1);
            return strDurations.toString();
        }
        return "60";
    }

    /**
     * Display form of a normalised list: "30,45,90" becomes "30, 45, 90". The argument must not be
     * null.
     */
    private String convertDurationsToText(String durations) {
        return durations.replaceAll(",", ", ");
    }

    /**
     * One row of the context menu. command is the key switched on in onContextMenuCommand, entity
     * holds the booking for booking-bound rows, and client and duration are set only for rows
     * built from the last caller.
     */
    private static class ContextCommand {
        public String command;
        public String title;
        public String subTitle;
        private Object entity;
        public ClientSynchEntity client;
        public long duration;

        public ContextCommand(String command, String title) {
            this.command = command;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /**
         * An explicit subTitle, including an empty one, wins over the booking title.
         */
        public String getSubtitle(Context context) {
            if (subTitle == null && entity != null && entity instanceof BookingSynchEntity) {
                return ((BookingSynchEntity) entity).getFullTitle(false, false);
            }
            return subTitle;
        }

        public Object getEntity() {
            return entity;
        }
    }

    /**
     * copyPasteObject is static, so disposing any adapter also drops the copy buffer that all
     * instances share.
     */
    @Override
    public void dispose() {
        parent = null;
        scrollNestedDummyControl = null;
        copyPasteObject = null;
    }

    public View getScrollNestedDummyControl() {
        return scrollNestedDummyControl;
    }

    /**
     * Runs the selected menu row. A command string matching no case does nothing.
     */
    private void onContextMenuCommand(View view, long dateMillis, String[] copyPasteData, Context context, ContextCommand cmd) {
        TrackUtils.onAction(this, "ContextMenuSelected", "val", cmd.command);
        switch (cmd.command) {
            case "drag": {
                setDragMode(view, true, (BookingSynchEntity) cmd.getEntity());
                break;
            }
            case "paste": {
                // Index 0 of the buffer is the value handed to copyBookingById, and index 1 is the
                // text shown as the paste subtitle.
                onOpenManageBooking(dateMillis, copyPasteData[0]);
                break;
            }
            case "copy": {
                startCopyMode((BookingSynchEntity) cmd.entity);
                break;
            }
            case "move": {
                startMoveMode((BookingSynchEntity) cmd.entity);
                break;
            }
            case "delete": {
                BookingServices scBooking = new BookingServices();
                BookingSynchEntity booking = (BookingSynchEntity) cmd.getEntity();
                // Bookings flagged preventDelete only produce a snackbar and are left in place.
                if (booking.preventDelete()) {
                    GUIUtils.makeSnack(
                            parent.findViewById(android.R.id.content),
                            context.getString(R.string.event_cant_change) + " " + context.getString(R.string.event_cant_change_solution),
                            0);
                    break;
                }
                // Kept in a field because the discard callback receives only the button code.
                // onDiscardBookingDone needs the booking for its awaiting-clients check.
                discardBooking = booking;
                scBooking.onDiscardBooking(parent, booking, this::onDiscardBookingDone);
                break;
            }
            case "createNext": {
                BookingSynchEntity booking = (BookingSynchEntity) cmd.entity;
                if (booking != null) {
                    BookingSynchEntity newBooking = new BookingSynchEntity();
                    // A meeting's follow-up starts after the meeting gap, in minutes, from the
                    // schedule of its first employee, so a meeting needs at least one employee.
                    // Other bookings are followed immediately. For example, a meeting ending at
                    // 12:00 with a 15-minute gap gives a start of 12:15 and, with a 60-minute
                    // duration, an end of 13:15.
                    long gap = booking.isMeeting() ? ScheduleSettings.getInstance(booking.getEmployeeArray()[0]).getMeetingGap() * 60000L : 0L;
                    newBooking.setStartDt(booking.endDt + gap);
                    newBooking.setEndDt(newBooking.getStartDt() + SettingsServices.getInt("duration", 60, 10) * 60000L);
                    // The new booking gets the same employee string as the source booking.
                    newBooking.employeeIds = booking.employeeIds;
                    onOpenManageBooking(newBooking, new HashMap<>());
                }
                break;
            }
            // Same start rule as "createNext", but the caller is attached and the duration stored
            // in the command is used. It opens the editor directly with forceSave and fastCreate,
            // bypassing the selected-client handling of onOpenManageBooking.
            case "createNextForCaller": {
                BookingSynchEntity booking = (BookingSynchEntity) cmd.entity;
                if (booking != null) {
                    BookingSynchEntity newBooking = new BookingSynchEntity();
                    newBooking.setClient(cmd.client);
                    long gap = booking.isMeeting() ? ScheduleSettings.getInstance(booking.getEmployeeArray()[0]).getMeetingGap() * 60000L : 0L;
                    newBooking.setStartDt(booking.endDt + gap);
                    newBooking.setEndDt(newBooking.getStartDt() + cmd.duration);
                    newBooking.employeeIds = booking.employeeIds;
                    Map<String, String> params = new HashMap<>();
                    params.put("forceSave", "1");
                    params.put("fastCreate", "1");
                    EventActivity.openForEvent(parent, newBooking, params);
                }
                break;
            }
            // Starts exactly at the tapped time. No employee ids are set on the new booking.
            case "createForCaller": {
                ClientSynchEntity client = cmd.client;
                long duration = cmd.duration;
                BookingSynchEntity booking = new BookingSynchEntity();
                booking.setClient(client);
                booking.setStartDt(dateMillis);
                booking.setEndDt(booking.getStartDt() + duration);
                Map<String, String> params = new HashMap<>();
                params.put("forceSave", "1");
                params.put("fastCreate", "1");
                EventActivity.openForEvent(parent, booking, params);
                break;
            }
        }
    }

    private void setDragMode(View view, boolean active, BookingSynchEntity booking) {
    }

    /**
     * Copied data together with the time it was last read; getCopyPasteData uses that time for
     * expiry.
     */
    private static class CopyPasteObject {
        public CopyPasteObject(String[] data, long lastUsageTime) {
            this.data = data;
            this.lastUsageTime = lastUsageTime;
        }

        String[] data;
        long lastUsageTime;
    }

    /**
     * Stores a pending copy as JSON under SELECT_FOR_CLIENT_DATA and then refreshes the GUI.
     * Unlike move, it adds useDefaultNotifications. Being static synchronized, it shares one lock
     * with startMoveMode. Any JSON or storage exception is printed, and the mode is then not
     * stored.
     */
    public static synchronized void startCopyMode(BookingSynchEntity booking) {
        if (booking == null) return;
        try {
            JSONObject root = new JSONObject();
            root.put("startType", "eventCopy");
            root.put("eventJson", booking.toJSON());
            JSONObject eventParams = new JSONObject();
            eventParams.put("useDefaultNotifications", "1");
            eventParams.put("forceSave", "1");
            root.put("eventParams", eventParams);
            root.put("time", System.currentTimeMillis());
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", root.toString());
            GnomApplication.fireUpdateGui();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same preference key as copy mode, so starting a move replaces a pending copy and
     * the reverse.
     */
    public static synchronized void startMoveMode(BookingSynchEntity booking) {
        if (booking == null) return;
        try {
            JSONObject root = new JSONObject();
            root.put("startType", "eventMove");
            root.put("eventJson", booking.toJSON());
            JSONObject eventParams = new JSONObject();
            eventParams.put("forceSave", "1");
            root.put("eventParams", eventParams);
            root.put("time", System.currentTimeMillis());
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", root.toString());
            GnomApplication.fireUpdateGui();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows appear in this order: the caller or next-booking rows, then paste, then copy and move,
     * then delete. A row is added only when its own condition holds.
     */
    private ArrayList<ContextCommand> getContextCommands(Context context, ArrayList<BookingSynchEntity> tBookingClick, String[] copyPasteData, long dateMillis) {
        ArrayList<ContextCommand> ccs = new ArrayList<>();
        // Phone-based rows are enabled when the SMS API check returns anything other than 1, or
        // when the caller-info check is true.
        boolean enabledPhoneServices = StoreSpecificUtils.isGnomPhoneSmsApiInstalled(context) != 1;
        enabledPhoneServices = enabledPhoneServices || StoreSpecificUtils.isCallerInfoInstalled();
        // Asks for at most one contact from recent calls, and casts the first item, if any, to a
        // client.
        List callers = PhoneUtils.getLastCallsContacts(context, 1, true, false);
        ClientSynchEntity caller = callers == null || callers.size() <= 0 ? null : (ClientSynchEntity) callers.get(0);
        BookingSynchEntity booking = tBookingClick == null || tBookingClick.size() == 0 ? null : tBookingClick.get(0);
        // With a booking tapped, "createNext" is offered and "createNextForCaller" is added when
        // there is a caller. With an empty slot, "createForCaller" is offered instead, and only
        // when there is a caller.
        boolean showCreateNextCommand = booking != null && enabledPhoneServices;
        if (showCreateNextCommand) {
            ContextCommand createNext = new ContextCommand("createNext", context.getString(R.string.create_next));
            createNext.entity = tBookingClick.get(0);
            createNext.subTitle = "";
            ccs.add(createNext);
            if (caller != null) {
                long duration = 60000L * SettingsServices.getInt("duration", 60, 10);
                String title = context.getString(R.string.create_next_meeting);
                ContextCommand createNextMeeting = new ContextCommand("createNextForCaller", title);
                createNextMeeting.entity = tBookingClick.get(0);
                // Uses the same start rule as the "createNextForCaller" action, so the times in
                // the subtitle match the booking that gets created.
                long startTime = tBookingClick.get(0).endDt + (tBookingClick.get(0).isMeeting() ? ScheduleSettings.getInstance(tBookingClick.get(0).getEmployeeArray()[0]).getMeetingGap() * 60000L : 0L);
                createNextMeeting.subTitle =
                        DateUtils.toTimeString(startTime) + "-" + DateUtils.toTimeString(startTime + duration) +
                        " : " + caller.getName(context, true);
                createNextMeeting.client = caller;
                createNextMeeting.duration = duration;
                ccs.add(createNextMeeting);
            }
        } else if (caller != null && enabledPhoneServices) {
            long duration = 60000L * SettingsServices.getInt("duration", 60, 10);
            // The readable duration is appended to the row title, while the subtitle shows the
            // time range and the caller's name.
            String successMsg = DateUtils.millisecondsToString(context, duration, false, false);
            String title = context.getString(R.string.create_meeting);
            String msg = title + ", " + successMsg;
            ContextCommand createMeeting = new ContextCommand("createForCaller", msg);
            createMeeting.subTitle =
                    DateUtils.toTimeString(dateMillis) + "-" + DateUtils.toTimeString(dateMillis + duration) +
                    " : " + caller.getName(context, true);
            createMeeting.client = caller;
            createMeeting.duration = duration;
            ccs.add(createMeeting);
        }
        // Offered only while the copy buffer has not expired.
        if (copyPasteData != null) {
            ContextCommand paste = new ContextCommand("paste", context.getString(R.string.paste));
            paste.subTitle = copyPasteData[1];
            ccs.add(paste);
        }
        if (booking != null) {
            // Original Google calendar events cannot be copied or moved, but they can still be
            // deleted given the delete permission.
            if (!booking.isOriginalGoogleCalEvent()) {
                ContextCommand copy = new ContextCommand("copy", context.getString(R.string.copy));
                copy.entity = booking;
                ccs.add(copy);
                ContextCommand move = new ContextCommand("move", context.getString(R.string.move));
                move.entity = booking;
                ccs.add(move);
            }
            if (ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_DEL_EVENTS)) {
                ContextCommand delete = new ContextCommand("delete", context.getString(R.string.delete));
                delete.entity = booking;
                ccs.add(delete);
            }
        }
        return ccs;
    }

    /**
     * Set just before the discard dialog and cleared only after a confirmed discard.
     */
    private BookingSynchEntity discardBooking;

    /**
     * -1 is the value of DialogInterface.BUTTON_POSITIVE. On confirmation, a GUI refresh is posted
     * 100 ms later and waiting clients are checked against the removed booking. Other results
     * leave the field set until the next delete overwrites it.
     */
    private void onDiscardBookingDone(int which) {
        if (which == -1) {
            new Handler().postDelayed(GnomApplication::fireUpdateGui, 100);
            MainActivityUserMessages.checkForAwaitingClients(parent, discardBooking, null);
            discardBooking = null;
        }
    }

    /**
     * Merges the selected-client bundle into the given map, which is changed in place. If no
     * client is selected, or the booking already has that client, the editor opens. For a
     * non-meeting, a new booking is started in the same slot. For a meeting, the user chooses
     * between adding the client and creating a new booking.
     */
    private void onOpenManageBooking(BookingSynchEntity booking, Map<String, String> patch) {
        Bundle bnd = parent.getSelectedClientBundle();
        ClientSynchEntity client = bnd != null ? ((ClientSynchEntity) bnd.getParcelable("client")) : null;
        if (bnd != null) {
            patch.putAll(ConvertDataUtils.toMap(bnd));
        }
        if (client == null || booking.hasClient(client)) {
            EventActivity.openForEvent(parent, booking, patch);
        } else {
            if (!booking.isMeeting()) {
                CalendarDayFragment.onOpenManageBooking(parent, booking.getStartDt(), booking.endDt, booking.employeeIds);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(parent);
                adb.setTitle(R.string.attention);
                adb.setMessage(parent.getString(R.string.create_new_booking_or_add_participant));
                adb.setCancelable(true);
                adb.setPositiveButton(
                        R.string.add,
                        (dialog, id) -> {
                            // Adds the client to the booking object passed in before the editor
                            // opens with forceSave.
                            booking.addClient(client);
                            Map<String, String> patch1 = new HashMap<>();
                            patch1.put("forceSave", "1");
                            EventActivity.openForEvent(parent, booking, 20, patch1);
                            dialog.cancel();
                        });
                adb.setNeutralButton(
                        R.string.create,
                        (dialog, id) -> {
                            CalendarDayFragment.onOpenManageBooking(parent, booking.getStartDt(), booking.endDt, booking.employeeIds);
                            dialog.cancel();
                        });
                adb.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
                adb.show();
            }
        }
    }

    /**
     * Builds a copy of the buffered booking at the tapped time, and does nothing if the copy
     * cannot be made. resetId makes the editor save it as a new event.
     */
    private void onOpenManageBooking(long start, String copyData) {
        BookingServices sbs = new BookingServices();
        BookingSynchEntity booking = sbs.copyBookingById(copyData, start);
        if (booking == null) return;
        Map<String, String> patch = new HashMap<>();
        patch.put("forceSave", "1");
        patch.put("resetId", "1");
        EventActivity.openForEvent(parent, booking, patch);
    }

    /**
     * Shows the long-press menu for a calendar date. Numeric codes link each row to its case in
     * the selection switch.
     */
    public static void showMenuOnDateLongClick(Activity ctx, DateSynchEntity date) {
        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE)) return;
        if (!PaymentLogic.canUseSimpleMessages(null)) return;
        // Non-admin users may open the menu only for their own dates.
        if (!ChildAccountEntity.getCurrent().isAdmin() && ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE) && ChildAccountEntity.getCurrentAccountId() != date.employeeId)
            return;
        List<Pair<Integer, String>> result = new ArrayList<>();
        // Today and future dates get the working-day toggle and the schedule change. Past dates
        // can at most offer copying their events.
        if (DateUtils.getTodayId() <= date.id) {
            if (date.isWorking)
                result.add(new Pair<>(3, ctx.getString(R.string.non_working_day_text)));
            else
                result.add(new Pair<>(2, ctx.getString(R.string.working_day_text)));
            result.add(new Pair<>(1, ctx.getString(R.string.change) + " " + ctx.getString(R.string.activity_settings_schedule_text)));
        }
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(
                date.getTicks(), date.getTicks() + 86399999L, new int[]{date.employeeId});
        if (bookings.size() > 0) {
            result.add(new Pair<>(0, ctx.getString(R.string.copy) + " " + ctx.getString(R.string.events)));
        }
        CustomAlertDialog<Pair<Integer, String>> adb = new CustomAlertDialog<>();
        // Badges appear only when business use is allowed. The badge view receives dlg::cancel so
        // it can close the menu.
        adb.fillTopContainer((dlg, container) -> {
            if (PaymentLogic.canUseBusiness(null)) {
                View dBadges = DatesServices.getDateBadgesView(ctx, date, dlg::cancel);
                container.addView(dBadges);
            }
        });
        adb.<Pair<Integer, String>>setUp(ctx,
                result,
                (c, view) -> {
                    TextView titleTextView = view.findViewById(R.id.titleTextView);
                    titleTextView.setText(c.second);
                },
                (list) -> {
                    if (list == null || list.size() <= 0) return;
                    switch (list.get(0).first) {
                        case 1: {
                            showChangeSchedule(ctx, date);
                            break;
                        }
                        case 2: {
                            DatesServices.setWorkingDay(date, true);
                            GUIUtils.forceUpdate();
                            break;
                        }
                        case 3: {
                            DatesServices.setWorkingDay(date, false);
                            GUIUtils.forceUpdate();
                            break;
                        }
                        case 0: {
                            startCopyDayEvents(ctx, date);
                            break;
                        }
                    }
                }).setTitle(DateUtils.toDateString(date.getTicks())).show();
    }

    /**
     * Asks for confirmation, then shows a date picker starting on the current date. All events of
     * the source date for its employee are copied to the start of the picked day.
     */
    private static void startCopyDayEvents(Activity context, DateSynchEntity date) {
        UserDialog ud = new UserDialog().setShowImage(false);
        ud.show(context, UserDialog.GNOM_EXPRESSION_HI, context.getString(R.string.choose_target_date), new DialogListener() {
            @Override
            public void onPositiveClick(Object result) {
                GUIUtils.hideKeyboard(context);
                Calendar c = DateUtils.mkCalendar();
                DatePickerDialog dpd = new DatePickerDialog(
                        GUIUtils.getContextForDatePicker(context),
                        (datePicker, year, month, day) -> {
                            // The picker's month is zero-based, like Calendar.MONTH, so it is set
                            // without adjustment.
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, month);
                            c.set(Calendar.DAY_OF_MONTH, day);
                            new BookingServices().copyAllEvents(context, date.getTicks(), DateUtils.getDayStart(c.getTimeInMillis()), date.employeeId);
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        }, true);
    }

    @Override
    public void onChangeDate(long dateMs) {
    }

    /**
     * Applies the chosen day variant. The three fixed instances reset the day to its schedule or
     * mark it working or non-working. "Other" opens the working-hours editor. Any remaining
     * variant applies its own periods and starts a data sync.
     */
    private static void showChangeSchedule(Activity ctx, DateSynchEntity date) {
        List<DayWorkTime> variants = DatesServices.getDayWorkTimeList();
        CustomAlertDialog<DayWorkTime> adb = new CustomAlertDialog<>();
        adb.setUp(
                ctx,
                variants,
                (list) -> {
                    if (list != null && list.size() > 0) {
                        DayWorkTime selected = list.get(0);
                        if (selected == DayWorkTime.byScheduleInstance) {
                            DatesServices.setRegularDay(date);
                            GUIUtils.forceUpdate();
                        } else if (selected == DayWorkTime.workingDayInstance) {
                            DatesServices.setWorkingDay(date, true);
                            GUIUtils.forceUpdate();
                        } else if (selected == DayWorkTime.nonWorkingDayInstance) {
                            DatesServices.setWorkingDay(date, false);
                            GUIUtils.forceUpdate();
                        } else if (selected == DayWorkTime.otherInstance) {
                            // Remembered statically because the editor's result arrives later in
                            // onActivityResult, which has no other way to know the date.
                            currentProcessingDate = date;
                            Intent intent = new Intent(ctx, PreferenceWorkingHoursActivity.class);
                            intent.putExtra("date", date.getTicks());
                            intent.putExtra("specialWeekDay", date.getWeekDay() + 1);
                            // Periods are passed as start/end pairs relative to the day start
                            ArrayList<Integer> items = new ArrayList<>();
                            List<long[]> currentPeriods = ScheduleSettings.getInstance(date.employeeId).getDayWorkingPeriods(date, true);
                            if (currentPeriods.size() > 0) {
                                long dStart = DateUtils.getDayStart(date.getTicks());
                                for (long[] period : currentPeriods) {
                                    // Offsets are milliseconds from day start, stored as int. For
                                    // example, 9:00–18:00 becomes 32,400,000 and 64,800,000, and a
                                    // single day stays within the int range.
                                    items.add((int) (period[0] - dStart));
                                    items.add((int) (period[1] - dStart));
                                }
                            }
                            intent.putIntegerArrayListExtra("periods", items);
                            // Started for a result so the reply reaches onActivityResult with
                            // WORKING_HOURS_ACTIVITY.
                            ctx.startActivityForResult(intent, CalendarFragmentBase.WORKING_HOURS_ACTIVITY);
                        } else {
                            DatesServices.setSpecialSchedule(date, selected.getWorkingPeriods(), true);
                            GUIUtils.forceUpdate();
                            DataSynchService.start(ctx);
                        }
                    }
                });
        // Opens full schedule settings only when canUseSchedule allows it. Exceptions are
        // swallowed.
        adb.setNeutralButton(ctx.getString(R.string.change), () -> {
            try {
                if (PaymentLogic.canUseSchedule(ctx))
                    ctx.startActivity(new Intent(ctx, PreferenceScheduleDetailsActivity.class));
            } catch (Exception ignored) {
            }
        });
        adb.show();
    }

    /**
     * Last date sent to the working-hours editor. It is not cleared after use.
     */
    private static DateSynchEntity currentProcessingDate;

    /**
     * Accepts only OK results for WORKING_HOURS_ACTIVITY that carry extras. The periods list must
     * hold an even count of start and end offsets. For example, [32400000, 64800000] becomes one
     * period. An empty list marks the day as non-working.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == CalendarFragmentBase.WORKING_HOURS_ACTIVITY) {
            if (data.getExtras() != null) {
                ArrayList<Integer> periods = data.getExtras().getIntegerArrayList("periods");
                if (periods == null) return;
                List<long[]> items = new ArrayList<>();
                for (int i = 0; i < periods.size(); i += 2) {
                    long[] item = new long[]{periods.get(i), periods.get(i + 1)};
                    items.add(item);
                }
                if (items.size() == 0) {
                    DatesServices.setWorkingDay(currentProcessingDate, false);
                } else {
                    DatesServices.setSpecialSchedule(currentProcessingDate, items, true);
                }
                GUIUtils.forceUpdate();

            }
        }
    }

    /**
     * Shared across all instances; cleared by dispose or on expiry.
     */
    public static CopyPasteObject copyPasteObject;

    /**
     * Replaces any earlier buffer and starts its two-minute window at the current time.
     */
    public static void setCopyPasteData(String[] data) {
        long time = System.currentTimeMillis();
        copyPasteObject = new CopyPasteObject(data, time);

    }

    /**
     * The expiry slides, because each read renews it. For example, data set at t and read at t+100
     * s is renewed. A read at t+250 s is 150 s after the last use, so the buffer is dropped and
     * null is returned.
     */
    public static String[] getCopyPasteData() {
        if (copyPasteObject == null) return null;
        long time = System.currentTimeMillis();
        // Copied data expires after two minutes without use
        if (time - copyPasteObject.lastUsageTime > 120000L) {
            copyPasteObject = null;
            return null;
        }
        copyPasteObject.lastUsageTime = time;
        return copyPasteObject.data;
    }
}

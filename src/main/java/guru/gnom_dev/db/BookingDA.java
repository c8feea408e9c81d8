/*
 * Stores bookings in the SQLite "bookings" table and reads them back through many queries whose
 * WHERE clauses are assembled from status lists, time ranges, employee filters and statistics
 * filters. Every full read uses the fixed column list from getSelectQuery, and getFilledEntity
 * maps it back by position, so the two must change together. insertOrUpdate writes a batch in one
 * transaction, together with its client_booking links, notification rows and change-journal
 * entries, merging each entity with its stored copy once the first data load is done. After the
 * transaction it hands the batch to a throttled dependent-table update and to the calendar export.
 * The static timer and counter holders are shared by every instance and carry that throttling
 * state.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.apache.commons.lang3.text.StrBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for bookings; the query, execute and merge helpers it calls are inherited from
 * BaseSynchDA or above.
 */
public class BookingDA extends BaseSynchDA<BookingSynchEntity>
{
    /**
     * Single-slot holders passed to GUIUtils.runWithLimitedFrequency; they are static so the
     * throttling state survives across the separate instances that getInstance hands out.
     */
    private final static Timer[] timerContainer = {null};
    /**
     * Counter slot used with timerContainer by the same throttled call in updateDependantTables.
     */
    private final static long[] counterInstance = {0};

    BookingDA()
    {
    }

    /**
     * Returns a new object on every call, so nothing held per instance (such as the inherited
     * selectStatement) is shared between callers.
     */
    public static BookingDA getInstance()
    {
        return new BookingDA();
    }

    @Override
    protected void createTable(SQLiteDatabase writableDatabase)
    {
        // Reads never depend on this column order, because getSelectQuery names its columns
        // explicitly; NOCASE makes equality and ordering on title, comments and result ignore
        // ASCII case.
        execSQL(writableDatabase, "create table bookings (id text primary key, title text COLLATE NOCASE, " +
                "startDt Integer, endDt integer, recurringId Integer, clientlist text, serviceList text, " +
                "outcome Numeric, income Numeric, comments text COLLATE NOCASE, nfData text, " +
                "notificationCreated Integer, result text COLLATE NOCASE, isVirtual Integer, status integer, " +
                "changed integer, materialsData text, goodsData text, color integer, attachments text, " +
                "clientCount integer, extras text, eventType integer, employeeIds text, creatorId integer, " +
                "createdDt integer, custom_values text, payStatus integer, rowversion integer, initialjson text)");

        // Each index starts with status because almost every query here filters on status first
        // and then on a range of startDt or endDt.
        execSQL(writableDatabase, "create index if not exists startDt_Idx on bookings(status, startDt)");
        execSQL(writableDatabase, "create index if not exists endDt_Idx on bookings(status, endDt)");
        execSQL(writableDatabase, "create index if not exists recurring_Idx on bookings(status, recurringId, startDt)");
    }

    @Override
    public String getTablename()
    {
        return "bookings";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase writableDatabase, int appVersion)
    {
        // Each case runs only the step for that exact app version; there is no fall-through
        // between cases.
        switch (appVersion)
        {
            case 969:
                // Rows left at -13 become 0 and get changed = 1; removeRedundant only deletes rows
                // with changed = 0, so these rows are kept.
                execSQL(writableDatabase, "update bookings set status = 0, changed = 1 where status = -13 ");

                // Finds live rules that have no live non-virtual booking starting exactly at the
                // rule's begin.
                List<String> affectedRules = runListQuery(writableDatabase, "select rr.id from rrules rr where " +
                        "rr.status != -1 and rr.id not in (select ru.id from rrules ru inner join bookings b on b.recurringId=ru.id " +
                        "where ru.status != -1 and ru.begin=b.startDt and b.status != -1 and b.isVirtual = 0)", null, cursor -> cursor.getString(0));
                for(String ruleId: affectedRules)
                {
                    // Earliest live virtual occurrence of that rule, which becomes the candidate
                    // real first occurrence.
                    List<Long> minStart = runListQuery(writableDatabase, "select min(startDt) from bookings " +
                            "where status != -1 and isVirtual=1 and recurringId=?", new String[]{ruleId}, cursor -> cursor.getLong(0));
                    // That occurrence turns non-virtual, and the rule's begin moves to its start,
                    // so the rule and its first real booking match again; both rows are flagged
                    // changed = 1.
                    if (!minStart.isEmpty())
                    {
                        execSQL(writableDatabase, "update bookings set isVirtual = 0, changed = 1 where " +
                                " status != -1 and isVirtual=1 and recurringId=? and startDt=?", new Object[]{ruleId, minStart.get(0)});

                        execSQL(writableDatabase, "update rrules set begin = ?, changed = 1 where " +
                                " id=?", new Object[]{minStart.get(0), ruleId});
                    }
                }
                break;
            case 1000:
                // Detaches bookings whose rule is missing or has status -1 or lower by setting
                // recurringId to 0, and flags them changed.
                execSQL(writableDatabase, "update bookings set changed=1, recurringId=0 where recurringId > 0 " +
                        "and recurringId not in (select id from rrules where status>-1)");
                break;
        }
    }

    /**
     * Booking default statuses are:
     WaitingForConfirmation = -10,
     WaitingForConfirmationActive= -11,
     Canceled = -1,
     Creating = 0,
     WaitingFor = 10
     Complete = 1000,
     CreatingInProgress = -14,
     CreatingFailed = -13
     */
    private String getWhereAllStatusesExcept(String alias, int[] statusesToExclude)
    {
        // Builds a positive "status in (...)" list from the full non-deleted set minus the given
        // statuses; a null array keeps every status. Example: excluding {10} gives in
        // (0,1000,-10,-11,-13,-14), in HashSet iteration order.
        HashSet<Integer> statuses = getAllStatuses();
        if (statusesToExclude != null)
            for (int status : statusesToExclude)
                statuses.remove(status);

        return toStatusConditionString(statuses, alias);
    }

    /**
     * Same full non-deleted list as getWhereAllStatusesExcept with nothing excluded, optionally
     * prefixed by a table alias such as "b".
     */
    private String getWhereAllNotDeletedStatuses(String alias)
    {
        return toStatusConditionString(getAllStatuses(), alias);
    }

    private String toStatusConditionString(HashSet<Integer> statuses, String alias)
    {
        // A null or empty set yields an empty string rather than a condition.
        if (statuses == null || statuses.size() == 0)
            return "";
        StrBuilder statusesCond = new StrBuilder();
        // The alias is needed when the query joins client_booking, whose columns would otherwise
        // clash with the bookings columns.
        if (!TextUtils.isEmpty(alias))
            statusesCond.append(alias).append(".");
        statusesCond.append("status in (");
        for(Integer statusToInclude: statuses)
            statusesCond.append(statusToInclude).append(",");
        // Drops the trailing comma left by the loop. Example: {0,1000} with alias "b" gives
        // "b.status in (0,1000)" (in set order).
        statusesCond.setLength(statusesCond.length()-1);
        statusesCond.append(")");
        return statusesCond.toString();
    }

    private HashSet<Integer> getAllStatuses()
    {
        // Returns a fresh set on each call so callers can remove or add statuses freely; -1 is
        // absent, which is how these lists leave out deleted rows.
        HashSet<Integer> statuses = new HashSet<>();
        statuses.add(0);
        statuses.add(1000);
        statuses.add(10);
        statuses.add(-10);
        statuses.add(-11);
        statuses.add(-13);
        statuses.add(-14);
        return statuses;
    }

    private String getWhereAllNotDeletedStatuses()
    {
        // Unlike the explicit list, this alias-free form also matches status values that
        // getAllStatuses does not contain; the surrounding spaces let callers concatenate it
        // directly.
        return " status != -1 ";
    }

    public List<BookingSynchEntity> getBookingsByRecurringId(long recurringId, boolean last, boolean onlyVirtual)
    {
        // A recurringId of 0 marks a booking that belongs to no rule; the method returns null
        // here, not an empty list.
        if (recurringId == 0)
            return null;
        // With onlyVirtual set, the query keeps only rows with isVirtual = 0; with last set, it
        // returns just the latest occurrence.
        return runListQuery(getSelectQuery() + " where " + getWhereAllNotDeletedStatuses() +
                " AND recurringId = ? " + (onlyVirtual ? " and isVirtual = 0 " : "")
                + " order by startDt " + (last ? " desc LIMIT 1" : " asc "),
                new String[]{recurringId + ""}, this::getFilledEntity);
    }

    public List<Long> getBookingStartsByRecurringId(long recurringId)
    {
        // Returns null for recurringId 0; otherwise lists the start times of every non-deleted
        // occurrence in ascending order.
        if (recurringId == 0)
            return null;
        return runListQuery("select startDt from " + getTablename() + " where " +
                getWhereAllNotDeletedStatuses() + " AND recurringId = ? " +
                " order by startDt asc ", new String[]{recurringId + ""},
                cursor -> cursor.getLong(0));
    }

    public BookingSynchEntity getInitialBookingByRecurringId(long recurringId, long timeStart)
    {
        if (recurringId == 0)
            return null;
        // Looks for the non-virtual occurrence that starts within one day (86,400,000 ms) of
        // timeStart, with the lower bound inclusive and the upper bound exclusive.
        return runSingleQuery(getSelectQuery() + " where " + getWhereAllNotDeletedStatuses() + "and startDt >= ? " +
                        " AND  startDt < ? AND recurringId = ? and isVirtual = 0",
                new String[]{timeStart + "",
                        (timeStart + 86400000L) + "", recurringId + ""},
                this::getFilledEntity);
    }

    public List<BookingSynchEntity> getBookingsByRecurringIds(String ids, long timeStart)
    {
        // The ids string goes into the in (...) list exactly as given, so it must already be
        // comma-separated; an empty string returns an empty list.
        if (TextUtils.isEmpty(ids))
            return new ArrayList<>();
        return runListQuery(getSelectQuery() + " where " + getWhereAllNotDeletedStatuses() +
                        " and recurringId in (" + ids + ") " +
                        " and startDt >= ? order by startDt asc"
                ,  new String[]{timeStart + "",}, this::getFilledEntity);
    }

    @Override
    protected String getSelectQuery()
    {
        // Delegates with no extra column.
        return getSelectQuery("");
    }

    private String getSelectQuery(String extraColumn)
    {
        // Column order is the contract with getFilledEntity, which reads indexes 0 to 27; any
        // extra column is appended after them as index 28, so existing positions stay put. The
        // query uses the alias b.
        return "Select b.id, b.title, b.startDt, b.endDt, b.clientlist, b.serviceList, b." +
                "comments, b.status, b.materialsData, b.goodsData, b.outcome, b.income, " +
                "b.eventType, b.payStatus, b.recurringId, b.nfData, b.isVirtual, b." +
                "notificationCreated, b.result, b.color, b.attachments, b.employeeIds, " +
                "b.creatorId, b.createdDt, b.rowversion, b.initialJson, b.extras, b.custom_values " +
                (TextUtils.isEmpty(extraColumn) ? "" : (", " + extraColumn)) + " from bookings b ";
    }

    public int[] getBookingCountsByClientId(String clientId)
    {
        // counts[0] is the number of live non-virtual bookings for the client, and counts[1] is
        // the number of those with status 1000; an empty id returns {0, 0}.
        int[] counts = new int[]{0, 0};
        if (TextUtils.isEmpty(clientId))
            return counts;
        // clientId is placed inside in (...) as given, so it may carry a list of ids.
        counts[0] = runSingleQuery("select count(b.id) from bookings b " +
                        "inner join client_booking cb on b.id=cb.bookingId where cb.clientId " +
                        "in (" + clientId + ") and " + getWhereAllNotDeletedStatuses("b") +
                        " and b.isVirtual = 0 ", null, cursor -> cursor.getInt(0));

        counts[1] =  runSingleQuery("select count(b.id) from bookings b " +
                "inner join client_booking cb on b.id=cb.bookingId where " +
                "cb.clientId in (" + clientId + ") and b.status = 1000" +
                " and b.isVirtual = 0 ", null, cursor -> cursor.getInt(0));
        return counts;
    }

    /**
     * Paged client history in two parts, newest dated bookings first.
     */
    public List<BookingSynchEntity> getBookingByClientId(String clientId, int localOffset, int limit, long endDt)
    {
        if (TextUtils.isEmpty(clientId))
            return new ArrayList<>();

        // Only the first page (localOffset 0) gets the block of bookings whose startDt is at or
        // below getMaxNonScheduledTicks, in ascending order and unpaged; later pages start from an
        // empty list.
        List<BookingSynchEntity> bookings = localOffset == 0
                ? runListQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId where cb.clientId = ? " +
                        "and " + getWhereAllNotDeletedStatuses("b"+ "")
                        + " " + " AND b.startDt <= ? order by b.startDt asc ",
                        new String[]{clientId, DateUtils.getMaxNonScheduledTicks() + ""}, this::getFilledEntity)
                : new ArrayList<>();

        // The page itself covers bookings strictly between that threshold and endDt, newest first.
        // Example: limit 20 and offset 20 return dated rows 21 to 40.
        bookings.addAll(runListQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId where cb.clientId = ? " +
                "and " + getWhereAllNotDeletedStatuses("b")
                 + " AND b.startDt > ? AND b.startDt < ? order by b.startDt desc LIMIT " + limit + " OFFSET " + localOffset,
            new String[]{clientId, DateUtils.getMaxNonScheduledTicks() + "", endDt + ""}, this::getFilledEntity));
        return bookings;
    }

    public long getFirstBookingTimeByClientId(String clientId)
    {
        if (TextUtils.isEmpty(clientId))
            return 0;

        // Earliest live booking at or after the threshold; the method returns 0 when there is none
        // or when the id is empty.
        BookingSynchEntity booking = runSingleQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId where cb.clientId = ? " +
                        "and " + getWhereAllNotDeletedStatuses("b")
                        + " " + " AND b.startDt >= ? order by b.startDt asc LIMIT 1 ",
                new String[]{clientId, DateUtils.getMaxNonScheduledTicks() + ""}, this::getFilledEntity);
        if (booking == null)
            return 0;
        return booking.startDt;
    }

    public List<BookingSynchEntity> getCompleteBookingsByClientId(String clientId, long startDt)
    {
        if (TextUtils.isEmpty(clientId))
            return new ArrayList<>();
        // A startDt of 0 removes the lower bound; only completed (1000) bookings with nonzero
        // income are returned, oldest first.
        String startdtPart = startDt != 0 ? (" and b.startDt >= " + startDt + " ") : " ";
        return runListQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId " +
                "where cb.clientId = ? and b.status = 1000"
                + startdtPart + "and b.income!=0 order by b.startDt asc",
                new String[]{clientId}, this::getFilledEntity);
    }

    public BookingSynchEntity getLastBookingByClientId(String clientId, boolean past)
    {
        // Both queries below take their placeholders in this order: current time first, then
        // client id.
        String[] params = new String[]{System.currentTimeMillis() + "", clientId};

        // When past is false, the nearest upcoming booking wins (statuses -10 and -11 excluded);
        // when there is none, or past is true, the latest live booking before now is returned.
        if (!past)
        {
            //try find first future booking
            BookingSynchEntity booking = runSingleQuery(getSelectQuery() + " inner join client_booking cb on " +
                            "b.id=cb.bookingId where " + getWhereAllStatusesExcept("b",
                            new int[]{-10, -11})
                            + " AND b.startDt >= ? AND cb.clientId = ? order by b.startDt asc limit 1",
                    params, this::getFilledEntity);
            if (booking != null)
                return booking;
        }

        return runSingleQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId where " +
                "" + getWhereAllNotDeletedStatuses("b") + " AND b.startDt < ? " +
                        "AND cb.clientId = ? order by b.startDt desc limit 1", params, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getLastBookingsByClientId(String clientId, long before, int limit, boolean onlyCompleted)
    {
        // before is an exclusive bound; a limit of 0 or less adds no limit; zero-length bookings
        // (startDt equal to endDt) are skipped.
        String[] params = new String[]{before + "", clientId};
        String limitClause = limit > 0 ? (" limit " + limit) : "";
        String completeClause = onlyCompleted ? " and b.status=1000 " : "";
        return runListQuery(getSelectQuery() + " inner join client_booking cb on " +
                "b.id=cb.bookingId where " + getWhereAllNotDeletedStatuses("b") + " " +
                "AND b.startDt < ? " + completeClause + "" +
                "AND cb.clientId = ? AND b.startDt != b.endDt order by b.startDt desc " + limitClause, params, this::getFilledEntity);
    }

    public boolean getClientHasOtherRealBookings(String clientId, String currentBookingId)
    {
        // Checks whether at least one other qualifying booking exists, not how many.
        String[] params = new String[]{clientId};
        HashSet<Integer> statuses = getAllStatuses();
        // When a current booking is given, statuses -10, -11, -13 and -14 also stop counting and
        // that booking itself is excluded; without one, every live booking counts.
        if (!TextUtils.isEmpty(currentBookingId))
        {
            statuses.remove(-10);
            statuses.remove(-11);
            statuses.remove(-13);
            statuses.remove(-14);
        }
        String excl = TextUtils.isEmpty(currentBookingId) ? "" : (" and b.id!='" + currentBookingId + "'");
        List<BookingSynchEntity> list = runListQuery(getSelectQuery() + " inner join client_booking cb on " +
                "b.id=cb.bookingId where " + toStatusConditionString(statuses, "b") + excl +
                " AND cb.clientId = ? AND b.startDt != b.endDt limit 1", params, this::getFilledEntity);
        return list.size() > 0;
    }

    public List<BookingSynchEntity> getNextBookingsByClientId(String clientId, long after, int limit, boolean onlyCompleted)
    {
        String[] params = new String[]{after + "", clientId};
        String limitClause = limit > 0 ? (" limit " + limit) : "";
        String completeClause = onlyCompleted ? " and b.status=1000 " : "";
        // The SQL picks the nearest `limit` bookings after `after` in ascending order, so the
        // limit keeps the closest ones.
        List<BookingSynchEntity> list = runListQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId where " +
                "" + getWhereAllNotDeletedStatuses("b") + " AND b.startDt > ? " + completeClause + "" +
                "" + "AND cb.clientId = ? AND b.startDt != b.endDt order by b.startDt asc " + limitClause, params, this::getFilledEntity);
        // The same rows are then re-sorted latest first. Example: with limit 2 and starts t1<t2<t3
        // after `after`, the query takes t1 and t2 and the method returns [t2, t1].
        Collections.sort(list, (o1, o2) -> Long.compare(o1.startDt, o2.startDt) * -1);
        return list;
    }

    public List<BookingSynchEntity> getNearestBookingsByClientId(String clientId, int limit)
    {
        long now = System.currentTimeMillis();
        // The limit is appended raw; SQLite treats a negative limit as no limit.
        return runListQuery(getSelectQuery() + " inner join client_booking cb on b.id=cb.bookingId " +
                        "where " + getWhereAllNotDeletedStatuses("b") + " " +
                       " AND b.startDt >= ? AND cb.clientId = ? order by b.startDt asc limit " + limit,
                new String[]{now + "", clientId}, this::getFilledEntity);
    }

    /**
     * Overlap is strict: a booking from 11:00 to 12:00 does not intersect one from 10:00 to 11:00,
     * because its startDt < 11:00 test fails. The query excludes status 10, requires a client list
     * and event types 0 or 10, and applies the employee filter only when child accounts exist.
     */
    public List<BookingSynchEntity> getIntersectedBookings(BookingSynchEntity booking)
    {
        String employees = ChildAccountEntity.hasItems() ? getEmployeesFilter(booking.getEmployeeArray()) : "";
        return runListQuery(getSelectQuery()+
                " where " + getWhereAllStatusesExcept(null, new int[]{10}) + " " +
                " AND startDt < ? AND endDt > ?  " +
                " AND clientlist IS NOT NULL " + employees +
                " AND id != ? AND eventType in (0,10) order by startDt",
                new String[]{String.valueOf(booking.endDt), String.valueOf(booking.getStartDt()), String.valueOf(booking.id)},
                this::getFilledEntity);
    }

    /**
     * Wider overlap check: any live status and any event type, always restricted by the employee
     * filter.
     */
    public List<BookingSynchEntity> getIntersectedAllBookings(BookingSynchEntity booking)
    {
        String employees = getEmployeesFilter(booking.getEmployeeArray());
        return runListQuery(getSelectQuery()+
                        " where " + getWhereAllNotDeletedStatuses() + " " +
                        " AND startDt < ? AND endDt > ? AND id != ? " + employees +
                        " order by startDt",
                new String[]{String.valueOf(booking.endDt), String.valueOf(booking.getStartDt()), String.valueOf(booking.id)},
                 this::getFilledEntity);
    }

    public List<BookingSynchEntity> getIntersectedBookingsOfTheClient(BookingSynchEntity booking)
    {
        // Client match compares the whole stored client list string for equality, so a booking
        // with the same clients in a different list form does not match.
        return runListQuery(getSelectQuery()+
                        " where " + getWhereAllNotDeletedStatuses() + " " +
                        " AND startDt < ? AND endDt > ? AND id != ? and clientlist = ? order by startDt",
                new String[]{String.valueOf(booking.endDt), String.valueOf(booking.getStartDt()), String.valueOf(booking.id),
                String.valueOf(booking.getClientListIds(null))}, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getBookingsForSchedule(long startTime, long endTime, int[] selectedEmployees, boolean realInOnlineForm)
    {
        // Light projection with its own mapper, whose column indexes follow this select list
        // rather than getSelectQuery. realInOnlineForm additionally drops status 10.
        return runListQuery("select id, startDt, endDt, clientList, serviceList, extras, employeeIds, eventType, title, status from bookings " +
                        "where " + getWhereAllNotDeletedStatuses() +
                        (realInOnlineForm ? " AND status != 10" : "") +
                        " AND startDt < " + endTime + " AND endDt > " + startTime + " AND eventType in (0,10) ", null,
                cursor ->
                {
                    BookingSynchEntity booking = new BookingSynchEntity();
                    booking.id = cursor.getString(0);
                    booking.startDt = cursor.getLong(1);
                    booking.endDt = cursor.getLong(2);
                    booking.setClientIds(cursor.getString(3));
                    booking.setServicesJson(cursor.getString(4));
                    booking.setExtras(cursor.getString(5));
                    booking.setEmployeeIds(cursor.getString(6));
                    booking.eventType = cursor.getInt(7);
                    booking.title = cursor.getString(8);
                    booking.setStatus(cursor.getInt(9));
                    return booking;
                });
    }

    public List<BookingSynchEntity> getBookings(long startTime, long endTime, int[] selectedEmployees)
    {
        // Defaults: bookings with or without clients, confirmed statuses included, event types 0,
        // 4 and 10, ordered by startDt.
        return getBookings(startTime, endTime, selectedEmployees, false, true, "0,4,10");
    }

    public List<BookingSynchEntity> getBookings(long startTime, long endTime, int[] selectedEmployees,
                                                boolean onlyWithClients, boolean includeConfirmed, String eventTypes)
    {
        return getBookings(startTime, endTime, selectedEmployees, onlyWithClients, includeConfirmed, eventTypes, "startDt");
    }

    public List<BookingSynchEntity> getBookings(long startTime, long endTime, int[] selectedEmployees, boolean onlyWithClients,
                                                boolean includeConfirmed, String eventTypes, String orderBy)
    {
        // Waiting-for-confirmation statuses are hidden whenever this device cannot process online
        // bookings; the employee filter applies and full rows are loaded.
        return getBookings(startTime, endTime, selectedEmployees, onlyWithClients, includeConfirmed,
                eventTypes, orderBy, !DeviceServices.canProcessOnlineBooking(), false, true);
    }

    public List<BookingSynchEntity> getBookings(long startTime, long endTime, int[] selectedEmployees,
                                                boolean onlyWithClients, boolean includeConfirmed,
                                                String eventTypes, String orderBy, boolean skipWaitingForConf,
                                                boolean skipEmployeeFilter, boolean fullInfo)
    {
        // The status list starts full; skipWaitingForConf removes -10 and -11, and
        // includeConfirmed false removes 1000 and 10.
        String clientsFilterClause = onlyWithClients ? " AND clientlist IS NOT NULL " : "";
        String eventTypesFilterClause = TextUtils.isEmpty(eventTypes) ? "" : (" AND eventType in (" + eventTypes + ") ");
        HashSet<Integer> statuses = getAllStatuses();
        if (skipWaitingForConf)
        {
            statuses.remove(-10);
            statuses.remove(-11);
        }
        if (!includeConfirmed)
        {
            statuses.remove(1000);
            statuses.remove(10);
        }
        String converted = toStatusConditionString(statuses, null);

        String employeesFilterClause = skipEmployeeFilter ? "" : getEmployeesFilter(selectedEmployees);
        // With fullInfo false only five columns are read, and getFilledEntityShrinked maps them by
        // that exact order.
        List<BookingSynchEntity> bookings = runListQuery((fullInfo ? getSelectQuery() : "select id, employeeIds, status, startDt, endDt from bookings") +
                " where " + converted + " AND startDt < " + endTime + " " +
                "AND endDt > " + startTime + " " + employeesFilterClause +
                (eventTypesFilterClause + clientsFilterClause) +
                " order by " + orderBy,
                null, fullInfo ? this::getFilledEntity : this::getFilledEntityShrinked);
        // Drops duplicate virtual occurrences in place and also writes them as deleted, so this
        // read can change the database.
        removeRedundantVirtualRecurringBookings(bookings);
        return bookings;
    }

    public int getBookingsCountForList(long startTime, long endTime,
                                       int[] selectedEmployees, boolean includeConfirmed, String eventTypes)
    {
        // Count for the list view: -10 and -11 are always dropped, the employee filter always
        // applies, and there is no client filter.
        String eventTypesFilterClause = TextUtils.isEmpty(eventTypes) ? "" : (" AND eventType in (" + eventTypes + ") ");
        HashSet<Integer> statuses = getAllStatuses();
        statuses.remove(-10);
        statuses.remove(-11);
        if (!includeConfirmed)
        {
            statuses.remove(1000);
            statuses.remove(10);
        }
        String converted = toStatusConditionString(statuses, null);

        String employeesFilterClause = getEmployeesFilter(selectedEmployees);

        return runSingleQuery("select count(id) from bookings " +
                        "where " + converted
                        + " AND startDt < " + endTime + " " +
                        "AND endDt > " + startTime + " "
                        + employeesFilterClause + (eventTypesFilterClause),
                null, cursor -> cursor.getInt(0));
    }

    protected BookingSynchEntity getFilledEntityShrinked(Cursor cursor)
    {
        // Indexes match "select id, employeeIds, status, startDt, endDt" used by getBookings when
        // fullInfo is false.
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = cursor.getString(0);
        booking.employeeIds = cursor.getString(1);
        booking.setStatus(cursor.getInt(2));
        booking.startDt = cursor.getLong(3);
        booking.endDt = cursor.getLong(4);
        return booking;
    }

    private void removeRedundantVirtualRecurringBookings(List<BookingSynchEntity> bookings)
    {
        // Only neighbouring rows are compared, so a virtual copy is found only when it sits next
        // to its real twin in the result order.
        BookingSynchEntity previousBooking = null;
        List<BookingSynchEntity> processed = new ArrayList<>();
        for(BookingSynchEntity current: bookings)
        {
            if (previousBooking != null)
            {
                //found virtual not removed
                if (previousBooking.recurringId != 0
                        && previousBooking.recurringId == current.recurringId
                        && previousBooking.startDt == current.startDt
                        && previousBooking.isVirtual != current.isVirtual)
                {
                    if (previousBooking.isVirtual)
                        processed.add(previousBooking);
                    if (current.isVirtual)
                        processed.add(current);
                }
            }
            // Updated on every iteration so the next row is compared with this one.
            previousBooking = current;
        }
        for (BookingSynchEntity processedBooking: processed)
        {
            // Removed from the caller's list and marked deleted; insertOrUpdate then deletes rows
            // that are both deleted and virtual outright.
            bookings.remove(processedBooking);
            processedBooking.setStatus(BookingSynchEntity.STATUS_DELETED);
        }
        if (processed.size() > 0)
            insertOrUpdate(processed, true);
    }

    public List<BookingSynchEntity> getAll()
    {
        // Every live row (status != -1), virtual occurrences included.
        return runListQuery(getSelectQuery() + " where " + getWhereAllNotDeletedStatuses(), null, this::getFilledEntity);
    }

    private static String getEmployeesFilter(int[] selectedEmployees)
    {
        // employeeIds is stored as ";id;id;", so each id is matched with like '%;id;%'.
        int currentEmployeeid = ChildAccountEntity.getCurrentAccountId();
        String employeesFilter = "";
        // No selection, or a selection of just the current non-zero account, limits rows to that
        // account; when the current account is 0 there is no filter at all.
        if (selectedEmployees == null || selectedEmployees.length == 0
                || (currentEmployeeid != 0 && selectedEmployees.length == 1
                && currentEmployeeid == selectedEmployees[0]))
            employeesFilter = currentEmployeeid == 0 ? ""
                    : (" AND (employeeIds  like '%;" + currentEmployeeid + ";%') ");
        else
            if (ChildAccountEntity.hasItems())
            {
                StringBuilder employeeFilterJoiner = new StringBuilder(" AND (");
                for (int i = 0; i < selectedEmployees.length; i++)
                {
                    employeeFilterJoiner.append(" employeeIds like '%;")
                            .append(selectedEmployees[i]).append(";%' OR ");
                    if (selectedEmployees[i] == 0)
                        employeeFilterJoiner.append(" employeeIds like '%;;%' OR ");
                }
                // Cuts the final "OR " (three characters), leaving a space before the closing
                // bracket.
                employeeFilterJoiner.setLength(employeeFilterJoiner.length() - 3);
                employeeFilterJoiner.append(")");
                employeesFilter = employeeFilterJoiner.toString();
            }
            else
                employeesFilter = currentEmployeeid == 0 ? ""
                        : (" AND (employeeIds  like '%;" + currentEmployeeid + ";%') ");
        return employeesFilter;
    }

    private static String getCreatorFilter(int[] creatorIds)
    {
        // A null or empty array adds nothing; otherwise creatorId must be one of the ids.
        return creatorIds == null || creatorIds.length == 0 ? "" : (" AND creatorId in (" + TextUtilsExt.join(creatorIds, ",") + ")");
    }

    private static String getColorFilter(int[] colors)
    {
        // Same pattern as getCreatorFilter, applied to the color column.
        return colors == null ||  colors.length == 0 ? "" : (" AND color in (" + TextUtilsExt.join(colors, ",") + ")");
    }

    public List<BookingSynchEntity> getActiveNonscheduledBookingsInternal(int[] selectedEmployees, int limit)
    {
        // Rows with startDt below the threshold and event types 2 or 1, excluding status 1000; a
        // limit of 0 or less adds no limit clause.
        long now = DateUtils.getMaxNonScheduledTicks();
        String limitClause = limit > 0 ? " limit " + limit : "";
        return runListQuery(getSelectQuery()+
                        " where " + getWhereAllStatusesExcept(null, new int[]{1000}) + " " +
                        " AND startDt < " + now + " AND eventType in (2,1)" + getEmployeesFilter(selectedEmployees)
                        +" order by startDt " + limitClause,
                null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getNoTimeEventsMissed(int[] selectedEmployees, long from, int limit)
    {
        // Only status 0, with startDt strictly above the threshold and strictly before `from`
        // (BETWEEN is inclusive, hence the +1 and -1). Example: from = 5000 gives between
        // threshold+1 and 4999. Newest first.
        String sql = getSelectQuery()+
                " where 1=1 " +
                "  AND status == 0 AND startDt between " + (DateUtils.getMaxNonScheduledTicks() + 1) + " and " + (from - 1) +
                getEmployeesFilter(selectedEmployees) + " AND eventType in (0,3,13,10,1) order by startDt desc";
        if (limit > 0)
            sql += (" LIMIT " + limit);
        return runListQuery(sql, null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getMissedBookings()
    {
        // Dated bookings before the start of today, excluding statuses 1000 and 10, oldest first.
        long beginningOfToday = DateUtils.getTodayStart();
        return runListQuery(getSelectQuery()+
                " where " + getWhereAllStatusesExcept(null, new int[]{1000, 10}) + " " +
                " AND startDt between " + (DateUtils.getMaxNonScheduledTicks() + 1) + " and " + (beginningOfToday - 1) +
                " order by startDt asc", null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getActiveNonscheduledBookings(int[] selectedEmployees)
    {
        // -1 means no limit clause.
        return getActiveNonscheduledBookingsInternal(selectedEmployees, -1);
    }

    public List<BookingSynchEntity> getBookingsByStatus(int[] selectedEmployees, int status, long before, int limit)
    {
        // Long.MAX_VALUE disables the time bound and orders by rowid, highest first; any other
        // value keeps startDt below it, newest first.
        String beforeCriteria = before != Long.MAX_VALUE ? (" and startDt < " + before + " order by startDt desc") : " order by rowid desc";
        String sql = getSelectQuery()+
                " where status=" + status + getEmployeesFilter(selectedEmployees) + beforeCriteria;
        if (limit > 0)
            sql += (" limit " + limit);
        return runListQuery(sql, null, this::getFilledEntity);
    }

    public double[] getSums(long startDt, long endDt, HashMap<Integer, String> filters, String virtualClause)
    {
        // virtualClause is appended raw, so it must be empty or begin with AND.
        String query = "select sum(outcome), sum(income) from " + "bookings where income >= 0 AND status > -1"
                + " " + virtualClause + " AND ";

        String where = getStatisticsWhere(startDt, endDt, filters);

        // First pass: rows with income zero or above.
        double[] incomePositiveSums = runSingleQuery(query + where, null, cursor ->
                new double[]{cursor.getDouble(0), cursor.getDouble(1)});

        query = "select sum(outcome), sum(income) from " + "bookings where income < 0 AND status > -1"
                + " " + virtualClause + " AND ";

        // Second pass: rows with negative income.
        double[] incomeNegativeSums = runSingleQuery(query + where, null, cursor ->
                new double[]{cursor.getDouble(0), cursor.getDouble(1)});

        // Negative income is moved into the outcome total, and result[1] keeps only non-negative
        // income. Example: rows (outcome 5, income 100) and (outcome 2, income -30) give [5 + 2 +
        // 30, 100] = [37, 100].
        incomePositiveSums[0] += incomeNegativeSums[0] + (incomeNegativeSums[1] * -1);
        return incomePositiveSums;
    }

    public double getAvgSum(StatisticsSynchEntity statEntity)
    {
        // Average positive income of completed bookings under the statistics filters.
        String sql = "select avg(income) from bookings where income > 0 AND status=1000 AND " +
                getStatisticsWhere(statEntity.getQueryFilterFrom(), statEntity.getQueryFilterTo(), StatisticsServices.getFilterValues(statEntity));
        // The client-category condition, when present, limits bookings to those linked to a
        // matching client through client_booking.
        if (!TextUtils.isEmpty(ClientsDA.getClientFilterByCategories(statEntity)))
            sql += (" AND Id in (select cb.bookingId from client_booking cb inner join clients c on " +
                    "c.Id = cb.clientId where " + ClientsDA.getClientFilterByCategories(statEntity) + ")");
        return runSingleQuery(sql, null, cursor -> cursor.getDouble(0));
    }

    public List<BookingSynchEntity> getBookings(StatisticsSynchEntity statEntity)
    {
        // The entity's status condition is appended raw after status > -1.
        String eventTypeFilter = statEntity.getStatusSqlCondition();
        String sql = getSelectQuery()+ " where status>-1 " + eventTypeFilter;
        sql += (" AND " + getStatisticsWhere(statEntity.getQueryFilterFrom(), statEntity.getQueryFilterTo(), StatisticsServices.getFilterValues(statEntity))
                + " ORDER BY startDt desc");
        return runListQuery(sql, null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getActionsList(long startDt, long endDt, HashMap<Integer, String> filters, String virtualClause)
    {
         // virtualClause is inserted raw between the base condition and the statistics WHERE, so
         // it must be empty or start with AND.
         String query = getSelectQuery() + " where status>-1"
                 + " " + virtualClause + " AND ";
         String sql = query + getStatisticsWhere(startDt, endDt, filters);
         return runListQuery(sql + " order by startDt desc", null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getOutcomeIncomeList(long startDt, long endDt, HashMap<Integer, String> filters, String virtualClause)
    {
        // Keeps only rows where outcome or income is nonzero.
        String query = getSelectQuery() + " where (outcome != 0 OR income != 0) AND status > -1"
                + " " + virtualClause + " AND ";
        String sql = query + getStatisticsWhere(startDt, endDt, filters);
        return runListQuery(sql + " order by startDt desc", null, this::getFilledEntity);
    }

    public int getActionsCount(long startDt, long endDt, HashMap<Integer, String> filters, String virtualClause)
    {
        // Counts rows under the same statistics WHERE and virtualClause as getActionsList.
        String query = "select count(id) from " + "bookings where 1=1 AND status > -1"
                + " " + virtualClause + " AND ";
        String where = getStatisticsWhere(startDt, endDt, filters);
        return runSingleQuery(query + where, null, cursor -> cursor.getInt(0));
    }

    public static String getStatisticsWhere(long startDt, long endDt, HashMap<Integer, String> filters)
    {
        // No alias, so column names are used bare.
        return getStatisticsWhere(startDt, endDt, filters, "");
    }

    public static String getStatisticsWhere(long startDt, long endDt, HashMap<Integer, String> filters, String alias)
    {
        // The result always begins with a status condition, so callers can place it after AND. The
        // alias prefixes the date and content columns but not status.
        alias = TextUtils.isEmpty(alias) ? "" : (alias + ".");
        // A startDt of 0 or less drops the inclusive lower bound and an endDt of 0 or less drops
        // the exclusive upper bound. Example: 100 and 200 give " status != -1  AND startDt >= 100
        // AND startDt < 200".
        String where = (startDt > 0 ? (" status != -1  AND " + alias + "startDt >= " + startDt) : " status != -1 ");
        where += (endDt > 0 ? (" AND " + alias + "startDt < " + endDt) : "");

        String servicesIds = filters.get(StatisticsSynchEntity.FILTER_BY_SERVICE);
        if (!TextUtils.isEmpty(servicesIds))
            try
            {
                // The service filter is either a JSON array of objects with an "id" field, or,
                // when that fails to parse, a semicolon-separated list; either way each id becomes
                // an ORed substring test on serviceList. An empty JSON array adds nothing.
                JSONArray servicesArray = new JSONArray(servicesIds);
                if (servicesArray.length() > 0)
                {
                    where += " AND (";
                    int appendedFiltersCount = 0;
                    for (int i = 0; i < servicesArray.length(); i++)
                    {
                        String serviceId = servicesArray.getJSONObject(i).getString("id");
                        where += (appendedFiltersCount > 0 ? " OR " : "");
                        where += (alias + "serviceList like '%" + TextUtilsExt.prepareForSQL(serviceId) + "%'");
                        appendedFiltersCount++;
                    }
                    where += ") ";
                }
            }
            catch (JSONException e)
            {
                //semicolon-separated service ids
                where += " AND (";
                int appendedFiltersCount = 0;
                for (String serviceId : servicesIds.split(";"))
                {
                    where += (appendedFiltersCount > 0 ? " OR " : "");
                    where += (alias + "serviceList like '%" + TextUtilsExt.prepareForSQL(serviceId) + "%'");
                    appendedFiltersCount++;
                }
                where += ") ";
            }

        // Goods ids are semicolon-separated and ORed as substring tests on goodsData.
        String goodsIds = filters.get(StatisticsSynchEntity.FILTER_BY_GOOD);
        if (!TextUtils.isEmpty(goodsIds))
        {
            where += " AND (";
            int appendedFiltersCount = 0;
            for (String goodsId : goodsIds.split(";"))
            {
                where += (appendedFiltersCount > 0 ? " OR " : "");
                where += (alias + "goodsData like '%" + TextUtilsExt.prepareForSQL(goodsId) + "%'");
                appendedFiltersCount++;
            }
            where += ") ";
        }

        // Materials use the same semicolon and OR pattern on materialsData.
        String materialsIds = filters.get(StatisticsSynchEntity.FILTER_BY_MATERIAL);
        if (!TextUtils.isEmpty(materialsIds))
        {
            where += " AND (";
            int appendedFiltersCount = 0;
            for (String materialId : materialsIds.split(";"))
            {
                where += (appendedFiltersCount > 0 ? " OR " : "");
                where += (alias + "materialsData like '%" + TextUtilsExt.prepareForSQL(materialId) + "%'");
                appendedFiltersCount++;
            }
            where += ") ";
        }

        String eventTypesIds = filters.get(StatisticsSynchEntity.FILTER_BY_HEADER);
        if (!TextUtils.isEmpty(eventTypesIds))
        {
            new EventHeader();
            // Event-type filters select header titles: a header counts when its current id or its
            // old-style id is in the list, and rows then match on the trimmed title. When no
            // header matches, the in list is empty, which SQLite treats as matching nothing.
            List<EventHeader> allEventTypes = EventHeader.getAll();
            List<String> appliedFilters = Arrays.asList(eventTypesIds.split(";"));

            List<String> appliedTitles = new ArrayList<>();
            for (EventHeader header : allEventTypes)
                if (appliedFilters.contains(header.getId()) || appliedFilters.contains(header.getOldStyleId()))
                    appliedTitles.add("'" + TextUtilsExt.prepareForSQL(header.getTitle().trim()) + "'");
            where += (" AND " + alias + "title in (" + TextUtils.join(",", appliedTitles) + ") ");
        }

		where += addContainsStatement(filters.get(StatisticsSynchEntity.FILTER_BY_TEXT_HEADER), alias + "title", false);
		where += addContainsStatement(filters.get(StatisticsSynchEntity.FILTER_BY_TEXT_COMMENT), alias + "comments", false);
        where += addContainsStatement(filters.get(StatisticsSynchEntity.FILTER_BY_TEXT_RESULTS), alias + "result", false);
        where += getCustomFiltersStatement(filters);

        // Goes through getEmployeesFilter, so its current-account rules apply here too.
        String employeeFilter = filters.get(StatisticsSynchEntity.FILTER_BY_EMPLOYEE);
        if (!TextUtils.isEmpty(employeeFilter))
            where += getEmployeesFilter(TextUtilsExt.splitToIntArray(employeeFilter));

        // Creator ids go through getCreatorFilter.
        employeeFilter = filters.get(StatisticsSynchEntity.FILTER_BY_CREATOR);
        if (!TextUtils.isEmpty(employeeFilter))
            where += getCreatorFilter(TextUtilsExt.splitToIntArray(employeeFilter));

		where += getDateFilter(filters.get(StatisticsSynchEntity.FILTER_BY_CREATION_DATE), alias + "createdDt");

		// The variable is reused for the color filter.
		employeeFilter = filters.get(StatisticsSynchEntity.FILTER_BY_COLOR);
		if (!TextUtils.isEmpty(employeeFilter))
			where += getColorFilter(TextUtilsExt.splitToIntArray(employeeFilter));
		return where;
	}

	public static String getDateFilter(String creationDt, String fieldName)
	{
    	// The value is "from;to"; from is used as-is, and the upper bound is the day start of to
    	// plus one day, so the whole last day is included. Example: "1000;5000" gives >= 1000 and
    	// < getDayStart(5000 + 86,400,000).
    	if (!TextUtils.isEmpty(creationDt))
		    try
	        {
	        	String[] dates = creationDt.split(";");
				// A missing part or non-numeric text throws, gets logged, and the method returns
				// an empty filter.
				long beginningOfDay = DateUtils.getDayStart(Long.parseLong(dates[1]) + 86400000L);
	        	return " and " + fieldName + ">=" + Long.parseLong(dates[0].trim()) + " and " + fieldName + "<" + beginningOfDay;
	        }
	        catch (Exception e)
	        {
	        	//saved filter can be wrong;
		        ErrorServices.save(e, creationDt + ":" + fieldName);
	        }
		return "";
	}


    private static String getCustomFiltersStatement(HashMap<Integer, String> filters)
    {
        //get custom filters
        List<Pair<Integer, String>> customFilters = new ArrayList<>();
        // Custom booking filters are the keys from FILTER_BY_CUSTOM_FIELD_BOOKING up to, but not
        // including, FILTER_BY_CUSTOM_FIELD_CLIENT; the field id is the key modulo 10000.
        for(Integer key: filters.keySet())
            if (key >= StatisticsSynchEntity.FILTER_BY_CUSTOM_FIELD_BOOKING && key < StatisticsSynchEntity.FILTER_BY_CUSTOM_FIELD_CLIENT)
            {
                customFilters.add(Pair.create(key % 10000, filters.get(key)));
            }
        if (customFilters.size() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for(Pair<Integer, String> customFilter: customFilters)
        {
            // A value starting with "^" negates through "not in", while the inner match keeps a
            // plain like because custom is true. Example: field 7 with "^red" gives " and id not
            // in (select objId from custom_field_values where fldId=7 AND (value like '%red%' OR
            // value like '%<capitalized red>%') )".
            sb.append(" and id ")
                    .append(TextUtils.isEmpty(customFilter.second) || !customFilter.second.startsWith("^")
                    ? "in" : "not in")
                    .append(" (select objId from custom_field_values where fldId=")
                    .append(customFilter.first)
                    .append(addContainsStatement(customFilter.second, "value", true))
                    .append(")");
        }
        return sb.toString();
    }

    public static String addContainsStatement(String filter, String field, boolean custom)
    {
        // An empty filter adds nothing.
        if (TextUtils.isEmpty(filter))
            return "";
        String condition = "like";
        boolean textSearch = true;
        String binder = "OR";
        // "^" negates; for ordinary fields the two forms are joined with AND under not like, so
        // neither spelling may appear.
        if (filter.startsWith("^"))
        {
            filter = filter.substring(1);
            // custom fields express the exclusion with "not in" instead
            if (!custom)
            {
                condition = "not like";
                binder = "AND";
            }
        }
        else if (filter.startsWith(">"))
        {
            filter = filter.substring(1);
            condition = ">";
            textSearch = false;
        }
        else if (filter.startsWith("<"))
        {
            filter = filter.substring(1);
            condition = "<";
            textSearch = false;
        }

        // Text search tries the value as given and its capitalized form, because LIKE with NOCASE
        // collation is not applied to every column.
        if (textSearch)
            return " AND (" + field + " " + condition + " '%" + TextUtilsExt.prepareForSQL(filter) + "%' "
                    + binder + " " + field + " " + condition
                    + " '%" + TextUtilsExt.capitalize(TextUtilsExt.prepareForSQL(filter), true) + "%') ";

        // Example: ">5" gives " AND (value >5) ", while ">abc" gives " AND (value >'abc') ".
        String operand = filter.trim();
        // Only plain decimals such as -3 or 2.5 stay unquoted; forms like 1e5 or 5. are quoted as
        // text.
        if (!operand.matches("-?\\d+(\\.\\d+)?"))
            operand = "'" + TextUtilsExt.prepareForSQL(operand) + "'";
        return " AND (" + field + " " + condition + operand + ") ";
    }

    public int getActiveNonscheduledBookingsCount()
    {
        // Counts the same rows as getActiveNonscheduledBookings, but with no employee filter.
        long now = DateUtils.getMaxNonScheduledTicks();
        return runSingleQuery("select count(id) from bookings " +
                "where " + getWhereAllStatusesExcept(null, new int[]{1000}) +
                 " AND startDt < ?  AND eventType in (2,1)",
                new String[]{String.valueOf(now)}, cursor -> cursor.getInt(0));
    }

    public int getTodayActiveTasksCount(int[] selectedEmployees)
    {
        long tomorrow = DateUtils.getTomorrowStart();
        long today = DateUtils.getTodayStart();
        // Today's range runs from the start of today to the start of tomorrow minus 1, inclusive;
        // statuses 1000 and 10 are excluded.
        String sql = "select count(id) from bookings " +
                "where " + getWhereAllStatusesExcept(null, new int[]{1000, 10}) +
                " AND startDt between ? and ? " + getEmployeesFilter(selectedEmployees);
        return runSingleQuery(sql, new String[]{String.valueOf(today), String.valueOf(tomorrow - 1)}, cursor -> cursor.getInt(0));
    }

    public int getCountAllNonVirtual()
    {
        // No status filter, so deleted non-virtual rows count too.
        return runSingleQuery("Select count(id) from bookings where isVirtual=0", null, cursor -> cursor.getInt(0));
    }

    public int getBookingsCount(long startDt, long endDt, boolean skipCanceled, boolean onlyNotEmpty)
    {
        // When canceled rows are kept, -1 joins the status list; when skipped, the extra status !=
        // -1 test is already implied by the list.
        String skipCanceledPart = skipCanceled ? " AND status != -1 " : "";
        String notEmptyPart = onlyNotEmpty ? (" AND clientlist IS NOT NULL AND clientlist != '' ") : "";
        HashSet<Integer> statuses = getAllStatuses();
        if (!skipCanceled)
            statuses.add(-1);
        // endDt - 1 turns BETWEEN into a half-open range, so a booking starting exactly at endDt
        // is left out.
        return runSingleQuery("Select count(id) from bookings where " + toStatusConditionString(statuses, null) +
                " AND startDt between ? AND ? and isVirtual = 0" + skipCanceledPart + notEmptyPart,
                new String[]{String.valueOf(startDt), String.valueOf(endDt - 1)}, cursor -> cursor.getInt(0));
    }

    public long getMinStartTime()
    {
        long jobEvents = DateUtils.getMaxNonScheduledTicks();
        // Earliest start among rows below the threshold.
        long minStartDt = runSingleQuery("Select min(startDt) from bookings where " + getWhereAllNotDeletedStatuses()
                        +  " AND startDt < ?", new String[]{String.valueOf(jobEvents)}, cursor -> cursor.getLong(0));
        // Returns one tick before that minimum, or threshold - 1 when the query yields 0;
        // insertOrUpdate uses this to place new undated entries before all others.
        return (minStartDt != 0 ? minStartDt : jobEvents) - 1;
    }

    public long getMinStartTimeOfRegularEvent()
    {
        long maxNonScheduledTicks = DateUtils.getMaxNonScheduledTicks();
        // Earliest start among rows above the threshold.
        return runSingleQuery("Select min(startDt) from bookings where " + getWhereAllNotDeletedStatuses()
                        +  " AND startDt > ?", new String[]{String.valueOf(maxNonScheduledTicks)},
                        cursor -> cursor.getLong(0));
    }

    public long getMaxStartTimeOfRegularEvent()
    {
        long maxNonScheduledTicks = DateUtils.getMaxNonScheduledTicks();
        // Latest start among rows above the threshold.
        return runSingleQuery("Select max(startDt) from bookings where " + getWhereAllNotDeletedStatuses()
                        +  " AND startDt > ?", new String[]{String.valueOf(maxNonScheduledTicks)},
                        cursor -> cursor.getLong(0));
    }

    @Override
    protected BookingSynchEntity getFilledEntity(Cursor cursor)
    {
        // Indexes follow getSelectQuery's column order exactly; changing one without the other
        // shifts every field.
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = cursor.getString(0);
        booking.title = cursor.getString(1);
        booking.startDt = cursor.getLong(2);
        booking.endDt = cursor.getLong(3);
        booking.setClientIds(cursor.getString(4));
        booking.setServicesJson(cursor.getString(5));
        booking.comments = cursor.getString(6);
        // status is assigned directly here, while the other mappers go through setStatus.
        booking.status = cursor.getInt(7);
        booking.materialsData = cursor.getString(8);
        booking.goodsData = cursor.getString(9);
        booking.outcome = cursor.getDouble(10);
        booking.income = cursor.getDouble(11);
        booking.eventType = cursor.getInt(12);
        booking.payStatus = cursor.getInt(13);
        booking.recurringId = cursor.getLong(14);
        booking.notificationData = cursor.getString(15);
        // Integer flags are stored as 1 or 0.
        booking.isVirtual = cursor.getInt(16) == 1;
        booking.isNotificationCreated = cursor.getInt(17) == 1;
        booking.result = cursor.getString(18);
        booking.setColor(cursor.getInt(19));
        booking.setAttachments(cursor.getString(20));
        booking.employeeIds = cursor.getString(21);
        booking.creatorId = cursor.getInt(22);
        booking.createdDt = cursor.getLong(23);
        booking.rowVersion = cursor.getLong(24);
        booking.initialJson = cursor.getString(25);
        booking.setExtras(cursor.getString(26));
        booking.customValuesPersisted = cursor.getString(27);
        return booking;
    }

    public List<BaseSynchEntity> getChangedBookings()
    {
        // Only rows with changed = 2 that are non-virtual; status >= -1 keeps deleted rows, so
        // deletions are returned as well.
        return runListQuery(getSelectQuery() + " where status >= -1 and changed = 2 " +
                        "and isVirtual = 0", null, this::getFilledEntity);
    }

    @Override
    public void insertOrUpdate(List<BookingSynchEntity> listEntities, Boolean fromUserAction)
    {
        // A null or empty batch returns before any database work or side effects.
        if (listEntities == null || listEntities.size() == 0)
            return;

        // When the preference is missing it counts as true, so merging and journaling stay
        // enabled.
        boolean firstDataloadDone = ExtendedPreferences.getBool("first_dataload_done", true);
        // Pairs of (saved, previous) entities are collected for calendar export only when the
        // first load is done, this is the main device, fromUserAction is null and calendar events
        // are enabled; otherwise the list is null.
        List<Pair<BookingSynchEntity, BookingSynchEntity>> entitiesWithUnmodifiedCopies = firstDataloadDone && DeviceServices.isMainDevice()
                && fromUserAction == null && SettingsServices.getBool("show_google_calendar_events", false)
                ? new ArrayList<>(listEntities.size()) :  null;
        Log.d("GNOM_DB_THREAD", Thread.currentThread().getId() + ", insertOrUpdate started0");
        // An array so the lambda can report back whether any merge changed something.
        boolean[] hasChanges = new boolean[]{false};
        execute(database ->
        {
            Log.d("GNOM_DB_THREAD", Thread.currentThread().getId() + ", insertOrUpdate started1");
            prepareForUpdate(database, fromUserAction);

            StringBuilder updatedIds = new StringBuilder();

            // The 30 placeholders follow this column list, not the table definition; for example,
            // changed is bound at index 25 and clientCount at index 26.
            String sqlCommand =
            "INSERT OR REPLACE INTO " + getTablename() +  " (id," +
                        " title, startDt, endDt, clientlist, serviceList, comments, status, materialsData, goodsData, outcome, income, " +
                        " eventType, payStatus, recurringId, nfData, isVirtual, result, color, attachments, employeeIds, creatorId, createdDt, " +
                        "notificationCreated, changed, clientCount, rowversion, initialjson, extras, custom_values) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement statement = compileStatement(database, sqlCommand);

            // The NULL id gives each link a new row; old links are removed separately for existing
            // bookings.
            SQLiteStatement clientBookingStatement = compileStatement(database, "INSERT OR REPLACE INTO " +
                    "client_booking (id, clientId, bookingId, outcome, income, startDt) values(NULL, ?, ?, ?, ?, ?)");
            SQLiteStatement deleteClientBookingMapStatement = compileStatement(database,
                    "DELETE from client_booking where bookingId = ?");

            SQLiteStatement deleteNSStatement = compileStatement(database,
                    "DELETE from notifications where bookingId = ?");

            SQLiteStatement insertNSStatement = compileStatement(database, "Insert OR Replace into " +
                    "notifications(id, fData, startDt, entityType, bookingId, textToSend, event_type, extras) " +
                    "values (?, ?, ?, ?, ?, ?, ?, ?)");

            SQLiteStatement deleteByIdStatement = compileStatement(database, "DELETE from " + getTablename() + " where id = ?");

            // Journal statements share this database and are disposed in the finally block.
            ChangeJournalDA changeJournalDA = ChangeJournalDA.getInstance().prepareSaveStatements(database);

            // Everything below commits together; an exception anywhere in the loop skips
            // setTransactionSuccessful and rolls back the whole batch.
            beginTransaction(database);
            try
            {
                long nowDt = System.currentTimeMillis();
                int totalCount[] = new int[]{0};
                // New entities starting below this threshold are moved just before the earliest
                // existing one.
                long minStartDt = DateUtils.getMaxNonScheduledTicks();
                for (BookingSynchEntity entity : listEntities)
                {
                    entity.ensureInitialized();
                    if (entity.isNew())
                    {
                        // New entities get their initial JSON snapshot before any dates are
                        // adjusted.
                        setInitialJson(entity);
                        if (entity.getStartDt() < minStartDt)
                        {
                            // getMinStartTime runs inside the same transaction, so it sees rows
                            // already written in this batch. Example: with existing minimum m, two
                            // new undated entries get m-1 and then m-2, each with zero length.
                            entity.startDt = getMinStartTime();
                            entity.endDt = entity.getStartDt();
                        }
                    }
                    BookingSynchEntity[] previousVersionsOfEntities = new BookingSynchEntity[]{null};
                    // 0 until the first data load is done; otherwise 1 means the merge changed the
                    // row. The code is stored in changed and drives hasChanges.
                    int updateResultCode = firstDataloadDone ? getMergedEntity(entity, fromUserAction, entitiesWithUnmodifiedCopies, previousVersionsOfEntities) : 0;
                    hasChanges[0] =  hasChanges[0] || updateResultCode == 1;

                    // Deleted virtual rows are removed outright instead of being kept with a
                    // deleted status.
                    if (entity.getStatus() == BookingSynchEntity.STATUS_DELETED && entity.isVirtual)
                    {
                        deleteByIdStatement.bindString(1, entity.id);
                        deleteByIdStatement.execute();
                        deleteByIdStatement.clearBindings();
                    }
                    else
                    {
                        statement.bindString(1, entity.id);
                        statement.bindString(2, entity.title);
                        statement.bindLong(3, entity.getStartDt());
                        statement.bindLong(4, entity.endDt);
                        // getClientListIds also fills totalCount[0], which is bound as clientCount
                        // at index 26, so this call must come first.
                        setNullableStringParam(statement, 5, entity.getClientListIds(totalCount));
                        setNullableStringParam(statement, 6, entity.getServiceJson());
                        // A null comment is stored as an empty string, not NULL.
                        statement.bindString(7, entity.comments == null ? "" : entity.comments);
                        statement.bindLong(8, entity.getStatus());
                        setNullableStringParam(statement, 9, entity.materialsData);
                        setNullableStringParam(statement, 10, entity.goodsData);
                        statement.bindDouble(11, entity.getOutcome());
                        statement.bindDouble(12, entity.getIncome());
                        statement.bindLong(13, entity.eventType);
                        statement.bindLong(14, entity.payStatus);
                        statement.bindLong(15, entity.recurringId);
                        setNullableStringParam(statement, 16, entity.notificationData);
                        statement.bindLong(17, entity.isVirtual ? 1 : 0);
                        setNullableStringParam(statement, 18, entity.result);
                        statement.bindLong(19, entity.color);
                        setNullableStringParam(statement, 20, entity.getAttachments());
                        setNullableStringParam(statement, 21, entity.employeeIds);
                        statement.bindLong(22, entity.creatorId);
                        statement.bindLong(23, entity.createdDt);
                        statement.bindLong(24, entity.isNotificationCreated ? 1 : 0);
                        statement.bindLong(25, updateResultCode);
                        statement.bindLong(26, totalCount[0]);
                        // rowVersion moves to this batch's timestamp only when the merge reported
                        // a change.
                        if (updateResultCode > 0)
                                entity.rowVersion = nowDt;
                        statement.bindLong(27, entity.rowVersion);
                        // The snapshot is refreshed for user saves and for null; saves with false
                        // keep the previous one.
                        if (fromUserAction == null || fromUserAction)
                            setInitialJson(entity);
                        setNullableStringParam(statement, 28, entity.initialJson);
                        setNullableStringParam(statement, 29, entity.getExtras());

                        // Saves with fromUserAction false write custom field values and keep the
                        // returned persisted form; every other save removes them. Both happen
                        // before index 30 is bound.
                        if (fromUserAction != null && !fromUserAction)
                        {
                            if (entity.getCustomFieldsValues() != null)
                                entity.customValuesPersisted = CustomFieldsService.saveCustomFields(database, entity);
                        }
                        else
                            CustomFieldsService.removeCustomFields(database, entity, firstDataloadDone);
                        setNullableStringParam(statement, 30, entity.customValuesPersisted);

                        statement.execute();
                        statement.clearBindings();

                        updatedIds.append(entity.id).append(";");
                    }

                    // Runs for deleted entities too; when the first load is done, their old
                    // notification rows are deleted and none are re-added.
                    updateNotifications(deleteNSStatement, insertNSStatement, nowDt, entity, firstDataloadDone);
                    // Existing bookings lose all client links first, so clients removed from the
                    // booking do not keep stale links.
                    if (!entity.isNew())
                    {
                        deleteClientBookingMapStatement.bindString(1, entity.id);
                        deleteClientBookingMapStatement.execute();
                        deleteClientBookingMapStatement.clearBindings();
                    }

                    // Links are rebuilt only for non-deleted bookings that have clients.
                    if (entity.getStatus() != BookingSynchEntity.STATUS_DELETED && entity.getClientsCount() > 0)
                        ClientsDA.getInstance().saveClientBookingMap(entity, clientBookingStatement);

                    if (entity.isNew() && !entity.isVirtual)
                        TrackUtils.onActionSpecial(this, "SaveNewEvent", "id", entity.id);

                    // A linked order is removed only for real, not virtual, deleted bookings.
                    if (entity.getStatus() == BookingSynchEntity.STATUS_DELETED && !entity.isVirtual && !TextUtils.isEmpty(entity.getOrder()))
                        OrderDA.getInstance().delete(database, entity.getOrder());

                    if (firstDataloadDone && !entity.isNoTimeEvent())
                    {
                        // Cached day data is reset for every employee across the days the booking
                        // now covers; MergeEnities does the same for the days it covered before.
                        int dateStart = DateUtils.getDayId(entity.startDt);
                        int dateEnd = DateUtils.getDayId(entity.endDt);
                        for (int employeeId : entity.getEmployeeArray())
                        {
                            DatesServices.resetDates(DateUtils.getRange(dateStart, dateEnd), employeeId);
                        }
                    }

                    // Journals the stored previous version, skipping virtual rows; the flag is
                    // true only for saves with fromUserAction false.
                    if (firstDataloadDone && previousVersionsOfEntities[0] != null && !previousVersionsOfEntities[0].isVirtual)
                        changeJournalDA.save(nowDt, 0, previousVersionsOfEntities[0], fromUserAction != null && !fromUserAction);
                }
                setTransactionSuccessful(database);
            }
            finally
            {
                endTransaction(database);
                statement.close();
                clientBookingStatement.close();
                deleteClientBookingMapStatement.close();
                deleteNSStatement.close();
                insertNSStatement.close();
                deleteByIdStatement.close();
                changeJournalDA.disposeStatements();
            }
            Log.d("GNOM_DB_THREAD", Thread.currentThread().getId() + ", insertOrUpdate finished1");
        });

        // Runs after the transaction ends, using this batch and whether any merge changed
        // something.
        updateDependantTables(hasChanges[0], listEntities, fromUserAction);

        // The pair list may be null here when the export conditions at the top were not met.
        GoogleCalendarHelper.saveEvents(getContext(), entitiesWithUnmodifiedCopies, 0);
        ExtendedPreferences.setLong("LAST_BOOKINGS_UPDATE", System.currentTimeMillis());
        Log.d("GNOM_DB", Thread.currentThread().getId() + ", insertOrUpdate finished0, now no lock");
    }

    private int getMergedEntity(BookingSynchEntity entity, Boolean fromUserAction,
                                List<Pair<BookingSynchEntity, BookingSynchEntity>> fillEntityWithOldVersion
                                , BookingSynchEntity[] previousVersionOfEntity)
    {
        // The pair list is only non-null when fromUserAction is null, so this branch handles those
        // calendar-tracked saves.
        if (fillEntityWithOldVersion != null && fromUserAction == null)
        {
            selectStatement.bindString(1, entity.getId());
            // A positive result from selectStatement counts as "exists" and is passed on as the
            // rewrite flag of the merge.
            boolean entityExists = (int)selectStatement.simpleQueryForLong() > 0;
            selectStatement.clearBindings();

            int result = mergeWithCurrentEntity(entity, entityExists, previousVersionOfEntity);
            // Each saved entity is paired with its previous stored version, or with null when
            // there was none.
            fillEntityWithOldVersion.add(new Pair<>(entity, previousVersionOfEntity[0]));
            return result;
        }
        // Otherwise the previous version is still loaded for the change journal, and the base
        // class decides the merge code.
        previousVersionOfEntity[0] = getById(entity.getId());
        return super.getMergedEntity(entity, fromUserAction);
    }

    private int mergeWithCurrentEntity(BaseSynchEntity entity, boolean hasOldVersion,
                                        BookingSynchEntity[] previousVersionOfEntity)
    {
        // With no stored row, the result is 0 and the previous version stays null.
        BookingSynchEntity bookingSynchEntity = getById(entity.getId());
        try
        {
            previousVersionOfEntity[0] = bookingSynchEntity;
            if (bookingSynchEntity == null)
                return 0;
            return MergeEnities(bookingSynchEntity, entity, hasOldVersion) ? 1 : 0;
        }
        catch (JSONException e)
        {
            // A malformed JSON merge is logged and treated as no change.
            saveException(e);
        }
        return 0;
    }

    @Override
    public boolean MergeEnities(BaseSynchEntity existing, BaseSynchEntity update, boolean rewrite) throws JSONException
    {
        BookingSynchEntity bookingSynchEntity = (BookingSynchEntity) existing;
        // Before merging, cached day data is reset over the old date range for each old employee,
        // so a moved booking frees its former days.
        if (!bookingSynchEntity.isNoTimeEvent())
        {
            int beginDay = DateUtils.getDayId(bookingSynchEntity.startDt);
            int endDay = DateUtils.getDayId(bookingSynchEntity.endDt);
            for (int employeeId : bookingSynchEntity.getEmployeeArray())
            {
                DatesServices.resetDates(DateUtils.getRange(beginDay, endDay), employeeId);
            }
        }
        return super.MergeEnities(existing, update, rewrite);
    }

    private void updateDependantTables(boolean hasChanges, List<BookingSynchEntity> listEntities, Boolean fromUserAction)
    {
        // The work goes through GUIUtils.runWithLimitedFrequency with a 1000 ms interval and the
        // static holders, so bursts of saves share one throttling state; the lambda captures this
        // call's list and flag.
        GUIUtils.runWithLimitedFrequency(1000L, counterInstance, timerContainer, 0, () ->
        {
            Log.d("GNOM_DB", Thread.currentThread().getId() + ", insertOrUpdate, start updateDependantTables");
            ServiceDA.getInstance().fillServiceRating(listEntities);
            OnlineDatesServices.updateOnBookings(listEntities);
            new BookingServices();
            BookingServices.correctBookings(false);
            // A sync run is started only when a merge reported a change.
            if (hasChanges)
                DataSynchService.start(getContext());
            Log.d("GNOM_DB", Thread.currentThread().getId() + ", insertOrUpdate finished updateDependantTables");
        });
    }

    public void updateAttachments(String bookingId, String attachments)
    {
        execute(database ->
        {
            // Direct update that sets changed = 1, with no merge, journal or notification refresh.
            execSQL(database, "update bookings set changed = 1, attachments = ? where id = ? ",
                    new String[]{attachments, bookingId});
            Log.d("GNOM_SYNCH", "updateAttachments done");
        });
    }

    private void updateNotifications(SQLiteStatement deleteNSStatement,
                                     SQLiteStatement insertNSStatement,
                                     final long nowDt, BookingSynchEntity entity, boolean excludePreviousNtfs)
    {
        // Old rows are cleared only when asked; insertOrUpdate passes firstDataloadDone here.
        if (excludePreviousNtfs)
        {
            deleteNSStatement.bindString(1, entity.id);
            deleteNSStatement.execute();
            deleteNSStatement.clearBindings();
        }

        // Deleted, canceled and the two undated event types get no notifications.
        if (entity.getStatus() != BookingSynchEntity.STATUS_DELETED
                && entity.eventType != BookingSynchEntity.EVENT_TYPE_NO_DATE_NO_TIME
                && entity.eventType != BookingSynchEntity.EVENT_TYPE_NO_TIME
                && entity.getStatus() != BookingSynchEntity.STATUS_CANCELED)
        {
            entity.setupNotificationTime();
            // Alarms and notifications are kept only when the current account is among the
            // booking's employees; other notification types are kept regardless.
            boolean isVisibleFor = TextUtilsExt.contains(entity.getEmployeeArray(), ChildAccountEntity.getCurrentAccountId());
            List<NotificationEntity> notifications = entity.getNotifications();
            for (NotificationEntity notification : notifications)
                if (notification.startDt >= nowDt
                        && !notification.isSendNow()
                        && notification._isTimeValid
                        && (isVisibleFor || (notification.type != NotificationEntity.TYPE_ALARM && notification.type != NotificationEntity.TYPE_NOTIFICATION))
                        && (notification.timeAim != NotificationEntity.AIM_END || entity.getStatus() == BookingSynchEntity.STATUS_DONE || !SettingsServices.getBool("prefs_serv_setEnd", false)))
                {
                    // A missing id gets a random UUID, which is stored back on the notification
                    // object.
                    if (notification.id == null)
                        notification.id = UUID.randomUUID().toString();
                    insertNSStatement.bindString(1, notification.id);
                    insertNSStatement.bindString(2, notification.getFData());
                    insertNSStatement.bindLong(3, notification.startDt);
                    // entityType is always written as 0.
                    insertNSStatement.bindLong(4, 0);
                    setNullableStringParam(insertNSStatement, 5, entity.id);
                    setNullableStringParam(insertNSStatement, 6, notification.textToSend);
                    insertNSStatement.bindLong(7, notification.type);
                    insertNSStatement.bindString(8, notification.getExtras());
                    insertNSStatement.execute();
                    insertNSStatement.clearBindings();
                }
        }
    }

    public void recalculateNotifications()
    {
        TrackUtils.onActionSpecial(this, "RecalcNtfs");
        execute(database ->
        {
            // The transaction starts before the statements are compiled, and endTransaction runs
            // after try-with-resources has closed them.
            beginTransaction(database);
            try (SQLiteStatement deleteNSStatement = compileStatement(database,
                    "DELETE from notifications where bookingId = ?");
                 SQLiteStatement insertNSStatement = compileStatement(database, "Insert OR Replace into " +
                         "notifications(id, fData, startDt, entityType, bookingId, textToSend, event_type, extras) " +
                         "values (?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                // Only bookings that already have notification rows are rebuilt; bookings without
                // any gain none here.
                List<BookingSynchEntity> bookingsWithNs = runListQuery(getSelectQuery() +
                        " where id in (select bookingId from notifications)", null, this::getFilledEntity);
                long now = System.currentTimeMillis();
                for(BookingSynchEntity booking: bookingsWithNs)
                    updateNotifications(deleteNSStatement, insertNSStatement, now, booking, true);
                setTransactionSuccessful(database);
            }
            finally
            {
                endTransaction(database);
            }
        });
    }

    /**
     * Moves the old per-client counts (the "clientsCount" extra, client id to count) into the
     * per-client costs ("c") and drops that extra.
     */
    public void convertClientCountsExtras()
    {
        // Candidates are picked by a substring match on extras; bookings whose extra is empty are
        // skipped.
        List<BookingSynchEntity> bookings = runListQuery(getSelectQuery() +
                " where b.extras like ?", new String[]{"%clientsCount%"}, this::getFilledEntity);
        List<BookingSynchEntity> converted = new ArrayList<>();
        for (BookingSynchEntity booking : bookings) {
            String countsJson = booking.getClientsCountExtra();
            if (TextUtils.isEmpty(countsJson))
                continue;
            try {
                JSONObject counts = new JSONObject(countsJson);
                HashMap<String, BookingSynchEntity.ClientData> costs = booking.getClientsCosts();
                // Clients missing from the counts map get a count of 1. Example: {"c1":3} with
                // clients c1 and c2 gives counts 3 and 1.
                for (String clientId : costs.keySet())
                    costs.get(clientId).setCount(counts.optInt(clientId, 1));
                booking.setClientCosts(costs);
            } catch (JSONException e) {
                ErrorServices.save(e);
            }
            // The extra is removed and the booking saved even when its JSON failed to parse, so a
            // malformed map is dropped.
            booking.removeClientsCountExtra();
            converted.add(booking);
        }
        if (converted.size() > 0)
            insertOrUpdate(converted);
    }

    @Override
    public Class<BookingSynchEntity> getEntityClass()
    {
        return BookingSynchEntity.class;
    }

    public void removeTrash()
    {
        // Purges regardless of PaymentLogic.canKeepRemovedItems.
        removeRedundant(getWritableDatabase(), false);
    }

    @Override
    public void removeRedundant(SQLiteDatabase writableDatabase)
    {
        // Purging is skipped when PaymentLogic allows keeping removed items.
        removeRedundant(writableDatabase, PaymentLogic.canKeepRemovedItems());
    }

    private void removeRedundant(SQLiteDatabase writableDatabase, boolean canKeepRemovedItems)
    {
        if (!canKeepRemovedItems)
        {
            //Removed entities = status -1 and changed false
            execSQL(writableDatabase, " delete from client_booking where bookingId in (select id from "
                    + getTablename() + " where status = -1 AND changed = 0)");

            execSQL(writableDatabase, " delete from notifications where bookingId in (select id from "
                    + getTablename() + " where status = -1 AND changed = 0)");
            super.removeRedundant(writableDatabase);
        }
    }

    public void deleteByRuleIdFromDate(String recurringIds, long date)
    {
        // recurringIds is placed into in (...) as given; an empty string does nothing.
        if (TextUtils.isEmpty(recurringIds))
            return;

        execute(database ->
        {
            // Only occurrences starting strictly after date are affected; links and notifications
            // are removed first while the booking rows still exist.
            execSQL(database, " delete from client_booking where bookingId in (select id from " + getTablename()
                    + " where recurringId in (" + recurringIds + ") AND startDt > ? )",
                    new String[]{date + ""});

            execSQL(database, " delete from notifications where bookingId in (select id from " + getTablename()
                    + " where recurringId in (" + recurringIds + ") AND startDt > ? )",
                    new String[]{date + ""});

            // Virtual occurrences are deleted outright.
            execSQL(database, " delete from " + getTablename() + " where startDt > ? AND " +
                            "isVirtual = 1 AND recurringId in (" + recurringIds + ") ",
                    new String[]{date + ""});

            // Remaining real occurrences are marked -1 and changed.
            execSQL(database, " update " + getTablename() + " set changed = 1, status = -1 where " +
                            "startDt > ? AND recurringId in (" + recurringIds + ") ",
                    new String[]{date + ""});
        });

    }

    public List<BookingSynchEntity> getIncompleteBookings()
    {
        // One millisecond is subtracted so the started and ended bounds stay strictly in the past.
        long now = System.currentTimeMillis() - 1;
        long onlineApiTime = DateUtils.getMaxNonScheduledTicks();
        // Status 0 bookings above the threshold that have both started and ended, with event types
        // 0 or 10, newest first.
        return runListQuery(getSelectQuery() + " where status = 0" +
                " AND startDt between " + (onlineApiTime + 1) + " AND " + (now)
                        +  " " +
                "AND endDt <= " + now + " AND " + "eventType in (0,10) order by startDt DESC",
                null, this::getFilledEntity);
    }

    public long getTimeSum(long startDt, long endDt, HashMap<Integer, String> filters, String virtualClause)
    {
        // Sums endDt - startDt in milliseconds over bookings with a non-empty service list.
        String query = "select sum(endDt-startDt) from bookings where 1=1 "
                + virtualClause + " AND serviceList is not null " +
                "AND serviceList != '' AND ";
        String where = getStatisticsWhere(startDt, endDt, filters);
        return runSingleQuery(query + where, null, cursor -> cursor.getLong(0));
    }

    public double getEventsWithServicesCount(long startDt, long endDt, HashMap<Integer, String> filters, String onlyCompleted)
    {
        // onlyCompleted is a raw SQL fragment appended before the statistics WHERE.
        List<BookingSynchEntity> list = getEventsWithServicesList(startDt, endDt, filters, onlyCompleted);
        double totalCount = 0;
        try
        {
            String[] serviceIds = filters.get(StatisticsSynchEntity.FILTER_BY_SERVICE) != null
                    ? getFilterServiceIds(filters.get(StatisticsSynchEntity.FILTER_BY_SERVICE)) : null;
            for (BookingSynchEntity entity : list)
            {
                List<ServiceDataContainer> services = entity.getAllServices();
                // With a service filter, each event adds the counts of its matching services;
                // without one, each event counts as 1. Example: filter [a] and services a ×2 and b
                // ×1 add 2.
                if (serviceIds != null)
                {
                    for (String id : serviceIds)
                        for (ServiceDataContainer sdc : services)
                        {
                            if (id.equals(sdc.id))
                                totalCount += sdc.getCount();
                        }
                }
                else
                    totalCount++;
            }
        }
        catch (Exception e)
        {
            // An error stops the loop, and the total counted so far is returned.
            saveException(e);
        }
        return totalCount;
    }

    private static String[] getFilterServiceIds(String filter)
    {
        // Parses the same two filter formats as getStatisticsWhere: a JSON array of {"id"}
        // objects, or a semicolon list.
        try
        {
            JSONArray servicesArray = new JSONArray(filter);
            String[] ids = new String[servicesArray.length()];
            for (int i = 0; i < servicesArray.length(); i++)
                ids[i] = servicesArray.getJSONObject(i).getString("id");
            return ids;
        }
        catch (JSONException e)
        {
            //semicolon-separated service ids
            return TextUtilsExt.split(filter, ";");
        }
    }

    public List<BookingSynchEntity> getEventsWithServicesList(long startDt, long endDt, HashMap<Integer, String> filters, String onlyCompleted)
    {
        // Excludes NULL, empty and "[]" service lists; onlyCompleted is a raw fragment.
        String query = getSelectQuery()
                + " where serviceList is not null " +
                " AND serviceList!='' AND serviceList!='[]' " + onlyCompleted
                + " AND ";
        String sql = query + getStatisticsWhere(startDt, endDt, filters);
        return runListQuery(sql + " order by startDt desc ", null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getForStatistics(long startDt, long endDt, HashMap<Integer, String> filters)
    {
        // Completed bookings only, newest first.
        String query = getSelectQuery()
                + " where status = 1000 AND ";
        String sql = query + getStatisticsWhere(startDt, endDt, filters);
        return runListQuery(sql + " order by startDt desc ", null, this::getFilledEntity);
    }

    public void setUnprocessedBookingActive(String id)
    {
        execute(database ->
                {
                    // Moves -10 to -11; rows already at -11 or at other statuses stay as they are.
                    execSQL(database, "update bookings set status = -11" +
                                    " where id = ? and status in (-10, -11)", new String[]{id});
                }
        );
    }

    public List<BookingSynchEntity> getAllVirtual()
    {
        // Includes deleted virtual rows.
        return runListQuery(getSelectQuery() + " where isVirtual = 1", null, this::getFilledEntity);
    }

    //not deleted virtual bookings, sorted from past to future
    public List<BookingSynchEntity> getVirtualBookings(long recurringId)
    {
        return runListQuery(getSelectQuery() + " where status != -1 and " +
                        "recurringId=? AND isVirtual = 1"
                        + " order by startDt asc", new String[]{recurringId + ""}, cursor -> getFilledEntity(cursor));
    }

    public BookingSynchEntity getVirtualBooking(long recurringId, long start, long end)
    {
        // The occurrence must start at or after start and end before end.
        return runSingleQuery(getSelectQuery() + " where status != -1 and " +
                        "recurringId=? and startDt>=? and endDt<? AND " +
                        "isVirtual = 1",
                new String[]{recurringId + "", start + "", end + ""}, cursor -> getFilledEntity(cursor));
    }

    public List<BookingSynchEntity> getEventList(long minDt, int pageSize, int offset,
                                                 int[] selectedEmployees, boolean includeConfirmed,
                                                 int currentAccount)
    {
        // -10 and -11 are always excluded; includeConfirmed false also drops 1000 and 10.
        HashSet<Integer> statuses = getAllStatuses();
        statuses.remove(-10);
        statuses.remove(-11);
        if (!includeConfirmed)
        {
            statuses.remove(1000);
            statuses.remove(10);
        }

        String converted = toStatusConditionString(statuses, null);
        // endDt >= minDt keeps bookings still running at minDt; event type 2 is excluded.
        String sql = getSelectQuery() + " where " + converted + " and endDt>=" + minDt + " and eventType !=2";
        String employeesFilterClause = getEmployeesFilter(selectedEmployees);
        // A non-admin account is further limited to bookings it is assigned to or created.
        if (currentAccount > 0 && !ChildAccountEntity.get(currentAccount).isAdmin())
            employeesFilterClause += (" AND (employeeIds  like '%;" + currentAccount + ";%' OR creatorId=" + currentAccount + ") ");
        sql += employeesFilterClause;

        // Ordering by title after start keeps pages stable when starts are equal.
        sql += " order by startDt asc, title ";
        // SQLite's "LIMIT offset, count" form; for example offset 40 and pageSize 20 give rows 41
        // to 60.
        sql += " LIMIT " + offset + ", " + pageSize;
        return runListQuery(sql, null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getNotDeleted()
    {
        // Same rows as getAll.
        return runListQuery(getSelectQuery() + " where " + getWhereAllNotDeletedStatuses(), null, this::getFilledEntity);
    }

    public void resetChildAccount(int elementId, int replaceById)
    {
        // Replacing the id 0 with something else is ignored.
        if (elementId == 0 && replaceById != 0)
            return;

        execute(database ->
                {
                    // Resetting id 0 with replacement 0 makes every booking's creator 0 and
                    // employee list ";0;".
                    if (elementId == 0)
                        execSQL(database, "update bookings set changed=1, creatorId=0, employeeIds=';0;' where " +
                                   "creatorId !=0 or employeeIds!=';0;'");
                    else
                    {
                        // The creator is replaced in SQL; employee lists are rewritten in memory
                        // below.
                        execSQL(database, "update bookings set changed=1, creatorId= " + replaceById + " where creatorId = " + elementId);
                        List<BookingSynchEntity> list = runListQuery(getSelectQuery() + " where "
                                + " employeeIds like '%;" + elementId + ";%'", null, this::getFilledEntity);
                        for (BookingSynchEntity entity : list)
                        {
                            if (entity.employeeIds == null)
                                entity.employeeIds = ";" + replaceById + ";";
                            else if (entity.employeeIds.contains(";" + replaceById + ";"))
                                entity.employeeIds = entity.employeeIds.replaceAll(";" + elementId + ";", ";");
                            else
                                entity.employeeIds = entity.employeeIds.replaceAll(";" + elementId + ";", ";" + replaceById + ";");
                            // A list left empty as ";" becomes ";0;".
                            if (TextUtils.equals(entity.employeeIds, ";"))
                                entity.employeeIds = ";0;";
                        }
                        // Saved with fromUserAction false, so custom fields and the journal follow
                        // that path.
                        insertOrUpdate(list, false);
                    }
                }
        );

    }

    public List<BookingSynchEntity> getAllUnprocessedOrderBookings()
    {
        // Statuses -10 and -11, ordered by start and then status.
        return runListQuery(getSelectQuery() + " where  status in (-10, -11) "
                        + " order by startDt, status asc",
                null, this::getFilledEntity);
    }

    public void deleteCreatingInProgress()
    {
        // Physically deletes -13 rows.
        execute(database -> execSQL(database, "delete from bookings where status = -13"));
    }

    public void deleteById(String id)
    {
        execute(database -> execSQL(database, "delete from bookings where id = ?", new String[]{id}));
    }

    /**
     * Non-virtual bookings with clients that start after now, excluding statuses -1, 10 and 1000.
     */
    public List<BookingSynchEntity> getFutureMeetings()
    {
        long now = System.currentTimeMillis();
        return runListQuery(getSelectQuery() +
                " where  status not in (-1, 10, 1000) "
                + " and startDt > ? and isVirtual=0 and clientlist IS NOT NULL",
                new String[]{now + ""}, this::getFilledEntity);
    }

    public void replaceTargetClientId(String targetIds, String clientId)
    {
        // Accepts a comma list with optional single quotes, e.g. "'a','b'" becomes [a, b].
        String[] ids = targetIds.replaceAll("'", "").split(",");
        List<BookingSynchEntity> result = new ArrayList<>();
        for( String id: ids)
        {
            List<BookingSynchEntity> bookings = runListQuery(getSelectQuery() +
                            "where id in (select bookingId from client_booking where clientId = ?)",
                    new String[]{id}, this::getFilledEntity);

            for(BookingSynchEntity booking: bookings)
            {
                String replaced = booking.getClientListIds(null);
                if (replaced == null)
                    continue;
                // replaceAll treats the id as a pattern and replaces every occurrence inside the
                // client list string.
                replaced = replaced.replaceAll(id, clientId);
                booking.setClientIds(replaced);
            }
            result.addAll(bookings);
        }
        // Saved with false; since these bookings already exist, their client links are deleted and
        // rebuilt from the new list.
        insertOrUpdate(result, false);
    }

    public void setFutureBookingsChanged()
    {
        // Flags future non-virtual rows that have changed = 0, whatever their status.
        execute(database -> execSQL(database, "update bookings set changed = 1 where startDt>? and changed = 0 " +
                "and isVirtual = 0", new Object[] {System.currentTimeMillis()}));
    }

    public List<BookingSynchEntity> getBookingsByFilter(String filter, int limit)
    {
        String searchPattern = "%" + filter + "%";
        // Digits, +, brackets, dashes and spaces count as a phone-number search.
        boolean isNumberSearch = filter.matches("[+0-9()\\-\\s]+");
        List<String> parameters = new ArrayList<>();
        // The first parameter is the full-text MATCH term, a lowercased prefix query.
        parameters.add(filter.toLowerCase() + "*");
        String clientsQuery = "";
        // Parameter order must follow placeholder order: MATCH term, client patterns, the three or
        // five booking patterns, then service patterns.
        if (isNumberSearch)
        {
            String intPhone = PhoneUtils.cleanPhoneNumber(filter);
            // A phone search also tries an exact like on the cleaned number when cleaning yields
            // something.
            clientsQuery = "select c.id from clients c join client_search cs on cs.docid = c.rowid where " +
                   "c.status != -1 AND (client_search MATCH ?) UNION " +
                   "select c.id from clients c where " +
                   "(c.phone like ? " + (TextUtils.isEmpty(intPhone) ? "" : (" OR c.phone like '" + intPhone + "'")) + ") " +
                   " AND c.status != -1";
            parameters.add(searchPattern);
        }
        else
        {
            // Name search uses lowercase and uppercase patterns in the same order as their
            // placeholders. Example for "ann" without services: ["ann*", "%ann%", "%ANN%", then
            // "%ann%" five times].
            parameters.add(searchPattern.toLowerCase());
            parameters.add(searchPattern.toUpperCase());
            clientsQuery = "select c.id from clients c join client_search cs on cs.docid = c.rowid where " +
                    "c.status != -1 AND (client_search MATCH ?) UNION " +
                    "select c.id from clients c where " +
                    "lower(c.name) like ? AND c.status != -1  UNION " +
                    "select c.id from clients c join client_search cs on cs.docid = c.rowid where " +
                    "c.status != -1 and upper(c.name) like ?";
        }

        String clientsPart = getSelectQuery()
                + " inner join client_booking cb on b.id=cb.bookingId "
                + "where b.status != -1 and cb.clientId in (" + clientsQuery + ")";

        String bookingsPart = getSelectQuery()
                + " where b.status != -1 AND (b.title like ? or b.comments like ? or b.result like ? " + (isNumberSearch ? "" : " or b.extras like ? or b.custom_values like ? ") + ")";
        parameters.add(searchPattern);
        parameters.add(searchPattern);
        parameters.add(searchPattern);
        if (!isNumberSearch)
        {
            parameters.add(searchPattern);
            parameters.add(searchPattern);
        }

        String servicesPart = "";
        // Service names are searched only for text searches when prefs_serv_type is on.
        if (!isNumberSearch && SettingsServices.getBool("prefs_serv_type", false))
        {
            List<ServiceSynchEntity> services = ServiceDA.getInstance().getServicesByText(filter);
            if (services != null && services.size() > 0)
            {
                StringBuilder builder = new StringBuilder();
                for(ServiceSynchEntity service: services)
                {
                    builder.append("b.serviceList like ? or ");
                    parameters.add("%" + service.id + "%");
                }
                // Cuts the trailing "or " before wrapping the clause.
                builder.setLength(builder.length() - 3);
                servicesPart = " UNION " + getSelectQuery()
                        + " where b.status != -1 AND (" + builder.toString() + ")";
            }
        }

        // UNION removes identical rows found by several parts; the limit keeps the newest matches
        // overall.
        String query = clientsPart + " UNION " + bookingsPart + servicesPart + " order by startDt desc limit " + limit;
        // The outer query then re-sorts that newest set oldest first.
        query = "select * from ( " + query + " ) order by startDt ASC";
        return runListQuery(query, parameters.toArray(new String[parameters.size()]), this::getFilledEntity);
    }

    public int getBookingStatus(String id)
    {
        // A null id returns Integer.MIN_VALUE, and the same value is passed to runSingleQuery as
        // its fallback.
        return id == null ? Integer.MIN_VALUE : runSingleQuery(
                "Select status from bookings where id=?",  new String[]{id},
                Integer.MIN_VALUE,
                cursor -> cursor.getInt(0));
    }

    public void setNonVirtualForGroupServEvents(long lastVisiblePastEventDate)
    {
        // Live virtual group-service occurrences starting before the date become non-virtual.
        execute(database ->
                execSQL(database, "update bookings set isVirtual = 0 "
                        + " where status != -1"
                        + " and startDt < ? and isVirtual = 1 "
                        + " AND extras like '%isGroupServ%' ",
                        new String[]{lastVisiblePastEventDate + ""}));
    }

    public double getReservedSum(String clientId, String excludeCurrentBooking)
    {
        if (TextUtils.isEmpty(clientId))
            return 0;
        // Sums per-client income from client_booking for open bookings (not -1, 1000 or 10) with
        // payStatus 1, optionally excluding one booking.
        String sql = TextUtils.isEmpty(excludeCurrentBooking)
                ? "select SUM(cb.income) from bookings b inner join client_booking cb on b.id=cb.bookingId "
                + "where b.status not in (-1, 1000, 10)  " +
                "and b.payStatus=1 and cb.clientId=? and cb.income > 0"
                : "select SUM(cb.income) from bookings b inner join client_booking cb on b.id=cb.bookingId "
                    + "where b.status not in (-1, 1000, 10)  " +
                    "and b.payStatus=1"
                    + " and cb.clientId=? and cb.income > 0 and b.id != '" + excludeCurrentBooking + "'";
        return runSingleQuery(sql, new String[]{clientId}, cursor -> cursor.getDouble(0));
    }

    public List<BookingSynchEntity> getReserved(String clientId, String excludeCurrentBooking)
    {
        if (TextUtils.isEmpty(clientId))
            return new ArrayList<>();
        // Lists the same bookings that getReservedSum adds up.
        String sql = getSelectQuery() +
                " inner join client_booking cb on b.id=cb.bookingId "
                + "where b.status not in (-1, 1000, 10)  " +
                "and b.payStatus=1 and cb.clientId=? and cb.income > 0 ";
        if (!TextUtils.isEmpty(excludeCurrentBooking))
            sql += (" and b.id != '" + excludeCurrentBooking + "'");
        return runListQuery(sql, new String[]{clientId}, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getLastCompleteNotPaidBookings(String clientId)
    {
        if (TextUtils.isEmpty(clientId))
            return new ArrayList<>();
        // Completed bookings with payStatus 0 where this client's own income is positive, newest
        // first.
        String sql = getSelectQuery() +
                " inner join client_booking cb on b.id=cb.bookingId "
                + "where b.status=1000"
                + "  and b.payStatus=0"
                + " and cb.clientId=? and cb.income > 0 "
                + "order by b.startDt desc";
        return runListQuery(sql, new String[]{clientId}, this::getFilledEntity);
    }

    public double getCountForMaterial(int type, long id)
    {
        // Type 0 reads materials; any other type reads goods.
        String column = type == 0 ? "materialsData" : "goodsData";
        // The substring test is only a prefilter; the JSON loop keeps exact id matches. Example:
        // entries [{"id":12,"c":2}, {"id":112}] add 2 for id 12.
        List<String> dbData = runListQuery("select " + column + " from bookings " +
                "where status = 1000  and "
                + column + " like '%" + id +"%' ", null, cursor -> cursor.getString(0));
        double sum = 0;
        for(String entry: dbData)
        {
            try
            {
                JSONArray array = new JSONArray(MaterialServices.convertOldMaterialDataToJson(entry));
                for(int i = 0; i < array.length(); i++)
                {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.getLong("id") == id)
                        sum += obj.optDouble("c", 1);
                }
            }
            catch (Exception e)
            {
                saveException(e);
            }
        }
        return sum;
    }

    public List<BookingSynchEntity> getBookingsForMaterial(int type, long id)
    {
        String column = type == 0 ? "materialsData" : "goodsData";
        // Completed bookings whose materials or goods text contains the id.
        String query = getSelectQuery() +  " where status = 1000 "
                + " and " + column + " like '%" + id +"%' ";

        return runListQuery(query, null, this::getFilledEntity);
    }

    public int getPreviousMeetingsCount(String customerId, long startDt)
    {
        if (TextUtils.isEmpty(customerId))
            return 0;
        // Counts client_booking links before startDt, whatever the booking's status.
        String sql =
                "select count(id) " +
                        "from client_booking" +
                        " where clientId = ?" +
                        " and startDt < ?";
        return runSingleQuery(sql, new String[]{customerId, startDt + ""}, cursor -> cursor.getInt(0));
    }

    public void sendLastToServer(long nowTime)
    {
        execute(database ->
        {
            // Flags live non-virtual unchanged bookings starting after nowTime as changed.
            execSQL(database, "update bookings set changed=1 where status>-1"
                    + " and isVirtual=0 and startDt>? and changed=0", new Object[]{nowTime});
        });
    }

    public void deleteUntil(long endDt)
    {
        // Non-recurring bookings strictly between the threshold and endDt are marked deleted and
        // saved.
        List<BookingSynchEntity> list = runListQuery(getSelectQuery() + " where " +
                        "startDt>? and startDt<? and "
                        + "recurringId=0",
                new String[]{DateUtils.getMaxNonScheduledTicks() + "", endDt + ""}, this::getFilledEntity);
        for(BookingSynchEntity entity: list)
            entity.setStatus(BookingSynchEntity.STATUS_DELETED);
        insertOrUpdate(list, false);
    }

    public List<BookingSynchEntity> getAllPeriodical()
    {
        // Live rule-based bookings, newest first, then by rule id.
        return runListQuery(getSelectQuery() + " where status != -1 and "
                + "recurringId>0 order by startDt desc, recurringId desc", null, this::getFilledEntity);
    }

    public void correctEmployees1028()
    {
        // Normalizes an empty employee list ";" to ";0;" and flags the rows changed.
        execute(database ->
                execSQL(database, "update bookings set changed = 1, employeeIds = ';0;' where employeeIds = ';' "));
    }

    public boolean setProcessingBooking(String id)
    {
        // An array so the lambda can return the update result.
        boolean[] result = new boolean[]{false};
        execute(database ->
        {
            // Releases every booking held at -14 first, so after the call at most the given one
            // holds it.
            execSQL(database, "update bookings set status = 0 " +
                    "where status=-14");
            if (!TextUtils.isEmpty(id))
            {
                ContentValues values = new ContentValues();
                values.put("status", -14);
                // Claims the booking only when it is at 0 and unchanged; returns whether a row was
                // updated. An empty id only releases.
                int updated = database.update(getTablename(), values, "status=0"
                        + " and changed=0 and id=?", new String[]{id});
                result[0] = updated > 0;
            }
        });
        return result[0];
    }

    public List<BookingSynchEntity> getWithCustomFields(String[] filter)
    {
        // Either of the two patterns may match the stored custom values.
        String query = getSelectQuery() +  " where b.status > -1 and isVirtual=0 and (custom_values like '%"
                + filter[0] + "%' or custom_values like '%" + filter[1] + "%')";
        return runListQuery(query, null, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getByServiceId(String id)
    {
        String query = getSelectQuery() +  " where b.status > -1 and serviceList like ? ";
        // Matches the quoted "id":"<id>" text, so id 1 does not match 12; e.g. %"id":"5"%.
        return runListQuery(query, new String[]{"%\"id\":\"" + id + "\"%"}, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getEventsForNote(String noteId)
    {
        // An empty note id returns an empty list.
        if (TextUtils.isEmpty(noteId))
            return new ArrayList<>();
        String sql = getSelectQuery()
                + " inner join note_relations nr on b.id=nr.entityId"
                + " where b.status != -1"
                + " and nr.noteId=?"
                + " order by startDt desc";
        return runListQuery(sql, new String[]{noteId}, this::getFilledEntity);
    }

    public List<BookingSynchEntity> getAllVirtualEvents()
    {
        // Live virtual occurrences grouped by rule, oldest first.
        String sql = getSelectQuery() + " where b.status > -1 and isVirtual=1 " +
                        "order by recurringId, startDt";
        return runListQuery(sql, null, this::getFilledEntity);
    }

    public void correctCreatedDt()
    {
        String getEventsSql = getSelectQuery() + " where b.status > -1 and "
                + "(createdDt is null or createdDt=0)";
        List<BookingSynchEntity> events = runListQuery(getEventsSql, null, this::getFilledEntity);
        // Milliseconds already elapsed today, added to the derived day.
        long timeOfTheDay = System.currentTimeMillis() - DateUtils.getTodayStart();
        List<BookingSynchEntity> changedEvents = new ArrayList<>();
        for (BookingSynchEntity booking : events )
        {
            // Ids without "_" are skipped; the prefix before the first "_" is combined with "20"
            // into a day id, e.g. "240315" becomes 20240315.
            String[] parts = booking.id.split("_");
            try
            {
                if (parts.length > 1)
                {
                    booking.createdDt = DateUtils.convertDayIdToTicks(Integer.parseInt("20" + parts[0])) + timeOfTheDay;
                    changedEvents.add(booking);
                }
            }
            catch (Exception e) {}
        }
        insertOrUpdate(changedEvents);
    }
}

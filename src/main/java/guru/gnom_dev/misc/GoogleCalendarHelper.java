/*
 * Mirrors bookings into the device calendar through the CalendarContract provider and reads
 * calendar instances back as BookingSynchEntity objects. Reading runs getEvents → getGCData →
 * fillEventFromCursor. That path is limited to the source calendar ids cached in
 * ExtendedPreferences and skips rows that carry this code's own copy markers. Writing starts at
 * saveEvent or saveEvents, which pass (new, original) booking pairs to a background thread;
 * saveEventsInternal, holding CREATE_LOCK, finds the existing copy with findGCEventId and then
 * creates, updates, deletes, truncates or adds an exception instance. Copies are tagged with
 * GC_COPY_PREFIX plus the booking id in the custom app URI and a "GG: " title prefix, which is how
 * the reader and findGCEventId recognise them; the cached target calendar id and savedEventsHash
 * are shared across calls, and each method that writes to the provider returns early in debug
 * mode.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GoogleCalendarHelper {

    /**
     * Stored in BookingSynchEntity._gcReferenceId for every booking read from the calendar,
     * marking it as an event that exists in the calendar rather than a copy written by this class.
     */
    public static final String ORIGINAL_GOOGLE_CAL_EVENT = "original_gc_event";
    /**
     * Prefix of the custom app URI on every copy this class inserts, followed by the booking id;
     * fillEventFromCursor drops rows with it and findGCEventId searches for it.
     */
    private static final String GC_COPY_PREFIX = "guru.gnom:";
    /**
     * Account type passed with the sync-adapter parameters when an exception instance is inserted
     * in addExceptionalRecurringEvent.
     */
    private static final String ACCOUNT_TYPE = "guru.gnom_dev.cal";

    /**
     * Column positions inside EVENT_PROJECTION; index 0 is also read from INSTANCE_PROJECTION
     * rows, where it holds the event id.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    public  static final String[] EVENT_PROJECTION = {Events._ID, Events.ACCOUNT_NAME, Events.CALENDAR_DISPLAY_NAME, Events.OWNER_ACCOUNT};

    /**
     * Positions inside INSTANCE_PROJECTION below; each must stay in step with the order of that
     * array, or getGCData and fillEventFromCursor read the wrong columns.
     */
    private static final int PROJECTION_BEGIN_INDEX = 1;
    private static final int PROJECTION_END_INDEX = 2;
    private static final int PROJECTION_TITLE_INDEX = 3;
    private static final int PROJECTION_VISIBLE_INDEX = 4;
    private static final int PROJECTION_DESCRIPTION_INDEX = 5;
    private static final int PROJECTION_DTEND_INDEX = 6;
    private static final int PROJECTION_DURATION_INDEX = 7;
    private static final int PROJECTION_RRULE_INDEX = 8;
    private static final int PROJECTION_RDATE_INDEX = 9;
    private static final int PROJECTION_ALLDAY_INDEX = 10;
    private static final int PROJECTION_CUSTOM_APP_PACKAGE_INDEX = 11;
    private static final int PROJECTION_CUSTOM_APP_URI_INDEX = 12;
    private static final int PROJECTION_EVENT_COLOR_INDEX = 13;
    private static final int PROJECTION_EVENT_LOCATION_INDEX = 14;
    private static final int PROJECTION_CALENDAR_COLOR_INDEX = 15;


    public static final String[] INSTANCE_PROJECTION = {
            Instances.EVENT_ID,      // 0
            Instances.BEGIN,         // 1
            Instances.END,      // 2
            Instances.TITLE, // 3
            Instances.VISIBLE,  // 4
            Instances.DESCRIPTION,  // 5
            Instances.DTEND,  // 6
            Instances.DURATION,  // 7
            Instances.RRULE,  // 8
            Instances.DTSTART,  // 9
            Instances.ALL_DAY,  //10

            Instances.CUSTOM_APP_PACKAGE, // 11
            Instances.CUSTOM_APP_URI,  // 12
            Instances.EVENT_COLOR,  // 13
            Instances.EVENT_LOCATION,  // 14
            Instances.CALENDAR_COLOR  // 15
    };
    /**
     * While false, each provider-writing method returns without touching the calendar whenever
     * AccountUtils.isDebugMode() is true.
     */
    private static final boolean ignoreDebugMode = false;

    /**
     * Returns an empty list without querying when READ_CALENDAR is not granted. Otherwise it fills
     * resList through getGCData, which appends to the same list on every attempt.
     */
    public static ArrayList<BookingSynchEntity> getEvents(Context context, long from, long to, boolean allDay) {
        final ArrayList<BookingSynchEntity> resList = new ArrayList<>();

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            TrackUtils.onActionSpecial(GoogleCalendarHelper.class.getSimpleName(), "GetEventsError", "v", "no permission READ_CALENDAR");
            return resList;
        }
        // An attempt that throws is tracked and retried, up to five attempts in total; a normal
        // return from getGCData ends the loop after one attempt.
        int counter = 0;
        int countOf = 5;
        do {
            try {
                getGCData(context, from, to, resList, allDay);
                break;
            } catch (Exception e) {
                TrackUtils.onAction( new GoogleCalendarHelper(), "GetEventsError", e);
                counter++;
            }
        }
        while(counter<countOf);

        return resList;
    }
    /**
     * Queries the Instances table for the window [from, to] and appends one entity per kept row.
     * All-day and timed instances are read separately, as chosen by allDay.
     */
    private static void getGCData(Context context, long from, long to, List<BookingSynchEntity> resList, boolean allDay) {
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            TrackUtils.onActionSpecial(GoogleCalendarHelper.class.getSimpleName(), "GetDataError", "v", "no permission READ_CALENDAR");
            return;
        }


        // For all-day reads the start is shifted by the current zone's offset and the window
        // shrinks to that one instant. For example, with a +2h offset, midnight UTC moves to 02:00
        // UTC and to becomes that same value.
        if(allDay){
            from += DateUtils.getCurrentTimeZone().getOffset(from);
            to   = from;
        }

        ContentResolver resolver = context.getContentResolver();
        android.net.Uri.Builder builder =
                Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end as the two trailing path segments, in that order.
        ContentUris.appendId(builder, from);
        ContentUris.appendId(builder, to);

        int counter = 0;

        Cursor cur = null;
        try {
            String selection = null;
            String gc_calendar_ids = getSourceGoogleCalendarIds(context);
            // A null id list leaves the selection null, so instances from every calendar are
            // returned.
            if(gc_calendar_ids != null){
                selection = "calendar_id in ("+gc_calendar_ids+")";
            }

            cur = resolver.query(builder.build(), INSTANCE_PROJECTION, selection, null, null);
            int myId = ChildAccountEntity.getCurrentAccountId();


            while (cur != null && cur.moveToNext()){
                counter++;
                boolean visible = cur.getInt(PROJECTION_VISIBLE_INDEX) != 0;

                // Rows whose all-day flag differs from the requested mode are skipped.
                if(allDay != (cur.getLong(PROJECTION_ALLDAY_INDEX) != 0)) continue;

                // Instances that began before the window start are skipped, even though the
                // provider returns them when they overlap the window.
                if(cur.getLong(PROJECTION_BEGIN_INDEX)<from) continue;

                final BookingSynchEntity bookingSynchEntity = new BookingSynchEntity();
                // Each entity is assigned to the current account, written in the ";id;" delimited
                // form.
                bookingSynchEntity.employeeIds = ";"+myId+";";
                if(fillEventFromCursor(context, cur, bookingSynchEntity)){
                    resList.add(bookingSynchEntity);
                }
            }

            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("from", DateUtils.toShortSysDateTime(from));
            infoMap.put("to", DateUtils.toShortSysDateTime(to));
            infoMap.put("employeeId", myId+"");
            infoMap.put("counter", counter+"");
            infoMap.put("count", resList.size()+"");
            // Tracking is only sent when the provider returned at least one row. counter counts
            // every row, and count counts only the rows kept.
            if(counter>0) {
                TrackUtils.onActionSpecial(GoogleCalendarHelper.class.getSimpleName(), "GetData", infoMap);
            }
        }
        catch (SecurityException e){
            TrackUtils.onActionSpecial(GoogleCalendarHelper.class.getSimpleName(), "GetDataError", e);
        }
        catch (Exception e){
            ErrorServices.save(e);
        }
        finally {
            if(cur != null) cur.close();
        }
    }

    /**
     * Copies one Instances row into the entity. It returns false, leaving the entity unused, for
     * rows that look like this app's own copies, so they are not read back as new bookings.
     */
    private static boolean fillEventFromCursor(Context context, Cursor cur, BookingSynchEntity bookingSynchEntity) {
        String custAppUri = cur.getString(GoogleCalendarHelper.PROJECTION_CUSTOM_APP_URI_INDEX);
        // The custom app package column is checked as a fallback when the URI column is empty.
        if(TextUtils.isEmpty(custAppUri)) {
            custAppUri = cur.getString(GoogleCalendarHelper.PROJECTION_CUSTOM_APP_PACKAGE_INDEX);
        }
        if(custAppUri != null && (custAppUri.startsWith(GC_COPY_PREFIX))) {
            return false;
        }

        String title = cur.getString(GoogleCalendarHelper.PROJECTION_TITLE_INDEX);
        // Titles starting with the app name plus ":" or with "GG:" are also treated as own copies.
        if(title != null && (title.startsWith(context.getString(R.string.app_name)+":") || title.startsWith("GG:"))) {
            return false;
        }

        bookingSynchEntity.title = GUIUtils.stripHtml(cur.getString(GoogleCalendarHelper.PROJECTION_TITLE_INDEX));
        bookingSynchEntity.id = cur.getString(GoogleCalendarHelper.PROJECTION_ID_INDEX);

        bookingSynchEntity.startDt = cur.getLong(GoogleCalendarHelper.PROJECTION_BEGIN_INDEX);
        bookingSynchEntity.endDt = cur.getLong(GoogleCalendarHelper.PROJECTION_END_INDEX);

        bookingSynchEntity.comments = GUIUtils.stripHtml(cur.getString(GoogleCalendarHelper.PROJECTION_DESCRIPTION_INDEX));

        String rule = cur.getString(PROJECTION_RRULE_INDEX);
        String rdates = cur.getString(PROJECTION_RDATE_INDEX);
        String dur = cur.getString(PROJECTION_DURATION_INDEX);
        // The recurrence is stored as "rule#duration", for example "FREQ=WEEKLY#P3600S". If there
        // is no duration the value is null, even when a rule is present.
        bookingSynchEntity.getRecurringEntity().value = (dur != null) ? (rule + '#' + dur) : null;
        String eventColor = cur.getString(GoogleCalendarHelper.PROJECTION_EVENT_COLOR_INDEX);
        // The event's own color wins. The calendar color is used only when the event has none, and
        // the booking color is left unchanged when both are null.
        if(eventColor != null){
            setGoogleColor(bookingSynchEntity, eventColor);
        }else {
            eventColor = cur.getString(GoogleCalendarHelper.PROJECTION_CALENDAR_COLOR_INDEX);
            if(eventColor != null){
                setGoogleColor(bookingSynchEntity, eventColor);
            }
        }

        bookingSynchEntity.updateGeoObject(cur.getString(PROJECTION_EVENT_LOCATION_INDEX));

        bookingSynchEntity._gcReferenceId = ORIGINAL_GOOGLE_CAL_EVENT;

        return true;
    }

    /**
     * Parses the color column as a decimal integer and subtracts 0x1000000. For example, "100"
     * becomes 100 - 16777216 = -16777116. Any parse failure leaves color as it was.
     */
    private static void setGoogleColor(BookingSynchEntity bookingSynchEntity, String eventColor) {
        try {
            bookingSynchEntity.color = Integer.parseInt(eventColor)- 0x1_00_00_00;
        } catch (Exception ign) {
        }
    }

    /**
     * Resolves the calendar that copies are written to. It returns Long.MAX_VALUE as a "no target"
     * value that createEvent checks for, and it records each failure reason in trackInfo.
     */
    private synchronized static long getGoogleCalendarIdToSynch(Context context, Map<String, String> trackInfo) {
        String  googleCalKey = "GOOGLE_CALENDAR_TARGET_ID";
        // A stored value of -1 or less counts as not yet resolved. Once found, the id is cached
        // and returned without any setting or permission check.
        long calId = ExtendedPreferences.getLong(googleCalKey, -1);
        if(calId>-1) {
            return calId;
        }
        String target = SettingsServices.get("gc_target", "");
        trackInfo.put("targetGCal", target);
        if(TextUtils.isEmpty(target)){
            trackInfo.put("targetGCalError", "1");
            return Long.MAX_VALUE;
        }
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            trackInfo.put("permRead", "Error");
            return Long.MAX_VALUE;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            trackInfo.put("permWrite", "Error");
            return Long.MAX_VALUE;
        }
        Cursor calCursor = context.getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI,
                        projection,
                        null,
                        null, CalendarContract.Calendars._ID + " ASC");
        StringBuilder hasCalendars = new StringBuilder();
        try {
        if(calCursor.moveToFirst()){
            do{
                long calendarId = calCursor.getLong(0);
                String displayName = calCursor.getString(1);
                hasCalendars.append(calendarId).append(":").append(displayName).append(";");
                // The gc_target setting is compared with column 1 of the projection, which is
                // Calendars.NAME. The first match in ascending _ID order is cached and returned.
                if(target.equals(displayName)){
                    trackInfo.put("targetCalFound", calendarId+"");
                    ExtendedPreferences.setLong(googleCalKey, calendarId);
                    return calendarId;
                }
            }while (calCursor.moveToNext());
        }
        } finally {
            if(calCursor != null) calCursor.close();
        }
        // Reached when nothing matched; the "id:name;" list of every calendar seen goes into the
        // tracking data.
        trackInfo.put("hasCalendarsError", hasCalendars.toString());
        return Long.MAX_VALUE;
    }

    /**
     * Returns the comma-joined calendar ids used in getGCData's "calendar_id in (...)" filter, or
     * null for no filter. The list is cached in ExtendedPreferences and, once cached, is not
     * rebuilt here.
     */
    private static String getSourceGoogleCalendarIds(Context context) {
        String  googleCalKey = "google_cal_read_ids";
        String res = ExtendedPreferences.get(googleCalKey, null);
        // A cached empty string means no calendar matched, and it is returned as null so that no
        // filter is applied.
        if("".equals(res)) return null;
        if(res == null) {
            ArrayList<String> gCalendarIds = new ArrayList<>();
            long calId;
            String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
            Cursor calCursor = context.getContentResolver()
                    .query(CalendarContract.Calendars.CONTENT_URI,
                            projection,
                            null,
                            null, CalendarContract.Calendars._ID + " ASC");

            String google_cal_ids = SettingsServices.get("gc_source_ids", null);
            String target = SettingsServices.get("gc_target", "");
            try {
                if (calCursor != null && calCursor.moveToFirst()) {
                    do {
                        calId = calCursor.getLong(0);
                        String displayName = calCursor.getString(1);
                        // With no gc_source_ids setting, every calendar is taken. Otherwise a
                        // calendar is kept when its quoted NAME appears in that setting or when it
                        // is the target calendar. For example, ids 3 and 7 matching give "3,7".
                        if(google_cal_ids == null ||
                                google_cal_ids.contains("\""+displayName+"\"") ||
                                (target != null && target.equals(displayName))) {
                            gCalendarIds.add("" + calId);
                        }
                    } while (calCursor.moveToNext());
                }
            } finally {
                if(calCursor != null) calCursor.close();
            }

            res = TextUtils.join(",",gCalendarIds);
            ExtendedPreferences.set(googleCalKey, res);
        }
        return "".equals(res) ? null : res;
    }

    /**
     * Lists calendar NAME values for a picker, dropping empty names and "Contacts". It returns
     * null unless both read and write permissions are granted.
     */
    public static String[] getGoogleCalendarNames(Context context, boolean hasEmptyItem) {
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor calCursor = context.getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI,
                        projection,
                        null,
                        null, CalendarContract.Calendars._ID + " ASC");

        ArrayList<String> res = new ArrayList<>();
        if(calCursor.moveToFirst()){
            do{
                String displayName = calCursor.getString(1);
                if(!TextUtils.isEmpty(displayName) && !"Contacts".equals(displayName)) res.add(displayName);
            }
            while (calCursor.moveToNext());
        }
        calCursor.close();
        // The R.string.nothing placeholder is put first, so index 0 means no calendar chosen.
        if(hasEmptyItem){
            res.add(0, context.getString(R.string.nothing));
        }

        return res.toArray(new String[res.size()]);
    }

    /**
     * Ends a recurring copy before the booking's day. UNTIL is set to one millisecond before the
     * start of that day, so instances from that day onward drop out of the series, and only RRULE
     * is written.
     */
    private synchronized static void updateEventUntil(Context context, BookingSynchEntity bookingSynchEntity, BookingSynchEntity original, String id) {
        if(!ignoreDebugMode && AccountUtils.isDebugMode()) return;

        final ContentResolver resolver = context.getContentResolver();

        ContentValues eventValues = new ContentValues();
        BookingSynchEntity copy = (BookingSynchEntity) bookingSynchEntity.fullCopy();

        copy.getRecurringEntity().setUntil(DateUtils.getDayStart(copy.startDt)-1);
        eventValues.put(Events.RRULE, copy.getRecurringEntity().getGoogleRuleString());

        Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(id));
        resolver.update(updateUri, eventValues, null, null);

    }

    /**
     * Rewrites an existing calendar event from the booking. It does nothing unless both entities
     * are given, the booking is not new, and both share the same id. Provider failures are
     * rethrown after being logged.
     */
    public synchronized static void updateEvent(Context context, BookingSynchEntity bookingSynchEntity, BookingSynchEntity original, String id, boolean updateAll) {
        if(!ignoreDebugMode && AccountUtils.isDebugMode()) return;
        if(bookingSynchEntity == null || original == null || bookingSynchEntity.isNew() || !bookingSynchEntity.id.equals( original.id)) return;
        BookingSynchEntity copy = bookingSynchEntity;
        // For a copy (not an imported calendar event), the recurring data is copied via
        // copyRecurringData and the title gets the "GG: " prefix that findGCEventId matches on.
        if(!copy.isOriginalGoogleCalEvent()) {
            copy = bookingSynchEntity.copyRecurringData();
            copy.title = "GG: " + bookingSynchEntity.getFullTitle(false, true);
        }
        copy.id = id;

        ContentValues eventValues = new ContentValues();
        eventValues.put(Events.TITLE, copy.title);
        String comment = SmsHelper.fillTemplateWithData(
                SettingsServices.get("google_cal_template",
                        context.getString(R.string.prefs_sendSMS_comment_text)),
                bookingSynchEntity,
                bookingSynchEntity.getClientAt(0), 0L);

        // An imported calendar event keeps its own comments; copies get the filled-in template
        // text.
        eventValues.put(Events.DESCRIPTION, bookingSynchEntity.isOriginalGoogleCalEvent()
                ? bookingSynchEntity.comments
                : comment);

        // DTSTART is written only when the start actually changed.
        if(copy.getStartDt() != original.getStartDt()) {
            eventValues.put(Events.DTSTART, copy.getStartDt());
        }

        // End or recurrence fields are written only when endDt changed or when the recurrence
        // value appeared or differs from the original.
        if((copy.endDt != original.endDt)
                || (original.getRecurringEntity().value == null && copy.getRecurringEntity().value != null)
                || (original.getRecurringEntity().value != null && !original.getRecurringEntity().value.equals(copy.getRecurringEntity().value))
        ){
            // Without a recurrence, or when the whole series is updated, only DTEND is set.
            // Otherwise DURATION and RRULE are set from the part of the value before "#".
            if(copy.getRecurringEntity().value == null || updateAll) {
                eventValues.put(Events.DTEND, copy.endDt);
            }else {
                String[] parts = copy.getRecurringEntity().value.split("#");
                String rule = parts[0];
                // A WORKDAYS rule ends the method here, so nothing at all is written for this
                // update.
                if(rule != null && rule.contains("WORKDAYS")) return;
                eventValues.put(Events.DURATION, milliSecondsToRFC5545(copy.endDt-copy.getStartDt()));
                eventValues.put(Events.RRULE, parts[0]);
            }
        }

        // Time zone and location are written on every update, changed or not.
        eventValues.put(Events.EVENT_TIMEZONE, DateUtils.getCurrentTimeZone().getID());
        eventValues.put(Events.EVENT_LOCATION, copy.getGeoObject().getText());

        Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(copy.id));
        try {
            context.getContentResolver().update(updateUri, eventValues, null, null);
        }
        catch (Exception e) {
            try {
                String copyJSON = copy.toJSON().toString();
                String originalJSON = (original == null) ? "null":original.toJSON().toString();
                ErrorServices.save(e, copyJSON+" against "+originalJSON);
            }catch (Exception ign){}
            throw e;
        }
    }

    /**
     * Builds the duration string as "P", an optional day count, then all remaining time in
     * seconds. For example, 90 minutes (5,400,000 ms) gives "P5400S", and 26 hours gives
     * "P1D7200S".
     */
    private static String milliSecondsToRFC5545(long dur) {
         long days = TimeUnit.MILLISECONDS.toDays(dur);
         dur -= TimeUnit.DAYS.toMillis(days);
         long hours = TimeUnit.MILLISECONDS.toHours(dur);
         dur -= TimeUnit.HOURS.toMillis(hours);
         long minutes = TimeUnit.MILLISECONDS.toMinutes(dur);
         dur -= TimeUnit.MINUTES.toMillis(minutes);
         long seconds = TimeUnit.MILLISECONDS.toSeconds(dur);
         return "P" + (days>0?days+"D":"") + (hours*60*60+minutes*60+seconds)+"S";
    }

    /**
     * A null id is ignored. Failures such as a non-numeric id are tracked, not thrown.
     */
    public static void deleteEvent(Context context, String eventId){
        if(!ignoreDebugMode && AccountUtils.isDebugMode()) return;
        if(eventId == null) return;

        try{
            context.getContentResolver()
                    .delete(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)), null, null);
        }catch (Exception e){
            TrackUtils.onAction("GoogleCal", "deleteError", e);
        }
    }

    /**
     * Finds the calendar event id that holds the copy of this booking, or null if there is none,
     * which makes saveEventsInternal create a new copy. Imported calendar events are their own
     * copy and return their id directly.
     */
    private static String findGCEventId(Context context, BookingSynchEntity updateEntity, long recurringId) {
        if(!ignoreDebugMode && AccountUtils.isDebugMode()) return null;

        if(updateEntity.isOriginalGoogleCalEvent()){
            return updateEntity.id;
        }
        android.net.Uri.Builder builder =
                Instances.CONTENT_URI.buildUpon();
        // Only instances starting within one millisecond of the booking start are searched.
        ContentUris.appendId(builder, updateEntity.getStartDt()-1);
        ContentUris.appendId(builder, updateEntity.getStartDt()+1);
        String cAppUri = GC_COPY_PREFIX+ updateEntity.id;
        Cursor cur = null;

        try {
            // Only the target calendar is searched. If the target cannot be resolved,
            // Long.MAX_VALUE is used as the id string.
            String calIds = getGoogleCalendarIdToSynch(context, new HashMap<>())+"";

            String selection = Instances.CUSTOM_APP_PACKAGE+ "=? and "+Instances.CUSTOM_APP_URI+"=? ";

            ContentResolver resolver = context.getContentResolver();
            // columns: 0 event id, 1 visible, 2 custom app package, 3 custom app uri, 4 title, 5 rrule
            cur = resolver.query(builder.build(),
                    new String[]{Instances.EVENT_ID, Instances.VISIBLE, Instances.CUSTOM_APP_PACKAGE, Instances.CUSTOM_APP_URI, Instances.TITLE, Instances.RRULE},
                    "calendar_id=? and "+selection, new String[]{calIds, "guru.gnom", cAppUri}, null);

            String title = "GG: " + updateEntity.getFullTitle(false, true);
            while (cur != null && cur.moveToNext()){

                boolean visible = cur.getInt(1) != 0;
                String id = cur.getString(0);
                // An exact custom app URI match wins at once.
                if(cAppUri.equals(cur.getString(3))) {
                    return id;
                }
                // For a recurring booking, a recurring instance with the same "GG: " title is also
                // accepted.
                if(recurringId != 0){
                    String gcTitle = cur.getString(4);
                    String rule = cur.getString(5);
                    if(!TextUtils.isEmpty(rule) && TextUtils.equals(title, gcTitle)){
                        return id;
                    }
                }
            }
        }
        catch (Exception e){
            return null;
        }
        finally {
            if(cur != null) cur.close();
        }

        return null;
    }

    /**
     * CREATE_LOCK serialises whole saveEventsInternal batches across the threads started by
     * saveEvents.
     */
    private static final Object CREATE_LOCK = new Object();
    /**
     * Holds the ids of bookings already inserted in this process, so createEvent inserts each
     * booking at most once unless an id is removed first, as the series-split path does.
     */
    private static final HashSet<String> savedEventsHash = new HashSet<>();
    /**
     * Inserts a copy into the target calendar and returns the new event id. It returns 0 in debug
     * mode, when no target calendar is resolved, when the booking is already in savedEventsHash,
     * or on failure. Progress and errors are written into trackInfo.
     */
    public static long createEvent(Context context, BookingSynchEntity bookingSynchEntity, Map<String, String> trackInfo) {
        if(!ignoreDebugMode && AccountUtils.isDebugMode()) return 0L;

        long googleCalendarIdToSynch = getGoogleCalendarIdToSynch(context, trackInfo);
        trackInfo.put("resultTargetCalId", googleCalendarIdToSynch+"");
        long res = 0L;
            if(Long.MAX_VALUE == googleCalendarIdToSynch) return res;
            if(savedEventsHash.contains(bookingSynchEntity.id)) return res;
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues eventValues = new ContentValues();
                eventValues.put(Events.CALENDAR_ID, googleCalendarIdToSynch);
                eventValues.put(Events.CUSTOM_APP_URI, GC_COPY_PREFIX+bookingSynchEntity.id);
                eventValues.put(Events.CUSTOM_APP_PACKAGE, "guru.gnom");
                TimeZone timeZone = TimeZone.getDefault();
                eventValues.put(Events.EVENT_TIMEZONE, timeZone.getID());

                // One-off bookings and WORKDAYS recurrences get a fixed DTEND. Other recurrences
                // get DURATION plus the rule part before "#".
                if(TextUtils.isEmpty(bookingSynchEntity.getRecurringEntity().value) || "WORKDAYS".equals(bookingSynchEntity.getRecurringEntity().get("FREQ"))) {
                    eventValues.put(Events.DTEND, bookingSynchEntity.endDt);
                }else {
                    String[] parts = bookingSynchEntity.getRecurringEntity().value.split("#");
                    eventValues.put(Events.DURATION, milliSecondsToRFC5545(bookingSynchEntity.endDt-bookingSynchEntity.getStartDt()));
                    eventValues.put(Events.RRULE, parts[0]);
                }

                trackInfo.put("beforeFill", "1");

                fillGoogleEventPlainValues(context, bookingSynchEntity, eventValues);

                trackInfo.put("afterFill", "1");

                Uri uri = resolver.insert(Events.CONTENT_URI, eventValues);
                // The id is marked as saved right after the insert call, before the returned URI
                // is checked.
                savedEventsHash.add(bookingSynchEntity.id);
                if(uri != null){
                    long eventId = Long.parseLong(uri.getLastPathSegment());

                    JSONObject data = new JSONObject();
                    data.put("c", googleCalendarIdToSynch);
                    data.put("e", eventId);
                }
                trackInfo.put("afterInsert", uri.toString());

                // The new event id is the last path segment of the URI the provider returned.
                res = Long.parseLong(uri.getLastPathSegment());
            }
            catch (Exception e){
                trackInfo.put("CreateError", e.getMessage());
                TrackUtils.onAction( new GoogleCalendarHelper(), "CreateEventError", "msg", e.getMessage());
            }
        return res;
    }

    /**
     * Fills start, the "GG: "-prefixed title, the template description for the first client, and
     * the location. Both createEvent and addExceptionalRecurringEvent use it, so copies and their
     * exception instances look the same.
     */
    private static void fillGoogleEventPlainValues(Context context, BookingSynchEntity bookingSynchEntity, ContentValues eventValues) {
        BookingSynchEntity copy = (BookingSynchEntity) bookingSynchEntity.fullCopy();

        eventValues.put(Events.DTSTART, copy.getStartDt());
        eventValues.put(Events.TITLE, "GG: " + copy.getFullTitle(false, true));
        eventValues.put(Events.DESCRIPTION,
                SmsHelper.getTextFromTemplateWithClient(
                        SettingsServices.get("google_cal_template",
                                context.getString(R.string.prefs_sendSMS_comment_text))
                        , copy.getClientAt(0), copy, 0L));
        eventValues.put(Events.EVENT_LOCATION,
                copy.getGeoObject().getText());
    }

    /**
     * Convenience wrapper for a single (new, original) pair.
     */
    public static void saveEvent(Context context, BookingSynchEntity newEvent, BookingSynchEntity originalEvent, int updateSeries){
        saveEvents(context, Collections.singletonList(new Pair<>(newEvent, originalEvent)), updateSeries);
    }

    /**
     * Does nothing except on the main device or when the list is null or empty. The work runs on a
     * new thread, so the call returns before the calendar is changed.
     */
    public static void saveEvents(Context context, List<Pair<BookingSynchEntity, BookingSynchEntity> > bookings, int updateSeries){
        if(!DeviceServices.isMainDevice() || bookings == null || bookings.isEmpty()) return;

        new Thread( () -> saveEventsInternal(context, bookings, updateSeries)).start();
    }

    // updateSeries: 0 - only the current instance, 2 - the whole series, other - this and following instances
    private static void saveEventsInternal(Context context, List<Pair<BookingSynchEntity, BookingSynchEntity> > bookings, int updateSeries){
        synchronized (CREATE_LOCK) {
            if(bookings == null || bookings.isEmpty()) return;
            // Only a null booking, a missing permission or the copy setting being off ends the whole
            // batch; every other outcome moves on to the next pair. The finally block tracks each pair handled.
            for(Pair<BookingSynchEntity, BookingSynchEntity> bookingPair : bookings) {
                BookingSynchEntity bookingSynchEntity = bookingPair.first;
                BookingSynchEntity originalEvent = bookingPair.second;
                Map<String, String> trackInfo = new HashMap<>();

                // hasOriginal records "null", or whether the original is an unprocessed order.
                trackInfo.put("hasOriginal", (originalEvent == null) ? "null" :(originalEvent.isUnprocessedOrder() ? "1" : "0"));
                trackInfo.put("entity", (bookingSynchEntity == null) ? "null" : bookingSynchEntity.id);
                trackInfo.put("status", (bookingSynchEntity == null) ? "null" : "" + bookingSynchEntity.getStatus());
                trackInfo.put("startDt", (bookingSynchEntity == null) ? "null" : DateUtils.toShortDateTime(bookingSynchEntity.startDt));
                trackInfo.put("title", (bookingSynchEntity == null) ? "null" : ("" + bookingSynchEntity.getFullTitle(false, false)));

                // A null booking tracks and ends the batch here.
                if (bookingSynchEntity == null) {
                    TrackUtils.onActionSpecial(GoogleCalendarHelper.class.getSimpleName(), "Save", trackInfo);
                    return;
                }
                try {
                    if (SettingsServices.getBool("show_google_calendar_events", false) && !bookingSynchEntity.isNoTimeEvent()) {

                        // These permission and setting checks run inside the try, so their early
                        // returns still go through the tracking in finally.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            trackInfo.put("error", "no permission WRITE_CALENDAR");
                            return;
                        }
                        if (!SettingsServices.getBool("show_google_calendar_events", false)) {
                            trackInfo.put("error", "SHOW_GOOGLE_CALENDAR_EVENTS is Off");
                            return;
                        }
                        if (bookingSynchEntity.isNoTimeEvent()) {
                            trackInfo.put("error", "No time event");
                            return;
                        }


                        // Without an original booking there is nothing to look up, and a new copy
                        // is always created.
                        String copyId = (originalEvent == null ? null : findGCEventId(context, originalEvent, originalEvent.recurringId));

                        if (copyId == null) {
                            trackInfo.put("googleEventIdNull", "1");
                            long createResult = createEvent(context, bookingSynchEntity, trackInfo);
                            if (!bookingSynchEntity.isNew() && bookingSynchEntity.getStatus() >= 0) {
                                trackInfo.put("createOk", bookingSynchEntity.getStatus() + ":" + createResult);
                                continue;
                            }
                            trackInfo.put("createOk2", "" + bookingSynchEntity.getStatus());
                            continue;
                        }

                        // Only an existing booking that keeps the original's id is updated or
                        // deleted. Any other combination falls through to "allNull".
                        if (!bookingSynchEntity.isNew() && bookingSynchEntity.id.equals(originalEvent.id)) {
                            if (bookingSynchEntity.getStatus() == BookingSynchEntity.STATUS_DELETED) {
                                // A deleted booking removes the whole copy when it is
                                // non-recurring or the whole series is chosen. It adds a cancelled
                                // exception for the current instance only, or otherwise truncates
                                // the series before that day.
                                if (originalEvent.recurringId == 0 || updateSeries == 2) {
                                    deleteEvent(context, copyId);
                                }else if (updateSeries == 0) {
                                    addExceptionalRecurringEvent(context, bookingSynchEntity, originalEvent, copyId);
                                }else{
                                    updateEventUntil(context, bookingSynchEntity, originalEvent, copyId);
                                }
                                trackInfo.put("deleteOk", "1");
                                continue;
                            }
                            if (bookingSynchEntity.getStatus() >= 0) {
                                if (originalEvent.recurringId != 0) {
                                    if (updateSeries == 0) {
                                        addExceptionalRecurringEvent(context, bookingSynchEntity, originalEvent, copyId);
                                    } else {
                                        // "This and following" truncates the old series, then
                                        // removes the id from savedEventsHash so createEvent is
                                        // not skipped and can insert the new series.
                                        if (updateSeries != 2) {
                                            updateEventUntil(context, bookingSynchEntity, originalEvent, copyId);
                                            savedEventsHash.remove(bookingSynchEntity.id);
                                            createEvent(context, bookingSynchEntity, trackInfo);
                                        } else {
                                            updateEvent(context, bookingSynchEntity, originalEvent, copyId, true);
                                            trackInfo.put("updateSerieOk", "1");
                                        }
                                    }
                                    trackInfo.put("re-createOk", "1");
                                    continue;
                                }
                                // Non-recurring bookings are updated in place, with DURATION and
                                // RRULE only written for recurring values.
                                updateEvent(context, bookingSynchEntity, originalEvent, copyId, false);
                                trackInfo.put("updateOk", "1");
                                continue;
                            }
                            // Bookings with a negative status other than deleted leave the
                            // calendar untouched.
                            trackInfo.put("ignoredOk", "1");
                            continue;
                        }
                        trackInfo.put("allNull", "");
                        continue;
                    } else {
                        trackInfo.put("error", "GoogleCal is Off");
                        // a booking without time is skipped, the rest of the batch still goes
                        if (SettingsServices.getBool("show_google_calendar_events", false))
                            continue;
                    }
                } catch (SecurityException e) {
                    TrackUtils.onAction(GoogleCalendarHelper.class.getSimpleName(), "saveEvent", e);
                    continue;
                } catch (Exception e) {
                    ErrorServices.save(e);
                    continue;
                } finally {
                    TrackUtils.onActionSpecial(GoogleCalendarHelper.class.getSimpleName(), "Save", trackInfo);
                }
                // Reached only when the copy setting is off.
                return;
            }
        }
    }



    /**
     * Adds an exception instance to a recurring copy for the instance at the original start time.
     * The exception is either cancelled, for a deleted booking, or filled with the new booking
     * data.
     */
    private static void addExceptionalRecurringEvent(Context context, BookingSynchEntity bookingSynchEntity, BookingSynchEntity originalEvent, String copyId) {
        if(!ignoreDebugMode && AccountUtils.isDebugMode()) return;

        final ContentResolver resolver = context.getContentResolver();

        Uri uri = Uri.parse("content://com.android.calendar/events").buildUpon().build();

        // Reads the copy's sync id and owner account, which the exception insert needs as
        // ORIGINAL_SYNC_ID and as the sync-adapter account.
        Cursor cursor = resolver.query(uri, new String[]{Events.CALENDAR_TIME_ZONE,
                        Events.ALL_DAY, Events.CALENDAR_ID, Events._SYNC_ID, Events.OWNER_ACCOUNT}
                , Events._ID + "=" + copyId, null, null);

        try {
        while (cursor.moveToNext()) {
            long cID = cursor.getLong(2);
            String syncId = cursor.getString(3);
            String ownerAccount = cursor.getString(4);
            ContentValues values = new ContentValues();
            // ORIGINAL_INSTANCE_TIME selects which instance of the series is replaced, so it must
            // be the original start, not the new one.
            values.put(Events.ORIGINAL_INSTANCE_TIME, originalEvent.startDt);
            values.put(Events.ORIGINAL_SYNC_ID, syncId);


            if (bookingSynchEntity.getStatus() == BookingSynchEntity.STATUS_DELETED) {
                values.put(Events.STATUS, Events.STATUS_CANCELED);
            }else{
                values.put(Events.CUSTOM_APP_URI, GC_COPY_PREFIX+bookingSynchEntity.id);
                values.put(Events.DURATION, milliSecondsToRFC5545(bookingSynchEntity.endDt-bookingSynchEntity.getStartDt()));
                fillGoogleEventPlainValues(context, bookingSynchEntity,values);
            }

            // The exception is inserted through CONTENT_EXCEPTION_URI for the copy's id, as a sync
            // adapter for the owner account with ACCOUNT_TYPE.
            Uri insertUri = asSyncAdapter(
                    Uri.withAppendedPath(Events.CONTENT_EXCEPTION_URI, String.valueOf(copyId)),
                    ownerAccount, ACCOUNT_TYPE );
            try {
                uri = resolver.insert(insertUri, values);
                // If no URI comes back, the whole series is rewritten instead, with updateAll set
                // to true.
                if(uri == null){ // inserting the exception failed, fall back to updating the event
                    updateEvent(context, bookingSynchEntity, originalEvent, copyId, true );
                }
                Integer.parseInt(uri.getLastPathSegment());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Appends the CALLER_IS_SYNCADAPTER flag and the account name and type query parameters that
     * CalendarContract expects from sync-adapter writes.
     */
    static Uri asSyncAdapter (Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Events.ACCOUNT_NAME, account)
                .appendQueryParameter(Events.ACCOUNT_TYPE, accountType)
                .build();
    }

    public static BookingSynchEntity getEventById(Context context, String id) {
        return null;
    }


}

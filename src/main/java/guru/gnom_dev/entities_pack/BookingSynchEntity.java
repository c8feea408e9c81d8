package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.common.primitives.Ints;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.db.RecurringRulesDA;
import guru.gnom_dev.misc.ConvertDataUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.IExportable;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.GnomApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A booking keeps its services, clients and notes as wrapper lists that resolve their entities by
 * id on demand, so an id can stay in a list even when its entity no longer resolves.
 */
public class BookingSynchEntity extends BaseSynchEntityWithExtras implements Parcelable, IColoredEntity, IExportable, IEntityWithAttachments, IEntityWithGeoData, ICustomFieldsContainer, IEntityWithSharedData {

    /**
     * Status values are compared with ==; done and canceled drive the status symbol, the status
     * colors and preventChange.
     */
    public final static int STATUS_DONE = 1000;
    public static final int STATUS_CANCELED = 10;

    /**
     * Negative statuses mark bookings that are still being built or processed, apart from the
     * finished and canceled states.
     */
    public static final int STATUS_CREATING_SET_IN_PROGRESS = -13;
    public static final int STATUS_PROCESSING = -14;

    /**
     * A color of 0 means no explicit color, so getColor falls through to the calendar, service and
     * default colors.
     */
    public static final int COLOR_NOT_DEFINED = 0;
    /**
     * The no-web variants are the base type plus 10, so eventType % 10 gives back the base type:
     * 10 % 10 is 0 (timed regular) and 13 % 10 is 3 (few days), which is why timed checks
     * elsewhere test eventType % 10 == 0.
     */
    public final static int EVENT_TYPE_REGULAR_NOWEB = BookingSynchEntity.EVENT_TYPE_REGULAR + 10;
    public final static int EVENT_TYPE_FEW_DAYS_NOWEB = BookingSynchEntity.EVENT_TYPE_FEW_DAYS + 10;

    /**
     * One static list shared by every booking, loaded lazily by getCustomFields and dropped by
     * resetCustomFields.
     */
    private static List<CustomFieldEntity> customFields;
    /**
     * Short JSON keys that take part in sync, returned by getSynchProps and filled in the static
     * block below.
     */
    static String[] synchProps;
    static {
        // Maps field names to the short keys used by toJSON, loadFromJSON and getDiff;
        // checkFieldForDiff looks its field names up here, so a field diffed there needs an entry.
        // "id" maps to itself and is not in synchProps.
        jsonPropsMap.put("id", "id");
        jsonPropsMap.put("title", "t");
        jsonPropsMap.put("startDt", "b");
        jsonPropsMap.put("endDt", "e");
        jsonPropsMap.put("clientIds", "cl");
        jsonPropsMap.put("serviceIds", "w");
        jsonPropsMap.put("comments", "d");
        jsonPropsMap.put("status", "s");
        jsonPropsMap.put("materialsData", "m");
        jsonPropsMap.put("goodsData", "g");
        jsonPropsMap.put("outcome", "o");
        jsonPropsMap.put("income", "i");
        jsonPropsMap.put("eventType", "v");
        jsonPropsMap.put("payStatus", "p");
        jsonPropsMap.put("recurringId", "r");
        jsonPropsMap.put("result", "z");
        jsonPropsMap.put("color", "u");
        jsonPropsMap.put("attachments", "f");
        jsonPropsMap.put("employeeId", "y");
        jsonPropsMap.put("creatorId", "a");
        jsonPropsMap.put("createdDt", "c");
        jsonPropsMap.put("notificationData", "n");
        jsonPropsMap.put("customFields", "cv");
        // The list includes "j" for the extras string and "x" for employee ids, which toJSON
        // writes but jsonPropsMap has no field name for.
        synchProps = new String[]{"b", "t"
                , "e", "cl", "w", "d", "s", "m", "g"
                , "o", "i", "v", "p", "r", "z", "j", "u",
                "f", "y", "x",
                "a", "c", "n", "cv"
        };
    }

    /**
     * Returns the shared static array itself, so a caller that changes it changes it for every
     * booking.
     */
    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * Fields prefixed with an underscore are display or cache state for lists; apart from
     * _gcReferenceId and _isNew they are not written to the Parcel or to JSON and are lost in
     * fullCopy.
     */
    public boolean _isFirstForDayInList;
    public String _monthNameInList;
    public boolean _isLater;
    public boolean _multipleEmployee;

    /**
     * title starts as "" and not null; _gcReferenceId holds "original_gc_event" for an event
     * checked by isOriginalGoogleCalEvent.
     */
    public String id, title = "", _gcReferenceId;
    /**
     * status starts at 0; setStatus is the only path that also clears the confirmed flag on
     * cancel, while direct assignment skips it.
     */
    public int status = 0, eventType, payStatus;
    /**
     * 0 means no recurring rule; getRecurringEntity then falls back to an empty RecurringEntity
     * when the lookup by id finds nothing.
     */
    public long recurringId = 0;
    /**
     * JSON array of objects with "id", an optional count "c" (omitted when 1) and an optional
     * duration "d"; parsed lazily into allServices and reset through setServicesJson.
     */
    public String servicesJson;
    public String notificationData;

    //calculated
    public double outcome, income;

    public boolean _isOnlineOrder;
    public boolean _fewDaysVirtuaInList;
    /**
     * Epoch milliseconds; values at or below DateUtils.getMaxNonScheduledTicks mark a booking with
     * no date, which isNonScheduled tests.
     */
    public long startDt, endDt, createdDt;
    public int color;
    /**
     * clientIds is refreshed from allClients each time getClientListIds runs; employeeIds is a
     * ';'-delimited list such as ";3;7;", with ";0;" standing for no employee.
     */
    public String comments, materialsData, goodsData, clientIds, result, employeeIds;
    private String attachments;
    public int creatorId;
    public boolean isVirtual;
    public boolean isNotificationCreated;
    /**
     * Persisted custom field values as a string; loadFromJSON defaults it to "[]" and getDiff and
     * hasEqualCustomFields compare it as text.
     */
    public String customValuesPersisted;

    /**
     * Lazily loaded caches: each stays null until its getter first builds it, and resetting one to
     * null makes the next getter rebuild it from its source string or store.
     */
    private RecurringEntity recurringEntity = null;
    private String _fullTitle = null;
    /**
     * _calculatedColor caches the service-derived color until resetColor; _colorOrder is not read
     * in this class.
     */
    public int _calculatedColor = 0, _colorOrder = -1;
    private int[] _drawColors;
    private GeoObject geoObject;
    private HashMap<Integer, CustomFieldValueEntity> customFieldsValues;
    private ArrayList<NotificationEntity> notifications;

    /**
     * allClients and allNotes get empty lists from their field initializers even though they are
     * declared at the end of the class, because Java runs field initializers before any
     * constructor body.
     */
    public BookingSynchEntity() {
    }

    /**
     * True when at least one client wrapper exists, whether or not its entity resolves.
     */
    public boolean isMeeting() {
        return allClients != null && !allClients.isEmpty();
    }

    /**
     * Only id and title decide equality here; equalsFull compares nearly every stored field.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BookingSynchEntity) {
            BookingSynchEntity event = (BookingSynchEntity) obj;
            return TextUtils.equals(event.id, this.id) && TextUtils.equals(event.title, this.title);
        }
        return false;
    }

    /**
     * Runs equalsFull first, then compares the resolved clients pairwise in list order, so the
     * same clients in a different order count as unequal, and unresolved wrappers are left out of
     * the comparison.
     */
    public boolean equalsFullWithClients(BookingSynchEntity obj) {
        if (!equalsFull(obj)) {
            return false;
        }
        List<ClientSynchEntity> thisClients = getAllClientsList();
        List<ClientSynchEntity> otherClients = obj.getAllClientsList();
        if (thisClients.size() != otherClients.size()) {
            return false;
        }
        for (int i = 0; i < thisClients.size(); i++) {
            if (!thisClients.get(i).equalsFull(otherClients.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T obj) {
        if (obj instanceof BookingSynchEntity) {
            BookingSynchEntity event = (BookingSynchEntity) obj;
            buildExtras();
            return TextUtils.equals(event.id, this.id)
                    && event.startDt == this.startDt
                    && event.endDt == this.endDt
                    && TextUtilsExt.equalsIgnoreNull(event.getClientListIds(null), getClientListIds(null))
                    && TextUtilsExt.equalsIgnoreNull(event.getServiceJson(), getServiceJson())
                    && TextUtilsExt.equalsIgnoreNull(event.title, this.title)
                    && TextUtilsExt.equalsIgnoreNull(event.comments, this.comments)
                    && TextUtilsExt.equalsIgnoreNull(event.attachments, this.attachments)
                    && TextUtilsExt.equalsIgnoreNull(event.employeeIds, this.employeeIds)
                    && event.creatorId == this.creatorId
                    && event.createdDt == this.createdDt
                    && TextUtilsExt.equalsIgnoreNull(event.result, this.result)
                    && TextUtilsExt.equalsIgnoreNull(event.notificationData, this.notificationData)
                    && TextUtilsExt.equalsIgnoreNull(event._gcReferenceId, this._gcReferenceId)
                    && event._isNew == this._isNew
                    && event.status == this.status
                    && TextUtilsExt.equalsIgnoreNullForJSON(event.materialsData, this.materialsData)
                    && TextUtilsExt.equalsIgnoreNullForJSON(event.goodsData, this.goodsData)
                    && event.outcome == this.outcome
                    && event.income == this.income
                    && event.eventType == this.eventType
                    && event.payStatus == this.payStatus
                    && event.recurringId == this.recurringId
                    && event.isVirtual == this.isVirtual
                    && event.color == this.color
                    && event.isNotificationCreated == this.isNotificationCreated
                    && TextUtilsExt.equalsIgnoreNull(event.getRecurringEntity().value, this.getRecurringEntity().value)
                    && CustomFieldsService.compareCustomFields(this, event)
                    && TextUtilsExt.equalsIgnoreNullForJSON(event.getExtras(), this.getExtras())
                    ;
        }

        return super.equals(obj);
    }


    /**
     * Null, "", "{}" and "[]" all count as empty, and a field is skipped when both sides are
     * empty. Otherwise differing values are stored as [old, new] under the field's short key, so
     * old null and new "x" records [null, "x"] while old "" and new null records nothing. Numbers
     * are boxed and compared with equals, so 0 counts as a value and old 0 against new 5 records
     * [0, 5].
     */
    private void checkFieldForDiff(JSONObject json, Object newValue, Object oldValue, String field) throws JSONException {
        if( !(
            (newValue == null || "".equals(newValue) || "{}".equals(newValue) || "[]".equals(newValue)) &&
            (oldValue == null || "".equals(oldValue) || "{}".equals(oldValue) || "[]".equals(oldValue))
        ) ){
            if(!((newValue == null && oldValue == null) || (newValue != null && newValue.equals(oldValue)))) {
                JSONArray diff = new JSONArray();
                diff.put(oldValue);
                diff.put(newValue);
                String oldField = field;
                field = jsonPropsMap.get(oldField);
                json.put(field, diff);
            }
        }
    }

    /**
     * other is the new state and this the old one: each entry holds [this value, other value]. The
     * result is the JSON text of short keys with their old and new values, "{}" when nothing
     * differs.
     */
    public String getDiff(BookingSynchEntity other) throws JSONException {
        JSONObject diff = new JSONObject();

        // Only timed types, regular and its no-web variant, compare both start and end; few-days,
        // no-date and header types fall to the else branch.
        if(other.eventType % 10 == 0){
            checkFieldForDiff(diff, other.startDt, this.startDt, "startDt");
            checkFieldForDiff(diff, other.endDt, this.endDt, "endDt");
        }
        else{
            // A no-time event compares only its start, and only when both bookings are scheduled
            // and both starts are either exactly at the day start or more than 5 seconds past it.
            // The day start comes from this booking's start.
            if(other.eventType == EVENT_TYPE_NO_TIME) {
                if (this.startDt > DateUtils.getMaxNonScheduledTicks() && other.startDt > DateUtils.getMaxNonScheduledTicks()) {
                    long dayStart = DateUtils.getDayStart(this.startDt);
                    // With day start D, a start of D + 1 ms, as set by makeNoTime, is neither D
                    // nor above D + 5000, so such a start is left out of the diff.
                    if ((this.startDt == dayStart || this.startDt > dayStart + 5000L)
                            && (other.startDt == dayStart || other.startDt > dayStart + 5000L)) {
                        checkFieldForDiff(diff, other.startDt, this.startDt, "startDt");
                    }
                }
            }
        }
        // getClientListIds also rewrites the clientIds field of each booking as a side effect.
        checkFieldForDiff(diff, other.getClientListIds(null), this.getClientListIds(null), "clientIds");
        checkFieldForDiff(diff, other.title, this.title, "title");
        checkFieldForDiff(diff, other.comments, this.comments, "comments");
        checkFieldForDiff(diff, other.employeeIds, this.employeeIds, "employeeId");
        checkFieldForDiff(diff, other.creatorId, this.creatorId, "creatorId");
        checkFieldForDiff(diff, other.createdDt, this.createdDt, "createdDt");
        checkFieldForDiff(diff, other.result, this.result, "result");
        // Custom fields are diffed as their whole persisted strings, not field by field.
        checkFieldForDiff(diff, other.getCustomValuesPersisted(), getCustomValuesPersisted(), "customFields");

        // Both bookings rebuild their extras here; the extras string itself is not among the
        // diffed fields.
        this.buildExtras();
        other.buildExtras();
        checkFieldForDiff(diff, other.status, this.status, "status");
        checkFieldForDiff(diff, other.outcome, this.outcome, "outcome");
        checkFieldForDiff(diff, other.income, this.income, "income");
        checkFieldForDiff(diff, other.eventType, this.eventType, "eventType");
        checkFieldForDiff(diff, other.payStatus, this.payStatus, "payStatus");
        checkFieldForDiff(diff, other.recurringId, this.recurringId, "recurringId");
        checkFieldForDiff(diff, other.color, this.color, "color");

        return diff.toString();
    }

    /**
     * Compares the fields that recurring occurrences share. A status difference is tolerated when
     * either side is done, services and extras are compared as JSON, and the remaining text fields
     * use TextUtils.equals, so null and "" differ here unlike in equalsFull. Extras are not
     * rebuilt first.
     */
    public boolean equalsRecurrentFields(Object obj) {
        if (obj instanceof BookingSynchEntity) {
            BookingSynchEntity event = (BookingSynchEntity) obj;
            return TextUtils.equals(event.id, this.id)
                    && event.startDt == this.startDt
                    && event.endDt == this.endDt
                    && TextUtils.equals(event.getClientListIds(null), getClientListIds(null))
                    && TextUtilsExt.equalsJsonString(event.getServiceJson(), getServiceJson())
                    && TextUtils.equals(event.title, this.title)
                    && TextUtils.equals(event.notificationData, this.notificationData)
                    && (event.status == this.status || isDone() || event.isDone())
                    && event.recurringId == this.recurringId
                    && TextUtils.equals(event.employeeIds, this.employeeIds)
                    && event.isVirtual == this.isVirtual
                    && event.color == this.color
                    && event.isNotificationCreated == this.isNotificationCreated
                    && TextUtilsExt.equalsJsonString(event.getExtras(), getExtras())
                    && TextUtils.equals(event.getRecurringEntity().value, this.getRecurringEntity().value)
                    ;
        }

        return super.equals(obj);
    }

    /**
     * Joins the optional title and the comments with ", ": title "Haircut" and comments "short"
     * give "Haircut, short", and with includeTitle false only "short" is returned; both empty
     * gives "".
     */
    public String getDescription(boolean includeTitle) {
        String title = "";
        if (includeTitle && !TextUtils.isEmpty(this.title)) {
            title = this.title;
        }

        if (!TextUtils.isEmpty(comments)) {
            if (!TextUtils.isEmpty(title)) {
                title += ", ";
            }
            title += comments;
        }

        return title;
    }

    /**
     * For untimed types (eventType % 10 != 0) only the end time is shown, and only for done or
     * canceled events, with the status symbol when requested; otherwise "". Timed events give
     * "start-end" as times, with a short date before each time when start and end fall on
     * different days.
     */
    public String getTimeRangeString(boolean includeStatus){
        StringBuilder out = new StringBuilder();
        if(eventType % 10 != 0){
            if(getStatus() == STATUS_DONE || getStatus() == STATUS_CANCELED){
                out.append(DateUtils.toTimeString(endDt) + (includeStatus ? " " + getStatusSymbol() : ""));
            }
            return out.toString();
        }

        boolean isFewDays = DateUtils.getDayStart(startDt) != DateUtils.getDayStart(endDt);

        out.append(isFewDays ? DateUtils.toShortDateString2(startDt) + " " + DateUtils.toTimeString(startDt): DateUtils.toTimeString(startDt));
        out.append("-");
        out.append(isFewDays ? DateUtils.toShortDateString2(endDt) + " " + DateUtils.toTimeString(endDt) : DateUtils.toTimeString(endDt));
        return out.toString();
    }

    /**
     * Set only while getFullTitleForClient runs, so that getServicesTitles can scale service
     * counts to that one client.
     */
    private String _currentTitleClientId;

    /**
     * The finally block clears the client id even if building the title throws; because
     * getFullTitle caches its text, the scaling only takes effect when no title was cached yet.
     */
    public String getFullTitleForClient(String clientId, boolean startWithTime, boolean skipTime){
        try{
            _currentTitleClientId = clientId;
            return getFullTitle(startWithTime, skipTime);
        } finally {
            _currentTitleClientId = null;
        }
    }

    /**
     * Wish items return the raw title and a booking without id returns "". The text is built once
     * and cached in _fullTitle, so later calls return it whatever flags they pass. Tokens come
     * from the "event_app_order" setting when the plan allows it, else "[p] [s] [h] [c]"; a group
     * service prefix is added, line separators become spaces, and an empty result is replaced by
     * the no-header string.
     */
    public String getFullTitle(boolean startWithTime, boolean skipTime) {
        if(eventType == EVENT_TYPE_WISH_ITEM) return title;

        if(TextUtils.isEmpty(id)){
            return "";
        }

        if (_fullTitle == null) {
            ArrayList<String> tokens;
            // A non-scheduled group service shows only its title and services.
            if(isNonScheduled() && isGroupService()){
                tokens = new ArrayList<>(Arrays.asList("[h]", "[s]"));

            } else {
                String order = PaymentLogic.canUseEventTextOrder(null) ? SettingsServices.get("event_app_order", "[p] [s] [h] [c]") : "[p] [s] [h] [c]";
                tokens = new ArrayList<>(Arrays.asList(TextUtilsExt.split(order, " ")));
                // The default order has no "[t]", so skipTime changes nothing there, while
                // startWithTime puts "[t]" in front even when the order lacked it.
                if (skipTime) {
                    tokens.remove("[t]");
                } else if (startWithTime) {
                    tokens.remove("[t]");
                    tokens.add(0, "[t]");
                }
            }
            StringBuilder out = getTitleByTokens(DBTools.getContext(), tokens);
            addGroupSizeInfo(out); // add client and group size
            _fullTitle = out.toString().replace(System.getProperty("line.separator"), " ");
            if ("".equals(_fullTitle)) {
                _fullTitle = DBTools.getContext().getString(R.string.no_header);
            }
        }

        return _fullTitle;
    }

    /**
     * Each token is resolved by getTokenValue; empty values are skipped and the last ", " is cut
     * off. Unknown tokens return "(No data)", which is not empty and so appears in the title.
     */
    public StringBuilder getTitleByTokens(Context context, ArrayList<String> tokens) {
        StringBuilder out = new StringBuilder();
        for (String item : tokens) {
            String text = getTokenValue(context, item);
            if (!TextUtils.isEmpty(text)) {
                out.append(text).append(", ");
            }
        }

        if (out.length() > 0) {
            out.setLength(out.length() - 2);
        }
        return out;
    }

    /**
     * Looks only at the first service; when it has a group size, prepends "(participants/size) ".
     * Two clients bringing 1 and 3 people to a service of size 8 give "(4/8) ".
     */
    private void addGroupSizeInfo(StringBuilder out) {
        if(getServicesCount() > 0) {
            ServiceSynchEntity service = getServiceAt(0);
            if(service != null){
               if(service.getGroupSize() > 0){
                   out.insert(0, "(" + getClientsAndTheirPartnersCount() + "/" + service.getGroupSize() + ") ");
               }
            }
        }
    }

    /**
     * "[p]" lists client names only for meetings and includes contacts as the current account's
     * canSeeContacts allows; "[e]" lists employees only when employee accounts exist; "[n]" is the
     * first client's phone.
     */
    private String getTokenValue(Context context, String token) {
        switch (token) {
            case "[t]": return getTimeRangeString(false);
            case "[d]": return DateUtils.toShortDateTimeString(startDt);
            case "[s]": return getServicesTitles();
            case "[g]": return getGoodsTitles(false);
            case "[h]": return !TextUtils.isEmpty(title) ? title.trim() : "";
            case "[c]": return !TextUtils.isEmpty(comments) ? comments.trim() : "";
            case "[r]": return !TextUtils.isEmpty(result) ? result.trim() : "";//result field
            case "[e]": return ChildAccountEntity.getEmployeeCount() != 0 ? ChildAccountEntity.getNamesListText(employeeIds) : "";
            case "[f]": return getOutcomeIncomeText();
            case "[n]":
                ClientSynchEntity clientSynch = getClientAt(0);
                return clientSynch != null ? clientSynch.getSinglePhone() : "";
            case "[p]": return isMeeting() ? getClientsNamesShort(context, ChildAccountEntity.getCurrent().canSeeContacts(this)) : "";
            // The event's own address is used first; when it is empty and there is exactly one
            // client, that client's address is used instead.
            case "[a]":
                String address = getGeoObject().getText();
                if(TextUtils.isEmpty(address) && getClientsCount() == 1){
                    ClientSynchEntity client = getClientAt(0);
                    if(client != null) {
                        address = client.getGeoObject().getText();
                    }
                }
                return address;
        }
        return "(No data)";
    }

    /**
     * Title, services and comments joined by ", " with empty parts skipped; unlike getFullTitle it
     * is not cached and ignores the token order setting.
     */
    public String getTitleForMeetingsMenu() {
        StringBuilder out = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            out.append(title.trim()).append(", ");
        }

        String services = getServicesTitles();
        if (!TextUtils.isEmpty(services)) {
            out.append(services).append(", ");
        }

        if (!TextUtils.isEmpty(comments)) {
            out.append(comments.trim()).append(", ");
        }

        if (out.length() > 0) {
            out.setLength(out.length() - 2);
        }
        return out.toString();

    }


    /**
     * Built from the cached full title, then cut to 30 characters by TextUtilsExt.cutToLength.
     */
    public String getShortTitle(Context context, boolean startWithTime){
        String title = getFullTitle(startWithTime, false);
        title = TextUtilsExt.cutToLength(title, 30);
        return title;
    }

    /**
     * Null wrappers and clients that do not resolve are skipped; when exactly one client resolves
     * and the booking is confirmed, the ok sign string is appended to the name.
     */
    public String getClientsNamesShort(Context context, boolean showContacts){
        List<ClientSynchEntity> clients = new ArrayList<>();
        for (ClientWrapper clientWrapper : allClients) {
            if (clientWrapper == null) {
                continue;
            }
            ClientSynchEntity client = clientWrapper.getEntity();
            if (client != null) {
                clients.add(client);
            }
        }
        String result = ClientServices.getClientNamesList(clients, showContacts);
        if(clients.size() == 1 && isConfirmed()){
            result += context.getString(R.string.ok_sign);
        }
        return result;
    }


    /**
     * Replaces the client list with an empty one; unlike removeAllClients it leaves the "costs"
     * and "ci" extras in place.
     */
    public void setModeIsEvent() {
        allClients = new ArrayList<>();
    }

    public void setEndDt(long newTime) {
        this.endDt = newTime;
    }

    /**
     * Counts wrappers, including ones whose entity does not resolve; getAllClientsList counts only
     * resolved ones.
     */
    public int getClientsCount() {
        return allClients.size();
    }

    public int getNotesCount(){
        return  allNotes.size();
    }

    /**
     * Adds each client's participant count: a resolved client counts at least 1, an unresolved
     * wrapper counts 0. Wrappers that are unresolved, plain and bringing 3 people give 0 + 1 + 3 =
     * 4.
     */
    public int getClientsAndTheirPartnersCount() {
        int result = 0;
        for (ClientWrapper clientWrapper : allClients) {
            result += getCountOfClient(clientWrapper.getEntity());
        }
        return result;
    }

    public String getServiceJson() {
        return servicesJson;
    }

    /**
     * Rebuilds servicesJson from allServices. A service is dropped when its entity does not
     * resolve, or when its count is not above 0 and it is not a group service. Count 1 is omitted
     * and other counts are rounded to 3 places, so services a (1) and b (2.5) give
     * [{"id":"a"},{"id":"b","c":2.5}]. The "d" duration is not written back, and no kept service
     * gives "".
     */
    private void updateServiceIdsString() {
        if (getAllServices().size() == 0) {
            servicesJson = "";
            return;
        }
        JSONArray out = new JSONArray();

        try {
            // A JSONException ends the loop, and whatever items were added before it are still
            // written.
            for (ServiceDataContainer sdc : getAllServices()) {
                if(sdc.getEntity(true) == null || (!MathUtils.greater(sdc.getCount(), 0) && !(sdc.getEntity(true).getGroupSize() > 0))){
                    continue;
                }

                JSONObject item = new JSONObject();
                out.put(item);
                item.put("id", sdc.id);
                if (!MathUtils.isEqual(sdc.getCount(), 1)) {
                    item.put("c", MathUtils.round(sdc.getCount(), 3));
                }
            }
        } catch (JSONException ignored) {
        }

        servicesJson = out.length() == 0 ? "" : out.toString();
    }

    /**
     * Counts containers, including ones whose service entity does not resolve.
     */
    public int getServicesCount() {
        return getAllServices().size();
    }

    public String getServicesTitles() {
        return getServicesTitles(", ");
    }

    /**
     * Titles of resolved services with a title, each with " x N" when the whole-number count is
     * above 1, joined by splitter, and the last splitter cut off. While a client title is being
     * built, the count is scaled with integer math as count / all participants * this client's
     * participants: count 6 with 3 people in total and 2 for this client gives 6 / 3 * 2 = 4,
     * while count 5 with one person of 3 gives 1 and no suffix.
     */
    public String getServicesTitles(String splitter) {
        if (getAllServices().size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (ServiceDataContainer item : getAllServices()) {
            ServiceSynchEntity service = item.getEntity(true);
            if (service == null || TextUtils.isEmpty(service.title)) {
                continue;
            }

            result.append(service.title);
            int count = (int) item.getCount();
            if (count > 1) {
                if(_currentTitleClientId != null){
                    count = count / getClientsAndTheirPartnersCount() * getCountOfClient(_currentTitleClientId);
                }

                if(count > 1) {
                    result.append(" x ").append(count);
                }
            }

            result.append(splitter);
        }
        if (result.length() > 0) {
            result.setLength(result.length() - splitter.length());
        }
        return result.toString();
    }

    /**
     * Uses each service's list name and appends ":amount" when the count is above 1, keeping
     * fractions as money text, so 1.5 shows while getServicesTitles would truncate it.
     */
    public String getServicesNames() {
        if (getAllServices().size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (ServiceDataContainer item : getAllServices()) {
            ServiceSynchEntity service = item.getEntity(true);
            if (service == null) {
                continue;
            }
            String name = service.getNameForList();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            result.append(name);

            if(MathUtils.greater(item.getCount(), 1)){
                result.append(":").append(TextUtilsExt.toMoneyText(item.getCount()));
            }

            result.append(", ");
        }
        if (result.length() > 0) {
            result.setLength(result.length() - 2);
        }
        return result.toString();
    }

    /**
     * Names of the goods parsed from goodsData, joined by ", "; the " x count" suffix is added
     * only when sending and the count is neither 0 nor 1, with a missing count read as 1.
     */
    public String getGoodsTitles(boolean isToSend) {
        if (TextUtils.isEmpty(goodsData)) return "";

        StringBuilder result = new StringBuilder();
        for (Pair<MaterialSynchEntity, JSONObject> goodItem : MaterialServices.materialsDataToList(goodsData, -1)) {
            result.append(goodItem.first.name);
            double count = goodItem.second.optDouble("c", 1);
            if (isToSend && !(goodItem.second == null || count == 1 || count == 0)) {
                result.append(" x ").append(MathUtils.toMoney(count));
            }
            result.append(", ");
        }

        if (result.length() > 0) {
            result.setLength(result.length() - 2);
        }

        return result.toString();
    }

    /**
     * Returns null for an index at or past the end and for a service that does not resolve.
     */
    public ServiceSynchEntity getServiceAt(int index) {
        if (getAllServices().size() <= index) {
            return null;
        }
        return getAllServices().get(index).getEntity(true);
    }


    /**
     * Each name goes on its own line. A count in parentheses is shown only when includeCount is
     * set, the booking has more than one service and the whole-number count per client, using
     * integer division, is above 1: two services, count 6 and 2 clients give 6 / 2 = 3 and "(6)".
     * With a single service no count is shown.
     */
    public String getServicesTitlesForClients(boolean includeCount) {
        if (getAllServices().size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        ArrayList<ServiceDataContainer> services = getAllServices();
        for (ServiceDataContainer item : services) {
            ServiceSynchEntity service = item.getEntity(true);
            if (service == null) {
                continue;
            }
            String name = service.getNameForList();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            result.append(name);
            int count = (int) item.getCount();
            if (includeCount && count > 1 && getClientsCount() > 0) {
                if(services.size() > 1 && (count / getClientsCount() > 1)){
                    result.append("(").append(count).append(")");
                }
            }
            result.append(",\n");
        }
        if (result.length() > 0) {
            result.setLength(result.length() - 2);
        }
        return result.toString();
    }

    /**
     * Older id lists are converted to JSON by ServiceServices first. The parsed list is dropped so
     * the next getAllServices parses the new string; the cached color and title are not reset.
     */
    public void setServicesJson(String servicesIds) {
        servicesIds = ServiceServices.convertOldServicesIdsToJson(servicesIds);

        servicesJson = servicesIds;
        allServices = null;
    }

    /**
     * Walks backwards so removing an entry does not skip the next one; unresolved and non-group
     * services are dropped and servicesJson is rewritten.
     */
    public void removeNonGroupServices() {
        for (int i = getAllServices().size() - 1; i >= 0; i--) {
            final ServiceSynchEntity service = getAllServices().get(i).getEntity(true);
            if (service == null || service.getGroupSize() < 1) {
                getAllServices().remove(i);
            }
        }

        updateServiceIdsString();
    }

    /**
     * Parses servicesJson on first use, reading count "c" as 1 and duration "d" as 0 when missing,
     * with no entity attached, so getEntity(true) resolves it later. A JSONException stops parsing
     * and keeps the items read before it. Callers change the returned list in place, and
     * servicesJson follows only after updateServiceIdsString runs.
     */
    public ArrayList<ServiceDataContainer> getAllServices() {
        if(allServices == null){
            allServices = new ArrayList<>();

            if(!TextUtils.isEmpty(servicesJson)){
                try {
                    JSONArray list = new JSONArray(servicesJson);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject serviceData = list.getJSONObject(i);
                        allServices.add(new ServiceDataContainer(serviceData.getString("id"), serviceData.optDouble("c", 1), serviceData.optInt("d", 0), null));
                    }
                } catch (JSONException e) {}
            }
        }

        return allServices;
    }

    /**
     * Only appends to the parsed list; servicesJson stays unchanged until updateServiceIdsString
     * runs, for example through updateServiceCounts.
     */
    public void addService(ServiceSynchEntity service, double count) {
        getAllServices().add(new ServiceDataContainer(service.id, count, 0, service));
    }

    /**
     * Rebuilds the client list as id-only wrappers from a ';' list, skipping empty tokens, so
     * "a;;b" gives a and b. Cost entries in extras are left as they are.
     */
    public void setClientIds(String idClients) {
        allClients = new ArrayList<>();

        if (!TextUtils.isEmpty(idClients)) {
            String[] clients = TextUtilsExt.split(idClients, ";");
            for (String id : clients) {
                if(!TextUtils.isEmpty(id)){
                    allClients.add(new ClientWrapper(id));
                }
            }
        }
    }

    /**
     * Includes ids of wrappers whose entity does not resolve.
     */
    public List<String> getClientIds() {
        List<String> ids = new ArrayList<>();
        for (ClientWrapper clientWrapper : allClients) {
            ids.add(clientWrapper.id);
        }
        return ids;
    }

    /**
     * Joins the ids with ';', stores the text in clientIds and returns it; when count is a
     * non-null array its first slot receives the number of ids.
     */
    public String getClientListIds(int[] count) {
        List<String> ids = getClientIds();
        if(count != null) count[0] = ids.size();
        clientIds = TextUtils.join(";", ids);
        return clientIds;
    }

    public List<ClientSynchEntity> getAllClientsList() {
        ArrayList<ClientSynchEntity> out = new ArrayList<>();
        for (ClientWrapper clientWrapper : allClients) {
            ClientSynchEntity entity = clientWrapper.getEntity();
            if (entity != null) {
                out.add(entity);
            }
        }

        return out;
    }

    /**
     * Same resolved clients as getAllClientsList, each paired with an empty suffix.
     */
    public List<Pair<ClientSynchEntity, String>> getAllClientsAndSuffixList() {
        ArrayList<Pair<ClientSynchEntity, String>> out = new ArrayList<>();
        for (ClientWrapper clientWrapper : allClients) {
            ClientSynchEntity entity = clientWrapper.getEntity();
            if (entity != null) {
                out.add(new Pair<>(entity, ""));
            }
        }

        return out;
    }

    /**
     * Resolved booking clients come first with empty text. For contact-type custom fields with a
     * nonzero specificParam, the client whose id is the field value is added with a text chosen by
     * type: 0 or 2 gives the reminder text, 3 the now text, any other type "". The same client can
     * appear twice.
     */
    public List<Pair<ClientSynchEntity, String>> getAllClientsToSendMessage(final int type) {
        ArrayList<Pair<ClientSynchEntity, String>> out = new ArrayList<>();
        for (ClientWrapper clientWrapper : allClients) {
            ClientSynchEntity entity = clientWrapper.getEntity();
            if (entity != null) {
                out.add(new Pair<>(entity, ""));
            }
        }

        // contacts referenced by custom fields of contact type
        for(CustomFieldEntity field : getCustomFields()){
            if(field.fldType == CustomFieldEntity.FLD_TYPE_CONTACTS && field.specificParam != 0){
                CustomFieldValueEntity fld = this.getCustomFieldsValues().get(field.id);
                if (fld != null) {
                    ClientSynchEntity client = ClientsDA.getInstance().getClientById(fld.getValue());
                    if (client != null) {
                        String messageText = "";
                        if(type == 0 || type == 2){
                            messageText = field.getMessageReminderText();
                        }
                        else if(type == 3){
                            messageText = field.getMessageNowText();
                        }

                        out.add(new Pair<>(client, messageText));
                    }
                }
            }
        }

        return out;
    }

    /**
     * Returns -1 for a null client or a client without id instead of searching.
     */
    public int getClientIndex(ClientSynchEntity client) {
        if (client == null || client.id == null) return -1;

        return getClientIndexInList(client, allClients);
    }

    /**
     * Unresolved wrappers are skipped. A participant without id matches by contact data through
     * ClientServices; any other match needs equal ids. The first match wins and no match gives -1.
     */
    private int getClientIndexInList(ClientSynchEntity client, List<ClientWrapper> clients) {
        for (int i = 0; i < clients.size(); i++) {
            ClientWrapper item = clients.get(i);
            if (item == null || item.getEntity() == null) {
                continue;
            }
            if (item.getEntity().id == null && client.id != null && ClientServices.isEqualByContactData(item.getEntity(), client)) {
                return i;
            }
            if (client.id.equals(item.getEntity().id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A wrapper whose entity does not resolve is removed from the list on access and null is
     * returned, so later indices shift down by one.
     */
    public ClientSynchEntity getClientAt(int index) {
        if (allClients.size() <= index) {
            return null;
        }

        ClientSynchEntity entity = allClients.get(index).getEntity();
        if (entity == null) {
            allClients.remove(index);
        }
        return entity;
    }

    /**
     * Same self-cleaning rule as getClientAt: an unresolved note wrapper is removed and null
     * returned.
     */
    public NoteSynchEntity getNoteAt(int index) {
        if (allNotes.size() <= index) {
            return null;
        }
        NoteSynchEntity note = allNotes.get(index).getEntity();
        if (note == null){
            allNotes.remove(index);
        }
        return note;
    }

    /**
     * Copies the resolved entity's id into its wrapper; the entity at that index has to resolve,
     * or getEntity() returns null and this throws.
     */
    public void updateClientId(int index) {
        ClientWrapper item = allClients.get(index);
        item.id = item.getEntity().id;
    }

    /**
     * Out-of-range indices are ignored; each removal is reported to TrackUtils with a fresh
     * exception so the caller's stack is recorded.
     */
    private void removeClientAt(int index) {
        if (allClients.size() > index) {
            allClients.remove(index);
            TrackUtils.onActionSpecial(this, "ClientRemoved", new Exception("ClientDel"));
        }
    }

    /**
     * Only the first matching client is removed. Passing a null cost for that id deletes its
     * stored entry and zeroes the totals; the service counts are then reset to the remaining
     * participants. The recalculation keeps the end time unless "serv_calc_end" is on and the
     * event has services or goods.
     */
    public void removeClient(ClientSynchEntity client) {
        if (client == null) return;

        for (int i = 0; i < allClients.size(); i++) {
            ClientSynchEntity item = allClients.get(i).getEntity();
            if (client.equals(item)) {
                setClientCosts(client.getId(), null);
                removeClientAt(i);
                if(allClients.size() > 0){
                    updateServiceCounts();
                }
                boolean ignoreServiceCalcSettings = SettingsServices.getBool("serv_calc_end", true) && (getServicesCount() != 0 || !TextUtils.isEmpty(goodsData));
                calculateServiceAndMaterialCosts(RECALC_REASON_CLIENTS, !ignoreServiceCalcSettings, true, null);
                return;
            }
        }
    }

    /**
     * Base event types; those above 0 are stored with +10 for no-web variants, see
     * EVENT_TYPE_REGULAR_NOWEB.
     */
    public static final int EVENT_TYPE_REGULAR = 0;
    public static final int EVENT_TYPE_NO_TIME = 1;
    public static final int EVENT_TYPE_NO_DATE_NO_TIME = 2;
    public static final int EVENT_TYPE_FEW_DAYS = 3;

    /**
     * Negative types mark list headers and special rows rather than real events; isDraggable
     * rejects anything below 0.
     */
    public static final int EVENT_TYPE_HEADER_MISSED = -1;
    public static final int EVENT_TYPE_HEADER_TODAY = -2;
    public static final int EVENT_TYPE_HEADER_TOMORROW = -3;
    public static final int EVENT_TYPE_HEADER_SOMEDAY = -4;
    public static final int EVENT_TYPE_HEADER_LATER = -5;
    public static final int EVENT_TYPE_WISH_ITEM = -6;

    public static final int EVENT_TYPE_DUMMY = -1000;

    public void addClient(final ClientSynchEntity client) {
        addClient(client, false);
    }
    /**
     * Adds without checking for duplicates, which setClient does. Every service count is then
     * reset to the new participant total, and the new client's cost entry is computed when the
     * event has services.
     */
    public void addClient(final ClientSynchEntity client, boolean addTop) {
        if (client == null) return;

        ClientWrapper clientEntity = new ClientWrapper(client);
        allClients.add(addTop ? 0 : allClients.size(), clientEntity);

        updateServiceCounts();

        updateClientTotals(clientEntity);
    }

    /**
     * The client has to be in the list; otherwise getClientIndex returns -1 and allClients.get
     * throws.
     */
    public void updateClientTotals(ClientSynchEntity client) {
        updateClientTotals(allClients.get(getClientIndex(client)));
    }

    /**
     * Does nothing without services. Passing null for the price, end time and discount flags makes
     * calculateClientCosts read them from the settings; materials and goods come from the stored
     * strings.
     */
    public void updateClientTotals(ClientWrapper clientWrapper){
        if (getServicesCount() > 0) {
            ClientData costData = calculateClientCosts(clientWrapper.getEntity(),
                    MaterialServices.materialsDataToHashMap(materialsData),
                    MaterialServices.materialsDataToHashMap(goodsData),
                    null, null, null);
            setClientCosts(clientWrapper.id, costData);
        }
    }

    /**
     * Also drops the "ci" and "costs" extras and the cost cache; the income and outcome totals
     * keep their values.
     */
    public void removeAllClients() {
        allClients.clear();
        getExtrasHash().remove("ci");
        getExtrasHash().remove("costs");
        clientsCostsData = null;
    }

    public void setClient(ClientSynchEntity client) {
        setClient(client,false);
    }

    /**
     * Returns true only when the client was added. A client already present has its wrapper's
     * entity replaced without any recalculation and false is returned, as for a null client.
     */
    public boolean setClient(ClientSynchEntity client, boolean addTop) {
        if (client == null) {
            return false;
        }
        int index = getClientIndex(client);
        if (index == allClients.size() || index < 0){
            addClient(client, addTop);
            return true;
        } else {
            allClients.get(index).setEntity(client);
            return false;
        }
    }

    /**
     * One line per resolved client, with the phone in parentheses when asked; the final line
     * separator is trimmed by one character.
     */
    public String getClientsNamesExport(Context context, boolean includePhone){
        if(allClients.size() == 0){
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (ClientWrapper clientWrapper : allClients) {
            if (clientWrapper == null) {
                continue;
            }
            ClientSynchEntity client = clientWrapper.getEntity();
            if (client != null) {
                out.append(client.getName(context));
                if(includePhone){
                    out.append("(").append(client.getPhone()).append(")");
                }
                out.append(SystemUtils.LINE_SEPARATOR);
            }
        }

        if (out.length() > 0) {
            out.setLength(out.length() - 1);
        }

        return out.toString();
    }

    /**
     * Same layout as the names export, with phones only.
     */
    public String getClientsPhonesExport() {
        if(allClients.size() == 0){
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (ClientWrapper clientWrapper : allClients) {
            if (clientWrapper == null) {
                continue;
            }
            ClientSynchEntity client = clientWrapper.getEntity();
            if (client != null) {
                out.append(client.getPhone());
                out.append(SystemUtils.LINE_SEPARATOR);
            }
        }

        if (out.length() > 0) {
            out.setLength(out.length() - 1);
        }

        return out.toString();
    }

    public long getStartDt() {
        return startDt;
    }

    public void setStartDt(long startDt) {
        this.startDt = startDt;
    }

    /**
     * Uses the first employee id, 0 when none is assigned, and returns 0 when no account with that
     * id is found.
     */
    public int getEmployeeColor(){
        ChildAccountEntity employee = ChildAccountEntity.get(getEmployeeArray()[0]);
        return employee != null ? employee.getColor() : 0;
    }
    /**
     * Starts from transparent. An employee color is used only when a selection of accounts exists,
     * the booking has an id, and either an employee is assigned while more than one account is
     * selected, or the employee differs from the creator while the current account id is not 0; an
     * employee color of 0 keeps transparent.
     */
    public int getEmployeeColorForList(Context context){
        if(context == null) return 0;

        int result = ContextCompat.getColor(context, R.color.transparent);
        int[] selected = ChildAccountEntity.getSelectedAsArray();
        if(selected != null && selected.length != 0){
            int employeeId = getEmployeeArray()[0];
            if(id != null && (
                    (employeeId > 0 && selected.length > 1)
                            || (employeeId != creatorId && ChildAccountEntity.getCurrentAccountId() != 0)
            )
                    ){
                int employeeColor = getEmployeeColor();
                result = employeeColor == 0 ? result : employeeColor;
            }
        }

        return result;
    }

    /**
     * Returns the shared static list, loading it on first use; the lock is on this booking, not on
     * the class.
     */
    @Override
    public synchronized List<CustomFieldEntity> getCustomFields() {
        if (customFields == null) {
            initCustomFields();
        }
        return customFields;
    }

    /**
     * With fewer than 2 stored fields, the standard event fields are put in front, saved and the
     * list reloaded by calling this method again, which stops once the store returns at least 2.
     * Then, when no employees field exists and a field of type FLD_TYPE_EVENT_DATE does, one is
     * inserted after it, saved and the list reloaded.
     */
    private static void initCustomFields() {
        customFields = CustomFieldEntity.getAll("book");
        if (customFields.size() < 2) {
            customFields.addAll(0, CustomFieldsService.getStandardFieldsForEvent());
            CustomFieldEntity.saveAll(customFields, "book");
            initCustomFields();
            return;
        }

        // Maps each field type to its last index and field, so with repeated types the later field
        // wins as the anchor.
        HashMap<Integer, Pair<Integer, CustomFieldEntity>> fieldsByType = new HashMap<>();
        boolean hasEmployeesField = false;
        for (int i = 0; i < customFields.size(); i++) {
            CustomFieldEntity field = customFields.get(i);
            if (field.fldType == CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES) {
                hasEmployeesField = true;
            }
            fieldsByType.put(field.fldType, new Pair<>(i, field));
        }
        if (hasEmployeesField) {
            return;
        }

        // the employees field is inserted right after the field of type -3
        Pair<Integer, CustomFieldEntity> anchorField = fieldsByType.get(CustomFieldEntity.FLD_TYPE_EVENT_DATE);
        if (anchorField == null) {
            return;
        }

        Context context = DBTools.getContext();
        customFields.add(anchorField.first + 1,
                new CustomFieldEntity(CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES, Integer.MIN_VALUE, anchorField.first + 1,
                        context.getString(R.string.employees) + " / " + context.getString(R.string.subjects), "employees")
                        .setHidden(false));
        CustomFieldEntity.saveAll(customFields, "book");
        customFields = CustomFieldEntity.getAll("book");
    }

    /**
     * The next getCustomFields call reloads the list and runs the setup above again.
     */
    public static void resetCustomFields() {
        customFields = null;
    }

    /**
     * Built once per booking: every defined field id starts with a null value, then
     * CustomFieldsService fills in the values stored for this booking's id.
     */
    @Override
    public Map<Integer, CustomFieldValueEntity> getCustomFieldsValues() {
        if (customFieldsValues == null) {
            customFieldsValues = new HashMap<>();
            for (CustomFieldEntity field : getCustomFields()) {
                customFieldsValues.put(field.id, null);
            }
            CustomFieldsService.fillCustomFieldsValuesByObjId(getId(), customFieldsValues);
        }
        return customFieldsValues;
    }

    /**
     * fldId has to be a decimal number, or Integer.parseInt throws NumberFormatException; a
     * missing value entity is created and put in the map before setting.
     */
    @Override
    public void setCustomFieldValue(String fldId, String value) {
        CustomFieldValueEntity fieldValue = getCustomFieldsValues().get(Integer.parseInt(fldId));
        if (fieldValue == null) {
            fieldValue = new CustomFieldValueEntity();
            fieldValue.fldId = fldId;
            getCustomFieldsValues().put(Integer.parseInt(fldId), fieldValue);
        }
        fieldValue.setValue(value);
    }

    /**
     * The persisted string is always copied, but the value map is copied, deep through fullCopy,
     * only when this booking has none loaded yet; an already loaded map stays untouched.
     */
    public void copyCustomFieldsValuesFrom(BookingSynchEntity source) {
        customValuesPersisted = source.getCustomValuesPersisted();
        if (this.customFieldsValues == null) {
            this.customFieldsValues = new HashMap<>();
            Map<Integer, CustomFieldValueEntity> sourceValues = source.getCustomFieldsValues();
            for (Integer fldId : sourceValues.keySet()) {
                CustomFieldValueEntity value = sourceValues.get(fldId);
                this.customFieldsValues.put(fldId, value == null ? null : (CustomFieldValueEntity) value.fullCopy());
            }
        }
    }

    @Override
    public String getCustomValuesPersisted() {
        return customValuesPersisted;
    }

    /**
     * A symbol for done, a different one for canceled, and "" for any other status.
     */
    public String getStatusSymbol() {
        return getStatus() == STATUS_DONE ? "\u2705" : getStatus() == STATUS_CANCELED ? "\u274c" : "";
    }

    /**
     * Gives "" when both are 0; otherwise parentheses hold "-" plus the money text of the outcome
     * and "+" plus that of the income, joined by "/" when both are present, and a zero side is
     * left out.
     */
    public String getOutcomeIncomeText() {
        if (getIncome() == 0 && getOutcome() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder("(");
        if (getOutcome() != 0) {
            out.append("-").append(MathUtils.toMoney(getOutcome()));
        }
        if (getOutcome() != 0 && getIncome() != 0) {
            out.append("/");
        }
        if (getIncome() != 0) {
            out.append("+").append(MathUtils.toMoney(getIncome()));
        }
        return out.append(")").toString();
    }

    /**
     * Cost entry for one client: money owed or paid and how many people the client brings.
     * getCount treats 0 or 1 as 1.
     */
    public static class ClientData {
        public double income, outcome;
        public int participants;

        public ClientData(double outcome, double income, int participants) {
            this.outcome = outcome;
            this.income = income;
            this.participants = participants;
        }

        public int getCount() {
            return participants <= 1 ? 1 : participants;
        }

        public void setCount(int value) {
            participants = value;
        }

        /**
         * Writes only nonzero "o" and "i" and writes "c" only above 1, so a one-person client with
         * no money gives {}.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject out = new JSONObject();
            if(outcome != 0) out.put("o", outcome);
            if(income != 0) out.put("i", income);
            if(getCount() > 1){
                out.put("c", getCount());
            }
            return out;
        }
    }

    private double getPaidByClients(){
        return 0.0;
    }

    public double getIncomeToShow() {
        double paidByClients = getPaidByClients();
        return paidByClients == 0 ? getIncome() : paidByClients;
    }

    /**
     * Reason codes tell calculateServiceAndMaterialCosts which parts to rebuild: services and
     * clients also rebuild materials, clients reuse the stored cost entries, and NONE skips the
     * bonus step.
     */
    public static final int RECALC_REASON_NONE = 0;
    public static final int RECALC_REASON_SERVICE = 1;
    public static final int RECALC_REASON_CLIENTS = 2;
    public static final int RECALC_REASON_MATERIALS = 3;
    public static final int RECALC_REASON_RECALC_INCOME = 4;

    /**
     * Clears the stored salary, then rebuilds costs according to reason. ignoreServiceCalcSettings
     * set to true keeps endDt unchanged; the "serv_calc_end" setting turned off does the same.
     * priorBooking is the state before the edit; material changes are worked out against it, and
     * without it the materials are rebuilt from the current services.
     */
    public void calculateServiceAndMaterialCosts(int reason, boolean ignoreServiceCalcSettings, boolean applyDiscount, BookingSynchEntity priorBooking) {
        resetSalary();
        // Without resolved clients, each service in turn sets the end from the start plus its own
        // duration, so the last resolved service wins: 30 and 60 minute services give start + 60
        // minutes. Costs are then zeroed and only common materials counted.
        if(getAllClientsList().size() == 0) {
            if(!ignoreServiceCalcSettings) {
                for (int i = 0; i < getAllServices().size(); i++) {
                    ServiceSynchEntity serviceSynchEntity = getServiceAt(i);
                    if(serviceSynchEntity != null){
                        endDt = getStartDt() + serviceSynchEntity.duration * 60000L;
                    }
                }
            }
            resetCosts();
            calculateIncomeOutcomeByMaterialsOnly();
            return;
        }

        ignoreServiceCalcSettings = ignoreServiceCalcSettings || !SettingsServices.getBool("serv_calc_end", true);
        boolean byPriceCat = SettingsServices.getBool("prefs_price_cat", false);
        // Service and client changes rebuild the material counts; material and income
        // recalculations keep materialsData as stored.
        boolean updateMats = reason == RECALC_REASON_SERVICE || reason == RECALC_REASON_CLIENTS;

        // The service duration is computed before any cost or material change and is applied to
        // the end time near the end.
        int durationFromServices = getEventDurationByServices(getClientsAndTheirPartnersCount(), reason == RECALC_REASON_CLIENTS);

        // When materials are rebuilt without a prior booking, the map starts empty, so the current
        // services supply every material.
        HashMap<String, JSONObject> clientMaterials = MaterialServices.materialsDataToHashMap(updateMats && priorBooking == null ? "" : materialsData);
        HashMap<String, JSONObject> clientGoods = MaterialServices.materialsDataToHashMap(goodsData);
        // Loads the cost cache from extras before any entry is rewritten, so the clients path
        // below reuses the stored per-client values.
        getClientsCosts();
        HashMap<String, ClientData> costsPerClientUpdate = new HashMap<>();

        // With neither services nor goods, the materials of services removed since the prior
        // booking are taken out, costs are zeroed and only common materials are counted.
        if (getAllServices().size() == 0 && TextUtils.isEmpty(goodsData)) {
            if(priorBooking != null && !TextUtils.isEmpty(priorBooking.materialsData)){
                removeMaterialsOfDeletedServices(priorBooking, clientMaterials);
                materialsData = MaterialServices.materialsDataHashMapToJson(clientMaterials);
            }

            resetCosts();
            calculateIncomeOutcomeByMaterialsOnly();
            return;
        }

        // Event-wide discounts apply only to a single client, so with several clients both stored
        // discount values are removed.
        if(getAllClientsList().size() > 1){
            setDiscountPercent(null);
            setDiscountValue(null);
        }

        if(updateMats) {
            // Prior services are keyed by id so that each current service adds materials only for
            // its change in count: a prior count of 2 and a new count of 3 add one service's
            // materials, and a new service adds all of its count.
            HashMap serviceCounts = priorBooking == null ? new HashMap<>() : new ConvertDataUtils<ServiceDataContainer>().toHashMap(priorBooking.getAllServices(), input -> input.id);
            removeMaterialsOfDeletedServices(priorBooking, clientMaterials);
            for(ServiceDataContainer serviceInfo : getAllServices()){
                ServiceDataContainer oldService = (ServiceDataContainer) serviceCounts.get(serviceInfo.id);

                double count = oldService != null ? (serviceInfo.getCount() - oldService.getCount()) : serviceInfo.getCount();

                updateMaterialsMap(clientMaterials, serviceInfo.getEntity(true), count);
            }
        }

        // These reasons compute a fresh cost entry for every client from the current services,
        // materials and goods, and setClientCosts then rebuilds the totals from them.
        if(reason == RECALC_REASON_SERVICE || reason == RECALC_REASON_MATERIALS || reason == RECALC_REASON_RECALC_INCOME){
            for (ClientWrapper client : allClients) {
                ClientData costData = calculateClientCosts(client.getEntity(), clientMaterials, clientGoods, byPriceCat, ignoreServiceCalcSettings, applyDiscount);
                costsPerClientUpdate.put(client.id, costData);
            }

            setClientCosts(costsPerClientUpdate);
        }
        else if(reason == RECALC_REASON_CLIENTS){
            setClientCosts(getClientsCosts());
        }

        // Only a service change writes the adjusted material counts back into materialsData.
        if(reason == RECALC_REASON_SERVICE){
            this.materialsData = MaterialServices.materialsDataHashMapToJson(clientMaterials);
        }

        //recalculate endtime
        updateDurationOnServiceCalculated(durationFromServices, ignoreServiceCalcSettings);

        // Only the stored fixed discount value is taken off the income here; the percent passed is
        // 0, and percent discounts are applied in the per-service prices.
        if(applyDiscount){
            setIncome(getDiscountedResult(getIncome(), getDiscountValue(), 0.0));
        }

        // Bonuses are recalculated after every real recalculation when the bonus feature is on.
        if(reason != RECALC_REASON_NONE && BonusServices.useBonuses()){
            BonusServices.calculateEventBonuses(this);
        }
    }

    /**
     * Does nothing without a prior booking. Each prior service whose id is no longer present has
     * its materials subtracted, scaled by its old count.
     */
    private void removeMaterialsOfDeletedServices(BookingSynchEntity priorBooking, HashMap<String, JSONObject> clientMaterials) {
        if (priorBooking != null) {//subtract materials of services that are not present anymore

            boolean serviceContains;
            for (ServiceDataContainer serviceInfo : priorBooking.getAllServices()) {

                serviceContains = false;
                for (ServiceDataContainer service : this.getAllServices()) {
                    if (TextUtils.equals(serviceInfo.id, service.id)) {
                        serviceContains = true;
                        break;
                    }
                }

                if (!serviceContains) {
                    updateMaterialsMap(clientMaterials, serviceInfo.getEntity(true), -serviceInfo.getCount());
                }
            }
        }
    }

    /**
     * Adds the totals of the common materials to the current income and outcome, which is why
     * callers zero them first, then rewrites materialsData from that filtered map.
     */
    private void calculateIncomeOutcomeByMaterialsOnly() {
        HashMap<String, JSONObject> clientMaterials = MaterialServices.materialsDataToHashMapCommonOnly(materialsData);
        double[] results = new double[2];
        MaterialServices.materialsDataToTotalOutcome(0, clientMaterials, results, 0, 0, true, null);
        setOutcome(getOutcome() + results[0]);
        setIncome(getIncome() + results[1]);

        this.materialsData = MaterialServices.materialsDataHashMapToJson(clientMaterials);
    }

    /**
     * setOutcome and setIncome may first update a single client's cost entry; passing an empty map
     * to setClientCosts then removes the "costs" extra and leaves both totals at 0.
     */
    private void resetCosts(){
        setOutcome(0);
        setIncome(0);
        setClientCosts(new HashMap<>());
    }

    /**
     * Prices one client's share. clientCount is the people this client brings and totalCount all
     * participants, at least 1. A service that depends on time is priced for its stored minutes
     * and counted once, while other services use count / totalCount; each price is multiplied by
     * clientCount. Count 4, 4 participants, a client bringing 2 and a price of 100 give 100 * 2 *
     * 4 / 4 = 200.
     */
    private ClientData calculateClientCosts(final ClientSynchEntity client, HashMap<String, JSONObject> clientMaterials, HashMap<String, JSONObject> clientGoods, Boolean byPriceCat, Boolean ignoreServiceCalcSettings, Boolean applyDiscount) {

        int clientCount = getCountOfClient(client);
        ClientData costData = new ClientData(0, 0, clientCount);
        // A null client gives an entry with zero money whose participant count reads as 1.
        if (client == null) {
            return costData;
        }

        // Null flags mean the caller left them to the settings, which are read here.
        byPriceCat = byPriceCat == null ? SettingsServices.getBool("prefs_price_cat", false) : byPriceCat;
        getEventDurationByServices(getClientsAndTheirPartnersCount(), true);

        ignoreServiceCalcSettings = ignoreServiceCalcSettings == null ? !SettingsServices.getBool("serv_calc_end", true) : ignoreServiceCalcSettings;
        applyDiscount = applyDiscount == null ? true : applyDiscount;
        // Material and goods discounts use the booking's discount percent only when their own
        // settings are also on.
        boolean applyMatDiscount = applyDiscount && SettingsServices.getBool("use_mat_discount", false);
        boolean applyGoodsDiscount = applyDiscount && SettingsServices.getBool("use_goods_discount", false);
        final int priceCat = client.getPriceCategoryId(byPriceCat);

        int totalCount = getClientsAndTheirPartnersCount();
        if(totalCount == 0) totalCount = 1;

        for (ServiceDataContainer serviceInfo : getAllServices()) {
            ServiceSynchEntity curService = serviceInfo.getEntity(true);
            if (curService != null) {
                final int intCount = curService.isDependOnTime() ? serviceInfo.getDuration() : 0;
                double[] calculated = calculateClientCosts(client, curService, byPriceCat, intCount, applyDiscount);
                double count = intCount != 0 ? 1 : serviceInfo.getCount() / totalCount;
                costData.outcome += calculated[0] * clientCount * count;
                costData.income += calculated[1] * clientCount * count;
            }
        }

        // Materials are summed in two passes, the last flag false and then true, and then the
        // goods, each scaled to this client's share of participants.
        double[] results = new double[2];
        MaterialServices.materialsDataToTotalOutcome(0, clientMaterials, results, priceCat, applyMatDiscount ? getDiscountPercent() : 0, false, null);
        costData.outcome += (results[0] * clientCount) / totalCount;
        costData.income += (results[1] * clientCount) / totalCount;

        results = new double[2];
        MaterialServices.materialsDataToTotalOutcome(0, clientMaterials, results, priceCat, applyMatDiscount ? getDiscountPercent() : 0, true, null);
        costData.outcome += results[0] * clientCount / totalCount;
        costData.income += results[1] * clientCount / totalCount;

        results = new double[2];
        MaterialServices.materialsDataToTotalOutcome(1, clientGoods, results, priceCat, applyGoodsDiscount ? getDiscountPercent() : 0, false, null);
        costData.outcome += results[0] * clientCount / totalCount;
        costData.income += results[1] * clientCount / totalCount;

        return costData;
    }

    /**
     * Puts the whole service price into the income slot and leaves the outcome slot at 0. The
     * price comes from the service for the client's price category, the booking's discount percent
     * or the client's discount, and the given minutes.
     */
    public double[] calculateClientCosts(final ClientSynchEntity client, ServiceSynchEntity service, boolean byPriceCat, int minutes, boolean applyDiscount){
        double[] result = new double[]{0.0, 0.0};

        double value = service.getCostByDuration(client.getPriceCategoryId(byPriceCat), getDiscountPercent(client), minutes, applyDiscount);
        result[1] += value;
        return result;
    }

    /**
     * A duration of 0 or less becomes 60 minutes, so a booking whose services have no duration
     * gets a one-hour end; the end is then pushed past working-time gaps when that setting is on.
     */
    private void updateDurationOnServiceCalculated(int serviceCalculatedDuration, boolean ignoreServiceCalcSettings) {
        if(ignoreServiceCalcSettings) return;//we keep end unchanged when end must be kept

        int durationMinutes = serviceCalculatedDuration <= 0 ? 60 : serviceCalculatedDuration;

        long calculatedDurationByServices = durationMinutes * 60000L;
        endDt = getStartDt() + calculatedDurationByServices;

        endDt = calculateEndDtByWorkingTimeGaps();
    }

    /**
     * A service with paymentBase above 99 adds its duration once. Any other adds count * duration,
     * with count forced to 1 when more than one person takes part: a 30 minute service with count
     * 2 gives 60 minutes for one person and 30 for three.
     */
    private int getEventDurationByServices(int participants, boolean fullCalc) {
        int durationFromServices = 0;
        for (int i = 0; i < getAllServices().size(); i++) {
            final ServiceDataContainer curDataService = getAllServices().get(i);

            ServiceSynchEntity curService = curDataService.getEntity(true);
            if(curService != null) {
                if(curService.paymentBase > 99){
                    durationFromServices += curService.duration;
                } else {
                    double count = curDataService.getCount();
                    if(participants > 1 || fullCalc){
                        count = curDataService.getCount();
                    }
                    if(participants > 1){
                        count = 1;
                    }
                    durationFromServices += count * curService.duration;
                }
            }
        }
        return durationFromServices;
    }


    /**
     * Adds a service's materials to the map, scaled by floor(updateCount). A material with
     * per-service count 2 and sum 10, already at count 1 and sum 5, with updateCount 2 gives count
     * 1 + 2 * 2 = 5 and sum 5 + 10 * 2 = 25. A negative count subtracts, and -1.5 floors to -2.
     */
    private void updateMaterialsMap(HashMap<String, JSONObject> updatingMaterials, ServiceSynchEntity curService, double updateCount){
        if(curService == null || updateCount == 0) return;

        HashMap<String, JSONObject> materialCount_MaterialsData = MaterialServices.materialsDataToHashMap(curService.materialsData);
        MaterialDA matDa = MaterialDA.getInstance();
        try {
            for (String materialId : materialCount_MaterialsData.keySet()) {
                JSONObject materialCountPrice = materialCount_MaterialsData.get(materialId);

                // Materials whose per-service count is 0 or less are skipped.
                if(materialCountPrice != null && materialCountPrice.optDouble("c", 1) > 0){
                    JSONObject data = updatingMaterials.get(materialId);
                    if(data == null){
                        data = new JSONObject();
                        data.put("c", 0.0);
                    }
                    JSONObject totalMatNotify = new JSONObject();
                    totalMatNotify.put("id", materialId);
                    int realCount = (int) Math.floor(updateCount);
                    MaterialSynchEntity material = matDa.getById(materialId);
                    // Common-expense materials are not multiplied: the larger of the current and
                    // the per-service value is kept for both count and sum.
                    boolean packAgg = material != null && material.getType() == MaterialSynchEntity.TYPE_COMMON_EXPENSE;
                    totalMatNotify.put("c", packAgg ? Math.max(data.optDouble("c", 0), materialCountPrice.optDouble("c",1)) :  (data.optDouble("c", 1) + materialCountPrice.optDouble("c",1) * realCount));
                    totalMatNotify.put("p", packAgg ? Math.max(data.optDouble("p", 0), materialCountPrice.optDouble("p",0)) :  (data.optDouble("p", 0) + materialCountPrice.optDouble("p",0) * realCount));

                    updatingMaterials.put(materialId, totalMatNotify);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Runs only for scheduled bookings when "duration_takes_gaps" is on. Uses the working periods
     * of the first schedule for the day and the first selected employee. The time the event runs
     * past the end of its first period is carried into the following periods: periods 9-12 and
     * 13-18 with an event from 11:00 to 13:00 leave 60 minutes past 12, and the event then ends at
     * 14:00.
     */
    private long calculateEndDtByWorkingTimeGaps() {
        if(startDt > DateUtils.getMaxNonScheduledTicks() && SettingsServices.getBool("duration_takes_gaps", false)) {
            try {
                DateSynchEntity schedule = DatesServices.getDates(DateUtils.getDayId(startDt), ChildAccountEntity.getSelectedFirstEmployeeIdA()).get(0);
                List dayPeriods = ScheduleSettings.getDayWorkingPeriods(schedule, true);

                long result = endDt;

                long outsideDuration = 0; // time that event takes outside of working periods
                boolean alreadyStarted = false;
                for (int periodNumber = 0; periodNumber < dayPeriods.size(); periodNumber++){
                    long[] curPeriod = (long[]) dayPeriods.get(periodNumber);
                    // Periods that end at or before the start are skipped; if the first remaining
                    // period starts at or after the end, the event sits in a gap and its end is
                    // kept.
                    if(!alreadyStarted){
                        if(curPeriod[1] <= startDt){
                            continue;//search period that contains event start time
                        }

                        if(curPeriod[0] >= endDt){
                            return result;
                        }

                        alreadyStarted = true;
                    }

                    // Leftover time is taken from each later period in turn; when it fits, the end
                    // lands inside that period.
                    if(outsideDuration > 0){
                        long periodLength = curPeriod[1] - curPeriod[0];
                        if(outsideDuration <= periodLength){
                            return curPeriod[0] + outsideDuration;
                        }
                        outsideDuration -= periodLength;
                    }
                    else if(alreadyStarted){
                        outsideDuration = endDt - curPeriod[1];
                        if(outsideDuration <= 0){//event fits into the period
                            return result;
                        }
                    }
                }
                // Leftover time beyond all periods keeps the original end, and so does any error,
                // which is saved through ErrorServices.
                return result;
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }

        return endDt;
    }

    /**
     * Wraps one entry in a map; a null cost deletes that client's stored entry, and the totals
     * become that single entry's values or 0.
     */
    public void setClientCosts(String clientId, ClientData costs) {
        HashMap<String, ClientData> value = new HashMap<>();
        value.put(clientId, costs);
        setClientCosts(value);
    }

    private static final String EXT_PROP_COSTS = "costs";

    /**
     * Parsed form of the "costs" extra, filled by getClientsCosts and cleared after each
     * setClientCosts so the next read parses the new JSON.
     */
    HashMap<String, ClientData> clientsCostsData;
    /**
     * Event totals are rebuilt from the entries in costs only. Outcome and income start at 0, and
     * each client present in both allClients and costs adds its values. A client missing from the
     * map keeps its stored JSON but adds nothing. So passing a single-client map, as setIncome
     * does, leaves the totals equal to that client's values alone.
     */
    public void setClientCosts(HashMap<String, ClientData> costs){
        outcome = 0;
        income = 0;

        // Null or empty input removes the "costs" extra and leaves both totals at 0.
        if(costs == null || costs.size() == 0) {
            getExtrasHash().remove(EXT_PROP_COSTS);
        }
        else{
            try {
                String costDataJson = getExtrasHash().get(EXT_PROP_COSTS);
                JSONObject costList = costDataJson == null ? new JSONObject() : new JSONObject(costDataJson);

                for (ClientWrapper client : allClients) {
                    // Wrappers whose entity does not resolve lose their stored entry and add
                    // nothing to the totals.
                    if(client.getEntity() == null){
                        costList.remove(client.id);//not found but present in savedCosts, must be removed
                        continue;
                    }

                    ClientData costData = costs.get(client.id);

                    // Only a key present with a null value deletes the stored entry; a missing key
                    // leaves it stored.
                    if (costData == null){
                        if(costs.containsKey(client.id)){
                            costList.remove(client.id);
                        }
                    }
                    else {
                        outcome += costData.outcome;
                        income += costData.income;
                        costData.getCount();
                        // The entry is stored under the resolved entity's id rather than the
                        // wrapper's id.
                        costList.put(client.getEntity().getId(), costData.toJSON());
                    }
                }
                getExtrasHash().put(EXT_PROP_COSTS, costList.toString());
                // Rebuilds the extras string so that getExtras and toJSON reflect the new costs.
                buildExtras();
            } catch (JSONException ignore) {
            } finally {
                clientsCostsData = null;
            }
        }
    }

    private static final String EXT_PROP_GOODS_COSTS = "goods";
    /**
     * Replaces the whole "goods" extra with entries keyed by good id holding "c", "p" and "v" from
     * array slots 0, 1 and 2, so each array needs at least 3 values.
     */
    public void setClientGoodsCosts(HashMap<Long, double[]> costs){
        try{
            JSONObject jsonHash = new JSONObject();
            for (Long id : costs.keySet()) {
                double[] costData = costs.get(id);

                JSONObject costValue = new JSONObject();
                costValue.put("c", costData[0]);
                costValue.put("p", costData[1]);
                costValue.put("v", costData[2]);
                jsonHash.put(id + "", costValue);

            }
            getExtrasHash().put(EXT_PROP_GOODS_COSTS, jsonHash.toString());
        }catch (JSONException ignore) {}
    }

    /**
     * Works only for exactly one resolved client and returns an empty map otherwise. Without a
     * stored "goods" extra the values are computed from goodsData through MaterialServices, with
     * price category -1 when price categories are off; the stored form is read back with all three
     * values required.
     */
    public HashMap<Long, double[]> getClientGoodsCosts(){
        HashMap<Long, double[]> result = new HashMap<>();

        if(getAllClientsList().size() != 1) return result;

        boolean byPriceCat = SettingsServices.getBool("prefs_price_cat", false);
        int priceCat = byPriceCat ? getAllClientsList().get(0).getPriceCategoryId(byPriceCat) : -1;
        try {
            String costDataJson = getExtrasHash().get(EXT_PROP_GOODS_COSTS);
            if (costDataJson == null) {
                MaterialServices.materialsDataToTotalOutcome(1, goodsData, new double[2], priceCat, 0, false, result);
            } else {
                JSONObject costList = new JSONObject(costDataJson);
                for(Iterator<String> it = costList.keys(); it.hasNext();){
                    String key = it.next();
                    JSONObject data = costList.getJSONObject(key);
                    result.put(Long.parseLong(key), new double[]{data.getDouble("c"), data.getDouble("p"), data.getDouble("v")});
                }
            }
        } catch (JSONException ignore) {}
        return result;
    }

    /**
     * Adds slot 1 of each good, the value stored under "p"; 0 when no goods apply.
     */
    public double getClientGoodsCost(){
        HashMap<Long, double[]> goodsHash = getClientGoodsCosts();

        if(goodsHash == null || goodsHash.size() == 0) return 0.0;

        double result = 0.0;
        for (double[] goodsData : goodsHash.values()) {
            result += goodsData[1];
        }
        return result;
    }

    /**
     * Returns null when the duration did not change or on error, "[]" when there are no services,
     * and otherwise a new services JSON, without changing this booking. Only services that depend
     * on time and have a duration change. Minutes come from integer division, so 90.5 minutes
     * count as 90. With a 60 minute service and 90 minutes, paymentBase 1 gives count 1.5 and any
     * other base gives ceil(1.5) = 2.
     */
    public String getServicesJsonUpdatedByDuration(long oldDuration, long newDuration) {
        if (oldDuration == newDuration) {
            return null;
        }

        String serviceJson = getServiceJson();
        try {
            if(TextUtils.isEmpty(serviceJson)) return new JSONArray().toString();

            JSONArray services = new JSONArray(serviceJson);

            boolean updatePerHour = true;
            for (ServiceDataContainer sdc : getAllServices()) {
                ServiceSynchEntity service = sdc.getEntity(true);
                if (service == null || !service.isDependOnTime() || service.duration == 0)
                    continue;

                if (service.paymentBase == 1) {
                    double count = newDuration / 60000L;
                    setServiceJsonDiration_private(services, service, MathUtils.round(count / service.duration, 2), count);
                } else {
                    // After the first time-dependent service of any base has been handled, later
                    // services not on base 1 are left unchanged, while base 1 services are updated
                    // every time.
                    if (!updatePerHour) {// multiple per hour services are considered as single
                        continue;
                    }
                    double count = newDuration / 60000L;
                    setServiceJsonDiration_private(services, service, (int) Math.ceil(count / service.duration), count);
                }
                updatePerHour = false;
            }

            return services.toString();
        } catch (Exception e) {
            ErrorServices.save(e, serviceJson);
            return null;
        }

    }

    /**
     * Sets "c" and the minutes "d" on every item with the service's id, so duplicate entries all
     * change.
     */
    private void setServiceJsonDiration_private(JSONArray services, ServiceSynchEntity service, double count, double clientMinutes) throws JSONException {
        for (int i = 0; i < services.length(); i++) {
            JSONObject item = services.getJSONObject(i);
            if (TextUtils.equals(item.getString("id"), service.id)) {
                item.put("c", count);
                item.put("d", clientMinutes);
            }
        }
    }

    /**
     * Applies the single client's discount for the start date: 200 with 10 % gives 200 * 90 / 100
     * = 180. With no client or several clients the value is returned unchanged.
     */
    public double applyDiscount(double value, boolean byPriceCat){
        if(getClientsCount() == 1) {
            ClientSynchEntity client = getClientAt(0);
            return value * (100 - client.getDiscount(byPriceCat, getStartDt())) / 100;
        }

        return value;
    }

    /**
     * Puts the start one tick below the non-scheduled limit, so isNonScheduled is true, and makes
     * the booking zero-length with no date and time.
     */
    public void initNonScheduled(){
        startDt = DateUtils.getMaxNonScheduledTicks() - 1;
        endDt = getStartDt();
        eventType = EVENT_TYPE_NO_DATE_NO_TIME;
    }

    public boolean isDone() {
        return getStatus() == STATUS_DONE;
    }

    public boolean isCanceled() {
        return getStatus() == STATUS_CANCELED;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor(){
        return getColor(false);
    }

    /**
     * Unless ignored, a status color from settings wins, -1 meaning unset: done, then canceled,
     * then an online order marked by the "order" extra. Next come the explicit color, then the
     * calendar color for original calendar events, then the cached service color, which falls back
     * to the default service color when services exist and the default event color otherwise.
     */
    public int getColor(boolean ignoreStatusColor){

        if(!ignoreStatusColor){
            int statusColor = -1;
            if (isDone()) {
                statusColor = SettingsServices.getInt("color_done", -1);
            } else if (isCanceled()) {
                statusColor = SettingsServices.getInt("color_cancel", -1);
            } else if (!TextUtils.isEmpty(getOrder())) {
                statusColor = SettingsServices.getInt("color_online", -1);
            }

            if (statusColor != -1) {
                return statusColor;
            }
        }

        if (color != COLOR_NOT_DEFINED) {
            return color;
        }

        if (isOriginalGoogleCalEvent()) {
            return SettingsServices.getGoogleCalendarColor();
        }

        if (_calculatedColor != COLOR_NOT_DEFINED) {
            return _calculatedColor;
        }

        _calculatedColor = ServiceServices.getColor(getAllServices());
        if (_calculatedColor == COLOR_NOT_DEFINED) {
            _calculatedColor = getAllServices().size() > 0 ? SettingsServices.getDefaultServiceColor() : SettingsServices.getDefaultEventColor();
        }

        return _calculatedColor;
    }

    /**
     * Built once and cached. With the "widget_service_color" setting on and services present, the
     * main color comes first, followed by the service colors in order with duplicates removed;
     * otherwise only the main color. resetColor does not clear this cache.
     */
    public int[] getDrawColors(){
        if(_drawColors == null){
            int mainColor = getColor(false);
            if(getAllServices().size() == 0 || !SettingsServices.getBool("widget_service_color", false)){
                _drawColors = new int[]{mainColor};
            }
            else{
                List<Integer> colors = ServiceServices.getAllColors(getAllServices());
                if(colors == null || colors.size() == 0){
                    _drawColors = new int[]{mainColor};
                }
                else {
                    if(mainColor != colors.get(0)){
                        colors.add(0, mainColor);
                    }
                    //remove duplicates
                    ArrayList<Integer> uniqColors = new ArrayList<>();
                    for(int item : colors){
                        if(!uniqColors.contains(item)) uniqColors.add(item);
                    }

                    _drawColors = ArrayUtils.toPrimitive(uniqColors.toArray(new Integer[uniqColors.size()]));
                }
            }
        }
        return _drawColors;
    }

    public void resetColor() {
        _calculatedColor = COLOR_NOT_DEFINED;
    }


    /**
     * Whole minutes, truncated: 90.5 minutes give 90.
     */
    public int getDurationMinutes(){
        return (int) ((endDt - getStartDt()) / 60000L);
    }
    /**
     * Milliseconds between start and end, cast to int.
     */
    public int getDuration(){
        return (int) ((endDt - getStartDt()));
    }

    /**
     * Only for exactly one client: the greeting string, the client's appeal after a space when
     * set, and "!". With any other client count the text is empty.
     */
    @Override
    public String getAppeal() {
        StringBuilder result = new StringBuilder();
        if (getClientsCount() == 1) {
            ClientSynchEntity client = getClientAt(0);
            result.append(DBTools.getContext().getResources().getString(R.string.email_start_text));
            if (!TextUtils.isEmpty(client.appeal)) {
                result.append(" ").append(client.appeal);
            }
            result.append("!");
        }

        return result.toString();
    }
    /**
     * Comments and result, separated by an empty line when both are present.
     */
    @Override
    public String getShareFullText() {
        StringBuilder out = new StringBuilder();
        if (!TextUtils.isEmpty(comments)) {
            if (out.length() > 0) {
                out.append("\n").append("\n");
            }
            out.append(comments);
        }
        if (!TextUtils.isEmpty(result)) {
            if (out.length() > 0) {
                out.append("\n").append("\n");
            }
            out.append(result);
        }

        return out.toString();
    }
    /**
     * null when there are no clients, otherwise the non-empty emails of the clients, which may be
     * an empty array.
     */
    @Override
    public String[] getShareEmail() {
        if (getClientsCount() == 0) {
            return null;
        } else {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < getClientsCount(); i++) {
                String email = getClientAt(i).getEmail();
                if (!TextUtils.isEmpty(email)) {
                    out.add(email);
                }
            }
            return out.toArray(new String[out.size()]);
        }
    }
    @Override
    public String getShareShortDescription() {
        StringBuilder out = new StringBuilder();
        out.append(DateUtils.toShortDateTime(getStartDt()));
        if (!TextUtils.isEmpty(title)) {
            out.append(": ").append(title);
        }
        return out.toString();
    }

    /**
     * Attachments are stored as a JSON object mapping each path to its drive id; an empty list
     * stores "", a repeated path keeps the last value, and on error the old text stays.
     */
    @Override
    public void setAttachmentsList(List<Pair<String, String>> list) {
        if (list.size() == 0) {
            setAttachments("");
        } else {
            try {
                JSONObject data = new JSONObject();
                for (Pair<String, String> item : list) {
                    data.put(item.first, item.second);
                }
                setAttachments(data.toString());
            } catch (Exception e) {}
        }
    }

    /**
     * The first attachment whose key is contained in path gets the drive id, and the whole list is
     * stored again; no match changes nothing.
     */
    @Override
    public void setAttachmentDriveId(String path, String driveId) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(driveId)) {
            return;
        }
        List<Pair<String, String>> attachmentsList = getAttachmentsList();
        Log.d("GNOM_IMG", "ImageViewerHelper_setAttachDriveId, " + attachmentsList.size() + " $ " + driveId);
        for (int i = 0; i < attachmentsList.size(); i++) {
            Pair<String, String> item = attachmentsList.get(i);
            if (path.contains(item.first)) {
                attachmentsList.set(i, new Pair<>(item.first, driveId));
                setAttachmentsList(attachmentsList);
                return;
            }
        }
    }

    /**
     * Writes only the attachments text of this booking's id to storage.
     */
    @Override
    public void updateAttachments() {
        BookingDA.getInstance().updateAttachments(id, attachments);
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getAttachments() {
        return attachments;
    }

    /**
     * Reads the JSON object form; when that fails the text is read as ';'-separated ids with empty
     * drive ids.
     */
    @Override
    public List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> out = new ArrayList<>();
        Log.d("GNOM_IMG", "ImageViewerHelper_GetAttachemntList:" + attachments);
        if (TextUtils.isEmpty(attachments)) {
            return out;
        }
        try {
            JSONObject data = new JSONObject(getAttachments());
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.add(new Pair<>(key, data.optString(key, "")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // older format: ids separated by ';'
            try {
                for (String item : Arrays.asList(TextUtilsExt.split(attachments, ";"))) {
                    out.add(new Pair<>(item, ""));
                }
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Matches when this title contains the other title and both times are equal.
     */
    public boolean equalsToGoogleCal(BookingSynchEntity other) {
        return title != null && title.contains(other.title) && getStartDt() == other.getStartDt()
                && endDt == other.endDt;
    }

    /**
     * Built from the "geo" extra, which holds "t" (required), "a", "g" and "f" (1 for the flag);
     * with no extra an empty object is cached. When parsing fails nothing is cached, null is
     * returned and the next call tries again.
     */
    @Override
    public GeoObject getGeoObject() {
        if (geoObject == null) {
            String propertyValue = getExtrasHash().get("geo");
            if (propertyValue == null) {
                if (geoObject == null) {
                    geoObject = new GeoObject();
                }
                return geoObject;
            }

            try {
                JSONObject data = new JSONObject(propertyValue);
                geoObject = new GeoObject(
                        data.getString("t"),
                        data.optDouble("a", 0.0),
                        data.optDouble("g", 0.0),
                        data.optInt("f", 0) == 1);
            } catch (JSONException e) {
                ErrorServices.save(e);
            }
        }
        return geoObject;

    }
    /**
     * Each setter changes the cached object and then writes it back into the "geo" extra through
     * updateGeoObject.
     */
    @Override
    public void updateGeoObject(String address, double lat, double lng) {
        GeoObject info = getGeoObject();

        info.text = address;
        info.lat = lat;
        info.lng = lng;
        updateGeoObject();

    }
    /**
     * Reads "t", "a" and "g"; org.json's optDouble gives NaN for a missing number. Invalid JSON
     * leaves the old values, which are still written back.
     */
    public void updateGeoObjectFromJSON(String geoObject) {
        GeoObject info = getGeoObject();

        if(!TextUtils.isEmpty(geoObject)) {
            try {
                JSONObject data = new JSONObject(geoObject);
                info.text = data.optString("t");
                info.lat = data.optDouble("a");
                info.lng = data.optDouble("g");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateGeoObject();
    }
    public void setGeoObject(GeoObject geoObject) {
        GeoObject info = getGeoObject();

        info.text = geoObject.text;
        info.lat = geoObject.lat;
        info.lng = geoObject.lng;
        updateGeoObject();
    }

    @Override
    public void updateGeoObject(String address) {
        getGeoObject().text = address;
        updateGeoObject();
    }

    /**
     * An empty object removes the "geo" extra; otherwise text, latitude and longitude are written
     * under "t", "a" and "g".
     */
    public synchronized void updateGeoObject() {
        if (getGeoObject().isEmpty()) {
            getExtrasHash().remove("geo");
        }
        else {
            JSONObject data = new JSONObject();
            fillGeoJSON(data, getGeoObject());
            getExtrasHash().put("geo", data.toString());
        }
    }

    private void fillGeoJSON(JSONObject result, GeoObject info) {
        try {
            result.put("t", info.getText());
            result.put("a", info.getLatitude());
            result.put("g", info.getLongitude());
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Rebuilds the extras first so the Parcel holds the current extras string, then copies by
     * writing to and reading from a Parcel through CREATOR. The recurring rule is loaded and
     * custom field values copied afterwards, since neither the rule lookup nor the value map
     * travels in the Parcel. The Parcel is recycled before returning.
     */
    @Override
    public BaseSynchEntity fullCopy(){
        buildExtras();
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(this);
        parcel.setDataPosition(0);
        BookingSynchEntity result = (BookingSynchEntity) parcel.readValue(BookingSynchEntity.class.getClassLoader());
        if(result != null) {
            result.getRecurringEntity();//init
            result.copyCustomFieldsValuesFrom(this);
        }
        parcel.recycle();
        return result;
    }

    public boolean isOriginalGoogleCalEvent() {
        return "original_gc_event".equals(_gcReferenceId);
    }

    /**
     * True when there are clients, the booking is done or canceled, and client balance tracking is
     * on.
     */
    public boolean preventChange(){
        return getClientsCount() != 0 && (isDone() || isCanceled()) && SettingsServices.getUseBalance() != ClientBalanceServices.TYPE_NONE;
    }

    /**
     * Same condition as preventChange; the balance check is repeated first.
     */
    public boolean preventDelete(){
        if(SettingsServices.getUseBalance() == ClientBalanceServices.TYPE_NONE) return false;
        return preventChange();
    }

    /**
     * Replaces the notifications with the list, added from last to first, so their order is
     * reversed. Group services drop "send now" notifications. An unprocessed online order that is
     * not a group service gets a "send now" SMS when the list has none; entries matching an
     * existing one are skipped by addNotification.
     */
    public void initNotifications(List<NotificationEntity> list) {
        clearNotifications();
        boolean groupService = isGroupService();
        boolean hasSendNow = false;
        boolean addSendNow = !groupService && isUnprocessedOrder();
        for (int i = list.size() - 1; i >= 0; i--) {
            NotificationEntity notification = list.get(i);
            if (notification.isSendNow()) {
                if (groupService) {
                    continue;
                }
                hasSendNow = true;
            }
            addNotification(notification);
        }
        if (addSendNow && !hasSendNow) {
            addNotification(NotificationEntity.buildSmsNow());
        }
    }

    /**
     * Walks backwards so removals do not skip entries; each removal serializes the list again.
     */
    public void removeNotificationForNow() {
        for (int i = getNotifications().size() - 1; i >= 0; i--) {
            if (getNotifications().get(i).isSendNow()) {
                removeNotification(i);
            }
        }
    }

    /**
     * The title is replaced in every case, and becomes "" when the header has none; with titleOnly
     * an empty list returns at once. Other fields change only when the header gives a non-empty or
     * nonzero value. The returned names cover outcome, income and notifications that changed, for
     * display. With useNotifications the current notifications are cleared even when the header
     * brings none.
     */
    public List<String> applyHeader(Context context, EventHeader header, boolean titleOnly) {
        title = TextUtils.isEmpty(header.getTitle()) ? "" : header.getTitle();
        List<String> changed = new ArrayList<>();
        if (titleOnly) {
            return changed;
        }
        if (!TextUtils.isEmpty(header.comment)) {
            comments = header.comment;
        }
        if (!TextUtils.isEmpty(header.address)) {
            updateGeoObject(header.address);
        }
        if (!TextUtils.isEmpty(header.employeeIds)) {
            setEmployeeIds(header.employeeIds);
        }
        if (header.outcome != 0 && getOutcome() != header.outcome) {
            setOutcome(header.outcome);
            changed.add(context.getString(R.string.event_outcome_text));
        }
        if (header.income != 0 && getIncome() != header.income) {
            setIncome(header.income);
            changed.add(context.getString(R.string.event_income_text));
        }
        if (header.isWebIgnore) {
            eventType = EVENT_TYPE_REGULAR_NOWEB;
        }
        String notificationsString = header.getNotificationsString();
        if (header.useNotifications) {
            clearNotifications();
            if (!TextUtils.isEmpty(notificationsString)) {
                ArrayList<NotificationEntity> headerNotifications = NotificationEntity.getNotificationsListFromString(notificationsString);
                if (headerNotifications != null && headerNotifications.size() > 0) {
                    initNotifications(headerNotifications);
                    changed.add(context.getString(R.string.list_of_sms));
                }
            }
        }
        if (header.getColor() != 0) {
            color = header.getColor();
        }
        return changed;
    }

    /**
     * Builds invoice JSON: "b" booking id, "c" client id, "d" end date, "i" items with name "n",
     * count "c" and price "p", "dc" discount, "bf" booking fields and "cf" client fields. The
     * first resolved client is used; when none resolves, the null access is caught and the object
     * is returned holding only "b".
     */
    public JSONObject getInvoiceData() {
        JSONObject invoice = new JSONObject();
        HashMap<String, JSONObject> materials = MaterialServices.materialsDataToHashMap(materialsData);
        HashMap<String, JSONObject> goods = MaterialServices.materialsDataToHashMap(goodsData);
        boolean byPriceCat = SettingsServices.getBool("prefs_price_cat", false);
        ClientSynchEntity client = null;
        for (ClientWrapper clientWrapper : allClients) {
            if (clientWrapper == null) {
                continue;
            }
            client = clientWrapper.getEntity();
            if (client != null) {
                break;
            }
        }
        try {
            JSONArray items = new JSONArray();
            invoice.put("b", id);
            invoice.put("c", client.id);
            invoice.put("d", DateUtils.format(endDt, "yyyyMMdd"));
            int priceCat = client.getPriceCategoryId(byPriceCat);
            // With no services, materials or goods, a placeholder service carrying the whole
            // income and the result text is added to this booking, and servicesJson is rewritten
            // to include it.
            if (getAllServices().size() == 0 && materials.size() == 0 && goods.size() == 0) {
                // no items: the whole income is put as a single line
                ServiceSynchEntity dummy = new ServiceSynchEntity();
                dummy.income = getIncome();
                dummy.title = result;
                getAllServices().add(new ServiceDataContainer("dummy", 1.0, 0, dummy));
                updateServiceIdsString();
            }
            double total = 0.0;
            for (ServiceDataContainer serviceInfo : getAllServices()) {
                ServiceSynchEntity service = serviceInfo.getEntity(true);
                if (service != null && !TextUtils.isEmpty(service.title)) {
                    // A service that depends on time is listed once at its price for the event's
                    // duration; others use their count at the unit price, with no extra discount
                    // passed.
                    double count = !service.isDependOnTime() ? serviceInfo.getCount() : 1.0;
                    JSONObject item = new JSONObject();
                    item.putOpt("n", service.title);
                    item.put("c", count);
                    double price = service.getCostByDuration(priceCat, 0.0, getDurationMinutes(), true);
                    item.put("p", price);
                    items.put(item);
                    total += price * count;
                }
            }
            MaterialDA matDa = MaterialDA.getInstance();
            for (String materialId : materials.keySet()) {
                MaterialSynchEntity material = matDa.getById(materialId);
                // Only payable materials are invoiced. A stored sum "p" above -1 gives the unit
                // price as sum / count, so 30 for 3 gives 10; otherwise the catalog cost or the
                // price for the client's category is used.
                if (material != null && material.includedType == MaterialSynchEntity.TYPE_PAYABLE) {
                    JSONObject data = materials.get(materialId);
                    double count = data.optDouble("c", 1.0);
                    if (count != 0) {
                        double sum = data.optDouble("p", 0.0);
                        double price = MathUtils.round(sum > -1 ? sum / count
                                : priceCat == -1 ? material.cost : material.getPriceByPriceCategory(priceCat), 2);
                        JSONObject item = new JSONObject();
                        item.putOpt("n", material.name);
                        item.put("c", count);
                        item.put("p", price);
                        items.put(item);
                        total += sum;
                    }
                }
            }
            for (String goodId : goods.keySet()) {
                MaterialSynchEntity good = matDa.getById(goodId);
                if (good != null) {
                    JSONObject data = goods.get(goodId);
                    double count = data.optDouble("c", 1.0);
                    double sum = data.optDouble("p", 0.0);
                    double price = MathUtils.round(sum > -1 ? sum / count : good.cost, 2);
                    JSONObject item = new JSONObject();
                    item.putOpt("n", good.name);
                    item.put("c", count);
                    item.put("p", price);
                    items.put(item);
                    total += sum;
                }
            }
            invoice.put("i", items);
            // Discount is the item total minus the income, rounded and at least 0: items worth 250
            // with income 225 give 25.
            invoice.put("dc", Math.max(0.0, MathUtils.round(total - getIncome(), 2)));

            JSONObject bookingFields = new JSONObject();
            Map<Integer, CustomFieldValueEntity> bookingValues = getCustomFieldsValues();
            for (CustomFieldEntity field : getCustomFields()) {
                JSONObject fieldData = new JSONObject();
                // Keys join field id and type with '_' and turn '-' into '_', so field 5 of type
                // -3 gives "5__3".
                String key = String.valueOf(field.id) + "_" + String.valueOf(field.fldType).replace("-", "_");
                // Positive types are user fields with stored values; negative types are built-in
                // fields filled from booking data, and other negative types are left out.
                if (field.fldType > 0) {
                    fillCustomValue(bookingValues, field, fieldData);
                    bookingFields.put(key, fieldData);
                    continue;
                }
                if (field.fldType == CustomFieldEntity.FLD_TYPE_EVENT_TITLE) {
                    fieldData.put("t", "s");
                    fieldData.put("v", title);
                    bookingFields.put(key, fieldData);
                    continue;
                }
                if (field.fldType == CustomFieldEntity.FLD_TYPE_EVENT_DATE) {
                    fieldData.put("t", "dt");
                    fieldData.put("v", getStartDt());
                    bookingFields.put(key, fieldData);
                    continue;
                }
                if (field.fldType == CustomFieldEntity.FLD_TYPE_EVENT_COMMENT) {
                    fieldData.put("t", "s");
                    fieldData.put("v", comments);
                    bookingFields.put(key, fieldData);
                }
            }
            invoice.put("bf", bookingFields);

            JSONObject clientFields = new JSONObject();
            Map<Integer, CustomFieldValueEntity> clientValues = client.getCustomFieldsValues();
            for (CustomFieldEntity field : client.getCustomFields()) {
                JSONObject fieldData = new JSONObject();
                String key = String.valueOf(field.id) + "_" + String.valueOf(field.fldType).replace("-", "_");
                if (field.fldType > 0) {
                    fillCustomValue(clientValues, field, fieldData);
                    clientFields.put(key, fieldData);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_TITLE) {
                    fieldData.put("t", "s");
                    fieldData.put("v", client.name);
                    clientFields.put(key, fieldData);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_PHONE) {
                    fieldData.put("t", "s");
                    fieldData.put("v", client.phone);
                    clientFields.put(key, fieldData);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT) {
                    fieldData.put("t", "s");
                    fieldData.put("v", client.descr);
                    clientFields.put(key, fieldData);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT) {
                    fieldData.put("t", "i");
                    fieldData.put("v", client.getDiscount());
                    clientFields.put(key, fieldData);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE) {
                    fieldData.put("t", "m");
                    fieldData.put("v", client.bSum);
                    clientFields.put(key, fieldData);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA) {
                    fieldData.put("t", "s");
                    fieldData.put("v", client.getEmail());
                    clientFields.put(key, fieldData);
                }
            }
            invoice.put("cf", clientFields);
            return invoice;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return invoice;
    }

    /**
     * Sets the export type "t" and value "v". A positive date is shifted by the zone's raw offset,
     * without daylight saving; a location gives its text; anything else its raw text; an empty
     * value gives "". Errors are saved through ErrorServices and "v" may be missing.
     */
    private void fillCustomValue(Map<Integer, CustomFieldValueEntity> values, CustomFieldEntity field, JSONObject out)
            throws JSONException {
        try {
            CustomFieldValueEntity value = values.get(field.id);
            out.put("t", CustomFieldsService.customFldTypeToExportType(field.fldType));
            if (value != null && !TextUtils.isEmpty(value.getValue())) {
                if (field.fldType == CustomFieldEntity.FLD_TYPE_DATE) {
                    long date = GUIUtils.safeParseL(value.getValue(), 0L);
                    out.put("v", date > 0 ? date + DateUtils.getCurrentTimeZone().getRawOffset() : date);
                } else if (field.fldType == CustomFieldEntity.FLD_TYPE_LOCATION) {
                    out.put("v", GoogleMapHelper.parse(value.getValue()).getText());
                } else {
                    out.put("v", value.getValue());
                }
            } else {
                out.put("v", "");
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * A fixed discount value is shown as is. A percent is turned into an amount from the already
     * discounted income: income 90 at 10 % gives 90 * 10 / 90 = 10. Otherwise "0".
     */
    private String getDiscountForInvoice() {
        double discountValue = getDiscountValue();
        if (discountValue != 0) {
            return MathUtils.toMoney(discountValue);
        }
        double discountPercent = getDiscountPercent();
        if (discountPercent != 0) {
            return MathUtils.toMoney(getIncome() * discountPercent / (100.0 - discountPercent));
        }
        return "0";
    }

    /**
     * Column order must match getValues: getValues fills the Services, Materials, Income and
     * Outcome columns by their fixed positions 4 to 7. Timed bookings export start and end as
     * date-time, others as date; creator columns appear only when child accounts exist; custom
     * fields with negative types are left out.
     */
    @Override
    public IExportable.ICell[] getHeaders(Context context) {
        List<IExportable.ICell> headers = new ArrayList<>();
        headers.add(ExportUtils.getCell("Start", eventType % 10 == 0 ? "dt" : "d", "b"));
        headers.add(ExportUtils.getCell("End", eventType % 10 == 0 ? "dt" : "d", "b"));
        headers.add(ExportUtils.getCell("Title", "s", "b"));
        headers.add(ExportUtils.getCell("Participants", "s", "b"));
        headers.add(ExportUtils.getCell("Services", "s", "b"));
        headers.add(ExportUtils.getCell("Materials\\Goods", "s", "b"));
        headers.add(ExportUtils.getCell("Income", "m", "b"));
        headers.add(ExportUtils.getCell("Outcome", "m", "b"));
        headers.add(ExportUtils.getCell("Address", "s", "b"));
        headers.add(ExportUtils.getCell("Cancelled", "b", "b"));
        headers.add(ExportUtils.getCell("Finished", "b", "b"));
        headers.add(ExportUtils.getCell("Result", "s", "b"));
        if (ChildAccountEntity.hasItems()) {
            headers.add(ExportUtils.getCell("Created By", "s", "b"));
            headers.add(ExportUtils.getCell("Created", "dt", "b"));
        }
        headers.add(ExportUtils.getCell("Comments", "s", "b"));
        for (CustomFieldEntity field : getCustomFields()) {
            if (field.fldType < 0) {
                continue;
            }
            headers.add(ExportUtils.getCell(field.getTitle(),
                    CustomFieldsService.customFldTypeToExportType(field.fldType), "b"));
        }
        return headers.toArray(new IExportable.ICell[headers.size()]);
    }

    /**
     * The first row holds the booking itself; after it come one row per service, material and
     * good, each a blank row of the same width with only its own columns filled. Dates are shifted
     * by the zone offset at each instant, and non-scheduled dates are left blank. Phones are added
     * to names unless the current account's isMarketolog() is true.
     */
    @Override
    public List<IExportable.ICell[]> getValues(Context context) {
        List<IExportable.ICell[]> rows = new ArrayList<>();
        GeoObject geo = getGeoObject();
        HashMap<String, JSONObject> materials = MaterialServices.materialsDataToHashMap(materialsData);
        HashMap<String, JSONObject> goods = MaterialServices.materialsDataToHashMap(goodsData);
        boolean byPriceCat = SettingsServices.getBool("prefs_price_cat", false);
        List<IExportable.ICell> mainRow = new ArrayList<>();
        // Non-scheduled dates export as blank; others are shifted by the zone offset at that instant.
        mainRow.add(ExportUtils.getCell(startDt <= DateUtils.getMaxNonScheduledTicks() ? ""
                : String.valueOf(startDt + DateUtils.getCurrentTimeZone().getOffset(startDt)), "", ""));
        mainRow.add(ExportUtils.getCell(endDt <= DateUtils.getMaxNonScheduledTicks() ? ""
                : String.valueOf(endDt + DateUtils.getCurrentTimeZone().getOffset(endDt)), "", ""));
        mainRow.add(ExportUtils.getCell(title, "", ""));
        // Service, materials and goods columns stay blank on the main row and are filled on the
        // detail rows below it.
        mainRow.add(ExportUtils.getCell(getClientsNamesExport(context, !ChildAccountEntity.getCurrent().isMarketolog()),
                "", ""));
        mainRow.add(ExportUtils.getCell());
        mainRow.add(ExportUtils.getCell());
        mainRow.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", getIncome()), "", "b"));
        mainRow.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", getOutcome()), "", "b"));
        mainRow.add(ExportUtils.getCell(geo == null ? "" : geo.getText(), "", ""));
        mainRow.add(ExportUtils.getCell(String.valueOf(isCanceled()), "", ""));
        mainRow.add(ExportUtils.getCell(String.valueOf(isDone()), "", ""));
        mainRow.add(ExportUtils.getCell(result, "", ""));
        if (ChildAccountEntity.hasItems()) {
            mainRow.add(ExportUtils.getCell(ChildAccountEntity.getNameById(creatorId), "", ""));
            String created = createdDt == 0 ? "" : String.valueOf(createdDt + DateUtils.getCurrentTimeZone().getOffset(createdDt));
            mainRow.add(ExportUtils.getCell(created, "", ""));
        }
        mainRow.add(ExportUtils.getCell(comments, "", ""));
        Map<Integer, CustomFieldValueEntity> fieldValues = getCustomFieldsValues();
        for (CustomFieldEntity field : getCustomFields()) {
            if (field.fldType < 0) {
                continue;
            }
            CustomFieldValueEntity value = fieldValues.get(field.id);
            if (value != null && !TextUtils.isEmpty(value.getValue())) {
                if (field.fldType == CustomFieldEntity.FLD_TYPE_DATE) {
                    long date = GUIUtils.safeParseL(value.getValue(), 0L);
                    if (date == 0) {
                        mainRow.add(ExportUtils.getCell());
                        continue;
                    }
                    mainRow.add(ExportUtils.getCell(String.valueOf(date
                            + DateUtils.getCurrentTimeZone().getOffset(date)), "", ""));
                    continue;
                }
                mainRow.add(ExportUtils.getCell(value.getValue(), "", ""));
                continue;
            }
            mainRow.add(ExportUtils.getCell());
        }
        rows.add(mainRow.toArray(new IExportable.ICell[mainRow.size()]));

        ClientSynchEntity client = null;
        for (ClientWrapper clientWrapper : allClients) {
            if (clientWrapper == null) {
                continue;
            }
            client = clientWrapper.getEntity();
            if (client != null) {
                break;
            }
        }
        // The first resolved client sets the price category, -1 without one.
        int priceCat = client == null ? -1 : client.getPriceCategoryId(byPriceCat);
        for (ServiceDataContainer serviceInfo : getAllServices()) {
            ServiceSynchEntity service = serviceInfo.getEntity(true);
            if (service != null && !TextUtils.isEmpty(service.title)) {
                // Service rows fill the Services, Income and Outcome columns, with outcome 0;
                // without a client the plain service income is the price. The description uses the
                // default locale, unlike the Locale.US amounts.
                IExportable.ICell[] cells = new IExportable.ICell[mainRow.size()];
                Arrays.fill(cells, ExportUtils.getCell());
                double count = serviceInfo.getCount();
                double price = client == null ? service.income
                        : service.getCostByDuration(priceCat, getDiscountPercent(client), getDurationMinutes(), true);
                cells[4] = ExportUtils.getCell(String.format("%s %.1fx%.2f", service.title, count, price), "", "");
                cells[6] = ExportUtils.getCell(String.format(Locale.US, "%.2f", price * count), "", "");
                cells[7] = ExportUtils.getCell(String.format(Locale.US, "%d", 0), "", "");
                rows.add(cells);
            }
        }

        MaterialDA matDa = MaterialDA.getInstance();
        PriceCategory priceCategory;
        if (byPriceCat && getClientAt(0) != null) {
            priceCategory = getClientAt(0).getPriceCategory(true);
        } else {
            priceCategory = null;
        }
        // Materials with count 0 are skipped. A stored sum above -1 gives the unit price;
        // otherwise the unit price comes from the cost or the first client's price category and
        // the sum is price times count. Income counts only for payable materials, and outcome is
        // the prime cost times count.
        for (String materialId : materials.keySet()) {
            MaterialSynchEntity material = matDa.getById(materialId);
            if (material != null) {
                JSONObject data = materials.get(materialId);
                double count = data.optDouble("c", 1.0);
                if (count == 0) {
                    continue;
                }
                double sum = data.optDouble("p", 0.0);
                double price;
                if (sum > -1) {
                    price = sum / count;
                } else {
                    price = priceCategory == null ? material.cost : material.getPriceByPriceCategory(priceCategory.id);
                    sum = price * count;
                }
                IExportable.ICell[] cells = new IExportable.ICell[mainRow.size()];
                Arrays.fill(cells, ExportUtils.getCell());
                double primeSum = material.prime * count;
                cells[5] = ExportUtils.getCell(material.name
                        + (count != 1 ? ", " + count + "x" + TextUtilsExt.toMoneyText(price) : ""), "", "");
                cells[6] = ExportUtils.getCell(String.format(Locale.US, "%.2f",
                        material.includedType != MaterialSynchEntity.TYPE_PAYABLE ? 0.0 : sum), "", "");
                cells[7] = ExportUtils.getCell(String.format(Locale.US, "%.2f", primeSum), "", "");
                rows.add(cells);
            }
        }
        for (String goodId : goods.keySet()) {
            MaterialSynchEntity good = matDa.getById(goodId);
            if (good != null) {
                JSONObject data = goods.get(goodId);
                double count = data.optDouble("c", 1.0);
                double sum = data.optDouble("p", 0.0);
                double price;
                double total;
                // Goods prices pass through applyDiscount, so a single client's discount lowers
                // both unit price and total; without a stored sum the total uses the category
                // price while the unit price uses the plain cost.
                if (sum > -1) {
                    price = applyDiscount(sum / count, byPriceCat);
                    total = applyDiscount(sum, byPriceCat);
                } else {
                    total = applyDiscount((priceCategory == null ? good.cost
                            : good.getPriceByPriceCategory(priceCategory.id)) * count, byPriceCat);
                    price = applyDiscount(good.cost, byPriceCat);
                }
                IExportable.ICell[] cells = new IExportable.ICell[mainRow.size()];
                Arrays.fill(cells, ExportUtils.getCell());
                cells[5] = ExportUtils.getCell(good.name
                        + (count != 1 ? ", " + count + "x" + price : ""), "", "");
                cells[6] = ExportUtils.getCell(String.format(Locale.US, "%.2f", total), "", "");
                cells[7] = ExportUtils.getCell(String.format(Locale.US, "%.2f", good.prime * count), "", "");
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * Used by the Parcel round trip in fullCopy and whenever a booking travels in an Intent or
     * Bundle.
     */
    public static final Creator<BookingSynchEntity> CREATOR = new Creator<BookingSynchEntity>() {
        @Override
        public BookingSynchEntity createFromParcel(Parcel in) {
            return new BookingSynchEntity(in);
        }

        @Override
        public BookingSynchEntity[] newArray(int size) {
            return new BookingSynchEntity[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, so both must change together. setOutcome
     * and setIncome run while the client list is still empty, so they only assign and touch no
     * cost entry. Custom field values and the transient list fields are not in the Parcel.
     */
    protected BookingSynchEntity(Parcel in) {
        id = in.readString();
        title = in.readString();
        startDt = in.readLong();
        endDt = in.readLong();
        comments = in.readString();
        setStatus(in.readInt());
        _gcReferenceId = in.readString();
        _isNew = in.readInt() == 1;
        materialsData = in.readString();
        goodsData = in.readString();
        setOutcome(in.readDouble());
        setIncome(in.readDouble());
        eventType = in.readInt();
        payStatus = in.readInt();
        recurringId = in.readLong();
        recurringEntity = in.readParcelable(RecurringEntity.class.getClassLoader());
        notificationData = in.readString();
        isVirtual = in.readInt() == 1;
        isNotificationCreated = in.readInt() == 1;
        result = in.readString();
        setExtras(in.readString());
        color = in.readInt();
        allClients = new ArrayList<>();
        Collections.addAll(allClients, in.createTypedArray(ClientWrapper.CREATOR));
        allNotes = new ArrayList<>();
        Collections.addAll(allNotes, in.createTypedArray(NoteWrapper.CREATOR));
        setServicesJson(in.readString());
        attachments = in.readString();
        employeeIds = in.readString();
        creatorId = in.readInt();
        createdDt = in.readLong();
        rowVersion = in.readLong();
        initialJson = in.readString();
        customValuesPersisted = in.readString();
    }

    /**
     * Any field added here must be read at the same place in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeLong(getStartDt());
        dest.writeLong(endDt);
        dest.writeString(comments);
        dest.writeInt(getStatus());
        dest.writeString(_gcReferenceId);
        dest.writeInt(_isNew ? 1 : 0);
        dest.writeString(materialsData);
        dest.writeString(goodsData);
        dest.writeDouble(getOutcome());
        dest.writeDouble(getIncome());
        dest.writeInt(eventType);
        dest.writeInt(payStatus);
        dest.writeLong(recurringId);
        dest.writeParcelable(recurringEntity, 0);
        dest.writeString(notificationData);
        dest.writeInt(isVirtual ? 1 : 0);
        dest.writeInt(isNotificationCreated ? 1 : 0);
        dest.writeString(result);
        dest.writeString(getExtras());
        dest.writeInt(color);
        dest.writeTypedArray(allClients.toArray(new ClientWrapper[allClients.size()]), 0);
        dest.writeTypedArray(allNotes.toArray(new NoteWrapper[allNotes.size()]), 0);
        dest.writeString(getServiceJson());
        dest.writeString(attachments);
        dest.writeString(employeeIds);
        dest.writeInt(creatorId);
        dest.writeLong(createdDt);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
        dest.writeString(customValuesPersisted);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Set once by setDateChanged; nothing in this class clears it.
     */
    private boolean isDateChanged;

    public boolean isDateChanged() {
        return isDateChanged;
    }

    public void setDateChanged() {
        isDateChanged = true;
    }

    @Override
    public boolean isDeleted() {
        return getStatus() == STATUS_DELETED;
    }

    /**
     * Deleting also clears the notifications and marks them changed.
     */
    public void setDeleted() {
        setStatus(STATUS_DELETED);
        clearNotifications();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Setting the same status does nothing; canceling also removes the confirmed flag.
     */
    public void setStatus(int status) {
        if(this.status == status) return;

        this.status = status;
        if(status == STATUS_CANCELED){
            setConfirmed(false);
        }
    }

    /**
     * A booking without id gets the short date, "_" and a new UUID, and is marked new.
     */
    public void ensureInitialized(){
        if(id == null){
            id = DateUtils.toShortDate(System.currentTimeMillis()) + "_" + MathUtils.getNewUUID();
            _isNew = true;
        }
    }

    private boolean _isNew;
    /**
     * Calling this assigns an id to a booking that has none.
     */
    public boolean isNew(){
        ensureInitialized();
        return _isNew;
    }

    /**
     * Copies services, materials, goods and totals to target. For timed bookings the target keeps
     * its own start and gets this booking's duration: a 90 minute booking makes the target end 90
     * minutes after its start. The target's salary is cleared.
     */
    public void copyServicesData(BookingSynchEntity target){
        target.materialsData = materialsData;
        target.goodsData = goodsData;
        target.setServicesJson(servicesJson);
        target.setIncome(getIncome());
        target.setOutcome(getOutcome());
        if(!isNoTimeEvent()) {
            target.setEndDt(target.startDt + (endDt - startDt));
        }
        target.resetSalary();
    }

    public double getDebt() {
        return getExtrasDouble("ow", 0.0);
    }

    /**
     * Stored in the "ow" extra; a value of 0 passes null instead.
     */
    public void setDebt(double value){
        setExtrasDouble("ow", value == 0 ? null : value);
    }

    /**
     * Counts distinct ids from the booking's info contacts for this client and from the client's
     * own info contacts.
     */
    public int getInfoContactsCount(ClientSynchEntity client){
        List<ClientWrapper> contains = getInfoContacts().get(client.id);

        Set<String> clientIds = new HashSet<>();//info contact lists can contain duplicates
        if(contains != null) {
            for (ClientWrapper clientWrapper : contains) {
                clientIds.add(clientWrapper.id);
            }
        }

        List<ClientWrapper> clientInfoContacts = client.getInfoContactContainers();
        if(clientInfoContacts != null){
            for (ClientWrapper clientWrapper : clientInfoContacts) {
                clientIds.add(clientWrapper.id);
            }
        }

        return clientIds.size();
    }

    /**
     * Resolved contacts, the booking's list for this client first and then the client's own, each
     * id taken once.
     */
    public List<ClientSynchEntity> getInfoContacts(ClientSynchEntity client){
        Set<String> clientIds = new HashSet<>();
        List<ClientSynchEntity> result = new ArrayList<>();
        List<ClientWrapper> contains = getInfoContacts().get(client.id);
        if(contains != null) {
            for (ClientWrapper clientWrapper : contains) {
                ClientSynchEntity resultContact = clientWrapper.getEntity();
                if(resultContact != null){
                    if(!clientIds.contains(resultContact.id)) {//duplicates can appear
                        result.add(resultContact);
                        clientIds.add(resultContact.id);
                    }
                }
            }
        }

        List<ClientWrapper> clientInfoContacts = client.getInfoContactContainers();
        if(clientInfoContacts != null){
            for (ClientWrapper clientWrapper : clientInfoContacts) {
                ClientSynchEntity resultContact = clientWrapper.getEntity();
                if(resultContact != null){
                    if(!clientIds.contains(resultContact.id)) {
                        result.add(resultContact);
                        clientIds.add(resultContact.id);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Stored as JSON array of items:
     * p: person id
     * d: [client ids]
     */
    private static final String EXTRAS_INFO_CONTACT_KEY = "ic";
    /**
     * Parsed form of the "ic" extra, keyed by person id; changes stay in memory until
     * updateInfoContacts or setInfoContacts writes them back.
     */
    private HashMap<String, List<ClientWrapper>> infoContacts;
    /**
     * An empty extra caches an empty map. Entries without "p" are skipped and ids whose contact
     * does not resolve are left out. If the whole text fails to parse, null is returned and the
     * next call tries again; a later parse error keeps the entries read so far.
     */
    public HashMap<String, List<ClientWrapper>> getInfoContacts(){

        if(infoContacts == null){
            String propertyValue = getExtrasHash().get(EXTRAS_INFO_CONTACT_KEY);
            if(TextUtils.isEmpty(propertyValue)){
                if (infoContacts == null) {
                    infoContacts = new HashMap<>();
                }
                return infoContacts;
            }

            try {
                JSONArray infoValues = new JSONArray(propertyValue);
                infoContacts = new HashMap<>(infoValues.length());
                for(int i = 0; i < infoValues.length(); i++){
                    JSONObject value = infoValues.getJSONObject(i);
                    JSONArray clientIds = value.getJSONArray("d");
                    String personId = value.optString("p", null);

                    if(personId != null && clientIds != null) {
                        ArrayList<ClientWrapper> clients = new ArrayList<>();
                        for(int a = 0; a < clientIds.length(); a++) {
                            ClientWrapper clientWrapper = new ClientWrapper(clientIds.getString(a));
                            ClientSynchEntity contact = clientWrapper.getEntity();
                            if(contact != null) {
                                clients.add(new ClientWrapper(clientIds.getString(a)));
                            }
                        }

                        infoContacts.put(personId, clients);
                    }
                }
            } catch (JSONException e) {
                ErrorServices.save(e);
            }
        }
        return infoContacts;
    }

    /**
     * A contact who is already a booking participant is not added; one already listed for that
     * person has its entity replaced.
     */
    public void addInfoClient(String personId, ClientSynchEntity contactToAdd){
        HashMap<String, List<ClientWrapper>> map = getInfoContacts();
        List<ClientWrapper> contains = map.get(personId);
        if(contains == null){
            contains = new ArrayList<>();
            map.put(personId, contains);
        }

        if(getClientIndexInList(contactToAdd, allClients) == -1) {
            int containIndex = getClientIndexInList(contactToAdd, contains);
            if (containIndex == -1) {
                contains.add(new ClientWrapper(contactToAdd));
            } else {//update data
                contains.get(containIndex).setEntity(contactToAdd);
            }
        }
    }

    /**
     * Nothing happens when the person has no list or the contact is not in it.
     */
    public void removeInfoClient(ClientSynchEntity person, ClientSynchEntity contactToDelete){
        List<ClientWrapper> contains = getInfoContacts().get(person.id);
        if(contains == null) return;

        int containIndex = getClientIndexInList(contactToDelete, contains);
        if(containIndex == -1) return;

        contains.remove(containIndex);
    }

    public void updateInfoContacts(){
        setInfoContacts(getInfoContacts());
    }

    /**
     * People with no contacts are left out, and the extra is removed when nothing remains. The
     * cache becomes the argument itself, so passing null makes the next read parse the extra
     * again.
     */
    public void setInfoContacts(HashMap<String, List<ClientWrapper>> hash){
        if(hash == null || hash.size() == 0){
            getExtrasHash().remove(EXTRAS_INFO_CONTACT_KEY);
        }
        else{
            try {
                JSONArray infoValues = new JSONArray();
                for (String personId : hash.keySet()) {
                    List<ClientWrapper> infoClients = hash.get(personId);
                    if(infoClients == null || infoClients.size() == 0) continue;

                    JSONObject infoData = new JSONObject();
                    infoData.put("p", personId);

                    JSONArray clients = new JSONArray();
                    for (ClientWrapper clientWrapper : infoClients) {
                        clients.put(clientWrapper.id);
                    }
                    infoData.put("d", clients);
                    infoValues.put(infoData);
                }

                if(infoValues.length() == 0){
                    getExtrasHash().remove(EXTRAS_INFO_CONTACT_KEY);
                }
                else {
                    getExtrasHash().put(EXTRAS_INFO_CONTACT_KEY, infoValues.toString());
                }
            } catch (JSONException e) {ErrorServices.save(e);}
        }

        infoContacts = hash;
    }

    /**
     * The fixed discount amount in the "dv" extra; Double.MIN_VALUE serves as the not-set default,
     * read back as 0.
     */
    private static final String EXTRAS_DS_VALUE_KEY = "dv";
    public double getDiscountValue() {
        double result = getExtrasDouble(EXTRAS_DS_VALUE_KEY, Double.MIN_VALUE);
        if(result != Double.MIN_VALUE) return result;

        return 0.0;
    }

    public void setDiscountValue(Double value) {
        setExtrasDouble(EXTRAS_DS_VALUE_KEY, value);
    }

    private static final String EXTRAS_DS_PERCENT_KEY = "dp";
    /**
     * A stored percent in "dp" wins. Without one, the client's own discount for the start date is
     * used when price categories are off; otherwise 0, since the category price already holds the
     * discount.
     */
    public double getDiscountPercent(ClientSynchEntity client) {
        double result = getExtrasDouble(EXTRAS_DS_PERCENT_KEY, Double.MIN_VALUE);
        if(result != Double.MIN_VALUE) return result;

        if(client != null && !SettingsServices.getBool("prefs_price_cat", false)){
            return client.getDiscount(false, startDt);
        }

        return 0.0;//discount depends on price category
    }
    /**
     * Uses the first client, and getClientAt drops that wrapper when it does not resolve.
     */
    public double getDiscountPercent() {
        return getDiscountPercent(getClientAt(0));
    }
    public void setDiscountPercent(Double value) {
        setExtrasDouble(EXTRAS_DS_PERCENT_KEY, value);
    }

    /**
     * Two notifications match when their amount, aim, start, type, filter and channel are equal; a
     * match is not added and false is returned, while an added one serializes the list into
     * notificationData.
     */
    public boolean addNotification(NotificationEntity notification) {
        if (indexOfNotification(notification) == -1) {
            getNotifications().add(notification);
            setNotificationData();
            return true;
        }
        return false;
    }

    public int indexOfNotification(NotificationEntity notification) {
        ArrayList<NotificationEntity> list = getNotifications();
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            NotificationEntity item = list.get(i);
            if (item.secondsAmount == notification.secondsAmount && item.timeAim == notification.timeAim
                    && item.startTimeSeconds == notification.startTimeSeconds && item.type == notification.type
                    && item.getFilterType() == notification.getFilterType() && item.getChannel() == notification.getChannel()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indices remove nothing, but the list is still serialized and marked changed.
     */
    public void removeNotification(int index) {
        if (index < getNotifications().size() && index >= 0) {
            getNotifications().remove(index);
        }
        setNotificationData();
    }

    public void removeNotification(NotificationEntity notification) {
        removeNotification(indexOfNotification(notification));
    }

    public ArrayList<NotificationEntity> getNotifications() {
        return getNotifications(true);
    }

    public boolean hasValidNotifications() {
        for (NotificationEntity notification : getNotifications(true)) {
            if (notification._isTimeValid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parsed once from notificationData; only the first call's setupTime takes effect, and with it
     * notifications whose start time cannot be set are dropped.
     */
    public ArrayList<NotificationEntity> getNotifications(boolean setupTime) {
        if (notifications == null) {
            notifications = NotificationEntity.getNotificationsListFromString(notificationData);
            if (setupTime) {
                setupNotificationTime();
            }
        }
        return notifications;
    }

    public boolean hasNotificationOfType(int type) {
        for (NotificationEntity notification : getNotifications(false)) {
            if (notification.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads notificationData afresh instead of the cached list and returns the first "send now"
     * notification's channel, text, template version and extras, or null.
     */
    public NotificationEntity.MessageInfo getMessageNotificationsForNow() {
        if (!TextUtils.isEmpty(notificationData)) {
            for (NotificationEntity notification : NotificationEntity.getNotificationsListFromString(notificationData)) {
                if (notification.isSendNow()) {
                    return new NotificationEntity.MessageInfo(notification.preferredChannel, notification.textToSend,
                            notification.templateVersion, notification.getExtras());
                }
            }
        }
        return null;
    }

    public void clearNotifications() {
        notifications = null;
        notificationData = "";
        notificationsChanged = true;
    }

    /**
     * Empty or unloaded lists store "", so an unloaded list and an empty list both clear
     * notificationData; every call marks notifications changed.
     */
    public void setNotificationData() {
        notificationsChanged = true;
        if (notifications != null && notifications.size() != 0) {
            notificationData = NotificationEntity.getNotificationsAsString(notifications);
            return;
        }
        notificationData = "";
    }

    public boolean isNotificationChanged() {
        return notificationsChanged;
    }

    /**
     * Walks backwards and drops notifications whose updateStartTime returns false;
     * notificationData is not rewritten here.
     */
    public void setupNotificationTime() {
        ArrayList<NotificationEntity> list = getNotifications();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).updateStartTime(this)) {
                list.remove(i);
            }
        }
    }

    /**
     * Each stored notification of the other booking is turned into a new one for this booking: id
     * cleared, start reset, and duplicates skipped by addNotification.
     */
    public void copyNotificationsFromBooking(String bookingId) {
        for (NotificationEntity notification : NotificationDA.getInstance().getNotificationsByBookingId(bookingId)) {
            notification.id = null;
            notification.entityType = NotificationEntity.ENTITY_TYPE_BOOKING;
            notification.entityId = id;
            notification.startDt = 0L;
            addNotification(notification);
        }
    }

    /**
     * "id" and "b" are always written and the rest through addOptToJSON. Extras are rebuilt just
     * before "j" so bonus and group flags are current. Employee ids equal to ";0;" are left out
     * and default back on load.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("id", id);
        json.put("b", getStartDt());
        addOptToJSON(json, "t", title);
        addOptToJSON(json, "e", endDt);
        addOptToJSON(json, "cl", getClientListIds(null));
        addOptToJSON(json, "w", getServiceJson());
        addOptToJSON(json, "d", comments);
        addOptToJSON(json, "s", getStatus());
        addOptToJSON(json, "m", materialsData);
        addOptToJSON(json, "g", goodsData);
        addOptToJSON(json, "o", getOutcome());
        addOptToJSON(json, "i", getIncome());
        addOptToJSON(json, "v", eventType);
        addOptToJSON(json, "p", payStatus);
        addOptToJSON(json, "r", recurringId);
        addOptToJSON(json, "z", result);
        buildExtras();
        addOptToJSON(json, "j", getExtras(), true);
        addOptToJSON(json, "u", color);
        addOptToJSON(json, "f", attachments);
        addOptToJSON(json, "x", !";0;".equals(employeeIds) ? employeeIds : null);
        addOptToJSON(json, "a", creatorId);
        addOptToJSON(json, "c", createdDt);
        addOptToJSON(json, "n", notificationData);
        addOptToJSON(json, "cv", customValuesPersisted, true);
        return json;
    }

    /**
     * "b" and "e" are required and getLong throws without them. Income and outcome are assigned
     * directly, so no client cost entry changes. Defaults: employee ids ";0;" and custom values
     * "[]".
     */
    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        id = json.optString("id", null);
        startDt = json.getLong("b");
        title = optString(json, "t", "");
        endDt = json.getLong("e");
        setClientIds(optString(json, "cl", ""));
        setServicesJson(optString(json, "w", null));
        comments = optString(json, "d", "");
        setStatus(json.optInt("s", 0));
        materialsData = optString(json, "m", "");
        goodsData = optString(json, "g", "");
        outcome = json.optDouble("o", 0.0);
        income = json.optDouble("i", 0.0);
        eventType = json.optInt("v", 0);
        payStatus = json.optInt("p", 0);
        recurringId = json.optLong("r", 0L);
        notificationData = optString(json, "n", "");
        result = optString(json, "z", "");
        setExtras(optString(json, "j", ""));
        color = json.optInt("u", 0);
        attachments = optString(json, "f", "");
        employeeIds = optString(json, "x", ";0;");
        creatorId = json.optInt("a", 0);
        createdDt = json.optLong("c", 0L);
        customValuesPersisted = optString(json, "cv", "[]");
    }

    /**
     * Group-service and bonus extras are refreshed before the base class serializes the extras
     * map.
     */
    @Override
    public void buildExtras() {
        updateHasGroupService();
        updateBonusesExtras();
        super.buildExtras();
    }

    public boolean hasClientAvailableForMessages(boolean isSetEventTzOffset) {
        return hasClientAvailableForMessages(isSetEventTzOffset, new boolean[]{false, false});
    }

    /**
     * canSend[0] is set for clients with no other bookings and canSend[1] for clients with other
     * bookings. A time zone offset or a group service sets both and returns true without checking
     * clients. Otherwise only clients with phone text and a messaging channel count.
     */
    public boolean hasClientAvailableForMessages(boolean isSetEventTzOffset, boolean[] canSend){
        if(!PaymentLogic.canUseSimpleMessages(null)) return false;

        if(isSetEventTzOffset){
            canSend[0] = true;
            canSend[1] = true;
            return true;
        }

        if(isGroupService()){
            canSend[0] = true;
            canSend[1] = true;
            return true;
        }

        if(!MessageServices.canSendMessages()) return false;

        boolean has = false;
        for(ClientSynchEntity client : getAllClientsList()){
            if(!TextUtils.isEmpty(client.getPhoneFieldText()) && client.usesAnyPipe()){
                if(new BookingServices().getClientHasOtherBookings(client, id)){
                    canSend[1] = true;
                }
                else{
                    canSend[0] = true;
                }
                has = true;
            }
        }
        return has;
    }

    public int getCountOfClient(ClientSynchEntity client){
        return client == null ? 0 : getCountOfClient(client.id);
    }

    /**
     * An empty id or a client without cost entry counts as 1 person.
     */
    public int getCountOfClient(String clientId){
        if(TextUtils.isEmpty(clientId)) return 1;

        ClientData data = getClientsCosts().get(clientId);
        if(data == null) return 1;

        return data.getCount();
    }

    /**
     * A null id throws; a missing entry is created with zero money. The whole map is then written
     * back, so the totals are rebuilt.
     */
    public void setCountOfClient(String clientId, int value){
        if(clientId == null) throw new IllegalArgumentException("client was not initalized");

        HashMap<String, ClientData> costData = getClientsCosts();

        ClientData data = costData.get(clientId);
        if(data == null){
            costData.put(clientId, new ClientData(0, 0, value));
        }
        else{
            data.setCount(value);
        }

        setClientCosts(costData);
    }

    /**
     * Every service count becomes the total number of participants: clients bringing 1 and 2
     * people set each count to 3, then servicesJson is rewritten.
     */
    public void updateServiceCounts() {
        int count = getClientsAndTheirPartnersCount();
        for (ServiceDataContainer serviceData : getAllServices()) {
            serviceData.setCount(count);
        }

        updateServiceIdsString();
    }

    /**
     * Stores ids framed by ';', for example ";4;9;"; no employees store ";0;".
     */
    public void setEmployees(List<ChildAccountEntity> employees) {
        if(employees == null || employees.isEmpty()) {
            setEmployeeIds(";0;");
        }
        else {
            String[] ids = new String[employees.size()];
            for (int i = 0; i < employees.size(); i++) {
                ids[i] = "" + employees.get(i).id;
            }
            String result = StringUtils.join(ids, ";");
            setEmployeeIds(";" + result + ";");
        }

    }

    /**
     * An unchanged value does nothing; an empty one becomes ";0;" and the stored salary is
     * cleared.
     */
    public void setEmployeeIds(String value){
        if(TextUtils.equals(employeeIds, value)) return;
        employeeIds = TextUtils.isEmpty(value) ? ";0;" : value;
        resetSalary();
    }

    /**
     * Falls back to {0} when no ids can be read, so index 0 always exists.
     */
    public int[] getEmployeeArray(){
        if(TextUtils.isEmpty(employeeIds)) return new int[]{0};

        int[] result = TextUtilsExt.splitToIntArray(employeeIds);
        if(result == null || result.length == 0) return new int[]{0};

        return result;
    }

    public List<Integer> getEmployeeList(){
        return new ArrayList<>(Ints.asList(getEmployeeArray()));
    }

    /**
     * Needs the "use_gr_serv" setting, exactly one service, the group flag in extras, which
     * buildExtras refreshes, and that service's group size above 0.
     */
    public boolean isGroupService(){
        if(!SettingsServices.getBool("use_gr_serv", false)) return false;

        if(getServicesCount() != 1) return false;

        boolean result = false;
        if(hasGroupService()){
            ServiceSynchEntity service = getServiceAt(0);
            if(service == null) return false;

            result = service.getGroupSize() > 0;
        }

        return result;
    }
    public ServiceSynchEntity getServiceById(String serviceId) {
        for (int i = 0; i < getServicesCount(); i++){
            ServiceSynchEntity service = getServiceAt(i);
            if(service == null) continue;

            if(TextUtils.equals(serviceId, service.getId())){
                return service;
            }
        }
        return null;
    }

    /**
     * Keeps the time of day and the duration: 10:00 to 11:30 three days ago becomes 10:00 to 11:30
     * today.
     */
    public void changeDateToToday() {
        long duration = endDt - getStartDt();
        long newDateStart = getStartDt() - DateUtils.getDayStart(getStartDt());
        setStartDt(DateUtils.getTodayStart() + newDateStart);
        setEndDt(getStartDt() + duration);
    }

    private static final String EXTR_BONUS = "cbn";
    private static final String EXTR_SALARY = "sal";

    private HashMap<String, ClientBonusData> bonusHash;
    /**
     * Parses the "cbn" extra of objects with client "i", bonus "v", used "u" and income "in". A
     * parse error keeps the entries read so far, and a missing extra gives an empty map.
     */
    private HashMap<String, ClientBonusData> getBonusHash(){
        if(bonusHash == null){
            String propertyValue = getExtrasString(EXTR_BONUS, null);
            if(propertyValue != null){
                try {
                    bonusHash = new HashMap<>();
                    JSONArray bonusArr = new JSONArray(propertyValue);
                    for(int i = 0; i < bonusArr.length(); i++){
                        JSONObject bonusValue = bonusArr.getJSONObject(i);
                        bonusHash.put(bonusValue.getString("i"), new ClientBonusData(bonusValue.optDouble("v", 0), bonusValue.optDouble("u", 0), bonusValue.optDouble("in", 0)));
                    }
                } catch (JSONException ignore) {}
            }

        }

        if(bonusHash == null){
            bonusHash = new HashMap<>();
        }

        return bonusHash;
    }

    /**
     * The bonus map parsed from the "cbn" extra is dropped with the extras' map, so it is read
     * again from the string.
     */
    @Override
    public void resetExtras() {
        super.resetExtras();
        bonusHash = null;
    }

    /**
     * Clients whose bonus and used amount are both 0 are left out; "u" and "in" are written only
     * when bonuses were used. An empty result removes the extra.
     */
    private void updateBonusesExtras() {
        HashMap<String, ClientBonusData> hash = getBonusHash();
        if(hash.size() == 0){
            setExtrasString(EXTR_BONUS, null);
        }
        else{
            try {
                JSONArray values = new JSONArray();
                for(String clientId : hash.keySet()){
                    JSONObject value = new JSONObject();
                    value.put("i", clientId);
                    if(hash.get(clientId) != null && (hash.get(clientId).bonus != 0 || hash.get(clientId).used != 0)) {
                        value.put("v", hash.get(clientId).bonus);
                        if(hash.get(clientId).used > 0) {
                            value.put("u", hash.get(clientId).used);
                        }
                        if(hash.get(clientId).used > 0) {
                            value.put("in", hash.get(clientId).income);
                        }
                        values.put(value);
                    }
                }

                setExtrasString(EXTR_BONUS, values.length() > 0 ? values.toString(): null);

            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Bonus earned, bonus spent and the related income for one client.
     */
    private class ClientBonusData{
        double bonus, used, income;

        public ClientBonusData(double bonus, double used, double income) {
            this.bonus = bonus;
            this.used = used;
            this.income = income;
        }

        public ClientBonusData() {
        }
    }

    /**
     * A client who used bonuses on this booking earns none from it, so 0 is returned.
     */
    public double getBonus(ClientSynchEntity client) {
        ClientBonusData data = getBonusHash().get(client.getId());
        if(data == null) return 0.0;
        if(data.used != 0) return 0.0;

        return data.bonus;
    }

    /**
     * A zero value only clears an existing entry and never creates one.
     */
    public void setBonus(double value, ClientSynchEntity client) {
        if(client == null) return;

        if(value == 0){
            ClientBonusData data = getBonusHash().get(client.getId());
            if(data != null){
                data.bonus = value;
            }
        }
        else {
            ClientBonusData data = getBonusHash().get(client.getId());
            if(data == null) {
                data = new ClientBonusData();
                getBonusHash().put(client.getId(), data);
            }
            data.bonus = value;
        }
    }

    public double getBonusesUsed(ClientSynchEntity client) {
        ClientBonusData data = getBonusHash().get(client.getId());
        if(data == null) return 0;

        return data.used;
    }

    /**
     * Adds the bonus back to the client's income share; a client without bonus entry gives 0.
     */
    public double getIncomeWithoutBonus(ClientSynchEntity client) {
        ClientBonusData data = getBonusHash().get(client.getId());
        if(data == null) return 0.0;

        return getIncomeByClient(client.getId()) + data.bonus;
    }

    /**
     * Stores the used amount and subtracts it from the client's cost income, then rebuilds the
     * totals; without a cost entry only the bonus data changes.
     */
    public void setBonusUsed(ClientSynchEntity client, double used){
        if(client == null) return;

        ClientBonusData data = getBonusHash().get(client.getId());
        if(data == null) {
            data = new ClientBonusData();
        }

        data.used = used;

        getBonusHash().put(client.getId(), data);

        //update cost per client
        ClientData costData = getClientsCosts().get(client.getId());
        if(costData != null) {
            costData.income -= used;
            setClientCosts(getClientsCosts());
        }
    }

    /**
     * Adds the used amount back to the client's income and removes the whole bonus entry, earned
     * bonus included.
     */
    public void resetUsedBonus(String clientId){
        ClientBonusData data = getBonusHash().get(clientId);
        if(data != null){
            ClientData costData = getClientsCosts().get(clientId);
            if(data.used > 0 && costData != null) {
                costData.income += data.used;
                setClientCosts(getClientsCosts());
            }

            getBonusHash().remove(clientId);
        }
    }

    /**
     * Resets the used bonuses of every client wrapper.
     */
    public void resetUsedBonus(){
        for (ClientWrapper client : allClients) {
            resetUsedBonus(client.id);
        }
    }

    /**
     * One client gets the event income; several get their own cost entry, or 0 without one.
     */
    public double getIncomeByClient(String clientId) {
        int clientFullCount = getClientsCount();
        if(clientFullCount == 0) return 0.0;
        if(clientFullCount == 1) return getIncome();

        ClientData data = getClientsCosts().get(clientId);

        if(data == null) return 0.0;

        return data.income;
    }

    public boolean hasClient(ClientSynchEntity client) {
        if(client.id == null) return false;
        for(int i = 0; i < getClientsCount(); i++) {
            if(TextUtils.equals(client.id, getClientAt(i).id)) return true;
        }

        return false;
    }

    /**
     * Cleared whenever services, employees or costs change so that salary is computed again.
     */
    public void resetSalary(){
        setExtrasString(EXTR_SALARY, null);
    }

    public String getSalaryJSON(){
        return getExtrasHash().get(EXTR_SALARY);
    }

    public void setSalaryJSON(String value){
        setExtrasString(EXTR_SALARY, value);
    }

    /**
     * A non-empty order marks an online order and selects the online color in getColor.
     */
    public void setOrder(String value){
        setExtrasString("order", value);
    }
    public String getOrder(){
        return getExtrasHash().get("order");
    }
    public void removeClientsCountExtra() {
        setExtrasString("clientsCount", null);
    }
    public String getClientsCountExtra() {
        return getExtrasHash().get("clientsCount");
    }
    public String getCancelationReason() {
        return getExtrasHash().get("cr");
    }

    public String startToString(){
        return DateUtils.toShortDateTime(startDt);
    }

    private static final String EXTR_GR_SRV = "isGroupServ";
    private boolean hasGroupService(){
        return "1".equals(getExtrasHash().get(EXTR_GR_SRV));
    }

    /**
     * Sets the group flag from the first service alone, whatever other services exist.
     */
    private boolean updateHasGroupService(){
        boolean result = false;
        ServiceSynchEntity service = getServiceAt(0);
        if(service != null && service.getGroupSize() > 0){
            result = true;
        }

        if(result){
            getExtrasHash().put(EXTR_GR_SRV, "1");
        }
        else {
            getExtrasHash().remove(EXTR_GR_SRV);
        }

        return result;
    }

    public boolean isWebIgnore() {
        return  eventType == EVENT_TYPE_REGULAR_NOWEB || eventType == EVENT_TYPE_FEW_DAYS_NOWEB;
    }

    public boolean isPaid() {
        return payStatus == 1;
    }

    public void resetPayment(ClientSynchEntity client) {
        client._paidValue = null;
        payStatus = 0;
    }

    /**
     * Adds the client's balance (unless ignored), the amount already paid for this booking and the
     * new amount, then compares with the client's income, or the event income without a cost
     * entry. Income 100, 40 already paid, no balance and 60 new gives 100 and marks paid. An
     * amount of 0 also marks paid, while null only clears the client's paid value.
     */
    public void trySetPaid(ClientSynchEntity client, Double amount, boolean ignoreBalance) {
        client._paidValue = amount;
        if (amount == null) {
            return;
        }
        double paid = (ignoreBalance ? 0.0 : ClientBalanceServices.getClientBalance(client.id, id))
                + new ClientBalanceServices().getPaidForBooking(client.id, id) + amount;
        ClientData costData = getClientsCosts().get(client.id);
        if (!(paid >= (costData == null ? getIncome() : costData.income)) && amount != 0) {
            payStatus = 0;
        } else {
            payStatus = 1;
        }
    }

    public void forceSetPaid() {
        payStatus = 1;
    }

    /**
     * The parameters are stored alongside the link so that getPaymentLink can reuse it.
     */
    public void setPaymentLink(String link, String params) {
        setExtrasString("pay24Lnk", link);
        setExtrasString("pay24LnkP", params);
    }

    public void resetPaymentLink() {
        getExtrasHash().remove("pay24Lnk");
    }

    /**
     * Without params the stored link is returned. Otherwise both parameter sets are compared
     * without their "t" time; missing or invalid saved parameters give null.
     */
    public String getPaymentLink(JSONObject params) {
        try {
            if (params == null) {
                return getExtrasHash().get("pay24Lnk");
            }
            JSONObject requested = new JSONObject(params.toString());
            long requestedTime = requested.optLong("t");
            requested.remove("t");
            JSONObject saved = new JSONObject(getExtrasHash().get("pay24LnkP"));
            long savedTime = saved.optLong("t");
            saved.remove("t");
            // saved link is reused for the same parameters within 48 hours
            if (TextUtilsExt.equals(saved, requested) && requestedTime - savedTime < 172800000L) {
                return getExtrasHash().get("pay24Lnk");
            }
        } catch (Exception e) {}
        return null;
    }

    public double getOutcome() {
        return outcome;
    }

    /**
     * With one client, a cost entry that already exists takes the new outcome and the totals are
     * rebuilt from that single entry; without an entry only the total changes.
     */
    public void setOutcome(double outcome) {
        this.outcome = outcome;

        if(getClientsCount() == 1){
            ClientSynchEntity client = getClientAt(0);
            if(client != null) {
                ClientData clientCost = getClientsCosts().get(client.getId());
                if(clientCost != null){
                    clientCost.outcome = outcome;
                    setClientCosts(client.getId(), clientCost);
                }
            }
        }
    }

    public double getIncome() {
        return income;
    }

    /**
     * With one client the entry is created when missing, carrying the current outcome and one
     * participant, and the totals are rebuilt from that single entry, which leaves other stored
     * entries as they are.
     */
    public void setIncome(double income) {
        this.income = income;

        if(getClientsCount() == 1){
            ClientSynchEntity client = getClientAt(0);

            String key = client.getId();
            ClientData clientCost = getClientsCosts().get(key);
            if(clientCost == null) {
                clientCost = new ClientData(getOutcome(), this.income, 1);
            } //we need to save outcome, we do not recalculate it here
            clientCost.income = income;
            setClientCosts(key, clientCost);
        }
    }

    /**
     * 0 when the client is not in the booking or does not resolve, otherwise the client's own
     * discount.
     */
    public double getClientDiscount(ClientSynchEntity client) {
        int clientIndex = getClientIndex(client);
        if(clientIndex == -1) return 0;

        ClientSynchEntity clientEntity = getClientAt(clientIndex);
        if(clientEntity == null) return 0.0;

        return clientEntity.getDiscount();
    }

    public boolean isConfirmed(){
        return "1".equals(getExtrasHash().get("cf"));
    }
    /**
     * The flag is the presence of "cf" set to "1"; setting the current value does nothing.
     */
    public void setConfirmed(boolean confirmed){
        if(confirmed == isConfirmed()) return;
        if(confirmed){
            getExtrasHash().put("cf", "1");
        }
        else{
            getExtrasHash().remove("cf");
        }

    }

    /**
     * Keeps createdDt modulo one billion so it fits an int: 5000000123 gives 123, and values one
     * billion apart give the same id.
     */
    public int getUniqueIntId(){
        return (int) (createdDt % (1000 * 1000 * 1000));
    }

    private boolean notificationsChanged;
    private ArrayList<ClientWrapper> allClients = new ArrayList<>();
    private ArrayList<NoteWrapper> allNotes = new ArrayList<>();
    private ArrayList<ServiceDataContainer> allServices;

    /**
     * Only a single assigned employee is returned; none or several give 0.
     */
    public int getEmployeeIdForNotifications() {
        int[] ids = getEmployeeArray();
        if(ids.length != 1) return 0;
        return ids[0];
    }

    /**
     * True when two custom fields hold the same non-empty text; false when nothing is persisted.
     */
    public boolean hasEqualCustomFields() {
        if(TextUtils.isEmpty(getCustomValuesPersisted())) return false;

        Set<String> values = new HashSet<>();
        for(int fldId : getCustomFieldsValues().keySet()){
            CustomFieldValueEntity value = getCustomFieldsValues().get(fldId);
            if(value == null) continue;

            String textValue = value.getValue();
            if(TextUtils.isEmpty(textValue)) continue;

            if(values.contains(textValue)){
                return true;
            }

            values.add(textValue);
        }

        return false;
    }

    /**
     * True when this booking starts exactly when its recurring rule begins; false without a rule.
     */
    public boolean isRecurringHead() {
        RecurringEntity recurring = RecurringRulesDA.getInstance().getById(recurringId);
        if(recurring == null) return false;

        return recurring.begin == startDt;
    }

    /**
     * Ids with '_' at position 6 give the part after it appended to the visits link; other ids
     * give "".
     */
    public String getExternalLink(){
        try{
            if(id != null && id.length() > 6 && id.charAt(6) == '_'){
                String externalKey = id.substring(7);

                return GnomApi.GNOM_MY_VISITS_BOOKING_LINK + externalKey;
            }
        }catch (Exception e){
            ErrorServices.save(e, "id=" + id);
        }
        return "";
    }

    /**
     * A bare ";" is turned into ";0;", and the change is saved as an error when asked.
     */
    public void checkEmployeeIds(boolean generateError) {
        if(";".equals(employeeIds)){
            employeeIds = ";0;";
            if(generateError) {
                ErrorServices.save(new Exception("SaveInvalidEmployeeId"));
            }
        }
    }

    /**
     * Needs an id, a non-header type, no status, and either an untimed type or a start before
     * threshold.
     */
    public boolean isDraggable(long threshold) {
        return id != null
                && (eventType % 10 != 0 || startDt < threshold)
                && eventType >= 0
                && getStatus() == STATUS_NONE;
    }

    /**
     * Only bookings that belong to a series with a parent rule get a position, from
     * RecurringRulesDA; others give 0.
     */
    public int getIndexInSet(){
        RecurringEntity recurring = getRecurringEntity();
        if(recurring != null && recurring.id != 0 && recurring.parentId != 0){
            return RecurringRulesDA.getInstance().getCountInSerie(recurring.parentId, startDt);
        }

        return 0;
    }

    /**
     * A note with the same id as an existing one replaces the last such entry; others are
     * appended.
     */
    public void addNote(NoteSynchEntity note){
        if (note == null) {
            return;
        }
        NoteWrapper noteEntity = new NoteWrapper(note);
        int index = -1;

        for(int i = 0; i < allNotes.size(); i++){
            if(TextUtils.equals(allNotes.get(i).id, note.id)){
                index = i;
            }
        }

        if(index == -1) {
            allNotes.add(noteEntity);
        }else{
            allNotes.set(index, noteEntity);
        }
    }

    /**
     * Replaces all notes with id-only wrappers, skipping empty ids.
     */
    public void setNoteIds(List<String> notes){
        allNotes = new ArrayList<>();
        for(String note : notes){
            if(TextUtils.isEmpty(note)) continue;

            NoteWrapper wrapper = new NoteWrapper(note);
            allNotes.add(wrapper);
        }
    }

    /**
     * Takes the note off this booking's list and also asks its wrapper to detach the event from
     * the stored note.
     */
    public void removeNoteEvent(String noteId, String eventId){
        for (int i = 0; i < allNotes.size(); i++) {
            if(TextUtils.equals(allNotes.get(i).id, noteId)){
                allNotes.remove(i);
            }
        }

        NoteSynchEntity note = NoteDA.getInstance().getById(noteId);
        if(note != null) {
            new NoteWrapper(note).removeEntity(noteId, eventId);
        }
    }

    public List<NoteSynchEntity> getAllNotes(){
        List<NoteSynchEntity> result = new ArrayList<>();
        for (int i = 0; i < allNotes.size(); i++) {
            NoteWrapper wrapper = allNotes.get(i);
            NoteSynchEntity note = wrapper.getEntity();
            if(note != null){
                result.add(note);
            }
        }
        return result;
    }

    /**
     * Turns a placeholder name without brackets into booking text. Built-in names come first, then
     * custom field templates whose keys have their brackets stripped; an unknown name comes back
     * in brackets. The cost placeholder gives a value only for a single client, otherwise the
     * search continues. The time zone offset applies only to the start day and date.
     */
    public String getValueTextByFieldName(Context context, String fieldName, long timezoneOffset) {
        if(isEqualFieldName(context.getString(R.string.prefs_sendSMS_day_text), fieldName)){
            return DateUtils.toInWeekDayString(context, getStartDt(), timezoneOffset);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_date_text), fieldName)){
            String dateFormt = SettingsServices.get("sms_date_format", "w, d MMMM, EEEE");
            return DateUtils.format(getStartDt(), dateFormt, timezoneOffset);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_time_text), fieldName)){
            return DateUtils.toTimeString(getStartDt());
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_date_end_text), fieldName)){
            String dateFormt = SettingsServices.get("sms_date_format", "w, d MMMM, EEEE");
            return DateUtils.format(endDt, dateFormt);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_time_end_text), fieldName)){
            return DateUtils.toTimeString(endDt);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_duration_text), fieldName)){
            return DateUtils.millisecondsToStringNoDays(context, endDt - startDt, true);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_end_text), fieldName)){
            return DateUtils.toTimeString(endDt);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_services_text), fieldName)){
            return getServicesTitlesForClients(true);
        }
        else if ( isEqualFieldName("[" + context.getString(R.string.amount_hint) + "]", fieldName)){
            ArrayList<ServiceDataContainer> services = getAllServices();
            if (services.size() == 1) return  TextUtilsExt.toMoneyText(services.get(0).getCount());
            return "";
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_goods_text), fieldName)){
            return getGoodsTitles(true);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_cost_text), fieldName)){
            if (getClientsCount() == 1) {
                return  ""+MathUtils.toMoney(getIncome());
            }
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_link_text), fieldName)){
            return getExternalLink();
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_client_text), fieldName)){
            return getClientsNamesExport(context, false);
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_phones_text), fieldName)){
            return getClientsPhonesExport();
        }
        else if (TextUtils.equals(context.getString(R.string.employees), fieldName)){
            return ChildAccountEntity.getNamesListText(getEmployeeList());
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_header_text), fieldName)){
            return title != null ? title : "";
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_comment_text), fieldName)){
            return comments != null ? comments : "";
        }
        else if ( isEqualFieldName("[" + context.getString(R.string.booking_result_text) + "]", fieldName)){
            return result != null  ? result : "";
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_address_text), fieldName)){
            GeoObject geoObject = getGeoObject();
            return geoObject != null ? geoObject.getText() : "";
        }
        else if(isEqualFieldName(context.getString(R.string.prefs_sendSMS_filial_text), fieldName)){
            if(CompanyBranchEntity.getAll().size() > 0) {
                //first branch of the event employees
                try {
                    for (int employeeId : getEmployeeArray()) {
                        ChildAccountEntity employee = ChildAccountEntity.get(employeeId);
                        if(employee != null){
                            CompanyBranchEntity branch = employee.getFirstBranch();
                            if (branch != null) {
                                return branch.getMessageText();
                            }
                        }
                    }
                }catch (Exception e){
                    ErrorServices.save(e);
                }
            }
            return "";
        }
        else if(isEqualFieldName(context.getString(R.string.prefs_sendSMS_next_events_text), fieldName)){
            String format = SettingsServices.get("sms_date_format", "w, d MMMM, EEEE");
            return BookingServices.getNextAppointmentsText(this, format);
        } else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_my_address_text), fieldName)){
            return SettingsServices.get("city", "");
        }
        else if ( isEqualFieldName(context.getString(R.string.prefs_sendSMS_webpage_text), fieldName)){
            String webPage = SettingsServices.get("myPageURL", null);
            return !TextUtils.isEmpty(webPage) ? GnomApi.GNOM_END_POINT2 + webPage : "";
        }

        HashMap fieldsTemplatesHash = CustomFieldsService.getCustomFieldHashForTemplates("book", "");
        for (String key : (Set<String>) fieldsTemplatesHash.keySet()){
            if (TextUtils.equals(fieldName, key.replaceAll("(\\[|\\])", ""))){
                CustomFieldEntity field = (CustomFieldEntity) fieldsTemplatesHash.get(key);
                CustomFieldValueEntity value = getCustomFieldsValues().get(field.id);
                CharSequence fieldValue = value == null ? "" : value.getFormattedText(context, field.fldType, true);
                return fieldValue != null ? fieldValue.toString() : "";
            }
        }

        return "[" + fieldName + "]";
    }

    /**
     * Strips the first and last character of the format: "[date]" matches "date".
     */
    private boolean isEqualFieldName(String fieldFormat, String fieldName){
        return fieldFormat.substring(1, fieldFormat.length() - 1).equals(fieldName);
    }

    /**
     * Like equalsFull but without id, recurring id and rule, virtual flag, creator, created date
     * and notification data; extras are rebuilt for this booking only.
     */
    public boolean equalsWithoutIdAndRecurring(BookingSynchEntity item){
        buildExtras();
        return             item.getStartDt() == getStartDt()
                && item.endDt == endDt
                && TextUtilsExt.equalsIgnoreNull(item.getClientListIds(null), getClientListIds(null))
                && TextUtilsExt.equalsIgnoreNull(item.getServiceJson(), getServiceJson())
                && TextUtilsExt.equalsIgnoreNull(item.title, title)
                && TextUtilsExt.equalsIgnoreNull(item.comments, comments)
                && TextUtilsExt.equalsIgnoreNull(item.attachments, attachments)
                && TextUtilsExt.equalsIgnoreNull(item.employeeIds, employeeIds)
                && TextUtilsExt.equalsIgnoreNull(item.result, result)
                && TextUtilsExt.equalsIgnoreNull(item._gcReferenceId, _gcReferenceId)
                && item._isNew == _isNew
                && item.getStatus() == getStatus()
                && TextUtilsExt.equalsIgnoreNullForJSON(item.materialsData, materialsData)
                && TextUtilsExt.equalsIgnoreNullForJSON(item.goodsData, goodsData)
                && item.getOutcome() == getOutcome()
                && item.getIncome() == getIncome()
                && item.eventType == eventType
                && item.payStatus == payStatus
                && item.color == color
                && item.isNotificationCreated == isNotificationCreated
                && CustomFieldsService.compareCustomFields(this, item)
                && TextUtilsExt.equalsIgnoreNullForJSON(item.getExtras(), getExtras())
                ;
    }

    /**
     * Works only when the plan allows time discounts and no percent is in effect, which includes
     * the first client's own discount. Stores the day's discount percent, or clears it when there
     * is none, and returns true when one was applied.
     */
    public boolean updateDateTimeDiscount(){
        boolean result = false;
        if(PaymentLogic.canUseTimeDiscounts(null) && getDiscountPercent() == 0){
            DayDiscountEntity dayDiscount;
            if(isNonScheduled()){
                dayDiscount = null;
            }
            else {
                dayDiscount = DatesServices.getDiscount(startDt, getEmployeeArray());
            }

            Double discountPercent = (dayDiscount == null || dayDiscount.value == 0)? null : dayDiscount.value;
            setDiscountPercent(discountPercent);

            result = dayDiscount != null && dayDiscount.value != 0;
        }
        return result;
    }

    /**
     * Sorts clients by display name; every wrapper's entity needs to resolve.
     */
    public void sortClients(Context context) {
        Collections.sort(allClients,
                (first, second) -> first.getEntity().getName(context).compareTo(second.getEntity().getName(context)));
    }

    /**
     * With several clients the cost cache is loaded from extras before editing starts.
     */
    public void prepareForEdit() {
        if(getClientsCount() > 1){
            getClientsCosts();
        }
    }

    /**
     * A fixed value wins over the percent: 200 with value 30 gives 170, and 200 with value 0 and
     * 15 % gives 170.
     */
    public static double getDiscountedResult(double cost, double discountValue, double discountPercent) {
        double result = 0;
        if(discountValue != 0) {
            result = cost - discountValue;
        } else {
            result = cost * (100 - discountPercent) / 100;
        }

        return result;
    }

    private String notificationDataForCopyRecurring;

    /**
     * Loaded once by id; when no rule is found an empty entity is cached, so callers get an object
     * rather than null.
     */
    public RecurringEntity getRecurringEntity() {
        if (recurringEntity == null) {

            recurringEntity = RecurringRulesDA.getInstance().getById(recurringId);
            if(recurringEntity == null){
                recurringEntity = new RecurringEntity((String) null);
            }
        }
        return recurringEntity;
    }

    public void setRecurringData(String recurringData) {
        getRecurringEntity().setRecurringData(recurringData, getStartDt());
    }

    /**
     * Takes the rule and its id, lets the rule move the start, and keeps the duration.
     */
    public void setRecurringData(RecurringEntity entity, long startTime) {
        recurringEntity = entity;
        recurringId = entity.id;
        long duration = endDt - getStartDt();

        setStartDt(recurringEntity.updateStartDt(startTime));
        endDt = getStartDt() + duration;
    }

    public String getRecurringText(Context context){
        return getRecurringEntity().getText(context, getStartDt(), this);
    }

    public void resetRecurring() {
        recurringId = 0;
        recurringEntity = null;
    }

    public BookingSynchEntity copyRecurringData() {
        BookingSynchEntity booking = new BookingSynchEntity();
        copyRecurringDataTo(booking);
        return booking;
    }

    /**
     * Copies the fields shared by a series onto target; status is copied only for deletion. The
     * client list is shared, not copied. The totals are set before the clients are swapped, so
     * they act on the target's previous clients. Extras are copied, used bonuses reset and extras
     * rebuilt.
     */
    public void copyRecurringDataTo(BookingSynchEntity target){
        target.title = title;
        target.startDt = startDt;
        target.endDt = endDt;
        if(getStatus() == STATUS_DELETED) {
            target.setStatus(getStatus());
        }
        target.notificationData = getNotificationDataForCopyRecurring();
        target.recurringId = recurringId;
        target.comments = comments;
        target.materialsData = materialsData;
        target.goodsData = goodsData;
        target.setOutcome(getOutcome());
        target.setIncome(getIncome());
        target.eventType = eventType;
        target.allClients = allClients;
        target.setServicesJson(servicesJson);
        target.setExtras(getExtras());
        target.resetUsedBonus();
        target.buildExtras();
        target.employeeIds = employeeIds;
        target.creatorId = creatorId;
        target.createdDt = createdDt;
        target.copyCustomFieldsValuesFrom(this);
        target.color = color;
    }

    /**
     * Computed once and cached: "send now" notifications and those aimed at creation are removed
     * before the list is serialized again.
     */
    private String getNotificationDataForCopyRecurring() {
        if(notificationDataForCopyRecurring == null){
            if(notificationData == null) {
                notificationDataForCopyRecurring = notificationData;
            }
            else {
                ArrayList<NotificationEntity> notifications = NotificationEntity.getNotificationsListFromString(this.notificationData);
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    if (notifications.get(i).isSendNow() || notifications.get(i).timeAim == NotificationEntity.AIM_CREATE) {
                        notifications.remove(i);
                    }
                }
                notificationDataForCopyRecurring = NotificationEntity.getNotificationsAsString(notifications);
            }
        }

        return notificationDataForCopyRecurring;
    }


    /**
     * Copies onto target the fields that changed between oldSource and this booking. A date change
     * moves target by the same number of days and gives it this booking's time of day and
     * duration: oldSource on Monday, this booking Tuesday 11:00 to 12:00 and target on Thursday
     * put target on Friday 11:00 to 12:00. Services, the shared client list, color, extras and
     * custom values are copied in every case.
     */
    public void copyChangedRecurringDataTo(BookingSynchEntity oldSource, BookingSynchEntity target){
        //copy only changed fields, dates are shifted by the same offset

        if(!TextUtils.equals(title, oldSource.title)){
            target.title = title;
        }

        if(getStartDt() != oldSource.getStartDt() || endDt != oldSource.endDt){
            long oldDayStart = DateUtils.getDayStart(getStartDt());
            long changeDateOffset = oldDayStart - DateUtils.getDayStart(oldSource.startDt);
            long oldTimestamp = getStartDt() - oldDayStart;
            long duration = endDt - getStartDt();

            long newDayStart = DateUtils.getDayStart(target.startDt + changeDateOffset);
            target.startDt = newDayStart + oldTimestamp;
            target.endDt = target.getStartDt() + duration;
        }

        if(!TextUtils.equals(notificationData, oldSource.notificationData)) {
            target.notificationData = notificationData;
        }

        if(recurringId != oldSource.recurringId) {
            target.recurringId = recurringId;
        }

        if(!TextUtils.equals(comments, oldSource.comments)) {
            target.comments = comments;
        }

        if(!TextUtils.equals(materialsData, oldSource.materialsData)) {
            target.materialsData = materialsData;
        }

        if(!TextUtils.equals(goodsData, oldSource.goodsData)) {
            target.goodsData = goodsData;
        }

        if(getOutcome() != oldSource.getOutcome()) {
            target.setOutcome(getOutcome());
        }

        if(getIncome() != oldSource.getIncome()) {
            target.setIncome(getIncome());
        }

        if(eventType != oldSource.eventType){
            target.eventType = eventType;
        }

        target.setServicesJson(servicesJson);

        target.allClients = allClients;

        if(!TextUtils.equals(employeeIds, oldSource.employeeIds)) {
            target.employeeIds = employeeIds;
        }

        target.color = color;

        target.setExtras(getExtras());
        target.copyCustomFieldsValuesFrom(this);

        if(oldSource.isGroupService() != isGroupService()){
            target.updateHasGroupService();
        }
    }

    /**
     * Moves the start to the earliest start time stored by BookingDA and makes the booking
     * zero-length with no date and time; recurrence and notifications are cleared.
     */
    public void makeNonScheduled() {
        long minStartTime = BookingDA.getInstance().getMinStartTime();
        startDt = minStartTime;
        endDt = getStartDt();
        eventType = EVENT_TYPE_NO_DATE_NO_TIME;
        recurringId = 0;
        clearNotifications();
    }

    /**
     * A non-scheduled booking is placed at today's start plus 1 ms; other bookings keep their
     * date.
     */
    public void makeNoTime() {
        if(DateUtils.isNonScheduledTicks(getStartDt())){
            startDt = DateUtils.getTodayStart() + 1;
            endDt = getStartDt();
        }
        eventType = EVENT_TYPE_NO_TIME;
        clearNotifications();
    }

    /**
     * Non-scheduled or zero-length bookings count as having no time.
     */
    public boolean isNoTimeEvent() {
        return isNonScheduled() || getStartDt() == endDt;
    }

    public boolean isNonScheduled(){
        return DateUtils.isNonScheduledTicks(getStartDt());
    }

    /**
     * The 1 ms shifts make an end exactly at midnight count as the previous day: 22:00 to the next
     * midnight stays a one-day event.
     */
    public boolean isFewDaysEvent() {
        return !isNoTimeEvent() && DateUtils.getDayStart(endDt - 1) != DateUtils.getDayStart(getStartDt() + 1);
    }

    //returns true if endDt correctly set
    public boolean isEndTimeValid() {
        return eventType % 10 != 0 || (endDt - getStartDt() >= 60000L);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return getFullTitle(false, false);
    }

    /**
     * With the extended messages plan the default notifications are used as they are. With only
     * simple messages, each default is swapped for the free one with the same amount and type, and
     * defaults without a free match or with an amount below -1 are dropped. Without either plan
     * nothing changes.
     */
    public void initializeWithDefaultNotifications() {
        if(PaymentLogic.canUseMessagesExt(null)){
            initNotifications(NotificationEntity.getDefaultsList(getEmployeeIdForNotifications()));
            return;
        }

        if(!PaymentLogic.canUseSimpleMessages(null)){
            return;
        }

        try {
            ArrayList<NotificationEntity> userNotifications = NotificationEntity.getDefaultsList(getEmployeeIdForNotifications());
            List<NotificationEntity> notifications = NotificationEntity.createDefaults();

            HashMap<String, NotificationEntity> freeNotfications = new HashMap<>();
            for(NotificationEntity notification : notifications){
                freeNotfications.put(notification.secondsAmount + ":" + notification.type, notification);
            }

            for (int i = userNotifications.size() - 1; i >= 0; i--) {
                NotificationEntity userNotification = userNotifications.get(i);

                NotificationEntity freeNotification = freeNotfications.get(userNotification.secondsAmount + ":" + userNotification.type);
                if(freeNotification == null || userNotification.secondsAmount < -1){
                    userNotifications.remove(i);//user notification not allowed in free version
                }
                else{
                    userNotifications.set(i, freeNotification);//lock user data as in free version.
                }
            }

            initNotifications(userNotifications);
        }catch (Exception e){
            ErrorServices.save(e);
        }
    }

    public final static int STATUS_ORDER_UNPROCESSED_ACTIVE = -11;
    public final static int STATUS_ORDER_UNPROCESSED = -10;

    public boolean isUnprocessedOrder() {
        return getStatus() == STATUS_ORDER_UNPROCESSED || getStatus() == STATUS_ORDER_UNPROCESSED_ACTIVE;
    }

    /**
     * Parses the "costs" extra once and caches the map until setClientCosts clears it; callers
     * edit the returned entries in place and write them back with setClientCosts.
     */
    public HashMap<String, ClientData> getClientsCosts() {
        if(clientsCostsData == null){
            clientsCostsData = _getClientsCosts();
        }

        return clientsCostsData;
    }

    /**
     * Without a "costs" extra the totals are split evenly: outcome 30 and income 90 over 3 clients
     * give 10 and 30 each, one participant apiece. With the extra, clients missing from it get
     * zero money and one participant; a JSON error returns the entries read so far.
     */
    private HashMap<String, ClientData> _getClientsCosts(){
        HashMap<String, ClientData> result = new HashMap<>();
        try {
            String costDataJson = getExtrasHash().get(EXT_PROP_COSTS);
            if(costDataJson == null){
                int clientCount = getClientsCount();
                for (ClientWrapper client : allClients) {
                    result.put(client.id, new ClientData(getOutcome() / clientCount, getIncome() / clientCount, 1));
                }
            }
            else {
                JSONObject costList = new JSONObject(costDataJson);
                int clientCount = allClients.size();
                for (ClientWrapper client : allClients) {
                    JSONObject costData = costList.optJSONObject(client.id);

                    double outcome = costData == null ? 0 : costData.optDouble("o", 0);
                    double income = costData == null ? 0 : costData.optDouble("i", 0);
                    int participants = costData == null ? 1 : costData.optInt("c", 1);

                    // single client without stored values takes the event totals
                    if(participants == 1) {
                        if (outcome == 0 && clientCount == 1) outcome = this.outcome;
                        if (income == 0 && clientCount == 1) income = this.income;
                    }

                    result.put(client.id, new ClientData(outcome, income, participants));
                }
            }
        } catch (JSONException ignore) {
        }

        return result;
    }
}

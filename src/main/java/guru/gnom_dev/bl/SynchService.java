/*
 * Synchronises local database tables with a server through JSON posts, with one SynchService
 * subclass per table supplying its data-access object and pending changes. A regular sync gathers
 * each table's stored version and local-change flag, then either reads server changes or applies a
 * push payload whose versions already match. It saves settings first and then the other tables,
 * writes local changes back, stores the new table versions and clears the sync flags. A first-time
 * load instead downloads each table's full contents in packs, following a continuation token. The
 * static inSynchNow flag and SYNCH_LOCK keep to one sync or load at a time, and preference keys
 * record progress, errors and whether another run is needed.
 */
package guru.gnom_dev.bl;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.PushMessagingService;
import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientBalanceDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.InternalLogDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MiscDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.db.SettingsDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GGNetworkException;
import guru.gnom_dev.misc.GGServerLockedException;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.HttpHelperBase;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public abstract class SynchService {

    /**
     * Limit on the size of an upload pack: uploadChangesToServer posts after every 49 entities, so
     * 100 changes go out as packs of 49, 49 and 2.
     */
    private static final int MAX_UPLOAD_PACK_SIZE = 49;

    /**
     * Context used to load string resources for error and progress texts; it comes from DBTools
     * rather than from a caller.
     */
    protected static Context getContext() {
        return DBTools.getContext();
    }

    /**
     * Data levels passed to getSynchServices: level 0 gives only the core tables, and any higher
     * level (1, 2, 3 or MAX) also adds the extra tables once first_dataload_done is set.
     */
    public final static int DATA_LEVEL_0 = 0;
    public final static int DATA_LEVEL_1 = 1;
    public final static int DATA_LEVEL_2 = 2;
    public final static int DATA_LEVEL_3 = 3;
    public final static int DATA_LEVEL_MAX = 100;

    /**
     * SYNCH_LOCK covers a whole sync or first-load run. inSynchNow is also read before entering
     * the lock, so a second caller returns at once with an in-progress result instead of waiting.
     */
    private final static Object SYNCH_LOCK = new Object();
    private static volatile boolean inSynchNow = false;

    /**
     * Outcome of a sync run. An error text is a failure meant for the user. The idler flag marks
     * an expected failure that is not shown. Either one makes isOk false.
     */
    public static class SynchResult {

        private String errorText = null;
        private boolean isInProgress = false;   // general sync
        private boolean hasMoreToSynch = false; // in current sync
        private boolean isIdler = false;        // an error normally expected but without to call to the user

        public SynchResult() {
        }

        public SynchResult(String errorText) {
            setErrorText(errorText);
        }

        /**
         * An idler result counts as not ok even when its error text is null.
         */
        public boolean isOk() {
            return getErrorText() == null && !isIdler;
        }

        public String getErrorText() {
            return errorText;
        }

        public SynchResult setErrorText(String errorText) {
            this.errorText = errorText;
            return this;
        }

        public boolean isHasMoreToSynch() {
            return hasMoreToSynch;
        }

        public SynchResult setHasMoreToSynch(boolean hasMoreToSynch) {
            this.hasMoreToSynch = hasMoreToSynch;
            return this;
        }

        public boolean isIdler() {
            return isIdler;
        }

        public SynchResult setIdler(boolean idler) {
            isIdler = idler;
            return this;
        }

        public boolean isInProgress() {
            return isInProgress;
        }

        public SynchResult setInProgress(boolean inProgress) {
            isInProgress = inProgress;
            return this;
        }
    }

    /**
     * Each subclass supplies the data-access object for its table. The table name, sync flag,
     * version and saving all go through it, and saveChanges throws when it is null.
     */
    public abstract BaseSynchDA getEntityDA();

    /**
     * Local entities waiting to be sent; getChangesJson turns them into the array posted to the
     * server.
     */
    protected abstract List<BaseSynchEntity> getChanges();

    /**
     * Delegates to the data-access object, whose return value getReadParams treats as this table's
     * local-change flag. The DA may also set hasMoreToSynch[0], which getReadParams copies into
     * the result.
     */
    protected boolean setStartSynchFlag(boolean[] hasMoreToSynch) {
        return getEntityDA().setSyncFlag(hasMoreToSynch);
    }

    protected final String getTableName() {
        return getEntityDA().getTablename();
    }

    /**
     * Locally stored version of this table, as kept by MiscDA; sent in the versions object of read
     * and write requests.
     */
    protected String getSyncVersion() {
        return MiscDA.getTableVersion(getTableName());
    }

    /**
     * An entity whose toJSON throws is left out without notice, so the array can be shorter than
     * the change list. A null or empty change list gives an empty array.
     */
    protected final JSONArray getChangesJson() {
        JSONArray array = new JSONArray();
        List<BaseSynchEntity> list = getChanges();
        if (list != null && list.size() > 0) {
            for (BaseSynchEntity entity : list) {
                try {
                    array.put(entity.toJSON());
                } catch (JSONException ignored) {
                }
            }
        }
        return array;
    }

    /**
     * Posts the entities in packs of MAX_UPLOAD_PACK_SIZE and stops at the first pack that fails,
     * returning its error text. Packs sent before that one stay sent. Null means every pack was
     * accepted or there was nothing to send.
     */
    protected String uploadChangesToServer(List<BaseSynchEntity> localEntities, String apiMethod) throws JSONException, AuthenticatorException, IOException {
        if (localEntities.size() == 0) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        int packSize = 0;
        for (BaseSynchEntity entity : localEntities) {
            jsonArray.put(entity.toJSON());
            packSize++;
            // A full pack is posted at once and the array restarted. With exactly 49 entities,
            // packSize is back to 0 after the loop, so the check below sends nothing more.
            if (packSize == MAX_UPLOAD_PACK_SIZE) {
                String res = postAndProcess(jsonArray.toString(), apiMethod);
                if (res != null) {
                    return res;
                }
                packSize = 0;
                jsonArray = new JSONArray();
            }
        }
        // Remaining entities of the last, partial pack.
        if (packSize > 0) {
            return postAndProcess(jsonArray.toString(), apiMethod);
        }
        return null;
    }

    /**
     * Returns null on success and an error text otherwise. No response gives the no-internet text
     * with suffix :3, a non-zero result gives the server's errorText, and an unparseable body
     * gives a message that includes the raw response.
     */
    private String postAndProcess(String json, String apiMethod) throws IOException, AuthenticatorException {
        String s = HttpFactory.getHelper().invokeJSONPost(apiMethod, json);
        if (s == null) {
            return getContext().getString(R.string.error_no_internet) + ":3";
        }
        try {
            JSONObject ret = new JSONObject(s);
            if (ret.getInt("result") != 0) {
                return ret.getString("errorText");
            }
        } catch (JSONException e) {
            return "Bad server response" + apiMethod + ", JSON Exception, s: " + s;
        }
        return null;
    }

    /**
     * Hook for subclasses to adjust downloaded entities before they are written; here it does
     * nothing. fullDataLoaded is false until the first-time load has finished.
     */
    protected void processDownloadedEntitiesBeforeInsert(List<BaseSynchEntity> entities, boolean fullDataLoaded) {
    }

    /**
     * Hook run after the downloaded entities are written, with the same list and flag.
     */
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> entities, boolean fullDataLoaded) {
    }

    /**
     * Parses the server rows for this table, runs the before-insert hook, writes the rows, runs
     * the after-insert hook and returns the row count. Before first_dataload_done is set,
     * insertOrUpdate gets true instead of null and the callback is not called. Exceptions are
     * recorded through ErrorServices and rethrown, so the caller's run fails.
     */
    private int saveChanges(JSONArray inp, Action1<List<BaseSynchEntity>> entitiesSavedAction) throws Exception {
        BaseSynchDA da = getEntityDA();
        if (da != null) {
            try {
                List<BaseSynchEntity> sorted = da.getEntityListFromJSON(inp);
                if (sorted != null && sorted.size() > 0) {
                    boolean fullDataLoaded = ExtendedPreferences.getBool("first_dataload_done", false);
                    processDownloadedEntitiesBeforeInsert(sorted, fullDataLoaded);
                    da.insertOrUpdate(sorted, fullDataLoaded ? null : true);
                    onAfterDownloadedEntitiesInserted(sorted, fullDataLoaded);
                    // The callback only feeds change logging, so it is skipped during the initial
                    // load even when an action is passed.
                    if (entitiesSavedAction != null && fullDataLoaded) {
                        entitiesSavedAction.call(sorted);
                    }
                    return sorted.size();
                }
                return 0;
            } catch (Exception e) {
                ErrorServices.save(e);
                throw e;
            }
        } else {
            throw new IllegalArgumentException("DA is not defined.");
        }
    }

    private String getEntityIds(List<BaseSynchEntity> entities) {
        StringBuilder s = new StringBuilder();
        for (BaseSynchEntity e : entities) {
            s.append(e.getId()).append(" ");
        }
        return s.toString();
    }

    /**
     * Maps a table name to a new service instance, ignoring case. A name not listed throws
     * IllegalArgumentException, which getSynchServicesFromIncomingPush does not catch.
     */
    public static SynchService getService(final String tableName) {
        SynchService srv;
        switch (tableName.toLowerCase()) {
            case "company_settings":
                srv = new SettingsServices();
                break;
            case "bookings":
                srv = new BookingServices();
                break;
            case "company_extras":
                srv = new ExtrasServices();
                break;
            case "clients":
                srv = new ClientServices();
                break;
            case "materials":
                srv = new MaterialServices();
                break;
            case "materials_history":
                srv = new MaterialStockHistoryServices();
                break;
            case "services":
                srv = new ServiceServices();
                break;
            case "messages":
                srv = new MessageServices();
                break;
            case "rrules":
                srv = new RecurringEventServices();
                break;
            case "dates":
                srv = new DatesServices();
                break;
            case "client_dates":
                srv = new ClientDatesServices();
                break;
            case "changeslog":
                srv = new ChangesLogServices();
                break;
            case "notes":
                srv = new NoteServices();
                break;
            case "bonuses":
                srv = new BonusServices();
                break;
            case "online_dates":
                srv = new OnlineDatesServices();
                break;
            case "client_balance":
                srv = new ClientBalanceServices();
                break;
            case "errors":
                srv = new ErrorServices();
                break;
            case "orders":
                srv = new OrderServices();
                break;
            default:
                throw new IllegalArgumentException(tableName);
        }
        return srv;
    }

    /**
     * Field-by-field merge into dbEntity, run only when base and ourEntity have different
     * rowVersion values. For each key of ourEntity except rv, dbEntity takes base's value when
     * ourEntity's value differs from base's and dbEntity still holds ourEntity's value. Example:
     * ourEntity name A, base name B, dbEntity name A gives dbEntity name B, but a dbEntity holding
     * C keeps C. A JSON error ends the merge before loadFromJSON, so dbEntity is left unchanged.
     */
    protected void mergeOnSaveEntity(BaseSynchEntity base, BaseSynchEntity ourEntity, BaseSynchEntity dbEntity) {
        if (ourEntity != null && base != null && ourEntity.getId() != null) {
            if (base.rowVersion != ourEntity.rowVersion) {


                try {

                    JSONObject obase = base.toJSON();
                    JSONObject obaseu = ourEntity.toJSON();
                    JSONObject odbaseu = dbEntity.toJSON();

                    JSONArray jnames = obaseu.names();
                    for (int i = 0; i < jnames.length(); i++) {

                        String key = jnames.getString(i);
                        if (key.equals("rv")) {
                            continue;
                        }
                        // getString throws when dbEntity's JSON lacks the key, which ends the
                        // whole merge in the catch below.
                        String realV = odbaseu.getString(key);
                        String ourV = obase.optString(key, "");
                        String lastServerV = obaseu.optString(key, "");
                        if (!TextUtils.equals(lastServerV, ourV) && TextUtils.equals(lastServerV, realV)) {
                            odbaseu.put(key, ourV);
                        }
                    }
                    dbEntity.loadFromJSON(odbaseu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Regular sync over every table the current state allows, with no push payload.
     */
    public static SynchResult synchBookingDataWithServer(final Context context) throws Exception {
        return synchBookingDataWithServer(context, getSynchServices(DATA_LEVEL_MAX), null);
    }
    /**
     * Sync started by a push message. Only the tables named in its v0 array are synchronised, and
     * the payload itself may be applied in place of a server read.
     */
    public static SynchResult synchBookingDataWithServer(final Context context, JSONObject jdata) throws Exception {
        return synchBookingDataWithServer(context, getSynchServicesFromIncomingPush(jdata), jdata);
    }

    /**
     * Builds one service per v0 entry and skips orders when this device cannot process online
     * booking. A JSON error anywhere throws away the partial list and returns an empty one.
     */
    private static List<SynchService> getSynchServicesFromIncomingPush(JSONObject jdata) {
        try {
            JSONArray dataAr = jdata.getJSONArray("v0");
            List<SynchService> srvList = new ArrayList<>();
            for (int i = 0; i < dataAr.length(); i++) {
                JSONObject jtableData = dataAr.getJSONObject(i);
                String tableName = jtableData.getString("t");
                if ("orders".equals(tableName) && !DeviceServices.canProcessOnlineBooking()) {
                    continue;
                }
                srvList.add(getService(tableName));
            }
            return srvList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Runs synchServices under the global lock and records the outcome in preferences.
     * NEED_CORE_SYNCH ends up true only after a failure shown to the user or an exception other
     * than a server lock, and in that case a follow-up run is scheduled. A forced sync requested
     * by OrderServices takes precedence and schedules its own delayed run. inSynchNow is cleared
     * in finally, so it is reset even when an exception escapes.
     */
    public static SynchResult synchBookingDataWithServer(final Context context, List<SynchService> servicesList, JSONObject jdata) throws Exception {

        if (context == null) {
            return new SynchResult("no context");
        }

        boolean needCoreSynch = true;
        // Check made without the lock, so concurrent callers return at once instead of blocking
        // for a whole sync.
        if (inSynchNow) {
            Log.d("GNOM_SYNCH", Thread.currentThread().getId() + ", sorry, in progress");
            return new SynchResult().setInProgress(true);
        }

        Log.d("GNOM_SYNCH", Thread.currentThread().getId() + ", Synch starting...");
        // the lock is held for the whole synch
        synchronized (SYNCH_LOCK) {
            // Checked again while holding the lock, before the flag is claimed.
            if (!inSynchNow) {
                inSynchNow = true;
                Log.d("GNOM_SYNCH", Thread.currentThread().getId() + ", No Lock, now locked");
            } else {
                Log.d("GNOM_SYNCH", Thread.currentThread().getId() + ", sorry, in progress2");
                return new SynchResult().setInProgress(true);
            }
            SynchResult res;
            try {
                PushMessagingService.startSynch();
                ExtendedPreferences.setBool("SyncinProgress", true);
                // Cleared at the start and rewritten in finally, so the stored value reflects only
                // this run's outcome.
                ExtendedPreferences.setBool("NEED_CORE_SYNCH", false);

                // One-element arrays act as out parameters; synchServices sets
                // needToFireResetGUI[0] when data that matters to the GUI arrived.
                boolean needToFireResetGUI[] = {false};
                res = synchServices(servicesList, jdata, needToFireResetGUI, new boolean[]{false});
                // On success the sync time is stamped, the stored error message cleared and the
                // settings structure updated. Widgets and the GUI are refreshed only when
                // synchServices reported relevant changes.
                if (res.isOk()) {
                    ExtendedPreferences.setLong("lastDBSynchTime", System.currentTimeMillis());
                    ExtendedPreferences.set("lastDBSynchTimeMsg", "");
                    SettingsServices.updateStructure();

                    if (needToFireResetGUI[0]) {
                        GUIUtils.updateWidgets();
                        GnomApplication.fireUpdateGui();
                    }
                    needCoreSynch = false;
                } else {
                    // An idler failure leaves the previous message in place and does not request a
                    // core sync.
                    if (!res.isIdler()) {
                        ExtendedPreferences.set("lastDBSynchTimeMsg", res.getErrorText());
                    } else {
                        needCoreSynch = false;
                    }
                }
            } catch (GGServerLockedException e) {
                // A locked server gets a short retry through executeWithDelay with 5000 and no
                // core-sync request; the exception still reaches the caller.
                DataSynchService.executeWithDelay(context, 5000L);
                needCoreSynch = false;
                throw e;
            } catch (Exception e) {
                // Any other exception stores its message for display and propagates. needCoreSynch
                // stays true, so finally schedules a follow-up run.
                ExtendedPreferences.set("lastDBSynchTimeMsg", e.getLocalizedMessage());
                throw e;
            } finally {
                ExtendedPreferences.setBool("NEED_CORE_SYNCH", needCoreSynch);
                ExtendedPreferences.setBool("SyncinProgress", false);
                // When OrderServices asks for a forced sync, the 3600000 delay is used in place of
                // the 600000 core-sync delay, so only one run is scheduled here.
                if (OrderServices.shouldForceSynch()) {
                    DataSynchService.executeWithDelay(context, 3600000L);
                } else if (needCoreSynch) {
                    DataSynchService.executeWithDelay(context, 600000L);
                }
                // AlarmService.performFlush runs on every exit path, before the flag is cleared.
                AlarmService.performFlush(context);
                inSynchNow = false;
                Log.d("GNOM_SYNCH", Thread.currentThread().getId() + ", Lock Released");
            }
            return res;
        }
    }

    /**
     * Builds the table list in a fixed order: the eight core tables always come first. For data
     * levels above 0, and only after the first load, the extra tables follow. Orders need a
     * booking page URL or the use_book_link setting, plus a device that can process online
     * booking. Online dates need only that device check, and bonuses need
     * BonusServices.useBonuses.
     */
    private static List<SynchService> getSynchServices(int dataLevel) {
        List<SynchService> ret = new ArrayList<>();
        ret.add(new SettingsServices());
        ret.add(new ExtrasServices());
        ret.add(new ClientServices());
        ret.add(new ServiceServices());
        ret.add(new MaterialServices());
        ret.add(new MaterialStockHistoryServices());
        ret.add(new BookingServices());
        ret.add(new RecurringEventServices());

        if (dataLevel > DATA_LEVEL_0 && ExtendedPreferences.getBool("first_dataload_done", false)) {
            ret.add(new DatesServices());
            ret.add(new ClientBalanceServices());
            ret.add(new MessageServices());
            ret.add(new ClientDatesServices());
            ret.add(new ChangesLogServices());
            ret.add(new NoteServices());
            if (!TextUtils.isEmpty(SettingsServices.get("myPageURL", null))
                    || SettingsServices.getBool("use_book_link", false)) {
                if (DeviceServices.canProcessOnlineBooking()) {
                    ret.add(new OrderServices());
                }
            }
            if (BonusServices.useBonuses()) {
                ret.add(new BonusServices());
            }
            if (DeviceServices.canProcessOnlineBooking()) {
                ret.add(new OnlineDatesServices());
            }
        }

        return ret;
    }

    /**
     * Tables that the first-time load downloads in packs after settings, which
     * loadDataFirstTimeInternal loads on its own. Notes, orders and online dates are not in this
     * list, and the change log is added only when PaymentLogic.canUseChangeLog allows it.
     */
    private static List<SynchService> getSynchServicesForInitialLoad() {
        List<SynchService> ret = new ArrayList<>();
        ret.add(new ExtrasServices());
        ret.add(new ClientServices());
        ret.add(new ServiceServices());
        ret.add(new MaterialServices());
        ret.add(new MaterialStockHistoryServices());
        ret.add(new BookingServices());
        ret.add(new RecurringEventServices());
        ret.add(new DatesServices());
        ret.add(new ClientBalanceServices());
        ret.add(new MessageServices());
        ret.add(new ClientDatesServices());
        if (PaymentLogic.canUseChangeLog(null)) {
            ret.add(new ChangesLogServices());
        }
        if (BonusServices.useBonuses()) {
            ret.add(new BonusServices());
        }
        return ret;
    }

    /**
     * First-time download of all tables under the global lock, with progress reported through
     * progressText. On success the data is post-processed, first_dataload_done is set and the
     * background sync service is started. Whatever the outcome, finally requests a core sync,
     * schedules a delayed run, refreshes widgets and the GUI and clears inSynchNow.
     */
    public static SynchResult loadDataFirstTime(Context context, Action1<String> progressText) throws Exception {
        if (inSynchNow) {
            return new SynchResult().setInProgress(true);
        }
        // the lock is held for the whole load
        synchronized (SYNCH_LOCK) {
            inSynchNow = true;
            Log.d("GNOM_SYNCH0_synchBookingDataWithServer1", "No Lock, now locked");

            SynchResult res;
            try {
                PushMessagingService.startSynch();

                ExtendedPreferences.setBool("SyncinProgress", true);
                ExtendedPreferences.setBool("NEED_CORE_SYNCH", false);
                res = loadDataFirstTimeInternal(progressText);
                if (res.isOk()) {
                    progressText.call(getContext().getString(R.string.data_process_progress_message));
                    // The field corrections below run before first_dataload_done is set; the
                    // virtual bookings for endless rules are generated after it.
                    DeviceBasedPreferences.reset();
                    ExtendedPreferences.setLong("lastDBSynchTime", System.currentTimeMillis());
                    ExtendedPreferences.set("lastDBSynchTimeMsg", "");

                    DatesServices.refreshDatesRange();
                    DateUtils.getTodayId();

                    ClientServices.correctClientFields(false);
                    ClientServices.correctEventFields(false);
                    ClientServices.correctClientCreatedStamp();
                    ExtendedPreferences.setBool("first_dataload_done", true);

                    // Virtual bookings are created up to the last date id known to DatesServices,
                    // converted to ticks.
                    RecurringEventServices.ensureVirtualBookingsForEndlessRules(DateUtils.convertDayIdToTicks(DatesServices.getMaxDateId()));

                    // Any regular sync from here on sees first_dataload_done and so includes the
                    // extra tables in getSynchServices.
                    DataSynchService.start(getContext());
                    // On a debug account this device becomes the one named in the deviceX,
                    // autosms_device and onln_book_device settings.
                    if (AccountUtils.isDebugAccount()) {
                        String deviceId = DeviceServices.getDeviceId();
                        SettingsServices.set("deviceX", deviceId);
                        SettingsServices.set("autosms_device", deviceId);
                        SettingsServices.set("onln_book_device", deviceId);
                    }

                } else {
                    Log.d("GNOM_SYNCH", "ERROR!!!! Failed to load data " + res.getErrorText() + ":" + res.isIdler());
                    ExtendedPreferences.set("lastDBSynchTimeMsg", res.getErrorText());
                }
            } catch (GGServerLockedException e) {
                // As in the regular sync, a locked server gets a retry with delay 5000 before the
                // exception propagates.
                DataSynchService.executeWithDelay(context, 5000L);
                throw e;
            } catch (Exception e) {
                ExtendedPreferences.set("lastDBSynchTimeMsg", e.getLocalizedMessage());
                throw e;
            } finally {
                // Set to true on every exit, success included, so the next scheduled run does a
                // regular core sync.
                ExtendedPreferences.setBool("NEED_CORE_SYNCH", true);
                ExtendedPreferences.setBool("SyncinProgress", false);
                DataSynchService.executeWithDelay(context, 600000L);
                Log.d("GNOM_SYNCH_synchBookingDataWithServer1", "Lock Released");
                AlarmService.performFlush(context);
                GUIUtils.updateWidgets();
                GnomApplication.fireUpdateGui();
                inSynchNow = false;
            }
            return res;
        }
    }


    /**
     * Downloads in a fixed order. First the sync_data table is read; its rows give each table's
     * server version, keyed by id. Next the settings table is read in one request. Then each table
     * of getSynchServicesForInitialLoad is read in packs until the server stops returning a
     * continuation token. A table's version is stored only after its last pack is saved. A failure
     * in sync_data or settings returns at once. A failing later table sets the error, and the
     * tables after it are still loaded.
     */
    private static synchronized SynchResult loadDataFirstTimeInternal(Action1<String> progressText) throws Exception {
        SynchService srv;
        JSONObject jres;
        String loadingText = DBTools.getContext().getString(R.string.loading_progress);
        String error = null;


        {
            JSONObject jd24 = getJsonForTable("sync_data", new JSONObject[]{null});
            HashMap<String, Long> versions = new HashMap<>();
            // result defaults to 0 when the field is missing, so such a response is treated as
            // success.
            if (jd24.optInt("result", 0) == 0) {
                JSONArray arSync = jd24.getJSONArray("data");
                for (int i = 0; i < arSync.length(); i++) {
                    JSONObject row = arSync.getJSONObject(i);
                    versions.put(row.optString("id"), row.getLong("version"));
                }
            } else {
                return new SynchResult().setErrorText(jd24.getString("errorText"));
            }

            JSONObject[] ct = {null};
            // Settings are loaded with a single request; a continuation token returned in ct is
            // not followed.
            progressText.call(String.format(loadingText, (srv = new SettingsServices()).getTableName()));
            String tn = srv.getTableName();
            Log.d("GNOM_LOAD", "start load " + tn);
            jres = getJsonForTable(tn, ct);
            if (jres.getInt("result") == 0) {
                srv.saveChanges(jres.getJSONArray("data"), null);
                onDataLoadedForOneTable(srv, versions);
            } else {
                return new SynchResult().setErrorText(tn + ", " + jres.getString("errorText"));
            }

            for (SynchService srv2 : getSynchServicesForInitialLoad()) {
                // continuation token kept between the packs of one table
                JSONObject[] ct2 = {null};
                tn = srv2.getTableName();
                Log.d("GNOM_LOAD", "start load " + tn);
                int idx = 0;
                // One pass per pack. After saving, a non-null token loops for the next pack, and a
                // null token ends the table and stores its version. A failed request records the
                // message and leaves this table without a stored version.
                do {
                    JSONObject jres2 = getJsonForTable(tn, ct2);
                    if (jres2.getInt("result") == 0) {
                        final JSONObject fres = jres2;
                        Log.d("GNOM_LOAD", "loaded pack: " + idx);
                        // Progress shows the table name, with the pack index added from the second
                        // pack on, such as clients and then clients (1).
                        progressText.call(String.format(loadingText, tn + (idx > 0 ? (" (" + idx + ")") : "")));
                        final SynchService fSrv = srv2;
                        JSONArray data = fres.getJSONArray("data");
                        fSrv.saveChanges(data, null);

                        Log.d("GNOM_LOAD", "saved pack: " + idx);
                        idx++;
                        if (ct2[0] != null) {
                            continue;
                        }
                    } else {
                        error = tn + ", " + jres2.getString("errorText");
                        break;
                    }
                    // done
                    onDataLoadedForOneTable(srv2, versions);
                    break;
                } while (true);
            }
        }

        return new SynchResult().setErrorText(error);
    }

    /**
     * Stores the version that sync_data reported for the table as its local data version, which
     * the next regular sync sends in its versions object.
     */
    private static void onDataLoadedForOneTable(SynchService srv, HashMap<String, Long> versions) {
        MiscDA.getInstance().setDataVersion(srv.getTableName(), "" + versions.get(srv.getTableName()));
        Log.d("GNOM_LOAD", "DONE load " + srv.getTableName());
    }

    /**
     * Posts one Company/GetTableData2 request for a table, adding the previous continuation token
     * when there is one. The token from the reply, or null when it is missing or JSON null, is
     * written back into ct[0] for the caller's next call. No response gives a local object with
     * result -1 and the no-internet text, and clears the token so paging stops.
     */
    private static JSONObject getJsonForTable(String tableName, JSONObject[] ct) throws JSONException, AuthenticatorException, IOException {
        JSONObject jrequest = new JSONObject();
        jrequest.put("table", tableName);
        if (ct != null) {
            JSONObject t = ct[0];
            if (t != null) {
                jrequest.put("ctoken", t);
            }
        }
        String s = HttpFactory.getHelper().invokeJSONPost("Company/GetTableData2", jrequest.toString());
        if (s == null) {
            ct[0] = null;
            return new JSONObject().put("result", -1).put("errorText", getContext().getString(R.string.error_no_internet));
        }
        JSONObject jres = new JSONObject(s);
        ct[0] = jres.isNull("ctoken") ? null : jres.getJSONObject("ctoken");
        return jres;
    }

    /**
     * Only the keys are used: they choose which tables get internal log entries when their version
     * changes. Before the first load the map is empty, so nothing is logged.
     */
    private static HashMap<String, String> getTablesToLog() {
        HashMap<String, String> result = new HashMap<>();

        if (ExtendedPreferences.getBool("first_dataload_done", false)) {
            List<String> l = new ArrayList<>(Arrays.asList(
                    BookingDA.getInstance().getTablename(),
                    SettingsDA.getInstance().getTablename(),
                    ServiceDA.getInstance().getTablename(),
                    MessageDA.getInstance().getTablename(),
                    OrderDA.getInstance().getTablename()
            ));
            for (String s : l) {
                result.put(s, MiscDA.getTableVersion(s));
            }
        }
        return result;
    }

    /**
     * Copies each t/v pair of the response's v array into newVersion. A later entry for the same
     * table replaces an earlier one, so after the read response and then the write response are
     * applied, the write versions remain.
     */
    private static void updateTableVersions(JSONObject jdata, Map<String, String> newVersion, String action, Map<String, String> trackInfo) throws JSONException {
        JSONArray jdata2 = jdata.getJSONArray("v");
        for (int i = 0; i < jdata2.length(); i++) {
            JSONObject jtableVersion = jdata2.getJSONObject(i);
            newVersion.put(jtableVersion.getString("t"), jtableVersion.getString("v"));
        }
    }

    /**
     * Decides whether a push payload can be applied as it is. Returns true only when no pushed
     * table has local changes and every pushed version equals the version in versions. Any
     * mismatch or parse error returns false, and the caller then rebuilds the read for all tables.
     */
    private static boolean checkIncomingData(JSONObject jdata, HashSet<String> tablesInitChanges, JSONObject versions) {
        try {
            JSONArray dataAr = jdata.getJSONArray("v0");

            for (int i = 0; i < dataAr.length(); i++) {
                JSONObject jtableData = dataAr.getJSONObject(i);
                String tableNameFromPush = jtableData.getString("t");
                String versionFromPush = jtableData.getString("v");

                if (tablesInitChanges.contains(tableNameFromPush)) {
                    // can't skip
                    return false;
                }
                String tableName = tableNameFromPush;
                String version = versionFromPush;
                if (!TextUtils.equals(versions.optString(tableName), version)) {
                    // can't skip
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Core of a regular sync. It gathers versions and change flags, then either uses the push
     * payload or sends a ReadChanges1 request. It saves the server rows table by table and, after
     * the first load, posts local changes with WriteChanges1. Finally it stores the new table
     * versions and clears the sync flags. Server errors return an error result, network and parse
     * problems become error or idler results, and only a locked server is thrown.
     */
    private static SynchResult synchServices(List<SynchService> synchServices, JSONObject jdata, boolean[] uiChanged, boolean[] hadChanges)
            throws JSONException, GGServerLockedException {

        Map<String, String> trackInfo = new HashMap<>();
        boolean firstLoadDone = ExtendedPreferences.getBool("first_dataload_done", false);
        // Action code, R for read or W for write; it tags the logged version changes and the JSON
        // error report.
        String action = "R";

        HashMap<String, String> tableChanges = getTablesToLog();
        String response = "";
        JSONObject jversions = new JSONObject();
        JSONObject jrequest = new JSONObject();
        HashSet<String> tablesInitChanges = new HashSet<>();
        SynchResult res = new SynchResult();
        // True when any table reported local changes; tablesInitChanges collects those tables.
        boolean localDataHasChanges = getReadParams(synchServices, jversions, jrequest, tablesInitChanges, res);
        // debug copy of the versions, result unused
        new JSONObject(jversions.toString());
        trackInfo.put("cng", "" + localDataHasChanges);

        if (localDataHasChanges) {
            // incoming push data is ignored, a regular read follows
            Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " Has Changes -> Regular Synch");
            jdata = null;
        } else {
            // Check incoming data against versions
            if (jdata != null) {
                // If the payload cannot be applied, the services are rebuilt for all tables (level
                // 1 after the first load, level 0 before it) and the read parameters are computed
                // again. That second pass may now find local changes.
                if (!checkIncomingData(jdata, tablesInitChanges, jversions)) {
                    // rebuild params for ALL tables
                    trackInfo.put("stp1", "1");
                    synchServices = getSynchServices(firstLoadDone ? DATA_LEVEL_1 : DATA_LEVEL_0);
                    jversions = new JSONObject();
                    jrequest = new JSONObject();
                    localDataHasChanges = getReadParams(synchServices, jversions, jrequest, tablesInitChanges, res);
                    jdata = null;
                }
            }
        }
        if (jdata != null) {
            trackInfo.put("fromPush", "1");
        }
        // Written after any rebuild, so it matches the final table list.
        hadChanges[0] = localDataHasChanges;
        try {
            try {
                HttpHelperBase helper = HttpFactory.getHelper();

                JSONObject jread;
                int result;
                if (jdata == null) {
                    // Server data needed for updates
                    response = helper.invokeJSONPost("Company/ReadChanges1", jrequest.toString());

                    // The request carries the versions and readonly, which is true when there are
                    // no local changes. An empty or null response returns the no-internet text
                    // with suffix :1 without throwing.
                    if (!TextUtils.isEmpty(response)) {
                        jread = new JSONObject(response);
                        result = jread.getInt("result");
                        // The clock difference is stored as text current-server=difference, for
                        // example 1000-400=600. A response without a time field gives a server
                        // value of -1.
                        long serverT = jread.optLong("time", -1);
                        long currentTime = System.currentTimeMillis();
                        ExtendedPreferences.set("SERV_TIME_DIFF", String.format("%s-%s=%s", currentTime, serverT, currentTime - serverT));
                        if (result == 0) {
                            jdata = jread;
                        } else {
                            switch (result) {
                                // Result -10 throws GGServerLockedException, which the catch
                                // blocks below pass on to the caller; any other non-zero result
                                // returns its errorText.
                                case -10:
                                    throw new GGServerLockedException("Server is locked, waiting...");
                                default:
                                    res.setErrorText(jread.getString("errorText"));
                                    return res;
                            }
                        }
                    } else {
                        response = "";
                        action = "R";
                        res.setErrorText(getContext().getString(R.string.error_no_internet) + ":1");
                        return res;
                    }
                } else {
                    jread = jdata;
                }

                // Versions come from the read response or from the push payload's v array.
                Map<String, String> newVersion = new HashMap<>();
                updateTableVersions(jread, newVersion, "R", trackInfo);
                // Server rows keyed by table name, built from the t/d pairs of the data array; a
                // missing data array gives an empty map.
                HashMap<String, JSONArray> tablesToSynch = getServerChangesHash(jread.optJSONArray("data"));

                // A GUI refresh is requested only after the first load, and only when bookings,
                // dates, orders or recurring rules arrived with at least one row; settings can
                // also request it further down.
                if (firstLoadDone) {
                    JSONArray bookingsData = tablesToSynch.get("bookings");
                    boolean hasBookings = bookingsData != null && bookingsData.length() > 0;
                    action = "R";
                    JSONArray datesData = tablesToSynch.get("dates"),
                            orders = tablesToSynch.get("orders"),
                            rrules = tablesToSynch.get("rrules");

                    boolean noNeedRefresh =
                            !hasBookings &&
                            ((datesData == null || datesData.length() <= 0) &&
                                    (orders == null || orders.length() <= 0) &&
                                    (rrules == null || rrules.length() <= 0));

                    boolean needToFireUpdateDataOnUI = !noNeedRefresh;
                    uiChanged[0] = needToFireUpdateDataOnUI;
                    trackInfo.put("ordrFromSrv", orders == null ? "null" : "" + orders.length());
                }

                // settings are saved first, other tables may depend on them
                HashMap<String, String> logHash = new HashMap<>();

                // The first SettingsServices found is saved before the loop below, which skips
                // every settings service. An exception from any table's save reaches the generic
                // catch and turns the result into an idler failure.
                for (SynchService synchService1 : synchServices) {
                    if (synchService1 instanceof SettingsServices) {
                        saveChangesToTable(synchService1, tablesToSynch, logHash);
                        break;
                    }
                }

                for (SynchService synchService1 : synchServices) {
                    if (synchService1 instanceof SettingsServices) {
                        continue;
                    }
                    saveChangesToTable(synchService1, tablesToSynch, logHash);
                }

                // Runs after all tables are saved. A non-null error text returns a failed result
                // at once, before any write and before versions or flags are updated.
                String errors = new SettingsServices().doAfterSettingsLoaded();
                if (errors != null) {
                    return new SynchResult(errors);
                }
                // A settings payload whose JSON text contains pref_schedule_settings also requests
                // a GUI refresh after the first load.
                JSONArray jsonArray = tablesToSynch.get(new SettingsServices().getTableName());
                if (jsonArray != null) {
                    String data = jsonArray.toString();
                    if (data.contains("pref_schedule_settings")) {
                        if (firstLoadDone) {
                            uiChanged[0] = true;
                        }
                    }
                }

                // Local changes are written only after the first load. The write request carries
                // the device id, the versions, the app version code and the per-table change
                // arrays from getDataToSend.
                if (localDataHasChanges && firstLoadDone) {
                    HashMap<String, String> pksSent = new HashMap<>();
                    JSONObject dataToServer = getDataToSend(synchServices, tableChanges, pksSent);
                    if (dataToServer.length() > 0) {
                        // For each logged table an internal log entry holds the version sent and
                        // the ids, for example SendE:bookings with text 12#;4;9;.
                        for (Iterator<String> iterator = pksSent.keySet().iterator(); iterator.hasNext(); ) {
                            String tblSend = iterator.next();
                            InternalLogDA.getInstance().insert(
                                    "SendE:" + tblSend,
                                    jversions.optString(tblSend) + "#" + pksSent.get(tblSend)
                            );
                        }

                        jrequest = new JSONObject();
                        jrequest.put("device", DeviceServices.getDeviceId());
                        jrequest.put("versions", jversions);
                        jrequest.put("app_version", GUIUtils.getApplicationVersionCode());
                        jrequest.put("data", dataToServer);

                        action = "W";

                        response = helper.invokeJSONPost("Company/WriteChanges1", jrequest.toString());

                        // An empty reply returns the no-internet text with suffix :2. Versions are
                        // then not updated and the sync flags are not cleared.
                        if (TextUtils.isEmpty(response)) {
                            res.setErrorText(getContext().getString(R.string.error_no_internet) + ":2");
                            return res;
                        }
                        jread = new JSONObject(response);

                        result = jread.getInt("result");
                        // Same result handling as the read: 0 continues, -10 throws the lock
                        // exception, and other values return the server errorText.
                        switch (result) {
                            case 0:
                                break;
                            case -10:
                                throw new GGServerLockedException("Server locked, waiting...");
                            default:
                                res.setErrorText(jread.getString("errorText"));
                                return res;
                        }

                    } else {
                        action = "R";
                    }
                } else {
                    action = "R";
                }
                trackInfo.put("action", action);
                // After a write, the write response's versions replace the read ones. On a
                // read-only path jread has not changed, so the same values are put again.
                updateTableVersions(jread, newVersion, action, trackInfo);
                // Each table whose new version differs from the stored one gets the new version
                // saved. For logged tables, an entry also records the old and new version with
                // either the saved ids from logHash or the raw server rows, cut to 2000
                // characters.
                for (Iterator<String> iterator = newVersion.keySet().iterator(); iterator.hasNext(); ) {
                    String tableName = iterator.next();
                    String newVer = newVersion.get(tableName);
                    String cv = MiscDA.getTableVersion(tableName);
                    if (!TextUtils.equals(newVer, cv)) {

                        if (tableChanges.containsKey(tableName)) {
                            String tieChange = logHash.get(tableName);
                            if (tieChange != null) {
                                InternalLogDA.getInstance().insert(
                                        "Got " + tableName + "#DV" + action + ":" + cv + "->" + newVer,
                                        TextUtilsExt.cutToLength(tieChange, 2000));
                            } else {
                                JSONArray numericsHash = tablesToSynch.get(tableName);
                                InternalLogDA.getInstance().insert(
                                        "Got " + tableName + "#DV!Null" + action + ":" + cv + "->" + newVer,
                                        TextUtilsExt.cutToLength((numericsHash == null ? "NLUL" : numericsHash.toString()), 2000));
                            }
                        }

                        MiscDA.getInstance().setDataVersion(tableName, newVer);
                    }
                }

                // Reached only when reading, saving and any write succeeded. Early returns and
                // exceptions skip it and leave the flags as getReadParams set them.
                MiscDA.getInstance().removeSynchFlag(synchServices);
                Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " Synch finished, flags off");

            } catch (JSONException ex) {
                // For the error report, the response is cut so that it starts at the </header>
                // marker; an empty response stays empty. The result is then marked idler, so no
                // message is shown.
                int posHeaderEnd = response.indexOf("</header>");
                if (posHeaderEnd > 0) {
                    response = response.substring(posHeaderEnd);
                }
                ex.printStackTrace();
                TrackUtils.onActionSpecial("SynchError", "JSONEx." + action, "t", response);
                res.setIdler(true);
            } catch (SocketTimeoutException ex) {
                // A timeout schedules another attempt with delay 60000 and returns an idler
                // result.
                DataSynchService.executeWithDelay(DBTools.getContext(), 60000L);
                res.setIdler(true);
            } catch (GGNetworkException ex) {
                ex.printStackTrace();
                TrackUtils.onAction(ex, "NoNetworkException", "m", DeviceServices.getDeviceId() + ex.getMessage());
                // A network exception returns its user message as the error text.
                res.setErrorText(ex.getUserMessage());
            } catch (IOException ex) {
                TrackUtils.onActionSpecial(ex, "IOException", "msg", DeviceServices.getDeviceId() + ex.getMessage());
                ex.printStackTrace();
                res.setErrorText(ex.getMessage());
            } catch (AuthenticatorException ex) {
                ex.printStackTrace();
                TrackUtils.onActionSpecial(ex, "AuthenticatorException", "msg", DeviceServices.getDeviceId() + ex.getMessage());
                // Authentication failures are reported to tracking but returned as idler, so no
                // message is stored.
                res.setIdler(true);
            } catch (GGServerLockedException e) {
                TrackUtils.onActionSpecial(e, "GGServerLockedException", "d", DeviceServices.getDeviceId());
                throw e;
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorServices.save(ex);
                res.setIdler(true);
            }
            return res;
        } finally {
            trackInfo.put("res", res.getErrorText());
            String curV = trackInfo.get("curV");
            String verGotFinal = trackInfo.get("syncVerGotFinal");
            if (verGotFinal != null && !TextUtils.equals(verGotFinal, curV)) {
                TrackUtils.onAction("OrderSynch", "Log" + curV, trackInfo);
                InternalLogDA.getInstance().insert("OrderSynch" + curV, new JSONObject(trackInfo).toString());
            }
        }
    }

    /**
     * Saves one table's server rows. Through the callback, which saveChanges calls only after the
     * first load, it records in tieChanges under the table name a list of each row's id followed
     * by its title, separated by semicolons. Two rows give, for example, ;7Cut;9Dye;. A table
     * without server rows passes null to saveChanges.
     */
    private static void saveChangesToTable(SynchService synchService, HashMap<String, JSONArray> tablesToSynch, final HashMap<String, String> tieChanges) throws Exception {
        JSONArray numericsHash = tablesToSynch.get(synchService.getTableName());
        synchService.saveChanges(numericsHash, (list) -> {
            if (!list.isEmpty()) {
                StringBuilder sids = new StringBuilder(";");
                for (BaseSynchEntity b : list) {
                    sids.append(b.getId()).append(b.getTitle()).append(";");
                }
                tieChanges.put("" + synchService.getTableName(), sids.toString());
                Log.d("GNOM_SYNCH", ("Got data for " + synchService.getTableName() + ": " + list.size()));
            }
        });
    }

    /**
     * Collects the non-empty change arrays keyed by table name. For tables that are keys of
     * tableChanges, the sent ids are also stored in pksSent as text separated by semicolons, for
     * example ;12;15;.
     */
    private static JSONObject getDataToSend(List<SynchService> synchServices, HashMap<String, String> tableChanges, final HashMap<String, String> pksSent) throws JSONException {
        JSONObject preparedData = new JSONObject();
        JSONArray jarray;
        for (SynchService synchService : synchServices) {
            String tableName = synchService.getTableName();
            jarray = synchService.getChangesJson();
            if (jarray.length() != 0) {
                preparedData.put(tableName, jarray);
                if (tableChanges.containsKey(tableName)) {
                    StringBuilder ids = new StringBuilder(";");
                    for (int cc = 0; cc < jarray.length(); cc++) {
                        ids.append(jarray.getJSONObject(cc).get("id")).append(";");
                    }
                    pksSent.put(tableName, ids.toString());
                }
            }
        }
        return preparedData;
    }

    private static String getBookingsIdsToSend(JSONArray bookings) {
        String s = null;
        if (bookings != null && bookings.length() != 0) {
            try {
                StringBuilder ss = new StringBuilder();
                for (int i = 0; i < bookings.length(); i++) {
                    ss.append(bookings.getJSONObject(i).getString("id") + ";");
                }
                s = ss.toString();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
        return s;
    }

    /**
     * Turns the data array into a map by table name; when two entries share a table name, the
     * later one replaces the earlier.
     */
    private static HashMap<String, JSONArray> getServerChangesHash(JSONArray jsonArray) throws JSONException {
        HashMap<String, JSONArray> tablesToSynch = new HashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                tablesToSynch.put(jsonArray.getJSONObject(i).getString("t"),
                        jsonArray.getJSONObject(i).getJSONArray("d"));
            }
        }
        return tablesToSynch;
    }

    /**
     * Fills jversions with each service's stored version and builds a read request with versions
     * and readonly. The hasMoreToSynch array is shared by all services, and res gets
     * hasMoreToSynch as soon as any service has set it. Returns true when any table reported local
     * changes, and adds those tables to tablesInitChanges.
     */
    private static boolean getReadParams(List<SynchService> synchServices, JSONObject jversions, JSONObject jrequest, HashSet<String> tablesInitChanges, SynchResult res) throws JSONException {
        boolean localDataHasChanges = false;
        boolean[] hasMoreToSynch = {false};
        for (SynchService srv : synchServices) {
            boolean hasLocalChanges = srv.setStartSynchFlag(hasMoreToSynch);

            if (hasLocalChanges) {
                tablesInitChanges.add(srv.getTableName());
            }
            if (hasMoreToSynch[0]) {
                res.setHasMoreToSynch(true);
            }
            localDataHasChanges = localDataHasChanges || hasLocalChanges;

            // Runs for every service, including those without changes, so the request lists the
            // versions of all tables.
            jversions.put(srv.getTableName(), srv.getSyncVersion());
        }
        jrequest.put("versions", jversions);
        jrequest.put("readonly", !localDataHasChanges);
        return localDataHasChanges;
    }

    /**
     * Obsolete client balance rows are removed first. Then every table in the full service list is
     * marked updated through SettingsDA; uploadAllData calls this before sending.
     */
    public static void setAllUpdated() {
        ClientBalanceDA.getInstance().removeObsolete();
        SettingsDA da = new SettingsDA();
        for (SynchService srv : getSynchServices(DATA_LEVEL_MAX)) {
            da.setAllUpdated(srv.getTableName());
        }
    }

    /**
     * Sends the local data to the server at newServerUrl. After every table is marked updated,
     * levels 0 and 1 of getSynchServices are handled in turn. Each level keeps posting
     * WriteChanges1 packs until getReadParams reports no local changes. The versions returned by
     * every write are collected and stored at the end. An empty response, a locked server or an
     * error result throws, and then no collected version is stored.
     */
    public static synchronized void uploadAllData(Context context, Action1<String> progressText, String serverVersion, String newServerUrl) throws Exception {
        setAllUpdated();

        HttpHelperBase helper = HttpFactory.getHelper(newServerUrl);
        int idx = 0;
        HashMap<String, String> dbVersions = new HashMap<>();
        // Covers levels 0 and 1 only; level 1 adds the extra tables only when the first load is
        // done.
        for (int i = DATA_LEVEL_0; i < DATA_LEVEL_2; i++) {

            List<SynchService> synchServices = getSynchServices(i);
            JSONObject jversions = new JSONObject();
            JSONObject jrequest = new JSONObject();
            SynchResult res = new SynchResult();
            HashSet<String> tablesInitChanges = new HashSet<>();
            boolean localDataHasChanges = getReadParams(synchServices, jversions, jrequest, tablesInitChanges, res);
            while (localDataHasChanges) {
                HashMap<String, String> pksSent = new HashMap<>();
                HashMap<String, String> tableChanges = new HashMap<>();
                // tableChanges is empty here, so no sent ids are recorded.
                JSONObject dataToServer = getDataToSend(synchServices, tableChanges, pksSent);

                jrequest = new JSONObject();
                jrequest.put("device", DeviceServices.getDeviceId());
                jrequest.put("versions", jversions);
                jrequest.put("app_version", GUIUtils.getApplicationVersionCode());
                jrequest.put("data", dataToServer);

                progressText.call("Level " + i + ", pack: " + idx);
                String response = helper.invokeJSONPost("Company/WriteChanges1", jrequest.toString());

                if (TextUtils.isEmpty(response)) {
                    res.setErrorText(context.getString(R.string.error_no_internet) + ":4");
                    throw new Exception(res.getErrorText());
                }
                JSONObject jread = new JSONObject(response);
                int result = jread.getInt("result");
                switch (result) {
                    case 0:
                        break;
                    case -10:
                        throw new Exception("Server locked");
                    default:
                        TrackUtils.onAction("Synch", "ResponseError", "val", jread.toString());
                        throw new Exception(jread.getString("errorText"));
                }
                updateTableVersions(jread, dbVersions, null, null);
                MiscDA.getInstance().removeSynchFlag(synchServices);
                idx++;

                // Reading the flags again after removeSynchFlag decides whether another pack is
                // needed. jversions is refilled in place from the stored versions, which this
                // method updates only at the end.
                localDataHasChanges = getReadParams(synchServices, jversions, jrequest, tablesInitChanges, res);
            }
        }
        // Stored only where the collected version differs from the current one.
        for (String tableName : dbVersions.keySet()) {
            String newVer = dbVersions.get(tableName);
            if (!TextUtils.equals(newVer, MiscDA.getTableVersion(tableName))) {
                MiscDA.getInstance().setDataVersion(tableName, newVer);
            }
        }

        // One fixed server address also gets an extra import request; a non-empty reply is
        // reported to tracking.
        if ("https://sync-server.example/API/".equals(newServerUrl)) {
            HashMap<String, String> p = new HashMap<>();
            String result = helper.invokeJSONPost("Company/ImportAzureData", p);
            if (!TextUtils.isEmpty(result)) {
                TrackUtils.onAction("MoveToServer", "ImportAzureDataError", "val", result);
            }
        }

    }


    private static void notifyPrevServer(Context context, String oldServer, String newServer) throws Exception {

        SettingsServices.set("server", "");
        SettingsServices.set("server", newServer);
        HttpHelperBase helper = HttpFactory.getHelper(oldServer);
        HashMap<String, String> pksSent = new HashMap<>();
        JSONObject jrequest;
        JSONObject jversions = new JSONObject();
        jrequest = new JSONObject();
        SynchResult res = new SynchResult();
        HashSet<String> tablesInitChanges = new HashSet<>();
        getReadParams(Collections.singletonList(new SettingsServices()),
                jversions, jrequest, tablesInitChanges, res);

        JSONObject dataToServer = getDataToSend(Collections.singletonList(new SettingsServices()),
                new HashMap<>(), pksSent);

        jrequest.put("device", DeviceServices.getDeviceId());
        jrequest.put("versions", jversions);
        jrequest.put("app_version", GUIUtils.getApplicationVersionCode());
        jrequest.put("data", dataToServer);

        String response = helper.invokeJSONPost("Company/WriteChanges1", jrequest.toString());

        if (TextUtils.isEmpty(response)) {
            res.setErrorText(context.getString(R.string.error_no_internet) + ":5");
            throw new Exception(res.getErrorText());
        }
        JSONObject jread = new JSONObject(response);
        int result = jread.getInt("result");
        switch (result) {
            case 0:
                break;
            case -10:
                throw new Exception("Server locked");
            default:
                TrackUtils.onAction("Synch", "ResponseError", "val", jread.toString());
                throw new Exception(jread.getString("errorText"));
        }

    }


}

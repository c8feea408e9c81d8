/*
 * Typed access to the app's key–value settings, which are stored as strings through SettingsDA
 * under the key constants declared here; getters parse the stored text and fall back to the
 * default on failure. As a SynchService it uploads changed settings only once a usage start is
 * stored, and it resets dependent caches whenever downloaded settings arrive.
 * doAfterSettingsLoaded compares the stored version code with the installed one and records the
 * previous version, and updateStructure later runs every data migration step above that version
 * before clearing the marker. Other helpers keep the time zone in step with device or account
 * choice, serialize entity lists to JSON settings (with conversion of older text formats), compute
 * the SMS sending window, and turn event-appearance and message-channel order strings into
 * editable lists and back.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.EventPhonesIndexDA;
import guru.gnom_dev.db.InternalLogDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.db.SettingsDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.db.TrackDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.DeviceEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.SettingSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.LocaleManager;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.ui.controls.CustomTimePickerDialog;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;
import guru.gnom_dev.ui.widgets.TodayEventsWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The instance methods are the SynchService hooks; every other member is static and reads or
 * writes through the shared SettingsDA instance, so these helpers work without an instance.
 */
public class SettingsServices extends SynchService {

    /**
     * Each constant is the key text actually stored and synchronized, so renaming the string value
     * (not the field) leaves previously stored values under the old key.
     */
    public static final String NIGHT_HOURS = "nightH";
    public static final String UNITS_LIST = "units";
    public static final String CHILD_ACCOUNTS = "child_accs";
    public static final String TIME_ZONE = "timeZone";
    public static final String EVENT_COPY_ADDRESS = "copy_address";
    public static final String EVENT_AUTO_COPY = "copy_meeting";
    public static final String CLIENT_CATEGORIES = "clientCats";
    public static final String PREF_NAME = "display_name";
    public static final String PREF_PHONE = "phone";
    public static final String PREF_CITY = "city";
    public static final String PREF_EMAIL = "my_email";
    public static final String MY_PAGE_URL = "myPageURL";
    public static final String PREF_SERV_CALC_TIME = "serv_calc_end";
    public static final String PREF_SERV_SET_END_ON_COMPLETE = "prefs_serv_setEnd";
    public static final String PREF_SERV_SET_AUTO_COMPLETE = "prefs_serv_autodone";
    public static final String PREF_USE_MATERIALS_FUNCTIONALTY = "prefs_use_materials";
    public static final String PREF_USE_SERVICES_FUNCTIONALTY = "prefs_serv_type";
    public static final String PREF_USE_GROUP_SERVICES = "use_gr_serv";
    public static final String PREF_USE_CLIENT_BALANCE = "use_balance";
    /**
     * Read only by getUseBalance, as the fallback when PREF_USE_CLIENT_BALANCE has never been
     * written.
     */
    public static final String PREF_TRACK_CLIENT_BALANCE_OLD = "pref_track_client_balance";
    public static final String PREF_EVENT_DONE_COLOR = "color_done";
    public static final String ACCOUNT_PERMISSIONS = "acc_perm";
    public static final String USE_TIME_GAP_FOR_DURATION = "duration_takes_gaps";
    public static final String GOOGLE_CALENDAR_TEMPLATE = "google_cal_template";
    public static final String GOOGLE_CALENDAR_SOURCE_NAMES = "gc_source_ids";
    public static final String GOOGLE_CALENDAR_TARGET_NAME = "gc_target";
    public static final String SHOW_GOOGLE_CALENDAR_EVENTS = "show_google_calendar_events";
    public static final String GOOGLE_CALENDAR_IN_WIDGET = "google_cal_in_widget";
    public static final String USE_EVENT_SET = "use_event_set";
    public static final String PREF_MSG_DEFAULTS = "pref_msg_default";
    public static final String EVERNOTE_CLIENTS_NOTEBOOK_GUID = "evernotebook_clients";
    public static final String EVERNOTE_EVENTS_NOTEBOOK_GUID = "evernotebook_events";
    public static final String DEFAULT_BOOKING_TITLES = "bookingTitles";
    public static final String DEFAULT_SMS_TITLES = "smsTitles";
    public static final String EVENT_TEXT_ORDER = "event_app_order";
    public static final String EVENT_TEXT_ORDER_OLD = "event_valorder";
    public static final String USE_COLOR_ORDER = "use_color_order";
    public static final String PREF_COLOR_ORDER = "color_order";
    public static final String USE_SALARY = "employee_salary";
    public static final String EVENT_TEXT_SIZE = "event_tsize";
    public static final String EVENT_TEXT_SIZE_WEEK = "event_tsize_w";
    public static final String HIDE_EMPTY_FIELDS = "hide_empty_fields";
    public static final String USE_LAST_SMS = "use_last_sms";
    public static final String AWAITING_CLIENTS = "client_awaiting";
    public static final String BONUS_SCHEMA = "bonus_schema";
    public static final String EVENT_RESULT_TITLES = "resultTitles";
    public static final String EVENT_RESULT_ACTIONS = "resultActions";
    public static final String COMMON_APPEAL = "common_appeal";
    public static final String CUSTOM_FIELDS_CLIENT = "custom_fields";
    public static final String CUSTOM_FIELDS_BOOKING = "custom_fields_booking";
    public static final String SAVE_NEW_CONTACTS_TO_PHONEBOOK = "save_contact_to_phone";
    public static final String CONTACT_BOOK = "phone_contact_book";
    public static final String TIME_ZONE_ID = "timeZoneId";
    public static final String TIME_ZONE_OFFSET = "timeZoneOffset";
    public static final String TIMEPICKER_TYPE = "time_control";
    public static final String PREF_SCHEDULE_SETTINGS = "pref_schedule_settings";
    public static final String USE_SPECIAL_TIMEZONE = "tz_special";
    public static final String MESSAGE_PIPES = "msg_pipes";
    public static final String PREF_LAUNCH_PANEL_DATA = "lpanel_data";
    public static final String PREF_NTFS_DEFAULTS = "prefs_ntfs_defaults";
    public static final String APP_LOCALE = "locale";
    public static final String APP_COLOR_THEME = "color_theme";
    public static final String ALARM_DURATION = "alarm_duration";
    public static final String CLIENT_WISH_CATEGORIES = "clientWishCategory";
    public static final String GOOD_CATEGORIES = "goodCats";
    public static final String SERVICE_CATEGORIES = "servCats";
    public static final String MATERIAL_CATEGORIES = "matCats";
    public static final String WIDGET_TEXT_SIZE = "widget_tsize";
    public static final String HIDE_CANCELED_EVENTS = "hide_canceled";
    public static final String HIDE_ZERO_COUNTER = "hide_0_counter";
    public static final String ACCOUNT_SERVICES = "acc_servs";
    public static final String SELL_PRICE_CATEGORIES = "sell_price_cats";
    public static final String PREF_USE_SELLS_FUNCTIONALTY = "prefs_use_sells";
    public static final String PREF_USE_SELLS_PRICE_CATEGORY = "prefs_price_cat";
    public static final String CHECK_MEETING_INTERSECTIONS = "follow_mtng_intersect";
    public static final String TG_ACCOUNT_NAME = "tg_user";
    public static final String DEFAULT_DURATIONS = "fbd";
    public static final String BOT_SENDING_TIME = "bot_sending_time";
    public static final String LAST_USAGE = "last_usage";
    public static final String USAGE_START = "account_start";
    public static final String MENU_ITEMS = "menu_items";
    public static final String DEFAULT_STATISTICS = "reportFormulas";
    public static final String PREF_ONLINE_BOOKING_PROCESS_THIS_DEVICE = "onln_book_device";
    public static final String PREF_SEND_AUTO_EMAIL_THIS_DEVICE = "autoemail_device";
    public static final String BOT_SEND_LINK_COUNT = "bot_link_cnt";
    public static final String BOOKING_COUNT = "bcount";
    public static final String MSG_SEND_TIME = "msg_time";
    public static final String PREF_SEND_MSG_FROM_THIS_DEVICE = "autosms_device";
    /**
     * Space-separated tokens from the eleven ids known to getStringIdByAppOrderId;
     * getEventAppearanceOrderList splits it on single spaces.
     */
    public static final String EVENT_APP_ORDER_DEFAULT = "[p] [s] [h] [c]";
    public static final String MESSAGE_CHANNEL_ORDER = "msg_chan_order";
    /**
     * Comma-separated channel ids; split(",") drops the trailing empty piece, so this yields the
     * two ids "64" and "16".
     */
    public static final String MESSAGE_CHANNEL_ORDER_DEFAULT = "64,16,";
    public static final String VCARD_URL = "vcard_url";
    public static final String PREF_EVENT_CANCEL_COLOR = "color_cancel";
    public static final String USE_MESSAGE_TYPES = "use_msg_types";
    public static final String CALENDAR_GRID_SIZE = "cal_grid_size";
    public static final String USE_WEEK_FOR_LANDSCAPE_ORIENTATION = "week_landscp";
    public static final String SHOW_DAY_SUM = "show_day_sum";
    public static final String SHOW_DAY_SUM_FUTURE = "show_day_sum_f";
    public static final String NGROUP_SERVICES = "ngroup_services";
    public static final String BOT_LINK_MESSAGE = "bot_link_msg";
    public static final String EMAIL_SETTINGS = "msg_email_settings";
    public static final String ONLINE_ALARM = "ob_alarm";
    public static final String ONLINE_ALARM_START = "ob_alarm_s";
    public static final String ONLINE_ALARM_FINISH = "ob_alarm_f";
    public static final String GOOGLE_DRIVE_IMAGES = "gd_imagesId";
    public static final String PREF_USE_AUTO_ONLINE = "online_auto_accept";
    public static final String PREF_USE_BOOKING_LINK = "use_book_link";
    public static final String ONLINE_CANCEL_MIN_TIME = "booking_cancel_min_time";
    public static final String ONLINE_DAYS_PACK_SIZE = "dates_pack_size";
    public static final String ONLINE_SKIP_SMS = "orders_skip_sms";
    public static final String SKIP_ALARM_DEVICES = "skip_alarm_dev";
    public static final String PAYMENT_STATUS = "_payStatus";
    public static final String NEXT_PAYMENTCHECK_TIME = "_orderNextCheck";
    public static final String PAYMENT_DEVICE = "PayDevice";
    public static final String TRIAL_EXPIRATION_TIME = "_trialExp";
    public static final String PHONE_PREFIX = "wp";
    public static final String DEBUG_USER = "debug";
    public static final String ASK_FOR_REVIEW_SHOWN_VAL = "review_v";
    public static final String ASK_FOR_SOCIAL = "ask_social";
    public static final String PHONE_CONFIRMED = "phone_confirmed";
    public static final String PREF_USE_NAME_IN_MESSAGES = "prefs_use_name_in_msg";
    public static final String PREF_USE_BONUS = "use_bonus";
    public static final String PREF_CONFIRM_SMS_FOR_NEW_BOOKING = "pref_confirm_msg_new";
    public static final String SMS_MIN_DELAY = "sms_delay";
    public static final String SMS_TIME = "sms_time";
    public static final String CHECK_MISSING_EVENTS = "prefs_optimize_check_missing_events";
    public static final String TIMEPICKER_INTERVAL = "prefs_optimize_timepicker_interval";
    public static final String PROM_PLUS_ONE_BUTTON = "gpo";
    public static final String TIME_SLOT_DATA = "timeslots";
    public static final String FORCE_MSG_MANUAL = "m_fmanual";
    public static final String GOOGLE_ACCOUNT_NAME = "google_account";
    public static final String SMS_DATE_FORMAT = "sms_date_format";
    public static final String COPY_PHONE_CONTACT_CHANGES = "copy_phone_names";
    public static final String SMS_DELIVERY_REPORT = "sms_delivery";
    public static final String USE_SMS = "m_sms";
    public static final String USE_AUTOMATION_MSG = "m_msg";
    public static final String SMS_SIM = "sms_sim";
    public static final String DEFAULT_DURATION = "duration";
    public static final String DEFAULT_CHANNEL = "def_channel";
    public static final String DEFAULT_EVENT_TYPE = "def_event_type";
    public static final String USE_WIDGET_SERVICE_COLOR = "widget_service_color";
    public static final String DEFAULT_COLOR_SERVICE = "defcolor_serv";
    public static final String DEFAULT_COLOR_EVENT = "defcolor_event";
    public static final String DEFAULT_COLOR_GC = "defcolor_GC";
    public static final String PREF_USE_MATERIALS_DISCOUNT = "use_mat_discount";
    public static final String MAP_REQUEST_COUNT = "map_request";
    public static final String USE_DARK_THEME = "use_dark";
    public static final String SMS_CHECK_SCREEN_ACTIVE = "sms_ascrn";
    public static final String SMS_TEMPLATES = "sms_tmpl";
    public static final String USE_INFO_CONTACTS = "client_info_contacts";
    public static final String USE_COMPETITION_TAKE_ORDERS = "child_accs_competition";
    public static final String PREF_USE_GOOGLE_DRIVE = "use_GD";
    public static final String PREF_USE_CLIENT_BLACKLIST = "use_blacklist";
    public static final String CHECK_PREV_NOTIFICATIONS = "check_prev_notifications";
    public static final String SEARCH_CLIENT_START = "search_client_start";
    public static final String SHOW_COLOR_IDX = "show_color_idx";
    public static final String DAY_LENGTH = "nightH+";
    public static final String SHOW_EVENTS_PANEL = "show_events_panel";
    public static final String SHOW_MSG_NOTIFICATIONS = "show_msg_ntfs";
    public static final String SHOW_MAX_TIME_SLOT = "show_max_slot";
    public static final String SHOW_SEND_MSG_INFO = "show_sending_info";
    public static final String PREF_SEND_SMS_FOR_INVITE_BOOKING_TEXT = "prefs_sendSMS_notification_invite_booking_text";
    public static final String PREF_SEND_SMS_FOR_COMPLETE_BOOKING_TEXT = "prefs_sendSMS_notification_complete_text";
    public static final String PREF_SEND_SMS_FOR_RECALL_BOOKING_TEXT = "prefs_sendSMS_notification_recall_booking_text";
    public static final String SEND_SMS_ON_CALL_FAILED = "sms_call_failed";
    public static final String PREF_SEND_SMS_FOR_CALL_FAILED_TEXT = "prefs_sendSMS_notification_call_failed_text";
    public static final String PREF_SEND_SMS_FOR_NEW_BOOKING = "prefs_sendSMS_notification_new_booking";
    public static final String PREF_SEND_SMS_FOR_NEW_BOOKING_TEXT = "prefs_sendSMS_notification_new_booking_text";
    public static final String PREF_SEND_SMS_FOR_DELETE_BOOKING_TEXT = "prefs_sendSMS_notification_delete_booking_text";
    public static final String PREF_SEND_SMS_FOR_UPDATE_BOOKING = "prefs_sendSMS_notification_update_booking";
    public static final String PREF_SEND_SMS_FOR_UPDATE_BOOKING_TEXT = "prefs_sendSMS_notification_update_booking_text";
    public static final String DOC_TEMPLATES = "templates";
    public static final String DEVICES = "devices";
    public static final String FONT = "font";
    public static final String COMPANY_BRANCHES = "branches";
    public static final String TODAY_WIDGET_SETTINGS = "sett_widget_today";
    /**
     * Cached colors where 0 means not yet loaded; resetDefaultColors sets them back to 0 so the
     * next getter call rereads the setting.
     */
    private static int defaultServiceColor;
    private static int defaultEventColor;
    private static int googleCalendarColor;

    public static int getDefaultServiceColor() {
        // Because 0 doubles as the "not loaded" marker, a stored color of 0 is never cached and is
        // reread on every call.
        if (defaultServiceColor == 0) {
            // The fallback color comes from resources through DBTools.getContext(), so that
            // context must be set before the first call.
            defaultServiceColor = getInt(DEFAULT_COLOR_SERVICE, DBTools.getContext().getResources().getColor(R.color.ev_color19));
        }
        return defaultServiceColor;
    }

    public static int getDefaultEventColor() {
        // Same lazy load as getDefaultServiceColor, keyed by DEFAULT_COLOR_EVENT.
        if (defaultEventColor == 0) {
            defaultEventColor = getInt(DEFAULT_COLOR_EVENT, DBTools.getContext().getResources().getColor(R.color.ev_color3));
        }
        return defaultEventColor;
    }

    public static int getGoogleCalendarColor() {
        // Same lazy load, keyed by DEFAULT_COLOR_GC.
        if (googleCalendarColor == 0) {
            googleCalendarColor = getInt(DEFAULT_COLOR_GC, DBTools.getContext().getResources().getColor(R.color.ev_color24));
        }
        return googleCalendarColor;
    }

    /**
     * Call after any of the three default color settings change; without it the getters keep
     * returning the previously cached values.
     */
    public static void resetDefaultColors() {
        defaultServiceColor = 0;
        defaultEventColor = 0;
        googleCalendarColor = 0;
    }

    public static String get(String key, String def) {
        // Every typed getter below goes through this single read, passing its default on to
        // SettingsDA.
        return SettingsDA.getInstance().getSetting(key, def);
    }

    public static boolean getBool(String key, boolean def) {
        // parseBoolean gives true only for "true" in any letter case, so a stored value such as
        // "1" or "yes" reads as false, not as the default.
        return Boolean.parseBoolean(get(key, "" + def));
    }

    /**
     * The largest free interval is shown only when the setting is on and online booking is paid for
     * (PreferenceInterfaceActivity turns the setting off without it).
     */
    public static boolean canUseMaxTimeSlot() {
        return getBool(SHOW_MAX_TIME_SLOT, false) && PaymentLogic.canUseOnlineBooking(null);
    }

    /**
     * Writes exactly the text getBool accepts as true.
     */
    public static void setBool(String key, boolean value) {
        set(key, value ? "true" : "false");
    }

    public static long getLong(String key, long def) {
        try {
            // A stored value that is not a valid long (including text left by another type) makes
            // parseLong throw, and the default is returned instead.
            return Long.parseLong(get(key, "" + def));
        } catch (Exception ignored) { }
        return def;
    }

    /**
     * The parameter is the value to store, written as decimal text.
     */
    public static void setLong(String key, long def) {
        set(key, "" + def);
    }

    public static void setInt(String key, int def) {
        // Stored through setLong, so getInt and getLong can both read the same key.
        setLong(key, def);
    }

    public static int getInt(String key, int def) {
        String s = get(key, "" + def);
        try {
            // An empty stored string counts as unset and yields the default rather than a parse
            // error.
            if (TextUtils.isEmpty(s)) {
                return def;
            }
            // Values outside the int range, e.g. "3000000000", throw on parsing and fall through
            // to the default.
            return Integer.parseInt(get(key, "" + def));
        } catch (Exception ignored) { }
        return def;
    }

    public static int getInt(String key, int def, int min) {
        // Raises a too-small value to min and persists it, e.g. stored 5 with min 10 stores and
        // returns 10; there is no upper bound, and a missing setting is written only if the
        // default itself is below min.
        int res = getInt(key, def);
        if (res < min) {
            setInt(key, min);
            res = min;
        }
        return res;
    }

    public static void set(String key, String value) {
        SettingsDA.getInstance().setSetting(key, value);
    }

    public static boolean logSynchProcess() {
        // Sync logging stays off until the first data load has finished, whatever DEBUG_USER
        // holds.
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return false;
        }
        // After that, logging is on only when DEBUG_USER equals 11; any other value, or an
        // unparsable one, turns it off.
        return getInt(DEBUG_USER, 0) == 11;
    }

    // Fills the automation messengers list with the installed ones, unless it is already set
    public static void onSetAutomationOn(Context context) {
        // A non-empty list means the user or an earlier call already chose messengers, so nothing
        // is overwritten.
        if (!TextUtils.isEmpty(get(USE_AUTOMATION_MSG, ""))) {
            return;
        }
        // Builds the colon-separated pipe-name list in the same format that
        // saveAutoMessengersOrder writes and getAllAutoMessageChannels splits, e.g. two installed
        // apps give "nameA:nameB".
        StringBuilder sb = new StringBuilder();
        if (GUIUtils.isWhatsAppInstalled()) {
            sb.append(MessageServices.getPipeNameByPipeId(MessageSynchEntity.PIPE_WA));
        }
        if (GUIUtils.isWhatsAppBusinessInstalled()) {
            // The separator goes only between names, so the text never starts with a colon.
            if (sb.length() > 0) {
                sb.append(":");
            }
            sb.append(MessageServices.getPipeNameByPipeId(MessageSynchEntity.PIPE_WB));
        }
        if (GUIUtils.isViberInstalled()) {
            if (sb.length() > 0) {
                sb.append(":");
            }
            sb.append(MessageServices.getPipeNameByPipeId(MessageSynchEntity.PIPE_VB));
        }
        set(USE_AUTOMATION_MSG, sb.toString());
    }

    /**
     * Writes a baseline configuration; most keys are set unconditionally, so calling this on an
     * existing account overwrites those values.
     */
    public static void setDefaults() {
        set("prefs_open_app_type", "0");
        // The picker interval default comes from CustomTimePickerDialog rather than a literal.
        setInt(SettingsServices.TIMEPICKER_INTERVAL, CustomTimePickerDialog.getPickerDefaultInterval());
        set(SettingsServices.CHECK_MISSING_EVENTS, "false");
        set(SettingsServices.CHECK_MEETING_INTERSECTIONS, "true");
        // When no device id is available, the two per-device keys are left as they were.
        String deviceId = DeviceServices.getDeviceId();
        if (deviceId != null) {
            set(SettingsServices.PREF_SEND_MSG_FROM_THIS_DEVICE, deviceId);
            set(SettingsServices.PREF_ONLINE_BOOKING_PROCESS_THIS_DEVICE, deviceId);
        }
        setBool(SettingsServices.PREF_CONFIRM_SMS_FOR_NEW_BOOKING, true);
        setBool(SettingsServices.PREF_USE_CLIENT_BLACKLIST, true);
        setBool(SettingsServices.USE_WIDGET_SERVICE_COLOR, true);
        // Only enforces a 10-minute minimum on a stored duration; a missing duration reads as 60
        // and is not written.
        getInt(SettingsServices.DEFAULT_DURATION, 60, 10);
        // Build.MANUFACTURER is compared case-insensitively, so any capitalization of the name
        // matches.
        if ("honor".equalsIgnoreCase(Build.MANUFACTURER)) {
            setBool(SMS_CHECK_SCREEN_ACTIVE, true);
        }

        set(GOOGLE_ACCOUNT_NAME, AccountUtils.getAccountEmail(getContext()));
    }

    @Override
    protected boolean setStartSynchFlag(boolean[] hasMoreToSynch) {
        // USAGE_START still at the -1 sentinel means no usage start was recorded yet, so settings
        // sync is not started.
        if (getLong(SettingsServices.USAGE_START, -1) == -1) {
            return false;
        }
        return super.setStartSynchFlag(hasMoreToSynch);
    }

    @Override
    protected List<BaseSynchEntity> getChanges() {
        // Same gate as setStartSynchFlag: without a usage start an empty list (never null) is
        // returned and nothing is uploaded.
        long usageStart = getLong(SettingsServices.USAGE_START, -1);
        List<BaseSynchEntity> result = new ArrayList<>();
        if (usageStart != -1) {
            result = SettingsDA.getInstance().getChangedSettings();
        }
        return result;
    }

    @Override
    public BaseSynchDA getEntityDA() {
        // All sync reads and writes for this service use the shared SettingsDA instance.
        return SettingsDA.getInstance();
    }

    /**
     * Left empty, so nothing extra runs for settings when the first load completes.
     */
    protected void onFirstLoadDone() {
    }

    protected String doAfterSettingsLoaded() {
        // Account data is reset first so later checks in the sync see the freshly loaded settings.
        ChildAccountEntity.reset();
        // "_v" holds the highest version code recorded for this account, 0 when never stored.
        int previousApplicationVersionCode = SettingsServices.getInt("_v", 0);
        int currentApplicationVersionCode = GUIUtils.getApplicationVersionCode();
        // All four conditions must hold: the installed build is older than the recorded one, it is
        // below 722, the first data load is done, and update checks are allowed. Example: recorded
        // 900, installed 700 marks an update as required and returns before any version
        // bookkeeping.
        if ((currentApplicationVersionCode < previousApplicationVersionCode)
                && (currentApplicationVersionCode < 722)
                && (ExtendedPreferences.getBool("first_dataload_done", false))
                && AccountUtils.canCheckForUpdate()) {
            ExtendedPreferences.setLong("app_update_required", System.currentTimeMillis());
            // Any non-null result reports that the settings load should not be treated as
            // complete.
            return "update required";
        }

        // Any change of version, up or down, schedules updateStructure with the previous code; a
        // first run (previous 0) schedules nothing.
        if (previousApplicationVersionCode != 0 && previousApplicationVersionCode != currentApplicationVersionCode) {
            ExtendedPreferences.setInt("update_structure", previousApplicationVersionCode);
        }
        // "_v" is only ever raised. Example: recorded 900 and installed 800 sets update_structure
        // to 900 but leaves "_v" at 900.
        if (previousApplicationVersionCode < currentApplicationVersionCode) {
            setInt("_v", currentApplicationVersionCode);
        }
        return null;
    }

    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> downloadedEntities, boolean fullDataLoaded) {
        // Each downloaded entity is cast to SettingSynchEntity, so this hook assumes settings
        // only; fullDataLoaded is not used.
        if (downloadedEntities != null && downloadedEntities.size() > 0) {
            for (BaseSynchEntity entity : downloadedEntities) {
                SettingSynchEntity setting = (SettingSynchEntity) entity;
                fireActionOnSettingChange(setting.id, setting.value);
            }
        }
    }

    private void fireActionOnSettingChange(String id, String value) {
        // A substring match, so every key containing PREF_SCHEDULE_SETTINGS resets the schedule
        // cache, not just the exact key.
        if (id.contains(PREF_SCHEDULE_SETTINGS)) {
            ScheduleSettings.reset();
        }

        // Keys not listed here cause no action beyond the schedule check above.
        switch (id) {
            case PREF_COLOR_ORDER:
            case SHOW_COLOR_IDX:
                ColorEntity.reset();
                break;
            case GOOGLE_DRIVE_IMAGES:
                // Clears the local asked flag and turns image storage off on this device after the
                // shared setting changes.
                ExtendedPreferences.setBool("ASKED_FOR_GOOGLE_DRIVE", false);
                FileUtils.setUseGoogleDriveOnThisDevice(false);
                break;
            case TIME_ZONE_ID:
            case USE_SPECIAL_TIMEZONE:
                // DateUtils caches are cleared before checkTimeZone recomputes and applies the
                // zone from the new values.
                DateUtils.reset();
                checkTimeZone();
                break;
            case TG_ACCOUNT_NAME:
            case PHONE_CONFIRMED:
                // Records the current time under "update_gui" whenever the linked account name or
                // phone confirmation changes.
                ExtendedPreferences.setLong("update_gui", System.currentTimeMillis());
                break;
            case DEVICES:
                DeviceServices.checkDevice(true);
                break;
            case PAYMENT_STATUS:
                PaymentLogic.reset();
                // Clears payment state and stamps the time the plan changed.
                ExtendedPreferences.setLong("PAYMENT_PLAN_CHANGED", System.currentTimeMillis());
                break;
            case TRIAL_EXPIRATION_TIME:
                // Called only for its side effects; the returned value is not used.
                PaymentLogic.isTrialPeriod();
                break;
            case APP_LOCALE:
                // The stored value is compared with the default locale's language code, and the
                // locale is switched only when they differ.
                if (!TextUtils.equals(Locale.getDefault().getLanguage(), value)) {
                    LocaleManager.setLocale(getContext(), value);
                }
                break;
            case PREF_SEND_MSG_FROM_THIS_DEVICE:
                DeviceServices.reset();
                break;
            case DEBUG_USER:
                AccountUtils.reset();
                break;
            case TODAY_WIDGET_SETTINGS:
                TodayEventsWidget.resetSettings();
                break;
        }
    }

    /**
     * The switch has no cases, so a call has no effect.
     */
    public static void onSettingChanged(SettingSynchEntity setting) {
        switch (setting.id) {

        }
    }

    // Migrates stored data for every version step passed since the previously installed version
    public static synchronized void updateStructure() {
        // The previous version code written by doAfterSettingsLoaded; 0 or less means no migration
        // is pending.
        int ver = ExtendedPreferences.getInt("update_structure", 0);
        if (ver <= 0) {
            return;
        }

        // Each step runs when the previous version is below its threshold, in ascending order, so
        // one upgrade runs every step it crossed. Example: ver 600 skips the steps up to 590 and
        // runs those from 602 on.
        if (ver < 512) {
            // correctPhonesForCountry changes nothing unless the device's current country matches
            // the code given.
            correctPhonesForCountry("pk");
        }
        if (ver < 530) {
            correctPhonesForCountry("ar");
            correctPhonesForCountry("th");
        }
        if (ver < 539 && DeviceServices.canSendMessagesFromThisDevice()) {
            // Rebuilds the phone index from future meetings only on a device allowed to send
            // messages.
            EventPhonesIndexDA.getInstance().insertOrUpdate(EventPhonesIndexService.getByBookings(BookingDA.getInstance().getFutureMeetings(), false), false);
        }
        if (ver < 555) {
            ClientServices.fixProblemOfFewPhones();
        }

        if (ver < 568) {
            set(SettingsServices.DEVICES, "");
        }

        if (ver < 585) {
            new MessageStackDA().reset();
        }

        if (ver < 590) {
            correctPhonesForCountry("au");
        }

        if (ver < 602) {
            correctPhonesForCountry("it");
        }

        if (ver < 621) {
            correctPhonesForCountry("us");
        }

        if (ver < 624) {
            DatesServices.recalculateAllDates(null);
        }

        // Account id 0 is the only account this step runs for; other accounts skip it.
        if (ver < 663 && ChildAccountEntity.getCurrentAccountId() == 0) {
            BookingDA.getInstance().setFutureBookingsChanged();
        }

        if (ver < 691) {
            // The search text has no regex metacharacters, so replaceAll here acts as a plain text
            // replacement, applied to both the recall text and the notification defaults.
            String s = SettingsServices.get(PREF_SEND_SMS_FOR_RECALL_BOOKING_TEXT, "");
            if (s != null) {
                if (s.contains("like to remind you the appointment")) {
                    SettingsServices.set(PREF_SEND_SMS_FOR_RECALL_BOOKING_TEXT,
                            s.replaceAll("like to remind you the appointment", "like to remind you of the appointment"));
                }
            }
            s = SettingsServices.get(SettingsServices.PREF_NTFS_DEFAULTS, "");
            if (s != null) {
                if (s.contains("like to remind you the appointment")) {
                    SettingsServices.set(SettingsServices.PREF_NTFS_DEFAULTS,
                            s.replaceAll("like to remind you the appointment", "like to remind you of the appointment"));
                }
            }
        }

        if (ver < 699) {
            correctPhonesForCountry("pt");
        }

        if (ver < 735 && ChildAccountEntity.getCurrentAccountId() == 0) {
            // Shifts template-3 client dates that fall on day 7 of month value 3 (as DateUtils
            // reports them) forward by one day, for both the date and its start.
            List<ClientDateSynchEntity> list = ClientDatesDA.getInstance().getByTemplateId(3);
            List<ClientDateSynchEntity> listToSave = new ArrayList<>();
            boolean useDates;
            for (ClientDateSynchEntity date : list) {
                useDates = false;
                if (DateUtils.getDayOfMonth(date.date) == 7
                        && DateUtils.getMonth(date.date) == 3) {
                    useDates = true;
                    date.date = DateUtils.addDays(date.date, 1);
                    // A zero reminder or SMS time means unset and stays zero rather than being
                    // moved.
                    if (date.notifyMeDt != 0) {
                        date.notifyMeDt = DateUtils.addDays(date.notifyMeDt, 1);
                    }
                    if (date.sendSmsDt != 0) {
                        date.sendSmsDt = DateUtils.addDays(date.sendSmsDt, 1);
                    }
                }
                if (DateUtils.getDayOfMonth(date.startDt) == 7
                        && DateUtils.getMonth(date.startDt) == 3) {
                    useDates = true;
                    date.startDt = DateUtils.addDays(date.startDt, 1);
                }

                // Only records where at least one field moved are saved.
                if (useDates) {
                    listToSave.add(date);
                }
            }
            ClientDatesDA.getInstance().insertOrUpdate(listToSave, false);
        }

        if (ver < 749) {
            correctPhonesForCountry("kr");
        }

        if (ver < 772) {
            set(SettingsServices.DEVICES, "");
        }

        if (ver < 773) {
            set(SettingsServices.PREF_ONLINE_BOOKING_PROCESS_THIS_DEVICE,
                    SettingsServices.get(SettingsServices.PREF_SEND_MSG_FROM_THIS_DEVICE, null));
        }

        if (ver < 780) {
            correctPhonesForCountry("gr");
        }

        if (ver < 781) {
            set(SettingsServices.USE_AUTOMATION_MSG, "");
        }

        if (ver < 788) {
            BookingDA.getInstance().recalculateNotifications();
        }

        if (ver < 826 && ChildAccountEntity.getCurrent().id == 0) {
            ServiceServices.moveServiceEmployeesDataFromEmployeesToService();
            checkTimeZone();
        }

        if (ver < 845 && ChildAccountEntity.getCurrent().id == 0) {
            // A set dark-theme flag becomes color theme 2.
            if (SettingsServices.getBool(SettingsServices.USE_DARK_THEME, false)) {
                SettingsServices.setInt(SettingsServices.APP_COLOR_THEME, 2);
            }
        }

        if (ver < 849 && DeviceEntity.getCount() > 1 && DeviceServices.canSendMessagesFromThisDevice()) {
            // 1296000000 ms is 15 days, so bookings from the last 15 days are sent again when more
            // than one device exists and this one sends messages.
            BookingDA.getInstance().sendLastToServer(System.currentTimeMillis() - 1296000000L);
        }

        if (ver < 857) {
            ShowcaseDA.getInstance().dismissAll();
        }

        if (ver < 867) {
            ExtendedPreferences.setBool("sentFirebaseTokenToServer", false);
        }

        if (ver < 876 && ChildAccountEntity.getCurrent().id == 0) {
            ServiceServices.checkOnEmployeeChanges();
        }

        if (ver < 894 && ChildAccountEntity.getCurrent().id == 0) {
            DatesServices.recalculateAllDates("update");
        }

        if (ver < 898) {
            ExtrasServices.convertToExtra1();
        }

        if (ver < 912) {
            BookingDA.getInstance().recalculateNotifications();
        }

        if (ver < 917) {
            BookingDA.getInstance().convertClientCountsExtras();
        }

        if (ver < 922) {
            SettingsServices.setBool(SettingsServices.HIDE_EMPTY_FIELDS, false);
        }

        if (ver < 938) {
            NotificationsHelper.reset(getContext());
        }

        if (ver < 949) {
            // These steps run on their own threads, so updateStructure can finish and clear its
            // marker before they complete; their exceptions are only printed.
            new Thread(() -> {
                try {
                    ServiceServices.updateServiceRating();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }).start();
        }

        if (ver < 952) {
            new Thread(() -> {
                try {
                    AccountServices.checkSettings();

                    ClientBalanceServices.correctAutoBalanceFor952();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }).start();
        }

        // The whole 953 step is in one try block: any exception, such as unparsable
        // TIME_SLOT_DATA, skips the rest of the step without a log, and the marker is still
        // cleared at the end.
        try {
            if (ver < 953 && DeviceServices.canSendMessagesFromThisDevice()) {
                List<NavigationMenuItemSetting> list = NavigationMenuItemSetting.getAll();
                List<PlainListEntityBase> allList = new ArrayList<>();
                boolean homePageFound = false;
                for (NavigationMenuItemSetting setting : list) {
                    allList.add(setting);
                    if (setting.id == NavigationDrawerFragment.SECTION_TIME_SLOTS) {
                        homePageFound = true;
                    }
                }
                // The time slots item is inserted at the front only when it is missing, and the menu is
                // saved only in that case.
                if (!homePageFound) {
                    NavigationMenuItemSetting homePage = new NavigationMenuItemSetting();
                    homePage.id = NavigationDrawerFragment.SECTION_TIME_SLOTS;
                    homePage.hidden = false;
                    homePage.position = 0;
                    allList.add(0, homePage);
                    NavigationMenuItemSetting.saveAll(allList);
                }

                // The booking-page postfix is written only when a page URL is set and online
                // booking is allowed by payment.
                String myPageURL = get(MY_PAGE_URL, "");
                if (!TextUtils.isEmpty(myPageURL)) {
                    if (PaymentLogic.canUseOnlineBooking(null)) {
                        String info = get(SettingsServices.TIME_SLOT_DATA, "");

                        JSONObject json;
                        if (TextUtils.isEmpty(info)) {
                            json = new JSONObject();
                        } else {
                            // Existing time-slot data is parsed so keys other than "postfix" are
                            // kept; "postfix" itself is overwritten.
                            json = new JSONObject(info);
                        }
                        json.put("postfix", getContext().getString(R.string.activity_settings_onlinebook_text) + ":\n"
                                + "https://booking-service.example/" + myPageURL);
                        set(SettingsServices.TIME_SLOT_DATA, json.toString());
                    }
                }
            }
        } catch (Exception ex) {
        }

        if (ver < 955) {
            ClientsDA.getInstance().correctClientPipes();
        }

        if (ver < 962) {
            ClientServices.convertEmailToSocials(ClientsDA.getInstance().getAll());
        }

        if (ver < 964) {
            ClientServices.correctClientFields(true);
            ClientServices.correctEventFields(true);
        }

        if (ver < 1000) {
            RecurringEventServices.correctSkipParameter();
            ChildAccountServices.checkMainAccount();
        }

        if (ver < 1003) {
            correctMenuItemsRemoveRecords();
        }

        if (ver < 1007) {
            InternalLogDA.getInstance().cleanup();
            TrackDA.getInstance().clearAll();
            RecurringEventServices.correctAfterVersion1003();
        }

        // Reached only if no unguarded step threw; otherwise the marker stays set and the
        // remaining migration runs again on the next call.
        ExtendedPreferences.setInt("update_structure", 0);
    }

    /**
     * Removes every SECTION_RECORDS entry from the navigation menu, saves a copy only when
     * something was removed, and returns the list after removal.
     */
    public static List<NavigationMenuItemSetting> correctMenuItemsRemoveRecords() {
        List<NavigationMenuItemSetting> menu = NavigationMenuItemSetting.getAll();
        boolean needSave = false;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.get(i).id == NavigationDrawerFragment.SECTION_RECORDS) {
                menu.remove(i);
                needSave = true;
            }
        }
        if (needSave) {
            NavigationMenuItemSetting.saveAll(new ArrayList<>(menu));
        }
        return menu;
    }

    private static void correctPhonesForCountry(String countryIso) {
        // Runs only when the device's current country ISO code equals the code given, as with "pk"
        // or "us" above.
        if (countryIso.equals(PhoneUtils.getCurrentCountryIso())) {
            List<ClientSynchEntity> clients = ClientsDA.getInstance().getAll();
            List<ClientSynchEntity> clientsToSave = new ArrayList<>();
            for (ClientSynchEntity client : clients) {
                // Phones are ";"-separated; each non-empty one is normalized and rejoined, e.g.
                // "a;;b" becomes "A;B" with the empty entry dropped.
                String[] phones = client.getPhone().split(";");
                StringBuilder sb = new StringBuilder();
                for (String phone : phones) {
                    if (phone.length() > 0) {
                        sb.append(PhoneUtils.correctPhoneNumber(phone));
                        sb.append(";");
                    }
                }
                if (sb.length() > 0) {
                    // Drops the trailing ";" added after the last phone.
                    sb.setLength(sb.length() - 1);
                }
                String newPhone = sb.toString();
                // Only clients whose phone text actually changed are saved.
                if (!newPhone.equals(client.phone)) {
                    client.phone = newPhone;
                    clientsToSave.add(client);
                }
            }
            // The save and the duplicate fix run for every matching country, even when no client
            // changed.
            new ClientServices().insertOrUpdate(clientsToSave);
            ClientServices.fixProblemOfDuplicateUsers();
        }
    }

    /**
     * With the special-zone option on, the zone DateUtils already holds is checked and stored
     * through the two-argument overload; otherwise the device default zone is applied and stored.
     */
    public static synchronized void checkTimeZone() {
        try {
            if (getBool(USE_SPECIAL_TIMEZONE, false)) {
                checkTimeZone(false, DateUtils.getCurrentTimeZone());
            } else {
                DateUtils.setCurrentTimeZone(TimeZone.getDefault());
                int intOffset = TimeZone.getDefault().getRawOffset();
                set(TIME_ZONE, String.format(Locale.US, "%.1f", (intOffset / 3600000.0)));
                set(TIME_ZONE_ID, TimeZone.getDefault().getID());
                setInt(TIME_ZONE_OFFSET, intOffset);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static synchronized void checkTimeZone(boolean force, TimeZone newTimeZone) {
        // The map only collects values for the TrackUtils event sent when the zone is rewritten.
        Map<String, String> map = new HashMap<>();
        map.put("force", "" + force);
        map.put("itz", newTimeZone == null ? "null" : newTimeZone.getID());
        // -999 marks an offset that was never stored.
        int oldOffset = getInt(TIME_ZONE_OFFSET, -999);

        String oldTimeZone = get(TIME_ZONE_ID, null);
        map.put("zoneOffset1", "" + oldOffset);
        map.put("timeZoneId1", oldTimeZone);
        // With no stored zone id, the write below happens even when the zones match.
        if (oldTimeZone == null) {
            force = true;
        }

        String timeZoneId;
        // The comparison zone comes from the stored offset, or the device default when none is
        // stored, not from the stored id.
        if (oldOffset == -999) {
            timeZoneId = TimeZone.getDefault().getID();
        } else {
            timeZoneId = DateUtils.getTimeZoneByOffset(oldOffset).getID();
        }
        map.put("timeZoneId2", timeZoneId);

        // Only an admin account writes the zone, and only when forced or when the new zone id
        // differs from the comparison id.
        if (ChildAccountEntity.getCurrent().isAdmin() && (force || !TextUtils.equals(newTimeZone.getID(), timeZoneId))) {
            // Unlike the one-argument overload, this uses the offset at the current moment, which
            // includes daylight saving; e.g. 10800000 ms gives "3.0".
            int intOffset = newTimeZone.getOffset(System.currentTimeMillis());
            double offset = intOffset / 3600000.0;
            String timeZone = String.format(Locale.US, "%.1f", offset);

            timeZoneId = newTimeZone.getID();
            set(TIME_ZONE_ID, "null");
            set(TIME_ZONE, null);
            setInt(TIME_ZONE_OFFSET, -998);

            set(TIME_ZONE_ID, timeZoneId);
            set(TIME_ZONE, timeZone);
            setInt(TIME_ZONE_OFFSET, intOffset);

            map.put("zoneOffset3", "" + intOffset);
            map.put("timeZoneVal3", "" + offset);
            map.put("timeZoneValStr3", timeZone);
            map.put("timeZoneId3", timeZoneId);
            TrackUtils.onAction("TimeZone", "Change", map);
        }

        // Applied for every caller: the new zone when it was written, otherwise the zone derived
        // from the stored offset or the device default.
        DateUtils.setCurrentTimeZone(TimeZone.getTimeZone(timeZoneId));
    }

    public static int getEntityListFromSettings(String settingId, Action1<JSONObject> action) {
        // Uses an empty default, so a missing setting produces no callbacks and returns -1.
        return getEntityListFromSettings(settingId, action, "");
    }

    /**
     * Calls action once per JSON object in the setting and returns the stored maxId, or -1 for a
     * bare array, a missing setting, or the recovery path.
     */
    public static int getEntityListFromSettings(String settingId, Action1<JSONObject> action, String def) {
        String json = SettingsServices.get(settingId, def);
        int maxId = -1;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArrayContainer box = getListContainer(json);
                JSONArray arr = box.get_list();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jo = arr.getJSONObject(i);
                    action.call(jo);
                }
                maxId = box.get_maxId();
            } catch (JSONException jex) {
                try {
                    String recoveredJson = null;
                    if (SELL_PRICE_CATEGORIES.equals(settingId)) {
                        recoveredJson = convertPriceCategoriesToJSON(json);
                    } else if (DEFAULT_SMS_TITLES.equals(settingId)) {
                        recoveredJson = convertSMSTemplatesToJSON(json);
                    }
                    if (recoveredJson != null) {
                        set(settingId, recoveredJson);
                        JSONArray arr = new JSONArray(recoveredJson);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jo = arr.getJSONObject(i);
                            action.call(jo);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while converting, including a parse error inside a converter, is
                    // logged with the key and nothing more is done.
                    ErrorServices.save(ex, "Failed to correct for " + settingId);
                }

            }
        }
        return maxId;
    }

    private static JSONArrayContainer getListContainer(String text) throws JSONException {
        // Accepts two shapes: a bare array (maxId -1), or an object that must hold both "list" and
        // "maxId"; a missing member throws JSONException and leads to the caller's recovery path.
        String recoverable = text.trim();
        JSONArray list;
        int maxId;
        if (recoverable.startsWith("[")) {
            list = new JSONArray(recoverable);
            maxId = -1;
        } else {
            JSONObject jo = new JSONObject(recoverable);
            list = jo.getJSONArray("list");
            maxId = jo.getInt("maxId");
        }
        return new JSONArrayContainer(list, maxId);
    }

    /**
     * Serializes list through jsonProducer, skipping null results, and returns true only when the
     * stored text was changed.
     */
    public static boolean putEntityListToSettings(String settingId, List<?> list, Action1<Map<String, Object>> additionalFields, Func1<Object, JSONObject> jsonProducer) {
        String text = "";
        JSONArray ja = new JSONArray();
        for (Object obj : list) {
            JSONObject jo = jsonProducer.call(obj);
            if (jo != null) {
                ja.put(jo);
            }
        }
        JSONObject jo = new JSONObject();
        Map<String, Object> additionalData = new HashMap<>();
        try {
            additionalFields.call(additionalData);
            // With extra fields the result is an object holding those keys plus "list" when items
            // exist, e.g. {"maxId":3,"list":[...]}, the shape getListContainer reads back; without
            // them it is a bare array, or "" for no items.
            if (additionalData.size() > 0) {
                for (String key : additionalData.keySet()) {
                    jo.put(key, additionalData.get(key));
                }
                if (ja.length() > 0) {
                    jo.put("list", ja);
                }
                text = jo.toString();
            } else if (ja.length() != 0) {
                text = ja.toString();
            }
        } catch (Exception ex) {
        }

        // Text over 31500 characters is not saved; a toast is posted on the UI thread and false is
        // returned.
        int MAX_SETTING_SIZE = 31500;
        if (text.length() > MAX_SETTING_SIZE) {
            GUIUtils.runOnUiThread(() -> {
                Context ctx = getContext();
                GUIUtils.makeToast(ctx, ctx.getString(R.string.too_much_data_to_keep), Toast.LENGTH_LONG);
            });
            return false;
        }
        // Identical stored text also returns false, so no setting change is written or synced.
        if (TextUtils.equals(SettingsServices.get(settingId, null), text)) {
            return false;
        }
        set(settingId, text);
        return true;
    }

    public static String decode(String s) {
        try {
            // Standard Base64 with default flags; bytes become a String in the platform charset,
            // and invalid input returns null.
            byte[] decryptedBytes = Base64.decode(s.getBytes(), Base64.DEFAULT);
            return new String(decryptedBytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts newline-separated template texts into JSON objects. Example: "Hi\nBye" gives two
     * objects with "t" set to the title resource, "d" "Hi" then "Bye", and "i"/"p" 0 then 1.
     */
    public static String convertSMSTemplatesToJSON(String value) {
        // Empty input is returned as it is, which the caller treats as nothing to store.
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            Collections.addAll(list, value.split("\n"));
        }

        try {
            String title = DBTools.getContext().getString(R.string.title);
            JSONArray arr = new JSONArray();
            int cnt = 0;
            for (String smsText : list) {
                JSONObject jo = new JSONObject();
                jo.put("t", title);
                jo.put("d", smsText);
                jo.put("i", cnt);
                jo.put("p", cnt);
                ++cnt;
                arr.put(jo);
            }
            return arr.toString();
        } catch (JSONException jex) {
            ErrorServices.save(jex);
        }
        // On a JSON error the original text is returned and logged.
        return value;
    }

    /**
     * Parses ";"-separated items of the form id:title or id:title:{color} into PriceCategory
     * objects and returns them as JSON. Example: "1:Retail:{255};2:VIP" gives id 1 with color 255
     * and id 2 without color.
     */
    public static String convertPriceCategoriesToJSON(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        List<PriceCategory> list = new ArrayList<>();
        if (!TextUtils.isEmpty(value)
                && !TextUtils.isEmpty(value)) {
            String[] items = value.split(";");
            // Handles input that has no ";" separators but several "}"-terminated items.
            items = correctInvalidPricesDeleteThisMethodLater(items, value);
            for (String item : items) {
                if (!TextUtils.isEmpty(item)) {
                    PriceCategory pc = new PriceCategory();
                    int pos = item.indexOf(":");
                    // An item with no colon or a non-numeric id throws here; the exception reaches
                    // getEntityListFromSettings, which logs it.
                    pc.id = Integer.parseInt(item.substring(0, pos));
                    String s = item.substring(pos + 1);
                    pos = s.indexOf(":{");
                    // pos > 0 requires a non-empty title before ":{", and the value must end with
                    // "}" to be read as a color.
                    if (pos > 0 && s.endsWith("}")) {
                        pc.setTitle(s.substring(0, pos));
                        pc.setColor(Integer.parseInt(s.substring(pos + 2, s.length() - 1)));
                    } else {
                        pc.setTitle(s);
                    }
                    list.add(pc);

                }
            }
        }

        try {
            JSONArray arr = new JSONArray();
            // The category with the smallest position is marked default; the strict comparison
            // means the earliest one wins on ties.
            int minPosition = Integer.MAX_VALUE;
            PriceCategory defPC = null;
            for (PriceCategory pc : list) {
                pc.isDefault = 0;
                if (pc.position < minPosition) {
                    minPosition = pc.position;
                    defPC = pc;
                }
            }
            defPC.isDefault = 1;

            for (PriceCategory pc : list) {
                JSONObject jo = new JSONObject();
                jo.put("t", pc.getTitle());
                jo.put("i", pc.id);
                jo.put("p", pc.position);
                jo.put("f", pc.isDefault);
                // A color of 0 is treated as none and the "c" field is omitted.
                if (pc.getColor() != 0) {
                    jo.put("c", pc.getColor());
                }
                arr.put(jo);
            }
            return arr.toString();
        } catch (JSONException jex) {
            ErrorServices.save(jex);
        }
        return value;
    }


    /**
     * Acts only when the ";" split produced one item and the raw text holds at least two "}".
     * Example: "1:A:{5}\n2:B:{6}" loses its newline and splits into "1:A:{5}" and "2:B:{6}", with
     * "}" added back to each non-empty piece.
     */
    private static String[] correctInvalidPricesDeleteThisMethodLater(String[] items, String rawValue) {
        if (items.length != 1) {
            return items;
        }
        String corrected = rawValue.replaceAll("\\}", "");
        if (rawValue.length() - corrected.length() > 1) {
            String o = rawValue.replace("\n", "");
            items = o.split("\\}");
            for (int i = 0; i < items.length; i++) {
                if (!TextUtils.isEmpty(items[i])) {
                    items[i] = items[i] + "}";
                }
            }
        }
        return items;
    }

    /**
     * Parses "H:MM-H:MM" into milliseconds after midnight, e.g. "9:30-21:00" gives 34200000 and
     * 75600000.
     */
    public static long[] getSMSTimeRange() {
        long[] res;
        try {
            String[] pts = TextUtilsExt.split(getSmsTimeRangeString(), "-");
            String[] firstTime = TextUtilsExt.split(pts[0], ":");
            String[] secondTime = TextUtilsExt.split(pts[1], ":");
            res = new long[]{Long.parseLong(firstTime[0]) * 3600000L
                    + Long.parseLong(firstTime[1]) * 60000L,
                    Long.parseLong(secondTime[0]) * 3600000L
                            + Long.parseLong(secondTime[1]) * 60000L};
        } catch (Exception ignored) {
            set(SettingsServices.SMS_TIME, "8:00-8:00");
            res = new long[] {28800000L, 28800000L};
        }
        return res;
    }

    private static String getSmsTimeRangeString() {
        String v = SettingsServices.get(SettingsServices.SMS_TIME, "8:00-8:00");
        // An empty stored value also falls back to 8:00-8:00.
        if (TextUtils.isEmpty(v)) {
            v = "8:00-8:00";
        }
        return v;
    }

    public static void setSMSTimeRange(long[] period) {
        if (period == null) {
            return;
        }
        // A forward window shorter than four hours (14400000 ms) is widened to four hours, e.g.
        // 9:00–11:00 becomes 9:00–13:00; equal or midnight-crossing windows are kept. The caller's
        // array is changed in place.
        if (period[1] - period[0] > 0 && period[1] - period[0] < 14400000L) {
            period[1] = period[0] + 14400000L;
        }
        long h1, m1, h2, m2;
        h1 = period[0] / 3600000L;
        m1 = (period[0] % 3600000L) / 60000L;
        h2 = (period[1]) / 3600000L;
        m2 = (period[1] % 3600000L) / 60000L;
        set(SettingsServices.SMS_TIME, String.format("%d:%02d-%d:%02d", h1, m1, h2, m2));
    }

    public static boolean isAvailableSmsTime() {
        long[] period = getSMSTimeRange();
        // Equal start and end mean sending is allowed at any time.
        if (period[0] == period[1]) {
            return true;
        }
        long now = System.currentTimeMillis();
        long today = DateUtils.getTodayStart();
        period[0] += today;
        period[1] += today;
        // A start after the end means the window crosses midnight, e.g. 22:00–7:00 allows 23:00
        // and 6:00 but not 12:00; both bounds are inclusive.
        if (period[0] > period[1]) {
            return now >= period[0] || now <= period[1];
        }
        return now >= period[0] && now <= period[1];
    }

    public static int getMinutesToNearestSmsTime() {
        long[] period = getSMSTimeRange();
        // Equal ends mean no window, and a fixed 1 minute is returned.
        if (period[0] == period[1]) {
            return 1;
        }
        long now = System.currentTimeMillis();
        long today = DateUtils.getTodayStart();
        long start = period[0] + today;
        long offset = start - now;
        // Once today's start has passed, the wait is measured to tomorrow's start, e.g. start 8:00
        // at 9:00 gives about 1380 minutes; at 7:30 it gives 30. Whether now is inside the window
        // is not checked.
        if (now >= start) {
            offset = (DateUtils.getTomorrowStart() + period[0]) - now;
        }
        return (int) (offset / 60000L);
    }

    public static List getEventAppearanceOrderList() {
        ArrayList<SimplePlainListEntity> list = new ArrayList<>();
        // The stored order is used only when the event text order feature is allowed by payment;
        // otherwise the default order is shown.
        String orderText = PaymentLogic.canUseEventTextOrder(null)
                ? SettingsServices.get(EVENT_TEXT_ORDER, EVENT_APP_ORDER_DEFAULT) : EVENT_APP_ORDER_DEFAULT;
        String[] order = orderText.split(" ");
        ArrayList<String> idStrings = new ArrayList<>(Arrays
                .asList(new String[]{"[h]", "[p]", "[n]", "[s]", "[c]", "[t]", "[a]", "[f]", "[g]", "[r]", "[e]"}));
        // Stored tokens come first and enabled, in stored order; the remaining known ids follow
        // disabled in fixed order. Example: the default gives [p],[s],[h],[c] on, then
        // [n],[t],[a],[f],[g],[r],[e] off.
        for (String s : order) {
            addEventAppearanceOrderItem(list, s, true,
                    getContext().getString(getStringIdByAppOrderId(s)));
            idStrings.remove(s);
        }
        for (String s : idStrings) {
            addEventAppearanceOrderItem(list, s, false,
                    getContext().getString(getStringIdByAppOrderId(s)));
        }
        return list;
    }

    private static void addEventAppearanceOrderItem(ArrayList<SimplePlainListEntity> list,
                                                    String id, boolean newEntity, String value) {
        // isOn follows the newEntity flag, which marks whether the field is shown.
        SimplePlainListEntity e = new SimplePlainListEntity();
        e.idString = id;
        e.isOn = newEntity;
        e.setTitle(value);
        list.add(e);
    }

    /**
     * Maps each of the eleven order tokens to its title string resource; any other token yields 0.
     */
    private static int getStringIdByAppOrderId(String id) {
        int stringId = 0;
        switch (id) {
            case "[h]":
                stringId = R.string.header_title;
                break;
            case "[p]":
                stringId = R.string.participants;
                break;
            case "[n]":
                stringId = R.string.phone;
                break;
            case "[s]":
                stringId = R.string.PreferenceServiceListTitle;
                break;
            case "[c]":
                stringId = R.string.comments_text;
                break;
            case "[t]":
                stringId = R.string.time;
                break;
            case "[f]":
                stringId = R.string.event_outcome_income_text;
                break;
            case "[a]":
                stringId = R.string.address;
                break;
            case "[g]":
                stringId = R.string.goods;
                break;
            case "[r]":
                stringId = R.string.booking_result_text;
                break;
            case "[e]":
                stringId = R.string.employee;
                break;
        }
        return stringId;
    }

    /**
     * Maps the same tokens to drawable resources; any other token yields 0.
     */
    public static int getImageForAppearanceOrderField(String id) {
        int drawableId = 0;
        switch (id) {
            case "[h]":
                drawableId = R.drawable.vector_text;
                break;
            case "[p]":
                drawableId = R.drawable.vector_users;
                break;
            case "[n]":
                drawableId = R.drawable.vector_phone;
                break;
            case "[s]":
                drawableId = R.drawable.vector_wrench;
                break;
            case "[c]":
                drawableId = R.drawable.vector_comment;
                break;
            case "[t]":
                drawableId = R.drawable.vector_clock;
                break;
            case "[f]":
                drawableId = R.drawable.vector_money;
                break;
            case "[a]":
                drawableId = R.drawable.vector_pin_2;
                break;
            case "[g]":
                drawableId = R.drawable.vector_shopping_cart;
                break;
            case "[r]":
                drawableId = R.drawable.vector_yes;
                break;
            case "[e]":
                drawableId = R.drawable.vector_user;
                break;
        }

        return drawableId;
    }

    public static void saveEventAppearanceOrder(List<PlainListEntityBase> list) {
        StringBuilder sb = new StringBuilder();
        for (PlainListEntityBase pl : list) {
            // Every entry must be a SimplePlainListEntity, as produced by
            // getEventAppearanceOrderList.
            SimplePlainListEntity spl = (SimplePlainListEntity) pl;
            if (spl.isOn) {
                sb.append(spl.idString);
                sb.append(" ");
            }
        }
        // With no field enabled, the same four fields as EVENT_APP_ORDER_DEFAULT are stored, so
        // the order is never empty.
        if (sb.length() == 0) {
            sb.append("[p]");
            sb.append(" ");
            sb.append("[s]");
            sb.append(" ");
            sb.append("[h]");
            sb.append(" ");
            sb.append("[c]");
            sb.append(" ");
        }
        // Removes the trailing space; the text is never empty here, so the length stays valid.
        sb.setLength(sb.length() - 1);
        set(EVENT_TEXT_ORDER, sb.toString());
    }

    public static void saveMessageChannelOrder(List<PlainListEntityBase> list) {
        // Starts from the current MESSAGE_PIPES value and adds or removes each listed channel
        // through MessageServices, so channels not in the list keep their state.
        int pipes = SettingsServices.getInt(SettingsServices.MESSAGE_PIPES, 1);
        StringBuilder sb = new StringBuilder();
        for (PlainListEntityBase pl : list) {
            SimplePlainListEntity spl = (SimplePlainListEntity) pl;
            if (spl.isOn) {
                sb.append(spl.id);
                sb.append(",");
                pipes = MessageServices.addPipe(pipes, spl.id);
            } else {
                pipes = MessageServices.removePipe(pipes, spl.id);
            }
        }
        // Enabled ids are stored comma-separated, e.g. "64,16"; with none enabled "0" is stored,
        // which the readers below treat as empty.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        } else {
            sb.append("0");
        }
        set(MESSAGE_CHANNEL_ORDER, sb.toString());
        SettingsServices.setInt(SettingsServices.MESSAGE_PIPES, pipes);
    }

    public static void saveAutoMessengersOrder(List<PlainListEntityBase> list) {
        StringBuilder sb = new StringBuilder();
        // On the device that sends event messages only installed messengers are kept; on any other
        // device every enabled one is stored.
        boolean isEventSender = DeviceServices.canSendMessagesFromThisDevice();
        for (PlainListEntityBase pl : list) {
            SimplePlainListEntity spl = (SimplePlainListEntity) pl;
            if (spl.isOn
                    && (!isEventSender || GUIUtils.isMessengerInstalled(spl.id))) {
                // Pipe names are colon-separated, the format onSetAutomationOn writes and
                // getAllAutoMessageChannels reads; none enabled stores "".
                sb.append(MessageServices.getPipeNameByPipeId(spl.id));
                sb.append(":");
            }
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        set(USE_AUTOMATION_MSG, sb.toString());
    }

    public static List getAllMessageChannelsOrder() {
        List<SimplePlainListEntity> orderedList = new ArrayList<>();
        String orderData = MESSAGE_CHANNEL_ORDER_DEFAULT;
        // Without the event text order feature the stored order is ignored and the default is
        // used.
        if (PaymentLogic.canUseEventTextOrder(null)) {
            orderData = SettingsServices.get(MESSAGE_CHANNEL_ORDER,
                    MESSAGE_CHANNEL_ORDER_DEFAULT);
        }

        String[] order = new String[0];
        int key;
        if (!TextUtils.isEmpty(orderData)
                && !"0".equals(orderData)) {
            order = orderData.split(",");
        }
        ArrayList<String> keyList = new ArrayList<>(Arrays.asList(MessageServices.getAllManualChannels()));
        // Stored ids come first and enabled; each is removed from the manual channel list by its
        // string form, and a non-numeric id throws on parsing.
        for (String keyString : order) {
            key = Integer.parseInt(keyString);
            orderedList.add(new SimplePlainListEntity(key, true,
                    MessageServices.getChannelTitleById(getContext(), key)));
            keyList.remove(keyString);
        }
        // Remaining manual channels are added disabled; on a sending device, only those whose
        // messenger is installed appear.
        for (String keyString : keyList) {
            key = Integer.parseInt(keyString);
            if (!DeviceServices.canSendMessagesFromThisDevice()
                    || GUIUtils.isMessengerInstalled(key)) {
                orderedList.add(new SimplePlainListEntity(key, false,
                        MessageServices.getChannelTitleById(getContext(), key)));
            }
        }
        return orderedList;
    }

    public static List<SimplePlainListEntity> getAllAutoMessageChannels() {
        List<SimplePlainListEntity> orderedList = new ArrayList<>();
        String all = SettingsServices.get(SettingsServices.USE_AUTOMATION_MSG, "");
        String[] order = new String[0];
        if (!TextUtils.isEmpty(all)) {
            order = all.split(":");
        }
        int key;
        ArrayList<String> keyList = new ArrayList<>(Arrays.asList(MessageServices.getAllAutoMessengers()));
        // Each stored name is mapped to its pipe id and added enabled; removal uses the id's
        // string form to match the auto-messenger list entries.
        for (String name : order) {
            key = MessageServices.getPipeIdByName(name);
            orderedList.add(new SimplePlainListEntity(key, true,
                    MessageServices.getChannelTitleById(getContext(), key)));
            keyList.remove("" + key);
        }
        // Remaining auto messengers are added disabled, with no check of what is installed.
        for (String keyString : keyList) {
            key = Integer.parseInt(keyString);
            orderedList.add(new SimplePlainListEntity(key, false,
                    MessageServices.getChannelTitleById(getContext(), key)));
        }
        return orderedList;
    }

    /**
     * The channel order used while no "msg_chan_order" is stored.
     */
    public static String getDefaultChannelsOrder(Context context) {
        return MESSAGE_CHANNEL_ORDER_DEFAULT;
    }

    public static List getActiveMessageChannelsOrder() {
        List<SimplePlainListEntity> orderedList = new ArrayList<>();
        String orderData = "";
        // Unlike getAllMessageChannelsOrder, without the feature the order stays empty, so an
        // empty list is returned instead of the default channels.
        if (PaymentLogic.canUseEventTextOrder(null)) {
            orderData = SettingsServices.get(MESSAGE_CHANNEL_ORDER,
                    MESSAGE_CHANNEL_ORDER_DEFAULT);
        }

        int key;
        // "0" is the marker saveMessageChannelOrder stores for no channels and gives an empty
        // list.
        if (!TextUtils.isEmpty(orderData)
                && !"0".equals(orderData)) {
            String[] order = orderData.split(",");
            for (String keyString : order) {
                key = Integer.parseInt(keyString);
                orderedList.add(new SimplePlainListEntity(key, true,
                        MessageServices.getChannelTitleById(getContext(), key)));
            }
        }
        return orderedList;
    }

    /**
     * Same parsing as the stored order, for an order string the caller gives.
     */
    public static List<SimplePlainListEntity> getActiveMessageChannelsOrder(String orderData) {
        List<SimplePlainListEntity> orderedList = new ArrayList<>();
        // Empty or "0" gives an empty list; a non-numeric id throws on parsing.
        if (!TextUtils.isEmpty(orderData)
                && !"0".equals(orderData)) {
            for (String keyString : orderData.split(",")) {
                int key = Integer.parseInt(keyString);
                orderedList.add(new SimplePlainListEntity(key, true,
                        MessageServices.getChannelTitleById(getContext(), key)));
            }
        }
        return orderedList;
    }

    public static List getActiveMessageChannelsOrderWithoutMain(String orderData) {
        List<SimplePlainListEntity> orderedList = new ArrayList<>();

        int key;
        if (!TextUtils.isEmpty(orderData)
                && !"0".equals(orderData)) {
            // Same parsing, but the id returned by MessageServices.getMainPipe is left out.
            int mainChannel = MessageServices.getMainPipe();
            String[] order = orderData.split(",");
            for (String keyString : order) {
                key = Integer.parseInt(keyString);
                if (key != mainChannel) {
                    orderedList.add(new SimplePlainListEntity(key, true,
                            MessageServices.getChannelTitleById(getContext(), key)));
                }
            }
        }
        return orderedList;
    }
    public static String getEventAppearanceOrderListText() {
        // Joins the titles of enabled fields with ", ", e.g. two enabled fields give "TitleA,
        // TitleB"; the trailing separator is cut at the end.
        List<SimplePlainListEntity> list = getEventAppearanceOrderList();
        StringBuilder sb = new StringBuilder();
        for (SimplePlainListEntity e : list) {
            if (e.isOn) {
                sb.append(e.getTitle());
                sb.append(", ");
            }
        }
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    public static int getUseBalance() {
        // -1 marks a value never written; the old boolean key is then converted to 1 or 0 and
        // stored, so the conversion happens once.
        int use = getInt(SettingsServices.PREF_USE_CLIENT_BALANCE, -1);
        if (use == -1) {
            use = getBool(PREF_TRACK_CLIENT_BALANCE_OLD, false) ? 1 : 0;
            SettingsServices.setInt(SettingsServices.PREF_USE_CLIENT_BALANCE, use);
        }
        // Payment can force 0 for the caller without changing the stored value.
        if (!PaymentLogic.canUseClientBalance(null))
            use = 0;
        return use;
    }

    public static String getPhonePrefix(Activity activity) {
        String defaultPhonePrefix;
        // Null means no prefix was ever stored; PreferenceGeneralActivity then defines one, and
        // the value is reread with "" as the final fallback.
        defaultPhonePrefix = SettingsServices.get(PHONE_PREFIX, null);
        if (defaultPhonePrefix == null) {
            PreferenceGeneralActivity.defineDefaultPhonePrefix(activity);
            defaultPhonePrefix = SettingsServices.get(PHONE_PREFIX, "");
        }
        return defaultPhonePrefix;
    }
}

/*
 * Wraps one private SharedPreferences file, named by defaultPrefName and opened with mode 0, and
 * defines the many key strings the app stores in it. Every setter writes through an Editor and
 * calls apply(), so the in-memory value changes at once and the disk write happens in the
 * background. Overloads without a Context take it from DBTools.getContext(), so that must return a
 * usable Context before any of them run. The typed getters first read the value as the requested
 * type; when the stored value has another type, SharedPreferences throws ClassCastException, and
 * the getter retries with other types or parses a stored string. setStartupParameters and
 * getStartAppParams share four keys and form a write-once, read-once hand-off that expires after
 * 20 seconds.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;

/**
 * Расширение для SharedPreferences
 * позволяет предотвратить ошибку при смене класса сохраняемых данных
 *  (при смене типа данных или даже после установки одной из права после обновления появляется ошибка и программа не может запуститься)
 */
public class ExtendedPreferences {
	/**
	 * Key names below are the literal strings stored in the file; renaming a constant is harmless,
	 * but changing its string value leaves previously stored data under the old key, unread.
	 */
	public static final String PREFERENCE_APP_ACTIVATED = "APP_ACTIVATED";
	public static final String PREFS_LOGIN_IS_LOGGEDIN = "__USER_IS_LOGGEDIN__";
	public static final String PREFS_LOGIN_USER_PASS = "__USER_PASS__";
	/**
	 * Every method reads and writes this one file; a listener registered below hears only changes
	 * made to it.
	 */
	static private String defaultPrefName = "guru.gnom_dev_preferences";

	/**
	 * SharedPreferences holds registered listeners weakly, so the caller must keep its own
	 * reference to onChange or it can be collected and stop receiving callbacks.
	 */
	public static void registerOnSharedPreferenceChangeListener(Context c, SharedPreferences.OnSharedPreferenceChangeListener onChange) {
		c.getSharedPreferences(defaultPrefName, 0).registerOnSharedPreferenceChangeListener(onChange);
	}

	/**
	 * Must be passed the same listener instance that was registered.
	 */
	public static void unregisterOnSharedPreferenceChangeListener(Context c, SharedPreferences.OnSharedPreferenceChangeListener onChange) {
		c.getSharedPreferences(defaultPrefName, 0).unregisterOnSharedPreferenceChangeListener(onChange);
	}

	/**
	 * Shortcut that depends on DBTools.getContext(); the same pattern is used by every
	 * Context-less overload in this class.
	 */
	public static void set(String name, String value) {
		set(DBTools.getContext(), name, value);
	}

	/**
	 * putString with a null value removes the key, so a later get returns its default instead of
	 * null being stored.
	 */
	public static void set(Context c, String name, String value) {
		SharedPreferences.Editor ed = getSharedPrefEditor(c);
		ed.putString(name, value);
		ed.apply();
	}

	/**
	 * Opens a new Editor on each call; each setter commits its single change with its own apply(),
	 * so several set calls are not one atomic batch.
	 */
	private static SharedPreferences.Editor getSharedPrefEditor(Context c) {
		return c.getSharedPreferences(defaultPrefName, 0).edit();
	}

	/**
	 * Stores a real boolean; getBool also accepts an int or a "true"/"false" string left under the
	 * same key.
	 */
	public static void setBool(String name, boolean value) {
		setBool(DBTools.getContext(), name, value);
	}

	public static void setBool(Context c, String name, boolean value) {
		SharedPreferences.Editor ed = getSharedPrefEditor(c);
		ed.putBoolean(name, value);
		ed.apply();
	}

	public static void setLong(String name, long value) {
		setLong(DBTools.getContext(), name, value);
	}

	/**
	 * Values written here are read back by getLong; getInt can also read them by narrowing to int.
	 */
	public static void setLong(Context c, String name, long value) {
		SharedPreferences.Editor ed = getSharedPrefEditor(c);
		ed.putLong(name, value);
		ed.apply();
	}

	public static void setInt(String name, int value) {
		setInt(DBTools.getContext(), name, value);
	}

	public static void setInt(Context c, String name, int value) {
		SharedPreferences.Editor ed = getSharedPrefEditor(c);
		ed.putInt(name, value);
		ed.apply();
	}

	public static void setFloat(String name, float value) {
		setFloat(DBTools.getContext(), name, value);
	}

	/**
	 * getFloat can read this back, or a numeric string stored with set under the same key.
	 */
	public static void setFloat(Context c, String name, float value) {
		SharedPreferences.Editor ed = getSharedPrefEditor(c);
		ed.putFloat(name, value);
		ed.apply();
	}

	/**
	 * put* are the other names callers use for the set* methods above.
	 */
	public static void put(String name, String value) {
		set(name, value);
	}

	/**
	 * Alias of setBool; the put* aliases take no Context and always use DBTools.getContext().
	 */
	public static void putBool(String name, boolean value) {
		setBool(name, value);
	}

	public static void putLong(String name, long value) {
		setLong(name, value);
	}

	public static void putInt(String name, int value) {
		setInt(name, value);
	}

	public static void putFloat(String name, float value) {
		setFloat(name, value);
	}

	/**
	 * The default here is the four-character text "NULL", not a null reference, so callers must
	 * compare against that string to detect a missing key.
	 */
	public static String get(String name) {
		return get(name, "NULL");
	}

	public static String get(String name, String valueByDefault) {
		return get(DBTools.getContext(), name, valueByDefault);
	}

	/**
	 * getString throws ClassCastException if the key holds a non-string value; this method has no
	 * fallback for that case, unlike the typed getters.
	 */
	public static String get(Context c, String name, String valueByDefault) {
		SharedPreferences mForm = c.getSharedPreferences(defaultPrefName, 0);
		return mForm.getString(name, valueByDefault);
	}

	public static boolean getBool(String name) {
		return getBool(name, false);
	}

	/**
	 * Tries three representations in turn so that a key once saved as boolean, int or string still
	 * reads as a boolean after its stored type changed.
	 */
	public static boolean getBool(String name, boolean valueByDefault) {
		SharedPreferences mForm = DBTools.getContext().getSharedPreferences(defaultPrefName, 0);
		try {
			// Normal path: the value was stored with setBool, or the key is absent and
			// valueByDefault is returned.
			return mForm.getBoolean(name, valueByDefault);
		} catch (Exception e) {
			try {
				// Second try for a key stored as int: any non-zero value means true, e.g. a stored
				// 5 gives true and 0 gives false; the default is mapped to 1 or 0 so an absent key
				// still yields valueByDefault.
				return mForm.getInt(name, valueByDefault ? 1 : 0) != 0;
			} catch (ClassCastException e2) {
				// Last try for a string: Boolean.parseBoolean gives true only for "true" in any
				// letter case, so "1" or "yes" read as false.
				return Boolean.parseBoolean(mForm.getString(name, valueByDefault + ""));
			}
		}

	}

	/**
	 * The second parameter is the default value, despite its name.
	 */
	public static float getFloat(String name, float parseFloat) {
		SharedPreferences mForm = DBTools.getContext().getSharedPreferences(defaultPrefName, 0);
		try {
			return mForm.getFloat(name, parseFloat);
		} catch (Exception e) {
			// Fallback for a key holding a string such as "2.5", which gives 2.5f; the default is
			// turned into its string form so an absent key parses back to the same float.
			return Float.parseFloat(mForm.getString(name, parseFloat + ""));
		}
	}

	public static int getInt(String name, int valueByDefault) {
		return getInt(DBTools.getContext(), name, valueByDefault);
	}

	/**
	 * Tries int, then long, then a parsed string, then boolean, so a key whose stored type changed
	 * between app versions can still be read as an int.
	 */
	public static int getInt(Context c, String name, int valueByDefault) {
		SharedPreferences mForm = c.getSharedPreferences(defaultPrefName, 0);
		try {
			// Normal path for values written by setInt, or an absent key returning valueByDefault.
			return mForm.getInt(name, valueByDefault);
		} catch (Exception e) {
			try {
				// Second try for a key stored as long; the int default widens without loss.
				long l = mForm.getLong(name, valueByDefault);
				// The cast keeps only the low 32 bits, so values outside int range change:
				// 4294967297L becomes 1.
				return (int) l;
			} catch (Exception e2) {
				try {
					// Third try for a numeric string such as "42"; only a ClassCastException from
					// this read leads on to the boolean attempt.
					return Integer.parseInt(mForm.getString(name, valueByDefault + ""));
				} catch (ClassCastException e3) {
					// Last try for a boolean: true maps to 1 and false to 0, and a non-zero
					// default counts as true when the key is absent.
					return mForm.getBoolean(name, valueByDefault != 0) ? 1 : 0;
				}
			}
		}
	}

	/**
	 * Default 0 when the key is absent.
	 */
	public static long getLong(String name) {
		return getLong(name, 0);
	}

	public static long getLong(String name, long valueByDefault) {
		return getLong(DBTools.getContext(), name, valueByDefault);
	}

	/**
	 * Only two representations are tried here: long, then a parsed string; an int stored under the
	 * key is not read as an int.
	 */
	public static long getLong(Context c, String name, long valueByDefault) {
		SharedPreferences mForm = c.getSharedPreferences(defaultPrefName, 0);
		try {
			return mForm.getLong(name, valueByDefault);
		} catch (Exception e) {
			// The type mismatch is reported to ErrorServices before the fallback runs, so each
			// such read leaves a saved error even when the string parses fine.
			ErrorServices.save(e);
			return Long.parseLong(mForm.getString(name, valueByDefault + ""));
		}
	}

	/**список строк хранится в JSON*/
	public static ArrayList<String> getList(String name) {
		// The list is kept as one JSON array string under the key; setList writes the matching
		// format.
		SharedPreferences mForm = DBTools.getContext().getSharedPreferences(defaultPrefName, 0);
		// When the key is absent, this fixed six-element default is parsed instead, so callers get
		// a non-empty list on first use.
		return new Gson().fromJson(mForm.getString(name, "['4', '9', '11', '15', '20', '26']"),
				new TypeToken<ArrayList<String>>() {}.getType());
	}

	/**
	 * The argument order is list first, then key, the reverse of the other setters; Gson
	 * serialises the list as a JSON array of strings.
	 */
	public static void setList(ArrayList<String> list, String name) {
		SharedPreferences.Editor ed = DBTools.getContext().getSharedPreferences(defaultPrefName, 0).edit();
		ed.putString(name, new Gson().toJson(list));
		ed.apply();
	}

	/**
	 * Same as the three-argument form with null params, which removes the params key so a later
	 * read returns null.
	 */
	public static void setStartupParameters(String type, String id) {
		setStartupParameters(type, id, null);
	}

	/**
	 * Type, id and params are written first and the time last; getStartAppParams treats only the
	 * time as the marker that fresh parameters exist.
	 */
	public static void setStartupParameters(String type, String id, String params) {
		set(START_APP_TYPE, type);
		set(START_APP_ID, id);
		set(START_APP_PARAMS, params);
		// The current time in milliseconds starts the 20-second validity window checked in
		// getStartAppParams.
		setLong(START_APP_TIME, System.currentTimeMillis());
	}

	/**параметры запуска действительны 20 секунд и читаются только один раз*/
	public static synchronized String[] getStartAppParams() {
		// -1 is the "nothing pending" marker; it is also the default when the key has never been
		// written.
		long time = getLong(START_APP_TIME, -1L);
		// Stays null when no parameters are pending or they have expired.
		String[] result = null;
		// Any recorded time, fresh or stale, is consumed in this branch.
		if (time != -1L) {
			// Example: parameters set at time T and read at T+5000 ms return a three-element array
			// {type, id, params}; read at T+25000 ms they are too old and null is returned.
			if (System.currentTimeMillis() - time < 20000L) {
				// Each element falls back to null if its key is missing, e.g. params when it was
				// set to null.
				result = new String[]{get(START_APP_TYPE, null), get(START_APP_ID, null), get(START_APP_PARAMS, null)};
			}
			// Resetting the time makes the parameters single-use: a second call right after a
			// successful read finds -1 and returns null. synchronized keeps two concurrent callers
			// from both reading before the reset.
			setLong(START_APP_TIME, -1L);
		}
		return result;
	}

	/**
	 * Key constants from here on are plain strings passed as the name argument of the getters and
	 * setters above.
	 */
	public static final String PROCESSING_ORDER = "processing_order";
	/**
	 * Key name; the int constants that follow are separate codes, not keys.
	 */
	public static final String ACCOUNT_STATE = "ACCOUNT_STATE";
	/**
	 * Int codes 0, 1, 2 and 3, with -1 for the removed state.
	 */
	public static final int ACCOUNT_STATE_NONE = 0;
	public static final int ACCOUNT_INITIALIZED =  1;
	public static final int ACCOUNT_REGISTERED = 2;
	public static final int ACCOUNT_LOGGEDIN = 3;
	public static final int ACCOUNT_STATE_REMOVED = -1;
	/**
	 * Two distinct keys, so values stored under each are kept apart.
	 */
	public static final String DEVICE_ID = "virtual_device_id";
	public static final String DEVICE_ID_NEW = "virtual_device_id1";
	public static final String EDIT_DISCOUNT_TYPE = "eidt_discount_type";
	public static final String REG_PHONE = "reg_phone";
	public static final String REFERRER = "REFERRER";

	/**
	 * Constant name and stored string coincide here; in many keys below they differ, e.g. REG_CODE
	 * is stored as "reg_code".
	 */
	public static final String DEBUG_LOG_TEXT_KEY = "DEBUG_LOG_TEXT_KEY";
	public static final String PAYMENT_PLAN_CHANGE = "PAYMENT_PLAN_CHANGE_S";
	public static final String REG_CODE = "reg_code";
	public static final String REG_CODE_DONE = "reg_code_done";
	public static final String REG_CODE_TIME = "reg_code_time";
	public static final String NEED_UPDATE_STRUCTURE = "update_structure";
	public static final String NEED_CORE_SYNCH = "NEED_CORE_SYNCH";
	public static final String NEED_ASK_FOR_PAYMENT = "NEED_ASK_FOR_PAYMENT";
	public static final String NEED_SHOW_INFO_FAIL_PAYMENT = "NEED_SHOW_INFO_FAIL_PAYMENT";
	public static final String NEED_UPDATE_END_TIME = "NEED_UPDATE_END_TIME";
	public static final String LAST_MESSAGE_SEND_TIME = "LAST_MESSAGE_SEND_TIME";
	public static final String LAST_SMS_SEND_TIME = "LAST_SMS_SEND_TIME";
	public static final String NEXT_TELEGRAM_START = "NEXT_TG_START";
	public static final String CONFIRM_PROFILE_TRIED = "CONFIRM_PROFILE_TRIED";
	public static final String LAST_SMS_SEND_ERROR = "LAST_SMS_SEND_ERROR";
	public static final String LAST_SMS_MESSAGE_ID = "LAST_SMS_MESSAGE_ID";
	public static final String PHONE_CONFIRMATION_START= "PHONE_CONFIRMATION_START";
	public static final String USE_SPEECH_INPUT = "USE_SPEECH_INPUT";
	public static final String SMS_SENT_MESSAGE = "SMS_SENT_MESSAGE";
	public static final String UNREAD_AWAITING_CLIENTS = "unread_awaits";
	/**не нужно показывать кнопку приглашения*/
	public static final String HIDE_INVITATION_BUTTON = "HIDE_INVITATION_BUTTON";
	/**
	 * The stored string does not match the constant name; search by this key string when
	 * inspecting the preference file.
	 */
	public static final String CURRENT_CHILD_ACC_SHOW = "child_to_show";
	/**уже все загрузили из облака с самого создания аккаунта (возможно может использоваться совместно с LAST_SYNCH_TIME)  */
	public static final String FIRST_DATALOAD_DONE = "first_dataload_done";
	public static final String PUSH_SERVICE_TOO_MANY_REGS_LAST = "PUSH_TOO_MANY_REGS_LAST";
	public static final String LAST_BOOKINGS_UPDATE = "LAST_BOOKINGS_UPDATE";
	public static final String APPLY_START_PARAMS = "APPLY_START_PARAMS";
	public static final String EXTERNAL_START_PARAMS = "SELECT_FOR_CLIENT_DATA";
	public static final String SHOW_BRIEF_ON_REINSTALL = "SHOW_BRF_ON_REINST";
	public static final String START_USAGE_ON_DEVICE = "START_USAGE_ON_DEVICE";
	public static final String START_GUIDE_DIALOG_SHOWN = "START_GUIDE_DIALOG_SHOWN";
	public static final String CURRENT_TARIF = "CURRENT_TARIF";
	public static final String SALES7 = "SALES7";

	/**календарь передан для клиента*/
	public static final String START_TYPE_CLIENT_DATES = "START_TYPE_DATES";
	public static final String START_TYPE_CLIENT_FROM_CALL = "START_TYPE_CLIENT_FROM_CALL";
	/**переход на новые задачи*/
	public static final String START_TYPE_TASKS_NEW = "START_TYPE_TASKS_NEW";
	public static final String START_TYPE_EVENT = "START_TYPE_EVENT";
	/**переход в задачи*/
	public static final String START_TYPE_TASKS = "START_TYPE_TASKS";
	/**показ ожидающих клиентов*/
	public static final String START_TYPE_AWAITING_CLIENTS = "START_TYPE_AWAITING_CLIENTS";
	/**показ главного экрана*/
	public static final String START_TYPE_MAIN = "START_TYPE_MAIN";
	/**на сколько отличается время сервера*/
	public static final String SERVER_TIME_DIFF = "SERV_TIME_DIFF";
	/** синхронизация в процессе выполнения*/
	public static final String SYNC_IN_PROGRESS = "SyncinProgress";
	public static final String USER_SETTINGS_NEED_SYNCH = "user_settings_need_synch";
	public static final String SCROLL_CALENDAR_TO_EVENT = "scroll_calendar_to_event";
	public static final String CALENDAR_SEARCH_STRING = "main_calendar_search";
	public static final String CALENDAR_DATE_CHANGED = "CALENDAR_DATE_CHANGED";
	public static final String GOTO_EVENT = "GOTO_EVENT";
	public static final String CLOSE_EVENT_AND_START_ACTION = "close_all_but_main_form";


	/**время последней смены часового пояса*/
	public static final String PREF_TIMEZONE_CHANGED = "tzChanged";
	public static final String PREF_TIMEZONE = "timeZone";
	public static final String PAYMENT_FAILED = "payment_failed";
	public static final String PAYMENT_PLAN_CHANGED = "PAYMENT_PLAN_CHANGED";
	public static final String LAST_SYNCH_TIME = "lastDBSynchTime";
	public static final String LAST_SYNCH_TIME_MSG = "lastDBSynchTimeMsg";
	public static final String CALENDAR_ORIENTATION_USAGE = "CALENDAR_ORIENTATION_USAGE";

	/**
	 * Ends with a colon, unlike the other keys.
	 */
	public static final String DB_CHANGE = "DBC:";
	public static final String INTERFACE_CHANGE = "ic";
	public static final String EVENT_LAST_COLOR_PICKER = "event_last_color_picker";
	public static final String SERVICE_LAST_COLOR_PICKER = "service_last_color_picker";
	public static final String EVENT_HEADER_LAST_COLOR_PICKER = "event_header_last_color_picker";
	public static final String CHILD_ACCOUNT_LAST_COLOR_PICKER = "child_account_last_color_picker";
	public static final String SMS_TEMPLATE_EDIT_COLOR_PICKER = "sms_template_edit_last_color_picker";
	public static final String CLIENT_DATE_CATEGORY_EDIT_COLOR_PICKER = "client_date_category_edit_last_color_picker";
	public static final String EVENT_RESULT_TEXT_EDIT_COLOR_PICKER = "event_result_text_edit_last_color_picker";
	public static final String AUTOMATION_ACTION = "AUTOMATION_ACTION";
	public static final String NEED_SHOW_UPDATE_APPLICATION_MESSAGE = "NEED_SHOW_UPDATE_APPLICATION_MESSAGE";
	public static final String NEED_UPDATE_APPLICATION = "NEED_UPDATE_APPLICATION";
	public static final String NEED_INFORM_ABOUT_OLD_SUBSCRIPTION = "NEED_INFORM_ABOUT_OLD_SUBSCRIPTION";
	public static final String LAST_MATERIAL_PROBLEM_MSG_TIME = "LAST_MATERIAL_PROBLEM_MSG_TIME";
	public static final String UPDATE_CALENDAR_UI = "update_cal_ui";
	public static final String LAST_SUBSCRIPTION_CHECK_TIME = "LAST_SUBSCRIPTION_CHECK_TIME";

	/**
	 * java.lang.String is the same type as String; the full name changes nothing.
	 */
	public static final java.lang.String ACCOUNT_GOOGLE_DRIVE_CHECK = "google_acc_init_time";

	public static final String LOGIN_REFRESH_TOKEN = "LOGIN_REFRESH_TOKEN";
	public static final String MSG_EMAIL_PASS = "msg_email_pass";
	public static final String PREF_NOTES_LIST_ORDER = "PREF_NOTES_LIST_ORDER";
	public static final String PREF_SERVICE_LIST_ORDER = "SERVICE_LIST_ORDER";
	public static final String PREF_MATERIAL_LIST_ORDER = "PREF_MATERIAL_LIST_ORDER";
	public static final String ACTIVITY_LIST_ORDER = "ACTIVITY_LIST_ORDER";
	public static final String GOOGLE_DRIVE_FULL_ACCESS = "GOOGLE_DRIVE_FULL_ACCESS";
	public static final String LAST_DAILY_WORKOUT = "LAST_DAILY_WORKOUT";
	public static final String LAST_WEEKLY_WORKOUT = "LAST_WEEKLY_WORKOUT";
	public static final String LAST_BOOKING_CORRECTION = "LAST_BOOKING_CORRECTION";
	/**категория поиска клиентов*/
	public static final String GET_LAST_USED_CLIENT_SEARCH_CATEGORY = "GET_LAST_USED_CLIENT_SEARCH_CATEGORY";
	public static final String GOOGLE_DRIVE_FOLDER_MESSAGE = "GOOGLE_DRIVE_FOLDER_MESSAGE";
	public static final String LAST_MAIN_ACTIVITY_USAGE = "LAST_MAIN_ACTIVITY_USAGE";
	public static final String MESSAGE_UPDATED = "msg_updated";
	public static final String LAST_TRACK_SEND = "LAST_TRACK_SEND";
	public static final String STOP_ALARM_SCREEN = "stop_alarm_screen";
	public static final String ASK_FOR_PAYMENT = "ASK_FOR_PAYMENT";
	public static final String MATERIAL_TRADE_MARGIN = "MATERIAL_TRADE_MARGIN";

	public static final String HTTPS_COOKIES = "HTTPS_COOKIES";
	public static final String INVALIDATE_CALENDAR = "INVALIDATE_CALENDAR";
	public static final String CALENDAR_INFO_PANEL_STATE = "CALENDAR_INFO_PANEL_STATE";
	public static final String CALENDAR_VIEW_TYPE = "CalendarViewType";
	/**настройки времени для кнопок добавления*/
	public static final String TIME_SLOTS_START_SHIFT = "TIME_SLOTS_START_SHIFT";
	public static final String TIME_SLOTS_DURATION  = "TIME_SLOTS_DURATION";
	public static final String TIME_SLOTS_DAY_COUNT = "TIME_SLOTS_DAY_COUNT";
	public static final String REMIND_ABOUT_VIDEO = "REMIND_ABOUT_VIDEO";
    public static final String GUIDE_ADD_SERVICE_SHOWN = "GUIDE_ADD_SERVICE_SHOWN";
	public static final String LAST_DATE_ENTITY_SYNCH = "LAST_DATE_ENTITY_SYNCH";
	public static final String LAST_DATE_ENTITY_SYNCH_TARGET = "LAST_DATE_ENTITY_SYNCH_TARGET";
	public static final String GOOGLE_CAL_READ_IDS = "google_cal_read_ids";
	/**
	 * The stored string ends in "SHOWN" while the constant says NEED_TO_SHOW; both refer to this
	 * one key.
	 */
	public static final String GUIDE_PERSONAL_MESSAGE_NEED_TO_SHOW  = "GUIDE_PERSONAL_MESSAGE_SHOWN";
	public static final String ADMIN_SHOW_ALL_EVENTS = "admin_show_all_events";
	public static final String GOOGLE_CALENDAR_TARGET_ID = "GOOGLE_CALENDAR_TARGET_ID";
	/**
	 * Stored as "HAS_COMMON_MATERIALS" although the constant name says COUNT.
	 */
	public static final String COMMON_MATERIALS_COUNT = "HAS_COMMON_MATERIALS";
	public static final String GNOM_API_LAST_START = "GNOM_API_LAST_START";
	public static final String CLIENT_DATES_TEMPLATE_CHANGE = "CLIENT_DATES_TEMPLATE_CHANGE";
    public static final String LAST_SAVE_DAY = "LAST_SAVE_DAY";
	public static final String LAST_ONLINE_DATES_FULL_SYNCH = "LAST_ONLINE_DATES_FULL_SYNCH";
	public static final String SEND_MANUAL_MESSAGE_NEXT_TIME = "SEND_MANUAL_MESSAGE_NEXT_TIME";
	public static final String MANUAL_SENT_COUNT = "MANUAL_SENT_COUNT";
	public static final String INFORMED_ABOUT_LONG_CLICK = "INFORMED_ABOUT_LONG_CLICK";
	public static final String IGNORE_TRACK_ACTIONS = "IGNORE_TRACK_ACTIONS";
	public static final String USE_GOOGLE_DRIVE = "USE_GOOGLE_DRIVE";
	/**показывалось сообщение о том, что Google Drive требует подключения*/
	public static final String ASKED_FOR_GOOGLE_DRIVE = "ASKED_FOR_GOOGLE_DRIVE";
	/**показыать сегодняшние выполненные задачи*/
	public static final String SHOW_TODAY_COMPLETED_TASKS = "SHOW_TODAY_COMPLETED_TASKS";
	/**что-то важное изменится для интерфейса*/
	public static final String UPDATE_GUI = "update_gui";
	public static final String RESTORE_INSTANCE_STATE = "onRestoreInstanceState";
	/**был показан пользователю обучающий урок*/
	public static final String SHOWN_LESSONS = "SHOWN_LESSONS";
	public static final String NAV_OPENED_COUNT = "nav_open_count";
	/**разрешение наложения*/
	public static final String NEED_SHOW_OVERLAY_PERMISSION = "NEED_SHOW_OVERLAY_PERMISSION";
	public static final String SHOW_CALLING_CLIENT = "SHOW_CALLING_CLIENT";
	public static final String LAST_GOOGLE_PAYMENT_DATA = "LAST_GOOGLE_PAYMENT_DATA";
	public static final String GUIDE_USER = "GUIDE_USER";
	public static final String SETTING_CLIENT_ALARM_VOLUME = "setting_client_alarm_volume";
	public static final String UPDATE_CALENDAR_TITLE = "UPDATE_CALENDAR_TITLE";
	/**время установки параметров запуска*/
	public static final String START_APP_TIME = "START_APP_TIME";
	/**
	 * The stored string differs from the constant name, as with several keys in this list.
	 */
	public static final String UPDATE_REQUIRED = "app_update_required";
	public static final String SAVES_IN_DAY = "SAVES_IN_DAY";
	public static final String CURRENT_SHOWCASE = "CURRENT_SHOWCASE";
	/**
	 * The related USER_CONNECTION_PLATFORM_* keys below are stored under strings beginning with
	 * USER_GOOGLE_.
	 */
	public static final String USER_CONNECTION_PLATFORM = "USER_CONNECTION_PLATFORM";
	/** пароль пользователя Google*/
	public static final String USER_CONNECTION_PLATFORM_PASS = "USER_GOOGLE_PASS";
	/** EMail пользователя Google*/
	public static final String USER_CONNECTION_PLATFORM_EMAIL = "USER_GOOGLE_EMAIL";
	/** иконка пользователя Google*/
	public static final String USER_CONNECTION_PLATFORM_IMAGE_URI = "USER_GOOGLE_IMAGE_URI";
	/** имя пользователя Google*/
	public static final String USER_CONNECTION_PLATFORM_NAME = "USER_GOOGLE_NAME";
	/** телефон пользователя Google*/
	public static final String USER_CONNECTION_PLATFORM_PHONE = "USER_GOOGLE_PHONE";
	/** токен пользователя Google*/
	public static final String USER_CONNECTION_PLATFORM_TOKEN = "USER_GOOGLE_TOKEN";
	/**
	 * Key name only; any value stored under it lives in this same private preference file.
	 */
	public static final String PLACES_API_KEY = "PLACES_API_KEY";
	public static final String GPLACES = "GPLACES";
	/**сколько раз использовался Google Places на этом устройстве*/
	public static final String GOOGLE_PLACES_USAGE_COUNT = "GOOGLE_PLACES_USAGE_COUNT";
	/**
	 * These three keys are private, so only setStartupParameters and getStartAppParams in this
	 * class touch them; START_APP_TIME, the fourth key of that hand-off, is public.
	 */
	private static final String START_APP_TYPE = "START_APP_TYPE";
	private static final String START_APP_ID = "START_APP_ID";
	private static final String START_APP_PARAMS = "START_APP_PARAMS";
	/**выбранные для рабочего дня часы*/
	public static final String WORK_TIMES_USED = "WORK_TIMES_USED";
	public static final String LINKIFY_EDIT_TEXTS = "linkify_edit_texts";
	public static final String WANT_KNOW_ABOUT_WEBPAGE = "WANT_KNOW_ABOUT_WEBPAGE";
	public static final String HIGHLIGHT_GUIDE_BOOK = "HIGHLIGHT_GUIDE_BOOK";
	public static final String INFO_ABOUT_MAIN_SEARCH_SHOWN = "info_main_search";
	/** начальные разрешения*/
	public static final String GET_INITIAL_PERMISSIONS = "GET_INITIAL_PERMISSIONS";
	public static final String ASKED_FOR_READ_CALL_LOG = "ASK_FOR_READ_CALL_LOG";
	/** показ в окне событий информации о существовании клиента для которого осуществляется вызов*/
	public static final String INFO_ABOUT_CLIENT_PANEL_SHOWN = "INFO_ABOUT_CLIENT_PANEL_SHOWN";
	/** запись аудиофайла параметры*/
	public static final String AUDIO_REC_SOURCE = "AUDIO_REC_SOURCE";
	public static final String AUDIO_REC_FORMAT = "AUDIO_REC_FORMAT";
	/**указатель на то, что главный активити был запущен*/
	public static final java.lang.String MAIN_ACTIVITY_EXISTS = "mainactivity_exists";
	public static final java.lang.String SUBSCRIPTION_NOTIFIED_TIME = "SUBSCRIPTION_NOTIFIED_TIME";
	public static final String SUBSCRIPTION_ABOUT_EXPIRE = "warn_about_expiring";
	public static final java.lang.String LOCALE = "LOCALE";
	/**
	 * Last key; new keys must use a string not already taken by another constant, or the two will
	 * share one stored slot.
	 */
	public static final String UPDATE_TASK_FRAGMENT_STATE = "UPDATE_TASK_FRAGMENT_STATE";
}

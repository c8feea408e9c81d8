/*
 * Keeps per-device settings as synchronized database records whose ids join the device id, the
 * separator "$@$" and a setting code, and caches them in memory by bare code. The getters fill the
 * cache lazily from the database and store any missing key with the caller's default. The setters
 * write the database and cache only when the value changes, then mirror it into
 * ExtendedPreferences. copyForNewDevice and initPreferences seed a device that has no records yet,
 * either from the most recent other device or from older global settings.
 */
package guru.gnom_dev.misc;

import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceBasedPreferences {
    public static final String ALARM_DURATION = "alarm_duration";
    public static final String ALARM_USE_SILENT_MODE = "alarm_silentmode";
    public static final String ALARM_MELODY = "alarm_melody";
    public static final String ALARM_MELODY_PATH = "alarm_melodypath";
    public static final String ALARM_VIBRATE = "alarm_vibrate";
    public static final String ALARM_SKIP_THIS_DEVICE = "alarm_skip_device";
    public static final String ALARM_SHOW_ALWAYS = "alarm_show_always";
    public static final String CALENDAR_VIEW_TYPE = "CalendarViewType";
    public static final String CALENDAR_VIEW_SHOW_COMPLETED = "CalendarShowCompleted";
    public static final String CALENDAR_LIST_GROUPING = "calendar_list_grouping";
    public static final String INTERFACE_THEME = "interface_theme";
    public static final String INTERFACE_TIMEPICKER = "interface_timepicker";
    public static final String TIMEPICKER_INTERVAL = "prefs_optimize_timepicker_interval";
    public static final String INTERFACE_EVENT_TEXT_SIZE = "interface_eventtext_size";
    public static final String INTERFACE_EVENT_TEXT_SIZE_WEEK = "interface_eventtext_size_w";
    public static final String TG_CHAT_LAUNCH_TYPE = "tg_chat_launch";
    public static final String TG_CHAT_USE_NATIVE_CLIENT = "tg_use_tgclient";
    public static final String USE_FINGERPRINT = "fingerprint";
    /**
     * Cache keyed by setting code without the device prefix; both the synchronized wrapper and the
     * class-level synchronized methods guard it.
     */
    private static Map<String, String> hashMap;
    static {
        hashMap = Collections.synchronizedMap(new HashMap<>());
    }

    public static synchronized String getSetting(String code, String defaultValue){
        // An empty cache is taken to mean not loaded yet, so the first read after reset() reloads
        // the current device's records.
        if (hashMap.size() == 0) fillHashMap();
        if (hashMap.containsKey(code)){
            return hashMap.get(code);
        }else{
            // A missing key is written to the database and cache with the default, so later reads
            // return it even if a different default is passed.
            saveSetting(code, defaultValue);
            return defaultValue;
        }
    }

    public static synchronized void reset() {
        hashMap.clear();
    }

    /**
     * Empty or null codes are ignored, so no record named only by the device id and separator is
     * created; the database is written before the cache.
     */
    private static synchronized void saveSetting(String code, String value){
        if (TextUtils.isEmpty(code)) return;
        ExtraSynchEntity extraSynchEntity = new ExtraSynchEntity();
        extraSynchEntity.id = DeviceServices.getDeviceIdNoSlash()+"$@$"+code;
        extraSynchEntity.type = ExtraSynchEntity.TYPE_DEVICE_SETTING;
        extraSynchEntity.value = value;
        ExtrasDA.getInstance().insertOrUpdate(Collections.singletonList(extraSynchEntity));
        hashMap.put(code, value);
    }

    private static synchronized void fillHashMap(){
        List<Pair<String, String>> settings = ExtrasDA.getInstance().getByDevice(DeviceServices.getDeviceIdNoSlash());
        // Keeps the part after the first "$@$", e.g. "A1$@$interface_theme" becomes key
        // "interface_theme".
        for (Pair<String, String> setting : settings) hashMap.put(setting.first.substring(setting.first.indexOf("$@$")+"$@$".length()), setting.second);
    }

    /**
     * getSetting stores the new value itself when the key is absent, so old then equals value and
     * no second write happens; a second write happens only when a different value was already
     * stored.
     */
    private static void setSetting(String code, String value){
        String old = getSetting(code, value);
        boolean needToUpdate = !TextUtils.equals(old, value);
        if (needToUpdate) saveSetting(code, value);
    }

    public static void setInt(String name, int value){ setInt(name, value, false);}

    /**
     * With reset, ExtendedPreferences first receives Integer.MIN_VALUE, so the final write changes
     * the stored value unless value itself is MIN_VALUE.
     */
    public static void setInt(String name, int value, boolean reset) {
        if (reset) ExtendedPreferences.setInt(name, Integer.MIN_VALUE);
        setSetting(name, ""+value);
        ExtendedPreferences.setInt(name, value);
    }

    /**
     * The stored string goes to Integer.parseInt, so a non-numeric stored value throws
     * NumberFormatException rather than falling back to the default.
     */
    public static int getInt(String name, int defaultValue){ return Integer.parseInt(getSetting(name, ""+defaultValue));}

    public static void set(String name, String value) {
        set(name, value, false);
    }

    /**
     * With reset, ExtendedPreferences is first set to an empty string before the real value is
     * written.
     */
    public static void set(String name, String value, boolean reset) {
        if (reset) ExtendedPreferences.set(name, "");
        setSetting(name, value);
        ExtendedPreferences.set(name, value);
    }

    public static String get(String name, String defaultValue){
        return getSetting(name, ""+defaultValue);
    }

    /**
     * Does nothing once the current device has any preference record. The in-memory cache is not
     * updated here, so getSetting sees the copies only after it refills from an empty cache.
     */
    public static void copyForNewDevice(){
        String deviceId = DeviceServices.getDeviceIdNoSlash();
        if (ExtrasDA.getInstance().hasAnyDevicePreference(deviceId)) return;
        String preferenceId = ExtrasDA.getInstance().getRecentDevicePreferenceId();
        if (TextUtils.isEmpty(preferenceId)) {
            initPreferences();
            return;
        }
        // For "A1$@$interface_theme" the previous device id is "A1" and devLen is 2 + 3 = 5, so
        // substring(5) yields "interface_theme".
        String prvDeviceId = preferenceId.substring(0, preferenceId.indexOf("$@$"));
        int devLen = prvDeviceId.length() + "$@$".length();
        List<Pair<String, String>> settings = ExtrasDA.getInstance().getByDevice(prvDeviceId);
        List<ExtraSynchEntity> extraSynchEntities = new ArrayList<>();
        for (Pair<String, String> setting : settings) {
            String code = setting.first.substring(devLen);
            // Alarm skip, melody, melody path and vibrate stay device-specific and are not copied.
            if (!canCopyPreference(code)) continue;
            ExtraSynchEntity extraSynchEntity = new ExtraSynchEntity();
            extraSynchEntity.id = deviceId + "$@$" + code;
            extraSynchEntity.type = ExtraSynchEntity.TYPE_DEVICE_SETTING;
            extraSynchEntity.value = setting.second;
            extraSynchEntities.add(extraSynchEntity);
        }
        ExtrasDA.getInstance().insertOrUpdate(extraSynchEntities);
    }

    /**
     * Runs the seeding only when no record exists for this device's calendar view type, so a
     * second call leaves existing values alone.
     */
    public static void initPreferences() {
        String deviceId = DeviceServices.getDeviceIdNoSlash();
        String id = deviceId+"$@$"+CALENDAR_VIEW_TYPE;
        if (ExtrasDA.getInstance().getById(6, id) == null) {
            setInt(CALENDAR_VIEW_TYPE, ExtendedPreferences.getInt(CALENDAR_VIEW_TYPE, 0));
            setInt(ALARM_DURATION, SettingsServices.getInt(ALARM_DURATION,600));
            setInt(ALARM_VIBRATE, SettingsServices.getBool("prefs_ntfs_alarmclock_vibrate", false)?1:0);
            set(ALARM_MELODY, SettingsServices.get("prefs_ntfs_alarmclock_melody_title", DBTools.getContext().getString(R.string.by_default)));
            set(ALARM_MELODY_PATH, SettingsServices.get("prefs_ntfs_alarmclock_melody_path", "DEFAULT"));
            String devDeo = SettingsServices.get("skip_alarm_dev", "");
            String repId = DeviceServices.getDeviceId();
            // Slashes are removed from both ids before the containment test, e.g. list "a/b;c/d"
            // and id "c/d" become "ab;cd" and "cd", giving 1; an empty list or id gives 0.
            int alarmDev = !TextUtils.isEmpty(devDeo) && !TextUtils.isEmpty(repId) && devDeo.replaceAll("/", "").contains(repId.replaceAll("/", ""))?1:0;
            setInt(ALARM_SKIP_THIS_DEVICE, alarmDev);
            setInt(INTERFACE_THEME, SettingsServices.getInt("color_theme",0));
            setInt(INTERFACE_TIMEPICKER, SettingsServices.getInt("time_control",0));
            setInt(TIMEPICKER_INTERVAL, SettingsServices.getInt(TIMEPICKER_INTERVAL,0));
            setInt(INTERFACE_EVENT_TEXT_SIZE, SettingsServices.getInt("event_tsize",0));
            setInt(INTERFACE_EVENT_TEXT_SIZE_WEEK, SettingsServices.getInt("event_tsize_w",0));
        }
    }

    private static boolean canCopyPreference(String code) {
        return !TextUtils.equals(code, ALARM_SKIP_THIS_DEVICE) && !TextUtils.equals(code, ALARM_MELODY_PATH)
                && !TextUtils.equals(code, ALARM_MELODY) && !TextUtils.equals(code, ALARM_VIBRATE);
    }
}

/*
 * Wraps ExtendedPreferences string access, using "#NOTDEFINED" to detect keys that were never
 * stored.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;

import guru.gnom_dev.misc.ExtendedPreferences;

public class FileStoredSettings {

    public static final String PREFS_LOGIN_USER_NAME = "__USER_NAME__";
    public static final String APP_COLOR_THEME = "color_theme";

    public static String get(String key){
        return get(key,null);
    }

    /**
     * A missing key gets the default both returned and stored. So get("k","a") followed by
     * get("k","b") returns "a" both times.
     */
    public static String get(String key, String defaultValue){
        String value = ExtendedPreferences.get(key, "#NOTDEFINED");

        if ("#NOTDEFINED".equals(value)){
            value = defaultValue;
            ExtendedPreferences.set(key,value);
        }

        return value;
    }

    public static void set(String key, String value){
        String prevValue = ExtendedPreferences.get(key, "#NOTDEFINED");
        // Skips the write when nothing changes; TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(value,  prevValue)) { return; }

        ExtendedPreferences.set(key,value);
    }
}

/*
 * Holds a user's id, name and password, and offers static checks read from stored preferences.
 * These load the current user and decide whether to prompt for a password change or for email
 * confirmation, and both prompts also need a fast network connection.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.UserDA;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;

public class UserEntity {

    public long userId;
    public String username;
    public String password;

    public UserEntity(long userId, String username, String password) {
        this.userId = userId;
        this.username = username;
        this.password = password;
    }

    public static UserEntity getCurrent() {
        // Requires __USER_ID__ to hold a decimal number; when it is absent, parseInt receives null
        // and throws NumberFormatException.
        String currentUserId = ExtendedPreferences.get("__USER_ID__", null);
        return UserDA.getInstance().getUser(Integer.parseInt(currentUserId));
    }

    public static boolean needChangePassword() {
        // Only provider 0, which is also the default when none is stored, can lead to a password
        // change request.
        int provider = ExtendedPreferences.getInt("__LOGIN_PROVIDER__", 0);
        return provider == 0 && PhoneUtils.isConnectedFast(DBTools.getContext()) && isPasswordEmpty();
    }

    public static boolean isPasswordEmpty() {
        String userPass = ExtendedPreferences.get("__USER_PASS__", null);
        // Counts as empty when nothing is stored, or when the stored value is exactly 40
        // characters long and begins with undf.
        return TextUtils.isEmpty(userPass) || (userPass.length() == 40 && userPass.startsWith("undf"));
    }

    public static boolean needConfirmEmail() {
        // A missing flag defaults to 1, so confirmation is asked for only when the flag is stored
        // as 0 and the subscription email flag is 1.
        long confirmed = ExtendedPreferences.getLong("app_user_email_confirmed", 1);
        if (confirmed == 0 && PhoneUtils.isConnectedFast(DBTools.getContext()) &&
                ExtendedPreferences.getLong("subscription_email_sent", 0) == 1) {
            // A stored -1 stops any further asking. The default 0 makes the elapsed time very
            // large, so the first check returns true.
            long lastAskedTime = ExtendedPreferences.getLong("app_user_ask_for_email_confirm", 0);
            // ask again no sooner than three days after the last time
            return lastAskedTime != -1 && System.currentTimeMillis() - lastAskedTime > 259200000L;
        }
        return false;
    }
}

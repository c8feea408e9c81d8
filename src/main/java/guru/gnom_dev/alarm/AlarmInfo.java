/*
 * Picks the alarm sound and vibration setting and carries an alarm title between components as a
 * Parcelable. The tone path and the vibrate flag are static, so all instances and callers share
 * one cached value. getAlarmTonePath fills that cache from device preferences through getSound,
 * and getSound builds the ringtone list with getMelodyPathArray. reset clears the cache so the
 * next call reads preferences again.
 */
package guru.gnom_dev.alarm;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;

public class AlarmInfo implements Parcelable {
    private String title;
    /**
     * Null until it is resolved or after reset; "DEFAULT" is treated the same as null.
     */
    private static String alarmTonePath ;
    private static boolean vibrate ;


    public AlarmInfo(){}

    /**
     * Reading a parcel writes into the static fields, so it replaces the shared tone path and
     * vibrate flag for the whole process. The read order must match writeToParcel: title, tone
     * path, then vibrate as an int.
     */
    protected AlarmInfo(Parcel in) {
        title = in.readString();
        AlarmInfo.alarmTonePath = in.readString();
        AlarmInfo.vibrate = in.readInt()== 1;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(alarmTonePath);
        dest.writeInt(vibrate?1:0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmInfo> CREATOR = new Creator<AlarmInfo>() {
        @Override
        public AlarmInfo createFromParcel(Parcel in) {
            return new AlarmInfo(in);
        }

        @Override
        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static void reset(){
        alarmTonePath = null;
        vibrate = false;
    }

    /**
     * When the cache is empty, the stored preference path is tried first. If that is still null or
     * "DEFAULT", the system default alarm URI string is used. The vibrate flag is only refreshed
     * inside this branch.
     */
    public static String getAlarmTonePath(Context context) {

        if (AlarmInfo.alarmTonePath == null || "DEFAULT".equals(AlarmInfo.alarmTonePath)) {

                AlarmInfo.alarmTonePath = getSound(context, RingtoneManager.TYPE_ALARM);
            if (AlarmInfo.alarmTonePath == null || "DEFAULT".equals(AlarmInfo.alarmTonePath))
                AlarmInfo.alarmTonePath = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
            AlarmInfo.vibrate = DeviceBasedPreferences.getInt("alarm_vibrate", 0) != 0;
        }
        return AlarmInfo.alarmTonePath;
    }


    /**
     * When no path is stored, column 0 of the ringtone list is taken. That column holds the
     * "DEFAULT" marker, so "DEFAULT" and the localized default title are saved and returned. If
     * the cursor was null, the list has no columns, the index throws, the error is tracked and
     * null is returned.
     */
    public static String getSound(Context context, int ringMode) {
        String val = DeviceBasedPreferences.get("alarm_melodypath", null);

        if (val == null || "DEFAULT".equals(val)) {
            try {
                String[][] melodyPathArray = AlarmInfo.getMelodyPathArray(context, ringMode);
                val = melodyPathArray[1][0];
                DeviceBasedPreferences.set("alarm_melody", melodyPathArray[0][0]);
                DeviceBasedPreferences.set("alarm_melodypath", val);
            } catch (Exception e) {
                TrackUtils.onAction("AlarmInfo", "GetAlarmMelody", e);
            }
        }
        return val;
    }

    public static boolean getVibrate(){
        return vibrate;
    }

    /**
     * Returns a 2 x (n + 2) table for n ringtones. Row 0 holds titles and row 1 holds URI strings,
     * and the ringtone at cursor position p lands in column p + 2. For example, 3 ringtones give 5
     * columns, filled at 2, 3 and 4. Entries with a null ringtone or URI stay null, and an
     * exception keeps whatever was filled so far.
     */
    public static String[][] getMelodyPathArray(Context context, int ringtoneType) {

        RingtoneManager rm = new RingtoneManager(context);
        rm.setType(ringtoneType);
        Cursor c = null;
        int count = 2;
        // This is returned when the cursor is null or fails before the real table is allocated:
        // two rows of length zero.
        String[][] res = new String[count][0];
        try {
            c = rm.getCursor();
            if (c != null) {
                count = c.getCount() + 2;
                // row 0 holds titles, row 1 holds uris; the first two columns are "default" and "none"
                res = new String[2][count];
                res[0][0] = context.getString(R.string.by_default);
                res[1][0] = "DEFAULT";
                res[0][1] = context.getString(R.string.no);
                res[1][1] = "";
                if (c.moveToFirst()) {
                    do {

                        Ringtone ringtone = rm.getRingtone(c.getPosition());
                        Uri uri = rm.getRingtoneUri(c.getPosition());
                        if (ringtone != null && uri != null) {
                            res[0][c.getPosition() + 2] = ringtone.getTitle(context);
                            res[1][c.getPosition() + 2] = uri.toString();
                        }
                    } while (c.moveToNext());
                }
                Log.d("AlarmPreferenceList", "Finished Loading " + res[0].length + " .");
                c.close();
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }

        }

        return res;
    }
}

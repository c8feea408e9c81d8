/*
 * Builds and parses audio-record file names of the form phone_date_in|out[_duration] with a .3gpp
 * extension. getAbsoluteFileName puts the name under the audio-records folder, and ParseFileName
 * reads the fields back into an AudioRecordEntity.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.AudioRecordEntity;

import java.io.File;

public class AudioRecordUtils {

    public static String fileExt = ".3gpp";

    public static String getAbsoluteFileName(Context ctx, String phone, long date, boolean in, long duration) {
        String fileName = getFileName(phone, date, in, duration);
        return ExportUtils.getPathToAudioRecords(ctx) + fileName + fileExt;
    }

    public static String getFileName(String phone, long date, boolean in, long duration) {
        // A negative duration leaves out the last field. For example, ("123", 1000, true, -1)
        // gives "123_1000_in", and a duration of 45 gives "123_1000_in_45".
        return phone + "_" + date + "_" + (in ? "in" : "out") + (duration < 0 ? "" : "_" + duration);
    }

    public static AudioRecordEntity ParseFileName(File file) {

        int extn = file.getName().indexOf('.');
        // Takes the name before the first dot and splits it on underscores, so a phone containing
        // "_" or "." moves the later fields.
        String[] fn = file.getName().substring(0, extn).split("_");

        if (fn.length < 3) {
            return null;
        }
        try {
            AudioRecordEntity rc = new AudioRecordEntity();
            rc.setPhone(fn[0]);
            rc.setDate(Long.parseLong(fn[1]));
            rc.setIncoming("in".equals(fn[2]));
            // Names with no duration field get a default of 3000. Any number parse failure returns
            // null, as do names with fewer than three fields.
            rc.setDuration(fn.length > 3 ? Long.parseLong(fn[3]) : 3000);
            rc.setFileName(file.getAbsolutePath());
            return rc;
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean extFilter(String name) {
        if (TextUtils.isEmpty(name)) return false;
        String l = name.toLowerCase();
        return l.endsWith(".3gpp") ||
                l.endsWith(".3gp");
    }

}

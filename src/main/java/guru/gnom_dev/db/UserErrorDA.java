/*
 * Stores user-facing error records in the SQLite table "user_errors" and uses preferences to track
 * when errors were last shown, so callers can ask whether newer ones exist. saveError first
 * records a tracking action. It then inserts a row under a fresh UUID and stores that error's
 * creation time in a preference. hasNewErrors compares each row's created time with the last-shown
 * stamp that setShown writes. The table is created at schema step 63 and gains the type column at
 * step 483, both in upgradeTableTo.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.UserErrorEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.MathUtils;

import java.util.List;

public class UserErrorDA extends BaseDA {
    /**
     * Preference key holding the millisecond time errors were last displayed; setShown writes it
     * and hasNewErrors reads it.
     */
    public final static String PREFERENCE_USER_ERROR_LAST_SHOWN= "_UserErrorDA_Error_Shown";
    /**
     * Preference key that receives the created time of the most recently saved error.
     */
    public final static String PREFERENCE_USER_ERROR= "_UserErrorDA_Error";

    /**
     * Reads columns by position, so the cursor must select id, name, message, created and type in
     * exactly this order, as getAllErrors does.
     */
    private UserErrorEntity getFilledEntity(Cursor cursor) {
        UserErrorEntity ret = new UserErrorEntity();
        int index = 0;
        ret.id = cursor.getString(index++);
        ret.name = cursor.getString(index++);
        ret.message = cursor.getString(index++);
        ret.created = cursor.getLong(index++);
        ret.type = cursor.getInt(index++);

        return ret;
    }

    public static UserErrorDA getInstance() {
        return new UserErrorDA();
    }

    /**
     * Only a true flag records the current time; false leaves the stamp untouched, so existing
     * errors still count as new.
     */
    public static void setShown(boolean isMax) {
        if (isMax) {
            ExtendedPreferences.putLong(PREFERENCE_USER_ERROR_LAST_SHOWN, System.currentTimeMillis());
        }
    }

    /**
     * Empties the table but keeps it, because dropTable here runs a delete and not a drop.
     */
    public void clear() {
        dropTable(getWritableDatabase());
    }

    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    public void delete(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + getTablename() + " where id=?", new String[]{id});
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("delete from " + getTablename());
    }

    public List<UserErrorEntity> getAllErrors() {
        // Newest errors come first.
        final String sql = "select id, name, message, created, type from " + getTablename() + " order by created desc ";
        return runListQuery(sql, null, cursor -> getFilledEntity(cursor));
    }

    @Override
    public String getTablename() {
        return "user_errors";
    }

    public boolean hasNewErrors() {
        // Counts rows created after the last-shown stamp, and any count above zero means there are
        // new errors. Example: stamp 1000 with rows at 900 and 1500 gives a count of 1, so the
        // result is true.
        String sql = "select count(id) from " + getTablename() + " where created > " + ExtendedPreferences.getLong(PREFERENCE_USER_ERROR_LAST_SHOWN) + " limit 1";
        return runSingleQuery(sql, null, cursor -> cursor.getInt(0)>0);
    }

    public void saveError(UserErrorEntity error) {
        TrackUtils.onAction(DBTools.getContext(), "SMSTRACK_saveUserError", "value", error.name+":"+error.message);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Each insert gets a new UUID, so error.id is not stored and saving the same entity twice
        // produces two rows.
        cv.put("id", MathUtils.getNewUUID());
        cv.put("name", error.name);
        cv.put("message", error.message);
        cv.put("created", error.created);
        cv.put("type", error.type);

        db.insert(getTablename(), null, cv);

        ExtendedPreferences.putLong(PREFERENCE_USER_ERROR, error.created);
    }

    public void saveError(String name, Throwable throwable) {
        // A SecurityException is stored as type 1 with an empty message, and on API 23 and above
        // only when the "can_save_permission_errors" preference is true. Any other throwable
        // becomes type 0 with its localized message, or an empty message when the throwable is
        // null.
        if (throwable instanceof SecurityException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!ExtendedPreferences.getBool("can_save_permission_errors", false)) {
                    return;
                }
            }
            saveError(new UserErrorEntity(name, "", 1));
        } else {
            String message = throwable == null ? "" : throwable.getLocalizedMessage();
            saveError(new UserErrorEntity(name, message, 0));
        }
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int new_db_version) {
        // Each case runs the step for the version being reached; the break after each case keeps
        // one step from falling into the next.
        switch (new_db_version) {
            case 63: {
                db.execSQL("create table " + getTablename() + " (id primary key, name text, message text, created integer)");
            }
            break;
            case 483:{
                db.execSQL("alter table " + getTablename() + " add column type integer");
            }
            break;
        }
    }


}

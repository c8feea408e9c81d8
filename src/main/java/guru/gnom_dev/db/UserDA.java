/*
 * Stores login credentials in the logins table and looks them up. saveUser reuses an exact
 * username and password match or replaces the rows for that username. The two getUser overloads
 * find a user by credentials or by id. Upgrade step 7 adds the needchange column.
 * cleanDatabaseOnUserChange delegates to DBTools.dropTables.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.UserEntity;

public class UserDA extends BaseDA {

    public static UserDA getInstance() {
        return new UserDA();
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table logins (id integer primary key, username text, password text)");
    }

    @Override
    public String getTablename() {
        return "logins";
    }

    /**
     * Does nothing, so calling dropTable leaves the logins rows in place.
     */
    protected void dropTable(SQLiteDatabase db) {
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int upgradeTo) {
        switch (upgradeTo) {
            case 7:
                db.execSQL("alter table logins add column needchange integer");
                break;
        }
    }

    /**
     * Сохраняет пользователя в БД
     *
     * @param username - username
     * @param password - password
     * @param ischange - помечает пользователя, что ему надо сменить пароль
     * @return созданный UserEntity
     */
    public UserEntity saveUser(String username, String password, boolean ischange) {
        // An exact match is returned without any write, so needchange is not updated for an
        // existing user.
        UserEntity switchedUser = getUser(username, password);
        if (switchedUser == null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            // Removes any row with this username but a different password before inserting, so
            // this path leaves one row per username.
            db.delete(getTablename(), "username = ? ", new String[]{username});

            values.put("username", username);
            values.put("password", password);
            values.put("needchange", ischange ? 1 : 0);

            // insert returns the new row id, or -1 on failure, and that value goes into the
            // returned entity.
            long id = db.insert(getTablename(), null, values);
            switchedUser = new UserEntity(id, username, password);
        }

        return switchedUser;
    }

    public UserEntity getUser(String username, String password) {
        String SELECT_USER_QUERY = "Select id, username from logins where username = ? AND password = ? ";

        // The password column is not selected, so the returned entity's password is an empty
        // string.
        UserEntity myUser = new UserEntity(0, username, "");

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(SELECT_USER_QUERY, new String[]{username, password});
        try {
            if (cursor.moveToFirst()) {
                myUser.userId = cursor.getLong(0);
                myUser.username = cursor.getString(1);
            } else
                return null;
        } finally {
            cursor.close();
        }
        return myUser;
    }

    public UserEntity getUser(long userId) {
        String SELECT_USER_QUERY = "Select id, username, password from logins where id = ? ";

        UserEntity myUser = new UserEntity(0, "", "");

        SQLiteDatabase db = getWritableDatabase();
        // The numeric id is bound as its string form.
        Cursor cursor = db.rawQuery(SELECT_USER_QUERY, new String[]{userId + ""});
        try {
            if (cursor.moveToFirst()) {
                myUser.userId = cursor.getLong(0);
                myUser.username = cursor.getString(1);
                myUser.password = cursor.getString(2);
            } else
                return null;
        } finally {
            cursor.close();
        }
        return myUser;
    }

    public void cleanDatabaseOnUserChange() {
        SQLiteDatabase db = getWritableDatabase();
        DBTools.getInstance().dropTables(db);
    }
}

/*
 * Opens "gnomguru.db" with the app version code as its schema version and builds the schema by
 * replaying numbered steps across a fixed list of data-access objects. onCreate has each object
 * create its table and then runs every step after DB_VERSION_MIN up to the current version.
 * onUpgrade runs the steps between the old and new version one version at a time, calling every
 * object in list order. removeDeletedItems hands the same list to MiscDA.
 */
package guru.gnom_dev.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import guru.gnom_dev.misc.GUIUtils;

public class GnomDB extends SQLiteOpenHelper {
    public static final int LAST_DB_CHANGE_APP_VERSION = 722;
    public static final int DB_VERSION_MIN = 2;

    private static final Object createSynchObject = new Object();

    /**
     * For each version, the steps run in this list order, so a step that relies on another table
     * must come after the object that creates it.
     */
    private static final BaseDA[] DAInstances = new BaseDA[]{
            new ExtrasDA(),
            new ServiceDA(),
            new MaterialDA(),
            new MaterialStockHistoryDA(),
            new RecurringRulesDA(),
            new ClientsDA(),
            new DatesDA(),
            new BookingDA(),
            new MiscDA(),
            new NotificationDA(),
            new MessageDA(),
            new SettingsDA(),
            new MessageStackDA(),
            new MessageStackBotDA(),
            new FileChangeStackDA(),
            new PushNotificationsDA(),
            new OrderDA(),
            new ClientDatesDA(),
            new ClientBalanceDA(),
            new CustomFieldValuesDA(),
            new ChangesLogDA(),
            new ChangeJournalDA(),
            new BonusDA(),
            new ShowcaseDA(),
            new NotificationPanelDA(),
            new OnlineDatesDA(),
            new NoteDA()
    };

    public GnomDB(Context context) {
        // Each app update with a higher version code triggers onUpgrade, even when no table
        // changes.
        super(context, "gnomguru.db", null, GUIUtils.getApplicationVersionCode());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (createSynchObject) {
            for(int i = 0; i < DAInstances.length; ++i) {
                DAInstances[i].createTable(db);
            }

            // Starting from DB_VERSION_MIN means the first step applied on a new database is
            // version 3.
            onUpgrade(db, DB_VERSION_MIN, GUIUtils.getApplicationVersionCode());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("GG upd", "UPGRADE DB oldVersion=" + oldVersion + " - newVersion=" + newVersion);

        // For example, upgrading from 1150 to 1157 runs versions 1151 through 1157, each across
        // all objects.
        for (int newVer = oldVersion + 1; newVer <= newVersion; ++newVer) {
            for(int i = 0; i < DAInstances.length; ++i) {
                DAInstances[i].upgradeTable(db, newVer);
            }
        }
    }

    public static void removeDeletedItems() {
        MiscDA miscDA = MiscDA.getInstance();
        miscDA.removeRedundantEntities(DAInstances);
    }
}

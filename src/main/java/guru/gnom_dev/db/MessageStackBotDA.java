/*
 * Manages bot_stack, a send queue whose table is created only by the version 694 upgrade step,
 * since createTable is empty. deleteOld drops rows past expire and rows sent more than two days
 * ago. getCount runs deleteOld before counting unsent rows, so stale entries are purged first.
 */
package guru.gnom_dev.db;

import android.database.sqlite.SQLiteDatabase;

public class MessageStackBotDA extends BaseDA {

	public static MessageStackBotDA getInstance() {
		return new MessageStackBotDA();
	}

	@Override
	protected void createTable(SQLiteDatabase db) {
	}

	@Override
	public String getTablename() {
		return "bot_stack";
	}

	@Override
	protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
		switch (newVersion) {
		case 694:
			execSQL(
					db,
					"create table bot_stack"
							+ " (id primary key, expire integer, sent integer, channel integer, packId integer, pipes integer, created integer)");
			break;

		default:
			break;
		}
	}

	public void deleteOld() {
		execute((db) -> {
			long now = System.currentTimeMillis();
			// expire and sent are millisecond timestamps, and sent 0 means not yet sent, so unsent
			// rows go only once they pass expire.
			db.delete(getTablename(), "expire < " + now + " or (sent != 0 and sent < " + (now - 2 * 86400000L) + ")",
					null);
		});
	}

	public int getCount() {
		deleteOld();
		return runSingleQuery("select count(id) from bot_stack where sent = 0", null, (x_) -> x_.getInt(0));
	}

	public void delete(String id) {
		execute(
				(db) -> {
					execSQL(db, "delete from bot_stack where id = ?", new Object[] { id });
				});

	}

	public void deleteByPackId(int packId) {
		if (packId == 0) {
			return;
		}
		execute(
				(db) -> {
					execSQL(db, "delete from bot_stack where packId = ?", new Object[] { packId });
				});

	}

	public void reset() {
		execute(
				(db) -> {
					execSQL(db, "delete from bot_stack");
				});

	}

}

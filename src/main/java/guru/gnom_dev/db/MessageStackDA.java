/*
 * Manages sms_stack, the send queue that MessageDA.putSMSMessagesToSendStack fills. getNextSMS and
 * getNextToSend each return one due unsent row by priority; update records attempt details and
 * setSent stamps the send time. deleteOld purges rows past expire and rows sent over two days ago.
 * getCount and getLastSmsCount call deleteOld first, and hasData goes through getCount.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.MsgStackEntity;

public class MessageStackDA extends BaseDA {

	public static MessageStackDA getInstance() {
		return new MessageStackDA();
	}

	@Override
	protected void createTable(SQLiteDatabase db) {
		execSQL(db, 
			"create table sms_stack (id primary key, tries integer, expire integer," //
				+ " sent integer, channel integer, parts integer, created integer)");
	}

	@Override
	public String getTablename() {
		return "sms_stack";
	}

	@Override
	protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
		// One case runs per version. The index made at 559 uses the urgent column added at 550, so
		// the 550 step must run first.
		switch (newVersion) {
		case 582:
			execSQL(db, "alter table sms_stack add column pipes integer");
			break;
		case 562:
			execSQL(db, "alter table sms_stack add column nextTry integer");
			break;
		case 559:
			execSQL(db, "alter table sms_stack add column packId integer");
			execSQL(db, "create index sms_urgentIdx on sms_stack(urgent)");
			break;
		case 550:
			execSQL(db, "alter table sms_stack add column urgent integer");
			break;
		}
	}

	public void update(final MsgStackEntity entity) {
		if (entity == null || entity.id == null) {
			// A null entity or id is rejected before any database work.
			throw new IllegalArgumentException("message id is null");
		}

		execute(
				(db) -> {
					ContentValues contentValues = new ContentValues();
					contentValues.put("id", entity.id);
					contentValues.put("channel", entity.channel);
					contentValues.put("pipes", entity.getPipes());
					contentValues.put("tries", entity.tries);
					contentValues.put("sent", entity.sent);
					contentValues.put("nextTry", entity.nextTry);
					contentValues.put("parts", entity.parts);

					// Only attempt fields change; expire, urgent, packId and created keep their
					// queued values.
					db.update("sms_stack", contentValues, "id=?", new String[] { entity.id });
				});
	}

	public void deleteOld() {
		execute(
				(db) -> {
					long now = System.currentTimeMillis();
					db.delete(getTablename(), "expire < " + now + " or (sent != 0 and sent < " + (now - 2 * 86400000L)
							+ ")", null);
				});
	}

	public MsgStackEntity getNextSMS() {
		// Only rows with an odd pipes value qualify. Lower urgent comes first, then earliest
		// nextTry, then insertion order by rowid; a nextTry of 0 is always due.
		String query = "select id, tries, nextTry, channel, pipes, created from sms_stack"
				+ " where pipes%2 = 1 and sent = 0 and nextTry < ? order by urgent asc, nextTry asc, rowid asc LIMIT 1";
		
		return runSingleQuery(query, new String[] { "" + System.currentTimeMillis() }, null, (x_) -> getFilledEntity(x_));
	}

	public MsgStackEntity getNextToSend() {
		// Same ordering as getNextSMS but without the pipes filter.
		String query = "select id, tries, nextTry, channel, pipes, created from sms_stack"
				+ " where  sent = 0 and nextTry < ? order by urgent asc, nextTry asc, rowid asc LIMIT 1";
		
		return runSingleQuery(query, new String[] { "" + System.currentTimeMillis() }, null, (x_) -> getFilledEntity(x_));
	}

	public MsgStackEntity getById(String id) {
		String query = "select id, tries, nextTry, channel, pipes, created from sms_stack"
				+ " where id = ?";
		return runSingleQuery(query, new String[] { id }, null, (x_) -> getFilledEntity(x_));
	}

	public int getCount() {
		deleteOld();
		return runSingleQuery("select count(id) from sms_stack where sent = 0", null, (x_) -> x_.getInt(0));

	}

	public boolean hasData() {
		return getCount() > 0;
	}

	private MsgStackEntity getFilledEntity(Cursor row) {
		MsgStackEntity entity = new MsgStackEntity();
		entity.id = row.getString(0);
		entity.tries = row.getInt(1);
		entity.nextTry = row.getLong(2);
		entity.channel = row.getInt(3);
		entity.setPipes(row.getInt(4));
		entity.created = row.getLong(5);
		return entity;
	}

	public int getLastSmsCount() {
		deleteOld();
		// Sums message parts for rows whose pipes value ends in decimal 1 and that were sent in
		// the last 30 minutes (1,800,000 ms).
		return runSingleQuery("select sum(parts) from sms_stack where pipes%10 = 1 and sent > "
				+ (System.currentTimeMillis() - 1800000L), null, (x_) -> x_.getInt(0));

	}

	public void setSent(final String id) {
		execute(
				(db) -> {
					// sent holds the send time, which deleteOld uses to drop the row two days
					// later.
					execSQL(db, "update sms_stack set sent = ?, nextTry = 0 where id = ?", new Object[] { System.currentTimeMillis(), id });
				});

	}

	public void delete(String id) {
		execute(
				(db) -> {
					execSQL(db, "delete from sms_stack where id = ?", new Object[] { id });
				});

	}

	public void deleteByPackId(int packId) {
		// packId 0 means no pack, so nothing is deleted.
		if (packId == 0) {
			return;
		}

		execute(
				(db) -> {
					execSQL(db, "delete from sms_stack where packId = ?", new Object[] { packId });
				});
	}

	public void reset() {
		execute(
				(db) -> {
					execSQL(db, "delete from sms_stack");
				});

	}

}

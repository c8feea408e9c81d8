/*
 * Persists messages in a synchronised SQLite table named messages, plus an untracked
 * failed_call_messages table that holds recent failed-call texts keyed by phone. Writes go through
 * insertInternal. It gives new rows a time-based id, merges each entity with the stored row
 * through getMergedEntity, binds every column inside one transaction, and starts DataSynchService
 * when a merge reports a change. Reads share getSelectQuery and getFilledEntity, whose column
 * positions must stay aligned. Deletion is soft: it sets status to -1 and changed to 1, and many
 * reads skip status -1 rows. putSMSMessagesToSendStack copies due outgoing SMS rows into
 * sms_stack, the queue that MessageStackDA reads.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.List;

public class MessageDA extends BaseSynchDA<MessageSynchEntity> {

	public static MessageDA getInstance() {
		return new MessageDA();
	}

	@Override
	public String getTablename() {
		return "messages";
	}

	@Override
	protected void createTable(SQLiteDatabase db) {
		// id - time+contact id
		execSQL(db, "create table messages (id text primary key, value text, entityId text, "
			+ "contactId text, "
			+ "targetId text, incoming integer, status integer, time integer, errorCode integer, "
			+ "urgent integer, packId integer, createdByDevice text, pipes integer, targetTime integer, mSendInfo text,"
			+ "changed integer, rowversion integer, initialjson text)");

		// Both composite indexes start with status, matching queries that filter status together
		// with contactId or entityId; getByContactId also orders by time, the last column of the
		// first index.
		execSQL(db, "create index msg_contactIdx on messages(status, contactId, time)");
		execSQL(db, "create index msg_entityIdx on messages(status, entityId)");
		execSQL(db, "create index if not exists checkDouble_Idx on messages(targetTime, targetId, value)");

		// also create untracked table
		execSQL(db, "create table failed_call_messages (phone text primary key, value text, time integer)");
	}

	@Override
	protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
		// createTable declares neither expireAt nor extras, yet getSelectQuery and insertInternal
		// read and write both, so these steps must have run on the table; each case adds one
		// column.
		switch (newVersion) {
		case 943:
			execSQL(db, "alter table messages add column expireAt integer");
			break;

		case 1125:
			execSQL(db, "alter table messages add column extras text");
			break;
		}
	}

	public List<BaseSynchEntity> getChanged() {
		// When this device may send messages, rows still at status 0 are left out; otherwise every
		// row whose changed flag is 2 is returned.
		String emailCondition = DeviceServices.canSendMessagesFromThisDevice() ? " status != 0" : "1=1";
		return runListQuery(getSelectQuery() + " where changed = 2 and " + emailCondition, null,
				(x) -> getFilledEntity(x));
	}

	@Override
	protected String getSelectQuery() {
		// Column positions here are the indexes getFilledEntity reads, so a column added or moved
		// must change both methods together.
		return "Select id, value, mSendInfo, entityId, contactId, targetId, createdByDevice, extras, incoming,"
				+ " status, expireAt, pipes, time, targetTime, errorCode, urgent, packId, rowversion, initialjson from messages ";
	}

	@Override
	protected MessageSynchEntity getFilledEntity(Cursor row) {
		MessageSynchEntity entity = new MessageSynchEntity();

		entity.id = row.getString(0);
		entity.setText(row.getString(1));
		entity.mSendInfo = row.getString(2);
		entity.entityId = row.getString(3);
		entity.contactId = row.getString(4);
		entity.targetId = row.getString(5);
		entity.createdByDevice = row.getString(6);
		entity.setExtras(row.getString(7));
		// incoming is stored as 1 or 0; any other value reads as false.
		entity.incoming = row.getInt(8) == 1;
		entity.status = row.getInt(9);
		entity.expireAt = row.getLong(10);
		entity.setPipes(row.getInt(11));
		entity.time = row.getLong(12);
		entity.targetTime = row.getLong(13);
		entity.errorCode = row.getInt(14);
		entity.setUrgentValue(row.getInt(15));
		entity.packId = row.getInt(16);
		entity.rowVersion = row.getLong(17);
		entity.initialJson = row.getString(18);

		return entity;
	}

	@Override
	public void insertOrUpdate(final List<MessageSynchEntity> messages, final Boolean isUpdate) {
		insertInternal(messages, isUpdate, true);
	}

	/**
	 * IGNORE keeps the stored row when the id already exists, and isUpdate false is passed on to
	 * the merge.
	 */
	public void insertOrIgnore(final List<MessageSynchEntity> messages) {
		insertInternal(messages, false, false);
	}

	private void insertInternal(final List<MessageSynchEntity> messages, final Boolean isUpdate, boolean replace) {
		if (messages == null || messages.isEmpty()) {
			return;
		}

		// A one-element array lets the lambda record the flag, since captured locals must be
		// effectively final.
		final boolean[] anyChanged = new boolean[] { false };
		execute((db) -> {
			prepareForUpdate(db, isUpdate);

			final String sql = "INSERT OR " + (replace ? "REPLACE" : "IGNORE")
					+ " INTO messages (id, value, mSendInfo, entityId, contactId, targetId, "
					+ "createdByDevice, extras, incoming, status, expireAt, pipes, time, targetTime, errorCode,"
					+ " urgent, packId, changed, rowversion, initialjson) "
					+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (SQLiteStatement insertStatement = compileStatement(db, sql)) {

				// All rows share one transaction. If any bind or execute throws,
				// setTransactionSuccessful is skipped and endTransaction in finally rolls the
				// whole batch back.
				beginTransaction(db);
				long rowVersion = System.currentTimeMillis();
				// time-based prefix for generated ids, advanced per generated id
				long idTime = rowVersion;

				for (MessageSynchEntity entity : messages) {
					// A new id joins the clock with contactId, and the clock value advances per
					// generated id. Two new messages for contact c7 at clock T get T_c7 and
					// (T+1)_c7, so they do not collide within the batch.
					if (TextUtils.isEmpty(entity.id)) {
						entity.id = idTime + "_" + entity.contactId;
						setInitialJson(entity);
						idTime++;
					}

					// merged is written to the changed column; a sync is scheduled only when
					// isUpdate is null and some merge returns 1.
					int merged = getMergedEntity(entity, isUpdate);
					anyChanged[0] = anyChanged[0] || (isUpdate == null && merged == 1);
					Log.d("GNOM_MSG_SAVE", "" + entity.id + ": " + entity.targetId + " : " + entity.getPipes());

					// Bind positions follow the column list in sql one by one, ending with
					// initialjson at position 20.
					int index = 1;
					insertStatement.bindString(index++, entity.id);
					setNullableStringParam(insertStatement, index++, entity.getText());
					setNullableStringParam(insertStatement, index++, entity.mSendInfo);
					setNullableStringParam(insertStatement, index++, entity.entityId);
					setNullableStringParam(insertStatement, index++, entity.contactId);
					setNullableStringParam(insertStatement, index++, entity.targetId);
					setNullableStringParam(insertStatement, index++, entity.createdByDevice);
					setNullableStringParam(insertStatement, index++, entity.getExtras());
					insertStatement.bindLong(index++, entity.incoming ? 1L : 0);
					insertStatement.bindLong(index++, entity.status);
					insertStatement.bindLong(index++, entity.expireAt);
					insertStatement.bindLong(index++, entity.getPipes());
					insertStatement.bindLong(index++, entity.time);
					insertStatement.bindLong(index++, entity.targetTime);
					insertStatement.bindLong(index++, entity.errorCode);
					insertStatement.bindLong(index++, entity.getUrgentValue());
					insertStatement.bindLong(index++, entity.packId);
					insertStatement.bindLong(index++, merged);
					// Only merged rows get the batch rowVersion; other rows keep the version they
					// arrived with.
					if (merged > 0) {
						entity.rowVersion = rowVersion;
					}
					insertStatement.bindLong(index++, entity.rowVersion);

					// For null or true isUpdate the initial snapshot is retaken here, after
					// rowVersion has been stamped; for false it keeps its current value.
					if (isUpdate == null || isUpdate) {
						setInitialJson(entity);
					}

					setNullableStringParam(insertStatement, index, entity.initialJson);

					insertStatement.execute();
					// Clears the parameters before the compiled statement is reused for the next
					// row.
					insertStatement.clearBindings();
				}

				setTransactionSuccessful(db);
			} finally {
				endTransaction(db);
			}

		});

		// The sync service starts only after the transaction block has returned.
		if (anyChanged[0]) {
			DataSynchService.start(getContext());
		}
	}

	public void update(MessageSynchEntity msg, String compressedValue, final boolean updateTime) {
		execute((db) -> {
			// When updateTime is true, time is set one millisecond before the new targetTime: at
			// clock 5000, time becomes 4999 and targetTime 5000. The row is marked changed = 1 in
			// either case.
			long rowVersion = System.currentTimeMillis();
			Log.d("GNOM_WA_THREAD", "UPDATE Message " + compressedValue + " #" + msg.status);
			execSQL(db,
					"update messages set value = ?, pipes=?, time = ?, targetTime=?,"
							+ " status = ?, mSendInfo = ?, errorCode = ?, changed = ?, rowversion = ? where id = ?",
					new Object[] { compressedValue, msg.getPipes(), updateTime ? rowVersion - 1 : msg.time, rowVersion,
							msg.status, msg.mSendInfo, msg.errorCode, 1, System.currentTimeMillis(), msg.id }
			);
		});
	}

	public void updateExtras(String msgId, String extras) {
		// Marking the row changed lets the new extras reach sync.
		execute((db) -> execSQL(db, "update messages set changed = 1, extras = ? where id = ? ",
				new String[] { extras, msgId }));
	}

	@Override
	public Class<MessageSynchEntity> getEntityClass() {
		return MessageSynchEntity.class;
	}

	public List<MessageSynchEntity> getByMessagePack(int packId) {
		// packId 0 means no pack, so no query runs.
		if (packId == 0) {
			return new ArrayList<>();
		}
		return runListQuery(getSelectQuery() + " where packId = ? AND status != -1", new String[] { "" + packId }, (x_) -> getFilledEntity(x_));
	}

	public int getCountByMessagePack(int packId) {
		if (packId == 0) {
			return 0;
		}
		return runSingleQuery("select count(id) from messages where packId = ? AND status != -1", new String[] { ""
				+ packId }, (x_) -> x_.getInt(0));
	}

	public List<MessageSynchEntity> getByContactId(String clientId) {
		if (TextUtils.isEmpty(clientId)) {
			return new ArrayList<>();
		}
		// Ascending time with LIMIT 2000 returns the oldest 2000 live messages of the contact.
		return runListQuery(getSelectQuery() + " where contactId = ? AND status != -1 order by time LIMIT 2000",
				new String[] { clientId }, (x_) -> getFilledEntity(x_));
	}

	public MessageSynchEntity getMessageById(String msgId) {
		if (TextUtils.isEmpty(msgId)) {
			return null;
		}
		return runSingleQuery(getSelectQuery() + " where id = ? AND status != -1", new String[] { msgId }, (x_) -> getFilledEntity(x_));
	}

	public int getSMSByRange(long timeFrom, long timeTo) {
		// BETWEEN includes both bounds. pipes%10 = 1 keeps pipes values ending in the decimal
		// digit 1, such as 1 or 11, but not 3.
		return runSingleQuery("select count(id) from messages where status != -1 and (time between ? and ?) and pipes%10 = 1", //
				new String[] { "" + timeFrom, "" + timeTo }, (x_) -> x_.getInt(0));
	}

	/**
	 * inserts messages from DB to sms_stack table for being sent
	 * 
	 * @param timeTo - upper bound (exclusive) of the message time
	 */
	public void putSMSMessagesToSendStack(final long timeTo) {
		execute((db) -> {
			long now = System.currentTimeMillis();
			// Candidates are outgoing rows still at status 0, with an odd pipes value and a time
			// inside the last five days but before timeTo.
			String smsCond = " and pipes%2=1 and time > " + (now - 5 * 86400 * 1000L);
			// New stack rows expire 24 hours from now and start with nextTry 0, so they are due at
			// once. Ids already queued are skipped, so repeated calls add nothing twice. expireAt
			// is compared in its stored unit: at now = 1,234,560,000 ms the bound is 123,456.
			execSQL(
					db,
					"insert into sms_stack(id, tries, expire, sent, nextTry, pipes, urgent, packId, parts, created) "
							+ "select id, 0, ?, 0, 0, pipes, urgent, packId, 0, ? from messages where status=0 and incoming=0 "
							+ smsCond
							+ " and time < ? "
							+ " and (expireAt=0 or expireAt > ?) " // expireAt is stored as millis / 10000
							+ " and id not in (select id from sms_stack)", //
					new Object[] { now + 24 * 3600 * 1000L, now, timeTo, now / 10000L });
		});
	}

	public List<MessageSynchEntity> getEmailMessagesToExecute() {
		// Always returns a new empty list without querying.
		return new ArrayList<>();
	}

	public List<MessageSynchEntity> getTelegramMessagesToExecute() {
		long now = System.currentTimeMillis();

		long timeLowBorder = now - 24 * 3600 * 1000L;
		// pipes & ~256 differs from pipes exactly when bit 256 is set: 257 & ~256 = 1, which is
		// not 257, so that row is picked. When Telegram is the main channel, rows with pipes equal
		// to 4 also qualify.
		String channelsCondition = " and (" + (MessageServices.isTelegramMainChannel() ? "pipes=4 or " : "")
				+ "(pipes & ~256 != pipes)) ";

		// Due rows have status 0 or 8 and a targetTime in the last 24 hours up to now; at most 30
		// are returned, ordered by id.
		return runListQuery(getSelectQuery() + "\n" + " where status in (0,8)" + "\n" + " and targetTime > "
				+ timeLowBorder + " and targetTime<=" + now + channelsCondition + " order by id LIMIT 30", null,
				(x_) -> getFilledEntity(x_));

	}

	public void replaceTargetClientId(final String oldClientIdList, final String newClientId) {
		execute(
				(db) -> {
					// oldClientIdList is placed into the IN clause as is, so it must already be a
					// comma-separated list in SQL form, quoted where the ids are text.
					execSQL(db, "update " + getTablename() + " set changed=1, contactId = ?"
							+ " where contactId in (" + oldClientIdList + ")", new Object[] { newClientId });
				});
	}

	public void deleteUntil(long id) {
		execute(
				(db) -> {
					// The argument is compared with time, so every live message older than it is
					// soft-deleted.
					execSQL(db, "update " + getTablename() + " set status = -1, changed=1 where status != -1" + " and time < " + id);
				});
	}

	public void deleteNonSent() {
		execute(
				(db) -> {
					// Rows with status 4, 5 or 6 are kept; the rest, if older than 31 days before
					// the start of today, are soft-deleted.
					execSQL(db, "update " + getTablename()
							+ " set status = -1, changed=1 where status not in (4,5,6) and time < "
							+ (DateUtils.getTodayStart() - 31 * 24 * 3600 * 1000L));
				});
	}
	

	public void deleteFailedUntil(long id) {
		execute(
				(db) -> {
					// Works like deleteUntil but only touches rows with a nonzero errorCode.
					execSQL(db, "update " + getTablename() + " set status = -1, changed=1 where status != -1" +
							" and errorCode!=0 and time < " + id);
				});
	}

	public List<MessageSynchEntity> getAutomationMessagesToSend(int limit, List<Integer> blacklist) {
		long nowTime = System.currentTimeMillis();
		long todayTime = nowTime - 24 * 3600 * 1000L;
		// With a null or empty blacklist the list holds only -999, which keeps the IN clause
		// non-empty.
		String blacklistCondition = blacklist != null && !blacklist.isEmpty() ? TextUtilsExt.join(blacklist, ",")
				: "-999";

		return runListQuery(getSelectQuery() + "\n" + "\n" //
				+ " where status in (0,8) and pipes not in(" + blacklistCondition + ") and targetTime > " + todayTime
				+ " and targetTime<=" + nowTime + " order by id LIMIT " + limit, null, (x_) -> getFilledEntity(x_));
	}

	public long getNearestFutureMessageTime(final long afterTime) {
		return runSingleQuery("select time from messages where status != -1 and time > " + afterTime
				+ " ORDER BY time LiMIT 1", null, 0L, (x_) -> x_.getLong(0));
	}

	public List<MessageSynchEntity> getFutureMessages(String clientId) {
		if (TextUtils.isEmpty(clientId)) {
			return new ArrayList<>();
		}

		// targetTime must be strictly later than the current clock.
		return runListQuery(getSelectQuery() + " where status != -1 and contactId = ? and targetTime > "
				+ System.currentTimeMillis(), new String[] { clientId }, (x_) -> getFilledEntity(x_));
	}

	/**
	 * tries to add failed call event to untracked table
	 */
	public boolean saveCallFailSMS(String phone, String messageValue) {
		final long[] result = {
				-1
		};
		execute((db) -> {
			long now = System.currentTimeMillis();
			// Entries older than 24 hours are purged first, so a phone can be recorded at most
			// once per 24-hour window.
			final long expireBorder = now - 24 * 3600 * 1000L;
			execSQL(db, "delete from failed_call_messages where time < " + expireBorder);

			try {
				ContentValues values = new ContentValues();
				values.put("phone", phone);
				values.put("value", messageValue);
				values.put("time", now);
				// If a row with the same phone exists, insertOrThrow raises
				// SQLiteConstraintException; result stays -1 and the method returns false.
				result[0] = db.insertOrThrow("failed_call_messages", null, values);
			} catch (SQLiteConstraintException e) {
				result[0] = -1;
			}
		});
		return result[0] != -1;
	}

	public void checkMissed(final long fromTime) {
		// expireAt is compared directly with fromTime, so fromTime must use the stored expireAt
		// unit, which putSMSMessagesToSendStack treats as millis divided by 10000. Matching unsent
		// rows move to status 10 and are marked changed.
		execute((db) -> execSQL(db, "update "
				+ getTablename() + " set changed = 1, status = 10 where status = 0 and expireAt != 0" + " and expireAt < " + fromTime));
	}

}

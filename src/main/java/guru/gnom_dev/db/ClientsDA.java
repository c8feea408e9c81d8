/*
 * Stores and queries client records in SQLite: a clients table, a client_booking link table
 * holding each client's share of a booking's income and outcome, and a client_search FTS4 index
 * whose docid mirrors clients.rowid. insertOrUpdate writes rows in one transaction and reads back
 * each rowid. It then starts the sync service when needed and only afterwards refreshes the search
 * index, so lookups that join client_search on docid see current rows. Status -1 marks a removed
 * client, and most reads filter it out. The statistics methods assemble WHERE clauses as SQL text
 * from a StatisticsSynchEntity, combining category, booking-status, booking-count, income and
 * custom-field conditions.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ClientsDA extends BaseSynchDA<ClientSynchEntity> {

    /**
     * Sort keys accepted by getAllClientsByCategories; any other value falls back to name order
     * there.
     */
    public final static int SORT_TYPE_NAME = 0;
    public final static int SORT_TYPE_CHANGED = 1;
    public final static int SORT_TYPE_APPEAL = 2;
    public final static int SORT_TYPE_LAST_BOOKING = 3;
    public final static int SORT_TYPE_BALANCE = 4;

    /**
     * SORT_ORDER_DESC appends " desc"; any other value, including SORT_ORDER_ASC, appends " asc".
     */
    public final static int SORT_ORDER_ASC = 0;
    public final static int SORT_ORDER_DESC = 1;

    /**
     * Returns a fresh instance on every call rather than a shared one; the class keeps no instance
     * fields of its own, so instances are interchangeable.
     */
    public static ClientsDA getInstance(){
        return new ClientsDA();
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table cities (id integer primary key, name text)");
        // socials and created are not in this definition; upgradeTableTo adds them for versions
        // 960 and 1065. The select list reads both, so both columns must exist before any query
        // here runs.
        execSQL(db, "create table clients (id text primary key, name text, phone text not null, descr text, tags text, " +
                "appeal text, status integer, changed integer, discount integer, email text, " +
                "categories text, wishes text, extras text, leadClientId text, custom_values text, pipes integer, rowversion integer, initialjson text)");
        execSQL(db, "CREATE INDEX clients_phone_idx ON clients(phone)");
        execSQL(db, "CREATE INDEX clients_status_idx ON clients(status)");
        // Indexes serve phone lookups, the status filters used by almost every query, and the
        // leadClientId parent and tree walks.
        execSQL(db, "CREATE INDEX clients_parents_idx ON clients(leadClientId)");
        // One row per client per booking, and the unique index on (clientId, bookingId) keeps a
        // client from being linked twice to the same booking. startDt is copied from the booking
        // so recency queries need not join bookings.
        execSQL(db, "create table client_booking (id INTEGER PRIMARY KEY AUTOINCREMENT, clientId text not null, bookingId text not null, outcome Numeric, income Numeric, startDt integer)");
        execSQL(db, "create UNIQUE index clients_Idx1 on client_booking(clientId, bookingId)");
        // Full-text index over lowercased name, shortened phone, description and a combined vals
        // text. Its docid is set to clients.rowid, which is how every search query joins back to
        // clients.
        execSQL(db, "create virtual table client_search using fts4 (name, phone, descr, vals)");
    }

    @Override
    public String getTablename() {
        return "clients";
    }

    @Override
    protected void dropTable() {
        // Clears the link table and the search index as well, since both refer to client ids or
        // rowids that no longer exist once clients is emptied.
        super.dropTable();
        execute(db -> {
            execSQL(db, "delete from client_booking");
            execSQL(db, "delete from client_search");
        });
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
        // Each case adds one column. The 1065 step swallows the exception so an already present
        // created column does not abort the upgrade. Versions without a case do nothing.
        switch (version) {
            case 960:
                execSQL(db, "alter table clients add column socials text");
                break;
            case 1065:
                try {
                    execSQL(db, "alter table clients add column created integer default 0");
                } catch (Exception ignored) {}
                break;
        }
    }

    /**
     * Keeps client_search in step with the given entities by rowid: deleted ones lose their index
     * row, and the others are replaced with fresh lowercased text. Entities must already carry the
     * rowid read back by insertOrUpdate, otherwise the docid points at the wrong client.
     */
    private void updateOrInsertSearchClients(List<ClientSynchEntity> data){
        if(data == null || data.isEmpty()) return;
        execute(db -> {
            try (SQLiteStatement insertStatement = compileStatement(db, "Insert OR Replace into client_search (docid, name, phone, descr, vals) " +
                "values (?, ?, ?, ?, ?)");
                 SQLiteStatement deleteStatement = compileStatement(db, "delete from client_search where docid = ?")) {
                // Both compiled statements are reused for every entity; clearBindings after each
                // execute keeps one entity's values from reaching the next.
                beginTransaction(db);
                for(ClientSynchEntity clientSynchEntity : data) {
                    if(clientSynchEntity.status == ClientSynchEntity.STATUS_DELETED) {
                        deleteStatement.bindLong(1, clientSynchEntity.rowid);
                        deleteStatement.execute();
                        deleteStatement.clearBindings();
                    } else {
                        insertStatement.bindLong(1, clientSynchEntity.rowid);
                        insertStatement.bindString(2, TextUtilsExt.toLowerCase(clientSynchEntity.name));
                        // Phones are indexed in shortened form, so getClientByPhone trims its
                        // input the same way before MATCH.
                        insertStatement.bindString(3, TextUtilsExt.toLowerCase(getCorrectedPhone(clientSynchEntity.phone)));
                        insertStatement.bindString(4, TextUtilsExt.toLowerCase(clientSynchEntity.descr));
                        // vals joins extras, persisted custom values and social contacts with ';'
                        // so one MATCH on the whole table can hit any of them.
                        insertStatement.bindString(5, TextUtilsExt.toLowerCase(TextUtilsExt.append(TextUtilsExt.append(clientSynchEntity.getExtras(), clientSynchEntity.customValuesPersisted, ";"), clientSynchEntity.getSocialContacts(), ";")));
                        insertStatement.execute();
                        insertStatement.clearBindings();
                    }
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    /**
     * Keeps only the last 9 characters of each ';'-separated phone and drops empty parts, so
     * numbers that differ only in a leading prefix index alike. For example "+79161234567;;555"
     * becomes "161234567;555", and null becomes "".
     */
    private String getCorrectedPhone(String srcString) {
        if(srcString == null) {
            return "";
        } else if(srcString.contains(";")) {
            String[] phones = srcString.split(";");
            StringBuilder sb = new StringBuilder();
            for (String phone : phones) {
                if(!TextUtils.isEmpty(phone)){
                    if(phone.length() > 9)
                        phone = phone.substring(phone.length() - 9);
                    sb.append(phone).append(";");
                }
            }
            // Removes the ';' appended after the last kept phone; skipped when every part was
            // empty.
            if(sb.length() > 0) sb.setLength(sb.length() - 1);
            return sb.toString();
        } else {
            if(srcString.length() > 9)
                return srcString.substring(srcString.length() - 9);
            else return srcString;
        }
    }

    @Override
    protected String getSelectQuery() {
        // Every row mapper in this class reads columns by position, so any query built on this
        // must keep the getSelectQueryColumns list first.
        return "Select " + getSelectQueryColumns("c") + " from clients c ";
    }

    /**
     * Column order here is the index contract for getFilledEntity, so adding or moving a column
     * means changing both. Queries that append extra columns after this list, such as
     * MAX(cb.startDt), are simply not read by the mapper.
     */
    private String getSelectQueryColumns(String alias){
        return alias + ".id," +
                alias + ".name," +
                alias + ".appeal," +
                alias + ".categories," +
                alias + ".phone," +
                alias + ".email," +
                alias + ".socials," +
                alias + ".descr," +
                alias + ".leadClientId," +
                alias + ".extras," +
                alias + ".discount," +
                alias + ".tags," +
                alias + ".status," +
                alias + ".pipes," +
                alias + ".rowid," +
                alias + ".wishes," +
                alias + ".created," +
                alias + ".rowversion," +
                alias + ".initialjson," +
                alias + ".custom_values";
    }

    /**
     * Writes one client_booking row per client of the booking through a caller-compiled statement
     * with parameters clientId, bookingId, outcome, income and startDt; transactions are left to
     * the caller. With one client the whole amounts go to that client. With several, per-client
     * values come from getClientsCosts and the even split is not used.
     */
    public void saveClientBookingMap(BookingSynchEntity bookingSynchEntity, SQLiteStatement clientBookingStatement) {
        List<String> clients = bookingSynchEntity.getClientIds();
        int clCount = clients.size();
        // Amounts divided by the client count; it is only applied when the booking has one client,
        // where it equals the full outcome and income.
        BookingSynchEntity.ClientData clientData = new BookingSynchEntity.ClientData(bookingSynchEntity.getOutcome() / clCount, bookingSynchEntity.getIncome() / clCount, clCount);
        HashMap<String, BookingSynchEntity.ClientData> map = null;
        if(clCount > 1) {
            map = bookingSynchEntity.getClientsCosts();
        }

        for (String client : clients) {
            BookingSynchEntity.ClientData target = null;
            clientBookingStatement.bindString(1, client);
            clientBookingStatement.bindString(2, bookingSynchEntity.id);
            target = map != null? map.get(client) : clientData;
            // A client missing from the cost map gets zero outcome and income rather than failing;
            // for example, three clients with costs listed for two leaves the third at 0.
            if(target == null) target = new BookingSynchEntity.ClientData(0, 0, 1);
            clientBookingStatement.bindDouble(3, target.outcome);
            clientBookingStatement.bindDouble(4, target.income);
            clientBookingStatement.bindLong(5, bookingSynchEntity.startDt);
            clientBookingStatement.execute();
            clientBookingStatement.clearBindings();
        }
    }

    /**
     * Reads the columns in the exact order of getSelectQueryColumns, from id at index 0 to
     * custom_values at 19. rowid at 14 is what links the entity to its client_search row.
     */
    protected ClientSynchEntity getFilledEntity(Cursor cursor){
        ClientSynchEntity res = new ClientSynchEntity();
        res.id = cursor.getString(0);
        res.name = cursor.getString(1);
        res.appeal = cursor.getString(2);
        res.categories = cursor.getString(3);
        res.phone = cursor.getString(4);
        res.setEmailOld(cursor.getString(5));
        res.setSocialContacts(cursor.getString(6));
        res.descr = cursor.getString(7);
        res.leadClientId = cursor.getString(8);
        res.setExtras(cursor.getString(9));
        res.discountOld = cursor.getInt(10);
        res.tags = cursor.getString(11);
        res.status = cursor.getInt(12);
        res.setPipes(cursor.getInt(13));
        res.rowid = cursor.getInt(14);
        res.wishes = cursor.getString(15);
        res.created = cursor.getLong(16);
        res.rowVersion = cursor.getLong(17);
        res.initialJson = cursor.getString(18);
        res.customValuesPersisted = cursor.getString(19);
        return res;
    }

    @Override
    public Class<ClientSynchEntity> getEntityClass() {
        return ClientSynchEntity.class;
    }

    /**
     * Matches against the shortened phone stored in client_search, so the input is cut to its last
     * 9 characters first; "+79161234567" searches "161234567". Returns the first non-deleted match
     * only, or null for empty input.
     */
    public ClientSynchEntity getClientByPhone(String phone){
        if(TextUtils.isEmpty(phone))
            return null;
        if(phone != null && phone.length() > 9) phone = phone.substring(phone.length() - 9);
        return runSingleQuery(getSelectQuery() +
                " join client_search cs on cs.docid = c.rowid where cs.phone MATCH ? AND c.status != -1 LIMIT 1",
                new String[]{phone.toLowerCase()}, this::getFilledEntity);
    }

    public ClientSynchEntity getClientById(String id){
        if(TextUtils.isEmpty(id)) return null;
        return runSingleQuery(getSelectQuery() +
                " where id = ?", new String[]{id}, this::getFilledEntity);
    }

    public ClientSynchEntity getClientById(SQLiteDatabase db, String id){
        if(TextUtils.isEmpty(id)) return null;
        return runSingleQuery(db, getSelectQuery() +
                " where id = ?", new String[]{id}, null, this::getFilledEntity);
    }

    /**
     * ids is pasted into the IN list as is, so the caller must pass a ready comma-separated list
     * of quoted ids. Empty input gives null, not an empty list.
     */
    public List<ClientSynchEntity> getClientsByIds(String ids){
        if(TextUtils.isEmpty(ids)) return null;
        return runListQuery(getSelectQuery() +
                " where id in (" + ids + ")", null, this::getFilledEntity);
    }

    /**
     * sort is appended verbatim as an ORDER BY expression, and a limit of zero or less means no
     * LIMIT clause.
     */
    public List<ClientSynchEntity> getByStatus(int status, int limit, String sort) {
        String sql = getSelectQuery() + " where status=" + status;
        if(!TextUtils.isEmpty(sort)) sql += " order by " + sort;
        if(limit > 0) sql += " limit " + limit;
        return runListQuery(sql, null, this::getFilledEntity);
    }

    /**
     * An empty parentId selects top-level clients, whose leadClientId is NULL or empty
     * (insertOrUpdate stores a missing lead as ""). Results are ordered by name.
     */
    public List<ClientSynchEntity> getClientsByParentId(String parentId, int limit) {
        String sql = getSelectQuery() +
                " where status != -1 AND (" + (TextUtils.isEmpty(parentId) ? " leadClientId is NULL OR leadClientId = '' " : " leadClientId = ? ") + ")"
                + " order by name";
        if(limit > 0) sql += " LIMIT " + limit;
        return runListQuery(sql, TextUtils.isEmpty(parentId) ? null : new String[]{parentId}, this::getFilledEntity);
    }

    /**
     * Returns non-deleted clients with a past booking in the last 100 days, newest first. GROUP BY
     * with MAX(cb.startDt) makes SQLite take each client's latest booking row, so ordering by
     * cb.startDt sorts by that latest start.
     */
    public List<ClientSynchEntity> getClientsByLastBookings(int limit) {
        String sql = "select " + getSelectQueryColumns("c") + ", MAX(cb.startDt) from clients c inner join client_booking cb on c.id=cb.clientId " +
                " where c.status != -1 AND cb.startDt < ? and cb.startDt > ? GROUP BY c.id order by cb.startDt desc ";
        if(limit > 0) sql += " LIMIT " + limit;
        long currentMillis = System.currentTimeMillis();
        // The lower bound is 100 days back: 100 × 24 × 3,600,000 = 8,640,000,000 ms, kept in long
        // arithmetic by the 100L.
        return runListQuery(sql, new String[]{"" + currentMillis, "" + (currentMillis - 100L * 24 * 3600000)}, this::getFilledEntity);
    }

    /**
     * Counts direct children only, using the same empty-parent rule as getClientsByParentId.
     */
    public int getChildrenCount(String parentId){
        return runSingleQuery("select count(id)from clients where status != -1 AND (" +
                (TextUtils.isEmpty(parentId) ? " leadClientId is NULL OR leadClientId = '' " : " leadClientId = ? ") +
                ")" , TextUtils.isEmpty(parentId) ? null : new String[]{parentId}, cursor -> cursor.getInt(0));
    }

    /**
     * Counts all descendants of parentId at any depth. The recursive CTE starts at the client
     * itself, follows leadClientId links downward and keeps children with status above -1; the
     * outer query then drops the starting row. categoriesIn and categoriesOut are ';'-separated
     * lists applied through getCategoriesFilter.
     */
    public int getAllChildrenCount(String parentId, String categoriesIn, String categoriesOut){
        final String sql = "WITH RECURSIVE emptree (id, name, leadClientId, categories) AS " +
                " ( " +
                "     SELECT id, name, leadClientId, categories " +
                "     FROM clients " +
                "     WHERE id = ? " +
                "     UNION ALL " +
                "    SELECT c.id, c.name, c.leadClientId, c.categories " +
                "     FROM clients c " +
                "        JOIN emptree p ON p.id = c.leadClientId " +
                "  WHERE status > -1 )" +
                " SELECT count (id) FROM emptree " +
                " WHERE id != ? " + (TextUtils.isEmpty(categoriesIn) ? "" : getCategoriesFilter(categoriesIn.split(";"), true)) + (TextUtils.isEmpty(categoriesOut) ? "" : getCategoriesFilter(categoriesOut.split(";"), false) );
        return runSingleQuery(sql, new String[]{parentId, parentId}, (cursor) -> cursor.getInt(0));
    }

    /**
     * Same category filtering as getAllChildrenCount, but over every non-deleted client without
     * the tree walk.
     */
    public int getCountByCategoriesFilter(String categoriesIn, String categoriesOut){
        final String sql = " SELECT count (id) FROM clients WHERE status > -1 " + (TextUtils.isEmpty(categoriesIn) ? "" : getCategoriesFilter(categoriesIn.split(";"), true)) + (TextUtils.isEmpty(categoriesOut) ? "" : getCategoriesFilter(categoriesOut.split(";"), false) );
        return runSingleQuery(sql, null, (cursor) -> cursor.getInt(0));
    }

    /**
     * Marks clients removed by phone rather than by id. Each ';'-separated part of each given
     * client's phone marks every non-deleted client whose phone equals or contains it, so one
     * phone can remove several clients sharing it. All updates run in one transaction.
     */
    public void setClientDeleted(final ArrayList<ClientSynchEntity> clientsToDelete){
        if(clientsToDelete == null || clientsToDelete.size() == 0 ) return;
        execute(db -> {
            try(SQLiteStatement sqLiteStatement = compileStatement(db, "Update clients set status = -1, changed = 1 where status > -1 AND (phone like ? OR phone = ? )")) {
                beginTransaction(db);
                for (ClientSynchEntity client : clientsToDelete) {
                    String[] phones = client.phone.split(";");
                    for (String phone : phones) {
                        // an empty phone would match every client through "%%"
                        if (TextUtils.isEmpty(phone)) continue;
                        sqLiteStatement.bindString(1, "%" + phone + "%");
                        sqLiteStatement.bindString(2, phone);
                        sqLiteStatement.execute();
                        sqLiteStatement.clearBindings();
                    }
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    @Override
    public void removeRedundant(SQLiteDatabase db) {
        // Drops deleted clients that have no phone and changed = 0; deleted rows with any other
        // changed value are kept.
        execSQL(db, "delete from clients where status = -1 and (phone = '' or phone is NULL) and changed = 0");
    }

    @Override
    public void insertOrUpdate(final List<ClientSynchEntity> data, final Boolean isFullLoad) {
        if(data == null || data.size() == 0) return;
        // A one-element array lets the lambda passed to execute set the flag, which is read after
        // execute returns.
        final boolean[] needSynch = {false};
        execute(db -> {
            prepareForUpdate(db, isFullLoad);

            String q = "Insert OR Replace into " + getTablename() + "(id, name, appeal, categories, phone, email, socials, descr, leadClientId, extras, discount, tags, wishes, status, created, pipes, rowversion, initialjson, custom_values, changed) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            beginTransaction(db);
            boolean firstDataLoadDone = ExtendedPreferences.getBool("first_dataload_done", false);
            // One timestamp shared by every changed row of the batch, so rows changed together get
            // the same rowversion that SORT_TYPE_CHANGED orders by.
            long rowversionToSet = System.currentTimeMillis();
            try (SQLiteStatement statement = compileStatement(db, q); SQLiteStatement idGetStatement = compileStatement(db, "select rowid from clients where id=?")) {
                for (ClientSynchEntity item : data) {
                    // An entity without an id is new: it gets a UUID, a creation time in seconds
                    // and its initial JSON snapshot.
                    if(item.id == null){
                        item.id = MathUtils.getNewUUID();
                        item.created = System.currentTimeMillis() / 1000;
                        setInitialJson(item);
                    }
                    // created is held in seconds, which is why the millisecond booking time is
                    // divided by 1000.
                    if(item.created == 0) {
                        item.created = BookingDA.getInstance().getFirstBookingTimeByClientId(item.id) / 1000; // нужно установить стамп создания, если сейчас 0
                    }
                    // getMergedEntity supplies the value stored in changed and may alter item, so
                    // all binding has to come after it.
                    int changed = getMergedEntity(item, isFullLoad);
                    needSynch[0] |= changed == 1;
                    statement.bindString(1, item.id);
                    statement.bindString(2, (item.name == null) ? "" : item.name);
                    setNullableStringParam(statement, 3, item.appeal);
                    setNullableStringParam(statement, 4, item.categories);
                    if(item.phone == null) item.phone = "";
                    statement.bindString(5, item.phone);
                    setNullableStringParam(statement, 6, item.getEmailOld());
                    setNullableStringParam(statement, 7, item.getSocialContacts());
                    statement.bindString(8, (item.descr == null) ? "" : item.descr);
                    // The literal text "null" is stored as empty too, so the empty-parent queries
                    // treat such clients as top level.
                    statement.bindString(9, (item.leadClientId == null || "null".equals(item.leadClientId)) ? "" : item.leadClientId);
                    statement.bindString(10, item.getExtras());
                    statement.bindLong(11, item.discountOld);
                    statement.bindString(12, (item.tags == null) ? "" : item.tags);
                    statement.bindString(13, (item.wishes == null) ? "" : item.wishes);
                    statement.bindLong(14, item.getStatus());
                    statement.bindLong(15, item.created);
                    statement.bindLong(16, item.getPipes());
                    // rowVersion is only bumped for changed rows; unchanged rows keep the value
                    // they came with.
                    if(changed > 0) item.rowVersion = rowversionToSet;
                    statement.bindLong(17, item.rowVersion);
                    if(isFullLoad == null || isFullLoad) setInitialJson(item);
                    setNullableStringParam(statement, 18, item.initialJson);
                    // Full or unspecified loads drop custom fields through removeCustomFields. A
                    // partial load saves them only when the entity carries values, and the
                    // returned text becomes customValuesPersisted. Otherwise the existing
                    // customValuesPersisted is written back unchanged.
                    if(isFullLoad == null || isFullLoad){
                        CustomFieldsService.removeCustomFields(db, item, firstDataLoadDone);
                    } else {
                        if(!isFullLoad && item.getCustomFieldsValues() != null){
                            item.customValuesPersisted = CustomFieldsService.saveCustomFields(db, item);
                        }
                    }
                    setNullableStringParam(statement, 19, item.customValuesPersisted);
                    statement.bindLong(20, changed); // 1- server changed, 2 - local changed
                    statement.execute();
                    statement.clearBindings();
                    // INSERT OR REPLACE can give a replaced row a new rowid, so it is read back by
                    // id right after each insert; updateOrInsertSearchClients uses it as the
                    // search docid.
                    idGetStatement.bindString(1, item.id);
                    item.rowid = idGetStatement.simpleQueryForLong();
                    idGetStatement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
        // Runs after execute has returned, once the transaction has ended.
        if(needSynch[0]) DataSynchService.start(getContext());
        updateOrInsertSearchClients(data);
    }

    /**
     * Sets changed = 1 along with the new extras. The search index is not updated here, so its
     * vals text keeps the old extras until the client is written through insertOrUpdate.
     */
    public void updateExtras(String clientId, String extras) {
        execute(db ->
                execSQL(db, "update clients set changed = 1, extras = ? where id = ? ", new String[]{extras, clientId})
        );
    }

    /**
     * Uses a default cap of 1000 results.
     */
    public List<ClientSynchEntity> getClientsByRawName(String nameFromContacts) {
        return getClientsByRawName(nameFromContacts, 1000);
    }

    /**
     * Appends '*' for an FTS prefix match on the name column; for example "ann" matches names with
     * a word starting with "ann". limit is pasted into the SQL as a number.
     */
    public List<ClientSynchEntity> getClientsByRawName(String nameFromContacts, int limit) {
        return runListQuery(getSelectQuery() +
                        " join client_search cs on cs.docid = c.rowid where cs.name MATCH ? AND c.status != -1 LIMIT " + limit,
                new String[]{nameFromContacts.toLowerCase() + "*"}, this::getFilledEntity);
    }

    /**
     * Substring match on the raw phone column rather than the shortened index, capped at 1000
     * non-deleted rows.
     */
    public List<ClientSynchEntity> getClientsByRawPhone(String phoneFromContacts) {
        return runListQuery(getSelectQuery() +
                " where c.phone like ? AND c.status != -1 LIMIT 1000", new String[]{"%" + phoneFromContacts.toLowerCase() + "%"}, this::getFilledEntity);
    }

    /**
     * Unlike the other lookups, this one includes deleted clients. Ordering by status descending
     * puts a status -1 row after any client with a higher status.
     */
    public ClientSynchEntity getSamePhoneClientByRawPhone(String phoneFromContacts) {
        if(TextUtils.isEmpty(phoneFromContacts)) return null;
        return runSingleQuery(getSelectQuery() + " where c.phone like ? order by status desc LIMIT 1", new String[]{"%" + phoneFromContacts.toLowerCase() + "%"}, this::getFilledEntity);
    }

    /**
     * Prefix FTS match on the description column, capped at 1000 non-deleted rows.
     */
    public List<ClientSynchEntity> getClientsByRawDescr(String nameFromContacts) {
        return runListQuery(getSelectQuery() +
                        " join client_search cs on cs.docid = c.rowid where cs.descr MATCH ? AND c.status != -1 LIMIT 1000",
                new String[]{nameFromContacts.toLowerCase() + "*"}, this::getFilledEntity);
    }

    /**
     * Merges up to three searches into one list without duplicate ids: full-text match, then name
     * substring, then phone substring, with each stage only spending what is left of limit. A
     * limit of zero or less means no cap, and empty text returns an empty list. onlyDeleted
     * switches every stage to status -1 rows.
     */
    public List<ClientSynchEntity> getClientsByRawText(String text, int limit, boolean onlyDeleted) {
        if(TextUtils.isEmpty(text)) return new ArrayList<>();
        if(limit <= 0) limit = Integer.MAX_VALUE;
        HashSet<String> hashSet = new HashSet<>();
        List<ClientSynchEntity> res = new ArrayList<>();
        String condition = onlyDeleted ? " AND c.status == -1" : " AND c.status != -1";
        List<ClientSynchEntity> entities = runListQuery(getSelectQuery() +
                        " join client_search cs on cs.docid = c.rowid where (client_search MATCH ?) " + condition + " LIMIT " + limit,
                new String[]{"\"" + text.toLowerCase().replace('"', ' ') + "*\""}, this::getFilledEntity);
        addHashed(res, hashSet, entities);
        // For example, a limit of 10 and 4 FTS hits leave 6 for the name search; if that adds 6
        // more, the phone stage is skipped.
        int newLimit = limit - res.size();
        if(newLimit > 0){
            entities = runListQuery(getSelectQuery() +
                            " where lower(c.name) like ? " + condition + " LIMIT " + newLimit,
                    new String[]{"%" + text.toLowerCase() + "%"}, this::getFilledEntity);
            addHashed(res, hashSet, entities);
        }
        newLimit = limit - res.size();
        if(newLimit > 0) {
            // Strips brackets, whitespace, parentheses, '+' and '-', so "+7 (916) 123-45-67"
            // becomes "79161234567". Text made only of such characters skips this stage.
            String phoneText = text.replaceAll("[\\[\\]\\s()+-]", "");
            if(!TextUtils.isEmpty(phoneText)) {
                entities = runListQuery(getSelectQuery() +
                                " where c.phone like ? " + condition + " LIMIT " + newLimit,
                        new String[]{"%" + phoneText.replace("+", "") + "%"}, this::getFilledEntity);
                addHashed(res, hashSet, entities);
            }
            // For the ru locale, an 11-character input starting with 8 is also searched without
            // that first digit; for example, "89161234567" also tries "9161234567".
            if("ru".equals(getContext().getString(R.string.locale)) && text.startsWith("8") && text.length() == 11) {
                String phoneWithoutPrefix = phoneText.substring(1);
                entities = runListQuery(getSelectQuery() + " where c.phone like ? " + condition + " LIMIT " + newLimit,
                        new String[]{"%" + phoneWithoutPrefix + "%"}, this::getFilledEntity);
                addHashed(res, hashSet, entities);
            }
        }
        return res;
    }

    /**
     * Appends only entities whose id is not yet in hashSet and keeps first-seen order, so earlier
     * stages take precedence.
     */
    private void addHashed(List<ClientSynchEntity> res, HashSet<String> hashSet, List<ClientSynchEntity> entities) {
        for (ClientSynchEntity entity : entities) {
            if(!hashSet.contains(entity.id)) {
                res.add(entity);
                hashSet.add(entity.id);
            }
        }
    }

    public boolean hasClients(){
        // True when at least one non-deleted client exists; it reads a single id instead of
        // counting.
        return runSingleQuery("Select id from clients where status > -1 limit 1", null, cursor -> cursor.getString(0)) != null;
    }

    public int getCount(){
        return runSingleQuery("Select count(id) from clients where status > -1", null, cursor -> cursor.getInt(0));
    }

    public List<BaseSynchEntity> getChangedClients(){
        // Returns rows whose changed is 2, deleted clients included, typed as the base entity
        // class.
        return runListQuery(getSelectQuery() + " where changed = 2 ", null, this::getFilledEntity);
    }

    /**
     * Builds one list query per sort key, and an unknown key sorts by name. The chosen direction
     * is appended after the last ORDER BY column, so every branch must end with its ORDER BY.
     */
    public List<ClientSynchEntity> getAllClientsByCategories(String[] categoriesSet, int sort, int order) {
        String categories = getCategoriesFilter(categoriesSet, true);
        String query = "select " + getSelectQueryColumns("c");
        if(sort == SORT_TYPE_NAME) {
            query += " from clients c where c.status != -1 " + categories + " order by c.name";
        } else if(sort == SORT_TYPE_APPEAL) {
            query += " from clients c where c.status != -1 " + categories + " order by c.appeal";
        } else if(sort == SORT_TYPE_CHANGED) {
            query += " from clients c where c.status != -1 " + categories + " order by c.rowversion";
        } else if(sort == SORT_TYPE_BALANCE) {
            // Balance sorting only applies in the simple balance mode and joins client_balance, so
            // clients without a non-deleted balance row drop out. In other modes it falls back to
            // name order.
            if(SettingsServices.getUseBalance() == ClientBalanceServices.TYPE_SIMPLE) {
                query += ", SUM(cb.value) sum_balance from clients c inner join client_balance cb on c.id=cb.clientId " +
                        " where c.status != -1 " + categories + " AND cb.status!=-1 GROUP BY c.id order by sum_balance";
            } else {
                query += " from clients c where c.status != -1 " + categories + " order by c.name";
            }
        } else if(sort == SORT_TYPE_LAST_BOOKING) {
            long currentMillis = System.currentTimeMillis();
            // Only clients with a past booking in the last 10000 days appear: 10000 × 24 ×
            // 3,600,000 = 864,000,000,000 ms back from now.
            query += ", MAX(cb.startDt) from clients c inner join client_booking cb on c.id=cb.clientId " +
                    " where c.status != -1 " + categories + " AND cb.startDt < " + currentMillis + " and cb.startDt > " + (currentMillis - 10000L * 24 * 3600000) + " GROUP BY c.id order by cb.startDt";
        } else {
            query += " from clients c where c.status != -1 " + categories + " order by c.name";
        }
        query += (order == SORT_ORDER_DESC ? " desc" : " asc");
        return runListQuery(query, null, this::getFilledEntity);
    }

    /**
     * Builds an AND-prefixed clause on the ';'-wrapped categories text: include mode ORs "like"
     * tests, and exclude mode ANDs "not like" tests. For ["a","b"], include gives " AND
     * (categories like '%;a;%' OR categories like '%;b;%')". Null or empty input gives "". Values
     * are escaped with sqlEscapeString.
     */
    private String getCategoriesFilter(String[] categoriesSet, boolean forInclude) {
        StringBuilder condition = new StringBuilder();
        if(categoriesSet != null && categoriesSet.length > 0) {
            condition.append(" AND (");
            String comparison = forInclude ? "like" : "not like";
            String separator = forInclude ? " OR " : " AND ";
            for (String category : categoriesSet) {
                condition.append("categories ").append(comparison).append(" ").append(DatabaseUtils.sqlEscapeString("%;" + category + ";%")).append(separator);
            }
            // Removes the last separator: all of " OR ", or the "AND " of " AND ", which leaves a
            // space before ")".
            condition.setLength(condition.length() - 4);
            condition.append(")");
        }
        return condition.toString();
    }

    /**
     * Non-deleted clients with no categories at all, NULL or empty, ordered by name.
     */
    public List<ClientSynchEntity> getAllClientsOutOfCategories() {
        return runListQuery(getSelectQuery() +
                " where c.status != -1 AND (c.categories = '' OR c.categories IS NULL) order by c.name", null, this::getFilledEntity);
    }

    /**
     * Sums this client's shares over non-deleted bookings that start before startDt; the inner
     * join drops link rows whose booking is missing.
     */
    public double[] getIncomeAndOutcome(String clientId, long startDt) {
        return runSingleQuery("select SUM(cb.income), SUM(cb.outcome) from client_booking cb inner join bookings b on b.id = cb.bookingId and b.status != -1 and b.startDt < ? " +
                " where cb.clientId = ? ", new String[]{"" + startDt, clientId}, (cursor) -> new double[]{cursor.getDouble(0), cursor.getDouble(1)});
    }

    /**
     * Reads the income and outcome stored for one client and booking pair.
     */
    public double[] getIncomeAndOutcome(String clientId, String bookingId) {
        return runSingleQuery("select income, outcome from client_booking where clientId = ? and bookingId = ? ", new String[]{clientId, bookingId}, (cursor) -> new double[]{cursor.getDouble(0), cursor.getDouble(1)});
    }

    /**
     * Counts clients matching the same condition getList uses, without getList's booking join.
     */
    public int getCount(StatisticsSynchEntity statistics) {
        return runSingleQuery(" select count(c.id) from clients c where " + getStatisticsCondition(statistics), null, (cursor) -> cursor.getInt(0));
    }


    /**
     * Turns the report's client category groups into one parenthesised condition on c.categories,
     * returning "" when there are no groups. Each group after the first is joined by AND when its
     * condition is 0, else by OR. Within a group, inGroupCondition 1 needs every category, 2 needs
     * none of them (a NULL categories also passes), and any other value needs at least one.
     */
    static String getClientFilterByCategories(StatisticsSynchEntity statistics) {
        String condition = "";
        if(statistics.getClientCategoriesFilters().size() == 0) return condition;
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("(");
        int i = 0;
        for (StatisticsSynchEntity.ClientCategoryFilter filter : statistics.getClientCategoriesFilters()) {
            if (i++ != 0) sBuilder.append(filter.condition == 0 ? " AND " : " OR ");
            sBuilder.append("(");
            List<String> categories = Arrays.asList(filter.idsList.split(";"));
            // For example, ids "a;b" with inGroupCondition 2 produce the group "((c.categories IS
            // NULL OR (c.categories NOT like '%;a;%' AND c.categories NOT like '%;b;%')))", all
            // inside the outer pair of parentheses.
            String separator = filter.inGroupCondition == 1 || filter.inGroupCondition == 2 ? " AND " : " OR ";
            String not = filter.inGroupCondition == 2 ? "NOT " : "";
            if(filter.inGroupCondition == 2) sBuilder.append("(c.categories IS NULL OR (");
            for (String category : categories) {
                // Empty ids from doubled or trailing ';' are skipped.
                if (category == null || category.isEmpty()) continue;
                sBuilder.append("c.categories ").append(not).append("like ").append(DatabaseUtils.sqlEscapeString("%;" + category + ";%")).append(separator);
            }
            // Removes the separator appended after the last category.
            sBuilder.setLength(sBuilder.length() - separator.length());
            sBuilder.append(")");
            if(filter.inGroupCondition == 2) sBuilder.append("))");
        }
        sBuilder.append(")");

        if (!TextUtils.isEmpty(sBuilder.toString()))
            condition += sBuilder.toString();
        return condition;
    }

    /**
     * Selects clients matching getStatisticsCondition. When the appointment type matters and the
     * count is non-zero, it joins each client's latest non-deleted booking start and sorts newest
     * first, which drops clients with no such booking. An income filter then re-sorts the loaded
     * list in memory by getSumIncome, highest first.
     */
    public List<ClientSynchEntity> getList(StatisticsSynchEntity statistics) {
        String condition = " where " + getStatisticsCondition(statistics);
        boolean isAppointmentTypeAll = statistics.getAppointmentType() == StatisticsSynchEntity.APPOINTMENT_DOES_NOT_MATTER || statistics.getAppointmentsCount() == 0;
        String sortingType = isAppointmentTypeAll ? "" : " order by ot.mxstart desc";
        String sql = isAppointmentTypeAll ? "select " + getSelectQueryColumns("c") + " from clients c " : "select " + getSelectQueryColumns("c") + " from clients c inner join " +
                " (select cb.clientId, max(b.startDt) as mxstart from client_booking cb inner join bookings b on (b.id = cb.bookingId AND b.status != -1) group by cb.clientId order by mxstart desc) " +
                "ot on c.id=ot.clientId ";
        sql += condition + sortingType;
        List<ClientSynchEntity> results = runListQuery(sql, null, this::getFilledEntity);

        for (StatisticsSynchEntity.StatisticsReportFilter filter : statistics.getFilters()) {
            if (filter.getFilterType() == StatisticsSynchEntity.FILTER_BY_CLIENT_INCOME) {
                Collections.sort(results, (first, second) -> {
                    double firstIncome = first.getSumIncome();
                    double secondIncome = second.getSumIncome();
                    return Double.compare(secondIncome, firstIncome);
                });
            }
        }

        return results;
    }

    /**
     * Returns the WHERE body, without "where", for the report queries. It starts from non-deleted
     * clients and the category groups, then appends booking-status, service, booking-count, income
     * and custom-field conditions in that order. The report date window and filter values reach
     * the booking subqueries through BookingDA.getStatisticsWhere on alias b.
     */
    public String getStatisticsCondition(StatisticsSynchEntity statistics) {
        String condition = "";
        String categoriesFilter = getClientFilterByCategories(statistics);
        if (!TextUtils.isEmpty(categoriesFilter))
            condition = " c.status != -1  AND " + categoriesFilter;
        else
            condition = " c.status != -1 ";

        int appointmentType = statistics.getAppointmentType();
        int appointmentsCount = statistics.getAppointmentsCount();
        int subjectType = statistics.getSubjectType();
        String status = "";
        boolean isNoBookings = false;
        // New-client reports require a single booking of any non-deleted status and switch to the
        // first-booking logic below.
        if (subjectType == StatisticsSynchEntity.SUBJECT_CLIENTS && statistics.getSubSubjectType() == StatisticsSynchEntity.CLIENT_TYPE_NEW) {
            isNoBookings = true;
            status = "status !=-1";
            appointmentsCount = 1;
        }

        HashMap<Integer, String> filters = StatisticsServices.getFilterValues(statistics);
        String qFilter = BookingDA.getStatisticsWhere(statistics.getQueryFilterFrom(), statistics.getQueryFilterTo(), filters, "b");

        // Type 4 adds no status condition. Every other type selects clients through the status
        // list set below, and type 1 negates it into "not in", keeping clients without such
        // bookings. A non-zero extra start date narrows the bookings considered.
        if (appointmentType != 4) {
            if (!isNoBookings) {
                if (appointmentType == 2) {
                    status = "status = 1000";
                } else if (appointmentType == 0) {
                    status = "status in (0, 1000)";
                } else if (appointmentType == 1) {
                    status = "status in (0, 10, 1000)";
                } else if (appointmentType == 3) {
                    status = "status = 0";
                }
            }

            boolean isNot = appointmentType == 1;
            String q = " select id from bookings b where " + status + (statistics.getExtraClientDateStart() != 0 ? (" and startDt > " + statistics.getExtraClientDateStart()) : "");
            condition += " and c.id " + (isNot ? " not " : "") + " in ( select distinct clientId from client_booking  where bookingId in (" + q + "))";
        }

        // A service filter restricts clients to those with bookings for it; only when no service
        // filter is set does the new-client branch run.
        if (statistics.getExtraClientFilter().length() > 0) {
            HashMap<Integer, String> bkFilters = new HashMap<>();
            bkFilters.put(StatisticsSynchEntity.FILTER_BY_SERVICE, statistics.getExtraClientFilter());
            String qFilterExtra = BookingDA.getStatisticsWhere(0, 0, bkFilters);
            String q = " select id from bookings where " + qFilterExtra;
            condition += " and c.id in ( select distinct clientId from client_booking  where bookingId in (" + q + "))";
        } else if (isNoBookings) {
            String q = " select id from bookings b where " + status + " AND " + qFilter;
            condition += " and c.id in ( select distinct clientId from client_booking  where bookingId in (" + q + "))";

            //недозаписями считаем пустые и прошедшие нулевые (на MAX_VALUE_TICKS не дозаписавшимися)
            String qExclude = " select id from bookings where " + status + " AND " + BookingDA.getStatisticsWhere(DateUtils.getMaxNonScheduledTicks() + 1, statistics.getQueryFilterFrom(), new HashMap<>());
            condition += " and c.id not in ( select distinct clientId from client_booking where bookingId in (" + qExclude + "))";
        }

        // Builds the count comparison here; the suffix check below may replace it.
        String appCountCondition = getCountCondition(appointmentsCount, statistics.getAppointmentCountSuffix());
        if (!isNoBookings) {
            if (appointmentsCount == 0) {
                // A zero count only adds a condition with suffix 2, exactly zero, which keeps
                // clients with no client_booking rows at all.
                if (statistics.getAppointmentCountSuffix() == 2) {
                    condition += " and c.id not in ( select cb.clientId from client_booking cb)";
                }
            } else {
                String not = "";
                // "At most N" is rewritten as "not among clients with at least N + 1 bookings", so
                // clients with no counted bookings are kept; N = 3 excludes counts of 4 and more.
                // Only bookings with status 0 or 1000 inside the report filter are counted.
                if (statistics.getAppointmentCountSuffix() == 1) {
                    not = "c.id not in";
                    appCountCondition = " >= " + (appointmentsCount + 1);
                } else {
                    not = "c.id in";
                }

                String clientsCountBooking = " (select cb.clientId, count(cb.id) as cnt from client_booking cb inner join bookings b on b.id = cb.bookingId where b.status in (0, 1000) and " +
                        (qFilter) + " group by cb.clientId) AS CC ";
                condition += " and " + not + " " +
                        "( select CC.clientId from " + clientsCountBooking + " where CC.cnt " + appCountCondition + " )";
            }
        }

        // Each income filter adds its own condition, so several combine with AND.
        for (StatisticsSynchEntity.StatisticsReportFilter filter : statistics.getFilters()) {
            if (filter.getFilterType() == StatisticsSynchEntity.FILTER_BY_CLIENT_INCOME) {
                condition += getClientIncomeFilter(filter.getValue());
            }
        }

        condition += getCustomFiltersStatement(StatisticsServices.getFilterValues(statistics));

        return condition;
    }

    /**
     * Maps the suffix to a comparison and appends the count: 1 gives "<=", 2 gives "=", and
     * anything else gives ">=". For example, (3, 2) returns "=3".
     */
    private String getCountCondition(int appointmentsCount, int suffix) {
        String appCountCondition = "";
        String appCountSuffix = "";
        if (suffix == 1) appCountCondition = "<=";
        else if (suffix == 2) appCountCondition = "=";
        else appCountCondition = ">=";
        appCountSuffix = "" + appointmentsCount;
        appCountCondition += appCountSuffix;
        return appCountCondition;
    }

    /**
     * Keeps clients whose summed income over status-1000 bookings satisfies condition, which is
     * pasted after CI.clientIncome and so must be a comparison such as "> 500".
     */
    private String getClientIncomeFilter(String condition) {
        return " and c.id in ( select CI.clientId from (select cb.clientId, sum(bk.income) as clientIncome from client_booking cb inner join bookings bk on bk.id = cb.bookingId where bk.status == 1000 group by cb.clientId) as CI where CI.clientIncome " + condition + " )";
    }

     /**
      * Filter keys of 20000 and above are custom-field filters whose field id is key % 20000; for
      * example, 20007 targets field 7. Date fields go through BookingDA.getDateFilter, and the
      * others use a contains test on value. A value starting with '^' turns the membership into
      * "not in".
      */
     private static String getCustomFiltersStatement(HashMap<Integer, String> filterValues) {
        StringBuilder sb = new StringBuilder();
        List<Pair<Integer, String>> custFilterValues = new ArrayList<>();
        for (Integer key : filterValues.keySet()) {
            if (key >= 20000) {
                custFilterValues.add(Pair.create(key % 20000, filterValues.get(key)));
            }
        }

        if (custFilterValues.size() == 0) return "";

        for (Pair<Integer, String> value : custFilterValues) {
            CustomFieldEntity field = CustomFieldsService.getClientFieldsHash().get(value.first);
            if(field != null && field.fldType == CustomFieldEntity.FLD_TYPE_DATE) {
                sb.append(" and c.id in (select objId from custom_field_values where fldId=").append(value.first)
                        .append(BookingDA.getDateFilter(value.second, "value")).append(")");
            } else {
                sb.append(" and c.id " + (!TextUtils.isEmpty(value.second) && value.second.startsWith("^") ? "not in" : "in") + " (select objId from custom_field_values where fldId=").append(value.first)
                        .append(BookingDA.addContainsStatement(value.second, "value", true)).append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Non-deleted clients without an appeal who have a non-deleted booking starting after
     * timeFrom, ordered by name.
     */
    public List<ClientSynchEntity> getClientsWithoutAppealInBookings(long timeFrom){
        String qBookings = " select id from bookings where status != -1 and startDt > " + timeFrom;
        String qClientsFromBookings = " c.id in (select distinct clientId from client_booking where bookingId in (" + qBookings + "))";
        String query = getSelectQuery() +
                " where (c.appeal is null or c.appeal = '') and c.status != -1 AND " + qClientsFromBookings +
                " order by c.name ";
        return runListQuery(query, null, this::getFilledEntity);
    }

    /**
     * Returns every row, deleted clients included.
     */
    public List<ClientSynchEntity> getAll() {
        String query = getSelectQuery();
        return runListQuery(query + "  ", null, this::getFilledEntity);
    }

    /**
     * Combines an FTS prefix match with a LIKE on phone or custom values through UNION, which
     * drops duplicate rows. The limit sits after the UNION and so caps the combined result; a
     * limit below 1 means no cap.
     */
    public List<ClientSynchEntity> getAllClientsByRawText(String constraint, int limit) {
        String sql = getSelectQuery() +
                " join client_search cs on cs.docid = c.rowid where (client_search MATCH ?) AND c.status != -1";
        String limitClause = limit < 1 ? "" : " LIMIT " + limit;
        return runListQuery(sql + " UNION " + getSelectQuery() + " where (c.phone like ? or c.custom_values like ? ) AND c.status != -1 " + limitClause,
                new String[]{constraint.toLowerCase() + "*", "%"+constraint+"%", "%"+constraint+"%"}, this::getFilledEntity);
    }

    /**
     * Builds a conversation list. For each non-deleted client it takes the latest message timed
     * before now that either has errorCode 0 or is from the last day. It merges these with the
     * device's recent SMS by phone and sorts newest first. A device entry replaces the stored one
     * only when it is strictly newer.
     */
    public List<ClientMessageInfo> lastMessagesClients(){
        long currentTimeMillis = System.currentTimeMillis();
        String messageFilter = " and time < " + currentTimeMillis + " and (errorCode=0 or time >" + DateUtils.addDays(currentTimeMillis, -1) + ") ";
        List<ClientMessageInfo> clientsInDB = runListQuery("Select c.id, c.name, c.phone, c.pipes, msg.id, msg.value, msg.mSendInfo, msg.time, msg.incoming, msg.packId, msg.status, msg.errorCode from \n" +
                "\n" +
                "(select m.contactId, m.id, m.value, m.mSendInfo, m.time, m.incoming, m.packId, m.status, m.errorCode from messages m inner join \n" +
                "( select contactId, max(time) maxTime from messages where status != -1 " + messageFilter + " group by contactId) x on m.contactId=x.contactId and m.time=x.maxTime) msg\n" +
                "\n" +
                "inner join clients c on msg.contactId=c.id where c.status != -1 order by msg.time desc, msg.id asc LIMIT 5000 ", null, cursor -> {
            ClientMessageInfo item = new ClientMessageInfo();
            item.clientId = cursor.getString(0);
            item.clientName = cursor.getString(1);
            item.clientPhone = cursor.getString(2);
            item.clientPrefPipe = cursor.getInt(3);
            item.messageId = cursor.getString(4);
            item.messageText = cursor.getString(5);
            item.sendInfo = cursor.getString(6);
            item.time = cursor.getLong(7);
            item.isIncoming = (cursor.getInt(8) != 0);
            item.packId = cursor.getInt(9);
            item.setStatus(cursor.getInt(10));
            item.errorCode = cursor.getInt(11);
            return item;
        });
        // Keyed by phone. Rows arrive newest first, so when clients share a phone, the later row,
        // which holds the older message, is the one left in the map.
        HashMap<String, ClientMessageInfo> phoneMap = new HashMap<>();

        for (ClientMessageInfo messageInfo : clientsInDB) {
            phoneMap.put(messageInfo.clientPhone, messageInfo);
        }

        List<ClientMessageInfo> nativeItems = PhoneUtils.getLastSmsInfos(DBTools.getContext(), 100, 30);
        for (ClientMessageInfo nativeItem : nativeItems) {
            ClientMessageInfo info = phoneMap.get(nativeItem.clientPhone);
            if(info == null || info.time < nativeItem.time){
                phoneMap.put(nativeItem.clientPhone, nativeItem);
            }
        }
        ArrayList<ClientMessageInfo> nativeClients = new ArrayList<>();
        nativeClients.addAll(phoneMap.values());
        // Sorts descending by time; Collections.sort is stable, so equal times keep the HashMap
        // iteration order.
        Collections.sort(nativeClients, (o1, o2) -> (o1.time > o2.time? -1 : (o1.time == o2.time? 0 : 1)));

        return nativeClients;
    }

    /**
     * Picks, per non-deleted client, the newest message whose status is outside the excluded list,
     * ordered oldest first and capped at limit. Its targetTime must fall within the last three
     * days up to now. A contact whose newest eligible message lies outside that window yields
     * nothing, because the time match and the window are checked on the same row.
     */
    public List<ClientMessageInfo> getMessagesClientsToSend(int limit){
        long currentTimeMillis = System.currentTimeMillis();
        String sql = "Select c.id, c.name, c.phone, c.pipes, msg.id, msg.value, msg.mSendInfo, msg.time, msg.incoming, msg.packId, msg.status, msg.errorCode from \n" +
                "\n" +
                "(select m.contactId, m.id, m.value, m.mSendInfo, m.time, m.incoming, m.packId, m.status, m.errorCode from messages m inner join \n" +
                "( select contactId, max(time) maxTime from messages where status not in (-1,4,5,6,9,10) group by contactId) x on m.contactId=x.contactId " +
                " and m.time=x.maxTime and m.status not in (-1,4,5,6,9,10) and m.targetTime > " + (currentTimeMillis - 3 * 86400000) +
                " and m.targetTime<=" + currentTimeMillis +
                ") msg\n" +
                "\n" +
                "inner join clients c on msg.contactId=c.id where c.status != -1 order by msg.time asc, msg.id asc LIMIT " + limit;

        return runListQuery(sql, null, cursor -> {
            ClientMessageInfo item = new ClientMessageInfo();
            item.clientId = cursor.getString(0);
            item.clientName = cursor.getString(1);
            item.clientPhone = cursor.getString(2);
            item.clientPrefPipe = cursor.getInt(3);
            item.messageId = cursor.getString(4);
            item.messageText = cursor.getString(5);
            item.sendInfo = cursor.getString(6);
            item.time = cursor.getLong(7);
            item.isIncoming = (cursor.getInt(8) != 0);
            item.packId = cursor.getInt(9);
            item.setStatus(cursor.getInt(10));
            item.errorCode = cursor.getInt(11);
            return item;
        });
    }

    /**
     * Like getMessagesClientsToSend, but takes each client's earliest message under a shorter
     * excluded-status list and requires its targetTime to lie in the future.
     */
    public List<ClientMessageInfo> getMessagesNoEventClientsToSend(int limit){
        long currentTimeMillis = System.currentTimeMillis();
        String sql = "Select c.id, c.name, c.phone, c.pipes, msg.id, msg.value, msg.mSendInfo, msg.time, msg.incoming, msg.packId, msg.status, msg.errorCode from \n" +
                "\n" +
                "(select m.contactId, m.id, m.value, m.mSendInfo, m.time, m.incoming, m.packId, m.status, m.errorCode from messages m inner join \n" +
                "( select contactId, min(time) minTime from messages where status not in (-1,4,5,6) group by contactId) x on m.contactId=x.contactId " +
                " and m.time=x.minTime and m.status not in (-1,4,5,6) and m.targetTime > " + currentTimeMillis +
                ") msg\n" +
                "\n" +
                "inner join clients c on msg.contactId=c.id where c.status != -1 order by msg.time asc, msg.id asc LIMIT " + limit;

        return runListQuery(sql, null, cursor -> {
            ClientMessageInfo item = new ClientMessageInfo();
            item.clientId = cursor.getString(0);
            item.clientName = cursor.getString(1);
            item.clientPhone = cursor.getString(2);
            item.clientPrefPipe = cursor.getInt(3);
            item.messageId = cursor.getString(4);
            item.messageText = cursor.getString(5);
            item.sendInfo = cursor.getString(6);
            item.time = cursor.getLong(7);
            item.isIncoming = (cursor.getInt(8) != 0);
            item.packId = cursor.getInt(9);
            item.setStatus(cursor.getInt(10));
            item.errorCode = cursor.getInt(11);
            return item;
        });
    }

    /**
     * Maps a client_search docid back to its client row.
     */
    public ClientSynchEntity getByRowId(long rowid){
        return runSingleQuery(getSelectQuery() + " where c.rowid=?", new String[]{"" + rowid}, this::getFilledEntity);
    }

    /**
     * Resets any client or message whose pipes value is -2 or not among
     * MessageServices.getAllChannels: clients get -1 and messages the settings value, and both are
     * marked changed = 1. The two updates run in one execute call.
     */
    public void correctClientPipes() {
        execute(db -> {
            execSQL(db, "update clients set changed = 1, pipes = -1 where pipes = -2 or pipes not in (" + TextUtilsExt.join(MessageServices.getAllChannels(), ",")+ ") ");
            execSQL(db, "update messages set changed = 1, pipes = " + MessageServices.getPipesFromSettings() + " where pipes = -2 or pipes not in (" + TextUtilsExt.join(MessageServices.getAllChannels(), ",")+ ") ");
        });
    }

    /**
     * Substring match on the raw extras text, non-deleted clients only.
     */
    public List<ClientSynchEntity> getByExtras(String extrasId) {
        return runListQuery(getSelectQuery() + " where extras like ? and status != -1",
                new String[]{"%" + extrasId + "%"}, this::getFilledEntity);
    }

    /**
     * Every non-empty social must occur in socials, as an AND of LIKE tests. With none given, or
     * all empty, it returns an empty list without querying.
     */
    public List<ClientSynchEntity> getBySocials(String[] socials) {
        if(socials != null && socials.length != 0) {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> params = new ArrayList<>();
            for (String social : socials) {
                if (!TextUtils.isEmpty(social)) {
                    sb.append("socials like ? and ");
                    params.add("%" + social + "%");
                }
            }
            if(!sb.isEmpty()) {
                // Cuts the trailing "and " so the clause ends with a complete test.
                sb.setLength(sb.length() - 4);
                return runListQuery(getSelectQuery() + " where " + sb.toString() + " and status != -1 ", params.toArray(new String[0]), this::getFilledEntity);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Clients with at least one non-deleted bonus created before timeLimit, deleted clients
     * included.
     */
    public List<ClientSynchEntity> getWithExpiredBonuses(long timeLimit) {
        return runListQuery(getSelectQuery() + " where id in (select bon.clientId from bonuses bon where bon.status != -1 and bon.created < " + timeLimit + ")", null, this::getFilledEntity);
    }

    /**
     * Rows with a non-empty email column or extras containing a "tg" key, deleted clients
     * included.
     */
    public List<ClientSynchEntity> getClientsWithOldEmail() {
        return runListQuery(getSelectQuery() + " where (email is not null and email != '') or extras like '%\"tg\":%' ", null, this::getFilledEntity);
    }

    /**
     * Includes deleted clients; insertOrUpdate is where a created value of 0 is filled from the
     * first booking.
     */
    public List<ClientSynchEntity> getClientsToCorrectCreatedStamp() {
        return runListQuery(getSelectQuery() + " where created=0", null, this::getFilledEntity);
    }

    /**
     * Needs at least two ids and matches rows whose custom_values text contains either of the
     * first two.
     */
    public List<ClientSynchEntity> getWithCustomFields(String[] fieldsIds) {
        return runListQuery(getSelectQuery() + " where  (custom_values like ? or custom_values like ?)",
                new String[]{"%" + fieldsIds[0] + "%", "%" + fieldsIds[1] + "%"}, this::getFilledEntity);
    }

    /**
     * Non-deleted clients linked to the note through note_relations, ordered by name; an empty id
     * returns an empty list.
     */
    public List<ClientSynchEntity> getClientsForNote(String noteId) {
        if(TextUtils.isEmpty(noteId)) return new ArrayList<>();
        String query = getSelectQuery() + " inner join note_relations nr on c.id=nr.entityId where c.status != -1 and nr.noteId=? order by c.name";
        return runListQuery(query, new String[]{noteId}, this::getFilledEntity);
    }
}

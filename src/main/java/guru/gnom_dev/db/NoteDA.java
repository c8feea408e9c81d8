/*
 * Stores notes in SQLite as sync entities. Alongside them it keeps a note_relations table that
 * links each note to other entity ids, and an FTS4 note_search table indexed by the notes rowid.
 * insertOrUpdate is the write path: in one transaction it merges each note, upserts its row,
 * rewrites its relation rows and reads back its rowid. Then, if nothing failed, it may start the
 * sync service and refreshes the search index with those rowids. Readers skip status -1, match
 * categories by a semicolon-wrapped id, and do text search by joining note_search on docid =
 * rowid.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.List;

public class NoteDA extends BaseSynchDA<NoteSynchEntity>
{
    /**
     * Returns a fresh instance on each call; nothing is cached.
     */
    public static NoteDA getInstance() {
        return new NoteDA();
    }

    @Override
    public String getTablename(){
        return "notes";
    }

    /**
     * Left empty because the notes, note_relations and note_search tables are created only when
     * upgradeTableTo runs for version 1100.
     */
    @Override
    protected void createTable(SQLiteDatabase writeDatabase) {

    }

    @Override
    protected void dropTable() {
        super.dropTable();
        // note_search is cleared as well, since its docids point at notes rowids that no longer
        // exist once the notes data is dropped.
        execute(db -> execSQL(db, "delete from note_search"));
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase writeDatabase, int newVersion) {
        // Version 1100 drops any existing notes table and rebuilds all three tables, so older note
        // rows are discarded, not migrated. The unique index on (noteId, entityId) is what lets
        // the INSERT OR REPLACE in saveLinkedMap update a link's type instead of adding a second
        // row.
        if (newVersion == 1100) {
            execSQL(writeDatabase, "drop table if exists notes");
            execSQL(writeDatabase, "create table notes (id text primary key, title text, body text, categories text, employeeIds text, created integer, edited integer, creator integer, editor integer, linkedData text, extras text, status integer, changed integer, rowversion integer, initialjson text)");
            execSQL(writeDatabase, "create index notes_Idx1 on notes(status, categories, edited)");
            execSQL(writeDatabase, "create table note_relations (id INTEGER PRIMARY KEY AUTOINCREMENT, noteId text, entityId text, type integer)");
            execSQL(writeDatabase, "create UNIQUE index note_relations_Idx0 on note_relations(noteId, entityId)");
            execSQL(writeDatabase, "create virtual table note_search using fts4 (title, body)");
        }
    }

    @Override
    protected String getSelectQuery() {
        return getSelectQuery("");
    }

    private String getSelectQuery(String etAlias) {
        // A non-empty alias column is appended after initialjson, at cursor index 15.
        // getFilledEntity reads only indexes 0 to 14, so it ignores that column.
        final String aliasstr = TextUtils.isEmpty(etAlias) ? "" : ", " + etAlias;
        return "Select " + getSelectQueryColumns("n") + aliasstr + " from notes n ";
    }

    private String getSelectQueryColumns(String alias) {
        // This column order fixes the cursor indexes that getFilledEntity reads: rowid comes first
        // at index 0, and the changed column is not selected.
        return alias + ".rowid," +
               alias + ".id," +
               alias + ".title," +
               alias + ".body," +
               alias + ".categories," +
               alias + ".employeeIds," +
               alias + ".created," +
               alias + ".edited," +
               alias + ".creator," +
               alias + ".editor," +
               alias + ".linkedData," +
               alias + ".extras," +
               alias + ".status," +
               alias + ".rowversion," +
               alias + ".initialjson";
    }


    @Override
    public NoteSynchEntity getById(String id) {
        if (id == null) return null;

        return runSingleQuery(getSelectQuery() + " where id = ? ", new String[] {id}, this::getFilledEntity);
    }

    public List<NoteSynchEntity> getAll() {
        return runListQuery(getSelectQuery() + " where status != -1 order by edited desc", null, this::getFilledEntity);
    }

    public List<NoteSynchEntity> getByCategory(int categoryId) {
        // Categories are stored wrapped in semicolons, so for categoryId 5 the pattern "%;5;%"
        // matches ";3;5;" but not ";15;". Unlike getAll, this uses status > -1, which also
        // excludes any status below -1.
        return runListQuery(getSelectQuery() + " where status > -1 and categories like ? order by edited desc", new String[]{"%;" + categoryId + ";%"}, this::getFilledEntity);
    }

    @Override
    protected NoteSynchEntity getFilledEntity(Cursor cursor) {
        final NoteSynchEntity entity = new NoteSynchEntity();
        // These indexes follow getSelectQueryColumns exactly; adding or reordering a column there
        // needs the same change here.
        entity.rowid = cursor.getLong(0);
        entity.id = cursor.getString(1);
        entity.title = cursor.getString(2);
        entity.body = cursor.getString(3);
        entity.categories = cursor.getString(4);
        entity.employeeIds = cursor.getString(5);
        entity.created = cursor.getLong(6);
        entity.edited = cursor.getLong(7);
        entity.creatorId = cursor.getInt(8);
        entity.editorId = cursor.getInt(9);
        entity.linkedData = cursor.getString(10);
        entity.setExtras(cursor.getString(11));
        entity.status = cursor.getInt(12);
        entity.rowVersion = cursor.getLong(13);
        entity.initialJson = cursor.getString(14);
        return entity;
    }

    @Override
    public void insertOrUpdate(List<NoteSynchEntity> list, Boolean isNewEntityFromServer)
    {
        // Null or empty input returns before any database work, so the sync service is not started
        // and the search index is untouched.
        if (list == null || list.size() == 0) return;
        // Single-element arrays let the lambda pass results back out, since captured locals must
        // be effectively final.
        boolean[] changed = new boolean[1];
        boolean[] failed = new boolean[1];
        execute(db ->
        {
            prepareForUpdate(db, isNewEntityFromServer);
            final long currentMillis = System.currentTimeMillis();
            try(SQLiteStatement stmt = compileStatement(db,
                    "INSERT OR REPLACE INTO notes (id, title, body, categories, employeeIds, created, edited, creator, editor, linkedData, extras, status, changed, rowversion, initialjson) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                 SQLiteStatement stmtRel = compileStatement(db,
                         "INSERT OR REPLACE INTO note_relations (id, noteId, entityId, type) values(NULL, ?, ?, ?)");
                 SQLiteStatement delRelStmt = compileStatement(db,
                         "DELETE from note_relations where noteId = ?");
                 SQLiteStatement getRowIdStmt = compileStatement(db,
                         "select rowid from notes where id=?"))
            {
                beginTransaction(db);
                for (NoteSynchEntity e: list)
                {
                    // A note without an id is treated as new. It gets a generated id, and created
                    // and edited are set in seconds (millis / 1000), while rowVersion below uses
                    // milliseconds.
                    if (TextUtils.isEmpty(e.id)) {
                        e.initWithUID();
                        e.created = currentMillis/1000L;
                        e.edited = e.created;
                        setInitialJson(e);
                    }

                    // The merge result is stored as the changed column. The sync service is wanted
                    // only for local writes (isNewEntityFromServer null) whose result is 1, and
                    // one such note sets the flag for the whole batch.
                    int changedRowVer = getMergedEntity(e, isNewEntityFromServer);
                    changed[0] = changed[0] || (isNewEntityFromServer == null && changedRowVer == 1);

                    stmt.bindString(1, e.id);
                    setNullableStringParam(stmt, 2, e.title);
                    setNullableStringParam(stmt, 3, e.body);
                    setNullableStringParam(stmt, 4, e.categories);
                    setNullableStringParam(stmt, 5, e.employeeIds);
                    stmt.bindLong(6, e.created);
                    stmt.bindLong(7, e.edited);
                    stmt.bindLong(8, e.creatorId);
                    stmt.bindLong(9, e.editorId);
                    setNullableStringParam(stmt, 10, e.linkedData);
                    setNullableStringParam(stmt, 11, e.getExtras());
                    stmt.bindLong(12, e.status);
                    stmt.bindLong(13, changedRowVer);
                    // Any positive merge result stamps a new rowVersion, the current time in
                    // milliseconds, before it is bound.
                    if (changedRowVer > 0) {
                        e.rowVersion = currentMillis;
                    }
                    stmt.bindLong(14, e.rowVersion);
                    // initialJson is refreshed for local writes and for new server entities, but
                    // kept as it is when isNewEntityFromServer is false.
                    if (isNewEntityFromServer == null || isNewEntityFromServer) {
                        setInitialJson(e);
                    }
                    setNullableStringParam(stmt, 15, e.initialJson);
                    stmt.execute();
                    // Bindings are cleared so that no value from one note stays bound for the
                    // next.
                    stmt.clearBindings();
                    saveLinkedMap(stmtRel, delRelStmt, e);

                    // rowid is read back after the write because the REPLACE may give the row a
                    // new rowid. updateOrInsertSearchNotes uses e.rowid as the note_search docid.
                    getRowIdStmt.bindString(1, e.id);
                    e.rowid = getRowIdStmt.simpleQueryForLong();
                    getRowIdStmt.clearBindings();
                }
                setTransactionSuccessful(db);
            } catch (Exception ex) {
                // Any exception marks the batch failed and is logged, and the finally block ends
                // the transaction without it being marked successful.
                failed[0] = true;
                ErrorServices.save(ex);
            } finally {
                endTransaction(db);
            }
        });
        // A rolled back write neither starts the sync nor updates the search index.
        if (failed[0]) return;
        if (changed[0]) {
            DataSynchService.start(getContext());
        }
        // Runs in its own transaction after the notes transaction has ended: deleted notes are
        // removed from note_search and the rest are upserted.
        updateOrInsertSearchNotes(list);
    }

    private void updateOrInsertSearchNotes(List<NoteSynchEntity> list)
    {
        if (list == null) return;
        execute(db ->
        {
            beginTransaction(db);
            try(SQLiteStatement stmt = compileStatement(db,
                    "Insert OR Replace into note_search (docid, title, body) values (?, ?, ?)");
                SQLiteStatement smtDelete = compileStatement(db,
                        "delete from note_search where docid = ?"))
            {
                for (NoteSynchEntity e : list) {
                    // A deleted note's rowid is removed from the index instead of being reindexed,
                    // so text searches stop matching it.
                    if (e.status == NoteSynchEntity.STATUS_DELETED){
                        smtDelete.bindLong(1, e.rowid);
                        smtDelete.execute();
                        smtDelete.clearBindings();
                        continue;
                    }
                    stmt.bindLong(1, e.rowid);
                    // Title and body are lowercased as they are indexed, to match the lowercased
                    // query built in getNotesByRawText and getNotesByTextAndCategory.
                    stmt.bindString(2, TextUtilsExt.toLowerCase(e.title));
                    stmt.bindString(3, TextUtilsExt.toLowerCase(e.body));
                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    private void saveLinkedMap(SQLiteStatement bkStmt, SQLiteStatement delStmt, NoteSynchEntity e) {
        // Deleting a note removes all of its relation rows. Otherwise each linked id is upserted,
        // and rows for ids no longer linked are then removed by deleteMissingLinkedEntities.
        if (e.status == NoteSynchEntity.STATUS_DELETED){
            delStmt.bindString(1, e.id);
            delStmt.execute();
            delStmt.clearBindings();
        } else {
            List<Pair<String, Integer>> map = e.getLinkedIds();
            if (map != null) for (Pair<String, Integer> p : map) {
                bkStmt.bindString(1, e.id);
                bkStmt.bindString(2, p.first);
                bkStmt.bindLong(3, p.second);
                bkStmt.execute();
                bkStmt.clearBindings();
            }
            deleteMissingLinkedEntities(e);
        }
    }

    @Override
    public Class<NoteSynchEntity> getEntityClass() {
        return NoteSynchEntity.class;
    }

    public void updateExtras(String id, String extras) {
        // Sets changed = 1 directly, bypassing insertOrUpdate, so no merge, rowVersion stamp or
        // sync start happens here.
        execute(db -> execSQL(db, "update " + getTablename() + " set changed = 1, extras = ? where id = ? ", new String[]{extras, id}));
    }

    public List<BaseSynchEntity> getChangedNotes() {
        // Only rows with changed = 2 are returned; status -1 rows are included because the filter
        // is >= -1.
        return runListQuery(getSelectQuery() + " where status >= -1 and changed = 2", null, this::getFilledEntity);
    }

    public List<NoteSynchEntity> getNotesByRawText(String text, int maxQuantity) {
        // Null or empty text returns null, not an empty list.
        if (TextUtils.isEmpty(text)) return null;
        // The input becomes one quoted FTS4 phrase with a prefix star. For example, Red"car
        // becomes "red car*", which matches "red" followed by a word starting with "car". Double
        // quotes are replaced by spaces so they cannot close the phrase early.
        String textForNS = "\"" + text.toLowerCase().replace('"', ' ') + "*\"";
        return runListQuery(getSelectQuery() + " join note_search ns on ns.docid = n.rowid where (note_search MATCH ?) AND n.status != -1 LIMIT " + maxQuantity,
                            new String[]{textForNS}, this::getFilledEntity);
    }

    public List<NoteSynchEntity> getNotesByTextAndCategory(String text, int categoryId, int maxQuantity) {
        if (TextUtils.isEmpty(text)) return null;
        String textForNS = "\"" + text.toLowerCase().replace('"', ' ') + "*\"";
        // Uses the same phrase as getNotesByRawText, narrowed by the semicolon-wrapped category
        // pattern that getByCategory uses.
        return runListQuery(getSelectQuery() + " join note_search ns on ns.docid = n.rowid where (note_search MATCH ?) AND n.categories like ? AND n.status != -1 LIMIT " + maxQuantity,
                            new String[]{textForNS, "%;" + categoryId + ";%"}, this::getFilledEntity);
    }

    public List<NoteSynchEntity> getByLinked(String entityId) {
        if (TextUtils.isEmpty(entityId)) {
            return new ArrayList<>();
        }
        // Returns the notes linked to the entity through note_relations, newest edit first. The
        // unique index allows one relation row per note and entity, so no note repeats.
        return runListQuery(getSelectQuery() + " inner join note_relations nr on n.id=nr.noteId where n.status != -1 and nr.entityId=? order by n.edited desc",
                                                    new String[]{entityId}, this::getFilledEntity);
    }

    public List<String> getNoteIdsByLinked(String entityId) {
        if (TextUtils.isEmpty(entityId)) {
            return new ArrayList<>();
        }
        // Uses the same join and order as getByLinked but returns only the note ids.
        return runListQuery("Select n.id from notes n inner join note_relations nr on n.id=nr.noteId where n.status != -1 and nr.entityId=? order by n.edited desc",
                new String[]{entityId}, cur -> cur.getString(0));
    }

    public void deleteMissingLinkedEntities(NoteSynchEntity entity) {
        if (entity == null || TextUtils.isEmpty(entity.id)) {
            return;
        }

        execute(db -> {
            // A null linked list is treated as empty, so every relation row for the note is then
            // deleted.
            List<Pair<String, Integer>> linkedEntities = entity.getLinkedIds();
            if (linkedEntities == null) {
                linkedEntities = new ArrayList<>();
            }

            List<String> entityIdsInNoteRelations = getEntityIdsInNoteRelations(entity.id, db);

            // вычисляем, какие entityId есть в note_relations, но отсутствуют в linkedEntities
            List<String> missingEntityIds = new ArrayList<>();
            // For example, relation rows for A, B and C with linked ids A and C leave only B
            // missing, so only the B row is deleted. This nested scan costs relation rows times
            // linked ids.
            for (String entityId: entityIdsInNoteRelations) {
                boolean isMissing = true;
                for (Pair<String, Integer> pair : linkedEntities) {
                    if (pair.first.equals(entityId)) {
                        isMissing = false;
                        break;
                    }
                }
                if (isMissing) {
                    missingEntityIds.add(entityId);
                }
            }

            // удаляем записи из note_relations для отсутствующих entityId
            for (String entityId : missingEntityIds) {
                deleteEntityForNoteAndEntityId(entity.id, entityId, db);
            }
        });
    }

    // Метод для получения всех entityId из таблицы note_relations, соответствующих заданному noteId
    private List<String> getEntityIdsInNoteRelations(String noteId, SQLiteDatabase db) {
        List<String> entityIds = new ArrayList<>();
        Cursor cursor = db.query("note_relations", new String[]{"entityId"}, "noteId = ?", new String[]{noteId}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column index is looked up on each row, and a row is skipped only if entityId
                // is not in the cursor.
                int entityIdIndex = cursor.getColumnIndex("entityId");
                if (entityIdIndex >= 0) {
                    entityIds.add(cursor.getString(entityIdIndex));
                }
            }
            cursor.close();
        }
        return entityIds;
    }

    // Метод для удаления записи из note_relations по noteId и entityId
    private void deleteEntityForNoteAndEntityId(String noteId, String entityId, SQLiteDatabase db) {
        db.delete("note_relations", "noteId = ? AND entityId = ?", new String[]{noteId, entityId});
    }

    public void deleteEntityForNote(String entityId, String noteId) {
        execute(sqLiteDatabase -> {
            // SQLite matches column names case-insensitively, so entityid and noteid here refer to
            // the entityId and noteId columns.
            sqLiteDatabase.delete("note_relations", "entityid = ? AND noteid = ?", new String[]{entityId, noteId});
            sqLiteDatabase.close();
        });
    }
}

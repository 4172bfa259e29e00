/*
 * Reads and writes the landscape_showcase table and its child landscape_group table in a Room
 * database. Every insert, update and delete runs in its own transaction through an adapter or
 * shared statement built once in the constructor. getShowcaseWithGroups reads one showcase row,
 * then loads the groups whose showcase_id matches it with a second query inside the same
 * transaction and attaches them as a list. Booleans are stored as 0/1 and each group's
 * LocalGroupInfo as a string from GroupEntityTypeConverter, so the bind and read code for each
 * table must stay in step.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;

public final class ShowcaseDao_Impl implements ShowcaseDao {
    private final RoomDatabase __db;

    /**
     * Each of the four adapters couples a fixed SQL statement with a bind() that maps an entity's
     * fields to its placeholders in order.
     */
    private final EntityInsertionAdapter<ShowcaseEntity> __insertionAdapterOfShowcaseEntity;

    private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

    private final EntityDeletionOrUpdateAdapter<ShowcaseEntity> __updateAdapterOfShowcaseEntity;

    private final EntityDeletionOrUpdateAdapter<GroupEntity> __updateAdapterOfGroupEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ShowcaseDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfShowcaseEntity = new EntityInsertionAdapter<ShowcaseEntity>(__db) {
            @Override
            public String createQuery() {
                // The versionTimestamp field is stored in the column named timestamp;
                // getShowcaseWithGroups reads it back from that same column.
                return "INSERT OR REPLACE INTO `landscape_showcase` (`id`,`timestamp`,`group_count`,`is_first_load`,`version_check_timestamp`,`server_json`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement,
                             ShowcaseEntity value) {
                // The showcase id is bound exactly as given, unlike the group insert, which turns
                // 0 into NULL.
                supportSQLiteStatement.bindLong(1, value.id);
                if (value.versionTimestamp == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, value.versionTimestamp);
                }
                supportSQLiteStatement.bindLong(3, value.groupCount);
                final int _tmp;
                _tmp = value.isFirstLoad ? 1 : 0;
                supportSQLiteStatement.bindLong(4, _tmp);
                supportSQLiteStatement.bindLong(5, value.versionCheckTimestamp);
                if (value.serverJson == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, value.serverJson);
                }
            }
        };
        this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite assign a new rowid
                // when id is an INTEGER PRIMARY KEY; a non-zero id such as 7 is written as 7 and,
                // under OR REPLACE, overwrites any conflicting row.
                return "INSERT OR REPLACE INTO `landscape_group` (`id`,`group_id`,`showcase_id`,`server_json`,`local_json`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, GroupEntity value) {
                supportSQLiteStatement.bindLong(1, value.id);
                supportSQLiteStatement.bindLong(2, value.groupId);
                supportSQLiteStatement.bindLong(3, value.showcaseId);
                if (value.serverJson == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, value.serverJson);
                }
                final String _tmp;
                // LocalGroupInfo is serialized to a string here; a null result becomes SQL NULL,
                // and the reader parses the column back with localGroupInfoFromString.
                _tmp = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
                if (_tmp == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, _tmp);
                }
            }
        };
        this.__updateAdapterOfShowcaseEntity = new EntityDeletionOrUpdateAdapter<ShowcaseEntity>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT matches the row by id; when no row has that id nothing changes
                // and no error is raised, and a constraint violation aborts just this statement.
                return "UPDATE OR ABORT `landscape_showcase` SET `id` = ?,`timestamp` = ?,`group_count` = ?,`is_first_load` = ?,`version_check_timestamp` = ?,`server_json` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement,
                             ShowcaseEntity value) {
                supportSQLiteStatement.bindLong(1, value.id);
                if (value.versionTimestamp == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, value.versionTimestamp);
                }
                supportSQLiteStatement.bindLong(3, value.groupCount);
                final int _tmp;
                _tmp = value.isFirstLoad ? 1 : 0;
                supportSQLiteStatement.bindLong(4, _tmp);
                supportSQLiteStatement.bindLong(5, value.versionCheckTimestamp);
                if (value.serverJson == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, value.serverJson);
                }
                // Placeholder 7 is the WHERE key; id is bound both as the new value and as the
                // match key, so an update never moves a row to a different id.
                supportSQLiteStatement.bindLong(7, value.id);
            }
        };
        this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                // Same shape as the showcase update: the last placeholder is the id to match,
                // bound again from the same field.
                return "UPDATE OR ABORT `landscape_group` SET `id` = ?,`group_id` = ?,`showcase_id` = ?,`server_json` = ?,`local_json` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, GroupEntity value) {
                supportSQLiteStatement.bindLong(1, value.id);
                supportSQLiteStatement.bindLong(2, value.groupId);
                supportSQLiteStatement.bindLong(3, value.showcaseId);
                if (value.serverJson == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, value.serverJson);
                }
                final String _tmp;
                _tmp = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
                if (_tmp == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, _tmp);
                }
                supportSQLiteStatement.bindLong(6, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Names only landscape_showcase; this statement itself removes no landscape_group
                // rows.
                final String _query = "DELETE FROM landscape_showcase";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final ShowcaseEntity... showcaseEntity) {
        __db.assertNotSuspendingTransaction();
        // Wrapping the varargs insert in one transaction makes the call all-or-nothing: if any
        // entity fails, endTransaction rolls back the ones already inserted.
        __db.beginTransaction();
        try {
            __insertionAdapterOfShowcaseEntity.insert(showcaseEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final GroupEntity... groupEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfGroupEntity.insert(groupEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final ShowcaseEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle() runs the UPDATE for the entity; its affected-row count is not passed back
            // to the caller.
            __updateAdapterOfShowcaseEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final GroupEntity item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfGroupEntity.handle(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and handed back in the finally
        // block after endTransaction, so it is returned for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public Showcase getShowcaseWithGroups() {
        // LIMIT 1 means at most one showcase is returned, whatever the number of rows in the
        // table.
        final String _sql = "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Both the showcase query and the group query run inside this transaction, so the attached
        // groups are read from the same database state as the showcase row.
        __db.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
            try {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfVersionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "group_count");
                final int _cursorIndexOfIsFirstLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "is_first_load");
                final int _cursorIndexOfVersionCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "version_check_timestamp");
                final int _cursorIndexOfServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "server_json");
                // Maps each showcase id read to the list its groups will be added to; this first
                // pass over the cursor only creates the empty lists.
                final LongSparseArray<ArrayList<GroupEntity>> _collectionGroups = new LongSparseArray<ArrayList<GroupEntity>>();
                while (_cursor.moveToNext()) {
                    // A NULL id gives no key, so such a row gets no groups.
                    if (!_cursor.isNull(_cursorIndexOfId)) {
                        final long _tmpKey;
                        _tmpKey = _cursor.getLong(_cursorIndexOfId);
                        ArrayList<GroupEntity> _tmpGroup = _collectionGroups.get(_tmpKey);
                        if (_tmpGroup == null) {
                            _tmpGroup = new ArrayList<GroupEntity>();
                            _collectionGroups.put(_tmpKey, _tmpGroup);
                        }
                    }
                }
                // Rewinds the cursor after the key pass; the row itself is then read with
                // moveToFirst.
                _cursor.moveToPosition(-1);
                // Fills the lists held in the map in place, so the lists looked up below already
                // contain their groups.
                __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_collectionGroups);
                final Showcase _result;
                // An empty table yields null rather than a Showcase with no entity.
                if (_cursor.moveToFirst()) {
                    final ShowcaseEntity _tmpShowcase;
                    // The entity is left null only when all six columns are NULL; if any one has a
                    // value, the others are read as the cursor returns them, so a NULL group_count
                    // next to a present id reads as 0 on Android's SQLite cursor.
                    if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfVersionTimestamp) && _cursor.isNull(_cursorIndexOfGroupCount) && _cursor.isNull(_cursorIndexOfIsFirstLoad) && _cursor.isNull(_cursorIndexOfVersionCheckTimestamp) && _cursor.isNull(_cursorIndexOfServerJson))) {
                        _tmpShowcase = new ShowcaseEntity();
                        _tmpShowcase.id = _cursor.getLong(_cursorIndexOfId);
                        _tmpShowcase.versionTimestamp = _cursor.getString(_cursorIndexOfVersionTimestamp);
                        _tmpShowcase.groupCount = _cursor.getInt(_cursorIndexOfGroupCount);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsFirstLoad);
                        _tmpShowcase.isFirstLoad = _tmp != 0;
                        _tmpShowcase.versionCheckTimestamp = _cursor.getLong(_cursorIndexOfVersionCheckTimestamp);
                        _tmpShowcase.serverJson = _cursor.getString(_cursorIndexOfServerJson);
                    }  else  {
                        _tmpShowcase = null;
                    }
                    ArrayList<GroupEntity> _tmpGroupsCollection = null;
                    if (!_cursor.isNull(_cursorIndexOfId)) {
                        final long _tmpKey_1;
                        _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                        _tmpGroupsCollection = _collectionGroups.get(_tmpKey_1);
                    }
                    // A showcase with no group rows gets an empty list, so groups is non-null
                    // whenever a Showcase is returned.
                    if (_tmpGroupsCollection == null) {
                        _tmpGroupsCollection = new ArrayList<GroupEntity>();
                    }
                    _result = new Showcase();
                    _result.entity = _tmpShowcase;
                    _result.groups = _tmpGroupsCollection;
                } else  {
                    _result = null;
                }
                // Marked successful before returning; the finally blocks then close the cursor,
                // release the statement and end the transaction, in that order.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    private void __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(
            final LongSparseArray<ArrayList<GroupEntity>> _map) {
        // No keys means no query, and the lists stay as they are.
        if (_map.isEmpty()) {
            return;
        }
        // query in batches when there are more keys than one statement may bind
        if(_map.size() > 999) {
            // Keys are copied into chunks of at most 999, and each chunk is fetched by a recursive
            // call that takes the single-query path; 2500 keys become calls with 999, 999 and 502
            // keys. The chunk maps hold the same list objects, so results land in the caller's
            // map.
            LongSparseArray<ArrayList<GroupEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<GroupEntity>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<GroupEntity>>(999);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One placeholder is appended per key, so three keys give IN (?,?,?), and each key is then
        // bound in map order starting at index 1.
        _stringBuilder.append("SELECT `id`,`group_id`,`showcase_id`,`server_json`,`local_json` FROM `landscape_group` WHERE `showcase_id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // Looked up without throwing so a missing key column returns quietly; the other column
            // lookups below do throw.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "showcase_id");
            // stop if the key column is not found
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
            final int _cursorIndexOfShowcaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "showcase_id");
            final int _cursorIndexOfServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "server_json");
            final int _cursorIndexOfLocalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "local_json");
            while(_cursor.moveToNext()) {
                final long _tmpKey;
                if (!_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // Rows whose showcase_id is NULL or not among the requested keys are skipped.
                    final ArrayList<GroupEntity> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final GroupEntity _item_1;
                        _item_1 = new GroupEntity();
                        // id is read as an int, while groupId and showcaseId are read as longs.
                        _item_1.id = _cursor.getInt(_cursorIndexOfId);
                        _item_1.groupId = _cursor.getLong(_cursorIndexOfGroupId);
                        _item_1.showcaseId = _cursor.getLong(_cursorIndexOfShowcaseId);
                        _item_1.serverJson = _cursor.getString(_cursorIndexOfServerJson);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfLocalJson);
                        // The stored string is turned back into a LocalGroupInfo by the same
                        // converter that wrote it.
                        _item_1.localInfo = GroupEntityTypeConverter.localGroupInfoFromString(_tmp);
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }
}

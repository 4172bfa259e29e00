/*
 * Stores and reads LandscapeInfoEntity rows in the landscape table of a Room database. insertAll
 * writes every passed entity in one transaction with an INSERT OR REPLACE statement whose eight
 * placeholders are bound in column order; getAll reads every row back, mapping columns by name.
 * Booleans travel as 0/1 integers and both orientation infos as strings produced and parsed by
 * LandscapeInfoEntityConverter, so the bind code and the read code must change together when a
 * column is added or renamed.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class LandscapeDao_Impl implements LandscapeDao {
    private final RoomDatabase __db;

    /**
     * Pairs the INSERT statement text with bind(), which fills its placeholders from one entity
     * per row.
     */
    private final EntityInsertionAdapter<LandscapeInfoEntity> __insertionAdapterOfLandscapeInfoEntity;

    public LandscapeDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLandscapeInfoEntity = new EntityInsertionAdapter<LandscapeInfoEntity>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a row that collides on a unique or primary-key constraint is
                // deleted and the new one inserted, so inserting an existing landscape again
                // overwrites it instead of failing.
                return "INSERT OR REPLACE INTO `landscape` (`landscape_id`,`is_new`,`is_notified`,`is_reload_pending`,`timestamp`,`portrait_info`,`landscape_info`,`files_expiration_gmt`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement,
                             LandscapeInfoEntity value) {
                // bindString does not accept null, so a null id is written as SQL NULL through
                // bindNull.
                if (value.landscapeId == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, value.landscapeId);
                }
                final int _tmp;
                // true is stored as 1 and false as 0; getAll reads any non-zero value back as
                // true.
                _tmp = value.isNew ? 1 : 0;
                supportSQLiteStatement.bindLong(2, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isNotified ? 1 : 0;
                supportSQLiteStatement.bindLong(3, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isReloadPending ? 1 : 0;
                supportSQLiteStatement.bindLong(4, _tmp_2);
                supportSQLiteStatement.bindLong(5, value.timestamp);
                final String _tmp_3;
                // The converter's string goes to column 6; a null result is stored as NULL, and
                // getAll hands the column's string back to orientationInfoFromString.
                _tmp_3 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.portraitOrientationInfo);
                if (_tmp_3 == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, _tmp_3);
                }
                final String _tmp_4;
                _tmp_4 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.landscapeOrientationInfo);
                if (_tmp_4 == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, _tmp_4);
                }
                supportSQLiteStatement.bindLong(8, value.filesExpirationGmt);
            }
        };
    }

    @Override
    public void insertAll(final LandscapeInfoEntity... landscapeInfoEntity) {
        __db.assertNotSuspendingTransaction();
        // All entities of one call share a transaction: if binding or inserting any of them
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back every row of
        // the call. With three entities and a failure on the second, none is stored.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLandscapeInfoEntity.insert(landscapeInfoEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<LandscapeInfoEntity> getAll() {
        final String _sql = "SELECT * FROM landscape";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs the query without a cancellation signal; the cursor is closed in the finally block
        // below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each index is resolved by column name, not position, and an absent column throws, so
            // a schema missing one of these eight columns fails before any row is read.
            final int _cursorIndexOfLandscapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_id");
            final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new");
            final int _cursorIndexOfIsNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "is_notified");
            final int _cursorIndexOfIsReloadPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_reload_pending");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfPortraitOrientationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "portrait_info");
            final int _cursorIndexOfLandscapeOrientationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_info");
            final int _cursorIndexOfFilesExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "files_expiration_gmt");
            // Pre-sized to the row count; an empty table gives an empty list, never null.
            final List<LandscapeInfoEntity> _result = new ArrayList<LandscapeInfoEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LandscapeInfoEntity _item;
                _item = new LandscapeInfoEntity();
                _item.landscapeId = _cursor.getString(_cursorIndexOfLandscapeId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsNew);
                _item.isNew = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsNotified);
                _item.isNotified = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsReloadPending);
                _item.isReloadPending = _tmp_2 != 0;
                _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfPortraitOrientationInfo);
                _item.portraitOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_tmp_3);
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfLandscapeOrientationInfo);
                _item.landscapeOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_tmp_4);
                _item.filesExpirationGmt = _cursor.getLong(_cursorIndexOfFilesExpirationGmt);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement back to Room happen even when mapping
            // a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}

/*
 * Persists appdata_files rows, each pairing a relative file path with an expiration time string,
 * in the Room database passed to the constructor. The constructor builds two statement adapters,
 * one holding the insert SQL and one the delete SQL, and each binds entity fields to its
 * placeholders. insert and delete each run one adapter inside their own transaction, and
 * getAllFileEntities reads every row back through a cursor. The three methods share the one
 * database handle and need no particular call order.
 */
package yo.lib.model.appdata;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AppdataDao_Impl implements AppdataDao {
   private final RoomDatabase __db;

   private final EntityInsertionAdapter<AppdataFileEntity> __insertionAdapterOfAppdataFileEntity;

   private final EntityDeletionOrUpdateAdapter<AppdataFileEntity> __deletionAdapterOfAppdataFileEntity;

   public AppdataDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfAppdataFileEntity = new EntityInsertionAdapter<AppdataFileEntity>(__db) {
         @Override
         public String createQuery() {
            // OR REPLACE makes a second insert with an existing file_path overwrite that row, so
            // registering a path again updates its expiration instead of failing on the primary
            // key.
            return "INSERT OR REPLACE INTO `appdata_files` (`file_path`,`expiration_gmt`) VALUES (?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
            // Null fields are bound as SQL NULL rather than skipped, so placeholder positions 1
            // and 2 always line up with the two columns.
            if (value.filePath == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.filePath);
            }
            if (value.expirationGmt == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.expirationGmt);
            }
         }
      };
      this.__deletionAdapterOfAppdataFileEntity = new EntityDeletionOrUpdateAdapter<AppdataFileEntity>(__db) {
         @Override
         public String createQuery() {
            // Rows are matched on file_path alone; the entity's expiration value plays no part in
            // which row is removed.
            return "DELETE FROM `appdata_files` WHERE `file_path` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
            if (value.filePath == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.filePath);
            }
         }
      };
   }

   @Override
   public void insert(AppdataFileEntity appData) {
      __db.assertNotSuspendingTransaction();
      // If the adapter throws, setTransactionSuccessful is skipped, so endTransaction rolls the
      // insert back instead of committing it.
      __db.beginTransaction();
      try {
         __insertionAdapterOfAppdataFileEntity.insert(appData);
         __db.setTransactionSuccessful();
      } finally {
         __db.endTransaction();
      }
   }

   @Override
   public void delete(AppdataFileEntity appData) {
      __db.assertNotSuspendingTransaction();
      __db.beginTransaction();
      try {
         // Deleting an entity whose path has no row changes nothing and raises no error.
         __deletionAdapterOfAppdataFileEntity.handle(appData);
         __db.setTransactionSuccessful();
      } finally {
         __db.endTransaction();
      }
   }

   @Override
   public List<AppdataFileEntity> getAllFileEntities() {
      final String _sql = "SELECT * from appdata_files";
      // Zero arguments because the query has no placeholders; the statement is returned to Room's
      // pool by release in the finally block.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      __db.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
         // Columns are located by name, so a result missing either column throws instead of
         // reading the wrong field.
         final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
         final int _cursorIndexOfExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_gmt");
         // An empty table yields an empty list, never null.
         final List<AppdataFileEntity> _result = new ArrayList<AppdataFileEntity>(_cursor.getCount());
         while(_cursor.moveToNext()) {
            final AppdataFileEntity _item;
            _item = new AppdataFileEntity();
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item.filePath = _tmpFilePath;
            final String _tmpExpirationGmt;
            _tmpExpirationGmt = _cursor.getString(_cursorIndexOfExpirationGmt);
            _item.expirationGmt = _tmpExpirationGmt;
            _result.add(_item);
         }
         return _result;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }
}

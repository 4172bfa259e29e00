package yo.lib.model.database;

import android.os.Build;

import androidx.room.b.g_2;
import androidx.room.l;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.appdata.AppdataDao_Impl;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseDao_Impl;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OptionsDatabase_Impl extends OptionsDatabase {
  private volatile LocationDao _locationDao;

  private volatile ShowcaseDao _showcaseDao;

  private volatile LandscapeDao _landscapeDao;

  private volatile AppdataDao _appdataDao;

  @Override
  protected androidx.k.a.c_2 createOpenHelper(androidx.room.a_2 configuration) {
    // The schema version is 5. Changing any table, column or index requires raising it together
    // with both hashes and providing a migration, otherwise opening an existing file fails.
    final l openHelper = new l(configuration, new l.a_2(5) {
      @Override
      public void createAllTables(androidx.k.a.b_2 _db) {
        _db.c("CREATE TABLE IF NOT EXISTS `location` (`locationId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`locationId`))");
        _db.c("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_locationId` ON `location` (`locationId`)");
        _db.c("CREATE TABLE IF NOT EXISTS `landscape_showcase` (`id` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, `group_count` INTEGER NOT NULL, `is_first_load` INTEGER NOT NULL, `version_check_timestamp` INTEGER NOT NULL, `server_json` TEXT, PRIMARY KEY(`id`))");
        // Each group row belongs to one showcase row. Deleting a showcase deletes its groups,
        // while updates to the showcase id are not propagated.
        _db.c("CREATE TABLE IF NOT EXISTS `landscape_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `group_id` INTEGER NOT NULL, `showcase_id` INTEGER NOT NULL, `server_json` TEXT NOT NULL, `local_json` TEXT NOT NULL, FOREIGN KEY(`showcase_id`) REFERENCES `landscape_showcase`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.c("CREATE INDEX IF NOT EXISTS `idx_showcase_id` ON `landscape_group` (`showcase_id`)");
        // group_id is unique across all showcases, so the same group_id cannot be stored under two
        // showcase_id values.
        _db.c("CREATE UNIQUE INDEX IF NOT EXISTS `idx_group_id` ON `landscape_group` (`group_id`)");
        _db.c("CREATE TABLE IF NOT EXISTS `landscape` (`landscape_id` TEXT NOT NULL, `is_new` INTEGER NOT NULL, `is_notified` INTEGER NOT NULL, `is_reload_pending` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `portrait_info` TEXT, `landscape_info` TEXT, `files_expiration_gmt` INTEGER NOT NULL, PRIMARY KEY(`landscape_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `appdata_files` (`file_path` TEXT NOT NULL, `expiration_gmt` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        _db.c("CREATE UNIQUE INDEX IF NOT EXISTS `index_appdata_files_file_path` ON `appdata_files` (`file_path`)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored under row id 42 must match the identity hash passed to the open helper
        // below. A mismatch means the file holds a different schema than this class expects.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24b45b46a1a070ecfcadcf8d52676582')");
      }

      @Override
      public void dropAllTables(androidx.k.a.b_2 _db) {
        _db.c("DROP TABLE IF EXISTS `location`");
        _db.c("DROP TABLE IF EXISTS `landscape_showcase`");
        _db.c("DROP TABLE IF EXISTS `landscape_group`");
        _db.c("DROP TABLE IF EXISTS `landscape`");
        _db.c("DROP TABLE IF EXISTS `appdata_files`");
        // Registered callbacks are notified after the tables are dropped, so they see the emptied
        // database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.k.a.b_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.k.a.b_2 _db) {
        // The connection is stored before the invalidation tracker is initialised and before the
        // callbacks run, so both can use it.
        mDatabase = _db;
        _db.c("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.k.a.b_2 _db) {
        androidx.room.b.c_2.a(_db);
      }

      @Override
      protected l.b_2 onValidateSchema(androidx.k.a.b_2 _db) {
        // Every expected column, foreign key and index listed here must agree exactly with
        // createAllTables. A difference in type, nullability or primary-key position makes
        // validation report the table as mismatched.
        final HashMap<String, g_2.a_2> _columnsLocation = new HashMap<String, g_2.a_2>(2);
        _columnsLocation.put("locationId", new g_2.a_2("locationId", "TEXT", true, 1, null, 1));
        _columnsLocation.put("json", new g_2.a_2("json", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysLocation = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesLocation = new HashSet<g_2.d_2>(1);
        _indicesLocation.add(new g_2.d_2("index_location_locationId", true, Arrays.asList("locationId")));
        final g_2 _infoLocation = new g_2("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final g_2 _existingLocation = g_2.a(_db, "location");
        // Validation stops at the first mismatching table and returns its expected and found
        // structure, so the remaining tables are not checked.
        if (! _infoLocation.equals(_existingLocation)) {
          return new l.b_2(false, "location(yo.lib.model.location.database.LocationEntity).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, g_2.a_2> _columnsLandscapeShowcase = new HashMap<String, g_2.a_2>(6);
        _columnsLandscapeShowcase.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLandscapeShowcase.put("timestamp", new g_2.a_2("timestamp", "TEXT", true, 0, null, 1));
        _columnsLandscapeShowcase.put("group_count", new g_2.a_2("group_count", "INTEGER", true, 0, null, 1));
        _columnsLandscapeShowcase.put("is_first_load", new g_2.a_2("is_first_load", "INTEGER", true, 0, null, 1));
        _columnsLandscapeShowcase.put("version_check_timestamp", new g_2.a_2("version_check_timestamp", "INTEGER", true, 0, null, 1));
        // server_json is the only nullable column of landscape_showcase, matching the missing NOT
        // NULL in its CREATE statement.
        _columnsLandscapeShowcase.put("server_json", new g_2.a_2("server_json", "TEXT", false, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysLandscapeShowcase = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesLandscapeShowcase = new HashSet<g_2.d_2>(0);
        final g_2 _infoLandscapeShowcase = new g_2("landscape_showcase", _columnsLandscapeShowcase, _foreignKeysLandscapeShowcase, _indicesLandscapeShowcase);
        final g_2 _existingLandscapeShowcase = g_2.a(_db, "landscape_showcase");
        if (! _infoLandscapeShowcase.equals(_existingLandscapeShowcase)) {
          return new l.b_2(false, "landscape_showcase(yo.lib.model.landscape.cache.ShowcaseEntity).\n"
                  + " Expected:\n" + _infoLandscapeShowcase + "\n"
                  + " Found:\n" + _existingLandscapeShowcase);
        }
        final HashMap<String, g_2.a_2> _columnsLandscapeGroup = new HashMap<String, g_2.a_2>(5);
        _columnsLandscapeGroup.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLandscapeGroup.put("group_id", new g_2.a_2("group_id", "INTEGER", true, 0, null, 1));
        _columnsLandscapeGroup.put("showcase_id", new g_2.a_2("showcase_id", "INTEGER", true, 0, null, 1));
        _columnsLandscapeGroup.put("server_json", new g_2.a_2("server_json", "TEXT", true, 0, null, 1));
        _columnsLandscapeGroup.put("local_json", new g_2.a_2("local_json", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysLandscapeGroup = new HashSet<g_2.b_2>(1);
        // The two action strings must match the DDL: CASCADE on delete and NO ACTION on update.
        _foreignKeysLandscapeGroup.add(new g_2.b_2("landscape_showcase", "CASCADE", "NO ACTION",Arrays.asList("showcase_id"), Arrays.asList("id")));
        final HashSet<g_2.d_2> _indicesLandscapeGroup = new HashSet<g_2.d_2>(2);
        _indicesLandscapeGroup.add(new g_2.d_2("idx_showcase_id", false, Arrays.asList("showcase_id")));
        _indicesLandscapeGroup.add(new g_2.d_2("idx_group_id", true, Arrays.asList("group_id")));
        final g_2 _infoLandscapeGroup = new g_2("landscape_group", _columnsLandscapeGroup, _foreignKeysLandscapeGroup, _indicesLandscapeGroup);
        final g_2 _existingLandscapeGroup = g_2.a(_db, "landscape_group");
        if (! _infoLandscapeGroup.equals(_existingLandscapeGroup)) {
          return new l.b_2(false, "landscape_group(yo.lib.model.landscape.cache.GroupEntity).\n"
                  + " Expected:\n" + _infoLandscapeGroup + "\n"
                  + " Found:\n" + _existingLandscapeGroup);
        }
        final HashMap<String, g_2.a_2> _columnsLandscape = new HashMap<String, g_2.a_2>(8);
        _columnsLandscape.put("landscape_id", new g_2.a_2("landscape_id", "TEXT", true, 1, null, 1));
        _columnsLandscape.put("is_new", new g_2.a_2("is_new", "INTEGER", true, 0, null, 1));
        _columnsLandscape.put("is_notified", new g_2.a_2("is_notified", "INTEGER", true, 0, null, 1));
        _columnsLandscape.put("is_reload_pending", new g_2.a_2("is_reload_pending", "INTEGER", true, 0, null, 1));
        _columnsLandscape.put("timestamp", new g_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsLandscape.put("portrait_info", new g_2.a_2("portrait_info", "TEXT", false, 0, null, 1));
        _columnsLandscape.put("landscape_info", new g_2.a_2("landscape_info", "TEXT", false, 0, null, 1));
        _columnsLandscape.put("files_expiration_gmt", new g_2.a_2("files_expiration_gmt", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysLandscape = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesLandscape = new HashSet<g_2.d_2>(0);
        final g_2 _infoLandscape = new g_2("landscape", _columnsLandscape, _foreignKeysLandscape, _indicesLandscape);
        final g_2 _existingLandscape = g_2.a(_db, "landscape");
        if (! _infoLandscape.equals(_existingLandscape)) {
          return new l.b_2(false, "landscape(yo.lib.model.landscape.cache.LandscapeInfoEntity).\n"
                  + " Expected:\n" + _infoLandscape + "\n"
                  + " Found:\n" + _existingLandscape);
        }
        final HashMap<String, g_2.a_2> _columnsAppdataFiles = new HashMap<String, g_2.a_2>(2);
        _columnsAppdataFiles.put("file_path", new g_2.a_2("file_path", "TEXT", true, 1, null, 1));
        _columnsAppdataFiles.put("expiration_gmt", new g_2.a_2("expiration_gmt", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysAppdataFiles = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesAppdataFiles = new HashSet<g_2.d_2>(1);
        _indicesAppdataFiles.add(new g_2.d_2("index_appdata_files_file_path", true, Arrays.asList("file_path")));
        final g_2 _infoAppdataFiles = new g_2("appdata_files", _columnsAppdataFiles, _foreignKeysAppdataFiles, _indicesAppdataFiles);
        final g_2 _existingAppdataFiles = g_2.a(_db, "appdata_files");
        if (! _infoAppdataFiles.equals(_existingAppdataFiles)) {
          return new l.b_2(false, "appdata_files(yo.lib.model.appdata.AppdataFileEntity).\n"
                  + " Expected:\n" + _infoAppdataFiles + "\n"
                  + " Found:\n" + _existingAppdataFiles);
        }
        return new l.b_2(true, null);
      }

      @Override
      public void onPostMigrate(androidx.k.a.b_2 _db) {
      }
    }, "24b45b46a1a070ecfcadcf8d52676582", "17a83a9a9407034bc239ddb7f871a7d9");
    // The helper is built from the file name and the callback taken from the configuration, with
    // Room's open helper acting as the schema callback.
    final androidx.k.a.c_2.b_2 _sqliteConfig = androidx.k.a.c_2.b_2.a(configuration.b)
            .a(configuration.c)
            .a(openHelper)
            .a();
    final androidx.k.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.g_2 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These table names must list every table the DAOs observe. A table left out here would never
    // trigger invalidation for queries that read it.
    return new androidx.room.g_2(this, _shadowTablesMap, _viewTables, "location","landscape_showcase","landscape_group","landscape","appdata_files");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking writes and a VACUUM, so calling it from the main thread is rejected.
    super.assertNotMainThread();
    final androidx.k.a.b_2 _db = super.getOpenHelper().b();
    // Deferred foreign-key checks need API 21 or later. Older devices switch enforcement off
    // entirely for the wipe and back on in the finally block.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.c("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Defers the foreign-key checks to commit time. This lets landscape_showcase be deleted
        // before landscape_group without a mid-transaction violation, and both tables are empty by
        // the time of the commit.
        _db.c("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.c("DELETE FROM `location`");
      _db.c("DELETE FROM `landscape_showcase`");
      _db.c("DELETE FROM `landscape_group`");
      _db.c("DELETE FROM `landscape`");
      _db.c("DELETE FROM `appdata_files`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Restores enforcement even when a delete throws, so the connection is never left with
      // foreign keys off.
      if (!_supportsDeferForeignKeys) {
        _db.c("PRAGMA foreign_keys = TRUE");
      }
      // Runs after the transaction ends, so the checkpoint folds the deletions from the
      // write-ahead log into the main file before VACUUM can shrink it.
      _db.b("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped whenever one is still open on
      // this connection.
      if (!_db.d()) {
        _db.c("VACUUM");
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    // Double-checked lazy creation. The volatile field makes a DAO built under the lock visible to
    // threads that read it without locking, and at most one instance is ever created per database.
    // The other DAO getters follow the same pattern.
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public ShowcaseDao showcaseDao() {
    if (_showcaseDao != null) {
      return _showcaseDao;
    } else {
      synchronized(this) {
        if(_showcaseDao == null) {
          _showcaseDao = new ShowcaseDao_Impl(this);
        }
        return _showcaseDao;
      }
    }
  }

  @Override
  public LandscapeDao landscapeDao() {
    if (_landscapeDao != null) {
      return _landscapeDao;
    } else {
      synchronized(this) {
        if(_landscapeDao == null) {
          _landscapeDao = new LandscapeDao_Impl(this);
        }
        return _landscapeDao;
      }
    }
  }

  @Override
  public AppdataDao appdataDao() {
    if (_appdataDao != null) {
      return _appdataDao;
    } else {
      synchronized(this) {
        if(_appdataDao == null) {
          _appdataDao = new AppdataDao_Impl(this);
        }
        return _appdataDao;
      }
    }
  }
}

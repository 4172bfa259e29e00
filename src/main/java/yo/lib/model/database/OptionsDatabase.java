/*
 * Holds the single Room database stored in options.db and exposes one DAO per table group. init
 * must be called once before geti, which returns null until then, and a second init throws an
 * Error. initializeDatabase builds the instance with four migrations that each raise the schema by
 * one version, so an older file is upgraded step by step in order when Room opens it.
 */
package yo.lib.model.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import rs.lib.DebugLog;
import rs.lib.SystemContext;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.location.database.LocationDao;

public abstract class OptionsDatabase extends RoomDatabase {
    private static final String LOG_TAG = "OptionsDatabase";
    private static OptionsDatabase ourInstance;


    /**
     * Returns the shared instance without creating it; callers that run before init get null.
     */
    public static OptionsDatabase geti() {
        return ourInstance;
    }

    public abstract LocationDao locationDao();

    public abstract ShowcaseDao showcaseDao();

    public abstract LandscapeDao landscapeDao();

    public abstract AppdataDao appdataDao();

    public static void init() {
        // Without this check a second call would replace ourInstance with a new database object
        // for the same file.
        if (ourInstance != null) throw new Error("Already initialized");
        initializeDatabase();
    }

    private static void initializeDatabase() {
        long start = System.currentTimeMillis();
        final String fileName = "options.db";
        DebugLog.logDebugFormatted(LOG_TAG, "initializeDatabase: %s ...", fileName);
        ourInstance = Room.databaseBuilder(SystemContext.getInstance().getContext(), OptionsDatabase.class, fileName)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                // the host's options sync counts and stores locations on the main thread
                .allowMainThreadQueries()
                .build();
        DebugLog.logDebugFormatted(LOG_TAG, "initializeDatabase: finished in time %d ms", System.currentTimeMillis() - start);
    }

    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            String createShowcaseTable = "CREATE TABLE landscape_showcase (" +
                    "id INTEGER NOT NULL, " +
                    "timestamp TEXT NOT NULL, " +
                    "group_count INTEGER NOT NULL, " +
                    "is_first_load INTEGER NOT NULL, " +
                    "version_check_timestamp INTEGER NOT NULL, " +
                    "PRIMARY KEY(`id`))";
            database.execSQL(createShowcaseTable);
            // landscape_group rows belong to one showcase through showcase_id, and the id column
            // is filled by SQLite when a row is inserted.
            String createGroupTable = "CREATE TABLE landscape_group (" +
                    "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "group_id INTEGER NOT NULL, " +
                    "showcase_id INTEGER NOT NULL, " +
                    "server_json TEXT NOT NULL, " +
                    "local_json TEXT NOT NULL, " +
                    "FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) " +
                    " ON DELETE CASCADE)";
            database.execSQL(createGroupTable);
            // The plain index serves lookups of groups by showcase, while the unique index on
            // group_id lets each group id appear only once across all showcases.
            database.execSQL("CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)");
            database.execSQL("CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            String createTableQuery = "CREATE TABLE IF NOT EXISTS landscape ("
                    + "landscape_id TEXT NOT NULL, is_new INTEGER NOT NULL, is_notified INTEGER NOT NULL,"
                    + " is_reload_pending INTEGER NOT NULL, timestamp INTEGER NOT NULL,"
                    + " portrait_info TEXT, landscape_info TEXT, files_expiration_gmt INTEGER NOT NULL,"
                    + " PRIMARY KEY(landscape_id))";
            database.execSQL(createTableQuery);
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            String createTableQuery = "CREATE TABLE IF NOT EXISTS appdata_files ("
                    + "file_path TEXT NOT NULL,"
                    + " expiration_gmt TEXT NOT NULL,"
                    + " PRIMARY KEY(file_path))";
            database.execSQL(createTableQuery);
            database.execSQL("CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adding a nullable column keeps existing showcase rows, and server_json is NULL in
            // each of them.
            String createTableQuery = "ALTER TABLE landscape_showcase " +
                    " ADD COLUMN server_json TEXT";
            database.execSQL(createTableQuery);
        }
    };
}

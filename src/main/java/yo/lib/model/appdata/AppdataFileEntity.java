/*
 * Room row of appdata_files, keyed by file_path, which is also uniquely indexed. Both columns
 * default to empty strings, so a new row meets @NonNull before it is filled in.
 */
package yo.lib.model.appdata;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A downloaded appdata file (or directory) under files/appdata and the GMT date, in
 * DateUtil.parseDateAlt form, after which it may be purged.
 */
@Entity(tableName = "appdata_files", indices = {@Index(value = "file_path", unique = true)})
public class AppdataFileEntity {
	@NonNull
	@PrimaryKey
	@ColumnInfo(name = "file_path")
	public String filePath = "";

	@NonNull
	@ColumnInfo(name = "expiration_gmt")
	public String expirationGmt = "";
}

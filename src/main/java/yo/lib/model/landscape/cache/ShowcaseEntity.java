/*
 * Room row of landscape_showcase. Its id is set by the caller, not generated, and GroupEntity rows
 * refer to it through showcase_id.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The stored showcase row. serverJson holds the server's whole answer the showcase was built from.
 */
@Entity(tableName = "landscape_showcase")
public class ShowcaseEntity {
	@PrimaryKey
	public long id;

	/**
	 * Stored in the column named timestamp.
	 */
	@NonNull
	@ColumnInfo(name = "timestamp")
	public String versionTimestamp = "";

	@ColumnInfo(name = "group_count")
	public int groupCount;

	@ColumnInfo(name = "is_first_load")
	public boolean isFirstLoad;

	/**
	 * A long, unlike the string version time.
	 */
	@ColumnInfo(name = "version_check_timestamp")
	public long versionCheckTimestamp;

	@ColumnInfo(name = "server_json")
	public String serverJson;

	@Override
	public String toString() {
		return "id=" + id + ", versionTimestamp=" + versionTimestamp + ", groupCount=" + groupCount
				+ ", isFirstLoad=" + isFirstLoad + ", versionCheckTimestamp=" + versionCheckTimestamp;
	}
}

/*
 * Room row of landscape_group. Each group points at its showcase row through showcase_id, and the
 * cascade removes a showcase's groups when that row is deleted. local_json goes through
 * GroupEntityTypeConverter, so LocalGroupInfo is stored as json text.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * A stored showcase group. serverInfo is not stored in this row: it is restored from the showcase's
 * server json (or from serverJson of older rows).
 */
@Entity(tableName = "landscape_group",
		foreignKeys = @ForeignKey(entity = ShowcaseEntity.class, parentColumns = "id", childColumns = "showcase_id", onDelete = ForeignKey.CASCADE),
		indices = {@Index(name = "idx_showcase_id", value = "showcase_id"), @Index(name = "idx_group_id", value = "group_id", unique = true)})
@TypeConverters(GroupEntityTypeConverter.class)
public class GroupEntity {
	// Row id assigned by Room; the server's group id lives in groupId.
	@PrimaryKey(autoGenerate = true)
	public int id;

	// Uniquely indexed, so a REPLACE insert of a group with a known groupId replaces the old row.
	@ColumnInfo(name = "group_id")
	public long groupId;

	@ColumnInfo(name = "showcase_id")
	public long showcaseId;

	@NonNull
	@ColumnInfo(name = "server_json")
	public String serverJson = "";

	@NonNull
	@ColumnInfo(name = "local_json")
	public LocalGroupInfo localInfo = new LocalGroupInfo();

	// Not a column, so it is null after a read until the caller sets it.
	@Ignore
	public ServerGroupInfo serverInfo;

	@Override
	public String toString() {
		return "id=" + id + ", groupId=" + groupId + ", showcaseId=" + showcaseId
				+ ", isNew=" + localInfo.isNew + ", isNotified=" + localInfo.isNotified;
	}
}

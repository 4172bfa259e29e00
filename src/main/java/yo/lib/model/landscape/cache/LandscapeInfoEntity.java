/*
 * Room row of the landscape table, keyed by landscapeId. The two orientation columns go through
 * LandscapeInfoEntityConverter as json text.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * What the app keeps about a landscape between runs: its flags, its time, the user's view
 * transforms per orientation and when its files expire.
 */
@Entity(tableName = "landscape")
@TypeConverters(LandscapeInfoEntityConverter.class)
public class LandscapeInfoEntity {
	@NonNull
	@PrimaryKey
	@ColumnInfo(name = "landscape_id")
	public String landscapeId = "";

	@ColumnInfo(name = "is_new")
	public boolean isNew;

	@ColumnInfo(name = "is_notified")
	public boolean isNotified;

	@ColumnInfo(name = "is_reload_pending")
	public boolean isReloadPending;

	@ColumnInfo(name = "timestamp")
	public long timestamp;

	/**
	 * Read back through the converter, a null column gives an empty OrientationInfo, not null.
	 */
	@ColumnInfo(name = "portrait_info")
	public LandscapeViewInfo.OrientationInfo portraitOrientationInfo;

	@ColumnInfo(name = "landscape_info")
	public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo;

	/**
	 * Stored as a long, unlike the string date of AppdataFileEntity.
	 */
	@ColumnInfo(name = "files_expiration_gmt")
	public long filesExpirationGmt;
}

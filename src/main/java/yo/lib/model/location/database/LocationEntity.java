/*
 * Room maps this class to the location table, with the id as key and the info as a json column.
 */
package yo.lib.model.location.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.location.LocationInfo;

/**
 * A stored location: its id and its LocationInfo as json. savePending marks an entity changed
 * since the last save.
 */
@Entity(tableName = "location", indices = {@Index(value = "locationId", unique = true)})
@TypeConverters(LocationEntityTypeConverter.class)
public class LocationEntity {
	@NonNull
	@PrimaryKey
	public String locationId = "";

	@NonNull
	@ColumnInfo(name = "json")
	public LocationInfo locationInfo;

	// Ignored by Room, so it is never stored and starts false after a load.
	@Ignore
	public boolean savePending;
}

/*
 * The Room access interface for the location table: replace-on-insert by key, delete by entity
 * key, read all rows, and count rows.
 */
package yo.lib.model.location.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocationDao {
	/**
	 * An entity with an existing locationId replaces that row instead of failing.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LocationEntity... entities);

	@Delete
	void delete(LocationEntity... entities);

	@Query("SELECT * FROM location")
	List<LocationEntity> getAll();

	@Query("SELECT COUNT(*) FROM location")
	int getCount();
}

/*
 * Room access to the landscape table: insertAll replaces rows whose landscape_id already exists,
 * and getAll returns every row.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LandscapeDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LandscapeInfoEntity... landscapeInfoEntity);

	@Query("SELECT * FROM landscape")
	List<LandscapeInfoEntity> getAll();
}

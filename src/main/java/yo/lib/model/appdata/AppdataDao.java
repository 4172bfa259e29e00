/*
 * Room access to the appdata_files table. Insert replaces a row with the same file path, delete
 * removes a row by its path, and the query returns every row.
 */
package yo.lib.model.appdata;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppdataDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(AppdataFileEntity appData);

	@Delete
	void delete(AppdataFileEntity appData);

	@Query("SELECT * from appdata_files")
	List<AppdataFileEntity> getAllFileEntities();
}

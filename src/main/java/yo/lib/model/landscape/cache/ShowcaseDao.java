/*
 * Room access to landscape_showcase and landscape_group. The insert and update overloads are
 * chosen by entity type, and updates match rows by primary key.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public interface ShowcaseDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(ShowcaseEntity... showcaseEntity);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(GroupEntity... groupEntity);

	@Update
	void update(ShowcaseEntity entity);

	@Update
	void update(GroupEntity item);

	/**
	 * Group rows go too, through the cascade on GroupEntity's foreign key.
	 */
	@Query("DELETE FROM landscape_showcase")
	void deleteAll();

	/**
	 * Reads the row and whatever Room loads with it for Showcase in one transaction.
	 */
	@Transaction
	@Query("SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1")
	Showcase getShowcaseWithGroups();
}

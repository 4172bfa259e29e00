/*
 * Checks that location, showcase and landscape rows come back from OptionsDatabase's DAOs as they
 * were written. Each test runs on a fresh in-memory Room database, built in setUp and closed in
 * tearDown, so no rows carry over between tests. The location test covers replace-on-insert and
 * delete, the showcase test covers updates and deleting groups along with their showcase, and the
 * landscape test covers the nested orientation transform.
 */
package yo.lib.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import rs.lib.SystemContext;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationEntity;

/**
 * Round trips through the Room DAOs of OptionsDatabase (its generated-style _Impl classes) on
 * Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsDatabaseTest {
	private OptionsDatabase db;

	@Before
	public void setUp() {
		SystemContext.initialize(RuntimeEnvironment.getApplication());
		// Room rejects queries on the main thread unless allowMainThreadQueries is set. It is
		// needed here because the DAO calls run directly on the test thread.
		db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OptionsDatabase.class).allowMainThreadQueries().build();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Builds a location entity whose key and server id both carry the "gn:" prefix. The node
	 * includes coordinates so that readJson returns true, and its "01:00" zone is checked later as
	 * 1.0.
	 */
	private static LocationEntity location(String id, String name) throws Exception {
		LocationInfo info = new LocationInfo(null);
		assertTrue(info.readJson(new JSONObject("{\"server\":{\"id\":\"gn:" + id + "\",\"name\":\"" + name + "\",\"path\":\"2635167/6269131/" + id + "\","
				+ "\"latitude\":\"51.5\",\"longitude\":\"-0.12\",\"e_time_zone\":\"01:00\"}}")));
		LocationEntity entity = new LocationEntity();
		entity.locationId = "gn:" + id;
		entity.locationInfo = info;
		return entity;
	}

	@Test
	public void locationsAreInsertedReplacedAndDeleted() throws Exception {
		LocationDao dao = db.locationDao();
		LocationEntity london = location("2643743", "London");
		// Two different ids give two rows.
		dao.insertAll(london, location("2988507", "Paris"));
		assertEquals(2, dao.getCount());

		london.locationInfo.setName("Home");
		london.locationInfo.setLandscapeId("com.yowindow.village");
		london.locationInfo.setProviderId("current", "metar");
		// Inserting the same locationId again replaces the row instead of adding one. The count
		// stays 2, and the changed name, landscape and provider read back.
		dao.insertAll(london);
		assertEquals(2, dao.getCount());
		LocationInfo read = null;
		// The order of getAll is not relied on. The row is found by its id.
		for (LocationEntity e : dao.getAll()) {
			if (e.locationId.equals("gn:2643743")) read = e.locationInfo;
		}
		assertEquals("Home", read.getName());
		assertEquals("com.yowindow.village", read.getLandscapeId());
		assertEquals("metar", read.getProviderId("current"));
		assertEquals(1.0f, read.getTimeZone(), 0.001f);

		// Delete goes by the entity's key. Only Paris is left.
		dao.delete(london);
		assertEquals(1, dao.getCount());
		assertEquals("Paris", dao.getAll().get(0).locationInfo.getName());
	}

	@Test
	public void showcaseKeepsItsGroupsUntilDeleted() {
		ShowcaseDao dao = db.showcaseDao();
		ShowcaseEntity showcase = new ShowcaseEntity();
		showcase.id = 1;
		showcase.versionTimestamp = "2024-03-01T10:00:00Z";
		showcase.groupCount = 2;
		// The showcase row with id 1 is inserted before its groups, which point to it through
		// showcaseId 1.
		dao.insertAll(showcase);
		GroupEntity nature = group(10, 1);
		nature.localInfo.isNew = true;
		dao.insertAll(nature, group(11, 1));

		Showcase read = dao.getShowcaseWithGroups();
		assertEquals("2024-03-01T10:00:00Z", read.entity.versionTimestamp);
		assertEquals(2, read.groups.size());
		// Group order is not assumed either. Group 10 is taken from whichever position it came
		// back in.
		GroupEntity readNature = read.groups.get(0).groupId == 10 ? read.groups.get(0) : read.groups.get(1);
		assertTrue(readNature.localInfo.isNew);
		assertFalse(readNature.localInfo.isNotified);

		readNature.localInfo.isNotified = true;
		// update writes the group's localInfo flags. The second update writes the showcase's
		// versionCheckTimestamp. Both are read again from the database.
		dao.update(readNature);
		read.entity.versionCheckTimestamp = 1234;
		dao.update(read.entity);
		read = dao.getShowcaseWithGroups();
		assertEquals(1234, read.entity.versionCheckTimestamp);
		for (GroupEntity g : read.groups) {
			// Only group 10 was marked notified. Group 11 must still read false.
			assertEquals(g.groupId == 10, g.localInfo.isNotified);
		}

		// deleting the showcase deletes its groups
		dao.deleteAll();
		// After deleteAll there is no showcase, and the query returns null instead of an empty
		// Showcase.
		assertNull(dao.getShowcaseWithGroups());
		dao.insertAll(showcase);
		// Putting the same showcase back shows zero groups. This proves its groups were deleted
		// with it, not just hidden.
		assertEquals(0, dao.getShowcaseWithGroups().groups.size());
	}

	/**
	 * Sets only the two ids. localInfo is used above without being set here, so GroupEntity
	 * provides it itself.
	 */
	private static GroupEntity group(long groupId, long showcaseId) {
		GroupEntity group = new GroupEntity();
		group.groupId = groupId;
		group.showcaseId = showcaseId;
		return group;
	}

	@Test
	public void landscapeKeepsTheUsersTransform() {
		LandscapeDao dao = db.landscapeDao();
		LandscapeInfoEntity entity = new LandscapeInfoEntity();
		entity.landscapeId = "http://landscape.example/l/1001";
		entity.isNew = true;
		entity.filesExpirationGmt = 99;
		// Only the portrait orientation gets a transform. The landscape orientation is left unset.
		entity.portraitOrientationInfo = new LandscapeViewInfo.OrientationInfo();
		entity.portraitOrientationInfo.transform = new LandscapeTransform();
		entity.portraitOrientationInfo.transform.scale = 1.5f;
		entity.portraitOrientationInfo.transform.pan.setX(-20);
		dao.insertAll(entity);

		List<LandscapeInfoEntity> all = dao.getAll();
		assertEquals(1, all.size());
		LandscapeInfoEntity read = all.get(0);
		assertTrue(read.isNew);
		assertEquals(99, read.filesExpirationGmt);
		assertEquals(1.5f, read.portraitOrientationInfo.transform.scale, 0);
		assertEquals(-20f, read.portraitOrientationInfo.transform.pan.getX(), 0);
		// The landscape orientation info reads back as an object whose transform is null, so
		// reading it does not throw.
		assertNull(read.landscapeOrientationInfo.transform);
	}
}

/*
 * Fetches the landscape showcase from a local server through ShowcaseWebClient, then stores it in
 * an in-memory Room database and reads it back. The version request and the full request must
 * agree on the timestamp. The stored rows must match the server's groups. A locked internet must
 * give no answer at all.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.SystemContext;
import rs.lib.loader.InternetAccessLock;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.api.ShowcaseResponseWrapper;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.server.YoServer;

/**
 * The showcase fetched from the local landscape server and stored in Room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowcaseWebClientTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		SystemContext.initialize(RuntimeEnvironment.getApplication());
		server = LocalServer.start(LocalServer.defaultDataDir());
		// YoServer is one shared instance. It is created only on the first run, and each test
		// points its landscape URL at this test's server.
		if (YoServer.geti() == null) YoServer.instantiate(server.getUrl());
		YoServer.geti().landscapeServerUrl = server.getUrl();
	}

	@After
	public void tearDown() {
		// The lock is cleared after every test so that a test which locks it cannot block the ones
		// that follow.
		InternetAccessLock.setLocked(false);
		server.stop();
	}

	@Test
	public void showcaseIsFetchedAndStored() {
		ShowcaseWebClient client = new ShowcaseWebClient();
		ServerShowcaseInfo version = client.requestShowcaseVersion();
		// The version request carries only the version. It has no groups.
		assertNull(version.groups);
		assertTrue(Showcase.getTimeFromString(version.versionTimestamp) > 0);

		ShowcaseResponseWrapper response = client.requestShowcase();
		ServerShowcaseInfo info = response.getShowcase();
		assertEquals(version.versionTimestamp, info.versionTimestamp);
		// totalGroupCount matching the list size shows that the full request returned every group.
		assertEquals(info.totalGroupCount, info.groups.size());
		assertFalse(info.groups.get(0).landscapes.isEmpty());
		// The raw answer is kept as JSON text, which is stored below as serverJson.
		assertTrue(response.getJson().contains("\"groups\""));

		OptionsDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OptionsDatabase.class).allowMainThreadQueries().build();
		try {
			ShowcaseDao dao = db.showcaseDao();
			ShowcaseEntity entity = new ShowcaseEntity();
			entity.versionTimestamp = info.versionTimestamp;
			entity.groupCount = info.totalGroupCount;
			entity.serverJson = response.getJson();
			// The groups are converted with the inserted entity's id as their showcase id, so they
			// attach to this row.
			dao.insertAll(entity);
			GroupEntity[] groups = Showcase.convertToGroupEntities(info.groups, entity.id).toArray(new GroupEntity[0]);
			dao.insertAll(groups);

			Showcase stored = dao.getShowcaseWithGroups();
			assertEquals(info.groups.size(), stored.groups.size());
			// The stored showcase reports the same update time that the version timestamp parses
			// to.
			assertEquals(Showcase.getTimeFromString(version.versionTimestamp), stored.getVersionUpdateTime());
			assertEquals(info.groups.get(0).id, stored.groups.get(0).groupId);
		} finally {
			db.close();
		}
	}

	@Test
	public void noShowcaseWhileInternetIsLocked() {
		InternetAccessLock.setLocked(true);
		// While internet access is locked, requestShowcase returns null and does not throw.
		assertNull(new ShowcaseWebClient().requestShowcase());
	}
}

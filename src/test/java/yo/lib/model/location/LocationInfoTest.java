/*
 * Reads location infos from server JSON nodes and checks what is derived from them: district ids
 * and titles, country and region from the path, time zone, season map, landscape choice, traffic
 * side and notable dates. Each node goes through ServerLocationInfo.readServerNode, which must
 * succeed, and is then wrapped in a LocationInfo. The district test uses the shared
 * LocationInfoCollection, so that test clears its city first.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.SystemContext;
import rs.lib.time.DateUtil;

import yo.lib.model.server.LandscapeServer;

/**
 * Location infos read from the location server's JSON (the "location" and "city" nodes of a world
 * answer) and the rules built on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationInfoTest {
	@Before
	public void setUp() {
		SystemContext.initialize(RuntimeEnvironment.getApplication());
	}

	/**
	 * Asserts that the node was read, so a malformed node fails right here and not later.
	 */
	private static LocationInfo read(String serverNode) throws Exception {
		ServerLocationInfo serverInfo = new ServerLocationInfo();
		assertTrue(serverInfo.readServerNode(new JSONObject(serverNode)));
		return new LocationInfo(serverInfo);
	}

	@Test
	public void districtIsStoredAfterItsCityAndTitledByIt() throws Exception {
		LocationInfo city = read("{\"id\":\"gn:2643743\",\"name\":\"London\",\"path\":\"2635167/6269131/2643743\","
				+ "\"latitude\":\"51.50853\",\"longitude\":\"-0.12574\",\"e_time_zone\":\"00:00\",\"icao_id\":\"EGLL\"}");
		// The district's id and city are given without "gn:". The city field links it to London.
		LocationInfo district = read("{\"id\":\"2646003\",\"name\":\"Islington\",\"path\":\"2635167/6269131/2646003\",\"city\":\"2643743\","
				+ "\"latitude\":\"51.536\",\"longitude\":\"-0.103\",\"e_time_zone\":\"00:00\"}");
		LocationInfoCollection collection = LocationInfoCollection.geti();
		// The collection is shared across tests. Removing the city makes the failing put below
		// fail no matter what ran earlier.
		collection.remove("2643743");
		try {
			// A district put before its city throws IllegalStateException.
			collection.put(district);
			fail("a district needs its city in the collection");
		} catch (IllegalStateException e) {
			// expected
		}
		collection.put(city);
		collection.put(district);

		// The bare id has gained the "gn:" prefix.
		assertEquals("gn:2646003", district.getId());
		assertTrue(district.getServerInfo().isDistrict());
		assertEquals(district, collection.get("gn:2646003"));
		// A district is titled by its city. The subtitle form is "city, district".
		assertEquals("London", district.formatTitle());
		assertEquals("London, Islington", district.formatTitleWithSubtitle());
		// The first path segment is the country id and the second is the region id.
		assertEquals("2635167", district.getCountryId());
		assertEquals("6269131", district.getRegionId());
		assertEquals("gb", district.findCountryCode());
		assertEquals(1, district.getTrafficSide());
		assertFalse(district.isUsa());
		// The city's icao_id is its resolved ICAO.
		assertEquals("EGLL", city.getResolvedIcao());
	}

	@Test
	public void serverNodeDefaultsAndLandscape() throws Exception {
		LocationInfo info = read("{\"id\":\"3000\",\"name\":\"South\",\"path\":\"6252001/1/3000\",\"city\":\"gn:3000\","
				+ "\"latitude\":\"-33.9\",\"longitude\":\"18.4\",\"e_time_zone\":\"-05:30\","
				+ "\"landscapes\":{\"l\":[{\"id\":\"sky1\",\"geoname_id\":\"999\"},{\"id\":\"town7\",\"geoname_id\":\"gn:3000\",\"v\":\"2\"}]}}");
		// a city id equal to the own id is dropped
		assertFalse(info.getServerInfo().isDistrict());
		// "-05:30" is read as -5.5 hours.
		assertEquals(-5.5f, info.getTimeZone(), 0.001f);
		// no season_map: the southern hemisphere's default
		assertEquals("03.10:autumn/06.01:winter/08.01:spring/11.05:summer", info.getSeasonMap().toString());
		// The item whose geoname_id equals the location's own id, town7, is chosen over sky1. Its
		// id is resolved as a photo landscape URL.
		assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("town7"), info.findLandscapeId());
		// The string "2" in v is read as the number 2.
		assertEquals(2, info.getServerInfo().getLandscapeItems()[1].version);
		// The path's country id makes this place isUsa, with traffic side 2.
		assertTrue(info.isUsa());
		assertEquals(2, info.getTrafficSide());

		// coordinates are required
		assertFalse(new ServerLocationInfo().readServerNode(new JSONObject("{\"id\":\"1\",\"name\":\"Nowhere\"}")));
	}

	@Test
	public void easterFollowsTheCountrysChurch() throws Exception {
		LocationInfo uk = read("{\"id\":\"2643743\",\"name\":\"London\",\"path\":\"2635167/6269131/2643743\",\"latitude\":\"51.5\",\"longitude\":\"-0.1\"}");
		LocationInfo ru = read("{\"id\":\"524901\",\"name\":\"Moscow\",\"path\":\"2017370/524894/524901\",\"latitude\":\"55.75\",\"longitude\":\"37.6\"}");
		// 2024: Western Easter on 31 March, Orthodox Easter on 5 May; the days from 3 before to 1 after count
		long westernSaturday = DateUtil.dateFromFields(2024, 3, 30, 12, 0, 0);
		long orthodoxMonday = DateUtil.dateFromFields(2024, 5, 6, 12, 0, 0);
		assertTrue(uk.isNotableDate(westernSaturday, LocationInfo.EASTER));
		assertFalse(uk.isNotableDate(orthodoxMonday, LocationInfo.EASTER));
		assertTrue(ru.isNotableDate(orthodoxMonday, LocationInfo.EASTER));
		assertFalse(ru.isNotableDate(westernSaturday, LocationInfo.EASTER));
		// Two days after Orthodox Easter is outside the window, which ends one day after.
		assertFalse(ru.isNotableDate(DateUtil.dateFromFields(2024, 5, 7, 12, 0, 0), LocationInfo.EASTER));
	}

	@Test
	public void independenceDayIsTheCountrysOwn() throws Exception {
		LocationInfo ny = read("{\"id\":\"5128581\",\"name\":\"New York\",\"path\":\"6252001/5128638/5128581\",\"latitude\":\"40.71\",\"longitude\":\"-74.01\"}");
		LocationInfo uk = read("{\"id\":\"2643743\",\"name\":\"London\",\"path\":\"2635167/6269131/2643743\",\"latitude\":\"51.5\",\"longitude\":\"-0.1\"}");
		long fourthOfJuly = DateUtil.dateFromFields(2024, 7, 4, 12, 0, 0);
		assertTrue(ny.isNotableDate(fourthOfJuly, LocationInfo.INDEPENDENCE_DAY));
		// Only the day itself counts, not the day after.
		assertFalse(ny.isNotableDate(DateUtil.dateFromFields(2024, 7, 5, 12, 0, 0), LocationInfo.INDEPENDENCE_DAY));
		// The same date does not count for a country whose own day it is not.
		assertFalse(uk.isNotableDate(fourthOfJuly, LocationInfo.INDEPENDENCE_DAY));
	}
}

/*
 * Queries LocationSuggestionProvider the way the system search view does, checks the rows returned
 * for "Lon" and keeps the second row's intent data. It then opens LocationSearchActivity with a
 * VIEW intent carrying that data, as the search view would on a tap. The activity finishes by
 * itself and returns that place, whose info is then in LocationInfoCollection.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The system search asks LocationSuggestionProvider for suggestions as the user types "Lon"
 * (the search view's query URI); the local server's places come back as rows, and tapping one
 * opens the search screen with the row's data, which returns that place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationSuggestionProviderTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// tearDown stops this server after every test.
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void suggestsPlacesAndOpensThePickedOne() throws Exception {
		// Registering the provider under this authority lets the content resolver route the query
		// URI to it.
		Robolectric.setupContentProvider(LocationSuggestionProvider.class, "yo.app.locationsuggestions");
		// The URI follows the search view's shape: authority, the suggest query path, the typed
		// text and a limit of 50.
		Uri uri = Uri.parse("content://yo.app.locationsuggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Lon?limit=50");
		String data;
		// The typed text also goes in selectionArgs, as the search view passes it;
		// try-with-resources closes the cursor.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[]{"Lon"}, null)) {
			// "Lon" matches exactly two places on the local server.
			assertEquals(2, cursor.getCount());
			cursor.moveToFirst();
			// startsWith is used because the first text column may carry more after the place
			// name.
			assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).startsWith("London"));
			cursor.moveToNext();
			assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).startsWith("London Heathrow Airport"));
			assertEquals("England, United Kingdom", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
			// The second row's data column becomes the intent data below; its contents are used
			// only by the activity.
			data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		}

		// the search view sends the row as the searchable's suggestion intent (location_searchable.xml)
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data), RuntimeEnvironment.getApplication(), LocationSearchActivity.class)
				.putExtra("extraServerUrl", server.getUrl());
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
		// No tap is needed: the activity handles the suggestion's data on start and finishes once
		// the place's info is in.
		TestHost.idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("gn:6296599", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
		assertEquals("London Heathrow Airport", LocationInfoCollection.geti().get("gn:6296599").getName());
	}
}

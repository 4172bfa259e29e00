/*
 * Shared setup for the stage tests. createRenderer gives a TestRenderer whose stage is a sized
 * Platform with a resource-manager owner. selectLondon registers London's location info and
 * returns a Location that has selected it.
 */
package yo.lib.gl.stage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.display.Stage;
import rs.lib.gl.control.EventRouter;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;

/**
 * The stage tests' common start, as the app builds its stage: a renderer on the test's thread whose
 * GL stage is the app's Platform, 800 x 600, and London selected in a location of its own.
 */
public class TestStage {
	public static TestRenderer createRenderer() {
		// createStage is overridden so that renderer.stage is a Platform, and the cast below
		// depends on that. The owner set on the resource manager has an empty onReset.
		TestRenderer renderer = new TestRenderer() {
			@Override
			protected Stage createStage() {
				return new Platform(this);
			}
		};
		Platform glStage = (Platform) renderer.stage;
		glStage.setSize(800, 600);
		glStage.getResourceManager().setOwner(new EventRouter() {
			@Override
			protected void onReset() {
			}
		});
		return renderer;
	}

	public static Location selectLondon() throws JSONException {
		JSONObject node = new JSONObject().put("id", "2643743").put("name", "London").put("path", "2635167/6269131/2643743")
				.put("latitude", 51.50853).put("longitude", -0.12574).put("e_time_zone", "00:00");
		// The info goes into the shared LocationInfoCollection before select, so select can find
		// it. The main looper is idled after select, so its queued work runs before the location
		// is returned.
		LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
		LocationManager locationManager = new LocationManager();
		locationManager.start();
		Location location = new Location(locationManager, "test");
		location.select("2643743");
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}
}

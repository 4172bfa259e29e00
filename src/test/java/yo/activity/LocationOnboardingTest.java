package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import localserver.LocalServer;
import yo.activity.loading.LocationConfirmationFragment;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

/**
 * The first run. With no home place, MainActivity explains why it wants the location, asks
 * for the permission; when the user refuses, it offers the city of the device's IP address (the
 * local server's request=world id=auto; a district shows as its city) under "Is this your location?"; Yes makes it home and the
 * main screen opens on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class LocationOnboardingTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void refusedPermissionOffersTheIpCityAsHome() throws Exception {
		server = firstStart();
		// nothing was selected before: the host selects home
		assertEquals("#home", YoHost.getInstance().getModel().getLocationManager().getSelectedId());
		ActivityController<MainActivity> controller = answerThePermission(PackageManager.PERMISSION_DENIED);
		MainActivity activity = controller.get();

		TestHost.idleUntil(() -> content(activity) instanceof LocationConfirmationFragment);
		View confirmation = content(activity).getView();
		// the place of this device's IP address as the location server tells it, and its city
		JSONObject ipAnswer = new JSONObject(new String(new URL(server.getUrl() + LocalServer.WEATHER_PATH
				+ "?request=world&id=auto&output=json&format=2").openStream().readAllBytes(), StandardCharsets.UTF_8));
		String ipPlaceId = ipAnswer.getJSONObject("location").getString("id");
		String cityName = ipAnswer.getJSONObject(ipAnswer.has("city") ? "city" : "location").getString("name");
		String title = ((TextView) confirmation.findViewById(R.id.top_text)).getText().toString();
		assertTrue(title, title.startsWith(cityName));
		assertEquals("Is this your location?", ((TextView) confirmation.findViewById(R.id.bottom_text)).getText().toString());
		confirmation.findViewById(R.id.right_button).performClick();

		TestHost.idleUntil(() -> content(activity) instanceof MainFragment);
		assertTrue(content(activity) instanceof MainFragment);
		LocationManager locations = YoHost.getInstance().getModel().getLocationManager();
		assertEquals("gn:" + ipPlaceId, locations.getFixedHomeId());
		assertEquals(cityName, MainScreen.show(controller).app.getModel().getLocation().getInfo().getName());
	}

	/**
	 * The host as TestHost loads it, but no home place: a first start, on a device with location.
	 */
	static LocalServer firstStart() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		LocalServer server = LocalServer.start(LocalServer.defaultDataDir());
		try (FileOutputStream out = new FileOutputStream(Options.getFile())) {
			out.write(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())).toString().getBytes(StandardCharsets.UTF_8));
		}
		YoHost host = YoHost.getInstance();
		TestHost.idleUntil(() -> host.requestLoadTask().isFinished());
		shadowOf(host.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		return server;
	}

	/**
	 * MainActivity explains why it wants the location; the user goes on and answers the permission request.
	 */
	static ActivityController<MainActivity> answerThePermission(int result) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TestHost.idleUntil(() -> content(activity) != null);
		View explanation = content(activity).getView();
		assertEquals("Allow YoWindow to access your location", ((TextView) explanation.findViewById(R.id.top_text)).getText().toString());
		explanation.findViewById(R.id.button).performClick();

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		int[] results = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(results, result);
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return controller;
	}

	static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}
}

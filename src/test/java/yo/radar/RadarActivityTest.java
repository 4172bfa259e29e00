package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.settings.HostModel;
import yo.host.ui.NoWallpaperImage;
import yo.lib.model.location.LocationManager;
import yo.radar.tile.TileOverlayController;

/**
 * An unpaid user (the free edition, no licence) with Los Angeles as home opens the weather
 * radar from the main screen's menu (Radar, then the paid-feature dialog's "Try"); the radar opens
 * with the intent the main screen sends, its server set by the app's server setting: the timeline
 * comes up, the map shows the local server's rain tiles at the place, loaded once more in high
 * resolution while the map is left alone and then not again, playing the animation stays locked and
 * "Get Full Version" leads to the purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
	private static final String LOS_ANGELES = "gn:5368361";
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// The free edition: the host loads its licence sync, which finds no licence
		HostModel.edition = HostModel.Edition.FREE;
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anUnpaidUserSeesRainTilesOverTheMapAndNoPlay() throws Exception {
		assertTrue(YoHost.getInstance().getModel().getUnlockManager().isLocked());
		// a home in the USA, where the menu offers the radar, as the location server tells it
		LocationManager locations = YoHost.getInstance().getModel().getLocationManager();
		TestHost.readPlace(LOS_ANGELES);
		locations.setFixedHomeId(LOS_ANGELES);
		MainScreen screen = MainScreen.open();
		HudTouch.chooseMenuItem(screen, "Radar");
		ShadowDialog.getLatestDialog().findViewById(R.id.try_button).performClick();
		screen.frame();
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(RadarActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(34.05223, intent.getDoubleExtra("extra_lat", 0), 1e-4);
		assertEquals(-118.24368, intent.getDoubleExtra("extra_long", 0), 1e-4);

		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		View map = ((ViewGroup) radar.findViewById(R.id.map)).getChildAt(0);
		TestHost.idleUntil(() -> lightRainPixels(map) > 0);

		assertEquals(View.VISIBLE, radar.findViewById(R.id.bottom_section).getVisibility());
		assertTrue(lightRainPixels(map) > 0);
		// left alone (its idle timer ticks with the frames here, the main thread being the GL thread),
		// the radar loads the tiles in view once more, in high resolution, and then not again
		TileOverlayController tiles = ReflectionHelpers.getField(radar.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "tileOverlayController");
		int[] loadings = {0};
		tiles.loadingEvent.add(e -> loadings[0]++);
		screen.frameUntil(() -> loadings[0] > 1);
		assertEquals(1, loadings[0]);
		assertEquals(View.GONE, radar.findViewById(R.id.top_button).getVisibility());
		TextView buy = radar.findViewById(R.id.buy_button);
		assertEquals("Get Full Version", buy.getText().toString());
		buy.performClick();
		assertTrue(shadowOf(radar).getNextStartedActivity() != null);
	}

	/**
	 * Map pixels in the radar's light-rain green, laid over the map.
	 */
	private static int lightRainPixels(View map) {
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		int count = 0;
		for (int x = 0; x < shot.getWidth(); x += 4) {
			for (int y = 0; y < shot.getHeight(); y += 4) {
				int c = shot.getPixel(x, y);
				if (Color.green(c) > Color.red(c) + 60 && Color.green(c) > Color.blue(c) + 20) count++;
			}
		}
		return count;
	}
}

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.settings.HostModel;

/**
 * J32: an unpaid user (the free edition, no licence) opens the weather radar for London, a European
 * radar place, with the intent the main screen sends, against the local radar server: the timeline
 * comes up, the map shows the server's rain tiles, playing the animation stays locked and "Get Full
 * Version" leads to the purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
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
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
				.putExtra("extra_lat", 51.50853).putExtra("extra_long", -0.12574)
				.putExtra("extra_loc_cat", "eu").putExtra("extra_api", 1)
				.putExtra("extra_base_url", server.getUrl() + "/")
				.putExtra("extra_network_id", "yowindow").putExtra("extra_content_provider_id", "key")
				.putExtra("extra_resolved_location_id", TestHost.LONDON);
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		View map = ((ViewGroup) radar.findViewById(R.id.map)).getChildAt(0);
		TestHost.idleUntil(() -> lightRainPixels(map) > 0);

		assertEquals(View.VISIBLE, radar.findViewById(R.id.bottom_section).getVisibility());
		assertTrue(lightRainPixels(map) > 0);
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

package yo.lib.gl.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;

import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.l.task.Task2;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

import yo.lib.gl.stage.TestStage;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.server.YoServer;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The built-in landscapes load by their id onto a stage from their placeholder art, and their parts
 * follow the scene: birds fly only in daylight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeLandscapesTest {
	/**
	 * 2024-06-21 00:00 GMT, summer in London.
	 */
	private static final long MIDSUMMER = 1718928000000L;
	private TestRenderer renderer;
	private MomentModel momentModel;
	private YoStage stage;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SystemContext.initialize(app);
		// as the host does: downloads are reported to analytics
		SystemContext.getInstance().firebaseAnalytics = FirebaseAnalytics.getInstance(app);
		BitmapManager.init(app);
		BitmapLoadTask.enabled = true;
		renderer = TestStage.createRenderer();
		Platform glStage = (Platform) renderer.stage;
		Location location = TestStage.selectLondon();
		momentModel = new MomentModel(location, "test");
		momentModel.moment.setGmt(MIDSUMMER);
		momentModel.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
		momentModel.setEnabled(true);
		stage = new YoStage(momentModel, renderer, null);
		stage.init();
		glStage.addChild(stage);
		stage.setSize(800, 600);
		stage.getModel().clipDir = "clip";
		for (NativeLandscapes.LandscapeDescriptor d : NativeLandscapes.landscapes) {
			LandscapeInfoCollection.geti().put(NativeLandscapes.createLandscapeInfo("landscape", d));
		}
		// the landscapes that download their seasons get them from the appdata server
		server = LocalServer.start(LocalServer.defaultDataDir());
		if (YoServer.geti() == null) YoServer.instantiate(server.getUrl());
		YoServer.geti().appdataServerUrl = server.getUrl();
		showHour(12);
	}

	@After
	public void tearDown() {
		stage.setLandscape(null);
		renderer.dispose();
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void frame() throws InterruptedException {
		idle();
		momentModel.apply();
		stage.getModel().apply();
		Thread.sleep(20);
		renderer.renderFrame();
	}

	private void showHour(float hour) throws InterruptedException {
		MomentWeather weather = momentModel.weatherController.getDebugWeather();
		weather.have = true;
		weather.temperature.value = 20;
		weather.sky.clouds.setValue("clear");
		weather.sky.precipitation.mode = "no";
		weather.invalidate();
		weather.apply();
		momentModel.moment.setLocalRealHour(hour);
		frame();
		frame();
	}

	private static void run(Task2 task) throws InterruptedException {
		task.start();
		long end = System.currentTimeMillis() + 20000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(5);
		}
		assertTrue("task finished", task.isFinished());
	}

	private Landscape show(String id) throws Exception {
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, id);
		run(task);
		assertTrue(id + ", error=" + task.getError(), task.isSuccess());
		stage.setLandscape(task.landscape);
		frame();
		frame();
		assertSame(task.landscape, stage.getLandscape());
		return task.landscape;
	}

	private static DisplayObject find(DisplayObjectContainer container, String name) {
		for (DisplayObject child : container.getChildren()) {
			if (name.equals(child.name)) return child;
			if (child instanceof DisplayObjectContainer) {
				DisplayObject found = find((DisplayObjectContainer) child, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void everyNativeLandscapeBuildsFromItsArt() throws Exception {
		for (NativeLandscapes.LandscapeDescriptor d : NativeLandscapes.landscapes) {
			String id = new JSONObject(d.json).getString("id");
			Landscape landscape = show(id);
			assertEquals(id, d.landscapeClass, landscape.getClass());
			if (id.equals("com.yowindow.sky") || id.equals("com.yowindow.town")) continue;
			// the season's sprite tree is in place, with the parts' art
			assertNotNull(id, find(landscape, "root"));
		}
		// the airport's wind sock came out of its symbol onto the pole
		show("com.yowindow.airport");
		assertNotNull(find((DisplayObjectContainer) find(stage.getLandscape(), "windSock_mc"), "sock_mc"));
	}

	@Test
	public void birdsFlyOnlyInDaylight() throws Exception {
		Landscape village = show("com.yowindow.village");
		DisplayObjectContainer birds = (DisplayObjectContainer) find(village, "birds");
		showHour(0);
		village.specialEvent("birds");
		assertEquals(0, birds.getChildren().size());
		showHour(12);
		village.specialEvent("birds");
		assertTrue(birds.getChildren().size() >= 3);
	}

	@Test
	public void seaWavesShowAtZeroDegreesAndHideUnderIce() throws Exception {
		Landscape seaside = show("com.yowindow.seaside");
		DisplayObject waves = find(seaside, "sea wave sheet");
		MomentWeather weather = momentModel.weatherController.getDebugWeather();
		weather.temperature.value = 0;
		weather.invalidate();
		weather.apply();
		frame();
		assertTrue("waves at 0 degrees", waves.isVisible());
		weather.temperature.value = -5;
		weather.invalidate();
		weather.apply();
		frame();
		assertFalse(waves.isVisible());
	}
}

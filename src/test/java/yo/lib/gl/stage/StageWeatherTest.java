/*
 * Drives a real YoStage inside a Robolectric test renderer and checks what a moment's weather and
 * time do to it. setUp builds the stage on a London location, waits for its shared textures,
 * attaches it and gives it a stub landscape. Each test then sets weather through setWeather and
 * time through showHour, and both of these end by drawing frames. The checks read back from the
 * display tree: find walks it for an object of a given class, and visibleDrops, skyTopLuminance
 * and sunDisc read drops, sky colour and the sun quad from what it finds.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.color.ColorUtil;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.l.task.Task2;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.sky.SkyGradientBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.space.SunBox;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A stage whose moment model gets a moment's weather and time shows them: rain falls, the night
 * sky is dark, and the sun stands where the time puts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StageWeatherTest {
	/**
	 * 2024-06-21 00:00 GMT.
	 */
	private static final long MIDSUMMER = 1718928000000L;
	private TestRenderer renderer;
	private MomentModel momentModel;
	private YoStage stage;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SystemContext.initialize(app);
		BitmapManager.init(app);
		BitmapLoadTask.enabled = true;
		renderer = TestStage.createRenderer();
		Platform glStage = (Platform) renderer.stage;
		Location location = TestStage.selectLondon();
		momentModel = new MomentModel(location, "test");
		momentModel.moment.setGmt(MIDSUMMER);
		momentModel.setEnabled(true);
		stage = new YoStage(momentModel, renderer, null);
		stage.init();
		// the landscape shows once the stage's shared images are there
		Task2 textures = stage.getTextureController().requestLoadTask();
		// Polls for at most ten seconds, running the work queued on the main looper between 5 ms
		// sleeps. The loop also ends on timeout, and the assertion after it then fails just as it
		// does on a failed load.
		long end = System.currentTimeMillis() + 10000;
		while (!textures.isFinished() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(5);
		}
		assertTrue(textures.isSuccess());
		// The stage joins the GL stage only after its textures are in. It gets its size before the
		// stub landscape is set, and a first pair of noon frames is drawn, so every test starts
		// from a stage that has already been rendered.
		glStage.addChild(stage);
		stage.setSize(800, 600);
		stage.setStubLandscape();
		showHour(12);
	}

	@After
	public void tearDown() {
		renderer.dispose();
	}

	/**
	 * Runs everything currently queued on the main looper's shadow; callbacks posted there run
	 * only when this is called.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Brings the models up to date and draws a frame a little later than the last.
	 */
	private void frame() throws InterruptedException {
		// Posted work runs first. Then the moment model, the stage model built on it and the
		// landscape's sky model are applied in that order, so the frame draws values taken from
		// the current moment. The 20 ms sleep gives the frame a later clock, so moving things
		// advance.
		idle();
		momentModel.apply();
		stage.getModel().apply();
		stage.getLandscape().getView().getSkyModel().apply();
		Thread.sleep(20);
		renderer.renderFrame();
	}

	private void showHour(float hour) throws InterruptedException {
		// The hour is local to the selected London location. Two frames follow, so the assertions
		// read the stage after a change has gone through one update and a second drawn pass.
		momentModel.moment.setLocalRealHour(hour);
		frame();
		frame();
	}

	private void setWeather(String clouds, String precipitation) throws Exception {
		// The weather controller's debug weather is edited in place. have marks it present, the
		// temperature is pinned at 15, clouds take the given value, and precipitation is read from
		// a JSON object whose mode is the given string, e.g. {"mode":"rain"}. invalidate comes
		// before apply so that apply takes up the changed fields.
		MomentWeather weather = momentModel.weatherController.getDebugWeather();
		weather.have = true;
		weather.temperature.value = 15;
		weather.sky.clouds.setValue(clouds);
		weather.sky.precipitation.reflectJson(new JSONObject().put("mode", precipitation));
		weather.invalidate();
		weather.apply();
		frame();
		frame();
	}

	/**
	 * Depth-first search in child order below the container, not counting the container itself. A
	 * matching child is returned before its own children are searched, a non-matching container is
	 * searched recursively, and null comes back when nothing in the tree is an instance of type.
	 */
	private static <T> T find(DisplayObjectContainer container, Class<T> type) {
		for (DisplayObject child : container.getChildren()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof DisplayObjectContainer) {
				T found = find((DisplayObjectContainer) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private ArrayList<ColorQuad> visibleDrops() {
		// The precipitation box must exist even in dry weather. Every child is cast to ColorQuad,
		// and only children for which isWorldVisible holds count as drops.
		PrecipiBox box = find(stage, PrecipiBox.class);
		assertNotNull(box);
		ArrayList<ColorQuad> drops = new ArrayList<>();
		for (DisplayObject child : box.getChildren()) {
			if (child.isWorldVisible()) drops.add((ColorQuad) child);
		}
		return drops;
	}

	/**
	 * Luminance of the colour at the top of the shown sky.
	 */
	private float skyTopLuminance() {
		SkyGradientBox gradient = find(stage, SkyGradientBox.class);
		ColorQuad top = (ColorQuad) gradient.getChildAt(0);
		// The top quad's lights hold red, green and blue as fractions. Each is scaled to 0..255,
		// rounded and packed into an RGB int before ColorUtil.luminance weighs it, e.g. lights 1,
		// 0.5 and 0 give 255, 128 and 0, so 0xff8000.
		float[] lights = top.debugGetLights();
		int color = Math.round(lights[0] * 255) << 16 | Math.round(lights[1] * 255) << 8 | Math.round(lights[2] * 255);
		return ColorUtil.luminance(color);
	}

	private ColorQuad sunDisc() {
		// The sun is taken to be the first child of the first SunBox found.
		return (ColorQuad) find(stage, SunBox.class).getChildAt(0);
	}

	@Test
	public void rainFallsOnlyWhileItRains() throws Exception {
		// Dry, then rain, then dry again on the same stage: drops must appear when rain starts and
		// all be hidden again when it stops.
		setWeather("partlyCloudy", "no");
		assertEquals(0, visibleDrops().size());

		setWeather("overcast", "rain");
		ArrayList<ColorQuad> drops = visibleDrops();
		assertFalse(drops.isEmpty());
		// The first visible drop is followed across one more frame.
		ColorQuad drop = drops.get(0);
		float y = drop.getY();
		frame();
		// the drop fell, or it reached the bottom and started again above
		assertTrue(drop.getY() != y);

		setWeather("partlyCloudy", "no");
		assertEquals(0, visibleDrops().size());
	}

	@Test
	public void nightSkyIsDarkerThanDaySky() throws Exception {
		setWeather("clear", "no");
		showHour(12);
		float day = skyTopLuminance();
		showHour(0);
		float night = skyTopLuminance();
		// The night value must be below half the day value, e.g. a day luminance of 0.6 needs a
		// night one under 0.3. The message carries both values.
		assertTrue("day " + day + ", night " + night, night < day / 2);
		assertTrue(stage.getModel().light.isDarkForHuman());
	}

	@Test
	public void sunFollowsTheTime() throws Exception {
		setWeather("clear", "no");
		showHour(8);
		ColorQuad sun = sunDisc();
		assertTrue(sun.isWorldVisible());
		float morningY = sun.getY();
		float morningX = sun.getX();
		showHour(12);
		assertTrue(sun.isWorldVisible());
		// higher at noon, and moved along the sky
		assertTrue(sun.getY() < morningY);
		assertTrue(sun.getX() != morningX);
		// At midnight the same quad must be hidden, not replaced, since the reference read in the
		// morning is checked again.
		showHour(0);
		assertFalse(sun.isWorldVisible());
	}

	@Test
	public void noonSunStandsMidSkyNorthOfTheEquator() throws Exception {
		// London is north of the equator and just west of Greenwich: its noon sun is due south, in
		// the middle of the sky
		setWeather("clear", "no");
		showHour(12);
		SkyModel sky = stage.getLandscape().getView().getSkyModel();
		// The sun point's x must lie within an eighth of the sky width of the middle, e.g.
		// anywhere from 300 to 500 for a sky 800 wide.
		assertEquals(sky.getWidth() / 2, sky.getSunPointInsideSky(new Point2()).getX(), sky.getWidth() / 8);
	}

	@Test
	public void farThingsFadeIntoTheRainyAir() throws Exception {
		setWeather("overcast", "rain");
		float[] near = new float[8];
		float[] far = new float[8];
		// findColorTransform fills an 8-float array for a distance, here 100 and 3000. Slots 0 and
		// 4 of the near and far results are compared under rain. Slot 4 of the far result is then
		// compared again under clear weather, where it must be smaller than in rain.
		stage.getModel().findColorTransform(near, 100);
		stage.getModel().findColorTransform(far, 3000);
		// a far thing keeps less of its own colour and takes more of the air's
		assertTrue(far[0] < near[0]);
		assertTrue(far[4] > near[4]);
		float[] clearFar = new float[8];
		setWeather("clear", "no");
		stage.getModel().findColorTransform(clearFar, 3000);
		assertTrue(clearFar[4] < far[4]);
	}
}

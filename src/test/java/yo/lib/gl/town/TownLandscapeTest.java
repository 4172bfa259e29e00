package yo.lib.gl.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.gl.control.EventRouter;
import rs.lib.l.task.Task2;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

import yo.lib.gl.landscapeparts.TownLandscape;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManColor;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

/**
 * The Town landscape loads by its id onto a stage with its parts, and its house's windows light up
 * at night; on a town street a car drives its lane and a man walks his street as frames go by.
 */
@RunWith(RobolectricTestRunner.class)
public class TownLandscapeTest {
	/**
	 * 2024-06-21 00:00 GMT, a Friday.
	 */
	private static final long MIDSUMMER = 1718928000000L;
	private TestRenderer renderer;
	private MomentModel momentModel;
	private YoStage stage;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SystemContext.initialize(app);
		ControllerRegistry.register(SystemContext.getInstance().taskRunner, Thread.currentThread());
		BitmapManager.init(app);
		BitmapLoadTask.enabled = true;
		renderer = new TestRenderer() {
			@Override
			protected Stage createStage() {
				return new Platform(this);
			}
		};
		renderer.stage.setSize(800, 600);
		renderer.stage.getResourceManager().setOwner(new EventRouter() {
			@Override
			protected void onReset() {
			}
		});
		JSONObject node = new JSONObject().put("id", "2643743").put("name", "London").put("path", "2635167/6269131/2643743")
				.put("latitude", 51.50853).put("longitude", -0.12574).put("e_time_zone", "00:00");
		LocationInfo info = new LocationInfo(new ServerLocationInfo(node));
		info.setSeasonId(SeasonMap.SEASON_SUMMER);
		LocationInfoCollection.geti().put(info);
		LocationManager locationManager = new LocationManager();
		locationManager.start();
		Location location = new Location(locationManager, "test");
		location.select("2643743");
		shadowOf(Looper.getMainLooper()).idle();
		momentModel = new MomentModel(location, "test");
		momentModel.setEnabled(true);
		momentModel.moment.setGmt(MIDSUMMER);
		momentModel.moment.setLocalRealHour(12);
		momentModel.apply();
		stage = new YoStage(momentModel, renderer, null);
		stage.getModel().clipDir = "clip";
		stage.init();
		renderer.stage.addChild(stage);
		stage.setSize(800, 600);
		stage.getModel().apply();
	}

	@After
	public void tearDown() {
		stage.closeLandscape();
		renderer.dispose();
	}

	private static void run(Task2 task) throws InterruptedException {
		task.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("task finished with success, error=" + task.getError(), task.isSuccess());
	}

	private void frames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			momentModel.apply();
			stage.getModel().apply();
			Thread.sleep(30);
			renderer.renderFrame();
		}
	}

	@Test
	public void townLoadsByItsIdWithItsParts() throws Exception {
		for (NativeLandscapes.LandscapeDescriptor d : NativeLandscapes.landscapes) {
			if (d.landscapeClass == TownLandscape.class) yo.lib.gl.stage.landscape.LandscapeInfoCollection.geti().put(NativeLandscapes.createLandscapeInfo("landscape", d));
		}
		run(new YoStageLandscapeSelectTask(stage, "com.yowindow.town"));
		frames(2);

		TownLandscape town = (TownLandscape) stage.getLandscape();
		assertEquals("com.yowindow.town", town.info.getId());
		// the house of the season's sprite tree carries the house lights, its windows inside
		assertTrue(town.houseLights.isAttached());
		DisplayObjectContainer house = (DisplayObjectContainer) town.houseLights.getDob();
		assertEquals("house_mc", house.name);
		DisplayObjectContainer lights = (DisplayObjectContainer) house.getChildByName("lights_mc");
		assertNotNull(lights.getChildByName("window6_mc"));
		assertTrue(town.balloons.isAttached());
		assertTrue(town.foreground.isAttached());

		// the windows are lit in the dark until the house sleeps, at half past eleven on a weekday
		assertFalse(lights.isVisible());
		momentModel.moment.setLocalRealHour(22.5f);
		frames(2);
		assertTrue(lights.isVisible());
		momentModel.moment.setLocalRealHour(23.75f);
		frames(2);
		assertFalse(lights.isVisible());
	}

	@Test
	public void fiestaStillComesAfterSingleBalloons() throws Exception {
		for (NativeLandscapes.LandscapeDescriptor d : NativeLandscapes.landscapes) {
			if (d.landscapeClass == TownLandscape.class) yo.lib.gl.stage.landscape.LandscapeInfoCollection.geti().put(NativeLandscapes.createLandscapeInfo("landscape", d));
		}
		run(new YoStageLandscapeSelectTask(stage, "com.yowindow.town"));
		frames(2);
		BalloonsPart balloons = ((TownLandscape) stage.getLandscape()).balloons;
		for (int i = 0; i < 3; i++) balloons.spawnBalloon(false);
		int count = balloons.getContentContainer().getChildren().size();
		// three balloons in the sky are few enough for a fiesta of twelve more
		balloons.startFiesta();
		assertEquals(count + 12, balloons.getContentContainer().getChildren().size());
	}

	@Test
	public void roomThatNeverSleepsStaysLitAllNight() {
		RoomLight light = new RoomLight();
		light.noSleep = true;
		assertTrue(light.isOn(true, 23.5f, 0));
		assertTrue(light.isOn(true, 3, 0));
		assertFalse(light.isOn(false, 3, 0));
	}

	@Test
	public void carAndManMoveAlongTheirStreets() throws Exception {
		final CarStreet carStreet = new CarStreet(0, 1000, 300, 400, 2);
		final Street manStreet = new Street(0, 1000, 200, 250);
		final StreetLife[] streetLife = new StreetLife[1];
		yo.lib.gl.stage.landscape.LandscapeInfo info = new yo.lib.gl.stage.landscape.LandscapeInfo("test.street");
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.readJson(new JSONObject("{width:\"800\", height:\"600\", horizonLevel:\"300\"}"));
		info.setManifest(manifest);
		Landscape landscape = new Landscape() {
			@Override
			protected void doInit() {
				LandscapeView view = new LandscapeView(this);
				setView(view);
				view.addSkyPart(new ClassicSkyPart("sky"));
				LandPart land = new LandPart("land");
				view.addLandPart(land);
				streetLife[0] = new StreetLife("streetLife");
				streetLife[0].addRoad(carStreet);
				streetLife[0].addRoad(manStreet);
				land.add(streetLife[0]);
			}
		};
		landscape.init(stage, info);
		run(landscape.createPreloadTask(stage));
		stage.setLandscape(landscape);
		StreetLife life = streetLife[0];
		assertNotNull(life.getActorsSpriteTree());

		Taxi taxi = new Taxi(life);
		StreetLocation location = new StreetLocation();
		location.lane = carStreet.lanes[0];
		location.x = 100;
		taxi.setStreetLocation(location);
		taxi.start();
		assertTrue(life.isChild(taxi));

		// on start the men controller has sent its men along the man street
		Man man = (Man) manStreet.getActors().get(0);
		// each man sent out has one of the skin tones picked for him
		int tone = man.getManBody().skinTone;
		assertTrue("skin tone " + tone, Arrays.stream(ManColor.SKIN_TONES).anyMatch(t -> t == tone));
		float manX = man.getScreenX();
		float wheelRotation = taxi.myWheel1RotatedPart.getRotation();

		frames(15);
		// the near lane goes right, the car speeds up from standing and its wheels turn
		assertTrue(taxi.getScreenX() > 100);
		assertTrue(taxi.myWheel1RotatedPart.getRotation() != wheelRotation);
		// the man walks his way: left or right by his direction
		assertTrue((man.getScreenX() - manX) * man.getDirectionSign() > 0);
	}
}

/*
 * Builds the town landscape: a sky and a land part that carries a season book of scenery, animal
 * and holiday parts, plus a burdock foreground. It also sets up a shared wind model and an
 * optional sound controller. doInit wires everything up, doContentPlay forwards the play state to
 * the wind model and the sound, and doDispose releases both. setupScreenshot and setupVideoCapture
 * replace the roaming horses with fixed poses at set positions.
 */
package yo.lib.gl.landscapeparts;

import rs.lib.DeviceConfig;
import rs.lib.FloatRange;
import rs.lib.util.Utils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

public class TownLandscape extends Landscape {
	private static float birdsDistance = 600;
	private LandscapeSoundController soundController;
	private DynamicWindModel windModel;
	private HorsesPart horses;
	public BalloonsPart balloons;
	public HouseLightsPart houseLights;
	public FlowerForegroundPart foreground;

	@Override
	protected void doInit () {
		// The parallax focal length is 1 with the land at distance 500, and several parts below
		// also use 500.
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(500);
		setView(view);
		
		ClassicSkyPart sky = new ClassicSkyPart("sky");
		view.addSkyPart(sky);
		
		LandPart landPart = new LandPart("land");
		view.addLandPart(landPart);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		landPart.add(book);

		// The wind model is created before the parts and before the sound controller, which
		// receives it.
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(isPlay());

		balloons = new BalloonsPart("balloons", "trees_mc");
		// Ground level 855 is in vector units and is converted with the view's vector scale.
		balloons.setGroundLevel(855 * getView().getVectorScale());
		book.add(balloons);
		
		BackgroundPart bg = new BackgroundPart();
		book.add(bg);
		
		SingleTreePart singleTree = new SingleTreePart("singleTreeContainer_mc");
		singleTree.setParallaxDistance(500);
		book.add(singleTree);

		houseLights = new HouseLightsPart("house_mc");
		// The parallax distance equals the color distance, so the house shares one depth layer
		// with the trees, fence and garland.
		houseLights.setParallaxDistance(HouseLightsPart.colorDistance);
		book.add(houseLights);
		
		StaticObjectPart trees = new StaticObjectPart("trees_mc", HouseLightsPart.colorDistance);
		trees.setParallaxDistance(HouseLightsPart.colorDistance);
		trees.snowInWinter = true;
		book.add(trees);

		StaticObjectPart fence = new StaticObjectPart("distantFence_mc", HouseLightsPart.colorDistance);
		fence.setParallaxDistance(HouseLightsPart.colorDistance);
		book.add(fence);

		float h = 50;
		float fineness = 1000;
		AirCoveredPart ground = new AirCoveredPart("ground_mc", h, fineness);
		// The ground gets distance 5000 but parallax distance 500, the same parallax as the
		// horses.
		ground.setDistance(5000);
		ground.setParallaxDistance(500);
		book.add(ground);
		ground.snowInWinter = true;
		
		horses = new HorsesPart("horses");
		horses.setDistance(500);
		horses.setParallaxDistance(500);
		book.add(horses);
		
		NewyearTreePart newyearTree = new NewyearTreePart(HouseLightsPart.colorDistance, "newyearTree", null);
		// The tree is placed at vector point (630, 910) and scaled 1.3, with parallax distance
		// 700.
		newyearTree.vectorX = 630;
		newyearTree.vectorY = 910;
		newyearTree.scale = 1.3f;
		newyearTree.setParallaxDistance(700);
		book.add(newyearTree);

		foreground = new FlowerForegroundPart("foreground");
		// The foreground goes into landPart rather than the season book. It loads its images from
		// the burdocks folder under the stage clip directory.
		foreground.assetsDir = getStageModel().clipDir + "/stage/foreground/burdocks";
		foreground.setParallaxDistance(300);
		landPart.add(foreground);
		
		// birds
		BirdsPart birds = new BirdsPart(birdsDistance, "birds", "trees_mc");
		birds.birdType = "crow";
		birds.setVectorHeight(125);
		book.add(birds);
		
		// snowman
		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 330;
		snowman.vectorY = 930;
		book.add(snowman);
		snowman.setParallaxDistance(500);

		AirplanesPart ap = new AirplanesPart();
		// AirplanesPart receives a y range of 550–750 and a distance range of 1200–2000.
		ap.yRange = new FloatRange(550, 750);
		ap.distanceRange = new FloatRange(1200, 2000);
		book.add(ap);
		
		GarlandPart garland = new GarlandPart("garland_mc");
		garland.setParallaxDistance(HouseLightsPart.colorDistance);
		book.add(garland);
		
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(1000);
		pumpkin.setParallaxDistance(500);
		// The pumpkin sits at (340, 930), next to the snowman at (330, 930).
		pumpkin.x = 340;
		pumpkin.y = 930;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 0.75f;
		book.add(pumpkin);

		// Easter eggs are added only when the egg hunt model is enabled.
		if (getStageModel().eggHuntModel.isEnabled()) {
			EasterEggHuntPart easterEggs = new EasterEggHuntPart();
			book.add(easterEggs);
		}

		// Sound runs only when a sound manager exists, which is why the later play and dispose
		// calls null-check soundController.
		if (getStageModel().soundManager != null) {
			soundController = new LandscapeSoundController(getStageModel(), windModel);
			soundController.setPlay(isPlay());
			soundController.start();
		}

	}

	@Override
	protected void doDispose () {
		// The wind model and sound controller are released before the base dispose runs.
		windModel.dispose();
		windModel = null;
		if (soundController != null) soundController.dispose();
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean isPlay) {
		// Besides the base call, the wind model and any sound controller follow the content play
		// state.
		super.doContentPlay(isPlay);
		windModel.setPlay(isPlay);
		if (soundController != null) {
			soundController.setPlay(isPlay);
		}
	}

	@Override
	public void setupScreenshot(String selector) {
		// Every staged horse uses the first walking area. Clearing the container removes the
		// roaming horses before the fixed poses are added.
		HorseWalkingArea area = horses.areas.get(0);
		horses.getContentContainer().removeChildren();

		// Positions below are vector coordinates multiplied by the view's vector scale, for
		// example 82.09 × scale for the leftmost horse.
		float scale = getView().getVectorScale();
		// The tablet layout has its own positions and returns early, so the phone poses below are
		// not added too. A selector other than "0" or "1" leaves the container empty.
		if (DeviceConfig.tabletLayout) {
			if (Utils.areEqual(selector, "0")) {
				// walking with head down
				WalkingHorsePart part = horses.createHorsePart(0, area);
				horses.add(part);
				Horse horse = part.getHorse();
				
				horse.getTrackStack().add("start_walk_head_down_left").finish();
				horse.setWorldX(82.089554f*scale);
				horse.setWorldY(860.44775f*scale);

				// walking left
				part = horses.createHorsePart(1, area);
				horses.add(part);
				horse = part.getHorse();
				
				// setFrame(11) starts this walk partway through its animation instead of at the
				// first frame.
				horse.getTrackStack().add("start_walk_left").getAnimation().setFrame(11);
				horse.setDirection(1);
				horse.setWorldX(820.8955f*scale);
				horse.setWorldY(860.44775f*scale);
				
				// grazing left
				part = horses.createHorsePart(1, area);
				horses.add(part);
				horse = part.getHorse();
				
				horse.getTrackStack().add("graze_left");
				horse.setDirection(1);
				horse.setWorldX(671.6418f*scale);
				horse.setWorldY(895.52234f*scale);
				// The factor multiplies the horse's current scale, so 1.5 makes the grazing horse
				// half as large again.
				horse.setScale(horse.getScale() * 1.5f);
			}
			else if (Utils.areEqual(selector, "1")) {
				// walking with head down
				WalkingHorsePart part = horses.createHorsePart(0, area);
				horses.add(part);
				Horse horse = part.getHorse();
				
				horse.getTrackStack().add("start_walk_head_down_left").finish();
				horse.setWorldX(320.8955f*scale);
				horse.setWorldY(869.40295f*scale);

				// graze
				part = horses.createHorsePart(1, area);
				horses.add(part);
				horse = part.getHorse();
				
				horse.getTrackStack().add("graze_left");
				horse.setWorldX(82.089554f*scale);
				horse.setWorldY(873.1343f*scale);
				horse.setScale(horse.getScale() * 1.3f);

				// graze
				part = horses.createHorsePart(1, area);
				horses.add(part);
				horse = part.getHorse();
				
				horse.getTrackStack().add("graze_left");
				horse.setDirection(1);
				horse.setWorldX(783.5821f*scale);
				horse.setWorldY(860.44775f*scale);
			}
			
			return;
		}
		// In the phone layout, selectors 0 and 1 share the walking-left horse at 708.96 and the
		// grazer at 634.33. They differ in the first horse's position and the grazer's direction.
		if (Utils.areEqual(selector, "0")) {
			// walking with head down
			WalkingHorsePart part = horses.createHorsePart(0, area);
			horses.add(part);
			Horse horse = part.getHorse();
			
			horse.getTrackStack().add("start_walk_head_down_left").finish();
			horse.setWorldX(253.73134f*scale);
			horse.setWorldY(865.67163f*scale);

			// walking left
			part = horses.createHorsePart(1, area);
			horses.add(part);
			horse = part.getHorse();
			
			horse.getTrackStack().add("start_walk_left").getAnimation().setFrame(11);
			horse.setDirection(1);
			horse.setWorldX(708.9552f*scale);
			horse.setWorldY(860.44775f*scale);
			horse.setScale(horse.getScale() * 0.9f);
			
			// grazing left
			part = horses.createHorsePart(1, area);
			horses.add(part);
			horse = part.getHorse();
			
			horse.getTrackStack().add("graze_left");
			horse.setDirection(1);
			horse.setWorldX(634.32837f*scale);
			horse.setWorldY(880.597f*scale);
			horse.setScale(horse.getScale() * 1.1f);
		}
		else if (Utils.areEqual(selector, "1")) {
			// walking with head down
			WalkingHorsePart part = horses.createHorsePart(0, area);
			horses.add(part);
			Horse horse = part.getHorse();
			
			horse.getTrackStack().add("start_walk_head_down_left").finish();
			horse.setWorldX(320.8955f*scale);
			horse.setWorldY(869.40295f*scale);

			// walking left
			part = horses.createHorsePart(1, area);
			horses.add(part);
			horse = part.getHorse();
			
			horse.getTrackStack().add("start_walk_left").getAnimation().setFrame(11);
			horse.setDirection(1);
			horse.setWorldX(708.9552f*scale);
			horse.setWorldY(860.44775f*scale);
			horse.setScale(horse.getScale() * 0.9f);
			
			// grazing
			part = horses.createHorsePart(1, area);
			horses.add(part);
			horse = part.getHorse();
			
			horse.getTrackStack().add("graze_left");
			horse.setDirection(2);
			horse.setWorldX(634.32837f*scale);
			horse.setWorldY(880.597f*scale);
			horse.setScale(horse.getScale() * 1.1f);
		}
	}
	
	@Override
	public void setupVideoCapture (String selector) {
		HorseWalkingArea area = horses.areas.get(0);
		// Video capture ignores the selector and stages the same two horses, at the same
		// positions, as the first two in the tablet selector-0 screenshot.
		horses.removeAll();

		// walking with head down
		WalkingHorsePart part = horses.createHorsePart(0, area);
		horses.add(part);
		Horse horse = part.getHorse();
		
		horse.getTrackStack().add("start_walk_head_down_left").finish();
		float scale = getView().getVectorScale();
		horse.setWorldX(82.089554f*scale);
		horse.setWorldY(860.44775f*scale);
		
		// browse is called on each staged part only after its horse has been posed and positioned.
		part.browse();

		// walking left
		part = horses.createHorsePart(1, area);
		horses.add(part);
		horse = part.getHorse();
		
		horse.getTrackStack().add("start_walk_left").getAnimation().setFrame(11);
		horse.setDirection(1);
		horse.setWorldX(820.8955f*scale);
		horse.setWorldY(860.44775f*scale);
		
		part.browse();
	}
}

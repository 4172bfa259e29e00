package yo.lib.gl.landscapes.americana;

import java.util.ArrayList;

import rs.lib.FloatRange;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.village.BoothConfig;
import yo.lib.gl.village.StreetBoothPart;
import yo.lib.sound.americana.AmericanaSoundController;

/**
 * An American farm: the farmhouse with its lit porch in the evening and a New Year garland, the
 * red barn, the fields, cows and horses, crows, balloons and airliners; its ambience and the wind
 * are heard.
 */
public class AmericanaLandscape extends Landscape {
	private DynamicWindModel myWindModel;
	private AmericanaSoundController mySoundController;

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(500);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(getStageModel());
		myWindModel.setPlay(isPlay());

		AirCoveredPart ground = new AirCoveredPart("ground_mc", 50, 1000);
		ground.snowInWinter = true;
		ground.setParallaxDistance(500);
		book.add(ground);

		StaticObjectPart barn = new StaticObjectPart("barn_mc", 700);
		barn.snowInWinter = true;
		barn.setParallaxDistance(700);
		book.add(barn);

		StreetBoothPart house = new StreetBoothPart("house_mc", new BoothConfig(6, 23, null, false));
		house.setParallaxDistance(600);
		book.add(house);

		GarlandPart garland = new GarlandPart("garland_mc");
		garland.setParallaxDistance(600);
		book.add(garland);

		WalkingHorsesPart cattle = new WalkingHorsesPart("cattle");
		cattle.areas = new ArrayList<HorseWalkingArea>();
		HorseWalkingArea area = new HorseWalkingArea();
		area.y = 900;
		cattle.areas.add(area);
		cattle.setParallaxDistance(500);
		book.add(cattle);

		BirdsPart birds = new BirdsPart(600, "birds", "barn_mc");
		birds.birdType = "crow";
		birds.setVectorHeight(350);
		book.add(birds);

		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 900;
		snowman.vectorY = 1000;
		snowman.setDistance(400);
		book.add(snowman);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(400, 750);
		airplanes.distanceRange = new FloatRange(1200, 2500);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "barn_mc");
		balloons.setGroundLevel(815 * view.getVectorScale());
		book.add(balloons);

		if (getStageModel().soundManager != null) {
			mySoundController = new AmericanaSoundController(getStageModel(), myWindModel);
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}

	@Override
	protected void doDispose() {
		myWindModel.dispose();
		myWindModel = null;
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		myWindModel.setPlay(value);
		if (mySoundController != null) mySoundController.setPlay(value);
	}
}

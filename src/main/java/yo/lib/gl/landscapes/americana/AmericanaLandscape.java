/*
 * Fills the season book from SeasonBookLandscape with the farm's parts at a land distance of 500,
 * and supplies an AmericanaSoundController over the shared wind model. Most symbol parts take a
 * distance in their constructor and get an equal parallax distance. The ground is the exception:
 * its constructor gets 50 and 1000, and its parallax distance is 500. Parts are added in this
 * order: ground, barn, house, garland, cattle, birds, snowman, planes and balloons.
 */
package yo.lib.gl.landscapes.americana;

import java.util.ArrayList;

import rs.lib.FloatRange;

import yo.lib.gl.landscapes.SeasonBookLandscape;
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
import yo.lib.gl.village.BoothConfig;
import yo.lib.gl.village.StreetBoothPart;
import yo.lib.sound.LandscapeSound;
import yo.lib.sound.americana.AmericanaSoundController;

/**
 * An American farm: the farmhouse with its lit porch in the evening and a New Year garland, the
 * red barn, the fields, cows and horses, crows, balloons and airliners; its ambience and the wind
 * are heard.
 */
public class AmericanaLandscape extends SeasonBookLandscape {
	public AmericanaLandscape() {
		super(500);
	}

	@Override
	protected LandscapeSound createSound() {
		// myWindModel is already set when this runs, because doInit creates it before calling
		// createSound.
		return new AmericanaSoundController(getStageModel(), myWindModel);
	}

	@Override
	protected void addParts(LandscapeView view, SpriteTreeSeasonBook book) {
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

		// Reuses WalkingHorsesPart for the cattle, with one walking area at vector y 900.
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
		// Unlike the pagoda, valley and village landscapes, this one also sets the planes'
		// distance range, here 1200 to 2500.
		airplanes.distanceRange = new FloatRange(1200, 2500);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "barn_mc");
		// The ground level is in vector units times the view's vector scale; at scale 2, 815
		// becomes 1630.
		balloons.setGroundLevel(815 * view.getVectorScale());
		book.add(balloons);
	}
}

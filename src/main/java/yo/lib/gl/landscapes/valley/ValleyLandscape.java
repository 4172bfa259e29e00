/*
 * Fills the season book at a land distance of 400 and supplies a ValleySoundController over the
 * shared wind model. Parts are added in this order: mountains with snow all year at parallax 2000,
 * the town at 1500, ground and pine at 400, sheep at 600, then birds, snowman, planes and
 * balloons. Birds and balloons both take the name "ground_mc".
 */
package yo.lib.gl.landscapes.valley;

import rs.lib.FloatRange;

import yo.lib.gl.pine.PineTreePart;
import yo.lib.gl.landscapes.SeasonBookLandscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.sound.LandscapeSound;
import yo.lib.sound.ValleySoundController;

/**
 * A mountain valley: snowy peaks far away, a small town with a clock tower down the valley, a pine
 * swaying in the wind and a flock of sheep; wind, birds, crickets, the town clock and the sheep
 * are heard.
 */
public class ValleyLandscape extends SeasonBookLandscape {
	public ValleyLandscape() {
		super(400);
	}

	@Override
	protected LandscapeSound createSound() {
		return new ValleySoundController(getStageModel(), myWindModel);
	}

	@Override
	protected void addParts(LandscapeView view, SpriteTreeSeasonBook book) {
		StaticObjectPart mountains = new StaticObjectPart("mountains_mc", 5000);
		mountains.snowAlways = true;
		mountains.setParallaxDistance(2000);
		book.add(mountains);

		StaticObjectPart town = new StaticObjectPart("town_mc", 1500);
		town.snowInWinter = true;
		town.setParallaxDistance(1500);
		book.add(town);

		AirCoveredPart ground = new AirCoveredPart("ground_mc", 10, 1000);
		ground.snowInWinter = true;
		ground.setParallaxDistance(400);
		book.add(ground);

		// Unlike the other land parts here, the sheep do not set snowInWinter.
		StaticObjectPart sheep = new StaticObjectPart("sheep_mc", 600);
		sheep.setParallaxDistance(600);
		book.add(sheep);

		PineTreePart pine = new PineTreePart();
		pine.setParallaxDistance(400);
		book.add(pine);

		BirdsPart birds = new BirdsPart(600, "birds", "ground_mc");
		birds.setVectorHeight(400);
		book.add(birds);

		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 250;
		snowman.vectorY = 900;
		snowman.setDistance(300);
		book.add(snowman);

		AirplanesPart airplanes = new AirplanesPart();
		// The planes' y range of 200 to 550 is 100 less than the 300 to 650 that the pagoda and
		// village landscapes use.
		airplanes.yRange = new FloatRange(200, 550);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "ground_mc");
		// Example: with vector scale 2, the balloons' ground level is 750 × 2 = 1500.
		balloons.setGroundLevel(750 * view.getVectorScale());
		book.add(balloons);
	}
}

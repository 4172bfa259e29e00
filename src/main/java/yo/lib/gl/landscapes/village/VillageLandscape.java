/*
 * Fills the season book at land distance 300. For sound, it uses LandscapeSoundController from
 * landscapeparts rather than a controller from the sound package. Parts are ground, the
 * VillagePart with a house smoke part, trees, horses, birds, snowman, airplanes and balloons.
 * Birds and balloons both take the name "trees_mc".
 */
package yo.lib.gl.landscapes.village;

import java.util.ArrayList;

import rs.lib.FloatRange;

import yo.lib.gl.landscapeparts.LandscapeSoundController;
import yo.lib.gl.landscapes.SeasonBookLandscape;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.village.VillagePart;
import yo.lib.sound.LandscapeSound;

/**
 * The village, the default landscape: houses whose windows light up in the evening, a smoking
 * chimney, horses and cows on the meadow, birds, balloons and airliners above; the wind and the
 * farm animals are heard.
 */
public class VillageLandscape extends SeasonBookLandscape {
	public VillageLandscape() {
		super(300);
	}

	@Override
	protected LandscapeSound createSound() {
		return new LandscapeSoundController(getStageModel(), myWindModel);
	}

	@Override
	protected void addParts(LandscapeView view, SpriteTreeSeasonBook book) {
		AirCoveredPart ground = new AirCoveredPart("ground_mc", 10, 500);
		ground.snowInWinter = true;
		ground.setParallaxDistance(300);
		book.add(ground);

		VillagePart village = new VillagePart();
		village.setParallaxDistance(400);
		book.add(village);
		// The smoke goes through Landscape's static helper onto the village part itself, not into
		// the book.
		Landscape.addHouseSmokePart(village, 470, 640, 1);

		StaticObjectPart trees = new StaticObjectPart("trees_mc", 400);
		trees.snowInWinter = true;
		trees.setParallaxDistance(400);
		book.add(trees);

		// The horses walk one area at vector y 850, while HorsesPart in landscapeparts builds the
		// same kind of list with y 860.
		WalkingHorsesPart horses = new WalkingHorsesPart("horses");
		horses.areas = new ArrayList<HorseWalkingArea>();
		HorseWalkingArea area = new HorseWalkingArea();
		area.y = 850;
		horses.areas.add(area);
		horses.setParallaxDistance(300);
		book.add(horses);

		BirdsPart birds = new BirdsPart(400, "birds", "trees_mc");
		birds.setVectorHeight(300);
		book.add(birds);

		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 700;
		snowman.vectorY = 900;
		snowman.setDistance(250);
		book.add(snowman);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(300, 650);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "trees_mc");
		// At vector scale 1 the balloons' ground level is 785, and like the other landscapes'
		// balloons it grows with the view's vector scale.
		balloons.setGroundLevel(785 * view.getVectorScale());
		book.add(balloons);
	}
}

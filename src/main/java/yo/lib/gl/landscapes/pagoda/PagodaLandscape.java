/*
 * Builds its view in doInit the same way SeasonBookLandscape does, but extends Landscape directly,
 * so it creates no wind model and no sound. The view has focal length 1 and land at 300, under a
 * classic sky, with one season book holding every part. The mountain keeps snow all year at
 * distance 5000 and parallax 2000. The ground and the pine share parallax 300, and the pagoda sits
 * at 600.
 */
package yo.lib.gl.landscapes.pagoda;

import rs.lib.FloatRange;

import yo.lib.gl.pine.PineTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * The oriental landscape: a pagoda on the hill before a snowy mountain, a pine swaying in the wind
 * over the pond, birds and airliners.
 */
public class PagodaLandscape extends Landscape {
	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(300);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		StaticObjectPart mountain = new StaticObjectPart("mountain_mc", 5000);
		mountain.snowAlways = true;
		mountain.setParallaxDistance(2000);
		book.add(mountain);

		AirCoveredPart ground = new AirCoveredPart("ground_mc", 10, 800);
		ground.snowInWinter = true;
		ground.setParallaxDistance(300);
		book.add(ground);

		StaticObjectPart pagoda = new StaticObjectPart("pagoda_mc", 600);
		pagoda.snowInWinter = true;
		pagoda.setParallaxDistance(600);
		book.add(pagoda);

		PineTreePart pine = new PineTreePart();
		pine.setParallaxDistance(300);
		book.add(pine);

		BirdsPart birds = new BirdsPart(600, "birds", "pagoda_mc");
		birds.setVectorHeight(300);
		book.add(birds);

		// Only yRange is set, so the planes keep AirplanesPart's own distance range.
		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(300, 650);
		book.add(airplanes);
	}
}

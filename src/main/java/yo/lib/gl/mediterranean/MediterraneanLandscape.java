/*
 * Builds a landscape set in the Mediterranean climate. doInit creates a parallax view with sky and
 * land parts, then fills a season book on the land with forecast, clouds, forest, village, sea,
 * seagulls, airplanes, balloons and a pumpkin, plus an egg-hunt part when that model is enabled. A
 * soundscape exists only when the stage model has a sound manager; doContentPlay keeps its play
 * state in step, and doDispose releases it. setupScreenshot places two lightning bolts in the
 * sky's lightning box, waiting for the box to preload if needed, and lightningStarted stops a
 * second placement and tells doDispose to clear them.
 */
package yo.lib.gl.mediterranean;

import rs.lib.DeviceConfig;
import rs.lib.FloatRange;
import rs.lib.l.task.Task2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.sea.SeaLandscapePart;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.village.VillagePart;
import yo.lib.model.location.climate.ClimateUtil;

public class MediterraneanLandscape extends Landscape {

	
	/**
	 * Public handle on the sea part added to the season book, so outside code can reach it without
	 * searching the book.
	 */
	public SeaLandscapePart weatherPart;
	private SoundscapePart soundscape;
	
	@Override
	protected void doInit() {
		this.setClimateId(ClimateUtil.MEDITERRANIAN);

		// The view must be set before any part that reads getView(), such as the balloon ground
		// level below.
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(200);
		this.setView(view);

		ClassicSkyPart skyPart = new ClassicSkyPart("sky");
		view.addSkyPart(skyPart);

		LandPart landPart = new LandPart("land");
		view.addLandPart(landPart);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		// The season book goes under the land part, and every later part is added to the book
		// rather than to the land directly.
		book.setServerResidenceForNativeLandscape(this, 0);
		landPart.add(book);

		ForecastWidget widget = new ForecastWidget();
		book.add(widget);

		CloudPart cloudPart = new CloudPart();
		book.add(cloudPart);

		PineForestPart forestPart = new PineForestPart();
		forestPart.setParallaxDistance(300);
		book.add(forestPart);

		VillagePart villagePart = new VillagePart();
		villagePart.setParallaxDistance(500);
		book.add(villagePart);

		SeaLandscapePart seaPart = new SeaLandscapePart();
		book.add(seaPart);
		weatherPart = seaPart;

		BirdsPart birdsPart = new BirdsPart(300, "birds", "sea_mc");
		birdsPart.birdType = "seagull";
		book.add(birdsPart);
		birdsPart.setVectorHeight(20);

		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new FloatRange(400, 750);
		airplanesPart.distanceRange = new FloatRange(1000, 2500);
		airplanesPart.identityDistance = 1000;
		airplanesPart.identityScale = 0.2f;
		airplanesPart.color = 0xffffff;
		book.add(airplanesPart);

		BalloonsPart balloonsPart = new BalloonsPart("balloons", "backLand_mc");
		// The ground level is 855 times the vector scale of the view set above, so it tracks the
		// display scale; at vector scale 2 it is 1710.
		balloonsPart.setGroundLevel(855 * getView().getVectorScale());
		book.add(balloonsPart);
		
		HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(200);
		pumpkinPart.x = 677;
		pumpkinPart.y = 943;
		pumpkinPart.scaleRadiusPercent = 0.1f;
		pumpkinPart.identityScale = 0.75f;
		book.add(pumpkinPart);
		
		// The egg-hunt part is only added when the stage model's egg hunt is enabled at init time;
		// enabling it later does not add it here.
		if (this.getStageModel().eggHuntModel.isEnabled()) {
			book.add(new EggHuntPart());
		}
		
		if (this.getStageModel().soundManager != null) {
			this.soundscape = new SoundscapePart(getStageModel());
			// The soundscape starts with the landscape's current play state, so it matches before
			// the first doContentPlay call.
			this.soundscape.setPlay(isPlay());
			soundscape.start();
		}
	}
	
	@Override
	protected void doDispose() {
		if (this.soundscape != null) {
			this.soundscape.dispose();
			this.soundscape = null;
		}
		// Bolts are only cleared if addLightnings actually ran.
		if(lightningStarted) removeLightnings();
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		if(this.soundscape != null) this.soundscape.setPlay(value);
	}
	
	private boolean lightningStarted = false;

	@Override
	public void setupScreenshot(String screenArea) {
		LandscapeView view = (LandscapeView)this.getView();
		ClassicSkyPart skyPart = (ClassicSkyPart)view.getSkyPart();
		ClassicSky sky = (ClassicSky)skyPart.getView();
		final LighteningBox lightening = sky.lightening;
		// When the lightning box is already preloaded the bolts are added at once; otherwise they
		// are added once the preload task finishes.
		boolean done = lightening.isPreloaded();
		if (done) {
			addLightnings();
			return;
		}
		final Task2 task = lightening.preload();
		task.onFinishSignal.add(new EventListener() {
			
			@Override
			public void onEvent(Object event) {
				Event e = (Event)event;
				onFinished(e);
			}
			
			public void onFinished(Event event) {
				// The listener removes itself first, so later finish signals from the same task do
				// not add bolts again.
				task.onFinishSignal.remove(this);
				addLightnings();
			}
		});
	}
	
	private void addLightnings() {
		// Guards against repeat calls from setupScreenshot, for example a second screenshot setup.
		if(lightningStarted) return;
		LandscapeView view = (LandscapeView)this.getView();
		ClassicSkyPart skyPart = (ClassicSkyPart)view.getSkyPart();
		ClassicSky sky = (ClassicSky)skyPart.getView();
		LighteningBox lightening = sky.lightening;
		Lightening lightning = lightening.createLightening(5);
		lightening.addChild(lightning);
		float vectorScale = this.getView().getVectorScale();
		// The bolt is centred on the sky and shifted left by 180 scaled units; with vector scale
		// 2, sky width 1000 and bolt width 100, x = -360 + 500 - 50 = 90.
		lightning.setX(-180 * vectorScale + sky.getWidth() * 1 / 2 - lightning.getBody().getWidth() / 2);
		float dy = 0;
		dy = -40 * vectorScale;
		// Emulated layout is checked first, so it wins over tablet layout; with vector scale 1 a
		// tablet gives dy = -40 - 180 = -220.
		if(DeviceConfig.emulatedLayout) {
				dy = -40 * vectorScale - 250 * vectorScale;
		}
		else if(DeviceConfig.tabletLayout) {
			dy = -40 * vectorScale - 180 * vectorScale;
		}
		lightning.setY(dy);

		// The second bolt sits 120 scaled units left of centre and starts 40 units lower, with the
		// same layout shifts.
		lightning = lightening.createLightening(2);
		lightening.addChild(lightning);
		lightning.setX(-120 * vectorScale + sky.getWidth() * 1 / 2 - lightning.getBody().getWidth() / 2);
		dy = 40 * vectorScale;
		if(DeviceConfig.emulatedLayout) {
				dy = 40 * vectorScale - 250 * vectorScale;
		}
		else if(DeviceConfig.tabletLayout) {
			dy = 40 * vectorScale - 180 * vectorScale;
		}
		lightning.setY(dy);

		lightningStarted = true;
	}
	
	private void removeLightnings() {
		LandscapeView view = (LandscapeView)this.getView();
		ClassicSkyPart skyPart = (ClassicSkyPart)view.getSkyPart();
		ClassicSky sky = (ClassicSky)skyPart.getView();
		LighteningBox lightening = sky.lightening;
		// Every child of the lightning box is removed, not only the two bolts added here.
		lightening.removeChildren();
	}

}

/*
 * Builds MAX_CLOUDS clouds once from a seeded random source and keeps them all as children,
 * turning them on or off instead of creating or removing them. doValidate is reached through
 * invalidate when the content becomes visible or when the sky changes size or stage. It first
 * turns the fractional start positions into pixels once the box has a width. It then sets each
 * cloud's alpha from the current and next cloud kinds and applies the air colour transform. While
 * content plays, each ticker tick moves every cloud sideways by the wind.
 */
package yo.lib.gl.stage.sky.clouds;

import java.util.ArrayList;
import java.util.Random;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Clouds that drift with the wind: none in a clear sky, a few when fair, more the cloudier it is.
 * While the clouds change from one kind to the next, the next kind's clouds fade in.
 */
public class CloudsBox extends SkyPartBox {
	private static final int MAX_CLOUDS = 10;
	/**
	 * Clouds are about this far away, in metres; the air covers them by it.
	 */
	private static final float CLOUD_DISTANCE = 3000;
	/**
	 * Screen pixels per second the clouds drift per m/s of wind.
	 */
	private static final float DRIFT_PER_WIND = 1.5f;
	private final ArrayList<DisplayObjectContainer> myClouds = new ArrayList<DisplayObjectContainer>();
	/**
	 * Filled by findColorTransform for CLOUD_DISTANCE in each doValidate and shared by all clouds.
	 */
	private final float[] myColorTransform = new float[8];
	/**
	 * True once the fractional positions have been scaled to pixels; until then drift does
	 * nothing, so fractions are never moved by pixel amounts.
	 */
	private boolean myIsPlaced = false;

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			drift(getStageModel().ticker.delta);
		}
	};

	public CloudsBox(Sky sky) {
		super(sky);
		name = "clouds";
		// The same seed gives the same clouds each time.
		Random random = new Random(11);
		for (int i = 0; i < MAX_CLOUDS; i++) {
			myClouds.add(createCloud(random));
		}
	}

	/**
	 * A cloud: a wide body with two puffs on top.
	 */
	private DisplayObjectContainer createCloud(Random random) {
		DisplayObjectContainer cloud = new DisplayObjectContainer();
		cloud.name = "cloud";
		// Width is 120 to 240 and height 24 to 40. The body sits one h down, so a cloud is 2h tall
		// with the puffs above the body.
		float w = 120 + random.nextFloat() * 120;
		float h = 24 + random.nextFloat() * 16;
		ColorQuad body = new ColorQuad();
		body.setSize(w, h);
		body.setY(h);
		cloud.addChild(body);
		ColorQuad puff = new ColorQuad();
		puff.setSize(w * 0.4f, h);
		puff.setX(w * 0.15f);
		cloud.addChild(puff);
		puff = new ColorQuad();
		puff.setSize(w * 0.3f, h * 0.7f);
		puff.setX(w * 0.55f);
		puff.setY(h * 0.3f);
		cloud.addChild(puff);
		// x and y are kept as fractions of the sky until the first layout.
		cloud.setX(random.nextFloat());
		// y is a fraction from 0.05 to 0.55, so clouds stay in the upper part of the sky.
		cloud.setY(0.05f + random.nextFloat() * 0.5f);
		cloud.setVisible(false);
		addChild(cloud);
		return cloud;
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (visible) invalidate();
	}

	@Override
	protected void doContentPlay(boolean value) {
		if (value) {
			getStageModel().ticker.onTick.add(onTick);
		} else {
			getStageModel().ticker.onTick.remove(onTick);
		}
	}

	@Override
	protected void doSkyChange(SignalEvent event) {
		SkyModelDelta delta = (SkyModelDelta) event.data;
		if (delta.all || delta.size || delta.stageDelta != null) invalidate();
	}

	/**
	 * How many clouds a kind of clouds shows.
	 */
	private static int countFor(String clouds) {
		if (Cwf.CLOUDS_FAIR.equals(clouds)) return 2;
		if (Cwf.CLOUDS_PARTLY_CLOUDY.equals(clouds)) return 5;
		if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) return 8;
		if (Cwf.CLOUDS_OVERCAST.equals(clouds)) return MAX_CLOUDS;
		// Any other kind, including clear, shows no clouds.
		return 0;
	}

	@Override
	protected void doValidate() {
		// Runs only once: later layouts with a new size leave the pixel positions as they are.
		if (!myIsPlaced && getWidth() > 0) {
			myIsPlaced = true;
			for (DisplayObjectContainer cloud : myClouds) {
				cloud.setX(cloud.getX() * getWidth());
				cloud.setY(cloud.getY() * getHeight());
			}
		}
		YoStageModel stageModel = getStageModel();
		WeatherSky sky = stageModel.getWeather().sky;
		// Without weather, or with clouds hidden, both counts stay 0 and every cloud is hidden.
		boolean have = stageModel.getWeather().have && getSkyModel().isCloudsVisible();
		int count = 0;
		int nextCount = 0;
		float phase = 0;
		if (have) {
			count = countFor(sky.clouds.getValue());
			nextCount = countFor(sky.cloudsNext.getValue());
			phase = sky.getCloudsTransitionPhase();
		}
		stageModel.findColorTransform(myColorTransform, CLOUD_DISTANCE);
		for (int i = 0; i < MAX_CLOUDS; i++) {
			DisplayObjectContainer cloud = myClouds.get(i);
			// A cloud of only one of the two kinds fades with the transition.
			float alpha = 0;
			// Clouds are taken in list order, so the first min(count, nextCount) belong to both
			// kinds and stay at 1. Example: with count 2, nextCount 5 and phase 0.4, clouds 0 and
			// 1 get 0.6 + 0.4 = 1, clouds 2 to 4 get 0.4, and the rest get 0.
			if (i < count) alpha += 1 - phase;
			if (i < nextCount) alpha += phase;
			alpha = Math.min(1, alpha);
			cloud.setVisible(alpha > 0);
			cloud.setAlpha(alpha);
			cloud.setColorTransform(myColorTransform);
		}
	}

	private void drift(long deltaMs) {
		if (!myIsPlaced) return;
		// Example: a wind of 4 m/s over a 50 ms tick gives 4 * 1.5 * 50 / 1000 = 0.3 px. Negative
		// wind moves the clouds left.
		float dx = getStageModel().getWindSpeed2d() * DRIFT_PER_WIND * deltaMs / 1000;
		if (dx == 0) return;
		float w = getWidth();
		for (DisplayObjectContainer cloud : myClouds) {
			float x = cloud.getX() + dx;
			// A cloud that leaves on one side comes back on the other.
			if (x > w) x -= w + 240;
			if (x < -240) x += w + 240;
			cloud.setX(x);
		}
	}
}

/*
 * Keeps a pool of small colour quads as drops. update rebuilds the pool from the weather, the box
 * size and the light, and fall moves every drop on each ticker tick while the box plays. The stage
 * model's change signal is listened to from construction until disposal, while the tick listener
 * is attached only between play and pause. A change in the kind of precipitation discards all
 * drops, so none keep the old size.
 */
package yo.lib.gl.stage.cover;

import java.util.ArrayList;

import rs.lib.color2.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.util.RandomUtil;
import rs.lib.util.Utils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Rain, snow or hail over the whole landscape, as the moment's weather has it: more drops the
 * heavier it is, slanted by the wind, lit by the stage's light. The drops fall while the box
 * plays.
 */
public class PrecipiBox extends Actor {
	/**
	 * Drops for a regular intensity on an area of REFERENCE_AREA square pixels.
	 */
	private static final int REGULAR_DROP_COUNT = 150;
	private static final float REFERENCE_AREA = 800 * 600;
	/**
	 * The drops are this close, in metres; the air covers them by it.
	 */
	private static final float DROP_DISTANCE = 20;
	private final YoStage myYoStage;
	private final ArrayList<ColorQuad> myDrops = new ArrayList<ColorQuad>();
	private final float[] myColorTransform = ColorTransform.instance.createIdentity();
	private String myMode = null;
	private float myFallSpeed;
	private float myWindFactor;

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) event).data;
			if (delta.all || delta.weather || delta.light || delta.air) update();
		}
	};

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			fall(getStageModel().ticker.delta);
		}
	};

	public PrecipiBox(YoStage stage) {
		myYoStage = stage;
		name = "precipitation";
		// The box starts paused, so no tick listener is added until play is turned on.
		myIsPlay = false;
		getStageModel().onChange.add(onStageModelChange);
		update();
	}

	private YoStageModel getStageModel() {
		return myYoStage.getStageModel();
	}

	@Override
	protected void doDispose() {
		getStageModel().onChange.remove(onStageModelChange);
		// The tick listener is registered only while playing, so it is removed here only in that
		// case.
		if (myIsPlay) getStageModel().ticker.onTick.remove(onTick);
		super.doDispose();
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
	public void setSize(float width, float height) {
		if (myWidth == width && myHeight == height) return;
		super.setSize(width, height);
		update();
	}

	/**
	 * The number of drops for the precipitation's intensity and the box's area.
	 */
	private int findDropCount(Precipitation precipitation) {
		float k = 1;
		if (Utils.areEqual(precipitation.intensity, Cwf.INTENSITY_LIGHT)) k = 0.4f;
		else if (Utils.areEqual(precipitation.intensity, Cwf.INTENSITY_HEAVY)) k = 2;
		float area = Math.max(0, myWidth) * Math.max(0, myHeight);
		// Example: a 1080 by 1920 box in heavy rain gives 150 * 2 * 2073600 / 480000, which is
		// 1296 drops; light snow on 800 by 600 gives 60.
		return Math.round(REGULAR_DROP_COUNT * k * area / REFERENCE_AREA);
	}

	private void update() {
		YoStageModel model = getStageModel();
		Precipitation precipitation = model.getWeather().sky.precipitation;
		// With no weather data or no precipitation, mode is null and every drop is removed below.
		String mode = model.getWeather().have && precipitation.isPrecipitation() ? precipitation.mode : null;
		int count = mode == null ? 0 : findDropCount(precipitation);
		if (!Utils.areEqual(mode, myMode)) {
			myMode = mode;
			// A different mode clears all drops first, because existing drops keep the width and
			// height they were made with.
			removeDrops(0);
		}
		// With the same mode, this only trims surplus drops; missing ones are added below at
		// random positions in the box.
		removeDrops(count);
		if (mode == null) return;
		float dropWidth = 2;
		float dropHeight = 2;
		if (Cwf.PRECIP_RAIN.equals(mode)) {
			dropWidth = 1.5f;
			dropHeight = 18;
			myFallSpeed = 900;
			myWindFactor = 30;
		} else if (Cwf.PRECIP_SNOW.equals(mode)) {
			dropWidth = 3;
			dropHeight = 3;
			myFallSpeed = 70;
			myWindFactor = 12;
		} else {
			// Every mode other than rain and snow takes these sizes and speeds.
			dropWidth = 3;
			dropHeight = 3;
			myFallSpeed = 700;
			myWindFactor = 20;
		}
		while (myDrops.size() < count) {
			ColorQuad drop = new ColorQuad();
			drop.name = "drop";
			drop.setSize(dropWidth, dropHeight);
			drop.setX(RandomUtil.range(0, myWidth));
			drop.setY(RandomUtil.range(0, myHeight));
			myDrops.add(drop);
			addChild(drop);
		}
		// Rain is a grey streak, snow and hail are white; both are covered by the air a little.
		model.findColorTransform(myColorTransform, DROP_DISTANCE, Cwf.PRECIP_RAIN.equals(mode) ? "ground" : "snow");
		int color = Cwf.PRECIP_RAIN.equals(mode) ? 0xb8c4d0 : 0xffffff;
		float alpha = Cwf.PRECIP_RAIN.equals(mode) ? 0.5f : 0.9f;
		for (ColorQuad drop : myDrops) {
			drop.setColor(color);
			drop.setAlpha(alpha);
			drop.setColorTransform(myColorTransform);
		}
	}

	private void removeDrops(int count) {
		while (myDrops.size() > count) {
			myDrops.remove(myDrops.size() - 1).dispose();
		}
	}

	private void fall(long deltaMs) {
		if (myDrops.isEmpty()) return;
		float t = deltaMs / 1000f;
		float dy = myFallSpeed * t;
		// The sideways drift is the 2D wind speed times the mode's factor: rain with a wind value
		// of 5 moves 150 pixels per second sideways while falling 900.
		float dx = getStageModel().getWindSpeed2d() * myWindFactor * t;
		for (ColorQuad drop : myDrops) {
			float x = drop.getX() + dx;
			float y = drop.getY() + dy;
			if (y > myHeight) {
				// A drop that reaches the bottom starts again at the top.
				y -= myHeight + drop.getHeight();
				x = RandomUtil.range(0, myWidth);
			}
			// Sideways drift wraps around, so a drop leaving one side reappears at the other.
			if (x > myWidth) x -= myWidth;
			if (x < 0) x += myWidth;
			drop.setX(x);
			drop.setY(y);
		}
	}
}

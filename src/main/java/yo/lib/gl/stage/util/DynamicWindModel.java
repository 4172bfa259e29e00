/*
 * Follows one YoStageModel at a time. setStageModel moves the stage listener, keeps the play state
 * and sets the speed to the base. On weather changes, update recomputes the base and gust speeds
 * and resets the target. While playing, tick picks a random target between base and gust every 2
 * to 6 seconds and eases the speed toward it. setSpeed is the only writer of mySpeed and
 * dispatches onChange with null data.
 */
package yo.lib.gl.stage.util;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Wind that lives: around the weather's wind across the screen it gusts up to the weather's gust
 * speed and calms down again. While it plays, the speed eases towards a new random target every
 * few seconds; onChange is dispatched when the speed changes.
 */
public class DynamicWindModel {
	private static final long MIN_GUST_MS = 2000;
	private static final long MAX_GUST_MS = 6000;
	/**
	 * Seconds for the speed to cover most of the way to its target.
	 */
	private static final float EASE_SECONDS = 1.5f;
	private static final float GUST_FACTOR = 1.4f;
	public final Signal<Event> onChange = new Signal<>();
	private YoStageModel myStageModel;
	private boolean myIsPlay;
	private float mySpeed;
	/**
	 * The last speed sent with onChange. Changes of less than 0.01 from it are not dispatched.
	 */
	private float myDispatchedSpeed;
	private float myBaseSpeed;
	private float myGustSpeed;
	private float myTargetSpeed;
	/**
	 * Milliseconds left until a new target is picked; 0 makes the next tick pick one.
	 */
	private long myTargetMs;

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) event).data;
			if (delta.all || delta.weather) update();
		}
	};

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			tick(myStageModel.ticker.delta);
		}
	};

	public void setStageModel(YoStageModel model) {
		if (myStageModel == model) return;
		// Play is switched off and back on so the tick listener moves to the new model's ticker.
		boolean play = myIsPlay;
		setPlay(false);
		if (myStageModel != null) myStageModel.onChange.remove(onStageModelChange);
		myStageModel = model;
		if (model != null) {
			model.onChange.add(onStageModelChange);
			update();
			setSpeed(myBaseSpeed);
		}
		setPlay(play);
	}

	public void dispose() {
		setStageModel(null);
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Without a model only the flag is kept; setStageModel adds the tick listener later
		// through setPlay.
		if (myStageModel == null) return;
		if (value) {
			myStageModel.ticker.onTick.add(onTick);
		} else {
			myStageModel.ticker.onTick.remove(onTick);
		}
	}

	/**
	 * m/s across the screen, positive to the right.
	 */
	public float getSpeed() {
		return mySpeed;
	}

	private void update() {
		myBaseSpeed = myStageModel.getWindSpeed2d();
		MomentWeather weather = myStageModel.getWeather();
		float speed = weather.have ? weather.wind.speed.value : Float.NaN;
		float gusts = weather.have ? weather.wind.gustsSpeed.value : Float.NaN;
		// Gusts across the screen are as much stronger than the wind across the screen as the
		// weather's gusts are than its wind.
		float gust;
		if (Float.isNaN(gusts) || Float.isNaN(speed) || speed <= 0) {
			// Without usable weather numbers, gusts are 1.4 times the base. Otherwise they follow
			// the weather's ratio, never below the base: wind 5 and gusts 10 with a base of -3
			// give a gust of -6.
			gust = Math.abs(myBaseSpeed) * GUST_FACTOR;
		} else {
			gust = Math.max(1, gusts / speed) * Math.abs(myBaseSpeed);
		}
		myGustSpeed = Math.signum(myBaseSpeed) * gust;
		myTargetSpeed = myBaseSpeed;
		myTargetMs = 0;
		// While playing, tick moves the speed toward the new base instead of jumping to it.
		if (!myIsPlay) setSpeed(myBaseSpeed);
	}

	private void tick(long deltaMs) {
		myTargetMs -= deltaMs;
		if (myTargetMs <= 0) {
			myTargetMs = (long) RandomUtil.range(MIN_GUST_MS, MAX_GUST_MS);
			// min and max keep the range ordered for negative wind, where the gust lies below the
			// base.
			myTargetSpeed = RandomUtil.range(Math.min(myBaseSpeed, myGustSpeed), Math.max(myBaseSpeed, myGustSpeed));
		}
		// Example: a 50 ms tick gives k = 0.05 / 1.5 ≈ 0.033. A tick of 1.5 s or more jumps
		// straight to the target.
		float k = Math.min(1, deltaMs / 1000f / EASE_SECONDS);
		setSpeed(mySpeed + (myTargetSpeed - mySpeed) * k);
	}

	private void setSpeed(float value) {
		// A NaN value leaves the speed and listeners unchanged.
		if (Float.isNaN(value)) return;
		mySpeed = value;
		if (Math.abs(myDispatchedSpeed - value) < 0.01f) return;
		myDispatchedSpeed = value;
		onChange.dispatch(null);
	}
}

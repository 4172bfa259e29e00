/*
 * Runs a lightning flash cycle: update() turns it on or off from the weather, and tick()
 * alternates between a random wait and a 400 ms flash. LightModel reads isFlash and
 * findFlashCoverAlpha while computing the ambient light.
 */
package yo.lib.gl.stage.model;

import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.MomentWeather;

/**
 * Lightning flashes of a thunderstorm. While the weather has a thunderstorm and the stage plays,
 * a flash comes every few seconds; during a flash the light and the air turn towards white.
 */
public class ThunderModel {
	private static final long FLASH_DURATION_MS = 400;
	private static final float FLASH_ALPHA = 0.6f;
	private final YoStageModel myHost;
	private boolean myIsEnabled;
	/**
	 * -1 means no flash; otherwise it holds the milliseconds since the flash started.
	 */
	private long myFlashAge = -1;
	/**
	 * Counts down during the wait between flashes.
	 */
	private long myNextFlashMs;

	public ThunderModel(YoStageModel host) {
		myHost = host;
	}

	void update() {
		MomentWeather weather = myHost.getWeather();
		boolean enabled = weather.have && weather.sky.thunderstorm.have();
		// Acts only when the enabled state changes, so repeated weather updates do not restart the
		// countdown.
		if (myIsEnabled == enabled) return;
		myIsEnabled = enabled;
		// Turning it on or off ends any flash in progress.
		myFlashAge = -1;
		if (enabled) scheduleNextFlash();
	}

	/**
	 * Advances the flashes by the ticker's delta; returns true when a flash started or ended, so
	 * the light changed.
	 */
	boolean tick(long deltaMs) {
		if (!myIsEnabled) return false;
		if (myFlashAge != -1) {
			myFlashAge += deltaMs;
			// Returns true on every tick of a flash, because the cover alpha fades each frame.
			if (myFlashAge < FLASH_DURATION_MS) return true;
			myFlashAge = -1;
			// The next wait starts only when a flash ends.
			scheduleNextFlash();
			return true;
		}
		myNextFlashMs -= deltaMs;
		if (myNextFlashMs > 0) return false;
		// The flash starts on the tick where the countdown reaches zero or below.
		myFlashAge = 0;
		return true;
	}

	private void scheduleNextFlash() {
		// The wait is a random value between 3000 and 15000 ms.
		myNextFlashMs = (long) RandomUtil.range(3000, 15000);
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public boolean isFlash() {
		return myFlashAge != -1;
	}

	/**
	 * The flash fades out over its duration.
	 */
	public float findFlashCoverAlpha() {
		if (myFlashAge == -1) return 0;
		// For example, 100 ms into a flash gives 0.6 * (1 - 0.25) = 0.45; the value falls linearly
		// toward 0 at 400 ms.
		return FLASH_ALPHA * (1 - (float) myFlashAge / FLASH_DURATION_MS);
	}
}

/*
 * Owns one looping cricket sound registered with the context, and on each update() turns it on or
 * off from the context's season, sun, temperature and precipitation values.
 */
package yo.lib.sound;

import rs.lib.sound.Sound;

import yo.lib.model.location.climate.SeasonMap;

/**
 * Crickets: a loop that plays on warm summer nights without precipitation.
 */
public class CricketSoundController {
	/**
	 * Crickets are silent at or below this temperature (degrees Celsius).
	 */
	public static final float MIN_TEMPERATURE = 12;
	private UniversalSoundContext mySoundContext;
	private Sound myLoop;

	public CricketSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
		myLoop = new Sound(soundContext.soundManager, "yolib/crickets_loop_1");
		myLoop.setLooping(true);
		myLoop.setVolume(0.3f);
		soundContext.add(myLoop);
	}

	public void update() {
		UniversalSoundContext c = mySoundContext;
		// an unknown temperature counts as warm
		boolean warm = Float.isNaN(c.temperature) || c.temperature > MIN_TEMPERATURE;
		// A NaN elevation is not night here, so the loop stays off until the sun position is
		// known.
		boolean night = !Double.isNaN(c.sunElevation) && c.sunElevation < 0;
		myLoop.setPlay(night && warm && SeasonMap.SEASON_SUMMER.equals(c.seasonId) && !c.isPrecipitation);
	}
}

/*
 * Keeps the shared context and the pool taken from its sound manager once at construction, so
 * subclasses load all their sounds from that pool.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;

/**
 * Base of the controllers that play short sounds (calls, chirps, bleats) from the sound pool at
 * times they schedule on the context's clock.
 */
public class MultiSoundController {
	protected UniversalSoundContext mySoundContext;
	protected SoundPool myPool;

	public MultiSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
		myPool = soundContext.soundManager.getSoundPool();
	}
}

/*
 * Starts one looping ambient sound at construction and registers it with the context, so
 * setPlay(false) on the context pauses it and setPlay(true) resumes it.
 */
package yo.lib.sound.americana;

import rs.lib.sound.Sound;

import yo.lib.sound.UniversalSoundContext;

/**
 * The Americana background: one ambient loop that plays for as long as the scene's sound plays.
 */
public class AmericanaAmbientSoundController {
	private Sound myLoop;

	public AmericanaAmbientSoundController(UniversalSoundContext soundContext) {
		myLoop = new Sound(soundContext.soundManager, "yolib/americana_ambient_loop_1");
		myLoop.setLooping(true);
		myLoop.setVolume(0.5f);
		soundContext.add(myLoop);
		myLoop.setPlay(true);
	}

	public void dispose() {
		myLoop.dispose();
	}
}

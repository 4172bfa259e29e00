/*
 * Same single-loop pattern at a lower volume: built and started in the constructor, paused with
 * the context, disposed by dispose(), which also drops the reference.
 */
package yo.lib.sound.town;

import rs.lib.sound.Sound;

import yo.lib.sound.UniversalSoundContext;

/**
 * The hum of the town: one quiet loop in the sound context.
 */
public class TownAmbientSoundController {
	private Sound myLoop;

	public TownAmbientSoundController(UniversalSoundContext soundContext) {
		myLoop = new Sound(soundContext.soundManager, "yolib/town_ambient_loop.ogg");
		myLoop.setLooping(true);
		myLoop.setVolume(0.25f);
		soundContext.add(myLoop);
		myLoop.setPlay(true);
	}

	public void dispose() {
		myLoop.dispose();
		myLoop = null;
	}
}

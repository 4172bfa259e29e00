/*
 * Lifecycle of a landscape's sounds: start once, pause or resume, then dispose.
 */
package yo.lib.sound;

/**
 * The sounds of a landscape, as its landscape starts, plays, pauses and disposes them.
 */
public interface LandscapeSound {
	void start();

	void setPlay(boolean value);

	void dispose();
}

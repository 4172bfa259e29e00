/*
 * Uses the same self-rescheduling task pattern as the bird controller, with longer gaps, no
 * precipitation test and a stereo position set from outside.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.ScheduledTask;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * A flock of sheep at pan: a bleat now and then while the sun is up and the flock is out, that is
 * out of winter.
 */
public class SheepFlockSoundController extends MultiSoundController {
	private static final int BLEAT_COUNT = 3;
	/**
	 * Centre of the flock in stereo, -1 left to 1 right; it is read at every bleat, so a change
	 * applies from the next bleat on.
	 */
	public float pan = 0;
	private ScheduledTask myBleatTask;

	public SheepFlockSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	public void update() {
		UniversalSoundContext c = mySoundContext;
		boolean out = !Double.isNaN(c.sunElevation) && c.sunElevation > 0 && !SeasonMap.SEASON_WINTER.equals(c.seasonId);
		// A task exists exactly while the flock is out, so repeated updates never add a second
		// one.
		if (out == (myBleatTask != null)) return;
		if (!out) {
			c.timerQueue.remove(myBleatTask);
			myBleatTask = null;
			return;
		}
		scheduleBleat();
	}

	private void scheduleBleat() {
		// 10 to 60 seconds between bleats
		long delay = (long) RandomUtil.range(10000, 60000);
		myBleatTask = new ScheduledTask(delay) {
			@Override
			public void run(boolean cancelled) {
				// Cleared before rescheduling so that update() reads the real task state.
				myBleatTask = null;
				if (cancelled) return;
				SoundPool.Item item = myPool.load("yolib/sheep-0" + RandomUtil.randomInt(1, BLEAT_COUNT));
				// the flock spreads a little around its pan
				item.pan = Math.max(-1, Math.min(1, pan + RandomUtil.range(-0.2f, 0.2f)));
				item.volume = RandomUtil.range(0.1f, 0.25f);
				item.play();
				scheduleBleat();
			}
		};
		mySoundContext.timerQueue.add(myBleatTask);
	}
}

/*
 * Keeps one self-rescheduling chirp task on the context's clock while the scene suits birdsong,
 * and removes it when it stops suiting.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.ScheduledTask;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * Birds singing: one of the chirps every few seconds while the sun is up, out of winter and with
 * nothing falling from the sky.
 */
public class BirdMultiSoundController1 extends MultiSoundController {
	private static final int CHIRP_COUNT = 3;
	private ScheduledTask myChirpTask;

	public BirdMultiSoundController1(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	public void update() {
		UniversalSoundContext c = mySoundContext;
		// An unknown (NaN) sun elevation counts as no sun.
		boolean sing = !Double.isNaN(c.sunElevation) && c.sunElevation > 0
				&& !SeasonMap.SEASON_WINTER.equals(c.seasonId) && !c.isPrecipitation;
		// A task exists exactly while birds should sing, so this early return keeps repeated
		// update() calls from stacking a second task.
		if (sing == (myChirpTask != null)) return;
		if (!sing) {
			c.timerQueue.remove(myChirpTask);
			myChirpTask = null;
			return;
		}
		scheduleChirp();
	}

	private void scheduleChirp() {
		// 2 to 12 seconds between chirps
		long delay = (long) RandomUtil.range(2000, 12000);
		myChirpTask = new ScheduledTask(delay) {
			@Override
			public void run(boolean cancelled) {
				// Cleared first so that update() sees no pending task once this one has fired;
				// scheduleChirp() then sets the next one.
				myChirpTask = null;
				if (cancelled) return;
				SoundPool.Item item = myPool.load("yolib/bird-0" + RandomUtil.randomInt(1, CHIRP_COUNT));
				// Each chirp gets a random place anywhere across the stereo field.
				item.pan = RandomUtil.range(-1f, 1f);
				item.volume = RandomUtil.range(0.1f, 0.3f);
				item.play();
				scheduleChirp();
			}
		};
		mySoundContext.timerQueue.add(myChirpTask);
	}
}

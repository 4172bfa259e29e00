/*
 * Plays occasional rooster or goat calls while the sun is above the horizon. updateSunVolume turns
 * sun elevation into a delay base and restarts the call chain whenever that base changes.
 * scheduleRoosterCall queues one task that plays a clip and then queues the next, keeping the
 * pending task in roosterTimer so it can be removed.
 */
package yo.lib.gl.landscapeparts;

import rs.lib.sound.SoundPool;
import rs.lib.time.ScheduledTask;
import rs.lib.util.CharUtils;
import rs.lib.util.FloatFormat;
import rs.lib.util.RandomUtil;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class FarmAnimalSoundController extends MultiSoundController {
	private ScheduledTask roosterTimer;
	private float sunVolume = Float.NaN;

	public FarmAnimalSoundController(UniversalSoundContext msc) {
		super(msc);
	}
	
	public void updateSunVolume () {
		float v;
		UniversalSoundContext sc = mySoundContext;
		if (!Double.isNaN(sc.sunElevation) && sc.sunElevation > 0) {
			// Elevation 0..8 is mapped onto 10..1, so a low sun gives a larger base and longer
			// gaps between calls.
			float i = FloatFormat.mapRange((float) sc.sunElevation, 0, 8, 10, 1);
			v = i * 100;
		}
		else {
			v = Float.NaN;
		}
		
		// NaN never equals NaN, so while the sun is down this return never fires and the removal
		// below runs on each call.
		if (sunVolume == v) return;
		
		sunVolume = v;

		if (roosterTimer != null)	mySoundContext.timerQueue.remove(roosterTimer);
		
		if (!Float.isNaN(v)) {
			scheduleRoosterCall();
		}
	}
	
	private void scheduleRoosterCall () {
		// The delay is uniform in [0, 2·sunVolume) seconds, so a sunVolume of 100 gives up to 200
		// s.
		long delay = (long)(sunVolume*1000*Math.random()*2);
		float r = (float)Math.random();
		final String soundId = "yolib/" + (r < 0.9 ? "rooster-" + CharUtils.INSTANCE.padTwoDigits(RandomUtil.randomInt(1, 3)) : (r < 1 ? "goat" : ""));
		roosterTimer = new ScheduledTask(delay) {
			@Override
			public void run(boolean cancelled) {
				roosterTimer = null;
				if (cancelled) return;
				float pan = RandomUtil.range(-1f, 1f);
				// The volume falls in [0.2, 0.6).
				float volume = (float)(0.05 + Math.random()*0.10) * 4;
				SoundPool.Item pie = myPool.load(soundId);
				pie.loop = 0;
				pie.pan = pan;
				pie.volume = volume;
				pie.play();
				scheduleRoosterCall();
			}
		};
		mySoundContext.timerQueue.add(roosterTimer);
	}
}

/*
 * Plays a looping wind sound whose volume follows the wind model's speed. update picks the loop
 * and starts it. After that, each change event from the wind model only recalculates the volume.
 * dispose removes that listener from the wind model.
 */
package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.Sound;
import rs.lib.util.FloatFormat;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.model.location.climate.SeasonMap;

public class WindSoundController {
	private UniversalSoundContext mySoundContext;
	private Sound myWindLoop;
	private float myWindVolumeFactor;
	private Sound myCleanWindLoop;
	private DynamicWindModel myWindModel;
	private EventListener<Event> onWindSpeedChange = (e) -> {
		updateVolume();
	};
	public boolean leavesSupport = true;
	
	public WindSoundController(UniversalSoundContext soundContext, DynamicWindModel model) {
		mySoundContext = soundContext;
		myWindModel = model;
		myCleanWindLoop = new Sound(soundContext.soundManager, "yolib/wind_loop_1.ogg");
		myCleanWindLoop.priority = 5;
		soundContext.add(myCleanWindLoop);
		myWindModel.onChange.add(onWindSpeedChange);
	}

	public void dispose() {
		myWindModel.onChange.remove(onWindSpeedChange);
	}

	public void update() {
		UniversalSoundContext c = mySoundContext;
		boolean naked = SeasonMap.SEASON_WINTER.equals(c.seasonId) || SeasonMap.SEASON_NAKED.equals(c.seasonId);

		Sound windLoop = myCleanWindLoop;
		// When a different loop was active, it is stopped before switching, so two wind loops
		// never play at once.
		if (myWindLoop != windLoop) {
			if (myWindLoop != null) {
				myWindLoop.setPlay(false);
			}
			myWindLoop = windLoop;
		}

		myWindVolumeFactor = 1.0F;
		boolean enabled = (!Float.isNaN((float)myWindVolumeFactor));
		windLoop.setPlay(enabled);
		if (!enabled) {
			return;
		}
		updateVolume();
	}

	private void updateVolume() {
		// The wind listener can fire before update has chosen a loop, so a null loop is skipped.
		if (Float.isNaN((float)myWindVolumeFactor) || myWindLoop == null) return;
		Sound windLoop = myWindLoop;
		float wind2 = myWindModel.getSpeed();
		wind2 = wind2 * wind2;
		// Volume follows the squared speed. A speed of 2 gives wind2 = 4, which maps to 0.08, and
		// a speed of 20 gives 400, which maps to 1.
		float volume = FloatFormat.mapRange(Math.abs(wind2), 4, 400, 0.08f, 1);
		volume *= myWindVolumeFactor;
		windLoop.setVolume(volume);
	}
}

/*
 * A one-second Timer calls check(), which compares the stage moment's local hour with the hour
 * seen on the last tick and, on a live change, loads a count of strokes. Ticks then alternate
 * between striking and resting until the count runs out. setPlay() starts or stops the timer
 * together with the sound controller.
 */
package yo.lib.sound.town;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundController;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.time.Moment;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * The town clock: when a new local hour begins on the live time of the stage, it strikes the hour
 * (1 to 12 strokes), one stroke every two seconds. Time moved by hand strikes nothing.
 */
public class TownClockSoundController {
	private static final long CHECK_MS = 1000;
	public float volumeFactor = 1;
	private final YoStageModel myStageModel;
	private final SoundController mySoundController;
	private final Timer myTimer = new Timer(CHECK_MS);
	/**
	 * Stays -1 until the first tick, so starting up never counts as an hour change.
	 */
	private int myLastHour = -1;
	private int myStrokesLeft = 0;
	private boolean myIsStrokeTick = false;

	private final EventListener<Event> onTimer = (event) -> check();

	public TownClockSoundController(SoundManager soundManager, YoStageModel stageModel) {
		myStageModel = stageModel;
		mySoundController = new SoundController(soundManager);
		myTimer.getEventDispatcher().add(onTimer);
	}

	public void dispose() {
		myTimer.stop();
		myTimer.getEventDispatcher().remove(onTimer);
		mySoundController.dispose();
	}

	public void setPlay(boolean value) {
		mySoundController.setPlay(value);
		myTimer.setRunning(value);
	}

	private void check() {
		Moment moment = myStageModel.momentModel.moment;
		int hour = (int) moment.getLocalRealHour();
		if (myLastHour != -1 && hour != myLastHour && moment.isLive()) {
			// Example: hour 13 gives 13 % 12 = 1 stroke; hour 0 or 12 gives 12 strokes.
			myStrokesLeft = hour % 12 == 0 ? 12 : hour % 12;
			myIsStrokeTick = true;
		}
		// Updated on every tick, live or not, so an hour moved by hand is absorbed without
		// striking.
		myLastHour = hour;
		if (myStrokesLeft == 0) return;
		if (myIsStrokeTick) {
			myStrokesLeft--;
			strike();
		}
		// Flipping after each tick makes every other one-second tick strike, so 3 strokes fall at
		// 0, 2 and 4 seconds.
		myIsStrokeTick = !myIsStrokeTick;
	}

	private void strike() {
		SoundPool.Item item = mySoundController.createEffect("yolib/town_clock");
		// When createEffect gives null, nothing plays.
		if (item == null) return;
		// Example: factor 1 gives 0.5, and factor 3 gives 1.5, capped at 1.
		item.volume = Math.min(1, 0.5f * volumeFactor);
		item.play();
	}
}

/*
 * Same shape as LandscapeSoundController: a sound context with its own Clock, here feeding a
 * BirdMultiSoundController1 and a CricketSoundController. start subscribes to stage model changes
 * and reflects the model at once. reflectModel refreshes the context before the controllers
 * update, so they read current values. Changes flagged all or weather, or a moment change, trigger
 * it again.
 */
package yo.lib.gl.mediterranean;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;

/**
 * Sound of the seaside besides the waves: birds by day and crickets on summer nights, following
 * weather and astro changes.
 */
public class SoundscapePart {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private BirdMultiSoundController1 myBirdController;
	private CricketSoundController myCricketController;
	private EventListener<Event> onStageModelChange = (Event e) -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) e).data;
		if (delta.all || delta.weather || delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			reflectModel();
		}
	};

	public SoundscapePart(YoStageModel stageModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		mySoundContext.timerQueue = new Clock();
		myBirdController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
	}

	/**
	 * Unsubscribes first, so no change can arrive after the context is nulled.
	 */
	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}

	private void reflectModel() {
		mySoundContext.readStageModel();
		myBirdController.update();
		myCricketController.update();
	}

	/**
	 * Play state reaches the controllers only through the shared context, not through each
	 * controller.
	 */
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}
}

/*
 * Owns a sound context built over the stage's sound manager, with its own Clock as timer queue.
 * Two controllers read from it: a WindSoundController fed by the dynamic wind model, and a
 * FarmAnimalSoundController. start subscribes to the stage model and calls reflectModel, which
 * refreshes the context from the stage before updating both controllers. Later changes run
 * reflectModel again when they touch everything, the weather or the moment. dispose unsubscribes
 * before tearing down, so no change event reaches the nulled controllers.
 */
package yo.lib.gl.landscapeparts;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.LandscapeSound;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

/**
 * Sound for the town scene's meadow: the wind, and the roosters and the goat of the farm while the
 * sun is up. Both follow weather changes and changes of the sun's elevation.
 */
public class LandscapeSoundController implements LandscapeSound {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private FarmAnimalSoundController myFarmAnimalController;

	private final EventListener<Event> onStageModelChange = (Event e) -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) e).data;
		// && binds tighter than ||, so a moment change counts only when momentModelDelta is
		// non-null.
		if (delta.all || delta.weather || delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			reflectModel();
		}
	};

	public LandscapeSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new Clock();
		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
		myFarmAnimalController = new FarmAnimalSoundController(mySoundContext);
	}

	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		myWindController.dispose();
		myWindController = null;
		myFarmAnimalController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}

	private void reflectModel() {
		mySoundContext.readStageModel();
		myWindController.update();
		myFarmAnimalController.updateSunVolume();
	}

	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}
}

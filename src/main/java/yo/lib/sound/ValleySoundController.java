/*
 * Drives the valley landscape's sound set from the stage model. One shared sound context feeds the
 * wind, bird, cricket and sheep controllers, while the town clock controller talks to the sound
 * manager directly. start subscribes to stage model changes and applies the current state once.
 * After that, a change flagged as all, weather or moment refreshes the context and re-runs the
 * updates of the four context-based controllers. setPlay must reach both the context and the
 * clock, because the clock does not go through the context.
 */
package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.town.TownClockSoundController;

public class ValleySoundController implements LandscapeSound {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private BirdMultiSoundController1 myBirdMultiController;
	private CricketSoundController myCricketController;
	private TownClockSoundController myClockController;
	private SheepFlockSoundController mySheepFlockController;

	public ValleySoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, myStageModel);
		// Each landscape controller gets its own Clock as the timer queue of its context.
		mySoundContext.timerQueue = new Clock();

		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
		myClockController = new TownClockSoundController(stageModel.soundManager, myStageModel);
		myClockController.volumeFactor = 0.1F;
		mySheepFlockController = new SheepFlockSoundController(mySoundContext);
		mySheepFlockController.pan = 0.5F;
	}

	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		myClockController.dispose();
		myClockController = null;
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		// Applies the current state at once rather than waiting for the first change event.
		reflectModel();
	}

	private void reflectModel() {
		// The context has to read the model first, because each controller's update reads the
		// context's fields; the wind controller, for example, reads its season id.
		mySoundContext.readStageModel();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
		mySheepFlockController.update();
	}

	private EventListener<Event> onStageModelChange = (Event e) -> {
		YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)e).data;
		// Only these deltas refresh the sounds; changes to other parts of the stage model are
		// ignored here.
		if (delta.all || delta.weather) {
			reflectModel();
			return;
		}
		if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			reflectModel();
			return;
		}
	};

	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
		// The clock has its own playback state, so switching the context alone would leave it
		// playing.
		myClockController.setPlay(value);
	}
}

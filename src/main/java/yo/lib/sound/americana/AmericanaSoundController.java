/*
 * Drives the Americana landscape's sound with an ambient controller and a wind controller that
 * share one sound context over the stage model. start subscribes to stage model changes and
 * applies the current state. A change flagged as all or weather always refreshes. A moment change
 * refreshes only when the sun's elevation differs from the one last recorded. A refresh updates
 * only the wind controller; the ambient controller is created with the context and disposed here.
 */
package yo.lib.sound.americana;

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

public class AmericanaSoundController implements LandscapeSound {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private AmericanaAmbientSoundController myAmbientController;
	private WindSoundController myWindController;

	public AmericanaSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		// The context gets its own Clock as its timer queue, separate from other landscapes.
		mySoundContext.timerQueue = new Clock();
		myAmbientController = new AmericanaAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
	}

	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		myAmbientController.dispose();
		myAmbientController = null;
		myWindController.dispose();
		myWindController = null;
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
	}

	/**
	 * Sun elevation seen at the last refresh. It starts as NaN, which equals no value, so the
	 * first moment change always refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)e).data;
			if (delta.all || delta.weather) {
				// The elevation is recorded here as well, so a following moment change at the same
				// elevation is skipped.
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				reflectModel();
				return;
			}
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
				double value = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				// A moment change that leaves the sun at the same elevation is dropped without
				// re-reading the model.
				if (myCurrentSunElevation == value) return;
				myCurrentSunElevation = value;
				reflectModel();
				return;
			}
		}
	};

	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}
}

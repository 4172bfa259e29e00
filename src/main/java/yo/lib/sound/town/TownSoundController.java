/*
 * Drives the town landscape's sound with an ambient controller and a wind controller that share
 * one sound context over the stage model. start subscribes to stage model changes and applies the
 * current state. A change flagged as all or weather always refreshes. A moment change refreshes
 * only when the sun's elevation has changed. A refresh updates only the wind controller; dispose
 * releases the ambient controller, the wind controller and the context.
 */
package yo.lib.sound.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class TownSoundController {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private TownAmbientSoundController myAmbientController;
	private WindSoundController myWindController;

	public TownSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new Clock();
		myAmbientController = new TownAmbientSoundController(mySoundContext);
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
	 * Sun elevation seen at the last refresh, starting as NaN so the first moment change always
	 * refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((SignalEvent)e).data;
			if (delta.all || delta.weather) {
				// The full-precision elevation is stored here, while moment changes store a
				// float-rounded one.
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				reflectModel();
				return;
			}
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
				// The elevation is rounded to float before it is compared and stored, so changes
				// finer than float precision count as no change.
				float value = (float)myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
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

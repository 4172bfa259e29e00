/*
 * Shows a pumpkin actor built from the shared "Pumpkin" sprite and tints it for a fixed distance.
 * A stage-model listener, added in the constructor and removed in doDispose, recolours it whenever
 * the light or the whole model changes.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A carved Halloween pumpkin standing in the landscape; in the dark the candle inside makes it
 * glow.
 */
public class Pumpkin extends LandscapeActor {
	/**
	 * Metres from the viewer, for the air in front of the pumpkin.
	 */
	private static final float DISTANCE = 300;

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) event).data;
			if (delta.all || delta.light) updateLight();
		}
	};

	public Pumpkin(LandscapeView view) {
		super(view, view.getYoStage().getTextureController().landscapeShareTask.getSpriteTree().buildDob("Pumpkin"));
		name = "pumpkin";
		getStageModel().onChange.add(onStageModelChange);
		// The pumpkin is coloured at once, so it never shows untinted before the first light
		// change.
		updateLight();
	}

	@Override
	protected void doDispose() {
		getStageModel().onChange.remove(onStageModelChange);
		super.doDispose();
	}

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}

	private void updateLight() {
		float[] ct = myContent.requestColorTransform();
		// In the dark, the "light" colouring is used instead of "ground".
		getStageModel().findColorTransform(ct, DISTANCE, getStageModel().light.isDarkForHuman() ? "light" : "ground");
		myContent.applyColorTransform();
	}
}

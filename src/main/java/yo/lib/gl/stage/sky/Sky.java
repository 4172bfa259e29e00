/*
 * Defined by the code below: an actor whose position, scale and size follow its SkyModel. It
 * subscribes to the model's change signal on construction and unsubscribes on dispose.
 */
package yo.lib.gl.stage.sky;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;
import rs.lib.signal.SignalEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The sky of a landscape, drawn in the sky model's units: its position, size and scale follow
 * the model.
 */
public class Sky extends Actor {
	protected final YoStage myYoStage;
	protected final SkyModel myModel;

	private final EventListener<Event> onModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			SkyModelDelta delta = (SkyModelDelta) ((SignalEvent) event).data;
			// Only changes to everything, size or location move or resize the sky.
			if (delta.all || delta.size || delta.location) updateBounds();
		}
	};

	public Sky(YoStage stage, SkyModel model) {
		myYoStage = stage;
		myModel = model;
		name = "sky";
		model.onChange.add(onModelChange);
		// Runs after the listener is attached, so the sky starts with the model's bounds.
		updateBounds();
	}

	@Override
	protected void doDispose() {
		// Removes the listener, which stops model changes from reaching a disposed sky.
		myModel.onChange.remove(onModelChange);
		super.doDispose();
	}

	private void updateBounds() {
		setX(myModel.getX());
		setY(myModel.getY());
		// The same scale is used on both axes.
		setScaleX(myModel.getScale());
		setScaleY(myModel.getScale());
		setSize(myModel.getWidth(), myModel.getHeight());
	}

	public SkyModel getModel() {
		return myModel;
	}

	public YoStage getYoStage() {
		return myYoStage;
	}
}

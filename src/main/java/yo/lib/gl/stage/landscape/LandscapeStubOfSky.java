/*
 * Keeps a colour quad in step with the sky model: it subscribes in the constructor and
 * unsubscribes on dispose.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.ColorQuad;

import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Stands in for land that is not shown yet: a quad in the colour of the sky at the horizon,
 * following the sky. Disposing it takes it off its parent.
 */
public class LandscapeStubOfSky extends ColorQuad {
	private final SkyModel mySkyModel;

	private final EventListener<Event> onSkyChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};

	public LandscapeStubOfSky(LandscapeView view) {
		name = "landscapeStubOfSky";
		mySkyModel = view.getSkyModel();
		// The colour is set at once and again on every sky change.
		mySkyModel.onChange.add(onSkyChange);
		updateColor();
	}

	@Override
	protected void doDispose() {
		// Unsubscribing stops the sky model from updating a disposed quad.
		mySkyModel.onChange.remove(onSkyChange);
		super.doDispose();
	}

	private void updateColor() {
		// Samples the sky colour at y equal to the sky model's height.
		setColor(mySkyModel.getSkyColorForY(mySkyModel.getHeight()));
	}
}

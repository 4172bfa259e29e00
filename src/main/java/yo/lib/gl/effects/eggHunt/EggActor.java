/*
 * Shows one egg of the hunt as a landscape actor built from the shared "Egg" sprite. It records
 * the egg's landscape and hides itself once the egg is found, either earlier or by a tap.
 */
package yo.lib.gl.effects.eggHunt;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.ui.TapListener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * An egg of the hunt hidden in a landscape: shown until it is found, found by a tap. It records
 * the landscape it is hidden in.
 */
public class EggActor extends LandscapeActor {
	private final Egg myEgg;
	private final TapListener myTapListener = new TapListener();

	public EggActor(Egg egg, LandscapeView view) {
		super(view, view.getYoStage().getTextureController().landscapeShareTask.getSpriteTree().buildDob("Egg"));
		myEgg = egg;
		name = "egg" + egg.index;
		// The recorded landscape id is what EggHuntModel.findNextMissingEgg compares against.
		egg.landscapeId = view.getLandscape().info.getId();
		setVisible(!egg.isFound());
		// A tap marks the egg found, which dispatches the model's onChange, and hides the actor.
		// The listener is detached in doDispose.
		myTapListener.attach(this, e -> {
			myEgg.setFound(true);
			setVisible(false);
		});
	}

	@Override
	protected void doDispose() {
		myTapListener.detach();
		super.doDispose();
	}

	/**
	 * Puts the egg at (x, y) in the vector units of the landscape, in the container's space.
	 */
	public void setLandscapeVectorCoordinates(DisplayObjectContainer container, float x, float y) {
		// Coordinates are multiplied by the view's vector scale: with s 2, (10, 5) becomes world
		// (20, 10).
		float s = myLandscapeView.getVectorScale();
		setWorldX(x * s);
		setWorldY(y * s);
	}

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}
}

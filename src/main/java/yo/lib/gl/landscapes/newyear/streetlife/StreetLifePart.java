/*
 * Adds a lazily created CatController and ParticleManager to StreetLife. On attach, the cat
 * controller is created if needed, given the current play state and started. On detach, it is
 * disposed and dropped, so the next attach builds a fresh one, and the particles are cleaned
 * before the base detach. doPlay forwards play changes only to a controller that already exists.
 */
package yo.lib.gl.landscapes.newyear.streetlife;

import yo.lib.gl.newyear.CafePart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.street.StreetLife;

/**
 * The life of the New Year street: the town's street life with its cafe, the cats that stroll
 * along the pavements and the particles thrown on the street.
 */
public class StreetLifePart extends StreetLife {
	private CatController myCatController;
	private ParticleManager myParticleManager;

	public StreetLifePart(String id) {
		super(id);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		getCatController().setPlay(isPlay());
		getCatController().start();
	}

	@Override
	protected void doDetach() {
		if (myCatController != null) {
			myCatController.dispose();
			myCatController = null;
		}
		getParticleManager().clean();
		super.doDetach();
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		if (myCatController != null) myCatController.setPlay(play);
	}

	/**
	 * The cafe among the parts of the street; null without one.
	 */
	public CafePart getCafe() {
		// Returns the first CafePart child; any later ones are ignored.
		for (int i = 0; i < myChildren.size(); i++) {
			if (myChildren.get(i) instanceof CafePart) return (CafePart) myChildren.get(i);
		}
		return null;
	}

	public CatController getCatController() {
		if (myCatController == null) myCatController = new CatController(this);
		return myCatController;
	}

	public ParticleManager getParticleManager() {
		if (myParticleManager == null) myParticleManager = new ParticleManager(this);
		return myParticleManager;
	}
}

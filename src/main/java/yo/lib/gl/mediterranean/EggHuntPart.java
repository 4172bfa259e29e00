/*
 * Package-private counterpart of EasterEggHuntPart. On attach, it puts egg 4 at child index 0 of
 * "village_mc", using a fixed distance of 500 and 0.65 of the vector scale. On detach, it removes
 * the egg from whatever parent holds it.
 */
package yo.lib.gl.mediterranean;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Hides egg 4 of the hunt in the village at vector point (60, 30) of the village.
 */
class EggHuntPart extends LandscapePart {
	private static final int EGG_INDEX = 4;
	private EggActor myEggActor;

	@Override
	protected void doAttach() {
		DisplayObjectContainer village = (DisplayObjectContainer) getContentContainer().getChildByName("village_mc");
		myEggActor = new EggActor(stageModel.eggHuntModel.getEgg(EGG_INDEX), getLandscapeView());
		myEggActor.setLandscapeVectorCoordinates(village, 60f, 30f);
		myEggActor.setScale(getVectorScale() * 0.65f);
		myEggActor.distance = 500;
		village.addChildAt(myEggActor, 0);
	}

	@Override
	protected void doDetach() {
		if (myEggActor.parent != null) myEggActor.parent.removeChild(myEggActor);
		myEggActor = null;
	}
}

/*
 * On attach, builds an EggActor for egg 2 of the stage's hunt model. It places the actor inside
 * the "house_mc" container, sized from the landscape's vector scale, and inserts it there. On
 * detach, it takes the actor out again.
 */
package yo.lib.gl.landscapeparts;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Hides egg 2 of the hunt behind the house at vector point (120, 95) of the house.
 */
public class EasterEggHuntPart extends LandscapePart {
	private static final int EGG_INDEX = 2;
	private EggActor myEggActor;

	@Override
	protected void doAttach() {
		EggHuntModel ehm = stageModel.eggHuntModel;
		float scale = getVectorScale();
		DisplayObjectContainer house = (DisplayObjectContainer) getContentContainer().getChildByName("house_mc");
		myEggActor = new EggActor(ehm.getEgg(EGG_INDEX), getLandscapeView());
		myEggActor.setLandscapeVectorCoordinates(house, 120f, 95f);
		// 0.65 of the vector scale sizes the egg to the art; at a vector scale of 2 it becomes
		// 1.3.
		myEggActor.setScale(scale * 0.65f);
		myEggActor.distance = HouseLightsPart.colorDistance;
		// Index 0 puts the egg behind the house.
		house.addChildAt(myEggActor, 0);
	}

	@Override
	protected void doDetach() {
		// The parent check lets detach run even if the actor has already been taken out of the
		// house.
		if (myEggActor.parent != null) myEggActor.parent.removeChild(myEggActor);
		myEggActor = null;
	}
}

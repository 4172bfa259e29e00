/*
 * Places one egg from the stage's egg-hunt model into the landscape when the part attaches, under
 * the "secondLine" container; detaching does nothing.
 */
package yo.lib.gl.newyear;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	public EggHuntPart() {
	}

	@Override
	protected void doAttach() {
		EggHuntModel ehm = stageModel.eggHuntModel;
		float scale = getVectorScale();
		DisplayObjectContainer cc = getContentContainer();
		
		DisplayObjectContainer l2 = (DisplayObjectContainer)cc.getChildByName("secondLine");
		Egg egg = ehm.getEgg(6);
		EggActor ea = new EggActor(egg, getLandscapeView());
		// The actor is positioned in landscape vector coordinates relative to l2, and its scale is
		// 0.65 of the part's vector scale.
		ea.setLandscapeVectorCoordinates(l2, 679.85f, 850.6f);
		ea.setScale(scale * 0.65f);
		ea.distance = 310;
		// Index 0 puts the egg beneath every child already in the container.
		l2.addChildAt(ea, 0);
		
		
	}

	@Override
	protected void doDetach() {
	}

}

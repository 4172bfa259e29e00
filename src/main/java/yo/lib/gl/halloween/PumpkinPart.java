/*
 * Shows two pumpkins while the stage day is a notable date of kind 1, and removes them otherwise.
 * It re-checks on attach and on day or full stage-model changes. pumpkinsShown tracks the current
 * state so adding and removing happen only on transitions, and detach removes any pumpkins shown.
 */
package yo.lib.gl.halloween;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.halloween.Pumpkin;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PumpkinPart extends LandscapePart {
	private boolean pumpkinsShown = false;
	private ArrayList<Pumpkin> pumpkins;
	
	@Override
	protected void doAttach() {
		this.updatePumpkins();
	}
	
	@Override
	protected void doDetach() {
		if(this.pumpkinsShown) {
			this.pumpkinsShown = false;
			this.removePumpkins();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only full updates or day changes can change the date check.
		if(!delta.all && !delta.day) return;
		this.updatePumpkins();
		
	}
	private void updatePumpkins() {
		boolean notableDate = this.myLandscape.getStageModel().getDay().isNotableDate(1);
		// This skips the call when nothing changed, so pumpkins are never added twice and removal
		// never runs before an add.
		if(this.pumpkinsShown == notableDate) return;
		this.pumpkinsShown = notableDate;
		
		if(notableDate) {
			this.addPumpkins();
		} else {
			this.removePumpkins();
		}
	}

	private void addPumpkins() {
		if(this.pumpkins == null) {
			this.pumpkins = new ArrayList<Pumpkin>();
		}
		
		Pumpkin pumpkin = this.createPumpkin();
		// X is 441 scaled, depth comes from the projector at screen y 1132 scaled, and the tilt is
		// a random value from -10 to 10 degrees, converted to radians.
		pumpkin.setScreenX((float)this.getVectorScale()*441);
		pumpkin.setRotation((float) (RandomUtil.range(-10.0f, 10.0f) * Math.PI / 180.0));
		pumpkin.setWorldZ(pumpkin.getProjector().screenYToZ((float)this.getVectorScale()*1132f));
		pumpkin.setScale(0.6f);
		
		this.addPumpkin(pumpkin);
		
		pumpkin = this.createPumpkin();
		pumpkin.setScreenX((float)this.getVectorScale()*856f);
		pumpkin.setRotation((float) (RandomUtil.range(-10.0f, 10.0f) * Math.PI / 180.0));
		pumpkin.setWorldZ(pumpkin.getProjector().screenYToZ((float)this.getVectorScale()*1125f));
		pumpkin.setScale(0.5f);
		this.addPumpkin(pumpkin);

		
	}



	/**
	 * The list is non-null here because removal happens only after pumpkinsShown was set by a
	 * prior add.
	 */
	private void removePumpkins() {
		int len = this.pumpkins.size();
		for(int i = 0; i < len; i++){
			Pumpkin pumpkin = this.pumpkins.get(i);
			pumpkin.dispose();
		}
			
		this.pumpkins.clear();
	}
	
	private void addPumpkin(Pumpkin pumpkin) {
		this.getContentContainer().addChild(pumpkin);
		this.pumpkins.add(pumpkin);
	}

	private Pumpkin createPumpkin() {
		// Uses the main part's projector so the pumpkins are placed with the landscape's own
		// projection; the landscape must be a SceneLandscape for this cast.
		Projector projector = ((SceneLandscape)this.getLandscapeView().getLandscape()).mainPart.projector;
		Pumpkin pumpkin = new Pumpkin(this.getLandscapeView());
		pumpkin.setZOrderUpdateEnabled(true);
		pumpkin.setProjector(projector);
		return pumpkin;
	}




}

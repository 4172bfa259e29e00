/*
 * Drives a pair of swinging lanterns. On attach it wraps the "leftLamp" and "rightLamp" holders in
 * LanternPart objects, tilts both by the negated angle read from the parent WindPart, and tints
 * the body and both lanterns from stage color transforms. Day and light changes re-tint, and
 * refresh() re-applies the swing angle. The two transform arrays are reused as output buffers on
 * every recolor.
 */
package yo.lib.gl.newyear;

import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TexturedShape;
import rs.lib.util.Utils;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LanternsPart extends LandscapePart {
	private LanternPart leftLantern;
	private LanternPart rightLantern;
	private TexturedShape body;

	/**
	 * Filled in place by findColorTransform at distance 225 and passed to the body and both
	 * lanterns; they hold identity until the first update.
	 */
	private float[] colorTransform = ColorTransform.instance.createIdentity();
	private float[] lightColorTransform = ColorTransform.instance.createIdentity();
	
	public LanternsPart(float distance, String name) {
		super (name);
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer contentContainer = getContentContainer();
		contentContainer.setInteractive(false);
		float dstep = getVectorScale() * 30;
		DisplayObjectContainer leftHolder = (DisplayObjectContainer)contentContainer.getChildByName("leftLamp");
		DisplayObjectContainer rightHolder = (DisplayObjectContainer)contentContainer.getChildByName("rightLamp");
		// The two lanterns get offsets of opposite sign, 30 times the vector scale; a scale of 2
		// gives -60 and +60.
		leftLantern = new LanternPart(this, leftHolder, -dstep);
		rightLantern = new LanternPart(this, rightHolder, dstep);
		body = (TexturedShape)contentContainer.getChildByName("body");
		body.setInteractive(false);
		// Only the part whose display object is named "lantern2" gives egg 7 to its right lantern.
		if (Utils.areEqual(getDob().name, "lantern2")) {
			Egg right = stageModel.eggHuntModel.getEgg(7);
			rightLantern.egg = right;
		}
		updateLanternPositions();
		
		
		updateColors();
	}
	
	protected void doDetach() {
		leftLantern.dispose();
		rightLantern.dispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.day || d.light) {
			updateColors();
		}
	}
	

	private void updateColors() {
		DisplayObjectContainer contentContainer = getContentContainer();
		DisplayObject body = contentContainer.getChildByName("body");
		stageModel.findColorTransform(colorTransform, 225);
		stageModel.findColorTransform(lightColorTransform, 225, "light");
		body.setColorTransform(colorTransform);
		leftLantern.applyColors(colorTransform, lightColorTransform);
		rightLantern.applyColors(colorTransform, lightColorTransform);
	}
	
	private void updateLanternPositions() {
		// The parent must be a WindPart because the cast runs before the null guard; the guard
		// then lets calls made before doAttach return without touching the lanterns.
		float wndAngle =  ((WindPart)myParent).getAngle();
		float phi = -wndAngle;
		if (leftLantern == null) return;
		leftLantern.swing.setAngle(phi); 
		rightLantern.swing.setAngle(phi);
	}
	
	public void refresh() {
		updateLanternPositions();
	}

}

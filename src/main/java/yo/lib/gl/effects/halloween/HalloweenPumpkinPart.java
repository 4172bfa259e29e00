/*
 * Creates and removes a pumpkin sprite as the stage model changes. On attach, and on any day
 * change, update() decides whether the pumpkin shows. A light change alone only recolours it.
 * Detaching disposes it.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.LocationInfo;

/**
 * A carved pumpkin at (x, y) in vector units, shown on Halloween while the stage has fun. Its
 * size is identityScale, varied at random by up to scaleRadiusPercent; in the dark it glows.
 */
public class HalloweenPumpkinPart extends LandscapePart {
	public float x;
	public float y;
	public float scaleRadiusPercent = 0;
	public float identityScale = 1;
	private DisplayObject myPumpkin;

	public HalloweenPumpkinPart(float distance) {
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		removePumpkin();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change can start or end Halloween, so it rebuilds; a light change keeps the
		// existing pumpkin.
		if (delta.all || delta.day) {
			update();
		} else if (delta.light) {
			updateLight();
		}
	}

	private void update() {
		boolean show = stageModel.haveFun() && stageModel.getDay().isNotableDate(LocationInfo.HALLOWEEN);
		if (!show) {
			removePumpkin();
			return;
		}
		// The pumpkin is built once per showing, so its random size stays fixed until it is
		// removed.
		if (myPumpkin == null) {
			float s = getVectorScale();
			DisplayObject pumpkin = getYoStage().getTextureController().landscapeShareTask.getSpriteTree().buildDob("Pumpkin");
			pumpkin.name = "pumpkin";
			pumpkin.setX(x * s);
			pumpkin.setY(y * s);
			// With s 2, identityScale 1 and a drawn value of 0.05, the scale is 2 * 1.05 = 2.1.
			float scale = identityScale * s * (1 + RandomUtil.range(-scaleRadiusPercent, scaleRadiusPercent));
			pumpkin.setScaleX(scale);
			pumpkin.setScaleY(scale);
			getContentContainer().addChild(pumpkin);
			myPumpkin = pumpkin;
		}
		updateLight();
	}

	private void updateLight() {
		if (myPumpkin == null) return;
		// In the dark, the "light" colouring replaces "ground", which makes the pumpkin glow.
		setDistanceColorTransform(myPumpkin, myDistance, stageModel.light.isDarkForHuman() ? "light" : "ground");
	}

	private void removePumpkin() {
		if (myPumpkin == null) return;
		myPumpkin.dispose();
		myPumpkin = null;
	}
}

/*
 * update colours the "body" child for distance 1000 with the ground scheme. It shows the "lights"
 * child only while the stage light is dark for a human, and colours it with the light scheme then.
 * update runs on attach and on changes flagged all or light. It returns early while there is no
 * content container, and skips either child if it is missing.
 */
package yo.lib.gl.landscapes.newyear.skyline;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The houses of the town beyond the street: their windows are lit in the dark.
 */
public class SkylinePart extends LandscapePart {
	public SkylinePart() {
		super("skyline");
		myDistance = 1000;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) update();
	}

	private void update() {
		if (getContentContainer() == null) return;
		DisplayObject body = getContentContainer().getChildByName("body");
		if (body != null) setDistanceColorTransform(body, myDistance, "ground");
		DisplayObject lights = getContentContainer().getChildByName("lights");
		if (lights == null) return;
		boolean dark = stageModel.light.isDarkForHuman();
		lights.setVisible(dark);
		if (dark) setDistanceColorTransform(lights, myDistance, "light");
	}
}

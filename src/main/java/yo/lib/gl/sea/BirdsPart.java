/*
 * Shows the gulls symbol only when the stage is not dark for a human, and tints it for distance
 * 700 when shown. It re-evaluates on attach and on every full or light change.
 */
package yo.lib.gl.sea;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Gulls resting on the rocks of the shore; they are there in daylight only.
 */
public class BirdsPart extends LandscapePart {
	public BirdsPart() {
		super("gulls_mc");
		myDistance = 700;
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
		if (getDob() == null) return;
		boolean day = !stageModel.light.isDarkForHuman();
		getDob().setVisible(day);
		if (day) setDistanceColorTransform(getDob(), myDistance);
	}
}

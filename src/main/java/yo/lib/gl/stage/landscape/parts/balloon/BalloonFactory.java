/*
 * Tints the "body" child of a balloon symbol by multiplying it with a colour drawn at random from
 * a fixed list. A symbol without a body child is left as it is.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * Gives a new balloon its look: the envelope ("body" of the symbol) in one of the balloon colours.
 */
public class BalloonFactory {
	private static final int[] ENVELOPE_COLORS = {0xe03030, 0xf0c020, 0x3070e0, 0x30b050, 0xf07020, 0xa040c0, 0xffffff};
	private YoStageModel myStageModel;

	public BalloonFactory(YoStageModel stageModel) {
		myStageModel = stageModel;
	}

	public void randomiseBalloon(DisplayObjectContainer symbol) {
		DisplayObject body = symbol.getChildByName("body");
		if (body == null) return;
		// Each call draws independently, so two balloons may share a colour.
		ColorTransform.setMultiplyColor(body.requestColorTransform(), RandomUtil.randomElement(ENVELOPE_COLORS));
		body.applyColorTransform();
	}
}

/*
 * Builds the "Angel" symbol into the part's content container on attach and disposes it on detach.
 * While the part is attached, every full or light change of the stage model recolours the symbol
 * through updateColor, so it follows the light of the scene.
 */
package yo.lib.gl.newyear;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The angel that stands on the monument for the holiday: the "Angel" symbol, tinted like the
 * snow.
 */
public class AngelPart extends LandscapePart {
	private DisplayObject myAngel;

	public AngelPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		myAngel = buildDobForKey("Angel");
		// A landscape without the symbol leaves myAngel null, and every later step returns early
		// on that null.
		if (myAngel == null) return;
		getContentContainer().addChild(myAngel);
		updateColor();
	}

	@Override
	protected void doDetach() {
		if (myAngel == null) return;
		myAngel.dispose();
		myAngel = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateColor();
	}

	private void updateColor() {
		if (myAngel == null) return;
		setDistanceColorTransform(myAngel, 270, "snow");
	}
}

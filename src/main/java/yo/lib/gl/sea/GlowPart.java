/*
 * Shows the glow symbol while the sun's elevation is above zero and the sky is not overcast, and
 * tints it with the "light" colour at myGlowDistance. It re-evaluates on attach and on full, light
 * or weather changes. It also re-evaluates when the distance is set while the part is attached.
 */
package yo.lib.gl.sea;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The glitter of the sun on the sea: shown while the sun is up and not hidden by an overcast sky,
 * in the colour of the air at the glow distance.
 */
public class GlowPart extends LandscapePart {
	private float myGlowDistance = 1000;

	public GlowPart() {
		super("glow_mc");
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.weather) update();
	}

	public void setGlowDistance(float value) {
		myGlowDistance = value;
		if (myIsAttached) update();
	}

	private void update() {
		if (getDob() == null) return;
		boolean sunUp = stageModel.getAstro().sunMoonState.sunPosition.elevation > 0;
		boolean visible = sunUp && !stageModel.getWeather().sky.isOvercast();
		getDob().setVisible(visible);
		if (visible) setDistanceColorTransform(getDob(), myGlowDistance, "light");
	}
}

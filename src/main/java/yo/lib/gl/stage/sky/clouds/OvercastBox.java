/*
 * Keeps one full-size quad as the overcast sheet and recomputes it in doValidate when it becomes
 * visible or when the sky's size or stage changes. The sheet's alpha is the weather's overcast
 * transition phase. Its colours are the first and last stops of the overcast gradient multiplied
 * by the sheet light. The bottom edge is then blended toward the mist colour by the air alpha at
 * horizon distance.
 */
package yo.lib.gl.stage.sky.clouds;

import java.util.ArrayList;

import rs.lib.color.ColorUtil;
import rs.lib.color.spec.ColorFill;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The overcast: a cloud sheet over the whole sky in the overcast gradient, lit by the light on
 * the sheet, never darker than the sky model's minimal sheet light. It fades in and out as the
 * clouds turn to and from overcast.
 */
public class OvercastBox extends SkyPartBox {
	private final ColorQuad mySheet = new ColorQuad();

	public OvercastBox(Sky sky) {
		super(sky);
		name = "overcast";
		mySheet.name = "overcastSheet";
		mySheet.setVisible(false);
		addChild(mySheet);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (visible) invalidate();
	}

	@Override
	protected void doSkyChange(SignalEvent event) {
		SkyModelDelta delta = (SkyModelDelta) event.data;
		if (delta.all || delta.size || delta.stageDelta != null) invalidate();
	}

	@Override
	protected void doValidate() {
		SkyModel model = getSkyModel();
		YoStageModel stageModel = getStageModel();
		// With no weather the phase is 0, so the sheet stays hidden.
		float phase = stageModel.getWeather().have ? stageModel.getWeather().sky.getOvercastTransitionPhase() : 0;
		boolean visible = model.isCloudsVisible() && phase > 0;
		mySheet.setVisible(visible);
		if (!visible) return;
		int light = stageModel.light.getOvercastSheetLightColor();
		float minimal = model.getMinimalOvercastSheetLight();
		// minimal is a 0 to 1 fraction turned into a channel value. For example, 0.3 gives
		// round(76.5) = 77, which raises a light of 0x202020 to 0x4d4d4d.
		if (minimal > 0) light = floor(light, Math.round(minimal * 255));
		ArrayList<ColorFill> gradient = SkyModel.getOvercastGradient();
		int top = ColorUtil.multiply(gradient.get(0).color, light);
		int bottom = ColorUtil.multiply(gradient.get(gradient.size() - 1).color, light);
		// The horizon part of the sheet is covered by the air like the sky behind it.
		float air = stageModel.air.distanceAirAlpha(SkyModel.HORIZON_DISTANCE);
		bottom = ColorUtil.blendAlpha(bottom, air, stageModel.air.mistColor);
		mySheet.setSize(getWidth(), getHeight());
		// The first two vertices take the top colour and the last two the bottom one.
		mySheet.setVertexColor(0, top);
		mySheet.setVertexColor(1, top);
		mySheet.setVertexColor(2, bottom);
		mySheet.setVertexColor(3, bottom);
		mySheet.setAlpha(phase);
	}

	/**
	 * Each channel raised to at least min.
	 */
	private static int floor(int color, int min) {
		// Only the low 24 bits are rebuilt, so any alpha byte in the input is dropped.
		int r = Math.max(min, color >> 16 & 255);
		int g = Math.max(min, color >> 8 & 255);
		int b = Math.max(min, color & 255);
		return r << 16 | g << 8 | b;
	}
}

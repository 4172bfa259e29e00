/*
 * Tints a distant structure whose display has "body", "lights" and optional "snow" children, using
 * stage color transforms at distance 1500. The lights are shown only while it is dark for a human
 * observer. Colors are recomputed on attach and on light or full changes.
 */
package yo.lib.gl.newyear;

import rs.lib.display.DisplayObject;
import rs.lib.color2.ColorTransform;
import rs.lib.gl.TextureUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LightsPart extends LandscapePart {

	public LightsPart(String name) {
		super(name);
		setDistance(1500);
	}

	@Override
	protected void doAttach() {
		updateLights();
	}
	
	protected void doDetach() {
	}
	
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.light)
			updateLights();
	}
	
	private void updateLights() {
		boolean isDark = stageModel.light.isDarkForHuman();
		float[] bodyColor = ColorTransform.instance.createIdentity();
		stageModel.findColorTransform(bodyColor, 1500);
		float[] lightColor = ColorTransform.instance.createIdentity();
		stageModel.findColorTransform(lightColor, 1500, "light");
		DisplayObject lights = getContentContainer().getChildByName("lights");
		DisplayObject body = getContentContainer().getChildByName("body");
		TextureUtil.setColorTransform(body, bodyColor);
		DisplayObject snow = getContentContainer().getChildByName("snow");
		// Snow is optional; a structure without that child skips the snow tint.
		if (snow != null) {
			float[] snowColor = ColorTransform.instance.createIdentity();
			stageModel.findColorTransform(snowColor, 1500, "snow");
			TextureUtil.setColorTransform(snow, snowColor);
		}
		
		// While hidden, the lights keep their previous tint, because the light transform is
		// applied only when dark.
		lights.setVisible(isDark);
		if (!isDark)
			return;
		
		TextureUtil.setColorTransform(lights, lightColor);
	}

}

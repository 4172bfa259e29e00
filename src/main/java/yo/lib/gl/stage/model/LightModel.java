/*
 * Computes the ambient light colour, the overcast sheet colour and a darkness flag from the sun's
 * elevation, the weather and the current thunder flash. update() reads the thunder model's state,
 * so the stage model updates thunder before light and air after it.
 */
package yo.lib.gl.stage.model;

import rs.lib.color.ColorUtil;

import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The light of the stage's moment: the sunlight colour by the sun's elevation, dimmed by overcast,
 * precipitation and thunderstorm. Recomputed by the stage model when the moment, the weather or
 * a lightning flash changes.
 */
public class LightModel {
	/**
	 * Below this sun elevation people need lamps: windows and street lights go on.
	 */
	public static final float DARK_FOR_HUMAN_SUN_ELEVATION = -4;
	private final YoStageModel myHost;
	/**
	 * Maps the sun elevation in degrees to a sunlight colour.
	 */
	private final SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	private int myAmbientLightColor = 0xffffff;
	private int myOvercastSheetLightColor = 0xffffff;
	/**
	 * Set on every update from the same elevation that is used for the colour.
	 */
	private boolean myIsDarkForHuman;

	public LightModel(YoStageModel host) {
		myHost = host;
	}

	void update() {
		float elevation = myHost.getSunElevation();
		int sunlight = (Integer) mySunlightColorInterpolator.get(elevation);
		MomentWeather weather = myHost.getWeather();
		// Without weather data there is no overcast and no dimming.
		float overcast = weather.have ? weather.sky.getOvercastTransitionPhase() : 0;
		// Clouds take up to a third of the light, precipitation a further fifth, a thunderstorm a
		// further fifth.
		float dim = overcast / 3;
		if (weather.have && weather.sky.precipitation.isPrecipitation()) dim += 0.2f;
		if (weather.have && weather.sky.thunderstorm.have()) dim += 0.2f;
		// The sheet colour mixes the undimmed sunlight toward mid grey, so precipitation and
		// thunder do not affect it.
		myOvercastSheetLightColor = ColorUtil.blendAlpha(sunlight, 0.25f, 0x808080);
		// The dimming is capped at 0.6. For example, full overcast with rain and thunder gives
		// 0.33 + 0.2 + 0.2 = 0.73, which is capped to 0.6.
		int color = ColorUtil.blendAlpha(sunlight, Math.min(0.6f, dim), 0x000000);
		ThunderModel thunder = myHost.thunder;
		if (thunder.isFlash()) {
			// During a flash the colour is mixed toward white by the fading flash alpha.
			color = ColorUtil.blendAlpha(color, thunder.findFlashCoverAlpha(), 0xffffff);
		}
		myAmbientLightColor = color;
		myIsDarkForHuman = elevation < DARK_FOR_HUMAN_SUN_ELEVATION;
	}

	public int getAmbientLightColor() {
		return myAmbientLightColor;
	}

	/**
	 * The light on the lower side of an overcast cloud sheet.
	 */
	public int getOvercastSheetLightColor() {
		return myOvercastSheetLightColor;
	}

	public boolean isDarkForHuman() {
		return myIsDarkForHuman;
	}
}

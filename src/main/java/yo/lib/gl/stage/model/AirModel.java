/*
 * Derives the air's visibility distance and mist colour from the stage model's weather and light.
 * update() chooses a base colour and visibility, caps the visibility by mist kind and
 * precipitation, and then tints the colour with the ambient light. distanceAirAlpha turns a
 * distance into a cover fraction using the stored visibility.
 */
package yo.lib.gl.stage.model;

import rs.lib.color.ColorUtil;
import rs.lib.util.Utils;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The air between the viewer and the landscape. Things far away fade into mistColor, the more so
 * the shorter the visibility: rain, snow, fog and haze make it short.
 */
public class AirModel {
	private static final int CLEAR_AIR_COLOR = 0xc6d6e6;
	private static final int FOG_COLOR = 0xd8dcde;
	private static final int DUST_COLOR = 0xd6c6a2;
	private static final int SMOKE_COLOR = 0xa8a49c;
	/**
	 * Koschmieder's constant: at the visibility distance the contrast falls to 2 percent.
	 */
	private static final float EXTINCTION = 3.912f;
	private final YoStageModel myHost;
	/**
	 * Colour of the air in the stage's light, 0xRRGGBB.
	 */
	public int mistColor = CLEAR_AIR_COLOR;
	/**
	 * Stays the unlimited distance until weather data gives something shorter.
	 */
	private float myVisibility = Cwf.VISIBILITY_UNLIMITED_DISTANCE;

	public AirModel(YoStageModel host) {
		myHost = host;
	}

	/**
	 * The stage model must update the light first, because this method reads the current ambient
	 * light colour.
	 */
	void update() {
		MomentWeather weather = myHost.getWeather();
		int color = CLEAR_AIR_COLOR;
		float visibility = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
		// Without weather data, the air stays clear and visibility stays unlimited.
		if (weather.have) {
			visibility = weather.visibility.resolveDistance();
			String mist = weather.sky.mist.getValue();
			if (Utils.areEqual(mist, Cwf.MIST_FOG) || Utils.areEqual(mist, Cwf.MIST_HAZE)) {
				color = FOG_COLOR;
				// Fog caps visibility at 1000 m and haze at 5000 m; both use the fog colour.
				visibility = Math.min(visibility, Utils.areEqual(mist, Cwf.MIST_FOG) ? 1000 : 5000);
			} else if (Utils.areEqual(mist, Cwf.MIST_DUST)) {
				color = DUST_COLOR;
				visibility = Math.min(visibility, 5000);
			} else if (Utils.areEqual(mist, Cwf.MIST_SMOKE)) {
				color = SMOKE_COLOR;
				visibility = Math.min(visibility, 5000);
			}
			if (weather.sky.precipitation.isPrecipitation()) {
				// Precipitation mixes the colour toward fog with alpha 0.5 on top of any mist
				// colour.
				color = ColorUtil.blendAlpha(color, 0.5f, FOG_COLOR);
				// Snow caps visibility at 2000 m and rain at 4000 m; Math.min keeps a shorter
				// limit that mist has already set.
				visibility = Math.min(visibility, weather.sky.precipitation.isSnow() ? 2000 : 4000);
			}
		}
		// A NaN, zero or negative visibility falls back to unlimited, which keeps the division in
		// distanceAirAlpha positive.
		myVisibility = Float.isNaN(visibility) || visibility <= 0 ? Cwf.VISIBILITY_UNLIMITED_DISTANCE : visibility;
		mistColor = ColorUtil.multiply(color, myHost.light.getAmbientLightColor());
	}

	/**
	 * How much of a thing at the given distance in metres the air covers, from 0 (nothing) to 1.
	 */
	public float distanceAirAlpha(float distance) {
		// NaN, zero and negative distances are never covered.
		if (Float.isNaN(distance) || distance <= 0) return 0;
		// At a distance equal to the visibility the result is about 0.98. With a visibility of
		// 5000 m, a point 1000 m away gets 1 - exp(-0.78), about 0.54.
		return (float) (1 - Math.exp(-EXTINCTION * distance / myVisibility));
	}
}

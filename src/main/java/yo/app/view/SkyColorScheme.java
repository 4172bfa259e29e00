/*
 * Builds a UI color scheme (text color and alpha, background colors and alphas) from the current
 * sky state and hands it to a StageView. attach subscribes to the stage model's change event and
 * computes once; each later change schedules the DeferredFunction, whose task calls updateSchemes.
 * When no clouds transition is running, one scheme is filled for the current clouds value; during
 * a transition, schemes for the current and next clouds are filled and blended by the transition
 * phase. fillScheme chooses an overcast, day/twilight or night branch from the clouds value and
 * sun elevation, starting from one of three preset maps and using workColor as shared scratch.
 */
package yo.app.view;

import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.color.ColorConverter;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.thread.DeferredFunction;
import rs.lib.util.FloatFormat;
import rs.lib.util.Utils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class SkyColorScheme {
	private EventListener modelListener = (EventListener<Event>) e -> onModelChanged(e);
	private final Runnable refreshTask = () -> onTick();
	private YoStage stage;
	private StageView styleTarget;
	private HashMap<String, Object> dayScheme;
	private HashMap<String, Object> nightScheme;
	private HashMap<String, Object> twilightScheme;
	/**
	 * Sun elevation at or above which fillScheme uses the day/twilight branch; the alpha fades
	 * below are scaled between 9 and this value.
	 */
	private static float twilightThreshold = -7;
	private static float sunAltitudeBase;
	private HashMap<String, Object> currentScheme;
	private HashMap<String, Object> fromScheme;
	private HashMap<String, Object> toScheme;
	private final DeferredFunction ticker;
	/**
	 * Keys that copyScheme transfers; focusColor is written directly by fillScheme and is not in
	 * this list, so copyScheme never carries it.
	 */
	private String[] schemeKeys = new String[] { "alpha", "color", "backgroundAlpha", "backgroundColor",
			"denseBackgroundAlpha", "minorColor", "darkBackgroundAlpha", "darkBackgroundColor", "highlightColor" };
	/**
	 * Scratch HSL value reused by every fillScheme step; each rgbToHsl call overwrites whatever
	 * the previous step left in it.
	 */
	HslColor workColor = new HslColor();

	public SkyColorScheme(StageView styleTarget, YoStage stage) {
		this.styleTarget = styleTarget;
		this.stage = stage;
		this.currentScheme = new HashMap<String, Object>();
		this.fromScheme = new HashMap<String,Object>();
		this.toScheme = new HashMap<String,Object>();
		
		HashMap<String, Object> scheme = new HashMap<String, Object>();
		dayScheme = scheme;
		scheme.put("color", 0xffffff);
		scheme.put("alpha", 1f);
		scheme.put("minorColor", 0xffffff);
		// With an emulated layout and debug logging off, the day background is more opaque (0.8
		// instead of 0.6); twilight does the same below with 0.9 versus 0.65.
		float backgroundAlpha = DeviceConfig.emulatedLayout && !DebugLog.debugLogEnabled ? 0.8f : 0.6f;
		scheme.put("backgroundAlpha", backgroundAlpha);
		scheme.put("backgroundColor", 0xacb0b5);
		scheme.put("darkBackgroundAlpha", backgroundAlpha);
		scheme.put("darkBackgroundColor", 0x8c9096);
		scheme.put("denseBackgroundAlpha", 0.9f);
		scheme.put("highlightColor", 0x67a130);
		
		scheme = new HashMap<String, Object>();
		twilightScheme = scheme;
		scheme.put("color", 0xffffff);
		scheme.put("alpha", 1f);
		scheme.put("minorColor", 0xffffff);
		backgroundAlpha = DeviceConfig.emulatedLayout && !DebugLog.debugLogEnabled ? 0.9f : 0.65f;
		scheme.put("backgroundAlpha", backgroundAlpha);
		scheme.put("darkBackgroundAlpha", backgroundAlpha);
		scheme.put("backgroundColor", 0x5e97c2);
		scheme.put("darkBackgroundColor", 0x6186a3);
		scheme.put("denseBackgroundAlpha", 0.9f);
		scheme.put("highlightColor", 0x67a130);

		scheme = new HashMap<String, Object>();
		nightScheme = scheme;
		scheme.put("color", 0xeeeeee);
		scheme.put("alpha", 0.6f);
		scheme.put("minorColor", 0xeeeeee);
		scheme.put("backgroundAlpha", 0.55f);
		scheme.put("backgroundColor", 0x202020);
		scheme.put("darkBackgroundAlpha", 0.55f);
		scheme.put("darkBackgroundColor", 0);
		scheme.put("denseBackgroundAlpha", 0.9f);
		scheme.put("highlightColor", 0x67a130);

		// Deferred runner for refreshTask, so scheduleStart leads to onTick and then updateSchemes
		// instead of recomputing inside the change event.
		ticker = new DeferredFunction(refreshTask, "UiSchemeController");
	}

	/**
	 * Must receive the same modelListener instance that attach added, which the field guarantees.
	 */
	public void detach() {
		stage.getModel().onChange.remove(modelListener);
	}

	public void attach() {
		stage.getModel().onChange.add(modelListener);
		// Computes immediately so the target has a scheme before the first model change arrives.
		updateSchemes();
	}

	private void onModelChanged(Event e) {
		scheduleUpdate();
	}

	private void scheduleUpdate() {
		ticker.scheduleStart();
	}

	private void onTick() {
		updateSchemes();
	}

	private void updateSchemes() {
		WeatherSky sky = stage.getModel().momentModel.weather.sky;
		String clouds = sky.clouds.getValue();
		String cloudsNext = sky.cloudsNext.getValue();
		
		float phase = sky.getCloudsTransitionPhase();
		// Phase 0 means no clouds transition is in progress, so only the current clouds value
		// matters.
		if (phase == 0) {
			fillScheme(currentScheme, clouds);
		} else {
			fillScheme(fromScheme, clouds);
			fillScheme(toScheme, cloudsNext);
			// blendSchemes writes only the background, alpha-free text color and minor color keys,
			// so this copy supplies alpha, denseBackgroundAlpha and highlightColor from the
			// current clouds scheme.
			copyScheme(fromScheme, currentScheme);
			blendSchemes(fromScheme, toScheme, currentScheme, phase);
		}
		styleTarget.applyScheme(currentScheme);
		styleTarget.clearChanged();
	}
	
	private void fillScheme(HashMap<String, Object> scheme, String cloudsValue) {
		MomentModel momentModel = stage.getModel().momentModel;
		MomentWeather weather = stage.getModel().getWeather();
		double sunAltitude = momentModel.astro.sunMoonState.sunPosition.elevation;
		// Focus color switches to a darker shade once the sun is below -1.
		scheme.put("focusColor", sunAltitude < -1 ? 0x1b3853 : 0x2b6794);

		if (Utils.areEqual(cloudsValue, "overcast")) {
			// The overcast sheet light is tinted by the top overcast sky color, forced to
			// saturation 0.2, and its lightness is scaled by 0.9 and clamped to [0.15, 0.65]; e.g.
			// lightness 0.8 becomes 0.72, then clamps to 0.65, and the dark variant is 0.53.
			int color = stage.getModel().light.getOvercastSheetLightColor();
			ColorConverter.rgbToHsl(color, workColor);
			// Lightness of the untinted sheet light, kept for the text alpha decision below.
			float sheetLightness = workColor.getLightness();
			color = ColorUtil.multiply(SkyModel.TOP_OVERCAST_COLOR, color);
			ColorConverter.rgbToHsl(color, workColor);
			workColor.setSaturation(0.2f);
			float lightness = workColor.getLightness() * 0.9f;
			if (lightness > 0.65f) lightness = 0.65f;
			if (lightness < 0.15f) lightness = 0.15f;
			workColor.setLightness(lightness);
			int backgroundColor = ColorConverter.hslToRgb(workColor);
			
			lightness -= 0.12f;
			if (lightness < 0.05f) lightness = 0.05f;
			workColor.setLightness(lightness);
			int darkBackgroundColor = ColorConverter.hslToRgb(workColor);
			
			copyScheme(dayScheme, scheme);
			scheme.put("backgroundColor", backgroundColor);
			scheme.put("darkBackgroundColor", darkBackgroundColor);
			float backgroundAlpha = 0.65f;
			scheme.put("backgroundAlpha", backgroundAlpha);
			scheme.put("darkBackgroundAlpha", backgroundAlpha);

			// Bright sheets keep the day alpha of 1; dimmer ones map from 1 at 0.75 toward the
			// night alpha at 0.3, so 0.3 gives 0.6.
			if(sheetLightness > 0.75f) return;
			float alpha = FloatFormat.mapRange(sheetLightness, 0.75f, 0.3f, 1f, (Float)nightScheme.get("alpha"));
			scheme.put("alpha", alpha);
			return;
		}
		
		Landscape landscape = stage.getLandscape();
		// Only the non-overcast branches need the landscape's sky gradient, so overcast works
		// without a landscape.
		if (landscape == null) throw new IllegalStateException("landscape is null");
		SkyModel skyModel = landscape.getView().getSkyModel();

		if (sunAltitude >= twilightThreshold) {
			// transition to day or twilight
			copyScheme(twilightScheme, scheme);
			float backgroundAlpha = (Float) twilightScheme.get("backgroundAlpha");
			// k picks the position on the sky gradient as 255*k, so 0.5 samples ratio 127; partly
			// cloudy moves from 0.5 at elevation 5 to 0.3 at 3, with background alpha 0.8, and
			// clear uses 0.45.
			float k = 0.5f;
			if (Utils.areEqual(cloudsValue, "clear")) {
				k = 0.5f;
				backgroundAlpha = 0.45f;
			} else if (Utils.areEqual(cloudsValue, "partlyCloudy")) {
				k = FloatFormat.mapRange((float)sunAltitude, 5, 3, 0.5f, 0.3f);
				backgroundAlpha = 0.8f;
			}

			ColorConverter.rgbToHsl(skyModel.findGradientColorForRatio((int) (255 * k)), workColor);
		
			float alpha = 1f;
			// Below elevation 9, f2 rises from 0 at 9 to 1 at the threshold; e.g. elevation 1
			// gives f2 = -8/-16 = 0.5, text alpha 1 - 0.4*0.5 = 0.8 and background alpha times
			// 0.6.
			if (sunAltitude < 9) {
				float f2 = (float) ((sunAltitude - 9) / (twilightThreshold - 9));
				alpha = 1 - (1 - (float) nightScheme.get("alpha")) * f2;
				backgroundAlpha *= 1 - 0.8f * f2;
				scheme.put("alpha", alpha);
			}
			
			scheme.put("backgroundAlpha", backgroundAlpha);

			float maxL = DeviceConfig.emulatedLayout && !DebugLog.debugLogEnabled ? 0.7f : 0.8f;
			FloatFormat.mapRange(weather.visibility.resolveDistance(), 600, 1500, 0.65f, maxL);
			int backgroundColor;
			int backgroundDarkColor;

			// Mostly cloudy desaturates from 0.4 at elevation 10 to 0.2 at 5 and replaces the
			// faded background alpha with 0.8 at elevation 5 down to 0.6 at 2.
			if (Utils.areEqual(cloudsValue, "mostlyCloudy")) {
				float saturation = FloatFormat.mapRange((float)sunAltitude, 10, 5, 0.4f, 0.2f);
				workColor.setSaturation(saturation);
				float lightness = workColor.getLightness();
				lightness *= 0.9f;
				workColor.setLightness(lightness);
				backgroundColor = ColorConverter.hslToRgb(workColor);
				lightness -= 0.1f;
				if (lightness < 0.15f) lightness = 0.15f;
				workColor.setLightness(lightness);
				backgroundDarkColor = ColorConverter.hslToRgb(workColor);
				backgroundAlpha = FloatFormat.mapRange((float)sunAltitude, 5, 2, 0.8f, 0.6f);
				scheme.put("backgroundAlpha", backgroundAlpha);
				scheme.put("darkBackgroundAlpha", backgroundAlpha);
				
			} else {
				// Other cloud values cap saturation at 0.5, darken by 0.1 unless partly cloudy,
				// and use a dark variant 0.15 lower.
				if (workColor.getSaturation() > 0.5f) {
					workColor.setSaturation(0.5f);
				}
				float lightness = workColor.getLightness();
				if (!Utils.areEqual(cloudsValue, "partlyCloudy")) {
					lightness -= 0.1f;
					workColor.setLightness(lightness);
				}
				backgroundColor = ColorConverter.hslToRgb(workColor);
				workColor.setLightness((float) (lightness - 0.15));
				backgroundDarkColor = ColorConverter.hslToRgb(workColor);

				// Adds 0.05 to the alpha produced by the fade above.
				backgroundAlpha = (float) (backgroundAlpha + 0.05);
				scheme.put("backgroundAlpha", backgroundAlpha);
				scheme.put("darkBackgroundAlpha", backgroundAlpha);
			}

			scheme.put("backgroundColor", backgroundColor);
			scheme.put("darkBackgroundColor", backgroundDarkColor);
			return;
		}
		
		float phase = 1f;
		if (sunAltitude > twilightThreshold) {
			phase = (float) ((sunAltitude - sunAltitudeBase) / (twilightThreshold - sunAltitudeBase));
		}
		// Night uses its preset plus backgrounds from the gradient color at ratio 0; the main
		// background is lifted by 0.15 lightness and the dark one, at lightness - 0.15, returns to
		// the sampled lightness.
		copyScheme(nightScheme, scheme);
		ColorConverter.rgbToHsl(skyModel.findGradientColorForRatio(0), workColor);
		float lightness = workColor.getLightness();
		lightness += 0.15f;
		workColor.setLightness(lightness);
		int backgroundColor = ColorConverter.hslToRgb(workColor);
		workColor.setLightness((float) (lightness - 0.15));
		int backgroundDarkColor = ColorConverter.hslToRgb(workColor);
		if (sunAltitude > twilightThreshold) {
			backgroundColor = ColorUtil.lerp(0x4c525a, backgroundColor, phase);
			backgroundDarkColor = ColorUtil.lerp(0x3d4044, backgroundDarkColor, phase);
		}

		scheme.put("backgroundColor", backgroundColor);
		scheme.put("darkBackgroundColor", backgroundDarkColor);
	}

	/**
	 * Colors are interpolated with lerp and alphas run linearly from a at f = 0 to b at f = 1,
	 * while text and minor colors switch from a to b at f = 0.5 instead of blending. Only
	 * backgroundColor is checked; another missing numeric key fails when its null value is
	 * unboxed.
	 */
	private void blendSchemes(HashMap<String, Object> a, HashMap<String, Object> b, HashMap<String, Object> out, float f) {
		if (a.get("backgroundColor") == null) throw new IllegalStateException("missing a." + "backgroundColor");
		if (b.get("backgroundColor") == null) throw new IllegalStateException("missing b." + "backgroundColor");
		
		out.put("backgroundColor", ColorUtil.lerp((int) a.get("backgroundColor"),
				(int) b.get("backgroundColor"), f));
		out.put("darkBackgroundColor", ColorUtil.lerp((int) a.get("darkBackgroundColor"),
				(int) b.get("darkBackgroundColor"), f));
		out.put("backgroundAlpha", FloatFormat.mapRange(f, 0, 1, (float) a.get("backgroundAlpha"),
				(float) b.get("backgroundAlpha")));
		out.put("darkBackgroundAlpha", FloatFormat.mapRange(f, 0, 1, (float) a.get("darkBackgroundAlpha"),
				(float) b.get("darkBackgroundAlpha")));
		out.put("color", f < 0.5 ? a.get("color") : b.get("color"));
		out.put("minorColor", f < 0.5 ? a.get("minorColor") : b.get("minorColor"));
	}

	/**
	 * A key absent from the source is written as a null value rather than skipped.
	 */
	private void copyScheme(HashMap<String, Object> from, HashMap<String, Object> to) {
		for (int i = 0, n = schemeKeys.length; i < n; i++) {
			String key = schemeKeys[i];
			to.put(key, from.get(key));
		}
	}

}

/*
 * Drives a looping promo sequence of Script steps, here a single PromoWeatherStep, for the app
 * held by the given AppCore. Construction applies a fixed locale preset (UK English, English
 * fallback, metric units) and keeps it in localeOptions for steps to read. It then invalidates and
 * reapplies the location manager.
 */
package yo.app.promo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.json.JsonUtil;
import rs.lib.script.Script;
import rs.lib.util.Utils;

import yo.app.AppCore;
import yo.app.LocalePresets;
import yo.host.YoHost;
import yo.lib.model.location.LocationManager;

public class PromoSequence {
	private AppCore host;
	private Script currentStep;
	private Script[] steps;
	private int stepIndex;
	public LocalePresets.Preset localeOptions;
	
	public PromoSequence(AppCore host) {
		this.host = host;
		
		float scale = DebugLog.timeScale;
		steps = new Script[] {
			new PromoWeatherStep(this)
		};
		
		stepIndex = 0;
		
		Utils.areEqual(host.getModel().getLocation().getResolvedId(), "2640729");

		LocalePresets.Preset localePreset = new LocalePresets.Preset();
		localePreset.locale = "en_uk";
		localePreset.fallbackLocale = "en";
		localePreset.units = "metric";
		localeOptions = localePreset;
		LocalePresets.applyLocale(localePreset);
		
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
	
	public void nextStep() {
		if (currentStep != null) {
			currentStep.cancel();
		}
		// Wraps to the first step after the last one, so with one step every call cancels and
		// restarts the same script.
		if (stepIndex == steps.length) {
			stepIndex = 0;
		}
		currentStep = steps[stepIndex];
		currentStep.start();
		stepIndex++;
	}
	
	public void onStepDone() {
		nextStep();
	}
	
	/**
	 * The path is built from the name: currentForPromo gives weather/currentForPromo.js. Read or
	 * parse failures are printed and then raised as a RuntimeException naming the path, so callers
	 * never get null.
	 */
	public JSONObject loadWeatherJson(String name) {
		String path = "weather/" + name + ".js";
		JSONObject json = null;
		try {
			json = JsonUtil.readJson(path);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			throw new RuntimeException("json load error, path: " + path);
		}
		return json;
	}

	public AppCore getHost() {
		return host;
	}

}

/*
 * Keeps, for one firstHomeId, the provider chosen for each weather request id, and asks the owning
 * WeatherManager to invalidate whenever a stored provider really changes. Only ids in
 * WeatherRequest.WEATHER_REQUESTS are accepted by setProvider and getProvider, and others throw.
 * JSON reading and writing cover firstHomeId and only the "current" and "forecast" entries, under
 * currentProviderId and forecastProviderId.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

public class FirstHomeWeatherProviders {
	private final WeatherManager myHost;
	private boolean myIsInvalid;
	private String myFirstHomeId;
	private HashMap<String, String> myProviders;

	public FirstHomeWeatherProviders(WeatherManager weatherManager, String firstHomeId) {
		myProviders = new HashMap<>();
		if (firstHomeId == null) {
			throw new IllegalStateException("firstHomeId is null");
		}
		myHost = weatherManager;
		myFirstHomeId = firstHomeId;
	}

	/**
	 * Compares with the stored value first, so setting the same provider again neither writes the
	 * map nor invalidates the host.
	 */
	public void setProvider(String request, String provider) {
		if (!WeatherRequest.WEATHER_REQUESTS.contains(request)) {
			throw new IllegalStateException("Unexpected requestId=" + request);
		} else if (!Utils.areEqual(getProvider(request), provider)) {
			myProviders.put(request, provider);
			invalidate();
		}
	}

	private void invalidate() {
		myHost.invalidate();
	}

	public String getProvider(String request) {
		if (WeatherRequest.WEATHER_REQUESTS.contains(request)) {
			return myProviders.get(request);
		}
		throw new IllegalStateException("Unexpected requestId=" + request);
	}

	public String getFirstHomeId() {
		return myFirstHomeId;
	}

	public static FirstHomeWeatherProviders buildFromJson(WeatherManager weatherManager, JSONObject json) {
		// A null json, or one without firstHomeId, yields null instead of an instance. The
		// missing-id case is also sent to the crash reporter along with the json text.
		if (json == null) {
			return null;
		}
		String firstHomeId = JsonUtil.getString(json, "firstHomeId");
		if (firstHomeId == null) {
			Crashlytics.setString("json", JsonUtil.toJsonString(json));
			Crashlytics.logException(new IllegalStateException("firstHomeId missing"));
			return null;
		}
		FirstHomeWeatherProviders result = new FirstHomeWeatherProviders(weatherManager, firstHomeId);
		result.readJson(json);
		return result;
	}

	private void readJson(JSONObject json) {
		// Both entries are always put, even when their keys are absent from the json, so each
		// holds whatever JsonUtil.getString returns for it.
		myProviders.put("current", JsonUtil.getString(json, "currentProviderId"));
		myProviders.put("forecast", JsonUtil.getString(json, "forecastProviderId"));
	}

	public void writeJson(JSONObject json) {
		// Writes both provider entries, including ones that were never set.
		if (myFirstHomeId == null) {
			throw new IllegalStateException("myFirstHomeId is null");
		}
		JsonUtil.putString(json, "firstHomeId", myFirstHomeId);
		JsonUtil.putString(json, "currentProviderId", myProviders.get("current"));
		JsonUtil.putString(json, "forecastProviderId", myProviders.get("forecast"));
	}
}

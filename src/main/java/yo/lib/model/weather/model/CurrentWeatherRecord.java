/*
 * Keeps one cached current-weather reading in a MomentWeather. Reading JSON takes the provider id
 * from the nested provider object, fills the reading and marks the record loaded. Writing hands
 * the target object to the reading, and a copy gets a clone of the reading.
 */
package yo.lib.model.weather.model;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.weather.cache.WeatherCacheRecord;

public class CurrentWeatherRecord extends WeatherCacheRecord {
	public MomentWeather weather = new MomentWeather();

	public CurrentWeatherRecord(String locationId, String requestId, String providerId) {
		super(locationId, requestId, providerId);
	}

	public long getUpdateTime() {
		return this.weather.updateTime.value;
	}

	@Override
	protected void doReadWeatherJson(JSONObject json) {
		if (json == null) return;

		// Current weather is not expected to carry intervals, report it
		if (JsonUtil.getObject(json, "intervals") != null) {
			// Intervals are only reported: the request id and the whole JSON go to Crashlytics
			// with the exception, and parsing still continues below.
			Crashlytics.setString("requestId",getRequestId());
			Crashlytics.setString("jsonWeather", JsonUtil.toJsonString(json));
			Exception e = new IllegalStateException("Current weather includes intervals");
			Crashlytics.logException(e);
		}

		providerId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
		this.weather.readJson(json);
		// This is set only after a non-null JSON was read; a null JSON returns early and leaves
		// the flag as it was.
		myIsWeatherLoaded = true;
	}

	@Override
	public void writeWeatherJson(JSONObject json) {
		weather.writeJson(json);
	}

	@Override
	protected WeatherCacheRecord createCopy() {
		CurrentWeatherRecord result = new CurrentWeatherRecord(getLocationId(), getRequestId(), getProviderId());
		result.weather = (MomentWeather)this.weather.clone();
		return result;
	}

	public String toString() {
		return super.toString() + ": " + asString();
	}

	public String asString() {
		return String.format("location=%s, request=%s, provider=%s, hasWeather=%b", getLocationId(), getRequestId(), getInternalProviderId(), weather.have);
	}
}

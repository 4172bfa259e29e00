/*
 * Mutable holder of one moment's weather, built from small part objects plus status flags.
 * readJson clears everything, then each part reads its own sub-node and stays cleared when that
 * node is absent; writeJson goes the other way. Mutators only mark the object invalid. apply()
 * re-resolves visibility and, if the object is marked, dispatches onChange once, so callers can
 * batch many edits and call apply() at the end. visibility reads this object's sky, so its
 * resolved distance depends on cloud cover. clone() copies the data and also the status fields
 * that setContent leaves alone.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.LibException;
import rs.lib.core.text.TextIndenter;
import rs.lib.event.Event;
import rs.lib.json.JsonUtil;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;

import yo.lib.model.weather.model.part.DewPoint;
import yo.lib.model.weather.model.part.FeelsLikeTemperature;
import yo.lib.model.weather.model.part.MomentVisibility;
import yo.lib.model.weather.model.part.Pressure;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoNumber;

/**
 * Weather of one moment: observed (current), forecast or nowcasting. Read from and written to the
 * server's "format 2" weather json; NaN numbers and null strings mean "not provided".
 */
public class MomentWeather implements Cloneable {
	/**
	 * Within this many hours of now the current weather wins over the forecast.
	 */
	public static final float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 2f;
	/**
	 * Hours over which the weather passes from current to forecast.
	 */
	public static final float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 1f;

	/**
	 * Set only by readJson or by copying; clear() resets it, and toString prints "no weather"
	 * while it is false.
	 */
	public boolean have;
	public String providerId;
	public String stationId;
	/**
	 * setContent copies this reference, so two weathers may share one WeatherLink; clear()
	 * replaces the object rather than emptying it.
	 */
	public WeatherLink link = new WeatherLink();
	public YoDate updateTime = new YoDate();
	public YoNumber temperature = new YoNumber();
	public FeelsLikeTemperature feelsLikeTemperature = new FeelsLikeTemperature();
	public DewPoint dewPoint = new DewPoint();
	/**
	 * Relative humidity as a fraction, 0.63 for 63%.
	 */
	public YoNumber humidity = new YoNumber();
	public Pressure pressure = new Pressure();
	public Wind wind = new Wind();
	public WeatherSky sky = new WeatherSky();
	/**
	 * Built over this object's sky, so sky must stay the same instance; setContent and clear work
	 * on it in place rather than replacing it.
	 */
	public MomentVisibility visibility = new MomentVisibility(sky);
	/**
	 * readJson, clear and setContent leave it untouched; only clone() copies it.
	 */
	public MomentWeatherOriginal originalWeather = new MomentWeatherOriginal();
	public Signal<Event> onChange = new Signal<>();

	private LibException myError;
	private boolean myIsExpired;
	private boolean myIsLimited;
	private String mySource;
	/**
	 * Dirty flag, set by every mutator and cleared only by apply().
	 */
	private boolean myIsInvalid;

	public void clear() {
		have = false;
		myError = null;
		providerId = null;
		stationId = null;
		link = new WeatherLink();
		updateTime.value = DateUtil.INVALID_TIME;
		temperature.clear();
		feelsLikeTemperature.clear();
		dewPoint.clear();
		humidity.clear();
		pressure.clear();
		wind.clear();
		sky.clear();
		// Resets only the provider value; the resolved distance is recomputed at the next
		// validate() or apply().
		visibility.clear();
		// Marks the object without dispatching; onChange waits for apply().
		invalidate();
	}

	/**
	 * Copies the weather data and its error; expiry, source, limit and the original-weather info
	 * stay as they were.
	 */
	public void setContent(MomentWeather w) {
		have = w.have;
		myError = w.myError;
		providerId = w.providerId;
		stationId = w.stationId;
		link = w.link;
		updateTime.value = w.updateTime.value;
		temperature.setNumber(w.temperature);
		feelsLikeTemperature.setNumber(w.feelsLikeTemperature);
		dewPoint.setNumber(w.dewPoint);
		humidity.setNumber(w.humidity);
		pressure.setContent(w.pressure);
		wind.setContent(w.wind);
		sky.setContent(w.sky);
		// Copies the resolved distance too, so it matches the source even before the next
		// validate().
		visibility.set(w.visibility);
		invalidate();
	}

	/**
	 * Reads a weather node (or a forecast interval node); everything not in the node is cleared.
	 */
	public void readJson(JSONObject json) {
		// Clearing first means a part that is missing from this node cannot keep a value from an
		// earlier read.
		clear();
		// A null node leaves the weather cleared, with have false.
		if (json == null) return;
		providerId = JsonUtil.getString(json, "provider/id");
		stationId = JsonUtil.getString(json, "station/id");
		link.readJson(JsonUtil.getObject(json, "link", false));
		updateTime.reflectJson(JsonUtil.getObject(json, "updateTime", false));
		temperature.reflectJson(JsonUtil.getObject(json, "temperature", false));
		feelsLikeTemperature.reflectJson(JsonUtil.getObject(json, "feels_like", false));
		dewPoint.reflectJson(JsonUtil.getObject(json, "dew_point", false));
		humidity.reflectJson(JsonUtil.getObject(json, "humidity", false));
		pressure.reflectJson(JsonUtil.getObject(json, "pressure", false));
		wind.reflectJson(JsonUtil.getObject(json, "wind", false));
		sky.reflectJson(JsonUtil.getObject(json, "sky", false));
		visibility.raw.reflectJson(JsonUtil.getObject(json, "visibility", false));
		have = true;
		// Runs last, so the distance sees both the raw visibility and the sky that were just read.
		visibility.validate();
	}

	public void writeJson(JSONObject json) {
		// Null ids and an invalid time are left out of the node rather than written.
		if (providerId != null) JsonUtil.putString(json, "provider/id", providerId);
		if (stationId != null) JsonUtil.putString(json, "station/id", stationId);
		JsonUtil.put(json, "link", link.toJson());
		if (!DateUtil.isInvalid(updateTime.value)) JsonUtil.put(json, "updateTime", updateTime.toJson());
		JsonUtil.put(json, "temperature", temperature.toJson());
		JsonUtil.put(json, "feels_like", feelsLikeTemperature.toJson());
		JsonUtil.put(json, "dew_point", dewPoint.toJson());
		JsonUtil.put(json, "humidity", humidity.toJson());
		JsonUtil.put(json, "pressure", pressure.toJson());
		JsonUtil.put(json, "wind", wind.toJson());
		JsonUtil.put(json, "sky", sky.toJson());
		// Written only when provided; the resolved distance is never stored, and readJson
		// recomputes it from the sky.
		if (visibility.raw.isProvided()) JsonUtil.put(json, "visibility", visibility.raw.toJson());
	}

	@Override
	public Object clone() {
		// The new instance has its own empty onChange signal; listeners of this one are not
		// carried over.
		MomentWeather result = new MomentWeather();
		result.setContent(this);
		result.myIsExpired = myIsExpired;
		result.myIsLimited = myIsLimited;
		result.mySource = mySource;
		result.originalWeather.setContent(originalWeather);
		return result;
	}

	public void invalidate() {
		myIsInvalid = true;
	}

	/**
	 * Resolves the derived values and, when something changed since the last apply, dispatches
	 * onChange.
	 */
	public void apply() {
		// Runs even when nothing is marked, so a change made directly on sky still updates the
		// distance.
		visibility.validate();
		if (!myIsInvalid) return;
		myIsInvalid = false;
		onChange.dispatch(new Event(Event.Companion.getChange()));
	}

	public LibException getError() {
		return myError;
	}

	/**
	 * Always invalidates, even for the same error, whereas setExpired and setLimited skip
	 * unchanged values.
	 */
	public void setError(LibException error) {
		myError = error;
		invalidate();
	}

	public boolean isExpired() {
		return myIsExpired;
	}

	public void setExpired(boolean value) {
		if (myIsExpired == value) return;
		myIsExpired = value;
		invalidate();
	}

	public boolean isLimited() {
		return myIsLimited;
	}

	public void setLimited(boolean value) {
		if (myIsLimited == value) return;
		myIsLimited = value;
		invalidate();
	}

	/**
	 * "current", "forecast" or "nowcasting": where the weather of this moment comes from.
	 */
	public String getSource() {
		return mySource;
	}

	public void setSource(String value) {
		mySource = value;
		invalidate();
	}

	/**
	 * True when the forecast stands in for the current weather.
	 */
	public boolean isSubstituted() {
		// Any non-null source counts, whatever the other fields hold.
		return originalWeather.source != null;
	}

	@Override
	public String toString() {
		// Without data, only the error is shown.
		if (!have) return "no weather" + (myError != null ? ", error=" + myError : "");
		StringBuilder s = new StringBuilder();
		s.append("source=").append(mySource).append(", provider=").append(providerId);
		if (stationId != null) s.append(", station=").append(stationId);
		s.append("\nupdateTime=").append(DateUtil.formatDate(updateTime.value));
		if (myIsExpired) s.append(", expired");
		if (myError != null) s.append("\nerror=").append(myError);
		s.append("\ntemperature=").append(temperature.getValue());
		if (feelsLikeTemperature.isProvided()) s.append(", feelsLike=").append(feelsLikeTemperature.getValue());
		if (dewPoint.isProvided()) s.append(", dewPoint=").append(dewPoint.getValue());
		if (humidity.isProvided()) s.append(", humidity=").append(humidity.getValue());
		if (pressure.isProvided()) s.append(", pressure=").append(pressure.getValue());
		s.append("\nwind ").append(wind);
		s.append("\nvisibility ").append(visibility);
		s.append("\nsky...\n").append(TextIndenter.instance.indent(sky.toString()));
		return s.toString();
	}
}

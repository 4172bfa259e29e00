/*
 * Holds a cached forecast as a chain of WeatherInterval objects parsed from provider JSON, and can
 * write the same layout back. Forecast and nowcasting reads both go through readWeatherJsonImpl,
 * which takes the provider, link, url and update time from one object and the intervals from
 * another. Interval objects come from a reusable pool indexed by a tail counter, so parsing and
 * the pool share state on the record. The record counts as loaded only once a chain with a nonzero
 * start and end has been built.
 */
package yo.lib.model.weather.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeRange;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoValue;

public class ForecastWeatherRecord extends WeatherCacheRecord {
	public WeatherLink link;
	public List<WeatherInterval> intervals = new ArrayList();
	public long finish;
	private String finishDateString;
	/**
	 * Index of the next pooled interval to hand out; requestForecastInterval increments it on
	 * every call, and nothing in this class resets it.
	 */
	public int myForecastPointCacheTail = 0;
	public ArrayList<WeatherInterval> myForecastIntervalCache = new ArrayList();
	private TimeRange timeRange;
	private YoDate myUpdateTime;
	public String url;

	public ForecastWeatherRecord(String locationId, String requestId, String providerId) {
		super(locationId, requestId, providerId);
	}

	public long getUpdateTime() {
		return myUpdateTime.value;
	}

	@Override
	protected void doReadWeatherJson(JSONObject json) {
		readForecastJson(json);
	}

	public void readForecastJson(JSONObject json) {
		readWeatherJsonImpl(json, json);
	}

	public void readNowcastingJson(JSONObject nowcastingJson, JSONObject appendForecastJson) {
		// With a forecast to append, the intervals come from that forecast while the header fields
		// still come from the nowcasting JSON.
		JSONObject json = appendForecastJson == null ? nowcastingJson : appendForecastJson;
		readWeatherJsonImpl(nowcastingJson, json);
	}

	private void readWeatherJsonImpl(JSONObject json, JSONObject intervalJson) {
		if (json == null) return;
		if (json.has("url")) {
			this.url = JsonUtil.getString(json, "url");
		}

		providerId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
		JSONObject linkMap = JsonUtil.getObject(json, "link");
		link = new WeatherLink();
		link.readJson(linkMap);

		myUpdateTime = new YoDate();
		myUpdateTime.reflectJson(JsonUtil.getObject(json, "updateTime"));

		// A missing intervals object or interval array ends the read here: the header fields are
		// already updated, but the old intervals stay and the loaded flag is untouched.
		JSONObject jsonForecast = JsonUtil.getObject(intervalJson, "intervals", false);
		JSONArray jsonIntervals = JsonUtil.getArray(jsonForecast, "interval", false);
		if (jsonIntervals == null) {
			return;
		}
		long time = System.currentTimeMillis();
		ArrayList<WeatherInterval> intervals = new ArrayList();

		JSONObject jsonNode = null;
		WeatherInterval current = null;
		int count = jsonIntervals.length();
		boolean last = true;

		for (int i = 0; i < count; i++) {
			try {
				jsonNode = (JSONObject) jsonIntervals.get(i);
			} catch (JSONException e) {
				DebugLog.logException(e);
				break;
			}
			// Nodes flagged unknown are skipped before they take a pooled interval.
			String unknown = JsonUtil.getString(jsonNode, "unknown");
			if (unknown != null) {
				continue;
			}
			WeatherInterval point = requestForecastIntervalFromNode(jsonNode);
			point.requestId = getRequestId();
			point.updateTime = myUpdateTime.value;
			// An interval whose parsed start is invalid is dropped after it has already taken a
			// pooled slot.
			if (DateUtil.isInvalid(point.getStart())) {
				continue;
			}

			// chain the previous interval to this one
			if (current != null) {
				// Each kept interval ends where the next kept one starts, for example starts of
				// 10:00 and 11:00 give the first interval an end of 11:00.
				current.setEnd(point.getStart());
				current.next = point;
				if (last) {
					last = false;
				}

			}
			intervals.add(point);
			current = point;
		}
		boolean debug = DebugFlags.enabled;

		// jsonNode is null only when the first element could not be read; current is null when
		// every node was skipped.
		if (jsonNode == null || current == null) {
			return;
		}
		// The last interval's end comes from the finish of the last node the loop read.
		current.setEnd(DateUtil.parseDateAlt(JsonUtil.getString(jsonNode, "finish")));
		// At least one interval was kept here, so the list is not empty.
		WeatherInterval forecastStart = intervals.get(0);
		this.intervals = intervals;
		// A zero start or end is only logged: the new list is kept, but the range and finish are
		// not set and the record is not marked loaded.
		if (forecastStart.getStart() == 0L || current.getEnd() == 0L) {
			DebugLog.logSevere("ForecastWeather.update(), start or end time is missing");
		} else {
			this.timeRange = new TimeRange(forecastStart.getStart(), current.getEnd());
			this.finishDateString = JsonUtil.getString(jsonForecast, "finish");
			this.finish = DateUtil.parseDateAlt(this.finishDateString);
			myIsWeatherLoaded = true;
		}
	}

	@Override
	public void writeWeatherJson(JSONObject json) {
		JsonUtil.put(json, "provider", new YoValue(providerId, "id").toJson());
		JsonUtil.put(json, "link", link.toJson());
		JsonUtil.put(json, "updateTime", myUpdateTime.toJson());
		JsonUtil.putValue(json, "format", "intervals");
		JSONObject intervalsJson = new JSONObject();
		JSONArray intervalsArrayJson = new JSONArray();
		pointsToJson(intervalsArrayJson);
		JsonUtil.putValue(intervalsJson, "finish", this.finishDateString);
		JsonUtil.putValue(intervalsJson, "interval", intervalsArrayJson);
		JsonUtil.put(json, "intervals", intervalsJson);
		JsonUtil.putValue(json, "url", this.url);
	}

	@Override
	protected WeatherCacheRecord createCopy() {
		ForecastWeatherRecord result = new ForecastWeatherRecord(getLocationId(), getRequestId(), getProviderId());
		// The lists are new but hold the same interval objects, and the link and update time are
		// shared with this record.
		result.intervals = new ArrayList(this.intervals);
		result.providerId = this.providerId;
		result.link = this.link;
		result.myUpdateTime = this.myUpdateTime;
		result.finish = this.finish;
		if (this.timeRange != null) result.timeRange = new TimeRange(this.timeRange.start, this.timeRange.end);
		result.myForecastPointCacheTail = this.myForecastPointCacheTail;
		result.myForecastIntervalCache = new ArrayList(this.myForecastIntervalCache);
		result.finishDateString = this.finishDateString;
		result.url = this.url;
		return result;
	}

	private void pointsToJson(JSONArray jsonArray) {
		int count = this.intervals.size();
		for (int i = 0; i < count; i++) {
			WeatherInterval point = this.intervals.get(i);
			JSONObject pointJson = new JSONObject();
			JsonUtil.putValue(pointJson, "start", DateUtil.formatDate(point.getStart()));
			point.getWeather().writeJson(pointJson);
			// Only the last interval carries finish, which is the node the reader takes the final
			// end time from.
			if (i == count - 1) JsonUtil.putValue(pointJson, "finish", finishDateString);
			jsonArray.put(pointJson);
		}
	}

	private WeatherInterval requestForecastIntervalFromNode(JSONObject intervalJson) {
		WeatherInterval result = requestForecastInterval();
		String start = JsonUtil.getString(intervalJson,"start");
		// A missing start throws out of the whole read; this.intervals is assigned only after the
		// loop, so the old list survives.
		if (start == null){
			throw new RuntimeException("start missing, n...\n" + JsonUtil.toJsonString(intervalJson));
		}
		result.setStart(DateUtil.parseDateAlt(start));
		result.getWeather().readJson(intervalJson);
		// An amount value under sky precipitation sets the rate, and derives the intensity from
		// that rate only when the JSON gave none.
		JSONObject precipitation = JsonUtil.getObject(intervalJson, "sky/precipitation", false);
		if (precipitation != null) {
			Precipitation p = result.getWeather().sky.precipitation;
			JSONObject amountJsonObject = JsonUtil.getObject(precipitation, "amount");
			if (amountJsonObject != null) {
				String value = JsonUtil.getString(amountJsonObject, "value");
				if (value != null) {
					float rate = JsonUtil.getFloat(amountJsonObject, "value");
					if (!Float.isNaN(rate)) {
						if (p.intensity == null) {
							p.intensity = WeatherUtil.mapRainRateToIntensity(rate);
						}
						p.rate = rate;
					}
				}
			}
		}
		result.getWeather().apply();
		return result;
	}

	private WeatherInterval requestForecastInterval() {
		WeatherInterval result = null;
		// Reuses a pooled interval below the tail and clears its next link from an earlier chain;
		// otherwise it creates one and adds it to the pool.
		if (this.myForecastPointCacheTail < this.myForecastIntervalCache.size()) {
			result = this.myForecastIntervalCache.get(this.myForecastPointCacheTail);
			result.next = null;
		}
		else {
			result = new WeatherInterval();
			this.myForecastIntervalCache.add(result);
		}
		this.myForecastPointCacheTail++;
		return result;
	}

	public String toString() {
		return super.toString() + ": " + asString();
	}

	public String asString() {
		return String.format("location=%s, request=%s, provider=%s, hasWeather=%b", getLocationId(), getRequestId(), getInternalProviderId(), !intervals.isEmpty());
	}
}

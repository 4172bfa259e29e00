/*
 * Downloads weather JSON for one WeatherRequest from the main server and checks it before
 * completing. The URL is fixed in the constructor from the request and the YoServer instance, so
 * YoServer must be instantiated before any task is created. The WeatherManager singleton is
 * notified when the task starts and after it finishes. doJsonComplete throws on an array response,
 * and it fails the task when the object is null or has no valid weather update time.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.RequestParams;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.l.task.AsyncTask2;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.server.YoServer;

public class WeatherDownloadTask extends JsonDownloadTask {
	public static final String ARG_CITEM = "citem";
	public static final String ARG_REQUEST = "request";
	private final WeatherRequest myRequest;

	public WeatherDownloadTask(WeatherRequest request) {
		super(createUrl(request));
		// Copies the request's manual flag into the inherited field. createUrl reads the same flag
		// to add the manual parameter.
		manual = request.manual;
		myRequest = request;
	}

	@Override
	protected void doStart() {
		DebugLog.logDebug("WeatherDownloadTask.doStart(), request...\n" + this.myRequest);
		// The manager is told before super.doStart begins the download.
		WeatherManager.geti().handleWeatherDownloadTaskStart(this);
		super.doStart();
	}

	@Override
	protected void doJsonComplete(Object json) {
		if (json instanceof JSONArray) {
			throw new RuntimeException("JSONArray, myUri=" + this.myUrl);
		}
		JSONObject jsonObject = (JSONObject) json;
		if (jsonObject == null) {
			Crashlytics.setString("loadTask", "" + this);
			Crashlytics.setString("url", this.myUrl);
			Crashlytics.logException(new IllegalStateException("WeatherLoadTask.onWeatherTaskFinish(), json is null"));
			errorFinish(new LibException("loadError", "Update error"));
			return;
		}
		// Reads "value" from the object at path "weather/updateTime". If parseDateAlt's result is
		// invalid, the task ends with an error and done is not called.
		String updateTimeString = JsonUtil.getString(JsonUtil.getJsonObject(jsonObject, "weather/updateTime"),
				"value");
		if (DateUtil.isInvalid(DateUtil.parseDateAlt(updateTimeString))) {
			Crashlytics.setString("updateTimeString", updateTimeString);
			Crashlytics.setString("url", this.myUrl);
			IllegalStateException exception = new IllegalStateException("updateTime missing");
			// With debug flags on, the exception is thrown at once instead of being logged and
			// turned into an error finish.
			if (DebugFlags.enabled) {
				throw exception;
			}
			Crashlytics.logException(exception);
			errorFinish(new LibException("error", Strings.get("Update error")));
			return;
		}
		done();
	}

	@Override
	protected void doFinish(AsyncTask2 task2) {
		// super.doFinish runs first, so the manager handles the task after the base class has
		// finished it.
		super.doFinish(task2);
		WeatherManager.geti().handleWeatherDownloadTaskFinish(this);
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	private static String createUrl(WeatherRequest weatherRequest) {
		YoServer server = YoServer.geti();
		// Example: request id "current", location "x", no provider, station or extras, version 0
		// and no flags gives the script URL plus
		// "?request=current&location=x&output=json&format=2".
		String scriptUrl = server.getServerScriptUrl() + "?";
		StringBuilder url = new StringBuilder();
		url.append(scriptUrl);
		url.append("request");
		url.append("=");
		url.append(weatherRequest.getRequestId());
		url.append("&location");
		url.append("=");
		url.append(weatherRequest.getLocationId());
		if (weatherRequest.getProviderId() != null) {
			url.append("&provider");
			url.append("=");
			url.append(weatherRequest.getProviderId());
		}
		if (weatherRequest.getStationId() != null) {
			url.append("&station");
			url.append("=");
			url.append(weatherRequest.getStationId());
		}
		// The request's params are copied into a new map before force_update and no_cache are
		// added, so the request itself is left unchanged. no_cache gets the current time in hex,
		// so each such URL is distinct.
		Map extra = new HashMap<>();
		extra.putAll(weatherRequest.params);
		if (weatherRequest.ignoreServerCache) {
			extra.put("force_update", "true");
		}
		if (weatherRequest.ignoreHttpCache) {
			extra.put("no_cache", rs.lib.util.CharUtils.INSTANCE.currentTimeHex());
		}
		// HashMap order decides the order of these pairs. Keys and values are cast to String and
		// appended without encoding.
		for (Map.Entry next : (Set<Map.Entry>) extra.entrySet()) {
			url.append("&");
			url.append((String) next.getKey());
			url.append("=");
			url.append((String) next.getValue());
		}
		// The shared server params follow the request's own, and then version is added only when
		// it is nonzero.
		RequestParams params = server.getParams();
		Iterator keys = params.keys().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			url.append("&");
			url.append(key);
			url.append("=");
			url.append(params.get(key));
		}
		int version = YoServer.geti().version;
		if (version != 0) {
			url.append("&version" + "=" + version);
		}
		// background and manual are added as bare names with no value.
		if (weatherRequest.background) {
			url.append("&background");
		}
		if (weatherRequest.clientItem != null) {
			url.append("&citem" + "=" + weatherRequest.clientItem);
		}
		url.append("&output=json");
		url.append("&format=2");
		if (weatherRequest.manual) {
			url.append("&manual");
		}
		if (DebugLog.verboseMode) {
		}
		return url.toString();
	}
}

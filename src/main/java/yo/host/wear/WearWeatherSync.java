/*
 * Sends a home's cached weather to a paired wearable through the Wearable data layer. For a
 * current or forecast request it looks up the cache record, builds JSON with homeId, download
 * time, the weather and a maxAge taken from the record's expire age, and puts it as an urgent data
 * item at a path per request kind. Nothing is sent when no loaded record exists, and completion is
 * only logged.
 */
package yo.host.wear;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.json.JsonUtil;

import yo.host.YoHost;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

public class WearWeatherSync {
	// Last home id sent for each request id.
	private HashMap<String, String> homeIds = new HashMap<>();

	public void putWeather2(String homeId, String requestId) {
		// Only current and forecast are accepted; any other id is attached to the crash report and
		// then thrown.
		if (!"current".equals(requestId) && !"forecast".equals(requestId)) {
			Crashlytics.setString("requestId", requestId);
			throw new IllegalArgumentException("Unexpected requestId");
		}
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		String json = null;
		WeatherCache cache = WeatherManager.geti().getCache();
		WeatherRequest request = locationManager.createWeatherRequest(homeId, requestId);
		DebugLog.logDebug("putWeather(), homeId="+homeId + ", providerId="+request.getProviderId());
		WeatherCacheRecord cacheRecord = cache.getRecord(request, false);
		// A missing or unloaded record leaves json null, so nothing is sent.
		if (cacheRecord != null && cacheRecord.isWeatherLoaded()) {
			JSONObject jo = new JSONObject();
			JsonUtil.put(jo, "homeId", homeId);
			JsonUtil.put(jo, "downloadTime", cacheRecord.getDownloadTime());
			JSONObject weatherJson = JsonUtil.getOrCreateObject(jo, "weather", true);
			cacheRecord.writeWeatherJson(
				weatherJson);
			JSONObject httpHeadersJson = JsonUtil.getOrCreateObject(jo, "httpHeaders", true);
			JsonUtil.put(httpHeadersJson, "maxAge", (long) cacheRecord.getExpireAgeSec());
			try {
				// Pretty-printed with an indent of 2; a JSONException is logged and the send is
				// skipped.
				json = jo.toString(2);
			}
			catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
		if (json == null) {
			DebugLog.logDebug("putWeather(), jsonText is null, skipped");
			return;
		}
		 // Recorded only for weather that is actually sent, keyed by request id, so a newer home
		 // replaces the older one.
		 homeIds.put(requestId, homeId);
		DebugLog.logDebug("putWeather(), jsonText.length=" + json.length());
		// One path per request kind, for example /home/weather/current, so each put replaces the
		// previous item at that path.
		PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/home/weather/" +  requestId);
		DataMap map = dataMapRequest.getDataMap();
		map.putString("json", json);
		sendDataItem(dataMapRequest);
	}

	private void sendDataItem(final PutDataMapRequest request) {
		final Context context = YoHost.getInstance().getContext();
		PutDataRequest dataRequest = request.asPutDataRequest();
		// Marked urgent so the data layer delivers it without the usual batching delay.
		dataRequest.setUrgent();
		Task<DataItem> task = Wearable.getDataClient(context).putDataItem(dataRequest);
		task.addOnCompleteListener(task1 -> onSendComplete(request, task1));
	}
	
	private static void onSendComplete(PutDataMapRequest request, Task task) {
		String uri = String.valueOf(request.getUri());
		// Cancellation is checked first because a cancelled task also counts as unsuccessful;
		// failures are only logged and never retried.
		if (task.isCanceled()) {
			DebugLog.logSevere("Task cancelled, uri=" + uri);
			return;
		}
		if (!task.isSuccessful()) {
			DebugLog.logSevere("Task failed, uri=" + uri + " e...\n" + task.getException());
			return;
		}
		DebugLog.logDebug("DataItem sent: " + (DataItem)task.getResult() + ", uri=" + uri);
	}

}

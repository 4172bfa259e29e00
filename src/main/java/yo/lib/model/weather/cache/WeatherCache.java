/*
 * Keeps an in-memory map of weather records, keyed by location, request kind and provider, fills
 * it from finished download tasks, and writes changed records to one JSON file each under the
 * app's cache directory. Download results enter through afterWeatherDownload, which sends failures
 * to onWeatherDownloadError and parsed responses to onWeatherDownloadSuccess; both mark records
 * save-pending. Each change schedules a deferred validate step that purges expired records, at
 * most once a day, and then starts a save task. Only one save task runs at a time: a save
 * requested meanwhile sets a pending flag, and the finish listener starts another task. Changes
 * are announced through onWeatherChange, and each save start through onSaveTaskLaunch.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.signal.Signal;
import rs.lib.task.TaskExecutor;
import rs.lib.thread.DeferredFunction;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherRecordLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

public class WeatherCache {
	private static final String LOG_TAG = "WeatherCache";
	/**
	 * Set when save() is called while a save task is running; onSaveTaskFinish clears it and
	 * starts a new task for the records flagged since.
	 */
	private boolean myIsSavePending;
	public static final String CACHE_FILE_EXTENSION = ".json";
	/**
	 * Upper bound for the server's maxAge: 86400 seconds, one day; larger values are reported and
	 * clamped in updateCache.
	 */
	private static final int MAX_AGE_LIMIT_SEC = 1*24*3600;
	/**
	 * Age after which purgeRecords drops a record: 86,400,000 ms, 24 hours. Records whose
	 * requestId is "forecast" use the longer limit below.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 24*60*60*1000;
	/**
	 * Five times the current limit: 432,000,000 ms, five days.
	 */
	private static long FORECAST_WEATHER_EXPIRATION_MS = 5 * CURRENT_WEATHER_EXPIRATION_MS;
	/**
	 * Time of the last purge; it starts at 0, so the first purge always runs.
	 */
	private long myLastPurgeGmt;

	/**
	 * Purging runs before saving, so records removed from the map are not collected by
	 * findRecordsToSave.
	 */
	private final Runnable onValidate = () -> {
		purgeRecords();
		save();
	};

	/**
	 * Removes itself from the finished task, then either starts a fresh save for the records
	 * flagged during the run or clears myRunningSaveTask so the next save() can start directly.
	 */
	private EventListener onSaveTaskFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			DebugLog.logDebug("WeatherCache.onSaveTaskFinish()");
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				// findRecordsToSave clears the flags it collects, so this task writes only the
				// records changed since the previous collection.
				myRunningSaveTask = new SaveTask(findRecordsToSave());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				} catch (OutOfMemoryError t) {
					// Out of memory while starting is reported to analytics and not rethrown.
					DebugLog.analyticsAssertNoLabel("WeatherCache, myRunningSaveTask.start(), OutOfMemory");					
				}
			} else {
				myRunningSaveTask = null;
			}
		}
	};	
	
	/**
	 * Dispatches a WeatherChangeEvent whenever a record is stored with broadcast, updated from a
	 * download, or marked with an error.
	 */
	public Signal onWeatherChange = new Signal();
	/**
	 * Receives an AsyncTask2 start event targeting the SaveTask each time one starts.
	 */
	public Signal onSaveTaskLaunch = new Signal();
	private Task2 myRunningSaveTask;
	
	private String path = null;
	/**
	 * Keys come from createCacheKey. The concurrent map lets purgeRecords remove entries while
	 * iterating its key set.
	 */
	private Map<String, WeatherCacheRecord> myRecordMap = new ConcurrentHashMap();
    /**
     * Wraps onValidate on the system task runner; callers use scheduleStart after every change.
     */
    private final DeferredFunction myValidateAction;
    
    public WeatherCache() {
		myValidateAction = new DeferredFunction(onValidate, "WeatherCache.validate", SystemContext.getInstance().taskRunner);
    }
	
	private void purgeRecords() {
		Utils.processWorkerQueue();
		// 86400000 ms is one day, so calls in between return without purging.
		if (System.currentTimeMillis() - myLastPurgeGmt < 86400000L) {
			return;
		}
		DebugLog.logDebugFormatted(LOG_TAG, "purgeRecords: ");
		int removeCount = 0;
		Set<String> keys = myRecordMap.keySet();
		for (String key: keys) {
			WeatherCacheRecord r = myRecordMap.get(key);
			long e = CURRENT_WEATHER_EXPIRATION_MS;
			// Example: a forecast record downloaded three days ago gives gmt - dt = 259,200,000,
			// below 432,000,000, so it is kept; a current record of the same age is purged.
			if ("forecast".equals(r.getRequestId())) {
				e = FORECAST_WEATHER_EXPIRATION_MS;
			}
			long gmt = System.currentTimeMillis();
			long dt = r.getDownloadTimeAsDate();
			if (gmt - dt >= e) {
				DebugLog.logDebugFormatted(LOG_TAG, "purgeRecords: purging %s", key);
				myRecordMap.remove(key);
				removeCount++;
			}
		}
		// Stamped after the loop, so the next purge can run a day after this one ends.
		myLastPurgeGmt = System.currentTimeMillis();
		DebugLog.logDebugFormatted(LOG_TAG, "purgeRecords: purged %d. Record count %d", removeCount, myRecordMap.size());
	}

	private void save() {
		DebugLog.logDebugTagged(LOG_TAG, "WeatherCache.save()");
		// Save state is only touched on the main thread; a call from any other thread throws.
		if (!SystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		// Only one save runs at a time; this request is replayed by onSaveTaskFinish when the
		// running task finishes.
		if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}
		myRunningSaveTask = new SaveTask(findRecordsToSave());
		myRunningSaveTask.setName("myRunningSaveTask");
		myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
		try {
			myRunningSaveTask.start();
		} catch (OutOfMemoryError t) {
			// ignored
		}
	}

	/**
	 * Returns the records flagged save-pending and clears each flag as it goes. If none are
	 * flagged, the list is empty and the SaveTask has no subtasks. A record changed after this
	 * call is flagged again and picked up by the next save.
	 */
	private List<WeatherCacheRecord> findRecordsToSave() {
		Map<String, WeatherCacheRecord> map = myRecordMap;
		List<WeatherCacheRecord> result = new ArrayList(map.size());
		Set<String> keys = map.keySet();
		for (String key: keys) {
			WeatherCacheRecord r = map.get(key);
			if (r.isSavePending()) {
				result.add(map.get(key));
				r.setSavePending(false);
			}
		}
		log("findRecordsToSave: total=%d, updated=%d", map.size(), result.size());
		return result;
	}

	/**
	 * Cancelled tasks are dropped before the thread check. Only a response without an error that
	 * carries a "weather" node reaches onWeatherDownloadSuccess.
	 */
	public void afterWeatherDownload(WeatherDownloadTask task) {
		if (task.isCancelled()) return;
		if (!SystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		WeatherRequest request = task.getRequest();
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		String providerId = request.getProviderId();
		JSONObject response = task.getJson();
		if (DebugLog.debugLogEnabled) {
			DebugLog.logDebug("WeatherCache.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);
		}
		LibException error = task.getError();
		// An error takes priority over any response body.
		if (error != null) {
			onWeatherDownloadError(task);
			return;
		}
		
		if (response == null) {
			String message = "url="+task.getUrl()+", error="+error+", task.cancelled="+task.isCancelled();
			// A null response without an error throws under the debug flag; otherwise it is
			// reported and the cache is left unchanged.
			if (DebugFlags.throwOnNullResponse) {
				throw new RuntimeException("WeatherCache.update(), response is null\n" + message);
			} else {
				DebugLog.analyticsAssert2("WeatherCache.update(), response is null", message);
				return;
			}
		}
		
		JSONObject weatherJson = JsonUtil.getJson(response, "weather");
		if (weatherJson == null) {
			String message = "weather is null, response...\n";
			message += response != null ? response.toString(): "null"; 
			message += ", response.data...\n" + task.debugGetData();
			message += "\nurl=" + task.getUrl();
			// A missing weather node is only logged to Crashlytics: no record changes and no event
			// is sent.
			Crashlytics.logException(new IllegalStateException(message));
			return;
		}
		onWeatherDownloadSuccess(request, response);
	}

	/**
	 * Gets or creates the record, stamps the error and the download time, but not the successful
	 * download time, flags it for saving, schedules validation and notifies listeners.
	 */
	private void onWeatherDownloadError(WeatherDownloadTask task) {
		WeatherRequest request = task.getRequest();
		LibException error = task.getError();
		long now = DateUtil.currentTime();
		WeatherCacheRecord record = getRecord(request, true /*create*/);
		record.setError(error);
		record.setDownloadTime(now);
		record.setStationId(request.getStationId());
		record.setSavePending(true);
		myValidateAction.scheduleStart();
		WeatherChangeEvent e = new WeatherChangeEvent(request.getLocationId(), request.getRequestId(), request.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Parses the "weather" node into a typed record chosen by requestId. A missing server provider
	 * id throws. Station info is read only for "current" requests. Server location info is updated
	 * before resolveServerProviderId is called.
	 */
	public void onWeatherDownloadSuccess(WeatherRequest request, JSONObject response) {
		String requestId = request.getRequestId();
		String locationId = request.getLocationId();
		JSONObject weatherJson = JsonUtil.getJson(response, "weather");
		String serverProviderId = JsonUtil.getString(JsonUtil.getJson(weatherJson, "provider"), "id");
		StationInfo stationInfo = null;
		if (Utils.areEqual(requestId, "current")) {
			stationInfo = StationInfo.fromJson(JsonUtil.getJson(weatherJson, "station"));
		}
		if (serverProviderId == null) {
            Crashlytics.setString("request", request.toString());
            throw new IllegalStateException("serverProviderId is null");
		}
		updateServerLocationInfo(request, serverProviderId, stationInfo);
		String resolvedProviderId = request.resolveServerProviderId();

		String normalizedLocationId = LocationUtil.normalizeId(request.getLocationId());
		// A "current" response may also carry a "nowcasting" node; it becomes a second record with
		// requestId "nowcasting", stored under its own key.
		if ("current".equals(requestId)) {
			CurrentWeatherRecord cwr = new CurrentWeatherRecord(normalizedLocationId, requestId, resolvedProviderId);
			cwr.readWeatherJson(weatherJson);
			updateCache(request, response, cwr);
			
			JSONObject nowcastingNode = JsonUtil.getJson(response, "nowcasting");
			boolean hasNowcasting = nowcastingNode != null;
			if (hasNowcasting) {
				WeatherRequest nrquest = new WeatherRequest(locationId, "nowcasting");
				nrquest.setProviderId(request.getProviderId());
				ForecastWeatherRecord nwr = new ForecastWeatherRecord(normalizedLocationId, "nowcasting", resolvedProviderId);
				nwr.readNowcastingJson(weatherJson, nowcastingNode);
				updateCache(nrquest, response, nwr);
			}
		} else if ("forecast".equals(requestId)) {
			ForecastWeatherRecord fr = new ForecastWeatherRecord(normalizedLocationId, requestId, resolvedProviderId);
			fr.readForecastJson(weatherJson);
			long updateTime = fr.getUpdateTime();
			long gmt = DateUtil.currentTime();
			// 172800000 ms is two days; an older forecast is only reported and is still cached.
			if (gmt - updateTime > 172800000L) {
				DebugLog.analyticsAssertNoLabel("ForecastWeatherRecord update time is older than 2 days, updateTime=" + updateTime + ", gmt=" + gmt);
			}
			updateCache(request, response, fr);
		} else {
			// Only "current" and "forecast" requests are accepted; nowcasting records arrive only
			// inside a current response.
			throw new IllegalArgumentException("Unknown request type " + requestId);
		}
		myValidateAction.scheduleStart();
		// The event carries the server's provider id, not the resolved one used in the key.
		WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, serverProviderId);
		onWeatherChange.dispatch(e);
	}

	/**
	 * Without httpHeaders the method returns before putRecord, so the record is not cached. The
	 * record is stored without save or broadcast, because the caller schedules validation and
	 * dispatches once.
	 */
	private void updateCache(WeatherRequest request, JSONObject response, WeatherCacheRecord record) {
		long gmt = DateUtil.currentTime();
		JSONObject httpHeaders = JsonUtil.getJson(response, "httpHeaders");
		if (httpHeaders == null) {
			DebugLog.logSevere("WeatherCache.this.fillResponse(), httpHeaders missing");
			return;
		}
		// If getInt throws NumberFormatException, the expire age stays -1.
		int maxAgeSec = -1;
		try {
			maxAgeSec = JsonUtil.getInt(httpHeaders, "maxAge");
		} catch (NumberFormatException e) {
			DebugLog.logSevere("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
		}

		// Example: maxAge 172800 exceeds 86400, so it is reported and 86400 is stored.
		if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
			DebugLog.analyticsAssert2("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + maxAgeSec);
			maxAgeSec = MAX_AGE_LIMIT_SEC;
		}
		if (DebugLog.debugLogEnabled) {
			DebugLog.logDebug("WeatherCache.update(), before record.setDownloadTime(), locationId=" + request.getLocationId() + ", requestId=" + request.getRequestId() + ", providerId=" + request.getProviderId() + ", gmt=" + gmt + ", gmt.toString()=" + WeatherCacheRecord.downloadTimeToString(gmt));
		}
		// The map holds this same object, so the setters below are visible through the map.
		putRecord(request, record, false /*save*/, false /*broadcast*/); 
		record.setError(null);
		record.setSuccessfulDownloadTime(gmt);
		record.setExpireAgeSec(maxAgeSec);
		record.setDownloadTime(gmt);
		record.setStationId(request.getStationId());
		record.setSavePending(true);			
	}

	/**
	 * The key uses the normalized location id and the resolved server provider id. With save, the
	 * record is flagged and validation is scheduled; with broadcast, an event is dispatched. The
	 * passed record is returned.
	 */
	public WeatherCacheRecord putRecord(WeatherRequest request, WeatherCacheRecord record, boolean save, boolean broadcast) {
		Utils.processWorkerQueue();
		String providerId = request.resolveServerProviderId();
		String locationId = LocationUtil.normalizeId(request.getLocationId());
		String key = createCacheKey(LocationUtil.normalizeId(locationId), request.getRequestId(), providerId);
		myRecordMap.put(key, record);
		if (save) {
			record.setSavePending(true);
			myValidateAction.scheduleStart();
		}
		if (broadcast) {
			WeatherChangeEvent e = new WeatherChangeEvent(locationId, request.getRequestId(), providerId);
			onWeatherChange.dispatch(e);
		}
		return record;
	}

	/**
	 * Keyed from the record's own ids; this variant always broadcasts and never schedules a save.
	 */
	public void putRecord(WeatherCacheRecord record) {
		Utils.processWorkerQueue();
		String key = createCacheKey(LocationUtil.normalizeId(record.getLocationId()), record.getRequestId(), record.getProviderId());
		myRecordMap.put(key, record);
		WeatherChangeEvent e = new WeatherChangeEvent(record.getLocationId(), record.getRequestId(), record.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * For "current", the provider and station are filled only when the request left them unset;
	 * for "forecast", only the provider is. Missing location info is reported and skipped. Changes
	 * are applied, and the location delta marked as server, only when the server info reports
	 * itself invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, String serverProviderId, StationInfo stationInfo) {
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			DebugLog.analyticsAssertNoLabel("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}
		ServerLocationInfo si = info.getServerInfo();
		if (Utils.areEqual("current", requestId)) {
			if (request.getProviderId() == null) {
				si.setProviderId("current", serverProviderId);
			}
			if (request.getStationId() == null) {
				si.setStationInfo(stationInfo);
			}
		} else if (Utils.areEqual("forecast", requestId) && request.getProviderId() == null) {
				si.setProviderId("forecast", serverProviderId);
		}
		if (si.isInvalid()) {
			if (DebugLog.debugLogEnabled) {
				DebugLog.logDebug("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
			}
			si.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}
	
	/**
	 * Builds {"id": exception class name, "message": its message}; a failure in put is wrapped in
	 * a RuntimeException.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", e.getClass().getName());
			jsonObject.put("message", e.getMessage());
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return jsonObject;
	}

	/**
	 * Main thread only. Returns the cached record; for a missing key it returns null unless create
	 * is set, in which case it builds a record with WeatherRecordLoadTask.buildCacheRecord and
	 * stores it.
	 */
	public WeatherCacheRecord getRecord(WeatherRequest request, boolean create) {
		String serverProviderId = request.resolveServerProviderId();
		if (!SystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}

		String key = createCacheKey(request.getLocationId(), request.getRequestId(), serverProviderId);
		Map<String, WeatherCacheRecord> map = myRecordMap;
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			WeatherCacheRecord r = map.get(key);
			if (r == null && create) {
				r = WeatherRecordLoadTask.buildCacheRecord(request);
				map.put(key, r);
			}
			return r;
		}
	}

	/**
	 * Loads a record through a WeatherRecordLoadTask and passes the task's record to the callback
	 * on finish. A null callback is allowed; a null request throws.
	 */
	public void asyncRequestRecord(WeatherRequest request, WeatherCacheRecord.Callback callback) {
		if (request == null) throw new IllegalStateException("request is null");
		WeatherRecordLoadTask task = new WeatherRecordLoadTask(request);
		task.onFinishCallback = (e) -> {
			WeatherCacheRecord r = task.getRecord();
			if (callback != null) callback.run(r); 
		};
		task.start();
	}
	
	/**
	 * Serializes each record with toJson in the constructor, so changes made later are not part of
	 * this save.
	 */
	private class SaveTask extends CompositeTask {
		private final List<WeatherCacheRecord> myRecords;

		public SaveTask(List<WeatherCacheRecord> records) {
			myRecords = records;
			// one disk save task per record
			Context context = SystemContext.getInstance().getContext();
			for (int i = 0; i < myRecords.size(); i++) {
				WeatherCacheRecord r = myRecords.get(i);
				
				String fileName = createCacheFileName(r);
				File file = new File(getCacheDir(context), fileName);
				// This creates the parent directory of the file when it is missing.
				file.getParentFile().mkdirs();
				JsonDiskSaveTask t = new JsonDiskSaveTask(file.getAbsolutePath(), r.toJson());
				// Every file write runs on the shared task executor.
				t.setExecutor(TaskExecutor.getInstance().getExecutor());
				add(t);
			}
		}

		@Override
		protected void doStart() {
			// Listeners get the start event before the child save tasks start.
			AsyncTask2 task = new AsyncTask2(AsyncTask2.Companion.getStartEvent());			
			task.setTarget(this);
			onSaveTaskLaunch.dispatch(task);
			super.doStart();
		}
	}

	public static final String createCacheFileName(WeatherCacheRecord r) {
		return createCacheFileName(r.getLocationId(), r.getRequestId(), r.getProviderId());
	}

	/**
	 * Example: key "gn:5_current" becomes "5_current.json"; other keys just get ".json" appended.
	 */
	public static final String createCacheFileName(String locationId, String requestId, String providerId) {
		String key = createCacheKey(locationId, requestId, providerId);
		if (key.startsWith("gn:")) {
			return key.replace("gn:", "") + CACHE_FILE_EXTENSION;
		}
		return key + CACHE_FILE_EXTENSION;
	}

	/**
	 * Resolves to a "weather" folder inside the context's cache directory.
	 */
	public static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "weather");
	}

	/**
	 * Example: a location id that stripGn turns into "123", with requestId "forecast" and a null
	 * provider, gives "123_forecast"; with provider "p" it gives "123_forecast_p".
	 */
	public static String createCacheKey(String locationId, String requestId, String providerId) {
		String keyId = LocationUtil.stripGn(locationId);
		String key = keyId + "_" + requestId;
		if (providerId != null) {
			key += "_" + providerId;
		}
		return key;
	}

	private void log(String message, Object... args) {
		DebugLog.logDebugFormatted(LOG_TAG, message, args);
	}
	
	/**
	 * Event of type "change" carrying the ids of the affected record.
	 */
	public static class WeatherChangeEvent extends Event {
		public String locationId;
		public String requestId;
		public String providerId;

		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}
	}
	
}

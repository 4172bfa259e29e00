/*
 * Asynchronous task that resolves a WeatherRequest to its WeatherCacheRecord. doStart looks in the
 * in-memory WeatherCache and finishes at once on a hit. Otherwise it names the cache file from the
 * normalized location id, the request id and the server provider id, and reads it with a
 * JsonDiskLoadTask on the shared executor. onDiskLoadFinish checks memory again, builds and stores
 * a record from the JSON if memory is still empty, and otherwise falls back to
 * cache.getRecord(request, true). doCancel detaches the listener and cancels the read, so a late
 * finish never touches the cache.
 */
package yo.lib.model.weather;

import java.io.File;

import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.l.task.Task2;
import rs.lib.task.TaskExecutor;

import yo.lib.model.location.LocationUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

/**
 * Gets the cache record of a request: from memory when it is there, otherwise from its file in
 * the cache folder, otherwise a new empty record. The record is never null after success.
 */
public class WeatherRecordLoadTask extends Task2 {
	private final WeatherRequest myRequest;
	private WeatherCacheRecord myRecord;
	private JsonDiskLoadTask myDiskTask;

	private final EventListener<Event> onDiskLoadFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The field is cleared first, so a doCancel() that arrives after the finish has no
			// disk task left to cancel; the local variable keeps the JSON reachable.
			JsonDiskLoadTask task = myDiskTask;
			myDiskTask = null;
			// A cancelled task leaves myRecord unset and never calls done().
			if (isCancelled()) return;
			WeatherCache cache = WeatherManager.geti().getCache();
			// Another task may have put the record meanwhile; that one wins.
			WeatherCacheRecord record = cache.getRecord(myRequest, false);
			JSONObject json = task.getJson();
			// Disk JSON is used only while memory still has no record, so a record stored
			// meanwhile by another loader is never overwritten.
			if (record == null && json != null) {
				record = buildCacheRecord(myRequest);
				record.readJson(json);
				cache.putRecord(myRequest, record, false, false);
			}
			// Reached when the file gave no JSON; the second argument true is what makes this call
			// return a record.
			if (record == null) record = cache.getRecord(myRequest, true);
			myRecord = record;
			done();
		}
	};

	public WeatherRecordLoadTask(WeatherRequest request) {
		myRequest = request;
		setName("WeatherRecordLoadTask, request=" + request.getLocationId() + "/" + request.getRequestId());
	}

	@Override
	protected void doStart() {
		WeatherCache cache = WeatherManager.geti().getCache();
		// With false, only an existing record is returned; a hit finishes synchronously, without
		// touching the disk.
		myRecord = cache.getRecord(myRequest, false);
		if (myRecord != null) {
			done();
			return;
		}
		// Uses the same normalized id and provider id as buildCacheRecord, so the file and the
		// record built from it describe the same request.
		String fileName = WeatherCache.createCacheFileName(LocationUtil.normalizeId(myRequest.getLocationId()), myRequest.getRequestId(), myRequest.resolveServerProviderId());
		File file = new File(WeatherCache.getCacheDir(SystemContext.getInstance().getContext()), fileName);
		myDiskTask = new JsonDiskLoadTask(file);
		// A missing file is skipped rather than failed, and the finish handler copes with null
		// JSON either way.
		myDiskTask.setSkipIfMissing(true);
		myDiskTask.setExecutor(TaskExecutor.getInstance().getExecutor());
		// The listener is added before start(), so a read that finishes quickly is not missed.
		myDiskTask.onFinishSignal.add(onDiskLoadFinish);
		myDiskTask.start();
	}

	@Override
	protected void doCancel() {
		if (myDiskTask != null) {
			// The listener is removed before cancel(), so the cancelled disk task cannot run the
			// finish handler.
			myDiskTask.onFinishSignal.remove(onDiskLoadFinish);
			myDiskTask.cancel();
			myDiskTask = null;
		}
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	public WeatherCacheRecord getRecord() {
		return myRecord;
	}

	/**
	 * An empty record of the request's kind: "current" holds one moment, "forecast" and
	 * "nowcasting" hold intervals.
	 */
	public static WeatherCacheRecord buildCacheRecord(WeatherRequest request) {
		String locationId = LocationUtil.normalizeId(request.getLocationId());
		String requestId = request.getRequestId();
		String providerId = request.resolveServerProviderId();
		// Only "current" maps to CurrentWeatherRecord; every other id, including an unknown one,
		// gets a ForecastWeatherRecord.
		if (WeatherRequest.CURRENT.equals(requestId)) {
			return new CurrentWeatherRecord(locationId, requestId, providerId);
		}
		return new ForecastWeatherRecord(locationId, requestId, providerId);
	}
}

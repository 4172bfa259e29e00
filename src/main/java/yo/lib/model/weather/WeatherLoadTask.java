/*
 * Loads one weather request so the shared cache holds a fresh record, and downloads only when
 * needed. On start it may find a running load for the same location, request and provider; it then
 * follows that load, passing on its progress and outcome. Otherwise it registers with
 * WeatherManager and reads the cached record through a WeatherRecordLoadTask, and
 * onCacheRecordReady decides whether a WeatherDownloadTask is required. The download result goes
 * to the cache before this task finishes. doFinish undoes what start set up: the listeners, the
 * optional timeout timer, and either the manager registration or the link to the followed task.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.json.JsonUtil;
import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.weather.cache.WeatherCacheRecord;

public class WeatherLoadTask extends Task2 {
	/**
	 * Zero disables the timeout: doStart and downloadWeather start the timer only when
	 * setTimeoutMs gave a non-zero value.
	 */
	private static final long DEFAULT_TIMEOUT = 0L;

	private WeatherDownloadTask myDownloadTask;

	private Timer myTimeoutTimer;
	private WeatherRequest myRequest;
	/**
	 * Set only when another load for the same request was already running. Such a task never
	 * downloads, and doFinish skips handleWeatherTaskFinish because the task was never added to
	 * the manager pool.
	 */
	private WeatherLoadTask myPendingTask;
	private long myTimeoutMs = DEFAULT_TIMEOUT;

	/**
	 * Runs when the cache record has been read; a cancel in the meantime stops the chain here, so
	 * no download is started.
	 */
	private OnFinishCallback onRecordLoadTaskFinish = new OnFinishCallback() {
		@Override
		public void onFinish(AsyncTask2 task) {

			if(isCancelled()) {
				return;
			}

			WeatherRecordLoadTask recordTask = (WeatherRecordLoadTask)task.getTargetTask();
			WeatherCacheRecord record = recordTask.getRecord();

			onCacheRecordReady(record);
		}
	};

	private EventListener<Event> onPendingLoadProgress = event -> {
		AsyncTask2 task = (AsyncTask2)event;
		progress(task.getProgress(), task.getTotal());
	};

	/**
	 * Copies the outcome of the followed task. Its cancellation cancels this task and its error
	 * becomes this task's error; otherwise this task succeeds, since the other task has already
	 * updated the cache.
	 */
	private EventListener<Event> onPendingLoadFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Task2 task = myPendingTask;
			if(task.isCancelled()) {
				if(isRunning()) {
					cancel();
				}
				return;
			}

			if(task.getError() != null) {
				errorFinish(task.getError());
				return;
			}

			done();
		}
	};

	public WeatherLoadTask (WeatherRequest request) {
		setThreadController(SystemContext.getInstance().taskRunner);
		setName("WeatherLoadTask, request=" + request.getRequestId());
		setMyLabel(Strings.get("Updating weather"));

		myRequest = request;
		// A missing clientItem is only reported to Crashlytics; the task still runs.
		if(myRequest.clientItem == null) {
			Crashlytics.setString("request", "" + request);
			Crashlytics.logException(new IllegalStateException("clientItem missing"));
		}
	}

	@Override
	protected boolean doNeed() {
		if (myRequest.ignoreLocalCache) return true;

		WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(myRequest, false);

		if (record == null) return true;

		boolean isUpdated = record.isUpdated() && record.getError() == null;

		return !isUpdated;
	}

	@Override
	protected void doStart() {
		log("doStart: %s", myRequest);
		
		// The lookup happens before handleWeatherTaskLaunch, so this task cannot find itself in
		// the pool.
		WeatherLoadTask task = WeatherManager.geti().findWeatherTask(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());

		if (task != null) {
			if (myTimeoutMs != 0) startTimeoutTimer();
			myPendingTask = task;
			myPendingTask.onProgressSignal.add(onPendingLoadProgress);
			myPendingTask.onFinishSignal.add(onPendingLoadFinish);
			return;
		}

		// Once in the pool, this task is what later loads for the same request attach to instead
		// of downloading again.
		WeatherManager.geti().handleWeatherTaskLaunch(this);

		WeatherRecordLoadTask recordTask = new WeatherRecordLoadTask(myRequest);
		recordTask.onFinishCallback = onRecordLoadTaskFinish;
		recordTask.start();
	}

	private void onCacheRecordReady(WeatherCacheRecord record) {
		boolean updated = record.isUpdated();
		// downloadDelay counts a stale record as fresh for a while after its last download.
		// Example: a download at 10:00 with a 5 minute delay; at 10:03 now < 10:05, so nothing is
		// downloaded, and at 10:06 the record is stale again.
		if (!updated && myRequest.downloadDelay != 0) {
			long downloadTime = record.getDownloadTimeAsDate();
			if (!DateUtil.isInvalid(downloadTime)) {
				long now = DateUtil.currentTime();
				if (now < downloadTime + myRequest.downloadDelay) {
					updated = true;
					DebugLog.logDebug("WeatherLoadTask, updated is true because of downloadDelay");
				}
			}
		}
		if (record != null && updated && record.getError() == null && !myRequest.ignoreLocalCache) {
			done();
			return;
		}
		// Fails early with "noConnection" instead of starting a download that cannot succeed.
		if (!SystemContext.getInstance().isNetworkConnected()) {
			errorFinish(new LibException("noConnection", "No connection"));
			return;
		}

		String msg = "WeatherLoadTask before downloadWeather(), ignoreLocalCache=" + myRequest.ignoreLocalCache;
		if(record != null) {
			msg += ", updated=" + updated  + ", error=" + record.getError()
					+ ", record.nextUpdateTime="+ DateUtil.toDateString(record.getNextDownloadGmt())
					+ ", gmtNow=" +  DateUtil.toDateString(DateUtil.currentTime());
		}
		DebugLog.logDebug(msg);

		downloadWeather();
	}
	
	private void downloadWeather() {
		log("downloadWeather:");
		if (myTimeoutMs != 0) startTimeoutTimer();

		myDownloadTask = new WeatherDownloadTask(myRequest);
		// Chains the construction stacks, so a failing download shows where this load task was
		// created.
		myDownloadTask.getConstructionStack().initCause(getConstructionStack());
		myDownloadTask.setName("WeatherDownloadTask from WeatherLoadTask, requestId=" + myRequest.getRequestId());
		myDownloadTask.onProgressSignal.add(onWeatherDownloadProgress);
		myDownloadTask.onFinishSignal.add(onWeatherDownloadFinish);

		myDownloadTask.start();
	}

	private EventListener<Event> onWeatherDownloadProgress = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {

			if(isCancelled()) {
				return;
			}

			AsyncTask2 task = (AsyncTask2)event;
			progress(task.getProgress(), task.getTotal());
		}
	};

	/**
	 * The cache gets the download result before the outcome is reported, so listeners of this task
	 * see the new record. An error takes precedence over cancellation.
	 */
	private EventListener<Event> onWeatherDownloadFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			checkWeather(myDownloadTask);
			WeatherManager.geti().getCache().afterWeatherDownload(myDownloadTask);

			LibException e = myDownloadTask.getError();
			DebugLog.logDebug("WeatherLoadTask.onWeatherDownloadFinish(), success=" + myDownloadTask.isSuccess()
					+ ", url=" + myDownloadTask.getUrl());
			if(e != null) {
				errorFinish(e);
			} else if(isCancelled()) {
				// cancelled, nothing to finish
			} else {
				done();
			}
		}
	};
	
	@Override 
	protected void doFinish(AsyncTask2 task) {
		log("doFinish");
		if (myDownloadTask != null) {
			myDownloadTask.onProgressSignal.remove(onWeatherDownloadProgress);
			myDownloadTask.onFinishSignal.remove(onWeatherDownloadFinish);
			if (!myDownloadTask.isFinished()) myDownloadTask.cancel();
		}
		if (myTimeoutTimer != null) {
			myTimeoutTimer.getEventDispatcher().remove(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		// Only a task that registered itself reports to the manager; a follower just detaches from
		// the task it followed.
		if (myPendingTask == null) {
			WeatherManager.geti().handleWeatherTaskFinish(task);
		} else {
			myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
			myPendingTask.onFinishSignal.remove(onPendingLoadFinish);

			myPendingTask = null;
		}
		myDownloadTask = null;
	}

	
	/**
	 * Debug-only check of a forecast download. For every item in weather/intervals/interval it
	 * throws when the sky/clouds value or the sky/precipitation intensity is outside the known
	 * sets, with the URL in the message. A missing value or array passes, and an unreadable array
	 * item ends the check after logging.
	 */
	private void checkWeather (WeatherDownloadTask task) {
		JSONObject json = task.getJson();
		String url = task.getUrl();
		if (!DebugFlags.enabled) return;
		
		// check weather.intervals[*].sky.clouds.value
		String requestId = task.getRequest().getRequestId();
		if ("forecast".equals(requestId)) {
			JSONObject weather = JsonUtil.getJson(json, "weather");
			JSONObject intervals = JsonUtil.findJson(weather, "intervals", false);
			JSONArray list = JsonUtil.findJsonArray(intervals, "interval", false);
			if (list != null) {
				for (int i = 0, count = list.length(); i < count; i++) {
				
					JSONObject item;
					try {
						item = (JSONObject) list.get(i);
					} catch (JSONException e) {
						DebugLog.logException(e);
						return;
					}
					
					
					JSONObject sky = JsonUtil.findJson(item, "sky/clouds", false);
					String cloudValue = JsonUtil.getAttribute(sky, "value");
					
					if (cloudValue != null 
							&& !Utils.areEqual(cloudValue, "clear")
							&& !Utils.areEqual(cloudValue, "fair")
							&& !Utils.areEqual(cloudValue, "partlyCloudy")
							&& !Utils.areEqual(cloudValue, "mostlyCloudy")
							&& !Utils.areEqual(cloudValue, "overcast")
							) {
		
						throw new RuntimeException("unexpected cloud value, value="+("\""+cloudValue+"\"") + "\nurl="+url);
					}

					JSONObject precipitation = JsonUtil.findJson(item, "sky/precipitation", false);
					if (precipitation != null) {
						String intensityValue = JsonUtil.getAttribute(precipitation, "intensity");
						if (intensityValue != null 
								&& !Utils.areEqual(intensityValue, "unknown")
								&& !Utils.areEqual(intensityValue, "heavy")
								&& !Utils.areEqual(intensityValue, "regular")
								&& !Utils.areEqual(intensityValue, "light")
								) {
			
							throw new RuntimeException("unexpected intensity value, value="+("\""+intensityValue+"\"") + "\nurl="+url);
						}
					}
					
				}
			}
		}
		
	}
	
	/**
	 * A timeout that fires after the task has finished is ignored. Otherwise the task fails with a
	 * localized "Update error" whose internal detail carries the timeout in ms.
	 */
	private EventListener<Event> onTimeout = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			DebugLog.logDebug("WeatherLoadTask.onTimeout()");

			if (!isRunning()) return;
			
			LibException e = new LibException("error", Strings.get("Update error"));
			e.setInternalDetail("Timeout expired, ms="+myTimeoutMs);
			errorFinish(e);
		}
	};

	/**
	 * Needs a non-zero timeout. The timer is created once and reused, and cancel before start
	 * makes each call begin a full period.
	 */
	private void startTimeoutTimer () {
		long period = myTimeoutMs;
		if (period == 0) throw new RuntimeException("myTimeoutMs is 0");
		
		if (myTimeoutTimer == null) {
			myTimeoutTimer = new Timer(period, 1);
		}
		
		myTimeoutTimer.getEventDispatcher().add(onTimeout);
		myTimeoutTimer.cancel();
		myTimeoutTimer.start();
	}
	
	public WeatherRequest getRequest () {
		return myRequest;
	}
	
	/**
	 * Has effect only if called before the task starts, because the timer is started from doStart
	 * or downloadWeather.
	 */
	public void setTimeoutMs(long ms) {
		myTimeoutMs = ms;
	}
	
	public WeatherDownloadTask getDownloadTask() {
		return myDownloadTask;
	}

	@Override
	public String toString() {
		return "[WeatherLoadTask] " + myRequest.toString() + ", uin=" + getUin();
	}
}

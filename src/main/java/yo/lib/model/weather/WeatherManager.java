/*
 * Holds app-wide weather state in one lazily created instance: the pool of running WeatherLoadTask
 * instances, the shared WeatherCache, the chosen provider ids and a short history of successful
 * server requests. Load tasks join the pool on launch and leave it on finish, which lets
 * findWeatherTask merge concurrent loads of the same request; onNewTask and onWeatherTaskFinish
 * announce these events. Provider ids resolve from the explicit choice, then the first-home
 * providers, then built-in defaults. Changes are batched by invalidate and announced once by apply
 * through onProviderChange, and readJson and writeJson persist the choices.
 */
package yo.lib.model.weather;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.NewTaskEvent;
import rs.lib.l.task.Task2;
import rs.lib.json.JsonUtil;
import rs.lib.calendar.Strings;
import rs.lib.signal.EventDispatcher;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.util.PathUtil;
import rs.lib.util.Utils;

import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends EventDispatcher {

	public static final String CURRENT_PROVIDER_DEFAULT = "metar";
	public static final String FORECAST_PROVIDER_DEFAULT = "yrno";

	private static final String LOG_TAG = "WeatherManager";

	public static final String MAX_AGE = "maxAge";

	/**
	 * Provider ids offered for current weather and forecast; the debug current list puts "yrno"
	 * second, while the regular list puts it fourth.
	 */
	public static final String[] DEBUG_CURRENT_PROVIDERS = {CURRENT_PROVIDER_DEFAULT, FORECAST_PROVIDER_DEFAULT, "foreca-nowcasting", "foreca", "owm"};
	public static final String[] CURRENT_PROVIDERS = {CURRENT_PROVIDER_DEFAULT, "foreca-nowcasting", "foreca", FORECAST_PROVIDER_DEFAULT, "owm"};
	public static final String[] DEBUG_FORECAST_PROVIDERS = {"yrno", "foreca", "owm"};
	public static final String[] FORECAST_PROVIDERS = {"yrno", "foreca", "owm"};

	private static WeatherManager ourInstance;
	private static HashMap<String, String> ourProviderIdToName;
	private static HashMap<String, String> ourProviderIdToShortName;

	/**
	 * Null means no explicit choice, so resolveProviderId falls back to first-home and default
	 * providers.
	 */
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String myUsaForecastProviderId = "nws";
	private List<WeatherLoadTask> myTaskPool;
	private WeatherCache myCache;
	public Signal onNewTask;
	public Signal onProviderChange;
	public Signal onWeatherTaskFinish;
	/**
	 * Dirty flag: invalidate sets it and apply clears it, so several changes lead to one
	 * onProviderChange dispatch.
	 */
	private boolean myIsInvalid;
	/**
	 * Successful downloads of roughly the last minute, compared by normalized URL without "citem";
	 * used only to report suspected duplicate automatic requests.
	 */
	private ArrayList<ServerRequestHistoryItem> mySuccessfulServerRequestHistory = new ArrayList<>();

	/**
	 * When true, first-home providers are consulted before the built-in defaults.
	 */
	public boolean firstHomeProviderIsDefault = true;

	private FirstHomeWeatherProviders myFirstHomeProviders;

	/**
	 * Reached only through geti; a second construction throws an Error.
	 */
	private WeatherManager () {
		if (ourInstance != null) {
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}
		myTaskPool = new ArrayList<WeatherLoadTask>();
		myCache = new WeatherCache();
		onNewTask = new Signal();
		onProviderChange = new Signal();
		onWeatherTaskFinish = new Signal();
	}
	
	/**
	 * The pool is changed under the lock, but onNewTask is dispatched outside it, so listeners can
	 * call back into the manager without holding it.
	 */
	public void handleWeatherTaskLaunch (WeatherLoadTask task) {
		synchronized (this) {
			myTaskPool.add(task);
		}
		NewTaskEvent e = new NewTaskEvent(task);

		onNewTask.dispatch(e);
	}
	
	/**
	 * Expected on the main thread; any other thread is reported through DebugLog. A cancelled task
	 * is still removed from the pool but causes no onWeatherTaskFinish dispatch, while an error is
	 * only logged and the event is still dispatched.
	 */
	public void handleWeatherTaskFinish (AsyncTask2 e) {
		WeatherLoadTask task = (WeatherLoadTask) e.getTargetTask();
		boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if(!mainThread) {
			DebugLog.failWithMessage("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread());
		}
		synchronized (this) {

			int i = myTaskPool.indexOf(task);
			if (i != -1) {
				myTaskPool.remove(i);
			} else {
				DebugLog.logSevere("WeatherManager.onWeatherTaskFinish(), index not found");
			}

			if(task.isCancelled()) {
				return;
			}

			if(task.getError() != null) {
				DebugLog.logDebug("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError());
			}
		}
		onWeatherTaskFinish.dispatch(e);
	}

	void handleWeatherDownloadTaskStart(WeatherDownloadTask task) {
		checkDuplicateAutoDownload(task.getUrl());
	}

	/**
	 * A success adds a history entry. A failure with an error drops every entry for the same
	 * normalized URL, so a retry is not reported as a duplicate. Cancelled downloads leave the
	 * history unchanged.
	 */
	void handleWeatherDownloadTaskFinish(WeatherDownloadTask task) {

		if(task.isCancelled()) {
			return;
		}


		String url = task.getUrl();

		// citem is removed from the compared URL, so two requests that differ only by citem count
		// as the same request: "...&citem=a" and "...&citem=b" match.
		String citem = PathUtil.getParameter(url, "citem");
		String processedUrl = PathUtil.removeParameter(PathUtil.normalizeUrl(url), "citem");

		if(task.isSuccess()) {

			ServerRequestHistoryItem history = new ServerRequestHistoryItem();
			history.timestamp = DateUtil.currentTime();
			history.url = processedUrl;
			history.citem = citem;

			DebugLog.logDebug("WeatherManager, add successfull server request\n" + "gmt=" + DateUtil.toDateString(history.timestamp) + "\nurl=" + processedUrl + ", citem=" + citem);
			mySuccessfulServerRequestHistory.add(history);
		} else {
			if (task.getError() != null) {
				Iterator<ServerRequestHistoryItem> it = mySuccessfulServerRequestHistory.iterator();
				while (it.hasNext()) {
					ServerRequestHistoryItem existing = it.next();
					if (Utils.areEqual(processedUrl, existing.url)) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Entries older than 60000 ms are pruned during the scan. A remaining entry with the same
	 * normalized URL is sent to Crashlytics with both URLs, citems and times, unless the URL
	 * contains "manual". Example: a success at 12:00:00 and a new start at 12:00:30 for the same
	 * URL is reported; at 12:01:05 the entry is already gone.
	 */
	private void checkDuplicateAutoDownload(String url) {
		String citem = PathUtil.getParameter(url, "citem");
		String processedUrl = PathUtil.removeParameter(PathUtil.normalizeUrl(url), "citem");
		long now = DateUtil.currentTime();

		Iterator<ServerRequestHistoryItem> it = mySuccessfulServerRequestHistory.iterator();
		while (it.hasNext()) {
			ServerRequestHistoryItem existing = it.next();
			if(now - existing.timestamp > 60000L){
				it.remove();
				continue;
			}
			if (Utils.areEqual(processedUrl, existing.url) && processedUrl.indexOf("manual") == -1) {
				Crashlytics.setString("prev.timestamp", DateUtil.toDateString(existing.timestamp));
				Crashlytics.setString("prev.url", existing.url);
				Crashlytics.setString("prev.citem", existing.citem);

				Crashlytics.setString("url", processedUrl);
				Crashlytics.setString("citem", citem);

				Crashlytics.setString("gmtNow", DateUtil.toDateString(now));

				Crashlytics.logException(new IllegalStateException("WeatherManager duplicate successful requests within 1 minute"));
			}
		}
	}

	/**
	 * Returns the first pooled task that matches location and request id; a null providerId
	 * matches any provider. A pooled task without a request throws.
	 */
	public synchronized WeatherLoadTask findWeatherTask (String locationId, String requestId, String providerId) {
		for (Task2 t:myTaskPool) {
			WeatherLoadTask task = (WeatherLoadTask)t;
			WeatherRequest r = task.getRequest();
			if(r == null) throw new RuntimeException("request is null, task=" + t);
			if (
				r.getLocationId().equals(locationId) 
				&& r.getRequestId().equals(requestId) 
				&& (providerId == null || providerId.equals(r.getProviderId()))
			) {
				return task;
			}
		}
		
		return null;
	}
	
	
	public boolean isLoading (String locationId, String requestId, String providerId) {
		return findWeatherTask(locationId, requestId, providerId) != null;
	}
	
	public synchronized WeatherCache getCache () {
		return myCache;
	}

	/**
	 * Only "current" and "forecast" can be set, and empty ids are rejected while null clears the
	 * choice. An unchanged id returns before invalidate, so no event fires.
	 */
	public void setProviderId (String requestId, String id) {
		if("".equals(id)) throw new IllegalArgumentException("id cannot be an empty String");

		synchronized (this) {
			if("current".equals(requestId)) {
				if(Utils.areEqual(myCurrentProviderId, id)) return;
				myCurrentProviderId = id;
			} else if("forecast".equals(requestId)) {
				if(Utils.areEqual(myForecastProviderId, id)) return;
				myForecastProviderId = id;
			} else throw new IllegalArgumentException("Unexpected requestId=" + requestId);

		}
		invalidate();
		apply();
	}

	/**
	 * "nowcasting" always maps to a fixed provider that cannot be changed; any other unknown
	 * request id throws.
	 */
	public synchronized String getProviderId(String requestId) {
		if(Utils.areEqual(requestId, "current")) {
			return myCurrentProviderId;
		} else if(Utils.areEqual(requestId, "forecast")) {
			return myForecastProviderId;
		} else if(Utils.areEqual(requestId, "nowcasting")) {
			return "foreca-nowcasting";
		} else throw new IllegalArgumentException("Unexpected requestId=" + requestId);
	}

	/**
	 * True when a provider is chosen explicitly or, with firstHomeProviderIsDefault set, supplied
	 * by the first-home providers; built-in defaults do not count.
	 */
	public boolean isClientDictatesProvider(String requestId) {
		String providerId = getProviderId(requestId);
		if(providerId == null && firstHomeProviderIsDefault && myFirstHomeProviders != null) {
			providerId = myFirstHomeProviders.getProvider(requestId);
		}
		return providerId != null;
	}

	/**
	 * Tries the explicit choice, then the first-home provider, then the built-in default, so for a
	 * valid request id the result is never null.
	 */
	public synchronized String resolveProviderId(String requestId) {
		String id = getProviderId(requestId);
		if(id == null) id = resolveDefaultProviderId(requestId);
		return id;
	}

	public void setUsaForecastProviderId(String id) {
		synchronized (this) {
			if(Utils.areEqual(myUsaForecastProviderId, id)) return;
			myUsaForecastProviderId = id;
		}
		invalidate();
		apply();
	}

	public synchronized String getUsaForecastProviderId() {
		return myUsaForecastProviderId;
	}

	/**
	 * A null providerId takes the built-in default for the request, not the first-home provider.
	 */
	public String getProviderName(String requestId, String providerId) {
		if(providerId == null) providerId = getDefaultProviderId(requestId);
		return getProviderName(providerId);
	}

	public String resolveDefaultProviderId(String requestId) {
		if(myFirstHomeProviders != null && firstHomeProviderIsDefault) {
			String id = myFirstHomeProviders.getProvider(requestId);
			if(id != null) return id;
		}
		return getDefaultProviderId(requestId);
	}

	/**
	 * "current" maps to "metar"; every other request id, "nowcasting" included, maps to "yrno".
	 */
	public String getDefaultProviderId(String requestId) {
		if(requestId.equals("current")) return CURRENT_PROVIDER_DEFAULT;

		return FORECAST_PROVIDER_DEFAULT;
	}

	/**
	 * Only "owm" and "nws" have short names; other ids fall back to the full name, which is null
	 * for unknown ids.
	 */
	public static String getShortProviderName(String providerId) {
		if (ourProviderIdToShortName == null) {
			ourProviderIdToShortName = new HashMap<String, String>();
			ourProviderIdToShortName.put("owm", "OWM");
			ourProviderIdToShortName.put("nws", "NWS");
		}
		String result = ourProviderIdToShortName.get(providerId);
		if(result == null) {
			result = getProviderName(providerId);
		}
		return result;
	}

	/**
	 * The empty id stands for the default choice and returns the localized "Default"; an id not in
	 * the table returns null.
	 */
	public static String getProviderName(String providerId) {

		if("".equals(providerId)) return Strings.get("Default");

		if (ourProviderIdToName == null) {
			ourProviderIdToName = new HashMap<>();
			ourProviderIdToName.put("metar", "METAR");
			ourProviderIdToName.put("yrno", "met.no");
			ourProviderIdToName.put("owm", "Open Weather Map");
			ourProviderIdToName.put("nws", "National Weather Service");
			ourProviderIdToName.put("foreca", "Foreca");
			ourProviderIdToName.put("foreca-nowcasting", "Nowcasting");

		}
			String result = ourProviderIdToName.get(providerId);
			return result;
	}

	public FirstHomeWeatherProviders getFirstHomeWeatherProviders() {
		return myFirstHomeProviders;
	}

	/**
	 * Only invalidates; listeners learn of the change on the next apply.
	 */
	public FirstHomeWeatherProviders createFirstHomeWeatherProviders(String json) {
		myFirstHomeProviders = new FirstHomeWeatherProviders(this, json);
		invalidate();
		return myFirstHomeProviders;
	}

	/**
	 * Synchronized, so concurrent first calls create a single instance.
	 */
	public static synchronized WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	}

	/**
	 * An empty attribute is stored as null, meaning no explicit provider. Nothing is invalidated
	 * here, so reading does not dispatch onProviderChange.
	 */
	public void readJson(JSONObject jsonObject) {
		String id = JsonUtil.getAttribute(jsonObject, "currentProviderId");
		myCurrentProviderId = "".equals(id) ? null : id;

		id = JsonUtil.getAttribute(jsonObject, "forecastProviderId");
		myForecastProviderId = "".equals(id) ? null : id;

		myFirstHomeProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonUtil.getJson(jsonObject, "firstHomeProviders"));
	}

	public void writeJson(JSONObject jsonObject) {
		JsonUtil.setAttribute(jsonObject, "currentProviderId", myCurrentProviderId);
		JsonUtil.setAttribute(jsonObject, "forecastProviderId", myForecastProviderId);
		JSONObject firstHomeProvidersObj;
		// The "firstHomeProviders" object is written only when first-home providers exist.
		if(myFirstHomeProviders != null) {
			firstHomeProvidersObj = JsonUtil.findJson(jsonObject, "firstHomeProviders", true);
			myFirstHomeProviders.writeJson(firstHomeProvidersObj);
		}

	}

	public void invalidate() {
		myIsInvalid = true;
	}

	/**
	 * Does nothing unless invalidate has run since the last apply.
	 */
	public void apply() {
		if(!myIsInvalid) return;
		myIsInvalid = false;

		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}

	/**
	 * One successful server request: its time from DateUtil.currentTime, its URL normalized with
	 * "citem" removed, and the removed citem value kept for reports.
	 */
	public static class ServerRequestHistoryItem {
		long timestamp = 0;
		String url;
		String citem;

	}


}

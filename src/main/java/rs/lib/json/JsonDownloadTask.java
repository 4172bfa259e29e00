/*
 * Downloads a URL with HttpLoader and parses the body as a JSON array or object, failing the task
 * on a loader error, a parse error or an error reported inside the JSON itself. doStart calls load
 * on the main thread, which creates the loader with its cache enabled only for manual starts,
 * attaches three listeners and starts the request. The completion listener parses the data, runs
 * findServerSideError on objects and passes the value to doJsonComplete, whose base version just
 * calls done. doFinish detaches the listeners and drops the loader; doRetry also drops the loader,
 * so load builds a fresh one.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.loader.HttpLoader;
import rs.lib.loader.LoaderEvent;

public class JsonDownloadTask extends Task2 {
	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";
	protected String myUrl;
	/**
	 * Holds either a JSONArray or a JSONObject; getJson and getJsonArray cast without checking, so
	 * callers must know which shape the URL returns.
	 */
	protected Object myJson;
	protected HttpLoader myLoader;
	private String myDebugText;
	/**
	 * Read by doStart and passed to load, where it turns on the loader cache; doRetry passes its
	 * own argument instead.
	 */
	public boolean manual;
	private EventListener onCompleteEventListener = new EventListener() {
		public void onEvent(Object event) {
			parseResponse((Event) event);
		}

		public void parseResponse(Event e) {
			// Ignores a completion that arrives after the task has already finished, for example
			// through an IO error.
			if (isFinished()) return;
			long t = System.currentTimeMillis();
			byte[] data = myLoader.getData();
			Exception readException = null;
			try {
				String jsonString = new String(data, "UTF-8");
				if (DebugFlags.keepDebugText) {
					myDebugText = jsonString;
				}
				// The first bracket decides the shape: in [{"a":1}] '[' is at 0 and '{' at 1, so
				// an array is parsed. A body without '{' is always parsed as an array, and one
				// with '{' before any '[' as an object.
				int arrayOpenPosition = jsonString.indexOf("[");
				int objectOpenPosition = jsonString.indexOf("{");
				if (objectOpenPosition == -1 || arrayOpenPosition != -1 && arrayOpenPosition < objectOpenPosition) {
					myJson = new JSONArray(jsonString);
				}
				else {
					myJson = new JSONObject(jsonString);
				}
			}
			catch (OutOfMemoryError e2) {
				String error = "url=" + myUrl + "\n" + DebugLog.memoryReport() + "\nCaused by\n" + e2.toString();
				throw new RuntimeException(error);
			}
			catch (Exception e2) {
				readException = e2;
			}
			t = System.currentTimeMillis() - t;
			if (DebugLog.verboseMode) DebugLog.logDebug("json parsed, ms=" + t + ", path: " + myUrl);

			if (readException != null) {
				// Parse failures carry the exception class name as id and a localized title; the
				// body is not attached.
				String id = readException.getClass().getName();
				LibException error = new LibException(id, Strings.get("Update error"));
				errorFinish(error);
				return;
			}
			// Only objects are checked for a server-side error; arrays go straight to
			// doJsonComplete.
			if (myJson instanceof JSONObject) {
				JSONObject s = (JSONObject) myJson;
				LibException error = findServerSideError(s);
				if (error != null) {
					errorFinish(error);
					return;
				}
			}
			doJsonComplete(myJson);

		}

	};

	private EventListener onProgressEventListener = new EventListener() {
		public void onEvent(Object event) {
			LoaderEvent e = (LoaderEvent) event;
			progress(e.getProgress(), e.getTotal());
		}
	};

	private EventListener onIOEventListener = new EventListener() {
		public void onEvent(Object event) {
			// Fails the task only when the event carries an error; an event without one leaves the
			// task running.
			if (isCancelled()) return;
			LoaderEvent e = (LoaderEvent) event;
			LibException error = e.getError();
			if (error != null) {
				errorFinish(error);
				return;
			}
		}
	};

	public JsonDownloadTask(String url) {
		myUrl = url;
		setName("JsonDownloadTask, url=" + url);
	}

	@Override
	protected void doStart() {
		this.load(this.manual);
	}

	@Override
	protected void doFinish(AsyncTask2 task) {
		removeListeners();
		myLoader = null;
	}

	@Override
	protected void doCancel() {
		// Cancelling while no loader exists is reported as an assertion and otherwise ignored.
		if (myLoader == null) {
			DebugLog.reportAssertNoDetail("myLoader is null, started=" + isStarted() + ", error=" + getError() + ", cancelled=" + isCancelled() + ", running=" + isRunning() + ", finished=" + isFinished());
			return;
		}
		myLoader.onReady();
	}

	private void load(boolean manual) {
		SystemContext.getInstance().requireMainThread();
		// A loader that already exists, for example one given through setLoader, is treated as
		// pending: listeners are attached to it, but load is not called again.
		boolean sent = myLoader != null;
		if (!sent) {
			if (myUrl == null)
				DebugLog.logSevere("XmlDownloadTask.doStart(), myUrlRequest missing");
			myLoader = new HttpLoader();
			// The task name includes the URL, so the cache key differs per URL.
			myLoader.setCacheKey("JsonDownloadTask.name=" + getName());
			myLoader.setError(getConstructionStack());
			myLoader.setCacheEnabled(manual);
		}
		addListeners();
		if (sent) {
			DebugLog.logDebug("JsonDownloadTask.load(), skip because pending");
			return;
		}
		myLoader.load(myUrl);
	}

	private void addListeners() {
		myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
		myLoader.addEventListener("onLoaderIOError", onIOEventListener);
		myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
	}

	private void removeListeners() {
		myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
		myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
		myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
	}

	protected void doJsonComplete(Object json) {
		done();
	}

	@Override
	protected void doRetry(boolean manual) {
		if (myUrl == null) {
			DebugLog.logSevere("XmlDownloadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
			return;
		}
		// Clearing the loader makes load create a new HttpLoader instead of treating the old one
		// as pending.
		myLoader = null;
		load(manual);
	}

	/**
	 * Recognizes two shapes. "result":"failure" yields an error whose detail is the whole JSON
	 * text; any other result value falls through to the next check. An "error" key yields an error
	 * whose detail is the "$t" text of the error node. A null argument throws.
	 */
	public LibException findServerSideError(JSONObject json) {
		if (json == null) {
			throw new RuntimeException("json is null, url=" + myUrl);
		}
		JSONObject errorNode = null;
		if (json.has("result")) {
			String resultId = JsonUtil.getString(json, "result", null);
			if ("failure".equals(resultId)) {
				String title = Strings.get("Update error");
				LibException error = new LibException("error", title);
				error.setInternalDetail(JsonUtil.toJsonString(json));
				return error;
			}
			
		}
		if (json.has("error")) {
			try {
				errorNode = json.getJSONObject("error");
			}
			catch (JSONException e) {
				DebugLog.logException(e);
			}
			String text = JsonUtil.getString(errorNode, "$t");
			// Caps the detail: a 2500-character text keeps its first 2000 characters, which are
			// also written back into the error node under "text".
			if (text != null && text.length() > 2000) {
				DebugLog.logSevere("Too many characters in the error text");
				text = text.substring(0, 2000);
				JsonUtil.putString(errorNode, "text", text);
			}
			String title = Strings.get("Update error");
			LibException error = new LibException("error", title);
			error.setInternalDetail(text);
			return error;
		}
		return null;
	}

	public void setLoader(HttpLoader loader) {
		// Takes effect only if set before start, since load uses an existing loader instead of
		// creating one.
		myLoader = loader;
	}

	public JSONObject getJson() {
		return (JSONObject) myJson;
	}

	public Object getJsonObject() {
		return myJson;
	}

	public String debugGetData() {
		return myDebugText;
	}

	public JSONArray getJsonArray() {
		return (JSONArray) myJson;
	}

	public String getUrl() {
		return myUrl;
	}

}

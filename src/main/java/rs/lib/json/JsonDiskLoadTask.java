/*
 * Loads a JSON object off the calling thread, from an application asset or from a file, and
 * reports the result back through the task's thread controller. doStart builds a LoadRunnable and
 * runs it on the configured Executor, or else on a new thread counted in DebugLog's thread
 * counters. The runnable reads and parses the source, calls onLoaded on the worker thread and
 * posts deliverResult, which ends the task in onLoadFinish. setExecutor and setSkipIfMissing only
 * matter if called before start.
 */
package rs.lib.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.l.task.Task2;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;

public class JsonDiskLoadTask extends Task2 {
	private File file;
	/**
	 * Parsed result, cleared at the start of each run; subclasses can read it inside onLoaded.
	 */
	protected JSONObject json;
	private String assetsPath;
	/**
	 * When true and the file does not exist, the task finishes successfully with json left null
	 * and no thread is started.
	 */
	private boolean skipIfMissing;
	private LoadRunnable loadRunnable;
	private Executor executor;

	public JsonDiskLoadTask() {
	}

	public JsonDiskLoadTask(File f) {
		file = f;
	}

	@Override
	protected void doStart() {
		if (file != null) {
			if (skipIfMissing) {
				if (!file.exists()) {
					done();
					return;
				}
			}
			loadRunnable = new LoadRunnable(file);
		}
		else loadRunnable = new LoadRunnable(assetsPath);
		if (executor != null) {
			executor.execute(loadRunnable);
			return;
		}
		// Balanced by the decrement in onLoadFinish, which happens only when no executor is set.
		DebugLog.totalThreadCount++;
		DebugLog.runningThreadCount++;
		try {
			Thread t = new Thread(loadRunnable);
			t.start();
		}
		catch (OutOfMemoryError t) {
			throw new RuntimeException("Looks like too many download threads, running=" + DebugLog.runningThreadCount + ", total=" + DebugLog.totalThreadCount + "\ncaused by " + Utils.stackTraceToString(t));
		}
	}

	/**
	 * A cancelled task is left alone once the counter is updated. Only a null result together with
	 * an error fails the task; an empty file gives null json without an error and still ends in
	 * done().
	 */
	private void onLoadFinish(JSONObject json, LibException error) {
		if (executor == null) DebugLog.runningThreadCount--;
		if (isCancelled()) return;
		this.json = json;
		loadRunnable = null;
		if (json == null && error != null) {
			errorFinish(error);
			return;
		}
		this.done();
	}

	/**
	 * The constructors only record the source on the outer task; run reads the outer fields and
	 * checks assetsPath before file.
	 */
	private class LoadRunnable implements Runnable {

		public LoadRunnable(File file) {
			JsonDiskLoadTask.this.file = file;
		}

		public LoadRunnable(String assetsPath) {
			JsonDiskLoadTask.this.assetsPath = assetsPath;
		}

		public void run() {
			LibException error = null;
			Exception readException = null;
			// Cleared so that a result from an earlier run is never delivered for this one.
			JsonDiskLoadTask.this.json = null;
			try {
				String jsonString = null;
				long t = System.currentTimeMillis();
				if (assetsPath != null) {
					InputStream is = SystemContext.getInstance().getAssets().open(assetsPath);
					// The whole asset is read at once, sized by available()
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					jsonString = new String(buffer, "UTF-8");
					json = new JSONObject(jsonString);
					if (is != null) {
						try {
							is.close();
						}
						catch (IOException e) {
							readException = e;
							e.printStackTrace();
						}
					}
				}
				else if (file != null) {
					jsonString = FileUtils.readFileToString(file);
					// An empty file counts as no data: json stays null and no error is raised.
					if (!"".equals(jsonString)) {
						JsonDiskLoadTask.this.json = new JSONObject(jsonString);
					}
					else {
						JsonDiskLoadTask.this.json = null;
					}
				}
				t = System.currentTimeMillis() - t;
				if (DebugLog.verboseMode) DebugLog.logDebug("json parsed, ms=" + t + ", path: " + JsonDiskLoadTask.this.assetsPath);
				if (json != null) {
					// Runs on the worker thread before the result is posted, so subclasses can do
					// extra work off the controller's thread.
					onLoaded();
				}
			}
			catch (IOException e) {
				readException = e;
				DebugLog.logSevere("Failed loading json, path: " + JsonDiskLoadTask.this.assetsPath + ", e...\n" + e);
			}
			catch (JSONException e) {
				readException = e;
				DebugLog.logSevere("Json parsing error, path: " + JsonDiskLoadTask.this.assetsPath + ", e...\n" + e);
			}
			if (readException != null) {
				// Only read and parse exceptions become an error, with the exception message kept
				// as detail.
				error = new LibException("error", Strings.get("Error"), readException.getMessage());
			}
			final LibException finalError = error;
			// Posting makes onLoadFinish, and the task's completion, run on the controller's
			// thread rather than on the worker.
			getThreadController().post(() -> {
				LoadRunnable.this.deliverResult(finalError);
				return null;
			});
		}

		private void deliverResult(LibException error) {
			onLoadFinish(json, error);
		}

	}

	protected void onLoaded() {}

	protected void setAssetsPath(String value) {
		assetsPath = value;
	}

	protected void setFile(File f) {
		file = f;
	}
	public void setSkipIfMissing(boolean value) {
		skipIfMissing = value;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;

	}

	public String toString() {
		return "JsonDiskLoad, assetsPath=" + assetsPath;
	}

}

/*
 * Writes a JSONObject as text to a path on a background thread, replacing any existing file
 * through ".newFile" and ".oldFile" siblings so that a failed write can leave the previous content
 * in place. doStart serializes the object on the calling thread and hands the string to
 * SaveRunnable, which runs on the Executor if one is set or else on a new thread counted in
 * DebugLog. Each outcome is posted through saveFinish to onSaveFinish, which fails the task with
 * the error or calls done.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.l.task.Task2;
import rs.lib.util.Utils;

public class JsonDiskSaveTask extends Task2 {
	private String myPath;
	protected JSONObject myJson;
	private SaveRunnable mySaveRunnable;
	private Executor myExecutor;

	public JsonDiskSaveTask(String path, JSONObject json) {
		myPath = path;
		myJson = json;
		setName("JsonDiskSaveTask, path=" + path);
	}

	@Override
	protected void doStart() {
		// Serialized here, so changes to the object after start do not affect what is written.
		String jsonString = myJson.toString();
		mySaveRunnable = new SaveRunnable(myPath, jsonString);
		if (myExecutor != null) {
			myExecutor.execute(mySaveRunnable);
			return;
		}
		DebugLog.totalThreadCount++;
		DebugLog.runningThreadCount++;
		try {
			Thread t = new Thread(mySaveRunnable);
			t.start();
		}
		catch (OutOfMemoryError t) {
			throw new RuntimeException("Looks like too many download threads, running=" + DebugLog.runningThreadCount + ", total=" + DebugLog.totalThreadCount + "\ncaused by " + Utils.stackTraceToString(t));
		}
	}

	/**
	 * Runs on the controller's thread; the running-thread count is only decremented on the
	 * dedicated-thread path, matching doStart.
	 */
	private void onSaveFinish(LibException error) {
		if (myExecutor == null) DebugLog.runningThreadCount--;
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}
	private class SaveRunnable implements Runnable {
		private String myPath;
		private String myJsonString;

		public SaveRunnable(String path, String jsonString) {
			myPath = path;
			myJsonString = jsonString;
		}

		public void run() {
			LibException error = null;
			FileOutputStream fos = null;
			try {
				// Content goes to a sibling file first; the target is only touched after this
				// write succeeded.
				File newFile = new File(myPath + ".newFile");
				if (newFile.exists()) newFile.delete();
				fos = new FileOutputStream(newFile);
				fos.write(myJsonString.toString().getBytes());
				fos.flush();
				fos.close();
				File oldFile = null;

				File file = new File(myPath);
				// An existing target is moved aside to .oldFile, after deleting any leftover
				// backup, so it can be put back if the final rename fails.
				if (file.exists()) {
					oldFile = new File(myPath + ".oldFile");
					if (oldFile.exists()) {
						if (!oldFile.delete()) {
							saveFinish(new LibException("error", "Problem removing old backup file " + oldFile.getAbsolutePath()));
							return;
						}
					}
					if (!file.renameTo(oldFile)) {
						saveFinish(new LibException("error", "Problem creating backup file " + oldFile.getAbsolutePath()));
						return;
					}
				}
				file = new File(myPath);
				// If the new file cannot take the target name, the backup is renamed back; if even
				// that fails, a RuntimeException is thrown instead of posting a result.
				if (!newFile.renameTo(file)) {
					if (oldFile != null) {
						if (!oldFile.renameTo(file)) {
							throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
						}
					}
					saveFinish(new LibException("error", "Problem renaming new file " + newFile.getAbsolutePath()));
					return;
				}
				// The backup is deleted only once the new content is at the path.
				if (oldFile != null) oldFile.delete();
			}
			catch (IOException e) {
				error = new LibException("error", Strings.get("Error"), e.getMessage());
				DebugLog.logSevere("Failed saving dom, path: " + myPath + ", e...\n" + e);
			}
			finally {
				// On success fos is already closed; this close covers an exception thrown between
				// opening and closing.
				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException e) {
						// ignored
					}
				}
			}
			// Reached on success with a null error and after an IOException; the early returns
			// above have already posted their own result.
			saveFinish(error);
		}
	}

	/**
	 * Callable from the worker thread; the result is posted so that task completion happens on the
	 * controller's thread.
	 */
	private void saveFinish(final LibException error) {
		getThreadController().post(() -> {
			onSaveFinish(error);
			return null;
		});
	}

	public String getPath() {
		return myPath;
	}

	public void setExecutor(Executor executor) {
		myExecutor = executor;
	}
	@Override
	public String toString() {
		return super.toString() + ", path=" + myPath;
	}

}

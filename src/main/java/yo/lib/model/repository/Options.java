/*
 * Holds the process-wide options JSON and folds edits into one deferred apply. createLoadTask
 * fills myJson from disk. Writers edit the object from getJson() and then call invalidate(), which
 * sets the dirty flag and schedules apply() through a DeferredFunction made on first use. apply()
 * clears the flag under the lock, dispatches onBeforeSave and then onChange, and then save()
 * writes the whole object with a JsonDiskSaveTask on the shared executor. A later run that finds
 * the flag already clear returns without saving.
 */
package yo.lib.model.repository;

import java.io.File;

import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.signal.Signal;
import rs.lib.task.TaskExecutor;
import rs.lib.thread.DeferredFunction;

/**
 * The app's options, one JSON object for the process, kept in options.json beside the options
 * database. getRead() and getWrite() give the same object; a writer calls invalidate() after its
 * edit, and the change is applied (onBeforeSave, onChange, then a disk save) on a later turn of the
 * task runner, or at once through apply().
 */
public class Options {
	public static final String FILE_NAME = "options.json";
	private static Options ourInstance;

	public Signal<Event> onChange = new Signal<>();
	public Signal onBeforeSave = new Signal();
	public Signal onSaveTaskLaunch = new Signal();

	private JSONObject myJson = new JSONObject();
	private boolean myIsInvalid;
	private DeferredFunction myApplyAction;

	public static synchronized Options geti(boolean toWrite) {
		// Synchronized, so two threads making their first call cannot each build an instance.
		if (ourInstance == null) ourInstance = new Options();
		return ourInstance;
	}

	public static Options getRead() {
		return geti(false);
	}

	public static Options getWrite() {
		return geti(true);
	}

	public static File getFile() {
		return new File(SystemContext.getInstance().getContext().getFilesDir(), FILE_NAME);
	}

	/**
	 * Reads options.json; a missing file leaves the options empty.
	 */
	public Task2 createLoadTask() {
		JsonDiskLoadTask task = new JsonDiskLoadTask(getFile()) {
			@Override
			protected void doFinish(AsyncTask2 e) {
				// The object is replaced only on success with parsed JSON, so a skipped missing
				// file or a failed read keeps the current object.
				if (isSuccess() && getJson() != null) myJson = getJson();
			}
		};
		task.setSkipIfMissing(true);
		return task;
	}

	public JSONObject getJson() {
		return myJson;
	}

	public synchronized void invalidate() {
		myIsInvalid = true;
		// Made once and reused, so every later invalidate() reschedules the same deferred call.
		if (myApplyAction == null) myApplyAction = new DeferredFunction(this::apply, "Options.apply");
		myApplyAction.scheduleStart();
	}

	public void apply() {
		// The flag is tested and cleared under the lock. An invalidate() that lands after this
		// point sets the flag again and schedules another apply(), so that edit is not lost.
		synchronized (this) {
			if (!myIsInvalid) return;
			myIsInvalid = false;
		}
		// onBeforeSave runs before onChange and the save, so anything its listeners put into the
		// JSON is seen by both.
		onBeforeSave.dispatch(null);
		onChange.dispatch(new Event(Event.Companion.getChange()));
		save();
	}

	private void save() {
		JsonDiskSaveTask task = new JsonDiskSaveTask(getFile().getAbsolutePath(), myJson);
		task.setExecutor(TaskExecutor.getInstance().getExecutor());
		// The wrapper lets onSaveTaskLaunch listeners see the save task before it starts; the task
		// starts right after the dispatch.
		AsyncTask2 launch = new AsyncTask2(AsyncTask2.Companion.getStartEvent());
		launch.setTarget(task);
		onSaveTaskLaunch.dispatch(launch);
		task.start();
	}

	@Override
	public String toString() {
		return myJson.toString();
	}
}

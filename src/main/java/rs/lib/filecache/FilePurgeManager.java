/*
 * Runs one purge task at a time, and only while no tracked file task is running. File tasks join a
 * watching CompositeTask through addTask. schedulePurge cancels any earlier pending purge, then
 * starts the new one at once if the group is idle, or waits for the group's next finish signal.
 * onPurgeFinished clears the slot, and createTimeout wraps the current purge task in a
 * ProgressTask whose result throws in debug builds and otherwise reports to Crashlytics.
 */
package rs.lib.filecache;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.task.ProgressTask;

public class FilePurgeManager {
    private CompositeTask taskGroup = new CompositeTask();
    private Task2 purgeTask;
    private static FilePurgeManager instance;

    private FilePurgeManager() {
        taskGroup.setWatcher(true);
    }

    public void schedulePurge(Task2 purge) {
        // Only the latest purge survives. For example, two calls while file tasks run cancel the
        // first purge and leave two pending listeners; the second listener returns early because
        // the purge has already started.
        if (purgeTask != null) purgeTask.cancel();
        purgeTask = purge;
        if (!taskGroup.isRunning()) startPurge();
        else {
            taskGroup.onFinishSignal.addOnce((e) -> cancelAndPurge(e));
        }
    }

    private void cancelAndPurge(Event event) {
        // Skips when the purge was cleared or an earlier listener already started it.
        if (purgeTask == null || purgeTask.isRunning()) return;
        startPurge();
    }

    private void startPurge() {
        DebugLog.logDebug("FilePurgeManager.purge()");
        if (purgeTask.isRunning()) throw new IllegalStateException("purge task running");
        if (purgeTask.isFinished()) throw new IllegalStateException("purge task finished");
        purgeTask.onFinishSignal.addOnce((e) -> onPurgeFinished(e));
        purgeTask.start();
    }

    private void onPurgeFinished(Event event) {
        DebugLog.logDebug("FilePurgeManager, purge finished");
        purgeTask = null;
    }

    private final EventListener timeoutListener = new EventListener() {
        public void onEvent(Object e) {
            onTimeout((Event)e);
        }

        public void onTimeout(Event event) {
            com.crashlytics.android.Crashlytics.setString("tasks", taskGroup.toString());
            IllegalStateException e = new IllegalStateException("File tasks timeout");
            if (DebugFlags.enabled) throw e;

            com.crashlytics.android.Crashlytics.logException(e);
        }
    };

    public void addTask(Task2 task) {
        // Only running tasks may join the group, so it reflects work in progress; any other task
        // raises an error after being recorded in Crashlytics.
        if (!task.isRunning()) {
            com.crashlytics.android.Crashlytics.setString("task", task.toString());
            throw new IllegalStateException("Task is not running");
        }
        taskGroup.add(task);
    }

    public ProgressTask createTimeout() {
        Task2 p = getInstance().getPurgeTask();
        ProgressTask timeout = new ProgressTask(5000L, p);
        timeout.skipWhenIdle = true;
        timeout.result.addOnce((EventListener<Event>) e -> onPurgeTimeout(e));
        return timeout;
    }

    private static void onPurgeTimeout(Event event) {
        IllegalStateException e = new IllegalStateException("File purge timeout");
        if (DebugFlags.enabled) throw e;
        com.crashlytics.android.Crashlytics.logException(e);
    }

    public static FilePurgeManager getInstance() {
        // Lazily created and not synchronized.
        if (instance == null) instance = new FilePurgeManager();
        return instance;
    }

    public CompositeTask getRunningFileTasks() {
        return taskGroup;
    }
    
    public Task2 getPurgeTask() {
        return purgeTask;
    }
}

/*
 * Runs MoveLandscapesToPermittedStorageTask, showing progress through the LiveData passed to
 * setProgressState and dispatching migrationDone when the task finishes. setProgressState must be
 * called before startMigration, since the field starts out null. cancelMigration detaches the
 * finish listener and drops the task, so migrationDone is never dispatched for that run.
 */
package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;

public final class LandscapeMigrationController {
    private MutableLiveData<ProgressState> progressState;
    private MoveLandscapesToPermittedStorageTask migrationTask;
    public final Signal<Object> migrationDone = new Signal<>();

    public LandscapeMigrationController() {
    }

    /**
     * Only clears the task's finish listeners and drops the reference, so the listener added in
     * startMigration never runs for this task.
     */
    public final void cancelMigration() {
        if (migrationTask != null) {
            Signal<Event> onFinishSignal;
            MoveLandscapesToPermittedStorageTask task = migrationTask;
            if (!(task == null || (task.onFinishSignal == null))) {
                onFinishSignal = migrationTask.onFinishSignal;
                if (onFinishSignal != null) {
                    onFinishSignal.clear();
                }
            }
            migrationTask = null;
        }
    }

    public final void setProgressState(MutableLiveData<ProgressState> viewState) {
        Intrinsics.checkParameterIsNotNull(viewState, "viewState");
        progressState = viewState;
    }

    public final void startMigration() {
        DebugLog.logSevereFormatted("LandscapeMigrationController", "migrateToStorage", new Object[0]);
        // Expects no migration in flight; a second start before finish or cancel trips the
        // assertion.
        Utils.assertNull(migrationTask, "Ouch!");
        Utils.processWorkerQueue();

        progressState.setValue(ProgressState.VISIBLE);

        MoveLandscapesToPermittedStorageTask task = new MoveLandscapesToPermittedStorageTask();
        task.onFinishSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Object value) {
                onFinished((Event) value);
            }

            // Hides progress and clears the task reference so a new migration can start, then
            // dispatches migrationDone with a null value.
            public void onFinished(Event e) {
                progressState.setValue(ProgressState.HIDDEN);
                migrationTask = null;
                Signal.dispatchDefault(migrationDone, null, 1, null);
            }
        });
        migrationTask = task;
        task.start();
    }


}

package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.r;

import f.e.b.h_2;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.livedata.actionmode.ProgressState;

/**
 * Runs one MoveLandscapesToPermittedStorageTask, shows progress while it runs, and fires
 * migrationDone when it ends.
 */
public final class LandscapeMigrationController {
    private r<ProgressState> progressState;
    private MoveLandscapesToPermittedStorageTask migrationTask;
    public final Signal<Object> migrationDone = new Signal<>();

    public LandscapeMigrationController() {
    }

    /**
     * Clearing the finish signal means a cancelled migration neither hides the progress nor fires
     * migrationDone. The task itself is not stopped here.
     */
    public final void cancelMigration() {
        if (migrationTask != null) {
            Signal<Event> onFinishSignal;
            MoveLandscapesToPermittedStorageTask task = migrationTask;
            if (!(task == null || (task.onFinishSignal == null))) {
                onFinishSignal = ((MoveLandscapesToPermittedStorageTask) migrationTask).onFinishSignal;
                if (onFinishSignal != null) {
                    onFinishSignal.clear();
                }
            }
            migrationTask = null;
        }
    }

    public final void setProgressState(r<ProgressState> viewState) {
        h_2.b(viewState, "viewState");
        progressState = viewState;
    }

    public final void startMigration() {
        DebugLog.logSevereFormatted("LandscapeMigrationController", "migrateToStorage", new Object[0]);
        // Only one migration at a time; the field is cleared on finish or cancel.
        Utils.assertNull(migrationTask, "Ouch!");
        Utils.processWorkerQueue();

        // progressState must be set with setProgressState first.
        progressState.b(ProgressState.VISIBLE);

        MoveLandscapesToPermittedStorageTask task = new MoveLandscapesToPermittedStorageTask();
        task.onFinishSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Object value) {
                onFinished((Event) value);
            }

            public void onFinished(Event e) {
                progressState.b(ProgressState.HIDDEN);
                migrationTask = null;
                // migrationDone fires whether or not the task succeeded.
                Signal.dispatchEmpty(migrationDone, null, 1, null);
            }
        });
        migrationTask = task;
        task.start();
    }


}

/*
 * Splits a task between a background thread and the task's own thread. doStart hands doRun to
 * TaskExecutor and catches any exception. The outcome is posted back through the thread
 * controller, where onRunFinished turns it into errorFinish or done.
 */
package rs.lib.task;

import rs.lib.LibException;
import rs.lib.l.task.Task2;

/**
 * Runs doRun() on a TaskExecutor thread and finishes on its own thread once doRun() returns. doRun
 * may leave a result for the finish listeners; an exception thrown by doRun ends the task with an
 * error. A task cancelled meanwhile ignores the outcome.
 */
public abstract class ResultTask<T> extends Task2 {
    /**
     * Volatile because doRun sets it on a worker thread and finish listeners read it on the task's
     * thread.
     */
    private volatile T result;

    public T getResult() {
        return result;
    }

    protected void setResult(T result) {
        this.result = result;
    }

    protected abstract void doRun();

    @Override
    protected void doStart() {
        TaskExecutor.execute(() -> {
            Exception error = null;
            try {
                doRun();
            } catch (Exception e) {
                error = e;
            }
            // A final copy, so the posted lambda can capture it.
            final Exception runError = error;
            getThreadController().post(() -> {
                onRunFinished(runError);
                return kotlin.Unit.INSTANCE;
            });
        });
    }

    private void onRunFinished(Exception error) {
        // Runs on the task's thread, so this running check and the done or errorFinish that
        // follows run on that thread too.
        if (!isRunning()) {
            return;
        }

        if (error != null) {
            errorFinish(new LibException(error, error.getMessage()));
            return;
        }

        done();
    }
}

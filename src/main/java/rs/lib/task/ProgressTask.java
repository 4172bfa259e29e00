/*
 * Runs a wrapped Task2 under a timer and finishes as soon as either the wrapped task ends or the
 * timer fires, whichever comes first. doStart subscribes to the wrapped task's error, finish and
 * progress signals, starts that task if it is not already running, then starts the timer. doFinish
 * detaches those listeners and the timer listener again. Progress is mirrored from the wrapped
 * task's units, and cancelling this task cancels a wrapped task that has not finished.
 */
package rs.lib.task;

import rs.lib.LibException;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.signal.Signal;

public class ProgressTask extends Task2 {
    public boolean skipWhenIdle = false;
    public boolean ignoreError = false;
    public Signal<Event> result;
    /**
     * Set only when the timer path ends this task, so a finish coming from the wrapped task leaves
     * it false.
     */
    public boolean ready = false;
    private Timer timer;
    private final Task2 task;

    public ProgressTask(long duration, Task2 task) {
        super();
        result = new Signal<>();
        timer = new Timer(duration, 1);
        timer.getEventDispatcher().add(ON_READY);
        this.task = task;
    }

    private EventListener ON_PROGRESS = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onProgress((Event) e);
        }

        public void onProgress(Event e) {
            progress(task.getUnits(), task.getTotalUnits());
        }
    };

    private EventListener ON_ERROR = (EventListener<Event>) e -> onTaskEvent(e);

    private EventListener ON_FINISH = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onFinish((Event) e);
        }

        public void onFinish(Event e) {
            // A cancelled wrapped task does not end this task; it then ends only when the timer
            // fires or when it is cancelled itself.
            if (task.isCancelled()) {
                return;
            }
            LibException error = task.getError();
            if (error != null) {
                if (ignoreError) {
                    done();
                    return;
                }
                errorFinish(error);
            } else {
                done();
            }
        }
    };

    private EventListener ON_READY = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onReady((Event) e);
        }

        public void onReady(Event e) {
            // The timer path clears any error first, so the task ends as a success here even if
            // the wrapped task had already reported an error.
            setError(null);
            setErrorEvent(null);
            ready = true;
            result.dispatch(null);
            done();
        }
    };


    @Override
    protected void doStart() {
        if (task == null) {
            done();
            return;
        }
        // With skipWhenIdle, an idle wrapped task is not started and this task ends at once
        // without starting the timer.
        if (skipWhenIdle && !task.isRunning()) {
            done();
            return;
        }

        // Listeners are attached before the start call so events raised while the wrapped task
        // starts are not missed.
        task.onErrorSignal.add(ON_ERROR);
        task.onFinishSignal.add(ON_FINISH);
        task.onProgressSignal.add(ON_PROGRESS);

        if (!task.isRunning()) {
            task.start();
        }
        timer.start();
    }

    @Override
    protected void doFinish(AsyncTask2 e) {
        timer.stop();
        timer.getEventDispatcher().remove(ON_READY);
        if (task == null) {
            return;
        }
        task.onErrorSignal.remove(ON_ERROR);
        task.onFinishSignal.remove(ON_FINISH);
        task.onProgressSignal.remove(ON_PROGRESS);
        // Cancellation is passed on only to a wrapped task that has not finished; a normal finish,
        // for example by the timer, leaves a still running wrapped task running.
        if (isCancelled() && !task.isFinished()) {
            task.cancel();
        }
    }

    private void onTaskEvent(Event e) {
        retranslateOnError((AsyncTask2) e);
    }
}

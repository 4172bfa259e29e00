/*
 * Base for background loads: start() calls execute(), which does nothing here, so a subclass
 * supplies the work. The subclass reports through the result, success and finished setters and
 * through listener, which forwards events to onFinishSignal.
 */
package yo.radar.tile.load;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * A background load with a result, success and finished flags; it runs on the executor it is
 * given and tells onFinishSignal when done.
 */
public class LoadTask<T> {
    /**
     * Tiles loaded successfully, over all tasks.
     */
    public static final AtomicInteger counter = new AtomicInteger();

    public final Signal<Event> onFinishSignal = new Signal<>();
    /**
     * Gives a subclass one object to notify; each event goes straight to the dispatch of
     * onFinishSignal.
     */
    protected final Listener listener = new Listener();

    /**
     * Only stored here; start() does not use it.
     */
    private Executor executor;
    /**
     * Volatile, so a value set on a worker thread is seen by the thread that reads it.
     */
    private volatile T result;
    private volatile boolean success;
    private volatile boolean finished;

    public final class Listener {
        public void notifyListener(Event event) {
            onFinishSignal.dispatch(event);
        }
    }

    public void start() {
        execute();
    }

    public void execute() {
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}

/*
 * Starts tile load tasks on a fixed pool of four threads and reports each finished one to a single
 * listener. add gives a task the pool, records it in the running set and subscribes to its finish
 * signal. The finish handler calls the listener only if it can still remove the task from that
 * set, so emptying the set drops results. The set is locked on itself because tasks finish on pool
 * threads.
 */
package yo.radar.tile.load;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs tile load tasks on a small thread pool and hands each finished task to the listener.
 * Tasks of a cancelled batch are dropped when they finish.
 */
public class TileCallback {
    public interface Listener {
        void onTaskFinished(TileLoadTask task);
    }

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Set<TileLoadTask> running = new HashSet<>();
    private Listener listener;
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void add(final TileLoadTask task) {
        // While disabled, a task is neither started nor tracked, so the listener never hears of
        // it.
        if (!enabled) {
            return;
        }
        task.setExecutor(executor);
        synchronized (running) {
            running.add(task);
        }
        task.onFinishSignal.addOnce(new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                onTaskFinished(task);
            }
        });
        task.start();
    }

    private void onTaskFinished(TileLoadTask task) {
        synchronized (running) {
            // The removal fails after cancelAll has emptied the set, and the task's result is then
            // dropped without calling the listener.
            if (!running.remove(task)) {
                return;
            }
        }
        // The listener is read once into a local, so the null check and the call see the same
        // object.
        Listener l = listener;
        if (l != null) {
            l.onTaskFinished(task);
        }
    }

    public void cancelAll() {
        synchronized (running) {
            running.clear();
        }
    }
}

package rs.lib.thread;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.DebugLog;
import rs.lib.core.RsRunnable;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;
import rs.lib.signal.Signal;

/**
 * Thread controller that keeps delayed callbacks in a queue ordered by due time;
 * the queue is run by {@link #runDueCallbacks()}.
 */
public abstract class TimedDispatcher extends ThreadBoundDispatcher {
    /**
     * Both lists stay index-aligned: times[i] is the due time of callbacks[i], kept in ascending
     * order.
     */
    private final Deferrer dispatcher;
    private final Signal<?> idleSignal;
    private ArrayList<Function0<Unit>> callbacks;
    private ArrayList<Long> times;

    public TimedDispatcher() {
        super();
        dispatcher = new Deferrer(this);
        idleSignal = new Signal<>();
        callbacks = new ArrayList<>();
        times = new ArrayList<>();
        ControllerRegistry.register(this, getThread());
    }

    /**
     * Disposes the deferrer, drops both queues and unregisters this controller from its thread.
     */
    public void dispose() {
        getDeferrer().dispose();
        times.clear();
        times = null;
        callbacks.clear();
        callbacks = null;
        ControllerRegistry.unregister(getThread());
    }

    /**
     * Stops this controller: later work is dropped, the queues are released and the thread is
     * unregistered.
     */
    public void clear() {
        setDisposed(true);
        dispose();
    }

    /**
     * Hands the work to the controller's thread, where it runs later.
     */
    public abstract void queueEvent(Function0<Unit> lambda);

    public abstract void queueEvent(RsRunnable runnable);

    @Override
    public void post(Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        queueEvent(lambda);
    }

    @Override
    public void addTicker(RsRunnable runnable) {
        Intrinsics.checkParameterIsNotNull(runnable, "runnable");
        queueEvent(runnable);
    }

    @Override
    public Deferrer getDeferrer() {
        return dispatcher;
    }

    /**
     * Dispatched at the end of each {@link #runDueCallbacks()} call.
     */
    @Override
    public Signal<?> getEventDispatcher() {
        return idleSignal;
    }

    @Override
    public void postNextFrame(Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        // Runs the lambda inline when the controller is disposed or on its own thread;
        // otherwise it is handed to post.
        if (isDisposed()) {
            lambda.invoke();
        } else if (isCurrentThread()) {
            lambda.invoke();
        } else {
            post(lambda);
        }
    }

    @Override
    public void postDelayed(Function0<Unit> lambda, long delay) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        // Once disposed, delayed posts are dropped silently.
        if (isDisposed()) return;
        if (Thread.currentThread() != getThread() && !isDisposed()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        Long time = System.currentTimeMillis() + delay;
        int size = times.size();
        int index = -1;
        // Inserts after every entry with an equal or earlier time, so equal due times run in
        // posting order; e.g. times [100,200,200] and a new 200 go to index 3.
        for (int i = 0; i < size; i++) {
            if (time < times.get(i)) {
                index = i;
                break;
            }
        }
        if (index == -1) index = size;

        callbacks.add(index, lambda);
        times.add(index, time);
    }

    @Override
    public void cancelPost(Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        if (callbacks == null) return;
        if (Thread.currentThread() != getThread() && !isDisposed()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        int i;
        // Removes every queued copy of the lambda; the count of 1000 caps the loop and logs if
        // that many copies were removed.
        for (i = 0; i < 1000; i++) {
            int index = callbacks.indexOf(lambda);
            if (index == -1) {
                break;
            }
            callbacks.remove(index);
            times.remove(index);
        }
        if (i == 1000) {
            DebugLog.logSevere("removeCallbacks(), semms like an infinite loop");
        }
    }

    /**
     * Runs the callbacks queued by {@link TimedDispatcher#postDelayed(Function0, long)} whose time has come.
     * Must be called on the controller's thread.
     */
    public void runDueCallbacks() {
        if (Thread.currentThread() != getThread()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        // Stops at the first entry not yet due, since later entries are due no earlier.
        while (times != null && times.size() != 0) {
            long time = times.get(0);
            if (time > System.currentTimeMillis()) {
                break;
            }
            // The entry is removed before invoking, so a callback that posts or cancels sees a
            // consistent queue.
            times.remove(0);
            Function0<Unit> callback = callbacks.remove(0);
            callback.invoke();
        }

        ((Signal) getEventDispatcher()).dispatch((Object) null);
    }
}

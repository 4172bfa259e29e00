/*
 * Base for controllers that keep the thread that constructed them and compare later calls against
 * it. The disposed flag is read and written under the object's lock, and once it is set every
 * thread counts as current.
 */
package rs.lib.thread;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.DebugLog;
import rs.lib.core.deferred.Controller;

/**
 * Pins itself to the thread that constructed it.
 */
public abstract class ThreadBoundDispatcher implements Controller {
    private final Thread thread;
    private boolean disposed;

    public ThreadBoundDispatcher() {
        Thread thread = Thread.currentThread();
        Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
        this.thread = thread;
    }

    public final Thread getThread() {
        return this.thread;
    }

    @Override
    public synchronized boolean isDisposed() {
        return this.disposed;
    }

    /**
     * Marks this dispatcher as disposed, whatever the argument.
     */
    public synchronized void setDisposed(boolean value) {
        this.disposed = true;
    }

    @Override
    public boolean isCurrentThread() {
        // After disposal this is true on any thread, so checkThread stops throwing and subclasses
        // that run work inline on the current thread do so from anywhere.
        return this.isDisposed() || this.thread == Thread.currentThread();
    }

    @Override
    public void checkThread() {
        if (!this.isCurrentThread()) {
            DebugLog.logDebug("thread=" + this.thread + ", currentThread=" + Thread.currentThread());
            throw new IllegalThreadStateException("Unexpected thread");
        }
    }
}

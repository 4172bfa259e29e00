/*
 * An Executor that runs each submitted Runnable by posting it to one Handler, so the work happens
 * later on that Handler's thread instead of in the caller. A single shared instance is held in a
 * static field, created by Companion.init and returned by Companion.getInstance. init must run
 * before either worker's startWork, because their future listeners fetch the executor through
 * Companion.getInstance.
 */
package yo.host.worker;

import android.os.Handler;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    private final Handler handler;

    private HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    public HandlerExecutor(Handler handler, DefaultConstructorMarker marker) {
        this(handler);
    }

    @Nullable
    private static HandlerExecutor instance;

    @NotNull
    public static final HandlerExecutor.Companion Companion = new HandlerExecutor.Companion((DefaultConstructorMarker) null);

    @Override
    public void execute(@NotNull Runnable task) {
        Intrinsics.checkNotNullParameter(task, "task");
        // post queues the task and returns at once, and the task later runs on the Handler's
        // looper thread.
        this.handler.post(task);
    }


    public static final class Companion {
        public final void init(@NotNull Handler handler) {
            Intrinsics.checkNotNullParameter(handler, "handler");
            // Each call replaces the shared instance, so the handler from the last call is the one
            // used.
            setInstance(new HandlerExecutor(handler, (DefaultConstructorMarker) null));
        }

        @NotNull
        public final HandlerExecutor getInstance() {
            HandlerExecutor executor = HandlerExecutor.getInstance();
            if (executor == null) {
                // Without an earlier init, this throws an Error rather than returning null, while
                // the static getInstance below returns null.
                throw new Error("NOT initialized");
            }
            return executor;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final HandlerExecutor getInstance() {
        return HandlerExecutor.instance;
    }

    public static final void setInstance(HandlerExecutor instance) {
        HandlerExecutor.instance = instance;
    }
}

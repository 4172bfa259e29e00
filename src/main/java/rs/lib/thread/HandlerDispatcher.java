/*
 * Implements the thread controller on an Android Handler by posting work as Runnables to the
 * Handler's thread. Each posted or delayed lambda is wrapped in a Runnable and recorded in a map
 * keyed by the lambda, so cancelPost can find that exact Runnable and remove it from the Handler.
 */
package rs.lib.thread;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.RsRunnable;
import rs.lib.core.deferred.Deferrer;
import rs.lib.signal.Signal;

public final class HandlerDispatcher extends ThreadBoundDispatcher {
    private final Deferrer dispatcher;
    private final Handler handler;
    private final ConcurrentHashMap<Function0<Unit>, Runnable> runnables;

    public HandlerDispatcher(Handler myHandler) {
        super();
        Intrinsics.checkParameterIsNotNull(myHandler, "myHandler");
        this.handler = myHandler;
        this.runnables = new ConcurrentHashMap();
        this.dispatcher = new Deferrer(this);
    }

    @Override
    public Deferrer getDeferrer() {
        return this.dispatcher;
    }

    @Override
    public void postNextFrame(Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        // Runs inline on the bound thread, and also after disposal because isCurrentThread is then
        // true; otherwise the lambda waits for the Handler.
        if (isCurrentThread()) {
            lambda.invoke();
        } else {
            post(lambda);
        }
    }

    @Override
    public void post(Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        Runnable runnable = new Runnable() {
            public final void run() {
                lambda.invoke();
                // The two-argument remove drops the entry only if it still maps to this Runnable,
                // so a later post of the same lambda keeps its own entry.
                runnables.remove(lambda, this);
            }
        };
        // put replaces any earlier entry for the same lambda, so cancelPost then removes only the
        // newest Runnable.
        this.runnables.put(lambda, runnable);
        this.handler.post(runnable);
    }

    @Override
    public void addTicker(RsRunnable runnable) {
        Intrinsics.checkParameterIsNotNull(runnable, "runnable");
        Runnable tickerRunnable = new Runnable() {
            public final void run() {
                runnable.run();
            }
        };
        // Ticker Runnables are not recorded in the map, so cancelPost cannot remove them.
        this.handler.post(tickerRunnable);
    }

    @Override
    public void cancelPost(Function0<Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        Runnable runnable = this.runnables.remove(lambda);
        if (runnable == null) {
            return;
        }

        this.handler.removeCallbacks(runnable);
    }

    @Override
    public void postDelayed(Function0<Unit> lambda, long delay) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        Runnable runnable = new Runnable() {
            public final void run() {
                lambda.invoke();
            }
        };
        this.runnables.put(lambda, runnable);
        this.handler.postDelayed(runnable, delay);
    }

    @Override
    public Signal<?> getEventDispatcher() {
        return null;
    }
}

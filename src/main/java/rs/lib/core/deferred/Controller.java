/*
 * Declares what a per-thread loop offers: posting actions now, after a delay or on the next frame,
 * cancelling posts, tickers, a Deferrer, and thread checks.
 */
package rs.lib.core.deferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.core.RsRunnable;
import rs.lib.signal.Signal;

public interface Controller {
   void post(Function0<Unit> action);

   void postDelayed(Function0<Unit> action, long delay);

   void addTicker(RsRunnable ticker);

   Deferrer getDeferrer();

   void postNextFrame(Function0<Unit> action);

   Signal<?> getEventDispatcher();

   boolean isDisposed();

   boolean isCurrentThread();
    /**
     * Timer.stop calls this to withdraw the tick it posted with postDelayed.
     */
    void cancelPost(Function0<Unit> action);

    void checkThread();

    /**
     * Throws "Unexpected thread" when called off this controller's thread, as checkThread does.
     */
    default void flush() {
        checkThread();
    }
}

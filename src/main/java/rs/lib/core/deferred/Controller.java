package rs.lib.core.deferred;

import f.Unit;
import f.e.a.Function0;

import rs.lib.util3.RsRunnable;
import rs.lib.event.Signal;

/**
 * Runs actions for one thread; posted actions run later, not inside the call that posts them.
 */
public interface Controller {
   void post(Function0<Unit> action);

   void postDelayed(Function0<Unit> action, long delay);

   void addTicker(RsRunnable ticker);

   Deferrer getDeferrer();

   void postNextFrame(Function0<Unit> action);

   Signal<?> getEventDispatcher();

   boolean isRunning();

   boolean isStarted();
    void cancelPost(Function0<Unit> action);

    void flush();
}

/*
 * Fires tickSignal on the main thread handler once per minute, shortly after each minute boundary.
 * After each tick the runnable schedules the next one, so the rhythm follows the wall clock rather
 * than adding up fixed delays. Calls to start and stop must alternate; a repeated call trips the
 * assertion and is otherwise ignored.
 */
package yo.host.ui.location.organizer;

import android.os.Handler;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

/** Like ticking clock.
 * Dispatches tick signal each minute.
 */
public final class TimeTicker {
    public final Signal<Object> tickSignal = new Signal<Object>();
    private final Handler handler;
    private final TickRunnable tickTask = new TickRunnable();
    private boolean started;

    public TimeTicker() {
        handler = SystemContext.getInstance().getMainHandler();
    }

    public final void start() {
        DebugLog.logSevereFormatted("TimeTicker", "start", new Object[0]);
        Utils.assertFalse(started, "Ouch!");
        if(started) return;
        started = true;
        queueNextTick();
    }

    private void queueNextTick() {
        long time = System.currentTimeMillis();
        // The delay runs from now to minuteStart(time) plus one minute and 500 ms; if minuteStart
        // is 40000 ms before now, delay = 60000 + 500 - 40000 = 20500 ms.
        long delay = DateUtil.minuteStart(time) + 60000L + 500L - time;
        DebugLog.logSevereFormatted("TimeTicker", "queueNextTick: next after " + delay + " ms", new Object[0]);
        handler.postDelayed(tickTask, delay);
    }

    public final void stop() {
        DebugLog.logSevereFormatted("TimeTicker", "stop", new Object[0]);
        Utils.assertTrue(started, "Ouch!");
        if(!started) return;
        started = false;
        // Drops the pending tick; the started check in run covers a tick already running.
        handler.removeCallbacks(tickTask);
    }

    public final boolean isStarted() {
        return started;
    }

    private final class TickRunnable implements Runnable {
        public void run() {
            DebugLog.logSevereFormatted("TimeTicker", "onTick", new Object[0]);
            // Guard so that a tick arriving after stop neither dispatches nor reschedules.
            if(!TimeTicker.this.started) return;
            TimeTicker.this.tickSignal.dispatch(null);
            TimeTicker.this.queueNextTick();
        }
    }
}

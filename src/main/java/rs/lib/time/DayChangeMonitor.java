/*
 * Records the moment's local day number at construction and compares against it in check(), on
 * every moment event and timer tick. For a live moment, scheduleTimer() arms a one-shot Timer for
 * the next local midnight and rearms it on each check; for any other moment it stops the timer.
 * The constructor needs a non-null moment, and after dispose() check() does nothing.
 */
package rs.lib.time;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;

/**
 * Dispatches onChange when the local day of a moment changes: when the moment is set to another
 * day, or when a live moment passes local midnight.
 */
public class DayChangeMonitor {
    public final Signal<Event> onChange = new Signal<>();
    private Moment moment;
    private long day;
    private Timer timer;
    private final EventListener momentListener = (e) -> check();
    private final EventListener<Event> timerListener = (e) -> check();

    public DayChangeMonitor(Moment moment) {
        this.moment = moment;
        day = currentDay();
        moment.eventDispatcher.add(momentListener);
        scheduleTimer();
    }

    public void dispose() {
        if (moment != null) moment.eventDispatcher.remove(momentListener);
        moment = null;
        if (timer != null) {
            timer.stop();
            timer.getEventDispatcher().remove(timerListener);
            timer = null;
        }
    }

    private long currentDay() {
        return DateUtil.dayNumber(moment.getCurrentLocalTime());
    }

    private void check() {
        if (moment == null) return;
        // The timer is rearmed before the comparison, so the next midnight is scheduled whatever
        // the outcome, including when the moment has just turned live or stopped being live.
        scheduleTimer();
        long newDay = currentDay();
        if (newDay == day) return;
        day = newDay;
        onChange.dispatch(null);
    }

    private void scheduleTimer() {
        if (!moment.isLive()) {
            if (timer != null) timer.stop();
            return;
        }
        long local = moment.getCurrentLocalTime();
        // Milliseconds left until the next local midnight: local time 86,000,000 gives 86,400,000
        // - 86,000,000 = 400,000, and a time exactly at midnight gives a full day.
        long delay = 86400000L - local % 86400000L;
        if (timer == null) {
            timer = new Timer(delay, 1);
            timer.getEventDispatcher().add(timerListener);
        }
        timer.stop();
        timer.setDelay(delay);
        timer.start();
    }
}

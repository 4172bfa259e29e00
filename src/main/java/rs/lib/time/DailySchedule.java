/*
 * Holds the points sorted by hour and recomputes the current value in update(), which runs on
 * every moment event, on new points, on a new moment and on its one-shot Timer. For a live moment,
 * update() arms the timer for the next point so the value changes on time; for any other moment it
 * stops the timer. onChange fires only when the value really changes, compared with
 * Utils.areEqual, so repeated updates send nothing. dispose() detaches the moment listener and the
 * timer.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

/**
 * The value of a day plan at the local time of a moment. Each point gives its value from its hour
 * on until the next point; before the first point of the day the last point's value still holds
 * (the plan wraps past midnight). onChange is dispatched when the value changes, as the moment is
 * changed or, for a live moment, as the time passes the next point.
 */
public class DailySchedule {
    public final Signal<Event> onChange = new Signal<>();
    private Moment moment;
    private final ArrayList<ScheduleEntry> points = new ArrayList<>();
    private String value;
    private Timer timer;
    private final EventListener momentListener = (e) -> update();
    private final EventListener<Event> timerListener = (e) -> update();

    public DailySchedule() {
    }

    public DailySchedule(Moment moment) {
        setMoment(moment);
    }

    public void setMoment(Moment moment) {
        if (this.moment == moment) return;
        if (this.moment != null) this.moment.eventDispatcher.remove(momentListener);
        this.moment = moment;
        if (moment != null) moment.eventDispatcher.add(momentListener);
        update();
    }

    public void setPoints(List<ScheduleEntry> points) {
        this.points.clear();
        this.points.addAll(points);
        // Sorting lets update() scan once. Equal hours keep their input order, so the later of two
        // equal points wins.
        Collections.sort(this.points, (a, b) -> Float.compare(a.hour, b.hour));
        update();
    }

    public String getValue() {
        return value;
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

    private void update() {
        String newValue = null;
        if (moment != null && !points.isEmpty()) {
            float hour = moment.getLocalRealHour();
            // Starting from the last point and the first point handles the wrap past midnight: at
            // 03:00 with points at 6 and 22, the value is the 22 point's and the next point is 6.
            ScheduleEntry current = points.get(points.size() - 1);
            ScheduleEntry next = points.get(0);
            for (ScheduleEntry point : points) {
                // A point at exactly the current hour already applies, because only a strictly
                // later hour ends the scan.
                if (point.hour > hour) {
                    next = point;
                    break;
                }
                current = point;
            }
            newValue = current.value;
            if (moment.isLive()) {
                float hoursLeft = next.hour - hour;
                // When the next point is the first of the day after a wrap, the difference is zero
                // or negative and a day is added: at 22.5 with the first point at 6, 6 - 22.5 + 24
                // = 7.5 hours.
                if (hoursLeft <= 0) hoursLeft += 24;
                // Hours are turned into milliseconds and rounded up, so the timer fires at or
                // after the point: 7.5 h gives 27,000,000 ms.
                scheduleTimer((long) Math.ceil(hoursLeft * 3600000f));
            } else if (timer != null) {
                timer.stop();
            }
        }
        // With no moment or no points the value becomes null.
        if (Utils.areEqual(value, newValue)) return;
        value = newValue;
        onChange.dispatch(null);
    }

    private void scheduleTimer(long delay) {
        if (timer == null) {
            timer = new Timer(delay, 1);
            timer.getEventDispatcher().add(timerListener);
        }
        timer.stop();
        timer.setDelay(delay);
        timer.start();
    }
}

/*
 * Runs a repeating Timer at roughly 30 ticks per second, scaled by DebugLog.timeSpeed. On each
 * tick it stores the milliseconds since the previous tick in elapsedTime and fires tickDispatcher.
 * Pausing stops the ticker, detaches the tick listener and resets lastTickTime to -1, so the first
 * tick after resuming reports an elapsedTime of 0. A Clock is created lazily and follows the pause
 * state, and dispose stops both the ticker and the clock.
 */
package rs.lib.time;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.signal.Signal;

public class FrameTimer {
    private EventListener tickListener = new EventListener() {

        @Override
        public void onEvent(Object object) {
            tick((Event)object);
        }

        public void tick (Event event) {
            // Reset first so that the first tick after start or resume reports 0.
            elapsedTime = 0;
            long timeNow = System.currentTimeMillis();
            if(lastTickTime != -1) {
                elapsedTime = timeNow - lastTickTime;
            }
            
            lastTickTime = timeNow;
            tickDispatcher.dispatch(null);
        }
    };
    public Signal<Event> tickDispatcher = new Signal<Event>();
    private Timer ticker;

    private boolean paused = false;
    /**
     * -1 means no tick has occurred since construction or the last pause change.
     */
    private long lastTickTime = -1;
    public long elapsedTime;
    private long accumulatedTime = 0;
    private Clock clock;

    public FrameTimer () {
        // With timeSpeed 1 the interval is 1000/30 ≈ 33.3, truncated to 33 ms; with timeSpeed 2 it
        // is 16 ms.
        this.ticker = new Timer((long)(1000.0f / 30 / DebugLog.timeSpeed));
        this.ticker.getEventDispatcher().add(this.tickListener);
        this.ticker.setRunning(true);
    }

    public void dispose() {
        if(this.ticker != null) {
            this.ticker.stop();
            this.ticker = null;
        }

        if(this.clock != null) {
            this.clock.dispose();
            this.clock = null;
        }

    }
    
    public void setPaused(boolean value) {
        // Repeated calls with the same state return early and leave the ticker and listener
        // untouched.
        if(this.paused == value)return;
        this.paused = value;
        long timeNow = System.currentTimeMillis();
        // The ticker runs and the tick listener is attached only while the timer is not paused.
        ticker.setRunning(!value);
        if(value) {
            if(!Float.isNaN((float)this.lastTickTime))
                this.accumulatedTime += timeNow - this.lastTickTime;
            
            this.ticker.getEventDispatcher().remove(this.tickListener);
        } else {
            this.ticker.getEventDispatcher().add(this.tickListener);
        }

        // Cleared so the interval spent paused is never counted as tick time.
        lastTickTime = -1;
        if(this.clock != null) {
            this.clock.setPaused(value);
        }
    }

    public Clock getClock() {
        if(this.clock == null) {
            this.clock = new Clock();
            // A newly created clock starts in the timer's current pause state.
            this.clock.setPaused(this.paused);
        }

        return this.clock;
    }

    public long getLastTickTime () {
        return lastTickTime;
    }
}

/*
 * Turns a drag into a decaying scroll along one axis: touchDown and touchMove record timestamped
 * positions, startInertia turns the last 150 ms of them into a velocity, and a 16 ms timer then
 * dispatches InertiaEvent deltas on eventDispatcher, shrinking the velocity each emulated 60 fps
 * frame until it falls below stopThreshold. For the vertical direction x and y are swapped, so the
 * rest of the code only reads x. touchDown must come first, since touchMove and startInertia do
 * nothing while samples is null.
 */
package rs.lib.touch;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.DeviceConfig;
import rs.lib.core.time.Timer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.TouchSample;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

public class FlingTracker {
    public Signal eventDispatcher = new Signal();
    private boolean horizontal = true;
    private ArrayList<TouchSample> samples;
    /**
     * Inches per millisecond: pixel movement divided by DeviceConfig.originalDpi and by elapsed
     * time.
     */
    private float velocity = 0f;
    private float stopThreshold = 0.0001f;
    private float maxVelocity = 0.1f;
    private long lastFrameTime = -1;
    private String direction = "horizontal";
    private Timer ticker = new Timer(16);

    public FlingTracker() {
        ticker.getEventDispatcher().add(frameListener);
    }

    public void dispose() {
        // Detaches the frame listener, then stops and releases the timer.
        ticker.getEventDispatcher().remove(frameListener);
        ticker.stop();
        ticker = null;
    }

    public void touchDown(MotionEvent e) {
        // Each press starts a fresh sample list, dropping the previous gesture.
        samples = new ArrayList();
        Point2 xy =  new Point2(horizontal ? e.getX() : e.getY(), horizontal ? e.getY() : e.getX());
        long t = System.currentTimeMillis();
        TouchSample sample = new TouchSample(t, xy);
        samples.add(sample);
    }

    public void touchMove(MotionEvent e) {
        if (samples == null) return;
        long t = System.currentTimeMillis();
        Point2 xy =  new Point2(horizontal ? e.getX() : e.getY(), horizontal ? e.getY() : e.getX());
        TouchSample current = new TouchSample(t, xy);
        TouchSample last = samples.get(samples.size() - 1);
        if (last == null) return;
        // Stores movement and time since the previous sample; calculateVelocity sums these.
        current.deltaPos = xy.getX() - last.point.getX();
        current.deltaTime = t - last.time;
        samples.add(current);
    }

    public void touchUp(MotionEvent e) {

    }

    public void touchCancel(MotionEvent e) {

    }

    public float calculateVelocity() {
        long time = System.currentTimeMillis();
        // Removes samples 150 ms or older from the front, which also shortens the list for later
        // calls.
        while (samples.size() != 0 && (time - samples.get(0).time) >= 150) {
            samples.remove(0);
        }
        float r = 0f;
        if (samples.size() != 0) {
            // calculating avarage velocity
            long deltaSum = 0l;
            long deltaTimeSum = 0l;
            for (int i = 0; i < samples.size(); i++) {
                TouchSample sample = samples.get(i);
                deltaSum += sample.deltaPos;
                deltaTimeSum += sample.deltaTime;
            }
            // skipping if the samples cover too little time
            if (deltaTimeSum < 20) {
                return 0f;
            }
            // E.g. 200 px over 100 ms at 400 dpi gives 0.5 / 100 = 0.005 inches per ms.
            r = (float)(((float)deltaSum / (float)DeviceConfig.originalDpi) / deltaTimeSum);
        }
        return r;
    }

    public void startInertia() {
        if (samples == null) return;
        velocity = calculateVelocity();
        // Clamps to at most maxVelocity, and lastFrameTime is reset so the first tick measures
        // from now.
        if (velocity > maxVelocity) {
            velocity = maxVelocity;
        }
        lastFrameTime = System.currentTimeMillis();
        ticker.start();
    }

    public void stopInertia() {
        velocity = 0f;
        ticker.stop();
    }

    public void setDirection(String value) {
        if (Utils.areEqual(direction, value)) return;
        direction = value;
        // Any value other than "vertical" means horizontal; it applies to samples recorded
        // afterwards.
        this.horizontal = !Utils.areEqual(direction, "vertical");
    }

    private EventListener frameListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleFrame((Event)event);
        }

        public void handleFrame(Event e) {
            long timeNow = System.currentTimeMillis();
            long deltaTime = timeNow - lastFrameTime;
            lastFrameTime = timeNow;
            // Converts elapsed time to whole 60 fps frames: 40 ms gives round(2.4) = 2 frames, and
            // under about 8.3 ms gives none.
            int frameCount = Math.round(deltaTime / 16.666666f);
            for (int i = 0; i < frameCount; i++) {
                // in order to keep framerate independency we emulate one frame of 60fps and perform it multiple times to match frame duration
                float delta = velocity * DeviceConfig.originalDpi * 16.666666f;
                // Each frame moves by the velocity before decay, in pixels, then keeps 95% of it;
                // the frame that drops below stopThreshold stops the timer and dispatches nothing.
                velocity *= 0.95f;
                if (Math.abs(velocity) < stopThreshold) {
                    ticker.stop();
                    return;
                }
                FlingTracker.InertiaEvent inertiaEvent = new FlingTracker.InertiaEvent(delta);
                eventDispatcher.dispatch(inertiaEvent);
            }
        }
    };

    /**
     * Carries the pixel offset for one emulated frame along the tracked axis.
     */
    public static class InertiaEvent extends Event {
        public float delta;

        public InertiaEvent(float delta) {
            super("inertia");
            this.delta = delta;
        }
    }
}

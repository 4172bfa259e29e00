/*
 * Runs a TestRenderer's frames by hand and checks the order of a frame's steps, the thread check
 * of display objects, how deferred work survives a failing action and a dispose, and the mapping
 * between local and world points of a rotated object. Work is fed in through the renderer's
 * runQueue, a Timer, and the Deferrer of the renderer's thread controller. renderFrame then drains
 * them on the test thread, which the TestRenderer makes the render thread.
 */
package rs.lib.texture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.core.deferred.Deferrer;
import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;

/**
 * One frame of the renderer: queued work, due timers, deferred work, the transform update, the
 * drawing and onFrame, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererFrameTest {

    /**
     * A display object that logs each transform update, marking where that step falls in a frame.
     */
    private static class Recorder extends DisplayObject {
        final ArrayList<String> log;

        Recorder(ArrayList<String> log) {
            this.log = log;
            // Enables updates on this object; the expected logs show its doUpdateTransform called
            // once per frame.
            this.myUpdateIsEnable = true;
        }

        @Override
        protected void doUpdateTransform() {
            log.add("transform");
        }
    }

    @Test
    public void frameRunsItsStepsInOrder() throws InterruptedException {
        TestRenderer renderer = new TestRenderer();
        ArrayList<String> log = new ArrayList<>();
        renderer.stage.addChild(new Recorder(log));
        renderer.onFrame.add(e -> log.add("frame"));

        // A 10 ms timer, so the 20 ms sleeps below leave it due at each frame.
        Timer timer = new Timer(10);
        timer.getEventDispatcher().add(e -> log.add("timer"));
        timer.start();
        renderer.getThreadController().getDeferrer().schedule(() -> {
            log.add("deferred");
            // work handed to the renderer during a frame waits for the next one
            renderer.runQueue.add(() -> log.add("queued later"));
            // schedule takes a Kotlin function, so the Java lambda returns Unit.
            return kotlin.Unit.INSTANCE;
        }, "test");
        renderer.runQueue.add(() -> log.add("queued"));

        // Sleeps past the timer's 10 ms so that its tick falls inside this frame.
        Thread.sleep(20);
        renderer.renderFrame();
        assertEquals(Arrays.asList("queued", "timer", "deferred", "transform", "frame"), log);

        log.clear();
        // Another 20 ms makes the timer due again for the second frame.
        Thread.sleep(20);
        renderer.renderFrame();
        // the timer ticks again, the deferred action ran once
        assertEquals(Arrays.asList("queued later", "timer", "transform", "frame"), log);
        timer.stop();
    }

    @Test
    public void displayObjectsCheckTheThreadAndLeaveDeferredWorkToTheFrame() throws InterruptedException {
        TestRenderer renderer = new TestRenderer();
        ArrayList<String> log = new ArrayList<>();
        DisplayObjectContainer child = new DisplayObjectContainer();
        renderer.stage.addChild(child);
        renderer.getThreadController().getDeferrer().schedule(() -> {
            log.add("deferred");
            return kotlin.Unit.INSTANCE;
        }, "test");
        // Called on the render thread, updateTransform does not run the scheduled deferred action,
        // which is left to a frame.
        child.updateTransform();
        assertEquals(new ArrayList<String>(), log);

        Throwable[] thrown = new Throwable[1];
        // The same call from another thread must throw with the message "Unexpected thread". The
        // error is caught there and handed back through the array, since a throw would otherwise
        // just end that thread.
        Thread other = new Thread(() -> {
            try {
                child.updateTransform();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        other.start();
        other.join();
        // If nothing was thrown, a null message is compared, which fails the test.
        assertEquals("Unexpected thread", thrown[0] == null ? null : thrown[0].getMessage());
    }

    @Test
    public void deferredWorkGoesOnAfterAFailingActionAndNothingRunsAfterDispose() {
        TestRenderer renderer = new TestRenderer();
        ArrayList<String> log = new ArrayList<>();
        Deferrer deferrer = renderer.getThreadController().getDeferrer();
        deferrer.schedule(() -> {
            throw new IllegalStateException("failing action");
        }, "failing");
        // The first frame may rethrow the action's exception; the catch checks that it is that
        // exception and lets the test go on.
        try {
            renderer.renderFrame();
        } catch (IllegalStateException e) {
            assertEquals("failing action", e.getMessage());
        }
        deferrer.schedule(() -> {
            log.add("deferred");
            return kotlin.Unit.INSTANCE;
        }, "test");
        // The next frame still runs the newly scheduled action, so the failure did not stall the
        // Deferrer.
        renderer.renderFrame();
        assertEquals(Arrays.asList("deferred"), log);

        // the flush posted by the first schedule comes after the dispose
        renderer.dispose();
        // Running all posted main-looper work after the dispose adds nothing to the log.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("deferred"), log);
    }

    @Test
    public void aQuarterTurnedObjectMapsWorldPointsBackToItsOwn() {
        TestRenderer renderer = new TestRenderer();
        DisplayObjectContainer turned = new DisplayObjectContainer();
        turned.setX(100);
        turned.setY(50);
        // A quarter turn, π/2, about the object's origin at (100, 50).
        turned.setRotation((float) (Math.PI / 2));
        renderer.stage.addChild(turned);
        // Under the rotation the touch test uses, local (30, 40) lies at world (100 − 40, 50 + 30)
        // = (60, 80), and globalToLocal must undo that. The 0.01 tolerance covers float rounding
        // of the sine and cosine.
        Point2 p = turned.globalToLocal(turned.localToGlobal(new Point2(30, 40)));
        assertEquals(30, p.getX(), 0.01f);
        assertEquals(40, p.getY(), 0.01f);
    }

}

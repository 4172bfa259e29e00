package rs.lib.texture;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObject;

/**
 * One frame of the renderer: queued work, due timers, deferred work, the transform update, the
 * drawing and onFrame, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererFrameTest {

    private static class Recorder extends DisplayObject {
        final ArrayList<String> log;

        Recorder(ArrayList<String> log) {
            this.log = log;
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

        Timer timer = new Timer(10);
        timer.getEventDispatcher().add(e -> log.add("timer"));
        timer.start();
        renderer.getThreadController().getDeferrer().schedule(() -> {
            log.add("deferred");
            // work handed to the renderer during a frame waits for the next one
            renderer.runQueue.add(() -> log.add("queued later"));
            return kotlin.Unit.INSTANCE;
        }, "test");
        renderer.runQueue.add(() -> log.add("queued"));

        Thread.sleep(20);
        renderer.renderFrame();
        assertEquals(Arrays.asList("queued", "timer", "deferred", "transform", "frame"), log);

        log.clear();
        Thread.sleep(20);
        renderer.renderFrame();
        // the timer ticks again, the deferred action ran once
        assertEquals(Arrays.asList("queued later", "timer", "transform", "frame"), log);
        timer.stop();
    }
}

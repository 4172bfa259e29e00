/*
 * Robolectric tests that drive PropertyAnimator with a TestRenderer. Values advance only when
 * renderFrame runs, and by the real time that has passed, so the tests sleep between frames. A
 * shared listener records start, end and cancel in order. runFrames collects the property after
 * each frame until the animation stops or three seconds pass.
 */
package rs.lib.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.texture.ColorQuad;
import rs.lib.texture.TestRenderer;
import rs.lib.time.Moment;

/**
 * Property animations run by the renderer's frames: they move a property through its setter to
 * the end value, and a cancel leaves it where it is.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyAnimatorTest {
    private TestRenderer renderer;
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty event
     * list.
     */
    private final ArrayList<String> events = new ArrayList<>();
    private final AnimationListener recorder = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation2 animation) {
            events.add("start");
        }

        @Override
        public void onAnimationEnd(Animation2 animation) {
            events.add("end");
        }

        @Override
        public void onAnimationCancel(Animation2 animation) {
            events.add("cancel");
        }
    };

    @Before
    public void setUp() {
        // A fresh renderer for each test, disposed after it, so no renderer outlives its test.
        renderer = new TestRenderer();
    }

    @After
    public void tearDown() {
        renderer.dispose();
    }

    /**
     * Runs frames about every 10 ms until the animation ends; returns the value after each frame.
     */
    private ArrayList<Float> runFrames(Animation2 animation, java.util.function.Supplier<Float> value) throws InterruptedException {
        ArrayList<Float> values = new ArrayList<>();
        // The three-second cap keeps a stuck animation from hanging the test; the asserts that
        // follow then fail instead.
        long until = System.currentTimeMillis() + 3000;
        while (animation.isRunning() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            renderer.renderFrame();
            // Sampled after the frame, so the last entry is the value the final frame set.
            values.add(value.get());
        }
        return values;
    }

    @Test
    public void tweenReachesItsEndValueOverFrames() throws InterruptedException {
        ColorQuad quad = new ColorQuad();
        PropertyAnimator tween = PropertyAnimator.ofFloat(quad, "x", 100);
        tween.setDuration(150);
        tween.addListener(recorder);

        tween.start();
        // No frame has run yet, so x is still 0 and only start has been reported.
        assertEquals(0, quad.getX(), 0);
        assertEquals(Arrays.asList("start"), events);

        ArrayList<Float> xs = runFrames(tween, quad::getX);

        assertFalse(tween.isRunning());
        assertEquals(100, quad.getX(), 0);
        assertEquals(Arrays.asList("start", "end"), events);
        // At least one sample must lie strictly between 0 and 100, proving the value moved over
        // frames instead of jumping. With 150 ms and about 10 ms per frame, roughly fifteen
        // samples are taken.
        assertTrue("no value between start and end: " + xs, xs.stream().anyMatch(x -> x > 0 && x < 100));
        // No sample may be smaller than the one before, so the tween only moves forward.
        for (int i = 1; i < xs.size(); i++) assertTrue(xs.toString(), xs.get(i) >= xs.get(i - 1));
    }

    @Test
    public void cancelLeavesTheValueWhereItIs() throws InterruptedException {
        ColorQuad quad = new ColorQuad();
        PropertyAnimator fade = PropertyAnimator.create(quad, "alpha");
        // No start value is given, so the fade begins from the quad's current alpha.
        fade.setFloatValues(0);
        fade.setDuration(1000);
        fade.addListener(recorder);
        fade.start();
        Thread.sleep(100);
        renderer.renderFrame();
        fade.cancel();
        // Kept to check that alpha stays put after the cancel.
        float alpha = quad.getAlpha();

        Thread.sleep(50);
        // A later frame must not move alpha once the fade is cancelled.
        renderer.renderFrame();

        // After about 100 ms of a 1000 ms fade, alpha must be partway, strictly between 0 and 1.
        assertTrue(String.valueOf(alpha), alpha > 0 && alpha < 1);
        assertEquals(alpha, quad.getAlpha(), 0);
        // A cancel reports cancel and then end, so end listeners run on both paths.
        assertEquals(Arrays.asList("start", "cancel", "end"), events);
    }

    @Test
    public void longPropertyIsAnimatedToItsExactEnd() throws InterruptedException {
        Moment moment = new Moment();
        long start = moment.getLocalTimeMs();
        PropertyAnimator watcher = PropertyAnimator.create(moment, "localTimeMs");
        // Six hours is 6 × 3,600,000 = 21,600,000 ms past the start.
        watcher.setLongValues(start + 6 * 3600000L);
        watcher.setDuration(60);
        watcher.start();

        // The supplier is unused; runFrames only drives frames until the animation ends.
        runFrames(watcher, () -> 0f);

        // Exact equality matters: a float holds only 24 bits of mantissa, so an epoch time in
        // milliseconds would be rounded.
        assertEquals(start + 6 * 3600000L, moment.getLocalTimeMs());
    }
}

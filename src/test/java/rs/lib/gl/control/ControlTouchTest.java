/*
 * Tests controls on a Platform stage driven by synthetic MotionEvents: a SkinnedButton's state and
 * press, a SlideController snapping a dragged panel, and a Slider's value. setUp builds a
 * TestRenderer whose stage is a 400 by 400 Platform, with an empty EventRouter as the owner of its
 * resource manager. touch moves a fake clock forward and dispatches each event through the stage.
 * A frame is rendered after children are added and before the first touch, and in the slide test
 * frames are rendered repeatedly to run the snap to its end.
 */
package rs.lib.gl.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.Stage;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

/**
 * Controls on a GL stage change their state from touches that reach them through the stage's
 * touch dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTouchTest {
    private TestRenderer renderer;
    private Platform stage;
    private final ArrayList<String> log = new ArrayList<>();
    /**
     * Fake event clock shared by all touches in a test, so event times only ever increase.
     */
    private long time = 0;

    @Before
    public void setUp() {
        // The overridden createStage makes renderer.stage a Platform, which the cast below relies
        // on.
        renderer = new TestRenderer() {
            @Override
            protected Stage createStage() {
                return new Platform(this);
            }
        };
        stage = (Platform) renderer.stage;
        stage.setSize(400, 400);
        stage.getResourceManager().setOwner(new EventRouter() {
            @Override
            protected void onReset() {
            }
        });
    }

    @After
    public void tearDown() {
        renderer.dispose();
    }

    private void touch(int action, float x, float y) {
        // Each event is 20 ms after the one before it.
        time += 20;
        // The down time is always 0 and the meta state 0; only the event time, action and position
        // vary.
        stage.dispatchMotionEvent(MotionEvent.obtain(0, time, action, x, y, 0), time);
    }

    @Test
    public void buttonIsDownWhilePressedAndPressesOnReleaseOverIt() {
        SkinnedButton button = new SkinnedButton();
        button.setSize(100, 40);
        button.setX(10);
        // The button covers x 10 to 110 and y 10 to 50, so (50, 30) and (52, 31) are inside it and
        // (300, 300) is outside.
        button.setY(10);
        stage.addChild(button);
        button.stateDispatcher.add(e -> log.add("state " + button.getState()));
        button.pressDispatcher.add(e -> log.add("press"));
        renderer.renderFrame();

        touch(MotionEvent.ACTION_DOWN, 50, 30);
        assertEquals(SkinnedButton.STATE_DOWN, button.getState());
        touch(MotionEvent.ACTION_UP, 52, 31);
        assertEquals(SkinnedButton.STATE_UP, button.getState());
        // The first change is to down and logs "state 2", the release logs "state 1", and press
        // fires only after the state has returned to up.
        assertEquals(Arrays.asList("state 2", "state 1", "press"), log);

        // a touch that leaves the button before it comes up does not press it
        log.clear();
        touch(MotionEvent.ACTION_DOWN, 50, 30);
        // Moving outside the button before the release cancels the press, although the state still
        // goes down and back up.
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertEquals(Arrays.asList("state 2", "state 1"), log);
    }

    @Test
    public void draggedPanelSnapsToTheNextStateAndThenFinishes() throws InterruptedException {
        Control panel = new Control();
        panel.setSize(400, 400);
        panel.setInteractive(true);
        stage.addChild(panel);
        SlideController slider = new SlideController();
        slider.setDirection("vertical");
        slider.setStateCount(2);
        slider.setMaxOffset(300);
        slider.setSnapOffset(50);
        // With inertia off, the release goes straight to snapping to a state.
        slider.inertia = false;
        slider.onStart.add(e -> log.add("start"));
        slider.onFinish.add(e -> log.add("finish " + slider.getState()));
        // Copies the slider position into the panel's y, which is what the final -300 checks read.
        slider.onMove.add(e -> panel.setY(slider.getPosition()));
        slider.attach(panel);
        renderer.renderFrame();

        // dragged up by 120, more than the snap offset: it goes on to state 1, at -300
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 190);
        touch(MotionEvent.ACTION_MOVE, 200, 70);
        // "start" is logged once for the whole drag, not once for each move.
        assertEquals(Arrays.asList("start"), log);
        // Checked before the release: the position already follows the drag past -100.
        assertTrue(String.valueOf(slider.getPosition()), slider.getPosition() < -100);
        touch(MotionEvent.ACTION_UP, 200, 70);
        // The target state is chosen on the release, before the snap animation has run.
        assertEquals(1, slider.getState());

        long until = System.currentTimeMillis() + 3000;
        // Frames advance the snap animation in real time, so the loop sleeps and renders until
        // "finish" is logged or 3 seconds pass.
        while (log.size() < 2 && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            renderer.renderFrame();
        }
        assertEquals(Arrays.asList("start", "finish 1"), log);
        // State 1 rests at minus the max offset of 300.
        assertEquals(-300, panel.getY(), 0);

        // a short drag back, under the snap offset, returns to state 1
        log.clear();
        touch(MotionEvent.ACTION_DOWN, 200, 50);
        touch(MotionEvent.ACTION_MOVE, 200, 80);
        // From y 50 to 80 the drag is 30, under the snap offset of 50, so the panel stays in state
        // 1.
        touch(MotionEvent.ACTION_UP, 200, 80);
        until = System.currentTimeMillis() + 3000;
        while (log.size() < 2 && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            renderer.renderFrame();
        }
        assertEquals(Arrays.asList("start", "finish 1"), log);
        assertEquals(-300, panel.getY(), 0);
    }

    @Test
    public void sliderIsSetUpOffStageAndMovesOnlyWhileDragged() {
        Slider slider = new Slider();
        // set up before the stage, where the thumb is not made yet
        slider.setDraggable(false);
        // The draggable flag is toggled while the slider is off the stage.
        slider.setDraggable(true);
        stage.addChild(slider);
        stage.removeChild(slider);
        // Added, removed and added again; the count of 2 children below shows re-adding builds no
        // second track or thumb.
        stage.addChild(slider);
        renderer.renderFrame();
        assertEquals("one track and one thumb", 2, slider.getChildren().size());

        // a move with no press before it leaves the value alone
        touch(MotionEvent.ACTION_MOVE, 100, 10);
        // A move with no earlier down is ignored.
        assertEquals(0, slider.getValue(), 0);
        touch(MotionEvent.ACTION_DOWN, 50, 10);
        // The down alone sets the value, with no move needed.
        assertEquals(0.25f, slider.getValue(), 0.01f);
        touch(MotionEvent.ACTION_UP, 50, 10);
        touch(MotionEvent.ACTION_MOVE, 150, 10);
        // After the release, moves no longer change the value.
        assertEquals(0.25f, slider.getValue(), 0.01f);
    }
}

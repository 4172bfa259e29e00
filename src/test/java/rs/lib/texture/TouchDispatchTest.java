/*
 * Checks InteractionManagerImpl's touch dispatch on a 400 by 400 stage. Hit tests find the topmost
 * interactive object under a point through scale and rotation. The object a touch goes down on
 * keeps getting that touch's later events, and an event bubbles to interactive parents until a
 * listener consumes it. The button helper builds the targets and logs each event as its name, the
 * masked action (0 down, 1 up, 2 move) and the local x,y; touch builds a MotionEvent and feeds it
 * to the manager.
 */
package rs.lib.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;

/**
 * Touches found by hit tests through the world transforms, the capture of a touch by the object
 * it went down on, and bubbling to interactive parents.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchDispatchTest {
    private Stage stage;
    private InteractionManagerImpl manager;
    private final ArrayList<String> log = new ArrayList<>();

    /**
     * An interactive container holding one quad of the given size, logging what it receives.
     */
    private DisplayObjectContainer button(String name, float width, float height, boolean consume) {
        DisplayObjectContainer button = new DisplayObjectContainer();
        button.name = name;
        button.setInteractive(true);
        ColorQuad quad = new ColorQuad();
        quad.setSize(width, height);
        button.addChild(quad);
        button.getOnMotion().add(e -> {
            RsMotionEvent m = (RsMotionEvent) e;
            log.add(name + " " + m.getMotionEvent().getActionMasked() + " " + m.getX() + "," + m.getY());
            // Setting consumed stops the event from bubbling to the button's interactive parents.
            if (consume) m.consumed = true;
        });
        return button;
    }

    private RsMotionEvent touch(int action, float x, float y) {
        // Both down time and event time are 0, and the pointer is at (x, y) in stage coordinates.
        RsMotionEvent e = new RsMotionEvent(MotionEvent.obtain(0, 0, action, x, y, 0), 0);
        manager.dispatch(e, 0);
        return e;
    }

    @Before
    public void setUp() {
        // The stage of a fresh TestRenderer; only the stage is kept.
        stage = new TestRenderer().stage;
        stage.setSize(400, 400);
        // The manager is built over the stage, which receives touches that hit nothing.
        manager = new InteractionManagerImpl(stage);
    }

    @Test
    public void topmostObjectUnderTheTouchGetsItInItsOwnCoordinates() {
        DisplayObjectContainer a = button("a", 10, 10, true);
        a.setX(100);
        a.setY(50);
        // a's 10 by 10 quad, scaled by 2, covers world 100–120 by 50–70, so the touch at (105, 55)
        // reaches it at local (5 / 2, 5 / 2) = (2.5, 2.5).
        a.setScaleX(2);
        a.setScaleY(2);
        stage.addChild(a);
        DisplayObjectContainer b = button("b", 20, 20, true);
        b.setX(110);
        b.setY(60);
        // b covers world 110–130 by 60–80. The point (115, 65) lies on both buttons, and b, added
        // later, takes it at local (115 − 110, 65 − 60) = (5, 5).
        stage.addChild(b);
        // b is drawn over a where they overlap

        touch(MotionEvent.ACTION_DOWN, 105, 55);
        touch(MotionEvent.ACTION_UP, 105, 55);
        touch(MotionEvent.ACTION_DOWN, 115, 65);
        assertEquals("a 0 2.5,2.5", log.get(0));
        assertEquals("a 1 2.5,2.5", log.get(1));
        assertEquals("b 0 5.0,5.0", log.get(2));
        // Every button here consumes, so nothing bubbles further and exactly three lines are
        // logged.
        assertEquals(3, log.size());

        // a parent turned by 45 degrees: local (20, 5) of its child lies at the point below
        DisplayObjectContainer turned = new DisplayObjectContainer();
        turned.setX(300);
        turned.setY(300);
        turned.setRotation((float) (Math.PI / 4));
        turned.addChild(button("c", 40, 10, true));
        stage.addChild(turned);
        // h is sin 45° = cos 45°, so the touch point is about (310.6, 317.7) in the world.
        float h = (float) Math.sqrt(0.5);
        RsMotionEvent onC = touch(MotionEvent.ACTION_DOWN, 300 + 20 * h - 5 * h, 300 + 20 * h + 5 * h);
        assertEquals("c", ((DisplayObjectContainer) onC.getTarget()).name);
        assertEquals(20, onC.getX(), 0.01);
        assertEquals(5, onC.getY(), 0.01);
        // inside the unturned box of c, but outside c as it is drawn
        RsMotionEvent beside = touch(MotionEvent.ACTION_DOWN, 330, 305);
        assertSame(stage, beside.getTarget());
    }

    @Test
    public void touchStaysWithItsTargetAndBubblesUntilConsumed() {
        DisplayObjectContainer panel = button("panel", 200, 200, false);
        stage.addChild(panel);
        DisplayObjectContainer inner = button("inner", 20, 20, false);
        inner.setX(50);
        inner.setY(50);
        // panel does not consume, and its 200 by 200 quad at the origin covers inner, which sits
        // at (50, 50).
        panel.addChild(inner);

        touch(MotionEvent.ACTION_DOWN, 60, 60);
        assertEquals("inner 0 10.0,10.0", log.get(0));
        // inner gets the down at local (10, 10), and the event then bubbles unconsumed to panel at
        // local (60, 60).
        assertEquals("panel 0 60.0,60.0", log.get(1));
        assertSame(inner, manager.getCaptured());
        assertTrue(inner.isHit());

        // the move leaves inner, which still gets it, now knowing the pointer is off it
        log.clear();
        touch(MotionEvent.ACTION_MOVE, 150, 150);
        // inner still holds the touch and gets the move at (150 − 50, 150 − 50) = (100, 100).
        assertEquals("inner 2 100.0,100.0", log.get(0));
        assertFalse(inner.isHit());
        touch(MotionEvent.ACTION_UP, 150, 150);
        // The up releases the capture.
        assertEquals(null, manager.getCaptured());

        // a listener that consumes stops the bubbling; a touch on nothing goes to the stage
        inner.getOnMotion().add(e -> ((RsMotionEvent) e).consumed = true);
        log.clear();
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        // inner's logging listener runs before the one that consumes, so one line is logged and
        // panel gets nothing.
        assertEquals(1, log.size());
        RsMotionEvent outside = touch(MotionEvent.ACTION_DOWN, 390, 390);
        // (390, 390) lies inside the stage but outside panel's 0–200 square.
        assertSame(stage, outside.getTarget());
    }
}

/*
 * Robolectric test of Timer on the main looper. A HandlerDispatcher for the main looper is
 * registered for the test thread, so the timer's delayed ticks run only when the test advances the
 * looper's clock with idleFor. The registration is removed after each test, so no dispatcher leaks
 * into the next one.
 */
package rs.lib.core.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.thread.HandlerDispatcher;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimerTest {
    @After
    public void unregister() {
        ControllerRegistry.unregister(Thread.currentThread());
    }

    @Test
    public void timerTicksThroughItsDispatcherUntilItsRepeatCount() {
        ControllerRegistry.register(new HandlerDispatcher(new Handler(Looper.getMainLooper())), Thread.currentThread());
        // Ticks every 1000 ms; the asserts show it stops after three ticks.
        Timer timer = new Timer(1000, 3);
        List<Boolean> ticks = new ArrayList<>();
        // Each tick records whether the timer still counts as running at that moment.
        timer.getEventDispatcher().add(e -> ticks.add(timer.isRunning()));
        timer.start();

        // At 999 ms nothing has fired; the first tick needs the full 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(List.of(), ticks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(true), ticks);
        // Ten more seconds would allow ten ticks, but only two more arrive, proving that the
        // repeat count stops the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // the third tick stops the timer before its listeners hear it
        assertEquals(List.of(true, true, false), ticks);
        assertFalse(timer.isRunning());

        timer.start();
        // A stop right after start cancels the pending tick, so no fourth entry appears.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, ticks.size());
    }
}

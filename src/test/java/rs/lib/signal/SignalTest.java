/*
 * Tests the Signal listener list: the order listeners run in, changes made to the list while a
 * dispatch is running, once listeners and duplicate adds. Each test uses a fresh signal and a
 * calls list, which the record helper's listeners append their names to.
 */
package rs.lib.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalTest {
    private final Signal<Event> signal = new Signal<>();
    private final List<String> calls = new ArrayList<>();

    /**
     * Each call builds a new listener, so two records of one name are still distinct listeners.
     */
    private EventListener<Event> record(String name) {
        return e -> calls.add(name);
    }

    @Test
    public void listenersAddedOrRemovedDuringDispatchTakeEffectFromTheNextDispatch() {
        EventListener<Event> b = record("b");
        EventListener<Event> late = record("late");
        signal.add(e -> {
            calls.add("a");
            signal.remove(b);
            signal.add(late);
        });
        signal.add(b);

        // The event's doDispatchComplete runs after the listeners, which puts "complete" last.
        signal.dispatch(new Event("change") {
            @Override
            protected void doDispatchComplete() {
                calls.add("complete");
            }
        });
        // a removed b before b's turn, so b is skipped within this same dispatch, and late, added
        // mid-dispatch, is not heard until the next one.
        assertEquals(List.of("a", "complete"), calls);

        calls.clear();
        // a runs again here and adds late a second time; the assertions only check that b is gone
        // and late is heard.
        signal.dispatch(new Event("change"));
        assertFalse(calls.contains("b"));
        assertTrue(calls.contains("late"));
    }

    @Test
    public void onceListenerHearsOneEventAndADuplicateAddIsIgnored() {
        signal.addOnce(record("once"));
        EventListener<Event> always = record("always");
        signal.add(always);
        signal.add(always);

        // A null event is accepted.
        signal.dispatch(null);
        signal.dispatch(null);
        // The once listener is heard on the first dispatch only, and always, added twice, runs
        // once per dispatch.
        assertEquals(List.of("once", "always", "always"), calls);
        assertTrue(signal.hasListeners());
        signal.clear();
        assertFalse(signal.hasListeners());
    }

    @Test
    public void clearDuringDispatchAndARemovedOnceListenerAddedBack() {
        signal.add(e -> {
            calls.add("a");
            // Clearing from inside a listener stops b from running in the same dispatch.
            signal.clear();
        });
        signal.add(record("b"));
        signal.dispatch(null);
        assertEquals(List.of("a"), calls);
        assertFalse(signal.hasListeners());

        calls.clear();
        EventListener<Event> l = record("l");
        signal.addOnce(l);
        signal.remove(l);
        // Removing the once listener and adding it back with add makes it a regular listener,
        // heard on both dispatches below.
        signal.add(l);
        signal.dispatch(null);
        signal.dispatch(null);
        assertEquals(List.of("l", "l"), calls);
    }
}

/*
 * Wraps an Android KeyEvent with the time it was passed in; TYPE is the type string given to
 * Event. The consumed and handled flags are public fields that listeners set and the dispatching
 * code reads.
 */
package rs.lib.texture;

import android.view.KeyEvent;

import rs.lib.event.Event;

/**
 * A key press passed to the stage. A listener sets consumed to keep it from others, and handled
 * when it acted on it, which tells the activity that the key was used.
 */
public class RsKeyEvent extends Event {
    public static final String TYPE = "key";

    private final KeyEvent keyEvent;
    private final long time;
    public boolean consumed;
    public boolean handled;

    public RsKeyEvent(KeyEvent keyEvent, long time) {
        super(TYPE);
        this.keyEvent = keyEvent;
        this.time = time;
    }

    public final KeyEvent getKeyEvent() {
        return this.keyEvent;
    }

    public final long getTime() {
        return this.time;
    }
}

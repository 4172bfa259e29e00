/*
 * Carries a single flag with the "dragStart" event type. SlideController sets the flag when a drag
 * takes over from its running snap animation.
 */
package rs.lib.gl.control;

import rs.lib.event.Event;

/**
 * The start of a drag. reverse is set when the drag caught the object on its way to a new state,
 * so the drag starts from the state it was leaving.
 */
public class DragEvent extends Event {
	public boolean reverse;

	public DragEvent(boolean reverse) {
		super("dragStart");
		this.reverse = reverse;
	}
}

/*
 * Keeps a play flag that starts true and calls the doContentPlay hook only on a real change, so
 * setPlay(true) on a new actor does nothing. Subclasses override the hook to start or stop their
 * content.
 */
package rs.lib.gl.actor;

import rs.lib.event.Event;
import rs.lib.gl.ui.UiContainer;
import rs.lib.signal.Signal;

/**
 * A sized container whose content can be played and paused: setPlay() hands the change to
 * doContentPlay(). onResize is for subclasses to dispatch when their size changes.
 */
public class Actor extends UiContainer {
	public Signal<Event> onResize = new Signal<>();
	protected boolean myIsPlay = true;

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		doContentPlay(value);
	}

	protected void doContentPlay(boolean value) {
	}
}

/*
 * Holds one shared value. setOffset changes it and notifies listeners only when it differs, with a
 * null payload, so listeners must read getConflictY themselves.
 */
package rs.lib.gl.control;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * The screen line below which the HUD is hard to read over the landscape, as a y in stage
 * coordinates, or -1 when there is none. Controls below the line switch their skins to dense.
 * conflictSignal is dispatched when the line moves.
 */
public class HudReadConflict {
	public Signal<Event> conflictSignal = new Signal<>();
	private int conflictY = -1;

	public void setOffset(int value) {
		if (conflictY == value) return;
		conflictY = value;
		conflictSignal.dispatch(null);
	}

	public int getConflictY() {
		return conflictY;
	}
}

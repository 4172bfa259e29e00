/*
 * Subclasses supply isActive() and may override refresh(); dispatching on signal is how they ask
 * the container to re-evaluate them.
 */
package app.worldcup;

import rs.lib.event.Event;
import rs.lib.gl.control.Control;
import rs.lib.signal.Signal;

/**
 * A seasonal HUD item. The container adds it only while isActive(); the item tells the container
 * about a change of its state with an ItemEvent on signal.
 */
public abstract class WorldCupItem extends Control {
	public final Signal<Event> signal = new Signal<>();

	public abstract boolean isActive();

	/**
	 * The container calls this for the day's update; by default it refreshes the item.
	 */
	public void onWorldCupDay() {
		refresh();
	}

	/**
	 * Empty by default, so an item that overrides neither method does nothing on the day's update.
	 */
	public void refresh() {
	}
}

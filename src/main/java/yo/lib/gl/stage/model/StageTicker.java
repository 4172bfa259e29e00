/*
 * Defined by the code below: tick() stores the frame's duration and then notifies listeners.
 */
package yo.lib.gl.stage.model;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * The stage's animation clock. The stage calls tick() once a frame while it plays; listeners of
 * onTick read delta, the milliseconds since the previous tick.
 */
public class StageTicker {
	public final Signal<Event> onTick = new Signal<>();
	/**
	 * Holds the value from the most recent tick until the next one.
	 */
	public long delta = 0;

	public void tick(long deltaMs) {
		// Set before the dispatch, so listeners see the current frame's delta.
		delta = deltaMs;
		onTick.dispatch(null);
	}
}

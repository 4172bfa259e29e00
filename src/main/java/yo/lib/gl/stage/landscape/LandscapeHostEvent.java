/*
 * Carries only a type string; the host tells requests apart by that type.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.event.Event;

/**
 * A request from a landscape to its host, e.g. "openAlarmClock" when the clock in the scene is
 * tapped; sent by Landscape.dispatchHostEvent().
 */
public class LandscapeHostEvent extends Event {

	public LandscapeHostEvent(String type) {
		super(type);
	}
}

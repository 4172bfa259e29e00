/*
 * Carries the old and new landscape of a replacement to listeners of the stage's change signal.
 * The old landscape is detached but not yet disposed when they receive it.
 */
package yo.lib.gl.stage;

import rs.lib.event.Event;

import yo.lib.gl.stage.landscape.Landscape;

/**
 * Sent by YoStage.onLandscapeChange after the stage's landscape was replaced; either may be null.
 */
public class LandscapeChangeEvent extends Event {
	public final Landscape oldLandscape;
	public final Landscape newLandscape;

	public LandscapeChangeEvent(Landscape oldLandscape, Landscape newLandscape) {
		super(Event.Companion.getChange());
		this.oldLandscape = oldLandscape;
		this.newLandscape = newLandscape;
	}
}

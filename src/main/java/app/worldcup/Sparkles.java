/*
 * setActive() adds or removes the one tick listener, and each tick advances the local time by the
 * ticker's delta and sets the alpha from it.
 */
package app.worldcup;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TexturedShape;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.stage.model.StageTicker;

/**
 * Sparkles over the egg icon: while active the image twinkles, its alpha swinging once a second
 * with the stage ticker's time; inactive it is hidden.
 */
public class Sparkles {
	public final TexturedShape view;
	private final StageTicker ticker;
	private boolean active;
	private long time;

	/**
	 * Kept in a field so that remove() gets the same instance that add() was given.
	 */
	private final EventListener<Event> tickListener = e -> onTick();

	public Sparkles(StageTicker ticker) {
		this.ticker = ticker;
		view = new TexturedShape(GlobalAssets.getInstance().spriteTree.getTexture("sparkles"));
		view.setInteractive(false);
	}

	public void setActive(boolean value) {
		// Without this check, repeated activation would add the listener twice.
		if (active == value) return;
		active = value;
		view.setVisible(value);
		if (value) {
			// The time is reset so that every activation starts at full alpha.
			time = 0;
			ticker.onTick.add(tickListener);
		} else {
			ticker.onTick.remove(tickListener);
		}
	}

	private void onTick() {
		time += ticker.delta;
		// Alpha goes 1 -> 0.2 -> 1 over each 1000 ms.
		double phase = (time % 1000) / 1000.0 * 2 * Math.PI;
		// At 250 ms cos is 0, giving 0.6; at 500 ms cos is -1, giving 0.2.
		view.setAlpha((float) (0.6 + 0.4 * Math.cos(phase)));
	}
}

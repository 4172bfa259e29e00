/*
 * start adds a tick listener and stop removes it. Each tick adds the ticker's delta to time and
 * sets the button's alpha from the total.
 */
package yo.app.forecast.widget;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.SkinnedButton;

import yo.lib.gl.stage.model.StageTicker;

/**
 * Binds a button to the stage ticker: while started, the button pulses, its alpha swinging
 * between 0.5 and 1 once a second, to draw the eye to it; stop() makes it steady again.
 */
public class ButtonBinder {
	private final StageTicker ticker;
	private final SkinnedButton button;
	private boolean started;
	private long time;

	private final EventListener<Event> tickListener = e -> onTick();

	public ButtonBinder(StageTicker ticker, SkinnedButton button) {
		this.ticker = ticker;
		this.button = button;
	}

	public void start() {
		if (started) return;
		started = true;
		// Resetting time makes each start begin at full alpha; a second start call returns early,
		// so the listener is added only once.
		time = 0;
		ticker.onTick.add(tickListener);
	}

	public void stop() {
		if (!started) return;
		started = false;
		ticker.onTick.remove(tickListener);
		button.setAlpha(1);
	}

	private void onTick() {
		time += ticker.delta;
		// One period per 1000 ms of ticker time: the alpha is 1 at 0 ms, 0.75 at 250 ms and 0.5 at
		// 500 ms.
		double phase = (time % 1000) / 1000.0 * 2 * Math.PI;
		button.setAlpha((float) (0.75 + 0.25 * Math.cos(phase)));
	}
}

/*
 * Base for games shown over the HUD: start clears stopped and then calls onStart. close calls
 * onStop and passes the callback to runWhenIdle, which by default runs it at once; a subclass may
 * override runWhenIdle to wait. exit only dispatches a null event on onFinish and stops nothing
 * itself.
 */
package yo.app.game.screen;

import rs.lib.event.Event;
import rs.lib.gl.control.Control;
import rs.lib.signal.Signal;

import yo.app.AppCore;

/**
 * A game played over the HUD. start() runs it; exit() tells onFinish listeners that the player
 * left; close() stops it and runs the callback once the screen is idle (its exit animations done).
 */
public abstract class GameScreen extends Control {
	public final Signal<Event> onFinish = new Signal<>();
	protected final AppCore core;
	protected boolean stopped = true;
	private boolean paused;

	public GameScreen(AppCore core) {
		this.core = core;
	}

	public void start() {
		stopped = false;
		onStart();
	}

	public void close(Runnable callback) {
		onStop();
		runWhenIdle(callback);
	}

	public void exit() {
		onFinish.dispatch(null);
	}

	public void pause() {
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}

	protected abstract void onStart();

	protected abstract void onStop();

	protected void runWhenIdle(Runnable callback) {
		callback.run();
	}
}

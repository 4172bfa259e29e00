/*
 * Base Script for plane motions, wiring a Timer to onTick. The timer runs only while the script is
 * both started and playing: start() uses the play state, doPlay() uses the running state, and
 * finish() stops the timer before the script ends.
 */
package yo.lib.gl.airport2;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.sprite.Sprite;
import rs.lib.script.Script;

/**
 * A plane's motion, advanced by its own timer (getTimer(), every 10 ms by default) while the
 * script runs and plays; subclasses move the sprite in onTick(), measuring time from startTime.
 */
public class PlaneMotionPart extends Script {
	protected PlanePart plane;
	protected long startTime;
	/**
	 * Ticks every 10 ms.
	 */
	private Timer myTimer = new Timer(10L);
	private EventListener<Event> onTimerTick = (e) -> onTick(e);

	public PlaneMotionPart(PlanePart plane) {
		this.plane = plane;
		// Subscribed once, for the life of the part.
		myTimer.getEventDispatcher().add(onTimerTick);
	}

	@Override
	public void start() {
		super.start();
		myTimer.setRunning(myIsPlay);
	}

	@Override
	public void finish() {
		// The timer is stopped first, so no tick can arrive after finish.
		myTimer.stop();
		super.finish();
	}

	@Override
	protected void doPlay(boolean value) {
		// Pausing stops the timer; resuming restarts it only while the script is running.
		myTimer.setRunning(value && myIsRunning);
	}

	/**
	 * Does nothing here.
	 */
	protected void onTick(Event event) {
	}

	public Timer getTimer() {
		return myTimer;
	}

	public PlanePart getPlane() {
		return plane;
	}

	public Sprite getSprite() {
		return plane.getSprite();
	}
}

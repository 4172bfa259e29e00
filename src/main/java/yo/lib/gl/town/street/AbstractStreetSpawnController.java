/*
 * Runs a spawn loop for street life. start() subscribes to stage model changes and to the timer,
 * fills the street at once, then arms the timer with a random delay. Each firing spawns if the
 * subclass agrees and re-arms with a fresh delay. setPlay pauses and resumes the timer, and
 * dispose undoes start. Subclasses decide through the do* hooks what to spawn and how much.
 */
package yo.lib.gl.town.street;

import rs.lib.FloatRange;
import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Spawns something on the street life now and then: after a delay drawn from myDelayRange it
 * spawns, when the subclass allows, and draws the next delay. On start the street is saturated
 * with the subclass's count. The timer runs only while playing.
 */
public abstract class AbstractStreetSpawnController {
	protected StreetLife myHost;
	protected FloatRange myDelayRange = new FloatRange(10000, 30000);
	private final Timer myTimer = new Timer(1000, 1);
	private boolean myIsStarted = false;
	private boolean myIsPlay = true;

	private final EventListener<Event> onTimer = (event) -> {
		// The timer is rescheduled even when a spawn is refused, so the loop keeps checking.
		if (doCanSpawn()) doSpawn(false);
		scheduleNextSpawn();
	};

	private final EventListener<Event> onStageModelChange = (event) -> {
		doStageModelChange((YoStageModelDelta) ((SignalEvent) event).data);
	};

	public AbstractStreetSpawnController(StreetLife host) {
		myHost = host;
	}

	public void start() {
		// A second start is ignored, so the listeners are never added twice.
		if (myIsStarted) return;
		myIsStarted = true;
		doStart();
		myHost.getStageModel().onChange.add(onStageModelChange);
		myTimer.getEventDispatcher().add(onTimer);
		saturate(doProvideSaturateCount());
		scheduleNextSpawn();
	}

	public void dispose() {
		if (myIsStarted) {
			myIsStarted = false;
			myHost.getStageModel().onChange.remove(onStageModelChange);
			myTimer.getEventDispatcher().remove(onTimer);
			myTimer.stop();
		}
		// doDispose runs even if start never did.
		doDispose();
	}

	/**
	 * Spawns up to count at once, while the subclass allows.
	 */
	public void saturate(int count) {
		for (int i = 0; i < count; i++) {
			// The first refusal ends the burst, so reaching a cap midway stops it.
			if (!doCanSpawn()) return;
			doSpawn(true);
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Before start only the flag changes; start then arms the timer according to that flag.
		myTimer.setRunning(myIsStarted && value);
	}

	private void scheduleNextSpawn() {
		myTimer.stop();
		// A new delay is drawn every time, 10000 to 30000 unless a subclass replaces myDelayRange.
		myTimer.setDelay((long) RandomUtil.randomInRange(myDelayRange));
		if (myIsStarted && myIsPlay) myTimer.start();
	}

	protected void doStart() {
	}

	protected void doDispose() {
	}

	protected boolean doCanSpawn() {
		return true;
	}

	protected abstract void doSpawn(boolean force);

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	protected int doProvideSaturateCount() {
		return 0;
	}
}

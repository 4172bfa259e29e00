/*
 * Decides on each call whether a room's light is on, from darkness, the local hour and an optional
 * random visit that is drawn once per period.
 */
package yo.lib.gl.town.house;

/**
 * When a room's light burns: while it is dark, from timeWake to timeSleep (local hours, the span
 * may pass midnight; NaN means never), and all night when noSleep. With a visited style the room
 * is lit only while visited, which is drawn again after each period.
 */
public class RoomLight {
	public float timeWake = 7;
	public float timeSleep = 23;
	public boolean noSleep = false;
	private float myVisitProbability = 1;
	private long myVisitPeriodMs = 0;
	private boolean myIsVisited = true;
	private long myNextVisitDrawMs = 0;

	public void setVisitedStyle(float probability, long periodMs) {
		myVisitProbability = probability;
		myVisitPeriodMs = periodMs;
		myNextVisitDrawMs = 0;
	}

	/**
	 * hour: local hours, timeMs: local time in ms.
	 */
	public boolean isOn(boolean dark, float hour, long timeMs) {
		if (!dark) return false;
		if (Float.isNaN(timeWake) || Float.isNaN(timeSleep)) return false;
		boolean awake;
		if (timeWake <= timeSleep) {
			awake = hour >= timeWake && hour < timeSleep;
			// With noSleep every dark hour counts, including those outside the wake hours.
			if (noSleep && (hour >= timeSleep || hour < timeWake)) awake = true;
		} else {
			// The span passes midnight; for example with wake 20 and sleep 2, hours 23 and 1 are
			// awake and hour 3 is not.
			awake = hour >= timeWake || hour < timeSleep;
			if (noSleep && hour >= timeSleep) awake = true;
		}
		if (!awake) return false;
		// A new draw is due once time reaches the next draw time, or has gone more than a period
		// back before it, as when the clock jumps back.
		if (myVisitPeriodMs > 0 && (timeMs >= myNextVisitDrawMs || timeMs < myNextVisitDrawMs - myVisitPeriodMs)) {
			myIsVisited = Math.random() < myVisitProbability;
			myNextVisitDrawMs = timeMs + myVisitPeriodMs;
		}
		return myIsVisited;
	}
}

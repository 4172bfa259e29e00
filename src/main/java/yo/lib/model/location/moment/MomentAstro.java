/*
 * Computes the sun and moon state lazily. invalidate() marks it stale, and apply() recomputes only
 * when it is stale. The optional minute timer keeps a live moment's sun position current by
 * invalidating and requesting a delta on the host model.
 */
package yo.lib.model.location.moment;

import rs.lib.astro.DayTimeCalculator;
import rs.lib.astro.SunMoonState;
import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geo.EarthPosition;

import yo.lib.model.location.LocationInfo;

/**
 * Sun and moon of a moment model's place and time. With live tracking a live moment is
 * recomputed every minute.
 */
public class MomentAstro {
	private static final long LIVE_TICK_MS = 60000;
	public SunMoonState sunMoonState;
	private final MomentModel myHost;
	private boolean myIsValid;
	private Timer myLiveTimer;

	private final EventListener<Event> onLiveTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Ticks for a non-live moment are ignored, because its time does not move.
			if (!myHost.moment.isLive()) return;
			myIsValid = false;
			myHost.requestDelta().moment = true;
		}
	};

	public MomentAstro(MomentModel host) {
		myHost = host;
	}

	public void setLiveTracking(boolean value) {
		// Whether the timer exists is the tracking state, so repeated calls with the same value do
		// nothing.
		if ((myLiveTimer != null) == value) return;
		if (value) {
			myLiveTimer = new Timer(LIVE_TICK_MS);
			myLiveTimer.getEventDispatcher().add(onLiveTick);
			myLiveTimer.start();
			return;
		}
		myLiveTimer.stop();
		myLiveTimer.getEventDispatcher().remove(onLiveTick);
		myLiveTimer = null;
	}

	public void invalidate() {
		myIsValid = false;
	}

	public void apply() {
		if (myIsValid) return;
		myIsValid = true;
		LocationInfo info = myHost.location.getInfo();
		EarthPosition position = info != null ? info.getEarthPosition() : null;
		// Without an earth position, sunMoonState becomes null rather than keeping an old value.
		if (position == null) {
			sunMoonState = null;
			return;
		}
		DayTimeCalculator calculator = myHost.location.getSunMoonStateComputer();
		// The calculator is shared with the location, so its time must be set right before each
		// compute.
		calculator.setTime(myHost.moment.getGmt());
		sunMoonState = calculator.computeState(position);
	}

	public void dispose() {
		setLiveTracking(false);
	}
}

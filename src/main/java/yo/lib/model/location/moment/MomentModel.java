/*
 * Ties one Moment to a Location. It listens to both while enabled, and each change invalidates the
 * day and the sun/moon state and records what changed. The first requestDelta posts one apply() to
 * the location's thread. apply() then updates the time zone, weather, day and sun/moon in that
 * order, and sends the whole delta once through onChange.
 */
package yo.lib.model.location.moment;

import kotlin.Unit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A moment (live or chosen time) at a location, with its weather, day and sun/moon. Changes are
 * collected in a MomentModelDelta and sent once by apply(), which runs on the location's thread
 * after the first change, or when a caller calls it.
 */
public class MomentModel {
	public final Location location;
	public final Moment moment = new Moment();
	public final MomentWeather weather = new MomentWeather();
	public final MomentDay day;
	public final MomentAstro astro;
	public final MomentWeatherController weatherController;
	public final Signal<Event> onChange = new Signal<>();
	private final String myName;
	private MomentModelDelta myDelta;
	private boolean myIsEnabled;
	private boolean myIsDisposed;

	private final EventListener<Event> onLocationChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The location's own delta is passed on when the event carries one; otherwise an empty
			// delta is used. A later location change before apply replaces the earlier one.
			LocationDelta locationDelta = e instanceof SignalEvent ? (LocationDelta) ((SignalEvent) e).data : null;
			updateTimeZone();
			day.invalidate();
			astro.invalidate();
			requestDelta().location = locationDelta != null ? locationDelta : new LocationDelta();
		}
	};

	private final EventListener<Event> onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			day.invalidate();
			astro.invalidate();
			requestDelta().moment = true;
		}
	};

	public MomentModel(Location location, String name) {
		this.location = location;
		myName = name;
		day = new MomentDay(this);
		astro = new MomentAstro(this);
		weatherController = new MomentWeatherController(this, weather);
		// Sets the moment's time zone from the place's info at construction, when the place
		// already has info.
		updateTimeZone();
	}

	public String getName() {
		return myName;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		weatherController.setEnabled(value);
		if (value) {
			location.onChange.add(onLocationChange);
			moment.eventDispatcher.add(onMomentChange);
			// Enabling invalidates everything, so the first apply reports a full change.
			invalidateAll();
			return;
		}
		location.onChange.remove(onLocationChange);
		moment.eventDispatcher.remove(onMomentChange);
	}

	/**
	 * The delta being collected; the first request schedules apply() on the location's thread.
	 */
	public MomentModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new MomentModelDelta();
			location.getThreadController().post(() -> {
				// apply() can also be called directly before this runs. The posted call then finds
				// no delta and returns at once. After dispose() it is skipped.
				if (!myIsDisposed) apply();
				return Unit.INSTANCE;
			});
		}
		return myDelta;
	}

	public void invalidateAll() {
		requestDelta().all = true;
		day.invalidate();
		astro.invalidate();
		weatherController.invalidate();
	}

	/**
	 * Brings weather, day and sun/moon up to date and sends the collected changes.
	 */
	public void apply() {
		if (myDelta == null) return;
		// The time zone is set first, because the day's start depends on the moment's local time.
		updateTimeZone();
		weatherController.apply();
		day.apply();
		astro.apply();
		MomentModelDelta delta = myDelta;
		// The delta is cleared before dispatch, so a listener that requests a new delta schedules
		// a fresh apply instead of changing this one.
		myDelta = null;
		onChange.dispatch(new SignalEvent("change", delta));
	}

	public boolean isNight() {
		return location.isNightAtGmt(moment.getGmt());
	}

	public void dispose() {
		setEnabled(false);
		// The flag stops an apply that was already posted from running after dispose.
		myIsDisposed = true;
		weatherController.dispose();
		astro.dispose();
	}

	private void updateTimeZone() {
		LocationInfo info = location.getInfo();
		if (info != null) moment.setTimeZone(info.getTimeZone());
	}
}

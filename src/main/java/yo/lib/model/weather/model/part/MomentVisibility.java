/*
 * Pairs the provider's Visibility with a cached resolved distance in meters. validate() recomputes
 * the cache from raw, or from the owner's WeatherSky clouds when raw is absent. resolveDistance()
 * only returns the cache, so callers must call validate() after changing raw or the sky. The sky
 * is read here but never changed.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.weather.cwf.Cwf;

/**
 * Visibility of a moment: the provider's value (raw) and the distance resolved from it, or from
 * the sky when the provider gave none.
 */
public class MomentVisibility {
	public final Visibility raw = new Visibility();
	private final WeatherSky mySky;
	/**
	 * Starts unlimited, the same value validate() gives when there is no provider value and the
	 * sky is not mostly cloudy or overcast.
	 */
	private float myDistance = Cwf.VISIBILITY_UNLIMITED_DISTANCE;

	public MomentVisibility(WeatherSky sky) {
		mySky = sky;
	}

	public void clear() {
		// Resets only raw; myDistance keeps its value until validate().
		raw.clear();
	}

	public void set(MomentVisibility v) {
		raw.setContent(v.raw);
		myDistance = v.myDistance;
	}

	public boolean isProvided() {
		return raw.isProvided();
	}

	public void setUnlimited(boolean value) {
		raw.setUnlimited(value);
	}

	/**
	 * Moves the distance towards b's by fraction f, so a moment between two forecast points gets a
	 * distance between theirs.
	 */
	public void interpolate(MomentVisibility b, float f) {
		// Both distances come from the caches, so both sides should be validated first. For
		// example, f 0.5 between 2000 m and 4000 m gives 3000 m.
		float d1 = resolveDistance();
		float d2 = b.resolveDistance();
		if (raw.isUnlimited() && b.raw.isUnlimited()) return;
		// setDistance makes raw a finite value, so afterwards the moment counts as provided even
		// if neither provider gave a visibility.
		raw.setDistance(d1 + (d2 - d1) * f);
		validate();
	}

	/**
	 * Resolves the distance: the provider's value when given, otherwise a default for mostly
	 * cloudy or overcast skies, otherwise unlimited.
	 */
	public void validate() {
		if (raw.isProvided()) {
			myDistance = raw.isUnlimited() ? Cwf.VISIBILITY_UNLIMITED_DISTANCE : raw.distance;
			return;
		}
		String clouds = mySky.clouds.getValue();
		// equals is called on the constants, so a null cloud value falls through to unlimited.
		if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) myDistance = Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
		else if (Cwf.CLOUDS_OVERCAST.equals(clouds)) myDistance = Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
		else myDistance = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
	}

	public float resolveDistance() {
		return myDistance;
	}

	@Override
	public String toString() {
		return raw.isProvided() ? raw.toString() : "resolved " + myDistance + " m";
	}
}

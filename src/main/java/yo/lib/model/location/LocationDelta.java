/*
 * A plain holder of public flags with no logic; each flag starts false and weather starts null
 * until a change is set.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * Changes of a Location sent by Location.apply(): a switch to another id, a home change, an info
 * change or the weather's own delta.
 */
public class LocationDelta {
	public boolean all;
	public boolean switched;
	public boolean home;
	public boolean info;
	public LocationWeatherDelta weather;
}

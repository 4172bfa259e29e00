/*
 * Adds only the provider-change type name to Event; listeners compare the type string to recognise
 * it.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

/**
 * Event of WeatherManager; PROVIDER_CHANGE tells that the chosen weather providers changed.
 */
public class WeatherManagerEvent extends Event {
	public static final String PROVIDER_CHANGE = "providerChange";

	public WeatherManagerEvent(String type) {
		super(type);
	}
}

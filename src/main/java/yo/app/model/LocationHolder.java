/*
 * Owns one Location built from the given id and a MomentModel bound to it, with astronomical live
 * tracking switched on at construction. release disposes the moment model before the location and
 * nulls both, so the getters return null afterwards. setWeatherAutoUpdate switches current and
 * forecast weather updates together.
 */
package yo.app.model;

import rs.lib.DebugLog;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class LocationHolder {
	private Location location;
	private MomentModel momentModel;
	
	public LocationHolder(String id) {
		location = new Location(YoHost.getInstance().getModel().getLocationManager(), id);
		momentModel = new MomentModel(location, "main moment model");
		momentModel.astro.setLiveTracking(true);
	}
	
	public void release() {
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public MomentModel getMomentModel() {
		return momentModel;
	}
	
	public void setWeatherAutoUpdate(boolean autoUpdate) {
		// The global debug switch overrides the request, so auto-update can only be turned off
		// while it is set.
		if (DebugLog.autoUpdateDisabled) autoUpdate = false;
		LocationWeather weather = location.weather;
		
		weather.current.setAutoUpdate(autoUpdate);
		weather.forecast.setAutoUpdate(autoUpdate);
	}

}

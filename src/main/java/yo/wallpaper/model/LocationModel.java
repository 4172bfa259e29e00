/*
 * Creates its own Location named "wallpaper" from the host's location manager, selects the home
 * location, and builds a MomentModel with live astronomy on it. It then applies the show-weather
 * setting. Callers must call dispose, which frees the moment model before the location it reads.
 */
package yo.wallpaper.model;

import android.content.Context;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.wallpaper.model.settings.ShowWeatherSettings;

/**
 * The wallpaper's own location (home unless a moment change selects another) and its moment.
 */
public class LocationModel {
    private final Context context;
    private final Location location;
    private final MomentModel momentModel;

    public LocationModel(Context context) {
        this.context = context;
        location = new Location(YoHost.getInstance().getModel().getLocationManager(), "wallpaper");
        location.select("#home");
        momentModel = new MomentModel(location, "wallpaper");
        momentModel.astro.setLiveTracking(true);
        momentModel.setEnabled(true);
        // Applied at construction, so the first moment already matches the setting; call it again
        // after the setting changes.
        applyShowWeather();
    }

    /**
     * The landscape shows the place's live weather when the settings show the weather; otherwise
     * the moment follows no weather and has none, as for a place whose weather is not loaded.
     */
    public void applyShowWeather() {
        boolean showWeather = ShowWeatherSettings.isShowWeather();
        location.weather.current.setAutoUpdate(showWeather);
        location.weather.forecast.setAutoUpdate(showWeather);
        momentModel.weatherController.setEnabled(showWeather);
        // Invalidated so the moment is recomputed now rather than at the next weather update.
        momentModel.weatherController.invalidate();
    }

    public void dispose() {
        // The moment model is freed before its location.
        momentModel.dispose();
        location.dispose();
    }

    public Context getContext() {
        return context;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }
}

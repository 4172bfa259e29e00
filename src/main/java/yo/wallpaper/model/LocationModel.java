package yo.wallpaper.model;

import android.content.Context;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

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
        // the landscape shows the place's live weather
        location.weather.current.setAutoUpdate(true);
        location.weather.forecast.setAutoUpdate(true);
        momentModel = new MomentModel(location, "wallpaper");
        momentModel.astro.setLiveTracking(true);
        momentModel.setEnabled(true);
    }

    public void dispose() {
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

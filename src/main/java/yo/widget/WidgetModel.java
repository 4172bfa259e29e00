/*
 * Builds the data a widget draws from: a Location selected to the config's location id, a
 * MomentModel over that location and a weather icon picker. The constructor sets up the
 * auto-updaters for both current and forecast weather and enables the moment model. dispose
 * releases the moment model before the location it was built on and nulls both, so afterwards the
 * getters return null.
 */
package yo.widget;

import rs.lib.DeviceConfig;
import yo.host.YoHost;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WidgetModel {
    private Location location;
    protected WeatherIconPicker iconPicker;
    private MomentModel momentModel;
    private WidgetConfig widgetConfig;

    public WidgetModel(WidgetConfig widgetConfig) {
        this.widgetConfig = widgetConfig;
        this.location = new Location(YoHost.getInstance().getModel().getLocationManager(), "widget");
        // A null locationId throws here, after the Location has already been created.
        if (widgetConfig.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.location.select(widgetConfig.locationId);
        this.location.weather.current.presentationSafeExpirationAge = true;
        // Connection detection is turned off on Xiaomi devices for both the current and the
        // forecast updater.
        boolean isNotXiaomi = DeviceConfig.isNotXiaomi();
        this.location.weather.current.getAutoUpdater().setConnectionDetectionSupported(isNotXiaomi);
        this.location.weather.forecast.getAutoUpdater().setConnectionDetectionSupported(isNotXiaomi);
        this.momentModel = new MomentModel(this.location, "widget model, id=" + widgetConfig.id);
        this.momentModel.setEnabled(true);
        this.iconPicker = new WeatherIconPicker();
    }

    public void dispose() {
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }

    public WidgetConfig getWidgetConfig() {
        return this.widgetConfig;
    }

    public WeatherIconPicker getIconPicker() {
        return this.iconPicker;
    }
}

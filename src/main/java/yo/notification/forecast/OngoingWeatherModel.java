/*
 * Creates a location of its own for the notification and two enabled moment models on it;
 * getMoment() reads the forecast model's moment. dispose() releases both models before the
 * location they were built on and then nulls every field, so the getters return null afterwards.
 */
package yo.notification.forecast;

import rs.lib.time.Moment;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The weather the ongoing notification shows: its own location, a live moment model, and a
 * forecast moment model whose moment follows the forecast item the user selects.
 */
public class OngoingWeatherModel {
	private Location location;
	private MomentModel momentModel;
	private MomentModel forecastModel;

	public OngoingWeatherModel() {
		location = new Location(YoHost.getInstance().getModel().getLocationManager(), "ongoing notification");
		momentModel = new MomentModel(location, "ongoing notification");
		momentModel.setEnabled(true);
		forecastModel = new MomentModel(location, "ongoing notification forecast");
		forecastModel.setEnabled(true);
	}

	public void dispose() {
		forecastModel.dispose();
		forecastModel = null;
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

	public MomentModel getForecastModel() {
		return forecastModel;
	}

	/**
	 * The selected forecast moment.
	 */
	public Moment getMoment() {
		return forecastModel.moment;
	}
}

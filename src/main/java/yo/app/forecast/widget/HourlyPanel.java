/*
 * Adds only a constructor that passes the app core on to ForecastVisibilityController.
 */
package yo.app.forecast.widget;

import yo.app.AppCore;

/**
 * The info flow's hourly forecast item: a landscape panel that follows the app's pause and resume
 * like every ForecastVisibilityController.
 */
public class HourlyPanel extends ForecastVisibilityController {
	public HourlyPanel(AppCore app) {
		super(app);
	}
}

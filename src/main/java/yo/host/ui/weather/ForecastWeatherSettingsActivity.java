/*
 * Sets up ProviderSettingsActivity for the "forecast" request, with the choice made app-wide.
 */
package yo.host.ui.weather;

/** The app-wide forecast provider. */
public class ForecastWeatherSettingsActivity extends ProviderSettingsActivity {
    public ForecastWeatherSettingsActivity() {
        super("forecast", false);
    }
}

/*
 * Sets up ProviderSettingsActivity for the "forecast" request, with the choice saved per location.
 */
package yo.host.ui.weather;

/** The forecast provider of the location in "extra_location_id". */
public class ForecastWeatherLocationSettingsActivity extends ProviderSettingsActivity {
    public ForecastWeatherLocationSettingsActivity() {
        super("forecast", true);
    }
}

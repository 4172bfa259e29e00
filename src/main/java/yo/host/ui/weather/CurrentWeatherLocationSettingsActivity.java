/*
 * Sets up ProviderSettingsActivity for the "current" request, with the choice saved per location.
 */
package yo.host.ui.weather;

/** The current weather provider of the location in "extra_location_id". */
public class CurrentWeatherLocationSettingsActivity extends ProviderSettingsActivity {
    public CurrentWeatherLocationSettingsActivity() {
        super("current", true);
    }
}

/*
 * Sets up ProviderSettingsActivity for the "current" request, with the choice made app-wide.
 */
package yo.host.ui.weather;

/** The app-wide current weather provider. */
public class CurrentWeatherSettingsActivity extends ProviderSettingsActivity {
    public CurrentWeatherSettingsActivity() {
        super("current", false);
    }
}

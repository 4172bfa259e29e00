/*
 * Configuration screen of widget provider 3, the forecast widget.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
    }
}

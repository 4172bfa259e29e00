/*
 * Configuration screen of widget provider 6, the small clock widget.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
    }
}

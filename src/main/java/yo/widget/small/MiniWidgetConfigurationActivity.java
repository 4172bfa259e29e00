/*
 * Configuration screen of widget provider 1, the mini widget.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
    }
}

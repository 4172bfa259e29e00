/*
 * Configuration screen of widget provider 4, the inspector widget.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfigurationActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
    }
}

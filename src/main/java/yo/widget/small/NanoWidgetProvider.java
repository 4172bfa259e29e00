/*
 * Widget provider built on WidgetProvider with the value 2, matching
 * NanoWidgetConfigurationActivity.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}

/*
 * All behaviour comes from WeatherWidget; this class only picks the mini layout, the name and the
 * configuration screen.
 */
package yo.widget.small;

import android.content.Context;

import yo.app.R;
import yo.widget.WeatherWidget;
import yo.widget.WidgetConfig;

/**
 * Location, temperature, icon and the weather age, with refresh and settings buttons when the
 * widget shows controls.
 */
public class MiniWidget extends WeatherWidget {
    public MiniWidget(Context context, WidgetConfig config) {
        super(context, config, "MiniWidget", R.layout.mini_widget_layout, MiniWidgetConfigurationActivity.class);
    }
}

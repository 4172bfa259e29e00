/*
 * Builds a new IconStyle on each call from ForecastItemData, swapping in a fixed dark colour when
 * asked.
 */
package yo.widget.forecast.hourly.theme;

import yo.widget.forecast.hourly.ForecastItemData;

/**
 * Background alpha and colour of an hourly item, from the widget's style or the dark style.
 */
public class HourlyIconStyles {
    private static final int DARK_COLOR = 0xff02192e;

    public static class IconStyle {
        public float alpha;
        public int color;
    }

    /**
     * ForecastItemData carries the widget's background alpha in temperature and its background
     * colour in maxTemp.
     */
    public static IconStyle getIconStyle(ForecastItemData settings, boolean dark) {
        IconStyle style = new IconStyle();
        style.alpha = settings.temperature;
        // Alpha always comes from the settings; only the colour switches to DARK_COLOR in dark
        // mode.
        style.color = dark ? DARK_COLOR : settings.maxTemp;
        return style;
    }
}

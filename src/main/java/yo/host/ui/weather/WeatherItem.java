/*
 * Holds a provider row's weather, with ViewData carrying its shown text.
 */
package yo.host.ui.weather;

/**
 * A weather provider row with its weather; ViewData holds the values the row shows.
 */
public class WeatherItem {
    public static class ViewData {
        public String temperature;
    }
}

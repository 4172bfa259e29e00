/*
 * One callback per item, called with each ShareHost built.
 */
package yo.widget.forecast.hourly;

/**
 * Receives the hourly items as HourlyForecastBuilder makes them.
 */
public interface ForecastStyle {
    void addItem(ShareHost item);
}

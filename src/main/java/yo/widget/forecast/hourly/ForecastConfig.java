/*
 * Plain settings object handed to HourlyForecastBuilder.setConfig.
 */
package yo.widget.forecast.hourly;

/**
 * How many hourly points a forecast row shows and how they are styled.
 */
public class ForecastConfig {
    public int pointCount;
    public int styleId;
    public boolean darkStyle;
}

/*
 * Public fields carry one hourly cell's data; ForecastWidget reads the label, temperature,
 * minTemp, icon, description and click intent when drawing the cell.
 */
package yo.widget.forecast.hourly;

import android.app.PendingIntent;

/**
 * One hourly forecast item: hour label, temperature, icon, background and click intent.
 */
public class ShareHost {
    public int styleId;
    public float alpha;
    public int color;
    public int backgroundRes;
    public boolean darkStyle;
    /**
     * ForecastWidget uses this value as the cell's text colour.
     */
    public int minTemp;
    public String description;
    public PendingIntent clickIntent;
    public CharSequence label;
    public String temperature;
    public int iconId;

    public void setDarkStyle(boolean darkStyle) {
        this.darkStyle = darkStyle;
    }
}

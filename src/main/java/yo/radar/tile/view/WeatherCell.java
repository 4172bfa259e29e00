/*
 * Mutable holder for one icon slot under the time line, with a flag marking the current time.
 */
package yo.radar.tile.view;

/**
 * One weather icon under the time line; iconId 0 means no icon.
 */
public class WeatherCell {
    public int iconId;
    public boolean isNow;

    public boolean isEmpty() {
        return iconId == 0;
    }
}

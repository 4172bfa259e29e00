/*
 * A single public field holding one item's GMT time.
 */
package yo.widget.forecast.hourly;

/**
 * The GMT time of one hourly forecast item.
 */
public class TimeSlot {
    public long time;
}

/*
 * Immutable value for one point on the time line, built by whoever lays the bar out and read by
 * the drawing code; position 0 is the bar's start and 1 its end.
 */
package yo.radar.tile.view;

/**
 * One step of the time line: its label, whether it is highlighted (now), its time and its
 * position (0..1) along the bar.
 */
public class SeekBarEntry {
    public final String label;
    public final boolean isHighlighted;
    public final long time;
    public final float position;

    public SeekBarEntry(String label, boolean isHighlighted, long time, float position) {
        this.label = label;
        this.isHighlighted = isHighlighted;
        this.time = time;
        this.position = position;
    }
}

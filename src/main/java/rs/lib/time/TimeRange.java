/*
 * Holds a mutable millisecond span and tests single times against it, half-open at the end.
 */
package rs.lib.time;

/**
 * A span of time in ms, from start to end.
 */
public class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The start is inside, the end is not.
     */
    public boolean contains(long time) {
        // With start 1000 and end 2000, 1000 is inside and 2000 is not; when end is not above
        // start, no time is inside.
        return time >= start && time < end;
    }

    @Override
    public String toString() {
        return "start=" + DateUtil.formatDate(start) + ", end=" + DateUtil.formatDate(end);
    }
}

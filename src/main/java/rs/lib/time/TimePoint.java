/*
 * Pairs a millisecond time with a float value; both fields are public and mutable, and toString
 * formats the time through DateUtil.
 */
package rs.lib.time;

/**
 * A value at a time (ms).
 */
public class TimePoint {
    public long time;
    public float value;

    public TimePoint(long time, float value) {
        this.time = time;
        this.value = value;
    }

    @Override
    public String toString() {
        return "time=" + DateUtil.formatDate(time) + ", value=" + value;
    }
}

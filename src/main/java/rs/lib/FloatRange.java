/*
 * A mutable pair of ends.
 */
package rs.lib;

/**
 * A range of floats from min to max.
 */
public class FloatRange {
    private float min;
    private float max;

    public FloatRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    /**
     * Replaces both ends at once; nothing keeps min at or below max.
     */
    public void setXY(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        // For example "[0.5, 2.0]".
        return "[" + min + ", " + max + "]";
    }
}

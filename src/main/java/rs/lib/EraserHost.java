/*
 * An immutable pair: both fields are final and are set once by the constructor.
 */
package rs.lib;

/**
 * One key of an Interpolator2: the value that holds at position x.
 */
public class EraserHost {
    public final float x;
    public final Object value;

    public EraserHost(float x, Object value) {
        this.x = x;
        this.value = value;
    }
}

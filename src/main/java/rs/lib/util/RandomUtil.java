/*
 * Draws random numbers and array elements, each by scaling one Math.random() value, which lies in
 * [0, 1).
 */
package rs.lib.util;

import rs.lib.FloatRange;

/**
 * Random picks on Math.random().
 */
public class RandomUtil {
    /**
     * A float from min (inclusive) to max (exclusive); min == max gives min.
     */
    public static float range(float min, float max) {
        return min + (float) Math.random() * (max - min);
    }

    public static float randomInRange(FloatRange range) {
        return range(range.getMin(), range.getMax());
    }

    /**
     * An int from min to max, both inclusive.
     */
    public static int randomInt(int min, int max) {
        // max - min + 1 choices: for 1 to 6, floor(r * 6) gives 0 to 5, shifted onto 1 to 6.
        return min + (int) Math.floor(Math.random() * (max - min + 1));
    }

    public static int randomIndex(Object[] array) {
        // The array must not be empty: length 0 gives index 0, and reading that element throws.
        return (int) Math.floor(Math.random() * array.length);
    }

    public static <T> T randomElement(T[] array) {
        return array[randomIndex(array)];
    }

    public static int randomElement(int[] array) {
        return array[(int) Math.floor(Math.random() * array.length)];
    }
}

/*
 * Directions are plain ints, and both methods map them without keeping state.
 */
package rs.lib;

/**
 * Directions of landscape actors: 1 left (toward smaller x), 2 right, 3 back (away from the
 * viewer), 4 front.
 */
public class DirectionUtil {
    public static int flip(int direction) {
        switch (direction) {
            case 1: return 2;
            case 2: return 1;
            case 3: return 4;
            case 4: return 3;
        }
        // Any other value, 0 for example, comes back unchanged.
        return direction;
    }

    /**
     * -1 for left, 1 for right, 0 for the directions without a horizontal part.
     */
    public static int getHorizontalFactor(int direction) {
        if (direction == 1) return -1;
        if (direction == 2) return 1;
        return 0;
    }
}

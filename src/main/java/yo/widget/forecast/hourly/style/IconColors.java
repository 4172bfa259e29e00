/*
 * Tint pairs an int colour with a float alpha.
 */
package yo.widget.forecast.hourly.style;

/**
 * Colour overrides for widget text and icons.
 */
public class IconColors {
    public static class Tint {
        public int color;
        public float alpha;
    }
}

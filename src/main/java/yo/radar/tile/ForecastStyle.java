/*
 * 10 * 60 * 1000 = 600000 milliseconds, which is ten minutes, held as a long.
 */
package yo.radar.tile;

/**
 * How long loaded radar tiles stay in the shared tile cache, in milliseconds.
 */
public class ForecastStyle {
    public static final long CACHE_KEEP_TIME = 10 * 60 * 1000L;
}
